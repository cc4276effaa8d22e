package com.selravo.common;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test helper: a loopback server that answers every request with one given status and body, and
 * counts the requests it has answered and keeps the last request body.
 */
public class ReplyServer {

	private final HttpServer mServer;
	private final AtomicInteger mHits = new AtomicInteger();
	private volatile byte[] mBody;

	public ReplyServer(final int status, String body) throws IOException {
		final byte[] out = body.getBytes(StandardCharsets.UTF_8);
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			mBody = exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(status, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
			mHits.incrementAndGet();
		});
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/ajaxdispatch.php";
	}

	public int hits() {
		return mHits.get();
	}

	public byte[] body() {
		return mBody;
	}

	public void stop() {
		mServer.stop(0);
	}

	/**
	 * Polls the condition until it holds, for five seconds at the most.
	 */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
