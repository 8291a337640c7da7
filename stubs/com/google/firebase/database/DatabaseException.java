// Stand-in for Firebase Realtime Database (not served): the exception form of a DatabaseError.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
