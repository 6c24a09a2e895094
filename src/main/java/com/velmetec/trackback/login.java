/*
 * Login screen that signs a user in to Firebase with email and password, creates the account when
 * sign-in fails, saves credentials and a device name in the "com.velmetec.trackback" preferences,
 * then opens the dashboard. onCreate restores the autologin and logout flags, may show a paged
 * welcome dialog and calls checkPermissions, which leads to settingsRequest; if location is
 * usable, autologin is on and logout is off, that chain calls attemptLogin by itself. attemptLogin
 * validates and normalizes the input, testDeviceID may divert to a device-naming dialog, and login
 * ends in setSignInData or signInError. The email and password fields and static loc and logout
 * carry state between these steps.
 */
package com.velmetec.trackback;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;

import java.util.HashSet;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.SEND_SMS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class login extends AppCompatActivity {

    /**
     * Mirrors the "autologin" preference: loaded in onCreate, rewritten by the switch listener,
     * and checked in settingsRequest and onActivityResult before calling attemptLogin without user
     * input.
     */
    boolean autologin = false;
    /**
     * Read from the "displayWelcome" preference, which defaults to true and is set to false once
     * the welcome dialog is dismissed, so that dialog appears only until its first dismissal.
     */
    boolean displayWelcome = true;
    String email;
    String password;
    Context context = this;
    /**
     * Page index of the welcome dialog: 0 moves to page two, 1 moves to page three, 2 dismisses.
     * It only ever increments, so later clicks on that dialog change nothing.
     */
    int dialogViewCounter = 0;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult reacts only to this
     * value.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * Request code for the location-settings resolution started in settingsRequest;
     * onActivityResult matches on it.
     */
    private static final int REQUEST_CHECK_SETTINGS = 759;
    /**
     * The welcome dialog, set only when onCreate shows it, so it can be null when dialogDismiss
     * runs.
     */
    Dialog dialog;
    /**
     * Last failure text from account creation; passed to signInError, which swaps in a default
     * message when it is empty.
     */
    String userError = "";
    TextInputLayout emailLayout;
    TextInputLayout passwordLayout;
    ImageView image;
    Switch switchButton;
    Button signInButton;
    GoogleApiClient googleApiClient;
    /**
     * Static copy of the "logout" preference taken in onCreate. While true, onCreate skips
     * restoring saved credentials and the welcome dialog, and no automatic login is attempted;
     * onDestroy clears the stored flag but not this field.
     */
    static boolean logout;
    private EditText passwordView;
    private FirebaseAuth mAuth;
    private AutoCompleteTextView emailView;
    private View progressView;
    /**
     * Last known position, shared statically across instances; filled by utils.quickLocation or
     * the fused provider and forwarded to the dashboard by setSignInData.
     */
    static LatLng loc;

    /**
     * Shows the progress view and hides every form control while a sign-in request is running;
     * showViews undoes exactly these changes.
     */
    private void hideViews() {
        Log.e("DEBUG","hideViews fired");
        progressView.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.INVISIBLE);
        passwordLayout.setVisibility(View.INVISIBLE);
        emailView.setVisibility(View.INVISIBLE);
        passwordView.setVisibility(View.INVISIBLE);
        image.setVisibility(View.INVISIBLE);
        switchButton.setVisibility(View.INVISIBLE);
        signInButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Restores the form after sign-in finishes or fails; called from signInError and
     * setSignInData.
     */
    private void showViews() {
        Log.e("DEBUG","showViews fired");
        progressView.setVisibility(View.INVISIBLE);
        emailView.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.VISIBLE);
        passwordView.setVisibility(View.VISIBLE);
        image.setVisibility(View.VISIBLE);
        switchButton.setVisibility(View.VISIBLE);
        signInButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart(){
        Log.e("debug lifecycle", "login onStart" + " autologin:" + Boolean.toString(autologin) + " logout: " + Boolean.toString(logout));
        super.onStart();
    }
    @Override
    public void onStop(){
        Log.e("debug lifecycle", "login onStop" + " autologin:" + Boolean.toString(autologin) + " logout: " + Boolean.toString(logout));
        super.onStop();
    }
    /**
     * When the logout flag was set at creation, the stored flag is reset so the next fresh
     * creation reads false; commit writes synchronously, so the value is saved before the activity
     * is torn down.
     */
    @Override
    public void onDestroy(){
        //handle our logout workaround
        if (logout) {
            SharedPreferences sharedPreferences = getSharedPreferences("com.velmetec.trackback",MODE_PRIVATE);
            SharedPreferences.Editor e = sharedPreferences.edit();
            e.putBoolean("logout",false);
            e.commit();
        }
        Log.e("debug lifecycle", "login onDestroy" + " autologin:" + Boolean.toString(autologin) + " logout: " + Boolean.toString(logout));
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("DEBUG", "LOGIN ONCREATE FIRED");

        this.setContentView(R.layout.layout_login);

        // The lat and lng extras only act as a trigger: when both are nonzero a quick location fix
        // is taken, and their values are never used as coordinates.
        long lat = getIntent().getLongExtra("lat", 0);
        long lng = getIntent().getLongExtra("lng", 0);
        if (lat != 0 && lng != 0) {
            loc = utils.quickLocation(getApplicationContext());
        }

        // Set up the login form.
        mAuth = FirebaseAuth.getInstance();
        emailView = (AutoCompleteTextView) findViewById(R.id.email);
        progressView = findViewById(R.id.login_progress);

        passwordView = (EditText) findViewById(R.id.password);

        switchButton = (Switch) findViewById(R.id.switchButton);
        emailLayout = (TextInputLayout) findViewById(R.id.emailInputLayout);
        passwordLayout = (TextInputLayout) findViewById(R.id.passwordInputLayout);
        signInButton = (Button) findViewById(R.id.email_sign_in_button);

        image = (ImageView) findViewById(R.id.imageViewimage);

        // The density value is only logged; sizing below uses physical inches instead.
        double scale = this.getResources().getDisplayMetrics().density;
        Log.e("DEBUG", "SCALE: " + String.valueOf(scale));

        int height = image.getHeight();
        int width = image.getWidth();

        // The physical screen size comes from pixel counts divided by the real dots per inch on
        // each axis.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        //get the actual size of the screen in inches
        float widthDpi = metrics.xdpi;
        float heightDpi = metrics.ydpi;
        float widthInches = metrics.widthPixels / widthDpi;
        float heightInches = metrics.heightPixels / heightDpi;
        //Measure the diagonal length of the screen in inches so we can apply our scale factor
        double diagonalInches = Math.sqrt(
                (widthInches * widthInches) +
                        (heightInches * heightInches));

        // The logo's minimum size is 55 pixels per inch of screen diagonal; for a 2.5 by 4.5 inch
        // screen the diagonal is sqrt(6.25 + 20.25) ≈ 5.15, giving 283 pixels. The inner round
        // returns a long, which widens to float, so the outer round yields the int
        // setMinimumHeight needs.
        image.setMinimumHeight(Math.round(Math.round( 55 * diagonalInches )));
        image.setMinimumWidth(Math.round(Math.round( 55 * diagonalInches )));

        Log.e("DEBUG", "screen size : " + diagonalInches);

        // The keyboard's Next action on the email field moves focus to the password; returning
        // false lets the default editor handling run as well.
        emailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    passwordView.requestFocus();
                }
                return false;
            }
        });
        // Next on the password field moves focus to the autologin switch and closes the keyboard,
        // since the switch takes no text input.
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_NEXT) {

                    switchButton.requestFocus();
                    hideKeyboard(utils.getActivity(context));
                }
                return false;
            }
        });

        // Copies the current field text into the shared fields before attemptLogin, which reads
        // email and password from them.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                email = emailView.getText().toString();
                password = passwordView.getText().toString();
                attemptLogin();
            }
        });

        // Button extends TextView, so it accepts an editor listener; the Go action runs the same
        // path as a click.
        signInButton.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_GO) {
                    email = emailView.getText().toString();
                    password = passwordView.getText().toString();
                    attemptLogin();
                }
                return false;
            }
        });



        SharedPreferences sharedPreferences = getSharedPreferences("com.velmetec.trackback",MODE_PRIVATE);
        SharedPreferences.Editor e = sharedPreferences.edit();
        autologin = sharedPreferences.getBoolean("autologin",false);
        logout = sharedPreferences.getBoolean("logout",false);
        Log.e("DEBUG","LOGIN ONCREATE autologin: " + Boolean.toString(autologin) + " logout: " + Boolean.toString(logout));

        // Persists each switch change at once, so the autologin choice is saved even if no login
        // follows; the field is then reread from preferences.
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                SharedPreferences sharedPreferences = getSharedPreferences("com.velmetec.trackback",MODE_PRIVATE);
                SharedPreferences.Editor e = sharedPreferences.edit();
                e.putBoolean("autologin", checked);
                e.commit();
                autologin = sharedPreferences.getBoolean("autologin",false);
                Log.e("DEBUG","AUTOLOGIN: " + Boolean.toString(autologin));
            }
        });
        //use the previous value
        switchButton.setChecked(autologin);

        // After an explicit logout, saved credentials are not restored and the welcome dialog is
        // not shown.
        if (!logout) {
            //get the previously entered email
            if (autologin) {
                // Both values are null until setSignInData has saved a successful login.
                email = sharedPreferences.getString("email", null);
                password = sharedPreferences.getString("password", null);
                // Stored emails are converted back to login-name form before being shown in the
                // field.
                email = utils.emailFormToLoginName(email);
                emailView.setText(email);
            }
            displayWelcome = sharedPreferences.getBoolean("displayWelcome", true);
            if (displayWelcome) {
                // Custom title-less dialog whose Continue button steps through pages via
                // animateView.
                dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.welcome_dialog);

                Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonContinue);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        animateView(v, dialog);
                    }
                });
                // Outside touches and back presses also dismiss it, so the dismiss listener below
                // records it as seen in each case.
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.show();
                // Registered after show(); it still runs because dismissal always happens later.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        SharedPreferences sharedPreferences = getSharedPreferences("com.velmetec.trackback", MODE_PRIVATE);
                        SharedPreferences.Editor e = sharedPreferences.edit();
                        e.putBoolean("displayWelcome", false);
                        e.commit();
                    }
                });


            }
            //check this either way... need to know what to do later
            if (switchButton.isChecked()) {
                if (email != null && password != null) {
                    emailView.setText(email);
                } else {
                    Toast.makeText(context, "You must login at least one time to use auto-login", Toast.LENGTH_LONG).show();
                }
            }

        }
        // Starts the permission and location chain, which may end in an automatic login.
        checkPermissions();

        // Resets the stored "orientationChange" flag to false on every creation.
        SharedPreferences sharedPreferences2 = getApplicationContext().getSharedPreferences("com.velmetec.trackback", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences2.edit();
        editor.putBoolean("orientationChange",false);
        editor.commit();

    }

    /**
     * Uses the focused view's window token so the input method closes the right keyboard; with
     * nothing focused, a detached new View stands in so the call still has a View to ask.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Each click on the welcome dialog's button advances one page: outgoing views slide 1200
     * pixels to the left while incoming views slide to translationX 0, and the button shakes
     * through 0, 5, -5, 0 pixels over 300 ms. The passed view is not used.
     */
    public void animateView(View v, Dialog dialog) {
        Log.e("DEBUG", "CLICKED");
        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonContinue);
        ImageView icon1 = (ImageView) dialog.findViewById(R.id.dialog_icon);
        ImageView icon2 = (ImageView) dialog.findViewById(R.id.dialog_icon2);
        ImageView icon3 = (ImageView) dialog.findViewById(R.id.dialog_icon3);
        TextView textView = (TextView) dialog.findViewById(R.id.dintro2);
        TextView bullet1 = (TextView) dialog.findViewById(R.id.bullet1);
        TextView bullet2 = (TextView) dialog.findViewById(R.id.bullet2);
        TextView bullet3 = (TextView) dialog.findViewById(R.id.bullet3);
        TextView point1 = (TextView) dialog.findViewById(R.id.point1);
        TextView point2 = (TextView) dialog.findViewById(R.id.point2);
        TextView point3 = (TextView) dialog.findViewById(R.id.point3);

        // Page one to two: icon1, the intro text, bullet1 and point1 leave; icon2, bullet2 and
        // point2 arrive.
        if (dialogViewCounter == 0) {
            ObjectAnimator.ofFloat(dialogButton, "translationX", 0, 5, -5, 0).setDuration(300).start();
            icon1.animate().setDuration(500).translationX(-1200).start();
            textView.animate().setDuration(500).translationX(-1200).start();
            bullet1.animate().setDuration(500).translationX(-1200).start();
            point1.animate().setDuration(500).translationX(-1200).start();
            icon2.animate().setDuration(500).translationX(0).start();
            bullet2.animate().setDuration(500).translationX(0).start();
            point2.animate().setDuration(500).translationX(0).start();
        }
        // Page two to three; the button text changes to "Close" because the next click dismisses.
        if (dialogViewCounter == 1) {
            ObjectAnimator.ofFloat(dialogButton, "translationX", 0, 5, -5, 0).setDuration(300).start();
            icon2.animate().setDuration(500).translationX(-1200).start();
            bullet2.animate().setDuration(500).translationX(-1200).start();
            point2.animate().setDuration(500).translationX(-1200).start();
            icon3.animate().setDuration(500).translationX(0).start();
            bullet3.animate().setDuration(500).translationX(0).start();
            point3.animate().setDuration(500).translationX(0).start();
            dialogButton.setText("Close");
        }
        // Third click dismisses, which fires the dismiss listener that stores displayWelcome as
        // false.
        if (dialogViewCounter == 2) {
            ObjectAnimator.ofFloat(dialogButton, "translationX", 0, 5, -5, 0).setDuration(300).start();
            dialog.dismiss();
        }
        dialogViewCounter++;

    }

    /**
     * On Android M and later, missing fine location, storage or SMS permission leads to one
     * combined request whose answer arrives in onRequestPermissionsResult. Otherwise all are
     * granted (or granted at install below M), so a quick fix is taken and the location settings
     * check starts directly.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        int fine = ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION);
        int write = ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE);
        int send = ContextCompat.checkSelfPermission(context, SEND_SMS);


        if ((fine != PackageManager.PERMISSION_GRANTED || write != PackageManager.PERMISSION_GRANTED || send != PackageManager.PERMISSION_GRANTED)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this,
                    new String[]{ACCESS_FINE_LOCATION,
                            WRITE_EXTERNAL_STORAGE, SEND_SMS}, REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            if (loc == null) { loc = utils.quickLocation(this); }
            settingsRequest();  //check if we are on or off
        }
    }

    /**
     * Only the first result, fine location, decides the outcome: when granted, the location chain
     * continues even if storage or SMS were refused. An empty permissions array, as on a cancelled
     * request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                if (permissions.length > 0) {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (loc == null) { loc = utils.quickLocation(this); }
                        settingsRequest();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "permission denied. Go to Settings and Grant the permission to use this application.", Toast.LENGTH_LONG).show();
                        // OK re-requests the permissions and then starts the app details screen;
                        // the flags keep that screen in a new task that stays out of history and
                        // recents.
                        showMessageOKCancel("This application cannot run without permission. You only have to grant permission one time.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(utils.getActivity(context),
                                        new String[]{ACCESS_FINE_LOCATION,
                                                WRITE_EXTERNAL_STORAGE, SEND_SMS}, REQUEST_CODE_ASK_PERMISSIONS);
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + context.getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                context.startActivity(intent);
                            }
                        });
                    } else {
                        showMessageOKCancel("This application cannot run without permission. You only have to grant permission one time.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(utils.getActivity(context),
                                        new String[]{ACCESS_FINE_LOCATION,
                                                WRITE_EXTERNAL_STORAGE, SEND_SMS}, REQUEST_CODE_ASK_PERMISSIONS);
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + context.getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                context.startActivity(intent);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Shows the message with the given OK action; "Exit" only dismisses this dialog and leaves the
     * activity running.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Public with a single View parameter, the signature a layout onClick attribute needs; the
     * null check covers launches where no welcome dialog was created.
     */
    public void dialogDismiss(View view) {
        if (dialog != null) {
            dialog.dismiss();
        }

    }


    /**
     * Validates the login input, turns it into an email, checks the device name and then signs in.
     * The first branch uses email and password already set by a click or restored from
     * preferences; the second reads the fields when the password is null or empty. If several
     * checks fail, focus goes to the last failing view, so an email error takes focus over a
     * password error.
     */
    private void attemptLogin() {
        boolean cancel = false;
        View focusView = null;

        if (email != null && password != null && !password.isEmpty()) {
            //set the error to null
            emailView.setError(null);
            passwordView.setError(null);

            // Passwords shorter than 3 characters are rejected locally before any network call.
            if (password.length() < 3) {
                passwordView.setError(getString(R.string.error_invalid_password));
                focusView = passwordView;
                cancel = true;
            }

            //check for valid email address
            if (email.isEmpty()) {
                emailView.setError(getString(R.string.error_field_required));
                focusView = emailView;
                cancel = true;
            } else if (!isEmailValid(email)) {
                emailView.setError(getString(R.string.error_invalid_email));
                focusView = emailView;
                cancel = true;
            }

            Log.e("DEBUG LOGIN", "LOGIN ATTEMPT: " + email);
            //if there are spaces, fix it
            if (!email.contains("@")) {
                if (email.contains(" ")) {
                    String emailSubs = "";
                    char[] charArray = email.toCharArray();
                    String[] subs = null;
                    // The split happens once any space is found; split(" ") keeps empty pieces
                    // between consecutive spaces, so "a  b" joins to "a==b", while trailing empty
                    // pieces are dropped.
                    for (char x : charArray) {
                        if (x == ' ') {
                            subs = email.split(" ");
                        }
                    }
                    if (subs != null) {
                        for (int i = 0; i < subs.length; i++) {
                            emailSubs += subs[i];
                            if (i != subs.length - 1) {
                                emailSubs += "=";
                            }
                        }
                        email = emailSubs;
                    }
                }
                email += "@notgmail.com";
                Log.e("DEBUG", "fixed email: " + email);
            }
            if (cancel) {
                Log.v("cancel", "cancel true");
                focusView.requestFocus();
            } else {
                Log.v("cancel", "cancel false");
                // A false result means the device-naming dialog is now open; its Add button
                // continues the login, so nothing more happens here.
                if (!testDeviceID(email)) {
                    return;//runs test - returns false and prompts dialog for device
                }
                // login also calls hideViews; hiding here first keeps the form out of view from
                // this point on.
                hideViews();
                login(this.email, password);
            }

        }
        else {
            email = emailView.getText().toString();
            password = passwordView.getText().toString();
            emailView.setError(null);
            passwordView.setError(null);

            if (password.length() < 3) {
                passwordView.setError(getString(R.string.error_invalid_password));
                focusView = passwordView;
                cancel = true;
            }

            //check for valid email address
            if (email.isEmpty()) {
                emailView.setError(getString(R.string.error_field_required));
                focusView = emailView;
                cancel = true;
            } else if (!isEmailValid(email)) {
                emailView.setError(getString(R.string.error_invalid_email));
                focusView = emailView;
                cancel = true;
            }

            // This branch delegates the name-to-email conversion to utils instead of the inline
            // space handling above.
            email = utils.loginNameToEmailForm(email);
            Log.e("DEBUG email", "email: " + email);
            if (cancel) {
                Log.v("cancel", "cancel true");
                focusView.requestFocus();
            } else {
                Log.v("cancel", "cancel false");
                if (!testDeviceID(email)) {
                    return;//runs test - returns false and prompts dialog for device
                }
                hideViews();
                login(email, password);
            }
        }
    }

    /**
     * Returns true only when a device name is already saved and the login matches the saved email,
     * compared trimmed and case-insensitively. Otherwise it opens the device-naming dialog and
     * returns false: no saved email, a null conversion result, no saved deviceID, or a different
     * login. The input is compared in login-name form because that is how setSignInData saves
     * "email".
     */
    public boolean testDeviceID(String inputEmail) {
        boolean showAddItemDialog = false;
        SharedPreferences sharedPreferences = getSharedPreferences("com.velmetec.trackback", MODE_PRIVATE);
        SharedPreferences.Editor e = sharedPreferences.edit();

        //get the email that the user just tried to login with
        String currentEmail = utils.emailFormToLoginName(inputEmail);
        //pull the saved login email
        String lastLoginEmail = sharedPreferences.getString("email", null);
        if (lastLoginEmail == null || currentEmail == null) {
            showAddItemDialog = true;
            showAddItemDialog(context, inputEmail, password, autologin, currentEmail);
            Log.e("DEBUG", "email != lastLoginEmail " + inputEmail + " last email: " + lastLoginEmail);
        } else {
            //no device name saved yet
            if (sharedPreferences.getString("deviceID", null) == null) {
                showAddItemDialog = true;
                showAddItemDialog(context, inputEmail, password, autologin, currentEmail);
                Log.e("DEBUG", "email != lastLoginEmail " + inputEmail + " last email: " + lastLoginEmail);
            } else if (!currentEmail.trim().equalsIgnoreCase(lastLoginEmail.trim())) {
                showAddItemDialog = true;
                showAddItemDialog(context, inputEmail, password, autologin, currentEmail);
                Log.e("DEBUG", "email != lastLoginEmail " + inputEmail + " last email: " + lastLoginEmail);
            }
        }
        Log.e("DEBUG LOGIN", "noshow add item dialog? " + !showAddItemDialog);
        return !showAddItemDialog;
    }

    /**
     * True unless the text contains "=" or ".."; any string containing "..." also contains "..",
     * so those two substrings decide the result.
     */
    private boolean isEmailValid(String email) {
        return !(email.contains("=") || email.contains("..") || email.contains("..."));
    }

    /**
     * Fails fast without an active connected network. Otherwise it tries Firebase sign-in, and on
     * any failure tries creating an account with the same credentials, so an unknown login
     * registers a new user. Success on either path goes to setSignInData; failure of the creation
     * goes to signInError.
     */
    private void login(final String mEmail, final String mPassword) {
        Log.e("DEBUG","LOGGING IN " + mEmail);
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean isNetworkEnabled = networkInfo != null && networkInfo.isConnected();

        if (!isNetworkEnabled) {
            signInError("No Network Connection...");
        } else {
            hideViews();
            Log.e("DEBUG","LOGGING IN " + mEmail + " isNetworkEnabled: " + isNetworkEnabled);
            mAuth.signInWithEmailAndPassword(mEmail, mPassword)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {

                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {

                                Toast.makeText(getApplicationContext(), "Logging in...", Toast.LENGTH_LONG).show();
                                setSignInData(mEmail, mPassword, autologin);
                                Log.e("DEBUG", "LOGIN loc: " + loc);

                            } else {

                                //sign in failed, try to create the account instead
                                mAuth.createUserWithEmailAndPassword(mEmail, mPassword)
                                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                            @Override
                                            public void onComplete(@NonNull Task<AuthResult> task) {
                                                if (task.isSuccessful()) {
                                                    Toast.makeText(getApplicationContext(), "Creating new account...", Toast.LENGTH_LONG).show();

                                                    Log.e("DEBUG", "LOGIN loc: " + loc);
                                                    setSignInData(mEmail, mPassword, autologin);
                                                } else {
                                                    // The raw Firebase message is kept in userError for
                                                    // the failure listener, while the user sees a
                                                    // generic text.
                                                    userError = task.getException().getMessage();
                                                    Log.e("DEBUG LOGIN", "login error: " + userError);
                                                    signInError("Account already exists or wrong password.");

                                                    Toast.makeText(getApplicationContext(), "Authentication error", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // Maps known Firebase exception types to readable text;
                                        // for other exception types userError keeps whatever it
                                        // already holds.
                                        if (e instanceof FirebaseAuthInvalidCredentialsException) {
                                            Log.e("DEBUG", "LOGIN ERROR: Invalid password");
                                            userError = "Invalid password";
                                        } else if (e instanceof FirebaseAuthInvalidUserException) {
                                            String errorCode =
                                                    ((FirebaseAuthInvalidUserException) e).getErrorCode();
                                            if (errorCode.equals("ERROR_USER_NOT_FOUND")) {
                                                Log.e("DEBUG", "LOGIN ERROR: No matching account found");
                                                userError = "No matching account found";
                                            } else if (errorCode.equals("ERROR_USER_DISABLED")) {
                                                Log.e("DEBUG", "LOGIN ERROR: User account has been disabled");
                                                userError = "User account has been disabled";
                                            } else {
                                                Log.e("DEBUG", "LOGIN ERROR: " + e.getLocalizedMessage());
                                                userError = "LOGIN ERROR: " + e.getLocalizedMessage();
                                            }
                                        }
                                        signInError(userError);
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Brings the form back with the error shown on the password field. An empty message is
     * replaced by the generic one, the password text is restored, and the email is converted back
     * to login-name form so the user sees what they typed.
     */
    public void signInError(String error) {
        Log.e("DEBUG", "SIGN IN ERROR: " + error);
        showViews();

        if (error.isEmpty()) {
            error = "Account already exists or wrong password.";
        }
        passwordView.setText(password);
        //turn it back
        email = utils.emailFormToLoginName(email);

        emailView.setText(email);
        passwordView.setError(error);
        passwordView.requestFocus();
    }

    /**
     * Saves the successful login and opens the dashboard. The email parameter shadows the field:
     * the stored values use the field, which holds the email form, while the parameter is only
     * reassigned. getCurrentUser is non-null here because this runs only after a successful
     * sign-in or account creation.
     */
    public void setSignInData(String email, String password, boolean autologin) {
        showViews();
        if (loc == null) {
            loc = utils.quickLocation(this);
        }
        Log.e("DEBUG", "LOGIN loc: " + loc);
        SharedPreferences sharedPreferences = getSharedPreferences("com.velmetec.trackback", MODE_PRIVATE);
        SharedPreferences.Editor e = sharedPreferences.edit();
        passwordView.clearFocus();
        emailView.clearFocus();

        email = utils.emailFormToLoginName(email);

        String deviceID = sharedPreferences.getString("deviceID", null);

        String userID = mAuth.getCurrentUser().getUid();
        String prevUserID = sharedPreferences.getString("userID", null);
        //a different user logged in on this phone before
        if (prevUserID != null && !userID.equals(prevUserID)) {
            HashSet<String> set = new HashSet<String>();
            set.add(deviceID);
            e.putStringSet("deviceIDList", set);
        }

        // Maps the email form to the device name; showAddItemDialog reads this key to prefill the
        // name for the same login.
        e.putString(this.email, deviceID);
        // Saved in login-name form, which testDeviceID and onCreate expect when reading it back.
        e.putString("email", utils.emailFormToLoginName(this.email));
        e.putString("deviceID", deviceID);
        e.putString("password", password);
        e.putString("userID", userID);
        e.putBoolean("autologin", autologin);
        // A successful login clears any pending logout flag so the next launch can restore
        // credentials.
        if (sharedPreferences.getBoolean("logout", false)) {
            e.putBoolean("logout", false);
        }
        e.commit();
        // Coordinates go into the intent both as direct extras and inside the bundle under the
        // same keys; putExtras merges them. Without a location fix, only the "fragment" value is
        // sent.
        Intent intent = new Intent(getApplicationContext(), dashboard.class);
        Bundle b = new Bundle();
        if (loc != null) {
            intent.putExtra("lat", loc.latitude);
            intent.putExtra("lng", loc.longitude);
            b.putDouble("lat", loc.latitude);
            b.putDouble("lng", loc.longitude);
        }
        b.putString("fragment", "map");
        intent.putExtra("fragment", "map");
        intent.putExtras(b);// set the bundle
        startActivity(intent);//launch
    }

    /**
     * Asks Play services whether settings allow one high-accuracy location fix. The answer arrives
     * asynchronously: on success it fetches the last known location and, when autologin is on and
     * logout is off, starts attemptLogin; when the user must change a setting, a system dialog
     * opens whose result comes back in onActivityResult.
     */
    public void settingsRequest() { //definitely an async task
        Log.e("DEBUG LOGIN", "LOGIN settingsRequest fired");
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setNumUpdates(1);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);

        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    // The last-location lookup is asynchronous as well, so loc may be updated only
                    // after attemptLogin has already started.
                    if (ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(login.this);
                        fusedLocationProviderClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(@NonNull Task<Location> task) {
                                if (task.isComplete() && task.isSuccessful() && task.getResult() != null) {
                                    loc = new LatLng(task.getResult().getLatitude(), task.getResult().getLongitude());
                                }
                            }
                        });
                    }
                    // getResult returned without throwing, so the response holds the settings
                    // states used below.
                    Log.e("DEBUG LOGIN", "LOGIN settingsRequest response" + response.getLocationSettingsStates().isLocationUsable());

                    //if one or more of the location methods can work
                    if ((task.getResult().getLocationSettingsStates().isLocationPresent()) || (task.getResult().getLocationSettingsStates().isNetworkLocationUsable()) || (task.getResult().getLocationSettingsStates().isLocationUsable())) {
                        if (autologin && !logout) {
                            attemptLogin();
                        }
                    }
                } catch (ApiException apiException) {
                    switch (apiException.getStatusCode()) {
                        // Opens the system dialog for enabling location; its outcome arrives in
                        // onActivityResult under REQUEST_CHECK_SETTINGS.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException resolvableApiException = (ResolvableApiException) apiException;
                                resolvableApiException.startResolutionForResult(utils.getActivity(context), REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                Log.e("DEBUG LOGIN", "LOGIN settingsRequest SendIntentException");
                                // Ignore the error.
                            } catch (ClassCastException e) {
                                Log.e("DEBUG LOGIN", "LOGIN settingsRequest ClassCastException - impossible!");
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Log.e("DEBUG LOGIN", "LOGIN settingsRequest SETTINGS_CHANGE_UNAVAILABLE");
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            break;
                        case LocationSettingsStatusCodes.SUCCESS: // allows us to pass through when we don't need user approval
                            if (autologin && !logout) {
                                attemptLogin();
                            }
                            break;
                    }
                }
            }
        });

    }

    /**
     * Handles the location-settings dialog: acceptance continues the automatic login, while
     * cancelling calls settingsRequest again, so the prompt returns until location is enabled or
     * cannot be fixed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Log.e("DEBUG", "REQUEST_CHECK_SETTINGS RESULT_OK");
                    if (autologin && !logout) {
                        attemptLogin();
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    Log.e("DEBUG", "REQUEST_CHECK_SETTINGS RESULT_CANCELED");
                    settingsRequest();
                    break;
                default:
                    Log.e("DEBUG", "REQUEST_CHECK_SETTINGS: " + String.valueOf(resultCode));
            }
        }
    }

    /**
     * Prompts for a device name. The field is prefilled with the saved deviceID, replaced by the
     * name stored for the current email when one exists. The email, password, autologin and
     * currEmail parameters are only passed on when the dialog reopens; Add signs in with the
     * activity's own email and password fields.
     */
    private void showAddItemDialog(Context c,String email,String password, boolean autologin, String currEmail) {
        View view = View.inflate(this.context,R.layout.dialog_new_device, null);
        final EditText taskEditText = (EditText) view.findViewById(R.id.edittext);
        AlertDialog.Builder alert = new AlertDialog.Builder(c);
        SharedPreferences sharedPreferences = getSharedPreferences("com.velmetec.trackback", MODE_PRIVATE);
        String emailDeviceID = sharedPreferences.getString(this.email, null);
        String deviceID = sharedPreferences.getString("deviceID",null);

        if (deviceID != null){
            taskEditText.setText(deviceID);
        }
        if(emailDeviceID != null){
            taskEditText.setText(emailDeviceID);
        }

        alert
                .setTitle("New Device Detected")
                .setMessage("Please name the current device")
                .setView(view)
                .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String name = taskEditText.getText().toString().trim();
                        Log.v("deviceID: ", name);
                        // A valid name is saved and login is called directly, skipping
                        // testDeviceID, since a deviceID now exists. An invalid name shows a toast
                        // and reopens the dialog with the same arguments.
                        if (validDevice(name)) {
                            //store this device for later use
                            SharedPreferences sharedPreferences = getSharedPreferences("com.velmetec.trackback", MODE_PRIVATE);
                            SharedPreferences.Editor e = sharedPreferences.edit();
                            e.putString("deviceID",name);
                            // apply writes asynchronously, but the in-memory preferences already
                            // hold the new deviceID when setSignInData reads it.
                            e.apply();
                            login(login.this.email, login.this.password);
                            dialog.dismiss();
                        }
                        else {
                            Toast.makeText(context,"Invalid characters in device name - please do not use @,/,[,], or .",Toast.LENGTH_LONG).show();
                            showAddItemDialog(context,email,password,autologin,currEmail);
                        }
                    }

                }).create();
        // The dialog has no cancel button; dismissing it leaves the form visible and no login is
        // sent.
        alert.show();

        taskEditText.requestFocus();


        // These listeners are registered on the builder after show(), so they attach only to
        // dialogs it creates later, not to the one already showing.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.e("DEBUG", "ONDISMISS DIALOG FIRED");
            }

        });

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.e("DEBUG", "ONCANCEL DIALOG FIRED");
            }
        });
    }

    /**
     * Accepts any non-null name without the characters @ / [ ] or ".", so "Bob's phone" passes and
     * "home.pc" fails; an empty string passes.
     */
    public boolean validDevice(String name){
        if (name == null) {
            return false;
        }
        //reject any of the characters @ / [ ] .
        for (char c : "@/[].".toCharArray()) {
            if (name.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }
}
