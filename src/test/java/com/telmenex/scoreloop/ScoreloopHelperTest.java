package com.telmenex.scoreloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.TermsOfService;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;
import com.telmenex.nerdtris.Nerdtris;
import com.telmenex.nerdtris.Nerdtris.GameType;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import scoreservice.ScoreServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScoreloopHelperTest {

	private ScoreServiceStandIn service;
	private Nerdtris activity;
	private final List<Score> reported = ScoreloopManagerSingleton.get().getScores();

	@Before
	public void setUp() throws Exception {
		service = new ScoreServiceStandIn(0);
		System.setProperty("scoreservice.url", service.getUrl());
		Session.getCurrentSession().getUsersTermsOfService().setStatus(TermsOfService.Status.REJECTED);
		Session.getCurrentSession().getGame().setHasModes(true);
		reported.clear();
		activity = Robolectric.buildActivity(Nerdtris.class).setup().get();
	}

	@After
	public void tearDown() {
		service.stop();
		System.clearProperty("scoreservice.url");
	}

	private AlertDialog showTerms(AtomicBoolean ran) {
		ScoreloopHelper.showTOSController(activity, () -> ran.set(true));
		shadowOf(Looper.getMainLooper()).idle();
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private void assertReported(int index, GameType type, int mode) {
		assertEquals(type.getHighscore(), reported.get(index).getResult(), 0);
		assertEquals(Integer.valueOf(mode), reported.get(index).getMode());
	}

	@Test
	public void scoreIsDroppedWhileTheTermsAreNotAccepted() {
		assertFalse(ScoreloopHelper.hasAcceptedTOS());
		activity.gameOver(GameType.GAMETYPE_CLASSIC, GameType.GAMETYPE_CLASSIC.getHighscore() + 10);
		assertTrue(reported.isEmpty());
	}

	@Test
	public void acceptingTheTermsReportsBothHighscoresInTheirModesAndRunsTheRunnable() {
		final AtomicBoolean ran = new AtomicBoolean();
		showTerms(ran).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(ScoreloopHelper.hasAcceptedTOS());
		assertEquals(2, reported.size());
		assertReported(0, GameType.GAMETYPE_CLASSIC, ScoreloopHelper.LEADERBOARD_CLASSIC);
		assertReported(1, GameType.GAMETYPE_INFINITE, ScoreloopHelper.LEADERBOARD_INFINITE);
		assertTrue(ran.get());
	}

	@Test
	public void rejectingOrCancellingTheTermsReportsNothing() {
		final AtomicBoolean ran = new AtomicBoolean();
		showTerms(ran).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		showTerms(ran).cancel();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(ScoreloopHelper.hasAcceptedTOS());
		assertTrue(reported.isEmpty());
		assertFalse(ran.get());
	}

	@Test
	public void withoutModesANewHighscoreGoesToTheClassicLeaderboard() {
		Session.getCurrentSession().getUsersTermsOfService().setStatus(TermsOfService.Status.ACCEPTED);
		Session.getCurrentSession().getGame().setHasModes(false);
		activity.gameOver(GameType.GAMETYPE_INFINITE, GameType.GAMETYPE_INFINITE.getHighscore() + 10);

		assertEquals(1, reported.size());
		assertReported(0, GameType.GAMETYPE_INFINITE, ScoreloopHelper.LEADERBOARD_CLASSIC);
	}

	@Test
	public void leaderboardStartsTheScreenWithModeAndLeaderboard() {
		ScoreloopHelper.showLeaderBoard(activity, ScoreloopHelper.LEADERBOARD_INFINITE);
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LeaderboardsScreenActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(ScoreloopHelper.LEADERBOARD_INFINITE, intent.getIntExtra("mode", -1));
		assertEquals(1, intent.getIntExtra("leaderboard", -1));
	}
}
