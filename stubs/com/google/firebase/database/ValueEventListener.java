// Stand-in for Firebase Realtime Database's ValueEventListener: told on the main looper about the
// value at a location (see FirebaseDatabase).
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
