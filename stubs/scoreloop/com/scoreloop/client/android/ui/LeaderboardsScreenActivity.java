package com.scoreloop.client.android.ui;

import android.app.Activity;

/**
 * Stand-in for the Scoreloop SDK (not served by any registry): the leaderboard screen, a plain
 * Activity with no content.
 */
public class LeaderboardsScreenActivity extends Activity {
}
