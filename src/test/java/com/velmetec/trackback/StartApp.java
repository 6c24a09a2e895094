package com.velmetec.trackback;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import photoserver.PhotoServer;

/**
 * Starts the app as a phone's launcher does, with Robolectric as the host (README: mvn -B test -Dtest=StartApp).
 * It follows each activity the app starts, types a login name and password into login as a user would, and
 * saves each screen under target/screens/. Set -Dname, -Dpassword and -Ddevice to sign in as someone else.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        PhotoServer.start();
        AppRun.device(51.5072, -0.1276);
        Activity splash = AppRun.launch();
        System.out.println("StartApp: launcher started " + splash.getClass().getSimpleName());
        Activity login = AppRun.next();
        System.out.println("StartApp: showing " + login.getClass().getSimpleName() + ", " + AppRun.screenshot(login, "login"));
        AppRun.signIn(login, System.getProperty("name", "family phone"), System.getProperty("password", "secret1"),
                System.getProperty("device", "phone1"));
        Activity main = AppRun.next();
        // the phone's GPS reports a new fix while the map is open
        AppRun.moveTo(51.5074, -0.1278);
        AppRun.idle();
        System.out.println("StartApp: showing " + main.getClass().getSimpleName() + ", " + AppRun.screenshot(main, "dashboard"));
    }
}
