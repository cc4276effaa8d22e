package com.telmenex.nerdtris;

import static com.selravo.common.ReplyServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.selravo.common.ObscuredSharedPreferences;
import com.selravo.common.ReplyServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import scoreservice.ScoreServiceStandIn;

/**
 * The start: launching Nerdtris reports the installation to the score service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NerdtrisStartTest {

	private ScoreServiceStandIn service;

	@Before
	public void setUp() throws Exception {
		service = new ScoreServiceStandIn(0);
		System.setProperty("scoreservice.url", service.getUrl());
	}

	@After
	public void tearDown() {
		service.stop();
		System.clearProperty("scoreservice.url");
	}

	private static boolean installationSent(Context context) {
		return new ObscuredSharedPreferences(context, context.getSharedPreferences("trackersettings", Context.MODE_PRIVATE))
				.getBoolean("installationsent", false);
	}

	@Test
	public void startReportsTheInstallationOnceItIsConfirmed() throws Exception {
		final Nerdtris activity = Robolectric.buildActivity(Nerdtris.class).setup().get();
		await("the install request", () -> service.getRequests("install").size() == 1);
		final JSONObject data = service.getRequests("install").get(0).getJSONObject("data");
		assertEquals("1", data.getString("v"));
		assertEquals("com.telmenex.nerdtris", data.getString("b"));
		assertEquals("Android", data.getString("p"));
		assertTrue(data.getString("ts").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d [+-]\\d{4}"));
		await("the kept flag", () -> installationSent(activity));

		// a score sent after the second start marks that the start itself sent nothing
		final Nerdtris second = Robolectric.buildActivity(Nerdtris.class).setup().get();
		second.gameOver(Nerdtris.GameType.GAMETYPE_CLASSIC, Nerdtris.GameType.GAMETYPE_CLASSIC.getHighscore() + 1);
		await("the score request", () -> service.getRequests("score").size() == 1);
		assertEquals(1, service.getRequests("install").size());
	}

	@Test
	public void failedReplyKeepsNoFlagAndTheNextStartSendsAgain() throws Exception {
		final ReplyServer failing = new ReplyServer(200, "{\"respid\":\"error\"}");
		try {
			System.setProperty("scoreservice.url", failing.url());
			final Nerdtris activity = Robolectric.buildActivity(Nerdtris.class).setup().get();
			await("the first install request", () -> failing.hits() == 1);
			Robolectric.buildActivity(Nerdtris.class).setup();
			await("the second install request", () -> failing.hits() == 2);
			assertFalse(installationSent(activity));
		} finally {
			failing.stop();
		}
	}
}
