/*
 * Wraps the Scoreloop client for the game: terms-of-service checks, the terms dialog, the
 * leaderboard screen and score submission. reportScore submits a game type's stored high score,
 * but only once the current session's user has accepted the terms. showTOSController asks for
 * acceptance on the UI thread. On acceptance it submits the high scores of both game types and
 * then runs the caller's callback on the UI thread. Every method relies on a current Scoreloop
 * session being available.
 */
package com.telmenex.scoreloop;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.telmenex.nerdtris.Nerdtris;
import com.scoreloop.client.android.core.controller.TermsOfServiceController;
import com.scoreloop.client.android.core.controller.TermsOfServiceControllerObserver;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.TermsOfService;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

public class ScoreloopHelper {

	/**
	 * Mode numbers for the two boards; LEADERBOARD_CLASSIC is also the fallback mode when the game
	 * defines no modes.
	 */
	public static int LEADERBOARD_CLASSIC = 0;
	public static int LEADERBOARD_INFINITE = 1;
	
	private static final String LOGTAG = "SCORELOOP";

	public static boolean hasAcceptedTOS() {
		final TermsOfService tos = Session.getCurrentSession().getUsersTermsOfService();
		// Any status other than ACCEPTED counts as not accepted.
		return (TermsOfService.Status.ACCEPTED == tos.getStatus());
	}

	public static void showTOSController(final Activity activity, final Runnable onSuccessRunnable) {

		// The controller is built and queried on the UI thread, so callers may use any thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final TermsOfServiceController controller = new TermsOfServiceController(new TermsOfServiceControllerObserver() {

					@Override
					public void termsOfServiceControllerDidFinish(final TermsOfServiceController controller, final Boolean accepted) {

						if (accepted == null) {
							// A null answer ends here without logging, reporting or running the
							// callback.
							return;
						} else if (accepted) {
							Log.d(LOGTAG, "user accepted TOS.");
							
							// These are submitted now because reportScore does nothing while the
							// terms are unaccepted.
							reportScore(activity, Nerdtris.GameType.GAMETYPE_CLASSIC);
							reportScore(activity, Nerdtris.GameType.GAMETYPE_INFINITE);
							
							// The callback runs only after acceptance, after both reports have
							// been queued.
							activity.runOnUiThread(onSuccessRunnable);
						} else {
							Log.d(LOGTAG, "user rejected TOS.");
						}
					}
				});
				controller.query(activity);
			}
		});

	}
	
	public static void showLeaderBoard(Activity activity, int mode) {

		final Intent intent = new Intent(activity, LeaderboardsScreenActivity.class);
		intent.putExtra("mode", mode);
		intent.putExtra("leaderboard", 1);
		activity.startActivity(intent);
	}
	
	
	public static void reportScore(final Activity activity, Nerdtris.GameType gameType) {
	    
	    if(!hasAcceptedTOS()) {
	        // return immediately, if not allowed
	        return;
	    }
	    
	    // The stored high score, not the last game's score, is what gets submitted.
	    final double scoreValue = gameType.getHighscore();
	    final Score score = new Score(scoreValue, null);

	    // modes?
	    final boolean hasModes = Session.getCurrentSession().getGame().hasModes();
	    // When the game defines modes, each type uses its own mode. Otherwise every score goes to
	    // mode 0 (LEADERBOARD_CLASSIC).
	    if (hasModes) {
	        score.setMode(gameType.getScoreloopMode());
	    } else {
	        Log.d(LOGTAG, "set default game mode:" + LEADERBOARD_CLASSIC);
	        score.setMode(LEADERBOARD_CLASSIC);
	    }

	    // report on the UI thread
	    try {
	        final Runnable r = new Runnable() {
	            public void run() {
	                Log.d(LOGTAG, "reporting score:" + scoreValue);
	                ScoreloopManagerSingleton.get().onGamePlayEnded(score, false);
	            }
	        };
	        // The submission itself runs later on the UI thread; this method returns first.
	        activity.runOnUiThread(r);

	    } catch (final IllegalArgumentException e) {
	        Log.e(LOGTAG, "could not submit score" + e.getLocalizedMessage());
	    }
	}
}
