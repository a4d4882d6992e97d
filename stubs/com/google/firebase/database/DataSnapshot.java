// Stand-in for the Firebase Realtime Database client (com.google.firebase.database): a small
// in-memory store, one tree per process; no server. A snapshot is an immutable copy of a node.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class DataSnapshot {
	private final DatabaseReference ref;
	private final Object value;

	DataSnapshot(DatabaseReference ref, Object value) {
		this.ref = ref;
		this.value = value;
	}

	public DataSnapshot child(String path) {
		DatabaseReference r = ref.child(path);
		Object v = value;
		for (String key : FirebaseDatabase.keys(r.path.substring(ref.path.length())))
			v = v instanceof Map ? ((Map<?, ?>) v).get(key) : null;
		return new DataSnapshot(r, v);
	}

	// A node with children gives a HashMap of their values, a leaf its value, a missing node null.
	public Object getValue() {
		return FirebaseDatabase.copy(value);
	}

	// Sorted by key.
	public Iterable<DataSnapshot> getChildren() {
		List<DataSnapshot> list = new ArrayList<>();
		if (value instanceof Map)
			for (Object key : new TreeSet<>(((Map<?, ?>) value).keySet())) list.add(child((String) key));
		return list;
	}

	public String getKey() {
		return ref.path.isEmpty() ? null : ref.path.substring(ref.path.lastIndexOf('/') + 1);
	}

	public boolean hasChild(String path) {
		return child(path).value != null;
	}

	public DatabaseReference getRef() {
		return ref;
	}
}
