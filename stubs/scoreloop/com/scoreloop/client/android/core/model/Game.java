package com.scoreloop.client.android.core.model;

/**
 * Stand-in for the Scoreloop SDK (not served by any registry): the game as the service knows it.
 */
public class Game {

	private boolean mHasModes = true;

	public boolean hasModes() {
		return mHasModes;
	}

	public void setHasModes(boolean hasModes) {
		mHasModes = hasModes;
	}
}
