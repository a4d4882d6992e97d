// Stand-in for the Firebase Realtime Database client (com.google.firebase.database): a small
// in-memory store, one tree per process; no server. The server would write these values once the
// client disconnects; with no server nothing disconnects, so they are only recorded, never written.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class OnDisconnect {
	static final Map<String, Object> queued = new HashMap<>();
	private final String path;

	OnDisconnect(String path) {
		this.path = path;
	}

	public void setValue(Object value) {
		synchronized (queued) {
			queued.put(path, value);
		}
	}
}
