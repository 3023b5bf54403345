// Stand-in for Firebase Realtime Database's MutableData: the value a Transaction.Handler reads and replaces.
package com.google.firebase.database;

public class MutableData {

    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    /** The value converted to valueType, or null if there is none. */
    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.convert(value, valueType);
    }

    /** Replaces the value (POJO, Map, String, Boolean, Number); null deletes. */
    public void setValue(Object value) {
        this.value = FirebaseDatabase.toTree(value);
    }
}
