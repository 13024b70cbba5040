package com.dalbemex.forest.core;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Events that listeners record from other threads, and waits for them.
 */
public class Events {
	private final List<String> events = new CopyOnWriteArrayList<String>();

	public void add(String event) {
		events.add(event);
	}

	/** Waits up to twenty seconds for an event starting with prefix and returns it. */
	public String await(String prefix) throws InterruptedException {
		await(prefix, 1);
		for (String event : events) {
			if (event.startsWith(prefix)) {
				return event;
			}
		}
		return null;
	}

	/** Waits up to twenty seconds for times events starting with prefix. */
	public void await(String prefix, int times) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			if (count(prefix) >= times) {
				return;
			}
			Thread.sleep(20);
		}
		fail("No " + times + " events " + prefix + " in " + events);
	}

	public int count(String prefix) {
		int count = 0;
		for (String event : events) {
			if (event.startsWith(prefix)) {
				count++;
			}
		}
		return count;
	}

	public List<String> all() {
		return events;
	}

	public static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}
}
