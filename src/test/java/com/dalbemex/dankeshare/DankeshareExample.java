package com.dalbemex.dankeshare;

import com.dalbemex.dankeshare.data.ClientInfo;
import com.dalbemex.dankeshare.data.ShareCircleAppInfo;
import com.dalbemex.dankeshare.data.ShareCircleInfo;
import com.dalbemex.dankeshare.data.enums.ShareCircleType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

/**
 * The README's example: a share circle server and two clients exchanging data on 127.0.0.1.
 * mvn -q test -Dtest=DankeshareExample
 */
@RunWith(RobolectricTestRunner.class)
public class DankeshareExample {
	/**
	 * Static so the nested classes and the shared next result can count it down; each phase sets a
	 * new latch before acting.
	 */
	static CountDownLatch step;

	static class Server extends ShareCircleServer {
		protected void onClientRequestSynchronize(ClientInfo info) { }
		protected void onDataReceived(ClientInfo info, byte[] data) {
			System.out.println("server got from " + info.name + ": " + new String(data));
			step.countDown();
		}
	}

	static class Client extends ShareCircleClient {
		/**
		 * Each accepted client counts down once, which the enter phase waits for twice.
		 */
		protected void onJoinRequestAccepted() { System.out.println(myInfo.name + " joined"); step.countDown(); }
		protected void onDataReceived(byte[] data) { System.out.println(myInfo.name + " got: " + new String(data)); step.countDown(); }
		protected void onDisconnectedByServer() { System.out.println(myInfo.name + " left: the circle closed"); step.countDown(); }
		protected void onJoinRequestRejected() { }
		protected void onKickedOff() { }
		protected void onOtherClientExited(ClientInfo info) { }
		protected void onOtherClientJoined(ClientInfo info) { }
		protected void onDisconnectedByUser() { }
		protected void onDisconnectedByException() { }
	}

	static ClientInfo member(String name, String ip) {
		ClientInfo info = new ClientInfo();
		info.name = name;
		info.ip = ip;
		return info;
	}

	/**
	 * Shared by the start and both connects; a failure only prints, so the latch of that phase is
	 * not counted down for it.
	 */
	static final OperationResult next = new OperationResult() {
		public void onSucceed() { step.countDown(); }
		public void onFailed() { System.out.println("failed"); }
	};

	@Test
	public void run() throws Exception {
		ShareCircleAppInfo app = new ShareCircleAppInfo();
		app.appId = 7;
		ShareCircleInfo circle = new ShareCircleInfo("party", ShareCircleType.WIFILAN, app);
		circle.serverIP = "127.0.0.1";
		Server server = new Server();
		Client alice = new Client();
		Client bob = new Client();

		step = new CountDownLatch(1);
		server.startServer(circle, member("host", "127.0.0.1"), 4, next);
		step.await();
		// Two connects, each counting down once through next.
		step = new CountDownLatch(2);
		alice.connectToShareCircle(circle, member("alice", "10.0.0.2"), null, next);
		bob.connectToShareCircle(circle, member("bob", "10.0.0.3"), null, next);
		step.await();
		step = new CountDownLatch(2);
		alice.requestEnter();
		bob.requestEnter();
		step.await();

		// Waits for two callbacks: the server receiving "hello server" and bob receiving "hello
		// bob".
		step = new CountDownLatch(2);
		alice.sendData("hello server".getBytes());
		alice.distributeDataToOthers("hello bob".getBytes());
		step.await();
		// Destroying the server makes each client's onDisconnectedByServer count down, two in all.
		step = new CountDownLatch(2);
		server.destroyServer();
		step.await();
	}
}
