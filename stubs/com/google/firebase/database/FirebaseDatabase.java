// Stand-in for the Firebase Realtime Database client (com.google.firebase.database): a small
// in-memory store, one tree per process; no server. Listeners are called on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
	private static final FirebaseDatabase instance = new FirebaseDatabase();
	// The tree, also the lock: a node with children is a HashMap of them, a leaf holds its value.
	static final Map<String, Object> root = new HashMap<>();
	// Value listeners with the path they were added on. Paths are "" (root) or "/a/b".
	static final List<Map.Entry<String, ValueEventListener>> listeners = new ArrayList<>();

	public static FirebaseDatabase getInstance() {
		return instance;
	}

	public DatabaseReference getReference() {
		return new DatabaseReference("");
	}

	public DatabaseReference getReference(String path) {
		return getReference().child(path);
	}

	static String[] keys(String path) {
		return path.isEmpty() ? new String[0] : path.substring(1).split("/");
	}

	static Object get(String path) {
		synchronized (root) {
			Object node = root;
			for (String key : keys(path)) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
			return node;
		}
	}

	// A deep copy in stored form: maps become HashMaps without null or empty children, an empty map
	// is null, whole numbers are Longs and ServerValue.TIMESTAMP is the current time.
	static Object copy(Object v) {
		if (ServerValue.TIMESTAMP.equals(v)) return System.currentTimeMillis();
		if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
		if (!(v instanceof Map)) return v;
		Map<String, Object> m = new HashMap<>();
		for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
			Object c = copy(e.getValue());
			if (c != null) m.put(String.valueOf(e.getKey()), c);
		}
		return m.isEmpty() ? null : m;
	}

	@SuppressWarnings("unchecked")
	static void set(String path, Object value) {
		synchronized (root) {
			// Listeners at, above or below the path hear the write if their data changed.
			List<Map.Entry<String, ValueEventListener>> heard = new ArrayList<>();
			List<Object> before = new ArrayList<>();
			for (Map.Entry<String, ValueEventListener> e : listeners)
				if ((path + "/").startsWith(e.getKey() + "/") || (e.getKey() + "/").startsWith(path + "/")) {
					heard.add(e);
					before.add(copy(get(e.getKey())));
				}
			Object v = copy(value);
			String[] keys = keys(path);
			if (keys.length == 0) {
				root.clear();
				if (v instanceof Map) root.putAll((Map<String, Object>) v);
			} else {
				Map<String, Object> node = root;
				for (int i = 0; i < keys.length - 1; i++) {
					Object next = node.get(keys[i]);
					if (!(next instanceof Map)) node.put(keys[i], next = new HashMap<String, Object>());
					node = (Map<String, Object>) next;
				}
				if (v == null) node.remove(keys[keys.length - 1]);
				else node.put(keys[keys.length - 1], v);
				prune(root, keys, 0);
			}
			for (int i = 0; i < heard.size(); i++)
				if (!Objects.equals(before.get(i), get(heard.get(i).getKey())))
					deliver(heard.get(i).getValue(), heard.get(i).getKey());
		}
	}

	// Parents left without children vanish.
	@SuppressWarnings("unchecked")
	private static void prune(Map<String, Object> node, String[] keys, int i) {
		Object child = node.get(keys[i]);
		if (!(child instanceof Map)) return;
		if (i + 1 < keys.length) prune((Map<String, Object>) child, keys, i + 1);
		if (((Map<?, ?>) child).isEmpty()) node.remove(keys[i]);
	}

	static DataSnapshot snapshot(String path) {
		synchronized (root) {
			return new DataSnapshot(new DatabaseReference(path), copy(get(path)));
		}
	}

	// Like the real client, always calls back later on the main thread, with the data of now.
	static void deliver(final ValueEventListener listener, String path) {
		final DataSnapshot snap = snapshot(path);
		post(new Runnable() {
			@Override
			public void run() {
				listener.onDataChange(snap);
			}
		});
	}

	static void post(Runnable run) {
		new Handler(Looper.getMainLooper()).post(run);
	}
}
