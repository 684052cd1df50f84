// Stand-in for Firebase Realtime Database (not served here): a location in the process-wide
// in-memory tree that value listeners attach to. Listeners get the current value on the main
// looper, then again after every write that changes the data at this location (a write at it,
// below it or above it).
package com.google.firebase.database;

import java.util.Collections;
import java.util.List;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = Collections.unmodifiableList(path);
    }

    /** Delivers the current value, then every change, until removed from this same location. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        database.tree.addListener(path, listener, false);
        return listener;
    }

    /** Delivers the current value once, then detaches. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        database.tree.addListener(path, listener, true);
    }

    /** Detaches the listener from this location only; registrations at other paths stay. */
    public void removeEventListener(ValueEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        database.tree.removeListener(path, listener);
    }
}
