package com.selravo.common;

import static com.selravo.common.ReplyServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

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
	 * Calls the connector against a server with the given reply: {data, success, result code}.
	 */
	private Object[] call(int status, String body) throws Exception {
		server = new ReplyServer(status, body);
		System.setProperty("scoreservice.url", server.url());
		final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
		final WSConnector connector = new WSConnector();
		connector.setDelegate((resultArray, success, resultCode) -> result.compareAndSet(null, new Object[] { resultArray, success, resultCode }));
		assertTrue(connector.callWS("[]"));
		await("the delegate", () -> result.get() != null);
		return result.get();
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
}
