// Stand-in for Firebase Realtime Database's DatabaseError (a listener cancelled by the server; the
// in-memory database never cancels one).
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
