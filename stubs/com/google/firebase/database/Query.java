// Stand-in for Firebase Realtime Database's Query: a path in the in-memory tree of FirebaseDatabase,
// optionally ordered by a child's value (orderByChild) and cut to its last n children (limitToLast).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase database;
    final String path;
    private final String orderByChild;
    private final int limitToLast;

    Query(FirebaseDatabase database, String path, String orderByChild, int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.limitToLast = limitToLast;
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, FirebaseDatabase.normalize(path), limitToLast);
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, orderByChild, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, true);
    }

    /** Stops the listener's events at this location (from this query or any other on the same path). */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    public void keepSynced(boolean keepSynced) {
        // Everything is local already.
    }

    /** The part of value (the whole node at path, key-ordered) this query answers, in its order. */
    @SuppressWarnings("unchecked")
    Object view(Object value) {
        if (!(value instanceof Map) || (orderByChild == null && limitToLast <= 0))
            return value;
        final Map<String, Object> map = (Map<String, Object>) value;
        List<String> keys = new ArrayList<>(map.keySet());
        if (orderByChild != null) {
            final List<String> segs = FirebaseDatabase.segments(orderByChild);
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    int c = compareValues(FirebaseDatabase.walk(map.get(a), segs), FirebaseDatabase.walk(map.get(b), segs));
                    return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a, b);
                }
            });
        }
        if (limitToLast > 0 && keys.size() > limitToLast)
            keys = keys.subList(keys.size() - limitToLast, keys.size());
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : keys)
            out.put(k, map.get(k));
        return out;
    }

    // Missing values first, then false, true, numbers, strings, and nodes with children.
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb)
            return ra < rb ? -1 : 1;
        if (a instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String)
            return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null)
            return 0;
        if (v instanceof Boolean)
            return ((Boolean) v) ? 2 : 1;
        if (v instanceof Number)
            return 3;
        if (v instanceof String)
            return 4;
        return 5;
    }
}
