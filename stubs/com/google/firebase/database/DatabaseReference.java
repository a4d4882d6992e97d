// Stand-in for the Firebase Realtime Database client (com.google.firebase.database): a small
// in-memory store, one tree per process; no server. A reference is a path into that tree.
package com.google.firebase.database;

import java.util.AbstractMap;
import java.util.Collections;

public class DatabaseReference {
	final String path;

	DatabaseReference(String path) {
		this.path = path;
	}

	// The key may hold several path segments split at '/'; as in Firebase, none holds . # $ [ or ].
	public DatabaseReference child(String key) {
		String p = path;
		for (String k : key.split("/")) {
			if (k.matches(".*[.#$\\[\\]].*")) throw new DatabaseException("Invalid Firebase Database path: " + key);
			if (!k.isEmpty()) p += "/" + k;
		}
		return new DatabaseReference(p);
	}

	public void setValue(Object value) {
		FirebaseDatabase.set(path, value);
	}

	public OnDisconnect onDisconnect() {
		return new OnDisconnect();
	}

	public void addListenerForSingleValueEvent(ValueEventListener listener) {
		FirebaseDatabase.deliver(listener, path);
	}

	// Called now and again after each change at or below this node.
	public ValueEventListener addValueEventListener(ValueEventListener listener) {
		synchronized (FirebaseDatabase.root) {
			FirebaseDatabase.listeners.add(new AbstractMap.SimpleEntry<>(path, listener));
			FirebaseDatabase.deliver(listener, path);
		}
		return listener;
	}

	// As in Firebase, only removes the listener if it was added on this same path.
	public void removeEventListener(ValueEventListener listener) {
		synchronized (FirebaseDatabase.root) {
			FirebaseDatabase.listeners.removeAll(Collections.singleton(new AbstractMap.SimpleEntry<>(path, listener)));
		}
	}

	// doTransaction runs once, at once, on the current value; onComplete follows on the main thread.
	public void runTransaction(final Transaction.Handler handler) {
		final MutableData data;
		final DataSnapshot snap;
		synchronized (FirebaseDatabase.root) {
			data = handler.doTransaction(new MutableData(FirebaseDatabase.copy(FirebaseDatabase.get(path)))).data;
			if (data != null) setValue(data.getValue());
			snap = FirebaseDatabase.snapshot(path);
		}
		FirebaseDatabase.post(new Runnable() {
			@Override
			public void run() {
				handler.onComplete(null, data != null, snap);
			}
		});
	}
}
