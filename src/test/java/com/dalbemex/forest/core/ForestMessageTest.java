/*
 * Drives ForestMessageServer and ForestMessageClient over loopback, and DefaultMessageCodecHandler
 * directly. The test object's server records lifecycle events in `server`. It answers each message
 * on the sender's session with the same data and the type plus 100, so clients await replies by
 * "message N+100". JUnit makes a new instance for each test, so each test gets its own server and
 * Events. The tests cover replies for strings, bytes, null and objects, queued sends, closing with
 * a busy client, reconnects after failed connects, splitting decoder input, and idle timeouts.
 */
package com.dalbemex.forest.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalbemex.forest.core.helper.ForestMessageClient;
import com.dalbemex.forest.core.helper.ForestMessageClientEvents;
import com.dalbemex.forest.core.helper.ForestMessageServer;
import com.dalbemex.forest.core.helper.ForestMessageServerEvents;
import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;
import com.dalbemex.forest.core.message.codec.CoreMessageDecoderEvents;
import com.dalbemex.forest.core.message.codec.DefaultMessageCodecHandler;

import org.junit.Test;

import java.math.BigDecimal;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ForestMessageTest {
	private final Events server = new Events();

	/** Records every event and answers each message with its type plus 100 on the sender's session. */
	private final ForestMessageServer messageServer = new ForestMessageServer(new ForestMessageServerEvents() {
		public void onSessionOpened(NioSession session) { server.add("opened"); }
		public void onSessionClosed(NioSession session) { server.add("closed"); }
		public void onServerStarted() { server.add("started"); }
		public void onServerStoped() { server.add("stopped"); }
		public void onServerStartFailed() { server.add("startFailed"); }

		public void onMessageReceived(UserMessage fromMsg) {
			server.add("message " + fromMsg.messageType + " " + describe(fromMsg.messageData));
			UserMessage reply = new UserMessage();
			// Adding 100 keeps the type of a reply apart from the type that was sent, e.g. 1 comes
			// back as 101.
			reply.messageType = fromMsg.messageType + 100;
			reply.messageData = fromMsg.messageData;
			fromMsg.session.sendMessage(CoreMessageType.USER_MESSAGE, reply);
		}
	});

	private static String describe(Object data) {
		// Byte arrays are shown by content, e.g. "[1, 2, 3]", so they can be compared as strings.
		return data instanceof byte[] ? Arrays.toString((byte[]) data) : String.valueOf(data);
	}

	private static ForestMessageClient client(final Events events) {
		return new ForestMessageClient(new ForestMessageClientEvents() {
			public void onSessionOpened(NioSession session) { events.add("opened"); }
			public void onSessionClosed(NioSession session) { events.add("closed"); }
			public void onConnectFailed() { events.add("connectFailed"); }

			public void onMessageReceived(UserMessage fromMsg) {
				events.add("message " + fromMsg.messageType + " " + describe(fromMsg.messageData));
			}
		});
	}

	private static UserMessage message(int type, Object data) {
		UserMessage message = new UserMessage();
		message.messageType = type;
		message.messageData = data;
		return message;
	}

	@Test
	public void messagesCrossBothWaysAndClosingIsReported() throws Exception {
		int port = Events.freePort();
		messageServer.startServer(port, 8);
		server.await("started");
		Events first = new Events();
		Events second = new Events();
		ForestMessageClient firstClient = client(first);
		ForestMessageClient secondClient = client(second);
		// Both clients connect to the same server and get separate sessions.
		firstClient.connectToServer("127.0.0.1", port);
		secondClient.connectToServer("127.0.0.1", port);
		first.await("opened");
		second.await("opened");

		firstClient.sendMessage(message(1, "hello"));
		firstClient.sendMessage(message(2, new byte[] {1, 2, 3}));
		firstClient.sendMessage(message(3, null));
		assertEquals("message 101 hello", first.await("message 101"));
		assertEquals("message 102 [1, 2, 3]", first.await("message 102"));
		assertEquals("message 103 null", first.await("message 103"));
		// Only the last three server events are compared, since "started" and two "opened" events
		// come first.
		assertEquals(Arrays.asList("message 1 hello", "message 2 [1, 2, 3]", "message 3 null"),
				server.all().subList(server.all().size() - 3, server.all().size()));

		// An object of any class that the receiver can load arrives equal, both ways.
		firstClient.sendMessage(message(10, new BigDecimal("12.50")));
		assertEquals("message 110 12.50", first.await("message 110"));
		// Events match by prefix, and the trailing space stops "message 10" from also matching a
		// longer type such as 108.
		assertEquals("message 10 12.50", server.await("message 10 "));

		// Queued messages go out one after another, not one per idle second.
		long start = System.currentTimeMillis();
		// Types 4 to 8 are answered with 104 to 108, so 108 is the last reply.
		for (int i = 4; i <= 8; i++) {
			firstClient.sendMessage(message(i, "queued"));
		}
		first.await("message 108");
		// At one message per idle second, the five sends would take about 5 s, which exceeds the
		// 2500 ms bound.
		assertTrue(System.currentTimeMillis() - start < 2500);

		firstClient.disconnect();
		first.await("closed");
		server.await("closed");
		// So far only the first client's session has closed.
		assertEquals(1, server.count("closed"));

		// A client that keeps sending does not hold the closing server open.
		final ForestMessageClient busy = secondClient;
		// The thread sends every 100 ms until the second client sees its session close.
		new Thread() {
			public void run() {
				while (second.count("closed") == 0) {
					busy.sendMessage(message(9, "busy"));
					try { Thread.sleep(100); } catch (InterruptedException e) { return; }
				}
			}
		}.start();
		// A reply to the busy traffic shows it is flowing before the server starts closing.
		second.await("message 109");
		messageServer.startClosing();
		second.await("closed");
		server.await("stopped");
		// One close for each of the two clients.
		assertEquals(2, server.count("closed"));
		// isClosed is checked after a pause following "stopped".
		Thread.sleep(200);
		assertTrue(messageServer.isClosed());
	}

	@Test
	public void messagesSplitAcrossReadsAreDecodedWhole() {
		DefaultMessageCodecHandler codec = new DefaultMessageCodecHandler();
		ByteBuffer one = codec.encodeMessage(new CoreMessage(CoreMessageType.USER_MESSAGE, message(2, new byte[] {1, 2, 3})));
		// Two copies of the encoded message are placed back to back. Putting a duplicate first
		// leaves `one` unread for the second put.
		ByteBuffer stream = ByteBuffer.allocate(2 * one.remaining()).put(one.duplicate()).put(one);
		final List<String> decoded = new ArrayList<String>();
		// The first read ends inside the header, the second inside the data.
		for (int[] piece : new int[][] {{0, 6}, {6, 17}, {17, stream.capacity()}}) {
			// One codec decodes all three pieces, so it must keep partial bytes from one call for
			// the next.
			codec.decodeMessage(ByteBuffer.wrap(stream.array(), piece[0], piece[1] - piece[0]), new CoreMessageDecoderEvents() {
				public void onCoreMessageDecoded(CoreMessage message) {
					UserMessage userMessage = (UserMessage) message.getMessageData();
					decoded.add(userMessage.messageType + " " + describe(userMessage.messageData));
				}
			});
		}
		// The third piece holds the rest of the first message and all of the second, and both must
		// come out whole.
		assertEquals(Arrays.asList("2 [1, 2, 3]", "2 [1, 2, 3]"), decoded);
	}

	@Test
	public void connectingFailsOnlyWhereNoServerListens() throws Exception {
		int port = Events.freePort();
		Events events = new Events();
		ForestMessageClient client = client(events);
		// Nothing listens on the free port yet, so the connect must fail.
		client.connectToServer("127.0.0.1", port);
		events.await("connectFailed");
		client.reconnect(1);
		events.await("connectFailed", 2);

		// Once the server is up each reconnect opens a session and reports no failure.
		messageServer.startServer(port, 8);
		server.await("started");
		for (int i = 1; i <= 3; i++) {
			client.reconnect(1);
			// The counts add up over the rounds, so round i waits for the i-th open and close.
			events.await("opened", i);
			client.disconnect();
			events.await("closed", i);
			// Each round pauses after its close before the next reconnect.
			Thread.sleep(200);
		}
		// Only the two attempts made before the server started fail.
		assertEquals(2, events.count("connectFailed"));
		messageServer.startClosing();
		server.await("stopped");
	}

	@Test
	public void idleSessionStaysOpenAndSilentPeerIsClosedAfterTimeout() throws Exception {
		int port = Events.freePort();
		messageServer.startServer(port, 5);
		server.await("started");
		Events events = new Events();
		client(events).connectToServer("127.0.0.1", port);
		events.await("opened");
		long start = System.currentTimeMillis();
		// This raw socket connects but never sends or answers anything.
		Socket silent = new Socket("127.0.0.1", port);

		// The silent peer gets a keep-alive after 3 s idle and is closed 5 s later; the client
		// answers its keep-alives and stays.
		server.await("closed");
		// The silent peer must not be closed within the first 5 s.
		assertTrue(System.currentTimeMillis() - start > 5000);
		silent.setSoTimeout(5000);
		// read returns -1 once the server closes the socket; the 5 s timeout makes a socket that
		// stays open throw instead of blocking forever.
		while (silent.getInputStream().read() != -1) {
			// keep-alive bytes the server sent before giving up
		}
		silent.close();
		Thread.sleep(1000);
		// Only the silent peer was closed; the client's session stays open.
		assertEquals(1, server.count("closed"));
		assertEquals(0, events.count("closed"));
		messageServer.startClosing();
		// The client's session closes once the server closes.
		events.await("closed");
	}
}
