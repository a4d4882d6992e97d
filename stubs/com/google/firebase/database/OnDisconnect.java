// Stand-in for the Firebase Realtime Database client (com.google.firebase.database): a small
// in-memory store, one tree per process; no server. The server would write these values once the
// client disconnects; with no server nothing disconnects, so they are never written.
package com.google.firebase.database;

public class OnDisconnect {
	OnDisconnect() {
	}

	public void setValue(Object value) {
	}
}
