// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable copy of a node of FirebaseDatabase's
// in-memory tree; typed values are read back through Gson.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return value != null;
    }

    /** The raw value: Map&lt;String, Object&gt;, String, Boolean, Long, Double, or null. */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    /** The value converted to valueType (e.g. String, Boolean, Long or a POJO), or null if there is none. */
    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.convert(value, valueType);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.walk(value, FirebaseDatabase.segments(path)));
    }

    /** The direct children, in the order of the query that produced this snapshot (key order otherwise). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        return children;
    }
}
