// Stand-in for Firebase Realtime Database's DatabaseError: the type of onCancelled's argument. The
// in-memory database never cancels a listener, so none is ever made.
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
