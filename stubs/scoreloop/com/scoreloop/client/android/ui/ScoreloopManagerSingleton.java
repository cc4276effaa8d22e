package com.scoreloop.client.android.ui;

import com.scoreloop.client.android.core.model.Score;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Scoreloop SDK (not served by any registry): keeps the scores it is handed
 * instead of submitting them to the service.
 */
public class ScoreloopManagerSingleton {

	private static final ScoreloopManagerSingleton sManager = new ScoreloopManagerSingleton();

	private final List<Score> mScores = new ArrayList<Score>();

	public static ScoreloopManagerSingleton get() {
		return sManager;
	}

	public void onGamePlayEnded(Score score, Boolean option) {
		mScores.add(score);
	}

	public List<Score> getScores() {
		return mScores;
	}
}
