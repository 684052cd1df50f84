// Stand-in for Firebase Realtime Database (not served here): the callback a Query delivers
// snapshots to, on the main thread.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
