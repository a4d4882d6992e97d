// Stand-in for the Firebase Realtime Database client (com.google.firebase.database): a small
// in-memory store, one tree per process; no server. Nothing here fails, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {
	private final String message;

	DatabaseError(String message) {
		this.message = message;
	}

	public DatabaseException toException() {
		return new DatabaseException("Firebase Database error: " + message);
	}

	@Override
	public String toString() {
		return "DatabaseError: " + message;
	}
}
