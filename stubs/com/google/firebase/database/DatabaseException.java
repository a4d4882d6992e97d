// Stand-in for the Firebase Realtime Database client (com.google.firebase.database): a small
// in-memory store, one tree per process; no server.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
	public DatabaseException(String message) {
		super(message);
	}
}
