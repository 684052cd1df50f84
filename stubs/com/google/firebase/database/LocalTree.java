// Stand-in for Firebase Realtime Database (not served here): the in-memory tree behind
// FirebaseDatabase, with the listener registrations and the conversion of values to and from the
// stored form.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Stored nodes are {@code null} (nothing there), String, Long, Double, Boolean, or a non-empty
 * {@code TreeMap<String, Object>} of children in Firebase key order. Nodes are never changed once
 * built; a write copies the maps along its path, so a snapshot can keep the node it was given.
 */
final class LocalTree {

    private static final Pattern INTEGER_KEY = Pattern.compile("^(0|-?[1-9][0-9]{0,9})$");

    /**
     * Firebase key order: keys that are 32-bit integers first, numerically, then the others as
     * strings.
     */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = integerKey(a);
            Integer ib = integerKey(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private static final Gson GSON = new Gson();

    private final FirebaseDatabase database;
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    LocalTree(FirebaseDatabase database) {
        this.database = database;
    }

    static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final boolean once;
        boolean active = true;

        Registration(List<String> path, ValueEventListener listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }
    }

    // ---- reading ----

    synchronized Object get(List<String> path) {
        return nodeAt(root, path, 0);
    }

    static Object nodeAt(Object node, List<String> path, int from) {
        Object current = node;
        for (int i = from; i < path.size(); i++) {
            if (!(current instanceof TreeMap)) {
                return null;
            }
            current = ((TreeMap<?, ?>) current).get(path.get(i));
        }
        return current;
    }

    // ---- writing ----

