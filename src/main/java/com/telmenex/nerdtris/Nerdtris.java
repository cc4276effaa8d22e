package com.telmenex.nerdtris;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.selravo.common.ScoreService;
import com.selravo.common.Tracker;
import com.telmenex.scoreloop.ScoreloopHelper;

/**
 * The launcher activity. Reports the installation on start, and each new high score of a finished
 * game to the score service and to Scoreloop. The game itself is not part of this project.
 */
public class Nerdtris extends Activity {

	private static final String LOGTAG = "NERDTRIS";

	public enum GameType {
		GAMETYPE_CLASSIC("classic", ScoreloopHelper.LEADERBOARD_CLASSIC),
		GAMETYPE_INFINITE("infinite", ScoreloopHelper.LEADERBOARD_INFINITE);

		private final String typeName;
		private final int scoreloopMode;
		private int highscore = 0;

		GameType(String typeName, int scoreloopMode) {
			this.typeName = typeName;
			this.scoreloopMode = scoreloopMode;
		}

		public String getTypeName() {
			return typeName;
		}

		public int getScoreloopMode() {
			return scoreloopMode;
		}

		public int getHighscore() {
			return highscore;
		}
	}

	private ScoreService mScoreService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new Tracker(this).trackInstallation();
		mScoreService = new ScoreService(this);
	}

	/**
	 * A score above the type's high score becomes the new high score and is sent and reported.
	 */
	public void gameOver(GameType gameType, int score) {
		if (score <= gameType.highscore) {
			return;
		}
		Log.d(LOGTAG, "new highscore: " + score);
		gameType.highscore = score;
		mScoreService.sendScore("" + score, gameType);
		ScoreloopHelper.reportScore(this, gameType);
	}
}
