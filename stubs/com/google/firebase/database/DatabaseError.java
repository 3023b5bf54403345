// Stand-in for Firebase Realtime Database's DatabaseError: the type of onCancelled's argument, made
// when FirebaseDatabase.denyReads refuses a listener's path.
package com.google.firebase.database;

public class DatabaseError {

    DatabaseError() {
    }
}
