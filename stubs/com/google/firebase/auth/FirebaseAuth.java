// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): e-mail/password
// accounts kept in this process; results are delivered on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    /**
     * Held in memory only, so accounts and the signed-in user vanish on restart, whereas Firebase
     * keeps the user signed in.
     */
    private final HashMap<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String key = email.toLowerCase(Locale.ROOT);
                synchronized (FirebaseAuth.this) {
                    if (!passwords.containsKey(key)) {
                        source.setException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                                "There is no user record corresponding to this identifier. The user may have been deleted."));
                        return;
                    }
                    if (!passwords.get(key).equals(password)) {
                        source.setException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                                "The password is invalid or the user does not have a password."));
                        return;
                    }
                    currentUser = userFor(key);
                }
                source.setResult(new AuthResult());
            }
        });
        return source.getTask();
    }

    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String key = email.toLowerCase(Locale.ROOT);
                synchronized (FirebaseAuth.this) {
                    if (passwords.containsKey(key)) {
                        // Firebase raises FirebaseAuthUserCollisionException here, so code
                        // catching that subclass never matches this stub.
                        source.setException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                                "The email address is already in use by another account."));
                        return;
                    }
                    // Neither the address format nor the password strength is checked, whereas
                    // Firebase refuses these with ERROR_INVALID_EMAIL or ERROR_WEAK_PASSWORD.
                    passwords.put(key, password);
                    currentUser = userFor(key);
                }
                source.setResult(new AuthResult());
            }
        });
        return source.getTask();
    }

    // The uid is derived from the e-mail, so it is the same at every sign-in.
    private static FirebaseUser userFor(String email) {
        String uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        return new FirebaseUser(uid, email);
    }
}
