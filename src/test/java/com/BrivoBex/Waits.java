package com.BrivoBex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalbemex.forest.core.Events;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

/**
 * Waits for results that other threads post to the main looper, and a server whose replies are
 * not JSON.
 */
public class Waits {
	/** Runs the main looper until condition holds, for up to twenty seconds. */
	public static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("Condition not met");
	}

	/** Runs the main looper for a while, for results that must not come. */
	public static void idle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** A server on 127.0.0.1 that answers every request with a text that is not JSON. */
	public static HttpServer unreadableServer() throws IOException {
		return server("<html>maintenance</html>");
	}

	/** A server on 127.0.0.1 that answers every request with body. */
	public static HttpServer server(final String body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] reply = body.getBytes();
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** An address where nothing listens. */
	public static String deadUrl() throws IOException {
		return "http://127.0.0.1:" + Events.freePort() + "/";
	}
}
