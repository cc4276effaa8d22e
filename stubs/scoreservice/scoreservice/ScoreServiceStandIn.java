package scoreservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the score web service's ajaxdispatch.php, which can't be reached here: a JDK HTTP
 * server on a loopback port. It takes a POSTed JSON array of requests, stores each "install" and
 * "score" request and answers {"respid":"ok","respdata":[...]} with one entry per stored request.
 * A body that isn't such an array, or a request of another type, stores nothing and is answered
 * with respid "error".
 */
public class ScoreServiceStandIn {

	private static final String PATH = "/ajaxdispatch.php";

	private final HttpServer mServer;
	private final List<JSONObject> mRequests = new CopyOnWriteArrayList<JSONObject>();

	/**
	 * Starts serving at once; port 0 picks a free one.
	 */
	public ScoreServiceStandIn(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext(PATH, this::handle);
		mServer.start();
	}

	public String getUrl() {
		return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort() + PATH;
	}

	/**
	 * The stored requests of one type, oldest first.
	 */
	public List<JSONObject> getRequests(String requestType) {
		final List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject request : mRequests) {
			if (requestType.equals(request.optString("requestType"))) {
				found.add(request);
			}
		}
		return found;
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject reply = new JSONObject();
		try {
			final JSONArray requests = new JSONArray(body);
			for (int i = 0; i < requests.length(); i++) {
				final String type = requests.getJSONObject(i).getString("requestType");
				requests.getJSONObject(i).getJSONObject("data");
				if (!"install".equals(type) && !"score".equals(type)) {
					throw new JSONException("unknown requestType " + type);
				}
			}
			final JSONArray respdata = new JSONArray();
			for (int i = 0; i < requests.length(); i++) {
				final JSONObject request = requests.getJSONObject(i);
				mRequests.add(request);
				System.out.println("scoreservice: stored " + request);
				respdata.put(new JSONObject().put("requestType", request.getString("requestType")).put("id", mRequests.size()));
			}
			reply.put("respid", "ok").put("respdata", respdata);
		} catch (JSONException e) {
			try {
				reply = new JSONObject().put("respid", "error").put("respdata", e.getMessage());
			} catch (JSONException impossible) {
				throw new IllegalStateException(impossible);
			}
		}
		final byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}
}
