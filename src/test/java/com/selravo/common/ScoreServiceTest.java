package com.selravo.common;

import static com.selravo.common.ReplyServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmenex.nerdtris.Nerdtris;
import com.telmenex.nerdtris.Nerdtris.GameType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import scoreservice.ScoreServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScoreServiceTest {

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

	/**
	 * The data of the stored score request of the given type, or null.
	 */
	private JSONObject scoreData(String typeName) {
		for (JSONObject request : service.getRequests("score")) {
			if (typeName.equals(request.optJSONObject("data").optString("t"))) {
				return request.optJSONObject("data");
			}
		}
		return null;
	}

	@Test
	public void newHighscoreIsSentWithTheKeptPlayerIdAndALowerOneIsNot() throws Exception {
		final Nerdtris activity = Robolectric.buildActivity(Nerdtris.class).setup().get();
		final int score = GameType.GAMETYPE_INFINITE.getHighscore() + 100;
		activity.gameOver(GameType.GAMETYPE_INFINITE, score);
		activity.gameOver(GameType.GAMETYPE_INFINITE, score - 1);
		// a second ScoreService on the same app, whose score marks the end of the calls above
		new ScoreService(activity).sendScore("5", GameType.GAMETYPE_CLASSIC);
		await("the second ScoreService's score", () -> scoreData("classic") != null);

		assertEquals(2, service.getRequests("score").size());
		final JSONObject infinite = scoreData("infinite");
		assertEquals("" + score, infinite.getString("s"));
		assertEquals(score, GameType.GAMETYPE_INFINITE.getHighscore());
		assertTrue(infinite.getString("d").matches("robolectric robolectric \\(\\d+,\\d+\\)"));
		assertTrue(infinite.getString("u").matches("[0-9a-f-]{36}"));
		assertEquals(infinite.getString("u"), scoreData("classic").getString("u"));
	}
}
