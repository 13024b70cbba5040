/*
 * Tests pushes from ForestFileSender to ForestFileReceiver and pulls by DefaultForestFileClient
 * from DefaultForestFileServer over loopback. Listener callbacks are recorded as strings in Events
 * and awaited with its timeouts. Each source gets its bytes from a Random seeded with 7, so
 * sources of one length have the same content. The tests check that copies match byte for byte,
 * how often each end event is reported, and the refused, failed, declined, unknown and removed
 * cases. awaitClosed then checks that the source's descriptor was released. It reads
 * /proc/self/fd, so it works only on Linux.
 */
package com.dalbemex.forest.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.dalbemex.forest.core.file.AbstractForestFileServer;
import com.dalbemex.forest.core.file.CoreFileInfo;
import com.dalbemex.forest.core.file.DefaultForestFileClient;
import com.dalbemex.forest.core.file.DefaultForestFileServer;
import com.dalbemex.forest.core.file.ForestFileClient;
import com.dalbemex.forest.core.file.ForestFileServer;
import com.dalbemex.forest.core.helper.ForestFileReceiver;
import com.dalbemex.forest.core.helper.ForestFileReceiverEvents;
import com.dalbemex.forest.core.helper.ForestFileSender;
import com.dalbemex.forest.core.helper.ForestFileSenderEvents;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ForestFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A default source is 100000 bytes long.
	 */
	private File source(String name) throws Exception {
		return source(name, 100000);
	}

	private File source(String name, int length) throws Exception {
		byte[] content = new byte[length];
		// The fixed seed makes the content repeatable. With 100000 divisible by 4, a longer file
		// starts with the same 100000 bytes.
		new Random(7).nextBytes(content);
		File file = folder.newFile(name);
		Files.write(file.toPath(), content);
		return file;
	}

	/** Waits up to ten seconds until no descriptor of this process is open on file (Linux /proc). */
	private static void awaitClosed(File file) throws Exception {
		// The real path resolves symbolic links in the temp folder, so it compares equal to the
		// link targets read below.
		Path path = file.toPath().toRealPath();
		// 100 rounds of 100 ms give the ten seconds.
		for (int i = 0; i < 100; i++) {
			int open = 0;
			for (File fd : new File("/proc/self/fd").listFiles()) {
				try {
					// Each entry under /proc/self/fd is a link to what that descriptor has open. A
					// descriptor closed between listing and reading throws and is not counted.
					open += Files.readSymbolicLink(fd.toPath()).equals(path) ? 1 : 0;
				} catch (IOException e) {
					// closed meanwhile
				}
			}
			if (open == 0) {
				return;
			}
			Thread.sleep(100);
		}
		fail(file + " is still open");
	}

	/**
	 * The target returned from onBeginReceivingFile is where the copy is written. The tests pass
	 * null to refuse and a directory to make the open fail.
	 */
	private static ForestFileReceiverEvents receiving(final File target, final Events events) {
		return new ForestFileReceiverEvents() {
			public File onBeginReceivingFile(CoreFileInfo fileInfo) { events.add("begin " + fileInfo.fileName); return target; }
			public void onFileReceived(CoreFileInfo fileInfo, File localCopy) { events.add("received " + localCopy); }
			public void onFileReceiveFailed(CoreFileInfo fileInfo, File localCopy) { events.add("failed " + fileInfo.fileName + " " + localCopy); }
			public void onReceivingFile(CoreFileInfo fileInfo, File localCopy, int progress) { events.add("progress " + progress); }
			public void onReceiverStartFailed() { events.add("startFailed"); }
		};
	}

	private ForestFileReceiver receiver(int port, File target, Events events) throws Exception {
		ForestFileReceiver receiver = new ForestFileReceiver();
		receiver.startReceiver(port, receiving(target, events));
		// The wait here has no bound, so a receiver that fails to start keeps this loop spinning.
		while (!receiver.isRunning()) {
			Thread.sleep(20);
		}
		return receiver;
	}

	private static ForestFileSenderEvents sending(final Events events) {
		return new ForestFileSenderEvents() {
			// Sender and receiver both record "progress N", which is why each side gets its own
			// Events.
			public void onFileSending(int progress) { events.add("progress " + progress); }
			public void onFileSended() { events.add("sended"); }
			public void onFileSendFailed() { events.add("sendFailed"); }
		};
	}

	@Test
	public void pushedFileArrivesWhole() throws Exception {
		File source = source("push.bin");
		// An older, longer file of the name is replaced, not overwritten in part.
		File target = source("pushed.bin", 150000);
		Events received = new Events();
		Events sent = new Events();
		int port = Events.freePort();
		ForestFileReceiver receiver = receiver(port, target, received);
		ForestFileSender sender = new ForestFileSender();
		sender.sendFile(source, "127.0.0.1", port, sending(sent));

		// await returns the first "received" event, so equality also proves the copy went to
		// target.
		assertEquals("received " + target, received.await("received"));
		sent.await("sended");
		// "sended" can come before isSending turns false; waiting here lets awaitClosed check the
		// source after the push has fully ended.
		while (sender.isSending()) {
			Thread.sleep(20);
		}
		assertEquals(1, sent.count("sended"));
		// With progress 100 reported once on each side, this gives 1 + 1 - 1 = 1.
		assertEquals(1, sent.count("progress 100") + received.count("progress 100") - 1);
		assertEquals(0, sent.count("sendFailed") + received.count("failed"));
		// The first 100000 bytes of the 150000-byte target already equal the source, so only a
		// 50000-byte tail left behind would make this fail.
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
		awaitClosed(source);
		receiver.startClosing();
	}

	@Test
	public void refusedPushEndsBothSidesAndABusyPortFailsTheStart() throws Exception {
		Events received = new Events();
		Events sent = new Events();
		int port = Events.freePort();
		// A null target makes this receiver refuse every push.
		ForestFileReceiver receiver = receiver(port, null, received);
		// A second receiver on the same port must report startFailed into the same Events.
		new ForestFileReceiver().startReceiver(port, receiving(null, received));
		received.await("startFailed");
		new ForestFileSender().sendFile(source("refused.bin"), "127.0.0.1", port, sending(sent));

		sent.await("sendFailed");
		// The failure names the file and the local copy, which is null here.
		assertEquals("failed refused.bin null", received.await("failed"));
		// A refused push must report neither progress nor success on the sending side.
		assertEquals(0, sent.count("sended") + sent.count("progress"));
		receiver.startClosing();

		// A local copy that cannot be opened for writing fails both sides too.
		port = Events.freePort();
		// The temp folder's root is a directory, so opening it as the local copy fails.
		receiver = receiver(port, folder.getRoot(), received);
		new ForestFileSender().sendFile(source("unwritable.bin"), "127.0.0.1", port, sending(sent));
		// `sent` still holds the refused push's failure, so this one is the second.
		sent.await("sendFailed", 2);
		received.await("failed unwritable.bin " + folder.getRoot());
		receiver.startClosing();
	}

	private static CoreFileInfo info(File file, String name) {
		CoreFileInfo info = new CoreFileInfo();
		info.fileName = name;
		// The server reads from pathName and reports fileName, which the client uses under its
		// root path.
		info.pathName = file.getAbsolutePath();
		info.length = file.length();
		return info;
	}

	/** Once acknowledged, waits until together has been counted down by every client using it. */
	private static ForestFileClient.ClientListener downloading(final Events events, final boolean accept, final CountDownLatch together) {
		// Together with the latch, the listener can hold clients at acknowledgment until all have
		// reached it.
		return new ForestFileClient.ClientListener() {
			public boolean onAcknowledged(CoreFileInfo fileInfo) {
				// A null fileInfo is recorded as "null"; the unknown and removed mappings below
				// rely on this.
				events.add("acknowledged " + (fileInfo == null ? null : fileInfo.fileName));
				together.countDown();
				try {
					// The timeout's result is ignored, so after five seconds the acknowledgment
					// goes on anyway. With a count of 1 it never waits.
					together.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				// The returned value accepts or declines the transfer; a decline ends in
				// onTerminated, as the declined case asserts.
				return accept;
			}
			public void onCompleted(CoreFileInfo fileInfo) { events.add("completed " + fileInfo.fileName); }
			public void onFailed(CoreFileInfo fileInfo) { events.add("failed"); }
			public void onTerminated(CoreFileInfo fileInfo) { events.add("terminated " + (fileInfo == null ? null : fileInfo.fileName)); }
			public void onTransfering(CoreFileInfo fileInfo, int progress) { events.add("progress " + progress); }
		};
	}

	private static DefaultForestFileClient pull(String uri, File root, Events events, boolean accept, CountDownLatch together) {
		DefaultForestFileClient client = new DefaultForestFileClient();
		client.setRootPath(root.getAbsolutePath());
		client.setClientListener(downloading(events, accept, together));
		// The server below is started without a port, so both sides meet on DEFAULT_PORT.
		client.download("127.0.0.1", AbstractForestFileServer.DEFAULT_PORT, uri);
		return client;
	}

	/** Downloads uri with a new client and waits until its session has ended. */
	private Events download(String uri, File root, boolean accept) throws Exception {
		Events events = new Events();
		DefaultForestFileClient client = pull(uri, root, events, accept, new CountDownLatch(1));
		events.await("acknowledged");
		// The pause lets the transfer that follows the acknowledgment begin before isDownloading
		// is polled.
		Thread.sleep(100);
		while (client.isDownloading()) {
			Thread.sleep(20);
		}
		return events;
	}

	@Test
	public void pulledFilesArriveWholeAndEveryOtherEndIsReported() throws Exception {
		File source = source("song.bin");
		File root = folder.newFolder("root");
		final Events served = new Events();
		DefaultForestFileServer server = new DefaultForestFileServer();
		server.addMapping("song", info(source, "song.bin"));
		// The name "../escape.bin" points one level above the client's root; the test later
		// asserts that no file lands there.
		server.addMapping("escape", info(source, "../escape.bin"));
		server.setLifecycleListener(new ForestFileServer.LifecycleListener() {
			public void onStarted() { served.add("started"); }
			public void onStartFailed() { served.add("startFailed"); }
			public void onStopped() { served.add("stopped"); }
		});
		server.setServerListener(new ForestFileServer.ServerListener() {
			public void onCompleted(CoreFileInfo fileInfo, RandomAccessFile file) { served.add("completed " + fileInfo.fileName); }
			public void onFailed(CoreFileInfo fileInfo, RandomAccessFile file) { served.add("failed " + (fileInfo == null ? null : fileInfo.fileName)); }
			public void onTerminated(CoreFileInfo fileInfo) { served.add("terminated " + fileInfo.fileName); }
			public void onTransfering(CoreFileInfo fileInfo, RandomAccessFile file, int progress) { served.add("progress " + progress); }
		});
		server.start();
		served.await("started");

		// The same file twice, over an older, longer copy: the second transfer opens the reader
		// the first one closed.
		Files.write(new File(root, "song.bin").toPath(), new byte[150000]);
		// Each round uses a new Events, so the counts below cover only that round.
		for (int i = 0; i < 2; i++) {
			Events events = download("song", root, true);
			assertEquals(1, events.count("completed song.bin"));
			assertEquals(1, events.count("progress 100"));
			assertEquals(0, events.count("failed"));
			assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(root, "song.bin").toPath()));
		}
		// `served` spans both rounds, hence 2.
		assertEquals(2, served.count("completed song.bin"));
		assertEquals(2, served.count("progress 100"));

		// Two clients at once, both acknowledged before either transfer starts.
		CountDownLatch together = new CountDownLatch(2);
		File otherRoot = folder.newFolder("other");
		Events first = new Events();
		Events second = new Events();
		// Both clients share a latch of 2, so each acknowledgment waits until the other client has
		// acknowledged too.
		pull("song", root, first, true, together);
		pull("song", otherRoot, second, true, together);
		first.await("completed song.bin");
		second.await("completed song.bin");
		for (File copy : new File[] {new File(root, "song.bin"), new File(otherRoot, "song.bin")}) {
			assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
		}
		// Two earlier completions plus these two make 4.
		served.await("completed song.bin", 4);
		assertEquals(0, first.count("failed") + second.count("failed"));

		Events declined = download("song", root, false);
		// The exact list proves that a declined transfer reports no progress and no failure.
		assertEquals("[acknowledged song.bin, terminated song.bin]", declined.all().toString());
		served.await("terminated song.bin");
		// The declined transfer must still release the server's reader on the source.
		awaitClosed(source);

		Events unknown = download("nothing", root, true);
		// An unmapped uri is acknowledged with no file info and then terminated.
		assertEquals("[acknowledged null, terminated null]", unknown.all().toString());

		Events escaping = download("escape", root, true);
		assertEquals(1, escaping.count("failed"));
		// The folder's root is the parent of "root", where "../escape.bin" would resolve.
		assertFalse(new File(folder.getRoot(), "escape.bin").exists());

		server.removeMapping("song");
		// A removed mapping behaves like an unknown uri.
		assertEquals("[acknowledged null, terminated null]", download("song", root, true).all().toString());
		assertEquals(0, served.count("failed song.bin"));

		server.stop();
		served.await("stopped");
		// isRunning is checked only after onStopped has been reported.
		assertFalse(server.isRunning());
	}
}
