// Stand-in for Firebase Realtime Database's OnDisconnect: records writes that FirebaseDatabase.goOffline()
// applies (the value is captured when recorded).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {

    private final FirebaseDatabase database;
    private final String path;

    OnDisconnect(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public Task<Void> setValue(Object value) {
        database.addDisconnectWrite(path, FirebaseDatabase.toTree(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        database.addDisconnectWrite(path, null);
        return Tasks.forResult(null);
    }
}
