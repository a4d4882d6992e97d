// Stand-in for the Firebase Realtime Database client (com.google.firebase.database): a small
// in-memory store, one tree per process; no server. TIMESTAMP becomes the time of the write.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
	public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
