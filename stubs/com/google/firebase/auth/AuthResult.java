// Stand-in for Firebase Authentication's AuthResult: the result of a successful sign-in or sign-up
// (the signed-in user is read through FirebaseAuth.getCurrentUser()).
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
