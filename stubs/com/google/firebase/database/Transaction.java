// Stand-in for Firebase Realtime Database's Transaction: a read-modify-write of one location that
// FirebaseDatabase runs with no other write in between, so no concurrent update is lost.
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        /** Reads the current value from currentData, sets the new one, and returns success(currentData). */
        Result doTransaction(MutableData currentData);

        /** Called on the main looper once the new value is stored. */
        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static final class Result {
        final MutableData data;

        private Result(MutableData data) {
            this.data = data;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(resultData);
    }
}
