/*
 * Stand-in for the game operator's server (not rebuilt): a plain HTTP server on 127.0.0.1 that
 * answers the bridges' JSON requests by their "node", with the fields the bridges read:
 * 1004 binds a weibo account, 1005 checks a binding, 1006 turns a 360 login code into a user,
 * 2006 gives a new order id. Runs point LSDispatchPay.userUrl, moneyUrl and BIND_URL at url().
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {
	/** appID/wbType/wbOpenid of each bound weibo account, to the game uid it is bound to. */
	private final Map<String, String> bindings = new ConcurrentHashMap<String, String>();
	private final AtomicInteger orders = new AtomicInteger();
	private final HttpServer server;

	/** Listens on 127.0.0.1 at the given port; 0 takes a free one. */
	public GameServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] reply;
				int code = 200;
				try {
					String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					reply = answer(new JSONObject(request)).toString().getBytes(StandardCharsets.UTF_8);
				} catch (JSONException e) {
					code = 400;
					reply = ("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
				}
				exchange.sendResponseHeaders(code, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private JSONObject answer(JSONObject request) throws JSONException {
		int node = request.getInt("node");
		JSONObject reply = new JSONObject().put("node", node).put("status", 0);
		switch (node) {
		case 1004:
			bindings.put(bindingKey(request), request.optString("uid"));
			return reply.put("state", "bound");
		case 1005:
			return bindings.containsKey(bindingKey(request)) ? reply.put("state", "logged in")
					: reply.put("status", 1).put("state", "not bound");
		case 1006:
			String userId = digest(request.getString("qhCode"));
			return reply.put("state", "success").put("qhUserID", userId)
					.put("qhUserName", "qh_" + userId.substring(0, 6))
					.put("accesstoken", UUID.randomUUID().toString().replace("-", ""));
		case 2006:
			return reply.put("orderID", request.getString("appID") + System.currentTimeMillis() + orders.incrementAndGet());
		default:
			return reply.put("status", 1).put("state", "unknown node");
		}
	}

	private static String bindingKey(JSONObject request) throws JSONException {
		return request.getInt("appID") + "/" + request.getInt("wbType") + "/" + request.getString("wbOpenid");
	}

	/** The 360 user id a login code stands for. */
	private static String digest(String code) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(code.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.substring(0, 16);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
