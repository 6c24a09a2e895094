/*
 * Tests the login screen end to end: sign-in that creates an account for a new name, field checks,
 * device naming, auto-login, the first-start welcome dialog, permission requests, and handing the
 * current location to the main screen. openLogin places the device, launches the app, takes the
 * login activity and dismisses the welcome dialog; type fills name and password and taps sign in;
 * deviceDialog returns the device-naming prompt only while it shows; started takes the next
 * activity the app started. All checks read the same named preference file, so what one sign-in
 * stores is visible to the next within a test. Every action is followed by AppRun.idle so queued
 * work finishes before the checks.
 */
package com.velmetec.trackback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.SEND_SMS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The app's preference file, from which the tests read email, deviceID, userID, autologin and
     * displayWelcome.
     */
    static SharedPreferences prefs() {
        return AppRun.app().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
    }

    /**
     * Skipping the welcome dialog here keeps it from being the latest dialog that deviceDialog
     * looks at.
     */
    static Activity openLogin() {
        AppRun.device(40.4168, -3.7038);
        AppRun.launch();
        Activity login = AppRun.next();
        AppRun.skipWelcome();
        return login;
    }

    /**
     * The name goes into the email field as typed; the first test shows the account email
     * replacing a space with =.
     */
    static void type(Activity login, String name, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        AppRun.idle();
    }

    static AlertDialog deviceDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is a showing AlertDialog holding the edittext field, so a
        // closed dialog or any other dialog counts as no device prompt.
        return dialog instanceof AlertDialog && dialog.isShowing() && dialog.findViewById(R.id.edittext) != null
                ? (AlertDialog) dialog : null;
    }

    static void nameDevice(AlertDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.edittext)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only activities
     * started since the one before; null when none was started.
     */
    static String started() {
        Intent intent = shadowOf(AppRun.app()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Null when the field has no error set.
     */
    static String error(Activity login, int id) {
        CharSequence error = ((TextView) login.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void signInCreatesTheAccountThenSignsIntoIt() {
        Activity login = openLogin();
        // A name with no account yet: the device prompt appears, and once the device is named the
        // app creates the account and opens the dashboard.
        type(login, "my phone", "secret1");
        AlertDialog dialog = deviceDialog();
        assertEquals("New Device Detected", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        nameDevice(dialog, "kitchen");
        assertEquals("Creating new account...", ShadowToast.getTextOfLatestToast());
        assertEquals(dashboard.class.getName(), started());
        // The new account's id is kept to check that the second sign-in reaches the same account.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The account email is the name with its space turned into =, while preferences keep the
        // name as typed.
        assertEquals("my=phone@notgmail.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals("my phone", prefs().getString("email", null));
        assertEquals("kitchen", prefs().getString("deviceID", null));
        assertEquals(uid, prefs().getString("userID", null));

        // the account exists now: the same name signs in, this device is known
        FirebaseAuth.getInstance().signOut();
        // A fresh login activity is started directly, since the test signed out without using the
        // app's logout.
        login = AppRun.start(new Intent(AppRun.app(), login.class));
        type(login, "my phone", "secret1");
        // This device is already named for the account, so there is no prompt and the toast says
        // Logging in rather than creating.
        assertNull(deviceDialog());
        assertEquals("Logging in...", ShadowToast.getTextOfLatestToast());
        assertEquals(dashboard.class.getName(), started());
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());

        // another account on this phone: the device is named again, its last name offered
        type(login, "your phone", "secret2");
        // A second name on the same phone is a different account, so the device is asked for again
        // with the previous name filled in.
        dialog = deviceDialog();
        assertEquals("kitchen", ((EditText) dialog.findViewById(R.id.edittext)).getText().toString());
        nameDevice(dialog, "kitchen");
        assertEquals(dashboard.class.getName(), started());
        assertEquals("your=phone@notgmail.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals("your phone", prefs().getString("email", null));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), prefs().getString("userID", null));
    }

    @Test
    public void badInputIsRefusedWithTheFieldErrors() {
        Activity login = openLogin();
        // The too-short password error; an empty password must give the same text.
        String tooShort = login.getString(R.string.error_invalid_password);
        // Two characters give only the password error; below, = and .. in a name are refused as
        // invalid and an empty name as required.
        type(login, "old phone", "ab");
        assertEquals(tooShort, error(login, R.id.password));
        assertNull(error(login, R.id.email));
        type(login, "old=phone", "secret1");
        assertEquals(login.getString(R.string.error_invalid_email), error(login, R.id.email));
        type(login, "old..phone", "secret1");
        assertEquals(login.getString(R.string.error_invalid_email), error(login, R.id.email));
        type(login, "", "secret1");
        assertEquals(login.getString(R.string.error_field_required), error(login, R.id.email));
        type(login, "old phone", "");
        assertEquals(tooShort, error(login, R.id.password));
        // None of these reaches the device prompt or starts an activity.
        assertNull(deviceDialog());
        assertNull(started());

        // a wrong password for an existing account
        AppRun.signIn(login, "old phone", "secret1", "tablet");
        assertEquals(dashboard.class.getName(), started());
        FirebaseAuth.getInstance().signOut();
        // Wrong password: a toast and a password error, the name kept in its field, nobody signed
        // in and nothing started.
        type(login, "old phone", "wrong99");
        assertEquals("Authentication error", ShadowToast.getTextOfLatestToast());
        assertTrue(error(login, R.id.password) != null);
        assertEquals("old phone", ((TextView) login.findViewById(R.id.email)).getText().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(started());
    }

    @Test
    public void deviceNameWithReservedCharactersIsAskedAgain() {
        Activity login = openLogin();
        // A name already shaped like an email is used as the account email unchanged.
        type(login, "bob@example.com", "secret1");
        AlertDialog dialog = deviceDialog();
        // Each name holds one of @, /, [, ] or .; each is refused with a toast and a new prompt,
        // while deviceID stays unset and nothing starts.
        for (String name : new String[]{"bob@home", "a/b", "[x", "y]", "k.l"}) {
            nameDevice(dialog, name);
            assertEquals("Invalid characters in device name - please do not use @,/,[,], or .", ShadowToast.getTextOfLatestToast());
            // The prompt is a new dialog each time, so it is read again for the next try.
            assertNotSame(dialog, deviceDialog());
            dialog = deviceDialog();
            assertNull(prefs().getString("deviceID", null));
            assertNull(started());
        }
        // A space is allowed in a device name.
        nameDevice(dialog, "bobs tablet");
        assertEquals(dashboard.class.getName(), started());
        assertEquals("bob@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals("bob@example.com", prefs().getString("email", null));
        assertEquals("bobs tablet", prefs().getString("deviceID", null));
    }

    @Test
    public void autoLoginSignsInOnTheNextStart() {
        // autologin set before any sign-in: the app toasts that one sign-in is needed first, yet
        // shows the switch on.
        prefs().edit().putBoolean("autologin", true).commit();
        Activity login = openLogin();
        assertEquals("You must login at least one time to use auto-login", ShadowToast.getTextOfLatestToast());
        assertTrue(((Switch) login.findViewById(R.id.switchButton)).isChecked());
        AppRun.signIn(login, "auto phone", "secret1", "car");
        assertEquals(dashboard.class.getName(), started());
        assertTrue(prefs().getBoolean("autologin", false));

        // After signing out, the next launch must sign in by itself: the dashboard starts, the
        // name is filled in and the same account is current.
        FirebaseAuth.getInstance().signOut();
        AppRun.launch();
        login = AppRun.next();
        assertEquals(dashboard.class.getName(), started());
        assertEquals("auto phone", ((TextView) login.findViewById(R.id.email)).getText().toString());
        assertEquals("auto=phone@notgmail.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());

        // switched off: the next start waits for the user
        ((Switch) login.findViewById(R.id.switchButton)).performClick();
        // Turning the switch off clears autologin, and the next launch starts nothing.
        assertFalse(prefs().getBoolean("autologin", true));
        AppRun.launch();
        AppRun.next();
        assertNull(started());
    }

    @Test
    public void welcomeDialogShowsThreePagesOnFirstStartOnly() {
        // openLogin is not used here, because it would skip the welcome dialog this test checks.
        AppRun.device(40.4168, -3.7038);
        AppRun.launch();
        AppRun.next();
        Dialog welcome = ShadowDialog.getLatestDialog();
        Button button = (Button) welcome.findViewById(R.id.dialogButtonContinue);
        // The first Continue starts a slide; one second of looper time later the second icon is at
        // 0 and the first has moved left.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, welcome.findViewById(R.id.dialog_icon2).getTranslationX(), 0);
        assertTrue(welcome.findViewById(R.id.dialog_icon).getTranslationX() < 0);
        button.performClick();
        AppRun.idle();
        // On the last page the button reads Close, and displayWelcome stays true until it is
        // tapped.
        assertEquals("Close", button.getText().toString());
        assertTrue(welcome.isShowing());
        assertTrue(prefs().getBoolean("displayWelcome", true));
        button.performClick();
        AppRun.idle();
        assertFalse(welcome.isShowing());
        assertFalse(prefs().getBoolean("displayWelcome", true));

        // The next launch shows no new dialog, so the latest one is still the closed welcome.
        AppRun.launch();
        AppRun.next();
        assertTrue(ShadowDialog.getLatestDialog() == welcome);
    }

    @Test
    public void deniedPermissionsShowWhyTheAppNeedsThem() {
        AppRun.device(40.4168, -3.7038);
        // All three permissions are denied before launch, so the login screen asks for them
        // together, in this order.
        shadowOf(AppRun.app()).denyPermissions(ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE, SEND_SMS);
        AppRun.launch();
        login login = (login) AppRun.next();
        AppRun.skipWelcome();
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertEquals(Arrays.asList(ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE, SEND_SMS), Arrays.asList(request.requestedPermissions));

        // Answering the request with all three denied makes the app toast and explain why it needs
        // them.
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppRun.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("permission denied"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This application cannot run without permission. You only have to grant permission one time.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button makes a new request and opens this app's details page in system
        // settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertNotSame(request, shadowOf(login).getLastRequestedPermission());
        Intent settings = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.velmetec.trackback", settings.getDataString());
    }

    @Test
    public void aPermissionStillMissingIsAskedFor() {
        AppRun.device(40.4168, -3.7038);
        shadowOf(AppRun.app()).denyPermissions(SEND_SMS);
        AppRun.launch();
        Activity login = AppRun.next();
        // The request is read without skipping the welcome dialog, so it is made at launch; only
        // SMS is denied and it is still asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(SEND_SMS));
    }

    @Test
    public void signInWithGpsOnlyLocation() {
        AppRun.device(40.4168, -3.7038);
        // With the network location provider off, sign-in must still reach the dashboard.
        shadowOf((LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AppRun.launch();
        AppRun.signIn(AppRun.next(), "gps phone", "secret1", "watch");
        assertEquals(dashboard.class.getName(), started());
    }

    @Test
    public void signInGivesTheMainScreenTheCurrentFix() {
        // The first sign-in creates the account and names the device bike, so the second one is a
        // plain sign-in.
        AppRun.signIn(openLogin(), "fix phone", "secret1", "bike");
        assertEquals(dashboard.class.getName(), started());
        FirebaseAuth.getInstance().signOut();
        // the phone has moved since the last sign-in
        AppRun.moveTo(41.3874, 2.1686);
        Activity login = AppRun.start(new Intent(AppRun.app(), login.class));
        AppRun.signIn(login, "fix phone", "secret1", "bike");
        // The dashboard intent carries lat and lng extras, which must match the moved position and
        // not the first one.
        Intent main = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(41.3874, main.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(2.1686, main.getDoubleExtra("lng", 0), 1e-9);
    }
}
