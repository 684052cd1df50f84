// Stand-in for Firebase Realtime Database (not served here): the data at one location as a listener
// received it. It does not change when the tree changes later. Children iterate in Firebase key
// order (keys that are 32-bit integers first, numerically, then the others as strings).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    /**
     * String, Long, Double, Boolean, a Map of the children (a List when the keys are array
     * indexes), or null when there is no data here.
     */
    public Object getValue() {
        return LocalTree.toPlain(node);
    }

    /**
     * The value converted to valueType: String and Boolean must be stored as such (else
     * DatabaseException); numbers convert between int, long, float and double; a bean class is
     * filled from the children (unknown keys ignored). Null when there is no data here.
     */
    public <T> T getValue(Class<T> valueType) {
        return LocalTree.convert(node, valueType);
    }

    public boolean exists() {
        return node != null;
    }

    /** The snapshot of a child path; never null (an absent child has a null value). */
    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        List<String> relative = childRef.path.subList(ref.path.size(), childRef.path.size());
        return new DataSnapshot(childRef, LocalTree.nodeAt(node, relative, 0));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof TreeMap) {
            for (Map.Entry<?, ?> entry : ((TreeMap<?, ?>) node).entrySet()) {
                String key = (String) entry.getKey();
                children.add(new DataSnapshot(ref.child(key), entry.getValue()));
            }
        }
        return children;
    }

    /** Last path segment of the location; null for the root. */
    public String getKey() {
        return ref.getKey();
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
