// Stand-in for Firebase Realtime Database (not served here): thrown for invalid paths, values that
// cannot be stored, and values that cannot be converted to the class asked for in
// DataSnapshot.getValue(Class).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
