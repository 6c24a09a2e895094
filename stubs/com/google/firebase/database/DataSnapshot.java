// Stand-in for Firebase Realtime Database's DataSnapshot: a copy of one node's key and value.
package com.google.firebase.database;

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

    // A node with children is a HashMap (nested HashMaps); a leaf comes back as stored.
    public Object getValue() {
        return value;
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
