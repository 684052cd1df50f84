// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served here):
// one in-memory JSON tree per process instead of the Firebase servers. References read and write
// that tree, value listeners are called on the main looper with the current data and again after
// every change under their path, and writes return real play-services-tasks Tasks.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The default database. Every {@link #getInstance()} returns the same object, so every reference
 * in the process sees the same data.
 *
 * <p>{@link #goOffline()} keeps local reads, writes and events working (as the real client does
 * with its local view), but the Tasks of writes made while offline complete only once
 * {@link #goOnline()} is called, like writes waiting for the server to acknowledge them.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    final LocalTree tree = new LocalTree(this);

    private boolean online = true;
    private final List<TaskCompletionSource<Void>> pendingWrites = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The reference to the root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /** Disconnects: writes still apply locally, their Tasks wait for {@link #goOnline()}. */
    public void goOffline() {
        synchronized (this) {
            online = false;
        }
    }

    /** Reconnects and completes the Tasks of the writes made while offline. */
    public void goOnline() {
        List<TaskCompletionSource<Void>> acknowledged;
        synchronized (this) {
            online = true;
            acknowledged = new ArrayList<>(pendingWrites);
            pendingWrites.clear();
        }
        for (TaskCompletionSource<Void> write : acknowledged) {
            write.trySetResult(null);
        }
    }

    /** The Task handed back for a write that has just been applied to the local tree. */
    Task<Void> writeTask() {
        synchronized (this) {
            if (!online) {
                TaskCompletionSource<Void> source = new TaskCompletionSource<>();
                pendingWrites.add(source);
                return source.getTask();
            }
        }
        return Tasks.forResult(null);
    }
}
