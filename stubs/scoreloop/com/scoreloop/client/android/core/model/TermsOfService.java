package com.scoreloop.client.android.core.model;

/**
 * Stand-in for the Scoreloop SDK (not served by any registry): the user's answer to the terms.
 */
public class TermsOfService {

	public enum Status {
		ACCEPTED, REJECTED
	}

	private Status mStatus = Status.REJECTED;

	public Status getStatus() {
		return mStatus;
	}

	public void setStatus(Status status) {
		mStatus = status;
	}
}
