// Stand-in for the Firebase Realtime Database client (com.google.firebase.database): a small
// in-memory store, one tree per process; no server.
package com.google.firebase.database;

public class Transaction {
	public interface Handler {
		Result doTransaction(MutableData currentData);

		void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
	}

	public static class Result {
		// The value to write, null to keep the current one.
		final MutableData data;

		private Result(MutableData data) {
			this.data = data;
		}
	}

	public static Result success(MutableData data) {
		return new Result(data);
	}

	public static Result abort() {
		return new Result(null);
	}
}
