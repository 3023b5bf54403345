// Stand-in for Firebase Realtime Database's DatabaseReference: a location in FirebaseDatabase's
// in-memory tree that can be written (setValue/removeValue/push) and listened to (via Query).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, 0);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.normalize(path + "/" + pathString));
    }

    /** A child with a new unique key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    /** The last path segment. */
    public String getKey() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Stores value (POJO, Map, String, Boolean, Number) here, replacing what was there; null deletes. */
    public Task<Void> setValue(Object value) {
        database.write(path, FirebaseDatabase.toTree(value));
        return Tasks.forResult(null);
    }

    /** Deletes this node and everything below it. */
    public Task<Void> removeValue() {
        database.write(path, null);
        return Tasks.forResult(null);
    }

    /** Runs handler on the value here and stores its result, with no other write in between. */
    public void runTransaction(Transaction.Handler handler) {
        database.runTransaction(this, handler);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(database, path);
    }
}
