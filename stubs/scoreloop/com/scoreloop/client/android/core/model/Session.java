package com.scoreloop.client.android.core.model;

/**
 * Stand-in for the Scoreloop SDK (not served by any registry): the one session of the app.
 */
public class Session {

	private static final Session sCurrentSession = new Session();

	private final TermsOfService mTermsOfService = new TermsOfService();
	private final Game mGame = new Game();

	public static Session getCurrentSession() {
		return sCurrentSession;
	}

	public TermsOfService getUsersTermsOfService() {
		return mTermsOfService;
	}

	public Game getGame() {
		return mGame;
	}
}