    /** Replaces the node at each path by its (already normalised) value and raises the events. */
    void write(Map<List<String>, Object> values) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            Object oldRoot = root;
            Object newRoot = oldRoot;
            for (Map.Entry<List<String>, Object> entry : values.entrySet()) {
                newRoot = setAt(newRoot, entry.getKey(), 0, entry.getValue());
            }
            root = newRoot;
            for (Registration registration : registrations) {
                if (registration.once || !registration.active) {
                    continue;
                }
                Object before = nodeAt(oldRoot, registration.path, 0);
                Object after = nodeAt(newRoot, registration.path, 0);
                if (!Objects.equals(before, after)) {
                    events.add(delivery(registration, after));
                }
            }
        }
        for (Runnable event : events) {
            post(event);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object setAt(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> children = node instanceof TreeMap
                ? new TreeMap<>((TreeMap<String, Object>) node)
                : new TreeMap<String, Object>(KEY_ORDER);
        String key = path.get(index);
        Object child = setAt(children.get(key), path, index + 1, value);
        if (child == null) {
            children.remove(key);
        } else {
            children.put(key, child);
        }
        return children.isEmpty() ? null : children;
    }

    // ---- listeners ----

    void addListener(List<String> path, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(path, listener, once);
        Runnable initial;
        synchronized (this) {
            registrations.add(registration);
            initial = delivery(registration, nodeAt(root, path, 0));
        }
        post(initial);
    }

    /** Detaches every registration of this listener at this path (value and single listeners). */
    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        Iterator<Registration> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            Registration registration = iterator.next();
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.active = false;
                iterator.remove();
            }
        }
    }

    /**
     * The listener here only ever gets onDataChange; onCancelled is never called. The real client
     * calls onCancelled when it cancels a listener, for example when security rules deny the read.
     */
    private Runnable delivery(final Registration registration, Object node) {
        final DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(database, registration.path), node);
        return new Runnable() {
            @Override
            public void run() {
                synchronized (LocalTree.this) {
                    if (!registration.active) {
                        return;
                    }
                    if (registration.once) {
                        registration.active = false;
                        registrations.remove(registration);
                    }
                }
                registration.listener.onDataChange(snapshot);
            }
        };
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    // ---- keys and paths ----

    static Integer integerKey(String key) {
        if (!INTEGER_KEY.matcher(key).matches()) {
            return null;
        }
        long value = Long.parseLong(key);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            return null;
        }
        return (int) value;
    }

    /** Splits a '/'-separated path, dropping empty segments; rejects the characters Firebase forbids. */
    static List<String> parsePath(String pathString) {
        List<String> segments = new ArrayList<>();
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            validateKey(segment, pathString);
            segments.add(segment);
        }
        return segments;
    }

    static void validateKey(String key, String context) {
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c == '/' || c < 32 || c == 127) {
                throw new DatabaseException("Invalid Firebase Database path: " + context
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
        }
    }

    // ---- values given to setValue / updateChildren -> stored nodes ----

    /** Converts what the app writes into the stored form: Int/Long to Long, beans to maps, etc. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Short || value instanceof Byte) {
            throw new DatabaseException("Numbers of type " + value.getClass().getSimpleName()
                    + " are not supported, please use an int, long, float or double");
        }
        if (value instanceof Character) {
            throw new DatabaseException("Characters are not supported, please use Strings");
        }
        if (value instanceof Number) {
            throw new DatabaseException("Numbers of type " + value.getClass().getSimpleName()
                    + " are not supported, please use an int, long, float or double");
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (ServerValue.isTimestamp(map)) {
                // A timestamp placeholder becomes the device clock at the moment of the local
                // write. The real client first stores a local estimate adjusted by its server time
                // offset, and the server's own time replaces it after the write is acknowledged.
                return System.currentTimeMillis();
            }
            TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                String key = (String) entry.getKey();
                validateKey(key, key);
                Object child = normalize(entry.getValue());
                if (child != null) {
                    children.put(key, child);
                }
            }
            return children.isEmpty() ? null : children;
        }
        if (value instanceof Collection) {
            TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
            int index = 0;
            for (Object element : (Collection<?>) value) {
                Object child = normalize(element);
                if (child != null) {
                    children.put(Integer.toString(index), child);
                }
                index++;
            }
            return children.isEmpty() ? null : children;
        }
        // A bean: its non-null properties become children.
        return fromJson(GSON.toJsonTree(value));
    }

    private static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isString()) {
                return primitive.getAsString();
            }
            Number number = primitive.getAsNumber();
            if (number instanceof Integer || number instanceof Long || number instanceof Short
                    || number instanceof Byte || number instanceof BigInteger) {
                return number.longValue();
            }
            if (number instanceof Double || number instanceof Float || number instanceof BigDecimal) {
                return number.doubleValue();
            }
            String text = number.toString();
            if (text.contains(".") || text.contains("e") || text.contains("E")) {
                return number.doubleValue();
            }
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                return number.doubleValue();
            }
        }
        TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                Object child = fromJson(array.get(i));
                if (child != null) {
                    children.put(Integer.toString(i), child);
                }
            }
        } else {
            JsonObject object = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                validateKey(entry.getKey(), entry.getKey());
                Object child = fromJson(entry.getValue());
                if (child != null) {
                    children.put(entry.getKey(), child);
                }
            }
        }
        return children.isEmpty() ? null : children;
    }

    // ---- stored nodes -> values handed to the app ----

    /**
     * The plain value of a node as DataSnapshot.getValue() gives it: leaves as stored, children as a
     * HashMap, or as an ArrayList when all keys are non-negative integers filling more than half of
     * the indexes.
     */
    static Object toPlain(Object node) {
        if (!(node instanceof TreeMap)) {
            return node;
        }
        TreeMap<?, ?> children = (TreeMap<?, ?>) node;
        int maxIndex = -1;
        boolean allIndexes = true;
        for (Object key : children.keySet()) {
            Integer index = integerKey((String) key);
            if (index == null || index < 0) {
                allIndexes = false;
                break;
            }
            maxIndex = Math.max(maxIndex, index);
        }
        if (allIndexes && maxIndex < 2 * children.size()) {
            List<Object> list = new ArrayList<>(maxIndex + 1);
            for (int i = 0; i <= maxIndex; i++) {
                list.add(toPlain(children.get(Integer.toString(i))));
            }
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : children.entrySet()) {
            map.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return map;
    }

    /** DataSnapshot.getValue(Class): the stored value converted to the requested class. */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object node, Class<T> type) {
        Object value = toPlain(node);
        if (value == null) {
            return null;
        }
        if (type == Object.class) {
            return (T) value;
        }
        if (type == String.class) {
            if (value instanceof String) {
                return (T) value;
            }
            throw cannotConvert(value, "String");
        }
        if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Boolean) {
                return (T) value;
            }
            throw cannotConvert(value, "boolean");
        }
        if (type == Integer.class || type == int.class) {
            if (value instanceof Long || value instanceof Double) {
                double number = ((Number) value).doubleValue();
                if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
                    return (T) Integer.valueOf(((Number) value).intValue());
                }
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + number
                        + ". Did you mean to use a long or double instead of an int?");
            }
            throw cannotConvert(value, "int");
        }
        if (type == Long.class || type == long.class) {
            if (value instanceof Long) {
                return (T) value;
            }
            if (value instanceof Double) {
                double number = (Double) value;
                if (number >= Long.MIN_VALUE && number <= Long.MAX_VALUE) {
                    return (T) Long.valueOf((long) number);
                }
                throw new DatabaseException("Numeric value out of 64-bit long range: " + number
                        + ". Did you mean to use a double instead of a long?");
            }
            throw cannotConvert(value, "long");
        }
        if (type == Double.class || type == double.class) {
            if (value instanceof Long || value instanceof Double) {
                return (T) Double.valueOf(((Number) value).doubleValue());
            }
            throw cannotConvert(value, "double");
        }
        if (type == Float.class || type == float.class) {
            if (value instanceof Long || value instanceof Double) {
                return (T) Float.valueOf(((Number) value).floatValue());
            }
            throw cannotConvert(value, "float");
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Character.class) {
            throw new DatabaseException("Deserializing values to " + type.getSimpleName() + " is not supported");
        }
        if (type.isEnum()) {
            if (value instanceof String) {
                for (T constant : type.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equals(value)) {
                        return constant;
                    }
                }
                throw new DatabaseException("Could not find enum value of " + type.getName() + " for value \"" + value + "\"");
            }
            throw cannotConvert(value, type.getName());
        }
        if (type.isInstance(value)) {
            // Map / List / Collection requested.
            return (T) value;
        }
        if (Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type)) {
            throw cannotConvert(value, type.getName());
        }
        if (!(value instanceof Map)) {
            throw new DatabaseException("Can't convert object of type " + value.getClass().getName()
                    + " to type " + type.getName());
        }
        // Gson can build the target object without calling a no-argument constructor and fills its
        // fields directly. The real client requires a no-argument constructor and uses setters or
        // public fields, so a class that works here may fail there.
        try {
            return GSON.fromJson(GSON.toJsonTree(value), type);
        } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
            throw new DatabaseException("Can't convert object of type " + value.getClass().getName()
                    + " to type " + type.getName() + ": " + e.getMessage(), e);
        }
    }

    private static DatabaseException cannotConvert(Object value, String target) {
        return new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + target);
    }
}
