package com.dalbemex.dankeshare;

import com.dalbemex.dankeshare.data.ClientInfo;
import com.dalbemex.dankeshare.data.ShareCircleAppInfo;
import com.dalbemex.dankeshare.data.ShareCircleInfo;
import com.dalbemex.dankeshare.data.enums.ShareCircleType;
import com.dalbemex.forest.core.Events;

/**
 * A share circle server and clients as a caller subclasses them, recording what they hear.
 */
public class Circle {
	public static ShareCircleInfo info() {
		ShareCircleAppInfo app = new ShareCircleAppInfo();
		app.appId = 7;
		app.name = "demo";
		ShareCircleInfo info = new ShareCircleInfo("circle", ShareCircleType.WIFILAN, app);
		info.serverIP = "127.0.0.1";
		return info;
	}

	public static ClientInfo member(String ip) {
		ClientInfo info = new ClientInfo();
		info.ip = ip;
		info.name = "member " + ip;
		return info;
	}

	public static OperationResult result(final Events events, final String name) {
		return new OperationResult() {
			public void onSucceed() { events.add(name + " succeeded"); }
			public void onFailed() { events.add(name + " failed"); }
		};
	}

	public static class Server extends ShareCircleServer {
		public final Events events = new Events();

		protected void onClientRequestSynchronize(ClientInfo info) { events.add("synchronize " + info.ip); }
		protected void onDataReceived(ClientInfo info, byte[] data) { events.add("data " + info.ip + " " + new String(data)); }

		/** Starts the circle on 127.0.0.1 and waits until it has started. */
		public Server start(int maxClients) throws InterruptedException {
			startServer(info(), member("127.0.0.1"), maxClients, result(events, "start"));
			events.await("start succeeded");
			return this;
		}

		/** Destroys the server and waits until it has stopped. */
		public void stop() throws InterruptedException {
			destroyServer();
			// Polls every 50 ms until isStopped reports true, so a test that follows finds the
			// server fully stopped.
			while (!isStopped()) {
				Thread.sleep(50);
			}
		}
	}

	public static class Client extends ShareCircleClient {
		public final Events events = new Events();

		protected void onJoinRequestRejected() { events.add("rejected"); }
		protected void onJoinRequestAccepted() { events.add("accepted"); }
		protected void onKickedOff() { events.add("kicked"); }
		protected void onOtherClientExited(ClientInfo info) { events.add("exited " + info.ip); }
		protected void onOtherClientJoined(ClientInfo info) { events.add("joined " + info.ip); }
		protected void onDataReceived(byte[] data) { events.add("data " + new String(data)); }
		protected void onDisconnectedByServer() { events.add("closed by server"); }
		protected void onDisconnectedByUser() { events.add("closed by user"); }
		protected void onDisconnectedByException() { events.add("closed by exception"); }

		/** Connects to the circle on 127.0.0.1 and waits until the server has registered it. */
		public Client join(String ip) throws InterruptedException {
			return join(member(ip));
		}

		public Client join(ClientInfo me) throws InterruptedException {
			// The third argument is passed as null; success is recorded as "connect succeeded".
			connectToShareCircle(info(), me, null, result(events, "connect"));
			events.await("connect succeeded");
			return this;
		}
	}
}
