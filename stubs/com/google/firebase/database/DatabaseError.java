// Stand-in for Firebase Realtime Database (not served): an error reported to onCancelled.
package com.google.firebase.database;

public class DatabaseError {
}
