// Stand-in for GeoFire for Android (not served here): the keys under a GeoFire reference whose
// location lies within a circle. It watches the whole reference in the in-memory database
// stand-in and reports, on the main looper: onKeyEntered for keys coming inside, onKeyMoved for
// keys moving inside, onKeyExited for keys leaving or deleted, and onGeoQueryReady once the data
// has been read and again after each change of centre or radius.
package com.firebase.geofire;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reports which keys under a reference lie within a circle. It keeps the latest snapshot of valid
 * locations and the keys already reported inside, then posts the differences to each listener on
 * the main looper. The first listener attaches the database watch, and later changes of centre or
 * radius are rechecked against the stored snapshot.
 */
public class GeoQuery {
    private final GeoFire geoFire;
    private GeoLocation center;
    private double radius;

    private final List<GeoQueryEventListener> listeners = new ArrayList<>();
    /** Every valid location under the reference, from the latest snapshot. */
    private Map<String, GeoLocation> allLocations = new LinkedHashMap<>();
    /** The keys reported as inside, with the location last reported for them. */
    private final Map<String, GeoLocation> inside = new LinkedHashMap<>();
    private boolean loaded;
    private boolean attached;

    /**
     * Unlike GeoFire for Android, which runs geohash range queries ordered by the g child, this
     * stub listens to the whole reference and reads only l. The g value is therefore ignored, and
     * each change re-scans every child.
     */
    private final ValueEventListener databaseListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            Map<String, GeoLocation> locations = new LinkedHashMap<>();
            for (DataSnapshot child : snapshot.getChildren()) {
                GeoLocation location = locationOf(child);
                if (location != null) {
                    locations.put(child.getKey(), location);
                }
            }
            synchronized (GeoQuery.this) {
                allLocations = locations;
                boolean firstLoad = !loaded;
                loaded = true;
                update(firstLoad);
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
            final List<GeoQueryEventListener> targets;
            synchronized (GeoQuery.this) {
                targets = new ArrayList<>(listeners);
            }
            for (final GeoQueryEventListener listener : targets) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGeoQueryError(error);
                    }
                });
            }
        }
    };

    GeoQuery(GeoFire geoFire, GeoLocation center, double radius) {
        this.geoFire = geoFire;
        this.center = center;
        this.radius = radius;
    }

    /**
     * Starts watching the data with the first listener. A listener added later first gets
     * onKeyEntered for every key already inside, then onGeoQueryReady if the data has been read.
     */
    public synchronized void addGeoQueryEventListener(final GeoQueryEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        if (listeners.contains(listener)) {
            throw new IllegalArgumentException("Added the same listener twice to a GeoQuery!");
        }
        listeners.add(listener);
        if (!attached) {
            attached = true;
            geoFire.databaseReference.addValueEventListener(databaseListener);
            return;
        }
        if (loaded) {
            for (final Map.Entry<String, GeoLocation> entry : new ArrayList<>(inside.entrySet())) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (isListening(listener)) {
                            listener.onKeyEntered(entry.getKey(), entry.getValue());
                        }
                    }
                });
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (isListening(listener)) {
                        listener.onGeoQueryReady();
                    }
                }
            });
        }
    }

    /**
     * Here the new centre is checked at once against the stored snapshot, and ready is posted
     * again without another read; the library instead issues new geohash range queries.
     */
    public synchronized void setCenter(GeoLocation center) {
        this.center = center;
        if (loaded) {
            update(true);
        }
    }

    /** In kilometres. */
    public synchronized double getRadius() {
        return radius;
    }

    /** In kilometres. */
    public synchronized void setRadius(double radius) {
        this.radius = radius;
        if (loaded) {
            update(true);
        }
    }

    private synchronized boolean isListening(GeoQueryEventListener listener) {
        return listeners.contains(listener);
    }

    private boolean contains(GeoLocation location) {
        return GeoLocation.distance(location, center) <= radius * 1000;
    }

    /** Compares the stored locations with what was reported and posts the differences. */
    private void update(boolean ready) {
        Set<String> keys = new LinkedHashSet<>(inside.keySet());
        keys.addAll(allLocations.keySet());
        Map<String, GeoLocation> entered = new LinkedHashMap<>();
        Map<String, GeoLocation> moved = new LinkedHashMap<>();
        List<String> exited = new ArrayList<>();
        for (String key : keys) {
            GeoLocation location = allLocations.get(key);
            GeoLocation reported = inside.get(key);
            boolean isInside = location != null && contains(location);
            if (isInside && reported == null) {
                entered.put(key, location);
                inside.put(key, location);
            } else if (isInside && !location.equals(reported)) {
                moved.put(key, location);
                inside.put(key, location);
            } else if (!isInside && reported != null) {
                exited.add(key);
                inside.remove(key);
            }
        }
        for (final GeoQueryEventListener listener : new ArrayList<>(listeners)) {
            for (final String key : exited) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (isListening(listener)) {
                            listener.onKeyExited(key);
                        }
                    }
                });
            }
            for (final Map.Entry<String, GeoLocation> entry : entered.entrySet()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (isListening(listener)) {
                            listener.onKeyEntered(entry.getKey(), entry.getValue());
                        }
                    }
                });
            }
            for (final Map.Entry<String, GeoLocation> entry : moved.entrySet()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (isListening(listener)) {
                            listener.onKeyMoved(entry.getKey(), entry.getValue());
                        }
                    }
                });
            }
            if (ready) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (isListening(listener)) {
                            listener.onGeoQueryReady();
                        }
                    }
                });
            }
        }
    }

    /** The location in {g, l: [latitude, longitude]}, or null when the entry is not a valid one. */
    private static GeoLocation locationOf(DataSnapshot child) {
        Object value = child.child("l").getValue();
        List<?> coordinates = value instanceof List ? (List<?>) value : null;
        if (coordinates == null || coordinates.size() != 2
                || !(coordinates.get(0) instanceof Number) || !(coordinates.get(1) instanceof Number)) {
            return null;
        }
        double latitude = ((Number) coordinates.get(0)).doubleValue();
        double longitude = ((Number) coordinates.get(1)).doubleValue();
        if (!GeoLocation.coordinatesValid(latitude, longitude)) {
            return null;
        }
        return new GeoLocation(latitude, longitude);
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }
}
