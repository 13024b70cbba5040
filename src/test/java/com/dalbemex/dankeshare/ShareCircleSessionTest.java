package com.dalbemex.dankeshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalbemex.dankeshare.data.ClientInfo;
import com.dalbemex.dankeshare.data.enums.ClientStatus;
import com.dalbemex.forest.core.Events;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareCircleSessionTest {
	private Circle.Server server;

	private void start(Circle.Server circle, int maxClients) throws InterruptedException {
		server = circle.start(maxClients);
	}

	@After
	public void stop() throws InterruptedException {
		server.stop();
	}

	/**
	 * Asks to enter and waits for the client's answer, "accepted" or "rejected".
	 */
	private static void enter(Circle.Client client, String answer) throws InterruptedException {
		client.requestEnter();
		client.events.await(answer);
	}

	@Test
	public void membersExchangeDataAndHearEachOthersExit() throws Exception {
		start(new Circle.Server(), 2);
		Events again = new Events();
		// A second start on the running server reports failure.
		server.startServer(Circle.info(), Circle.member("127.0.0.1"), 2, Circle.result(again, "start"));
		again.await("start failed");

		Circle.Client a = new Circle.Client().join("10.0.0.2");
		Circle.Client b = new Circle.Client().join("10.0.0.3");
		enter(a, "accepted");
		enter(b, "accepted");
		assertEquals(ClientStatus.JOINED, a.getClientStatus());

		a.queryShareCircleInfo();
		// Polls until the queried circle info reports both clients accepted.
		while (a.getShareCircleInfo().acceptedClients != 2) {
			Thread.sleep(50);
		}
		a.getAllClients();
		a.events.await("joined 10.0.0.3");
		// The record for a's own address is heard once, not again through getAllClients.
		assertEquals(1, a.events.count("joined 10.0.0.2"));

		a.sendData("to server".getBytes());
		server.events.await("data 10.0.0.2 to server");
		server.sendDataToClient(b.getMyInfo(), "to b".getBytes());
		b.events.await("data to b");
		// Any record of b's address finds b.
		server.sendDataToClient(Circle.member("10.0.0.3"), "to b by address".getBytes());
		b.events.await("data to b by address");
		// Distributing reaches b, while sendAutoDistributeData below reaches both clients; the
		// count after it shows a heard neither its own distribution nor b's direct data.
		a.distributeDataToOthers("to others".getBytes());
		b.events.await("data to others");
		a.sendAutoDistributeData("to all".getBytes());
		a.events.await("data to all");
		b.events.await("data to all");
		assertEquals(0, a.events.count("data to others") + a.events.count("data to b"));
		a.requestSynchronize();
		server.events.await("synchronize 10.0.0.2");

		// Disconnecting by choice is heard as "closed by user" by b and as an exit by a, leaving
		// one accepted client.
		b.disconnect(true);
		b.events.await("closed by user");
		a.events.await("exited 10.0.0.3");
		assertEquals(1, server.getAllAcceptedClients().size());
		// A kicked client hears "kicked" and then "closed by exception".
		server.kickOffClient(a.getMyInfo());
		a.events.await("kicked");
		a.events.await("closed by exception");
	}

	@Test
	public void entryIsAskedRejectedWhenFullAndAlwaysGivenToTheServersOwnClient() throws Exception {
		// Overriding onClientRequestEnter makes entry wait for acceptClient; the capacity is one
		// client.
		start(new Circle.Server() {
			protected void onClientRequestEnter(ClientInfo info) {
				events.add("asks " + info.ip);
			}
		}, 1);
		Circle.Client asking = new Circle.Client().join("10.0.0.2");
		asking.requestEnter();
		server.events.await("asks 10.0.0.2");
		// Until the server accepts, the asking client stays CONNECTED.
		assertEquals(ClientStatus.CONNECTED, asking.getClientStatus());
		server.acceptClient(asking.getMyInfo());
		asking.events.await("accepted");

		Circle.Client late = new Circle.Client().join("10.0.0.3");
		// With the one place taken, the next client is rejected.
		enter(late, "rejected");
		assertEquals(ClientStatus.REJECTED, late.getClientStatus());

		// A client that comes back on a new connection before its old one is seen closed is
		// registered on the new one.
		new Circle.Client().join(late.getMyInfo()).disconnect(true);

		// Once there is room, the rejected client comes back as itself and is asked about again.
		late.disconnect(true);
		asking.disconnect(true);
		// Waits until the server has dropped every accepted client, so there is room again.
		while (!server.getAllAcceptedClients().isEmpty()) {
			Thread.sleep(50);
		}
		Circle.Client back = new Circle.Client().join(late.getMyInfo());
		back.requestEnter();
		server.events.await("asks 10.0.0.3");
		server.acceptClient(back.getMyInfo());
		back.events.await("accepted");

		// No acceptClient call: the client at the server's own address is accepted although back
		// fills the single place.
		Circle.Client own = new Circle.Client().join("127.0.0.1");
		enter(own, "accepted");

		server.stop();
		// Stopping the server closes each remaining client, after which no accepted clients
		// remain.
		for (Circle.Client client : new Circle.Client[] {back, own}) {
			client.events.await("closed by server");
		}
		assertTrue(server.getAllAcceptedClients().isEmpty());
	}
}
