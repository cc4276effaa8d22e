package com.selravo.common;

import static com.selravo.common.ReplyServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WSConnectorTest {

	private ReplyServer server;

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("scoreservice.url");
	}

	/**
	 * Posts content to a server with the given reply and checks that the call is reported once:
	 * {data, success, result code}.
	 */
	private Object[] call(int status, String body, String content) throws Exception {
		server = new ReplyServer(status, body);
		System.setProperty("scoreservice.url", server.url());
		final List<Object[]> results = new CopyOnWriteArrayList<Object[]>();
		final WSConnector connector = new WSConnector();
		connector.setDelegate((resultArray, success, resultCode) -> results.add(new Object[] { resultArray, success, resultCode }));
		assertTrue(connector.callWS(content));
		await("the call to end", () -> connector.finished);
		assertEquals(1, results.size());
		return results.get(0);
	}

	private Object[] call(int status, String body) throws Exception {
		return call(status, body, "[]");
	}

	@Test
	public void okInCapitalsIsSuccessAndOneObjectIsWrappedInAnArray() throws Exception {
		final Object[] result = call(200, "{\"respid\":\"OK\",\"respdata\":{\"id\":7}}");
		assertEquals(true, result[1]);
		assertEquals(WSConnector.WSResponseResultCode.WS_RESPONSE_RESULT_CODE_OK, result[2]);
		final JSONArray data = (JSONArray) result[0];
		assertEquals(1, data.length());
		assertEquals(7, data.getJSONObject(0).getInt("id"));
	}

	@Test
	public void statusOtherThan200IsUrlConnectionFailureWithoutData() throws Exception {
		final Object[] result = call(500, "{\"respid\":\"ok\",\"respdata\":[]}");
		assertFalse((Boolean) result[1]);
		assertEquals(WSConnector.WSResponseResultCode.WS_RESPONSE_RESULT_CODE_FAIL_URLCONNECTION, result[2]);
		assertNull(result[0]);
	}

	@Test
	public void replyWithoutJsonOrRespdataIsOneFailure() throws Exception {
		Object[] result = call(200, "not json");
		assertEquals(WSConnector.WSResponseResultCode.WS_RESPONSE_RESULT_CODE_FAIL_JSON_PARSE, result[2]);
		server.stop();
		result = call(200, "{\"respid\":\"ok\"}");
		assertFalse((Boolean) result[1]);
		assertEquals(WSConnector.WSResponseResultCode.WS_RESPONSE_RESULT_CODE_FAIL_DATA_ELEMENT, result[2]);
	}

	@Test
	public void bodyIsSentAsUtf8() throws Exception {
		call(200, "{\"respid\":\"ok\",\"respdata\":[]}", "[\"M\u00fcller\"]");
		assertEquals("[\"M\u00fcller\"]", new String(server.body(), StandardCharsets.UTF_8));
	}
}
