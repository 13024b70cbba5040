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
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			for (String event : events) {
				if (event.startsWith(prefix)) {
					return event;
				}
			}
			Thread.sleep(20);
		}
		fail("No event " + prefix + " in " + events);
		return null;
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
