package com.dalbemex.forest.core;

import com.dalbemex.forest.core.file.CoreFileInfo;
import com.dalbemex.forest.core.helper.ForestFileReceiver;
import com.dalbemex.forest.core.helper.ForestFileReceiverEvents;
import com.dalbemex.forest.core.helper.ForestFileSender;
import com.dalbemex.forest.core.helper.ForestFileSenderEvents;
import com.dalbemex.forest.core.helper.ForestMessageClient;
import com.dalbemex.forest.core.helper.ForestMessageClientEvents;
import com.dalbemex.forest.core.helper.ForestMessageServer;
import com.dalbemex.forest.core.helper.ForestMessageServerEvents;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * The README's example: a message round trip and a file push on 127.0.0.1.
 * mvn -q test -Dtest=ForestExample
 */
public class ForestExample {
	@Test
	public void run() throws Exception {
		// These latches are awaited without a timeout, so a callback that never comes hangs the
		// test instead of failing it.
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch answered = new CountDownLatch(1);
		ForestMessageServer server = new ForestMessageServer(new ForestMessageServerEvents() {
			public void onServerStarted() { started.countDown(); }
			public void onMessageReceived(UserMessage message) {
				System.out.println("server got: " + message.messageData);
				UserMessage reply = new UserMessage();
				// Copying the type means the client gets back type 1, the type of its own ping.
				reply.messageType = message.messageType;
				reply.messageData = "pong";
				message.session.sendMessage(CoreMessageType.USER_MESSAGE, reply);
			}
			public void onSessionOpened(NioSession session) { }
			public void onSessionClosed(NioSession session) { }
			public void onServerStoped() { }
			public void onServerStartFailed() { }
		});
		server.startServer(9999, 8);
		// Waiting for onServerStarted keeps the client from connecting before the server listens.
		started.await();

		// A one-element array lets the listener, built first, reach the client assigned to it
		// afterwards, since a captured local must stay unchanged.
		final ForestMessageClient[] client = new ForestMessageClient[1];
		client[0] = new ForestMessageClient(new ForestMessageClientEvents() {
			public void onSessionOpened(NioSession session) {
				UserMessage ping = new UserMessage();
				ping.messageType = 1;
				ping.messageData = "ping";
				// The ping is sent only from onSessionOpened, so it never goes out before the
				// connection exists.
				client[0].sendMessage(ping);
			}
			public void onMessageReceived(UserMessage message) {
				System.out.println("client got: " + message.messageData);
				answered.countDown();
			}
			public void onSessionClosed(NioSession session) { }
			public void onConnectFailed() { }
		});
		client[0].connectToServer("127.0.0.1", 9999);
		answered.await();
		client[0].disconnect();
		server.startClosing();

		final File source = File.createTempFile("forest", ".bin");
		// The source holds 100000 zero bytes.
		Files.write(source.toPath(), new byte[100000]);
		final File target = new File(source.getPath() + ".received");
		final CountDownLatch sent = new CountDownLatch(1);
		ForestFileReceiver receiver = new ForestFileReceiver();
		receiver.startReceiver(9102, new ForestFileReceiverEvents() {
			// The receiver writes to the file this returns, so the copy lands beside the source
			// with ".received" appended.
			public File onBeginReceivingFile(CoreFileInfo info) { return target; }
			public void onFileReceived(CoreFileInfo info, File copy) { System.out.println("file received"); }
			public void onReceivingFile(CoreFileInfo info, File copy, int progress) { System.out.println("received " + progress + "%"); }
			public void onFileReceiveFailed(CoreFileInfo info, File copy) { }
			public void onReceiverStartFailed() { }
		});
		// No started callback is used here, so isRunning is polled instead; if the start fails,
		// this loop never ends.
		while (!receiver.isRunning()) {
			Thread.sleep(10);
		}
		new ForestFileSender().sendFile(source, "127.0.0.1", 9102, new ForestFileSenderEvents() {
			public void onFileSending(int progress) { }
			public void onFileSended() { sent.countDown(); }
			public void onFileSendFailed() { System.out.println("file not sent"); }
		});
		// onFileSendFailed only prints, so a failed push leaves `sent` at 1 and this await never
		// returns.
		sent.await();
		System.out.println(target + ": " + target.length() + " bytes");
		receiver.startClosing();
	}
}
