// Stand-in for Firebase Realtime Database (not served here): a location in the process-wide
// in-memory tree, for reading (it is a Query) and writing. A write changes the tree at once, raises
// the value events on the main looper, and returns a real play-services-tasks Task that is already
// successful (or, while the database is offline, completes when it goes online again).
//
// Values are stored as the SDK stores them: Int becomes Long, Float becomes Double, Lists become
// "0","1",... children, beans become a map of their non-null fields, ServerValue.TIMESTAMP becomes
// the current time in ms, and null (or an empty map) deletes.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandomChars = new int[12];

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    /** pathString may hold several '/'-separated segments. */
    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(LocalTree.parsePath(pathString));
        return new DatabaseReference(database, childPath);
    }

    public Task<Void> setValue(Object value) {
        Object node = LocalTree.normalize(value);
        database.tree.write(Collections.singletonMap(path, node));
        return database.writeTask();
    }

    /** Writes every entry (key = path relative to this location) as one change. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        if (update == null) {
            throw new NullPointerException("Can't pass null for argument 'update' in updateChildren()");
        }
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            List<String> childPath = new ArrayList<>(path);
            childPath.addAll(LocalTree.parsePath(entry.getKey()));
            for (List<String> other : values.keySet()) {
                if (isPrefix(other, childPath) || isPrefix(childPath, other)) {
                    throw new DatabaseException("Path '" + join(other) + "' and path '" + join(childPath)
                            + "' overlap in an update");
                }
            }
            values.put(childPath, LocalTree.normalize(entry.getValue()));
        }
        database.tree.write(values);
        return database.writeTask();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** A new child whose key sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(nextPushId());
    }

    /** Last path segment; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference
                && ((DatabaseReference) other).database == database
                && ((DatabaseReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "/" + join(path);
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    private static String join(List<String> path) {
        StringBuilder builder = new StringBuilder();
        for (String segment : path) {
            if (builder.length() > 0) {
                builder.append('/');
            }
            builder.append(segment);
        }
        return builder.toString();
    }

    /**
     * 8 characters of the time in ms, then 12 random ones; within the same ms the random part is
     * incremented, so keys pushed later always sort later.
     */
    private static synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                lastRandomChars[i] = RANDOM.nextInt(64);
            }
        } else {
            int i = 11;
            while (i >= 0 && lastRandomChars[i] == 63) {
                lastRandomChars[i] = 0;
                i--;
            }
            if (i >= 0) {
                lastRandomChars[i]++;
            }
        }
        for (int i = 0; i < 12; i++) {
            id[8 + i] = PUSH_CHARS.charAt(lastRandomChars[i]);
        }
        return new String(id);
    }
}
