package com.selravo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObscuredSharedPreferencesTest {

	@Test
	public void valuesComeBackThroughANewInstanceAndAreNotStoredInPlainText() {
		final Context context = RuntimeEnvironment.getApplication();
		final SharedPreferences wrapped = context.getSharedPreferences("obscuredtest", Context.MODE_PRIVATE);
		new ObscuredSharedPreferences(context, wrapped).edit().putString("id", "player-4711").putBoolean("sent", true).commit();

		final SharedPreferences again = new ObscuredSharedPreferences(context, wrapped);
		assertEquals("player-4711", again.getString("id", null));
		assertTrue(again.getBoolean("sent", false));
		assertEquals("none", again.getString("missing", "none"));

		assertEquals(2, wrapped.getAll().size());
		for (Object stored : wrapped.getAll().values()) {
			assertFalse(stored.toString().contains("player-4711"));
			assertFalse(stored.toString().contains("true"));
		}
	}
}
