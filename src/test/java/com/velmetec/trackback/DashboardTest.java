/*
 * Checks the dashboard's navigation drawer. Each item shows its screen and hides the one before,
 * the alerts screen opens with only the fix device() simulates, and logging out returns to a login
 * screen that does not sign in again by itself. pick selects a drawer item and lets the main
 * looper run. The last entry of dashboard.fragTag is read as the current screen's tag.
 */
package com.velmetec.trackback;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    static void pick(dashboard main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        AppRun.idle();
    }

    @Test
    public void drawerOpensEachScreen() {
        AppRun.device(52.52, 13.405);
        dashboard main = AppRun.toDashboard("berlin phone", "secret1", "desk");
        AppRun.moveTo(52.5201, 13.4051);
        AppRun.idle();
        // The dashboard starts on the map.
        assertEquals("map", dashboard.fragTag.get(dashboard.fragTag.size() - 1));
        // Each pair is a drawer item and a view inside its screen, in the same order as tags; the
        // walk ends back on the map.
        int[][] screens = {{R.id.nav_messages, R.id.RecyclerViewMessages}, {R.id.nav_alerts, R.id.Ralerts},
                {R.id.nav_history, R.id.usersRecycler}, {R.id.nav_delete, R.id.deleteRecycler},
                {R.id.nav_settings, R.id.recordLayout}, {R.id.nav_map, R.id.map}};
        String[] tags = {"messages", "alerts", "users", "delete", "settings", "map"};
        View previous = main.findViewById(R.id.map);
        for (int i = 0; i < tags.length; i++) {
            pick(main, screens[i][0]);
            assertEquals(tags[i], dashboard.fragTag.get(dashboard.fragTag.size() - 1));
            Fragment screen = main.getSupportFragmentManager().findFragmentByTag(tags[i]);
            View root = main.findViewById(screens[i][1]);
            assertTrue(tags[i], screen.getView().isShown() && root.isShown());
            // previous starts as the map view, so each step also checks that the screen just left
            // is hidden.
            assertFalse(tags[i], previous.isShown());
            previous = root;
        }
        // Back on the map, no fragment tagged "delete" remains in the manager, although it was
        // found during the walk.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("delete"));
    }

    @Test
    public void alertsOpenBeforeTheFirstFix() {
        AppRun.device(52.52, 13.405);
        // Unlike the first test, there is no second moveTo before alerts open.
        dashboard main = AppRun.toDashboard("second phone", "secret1", "hall");
        pick(main, R.id.nav_alerts);
        assertEquals("alerts", dashboard.fragTag.get(dashboard.fragTag.size() - 1));
        assertTrue(main.findViewById(R.id.Ralerts).isShown());
    }

    @Test
    public void logOutReturnsToLoginWithoutAutoLogin() {
        AppRun.device(52.52, 13.405);
        AppRun.launch();
        Activity login = AppRun.next();
        AppRun.skipWelcome();
        // login's switchButton is tapped before signing in, and after logout the test expects no
        // automatic sign-in.
        login.findViewById(R.id.switchButton).performClick();
        AppRun.signIn(login, "berlin phone", "secret1", "desk");
        dashboard main = (dashboard) AppRun.next();
        pick(main, R.id.nav_logout);
        assertTrue(main.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE).getBoolean("logout", false));
        assertTrue(main.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        login = AppRun.next();
        assertTrue(login instanceof login);
        // Only the login activity starts after logout, and its email field is left empty.
        assertNull(AppRun.next());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", ((EditText) login.findViewById(R.id.email)).getText().toString());
    }
}
