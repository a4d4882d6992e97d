// Stand-in for the Firebase Realtime Database client (com.google.firebase.database): a small
// in-memory store, one tree per process; no server.
package com.google.firebase.database;

public interface ValueEventListener {
	void onDataChange(DataSnapshot snapshot);

	void onCancelled(DatabaseError error);
}
