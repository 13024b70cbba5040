/*
 * Tests ShareCircleService with the caller's adapters replaced by fakes: an AP manager, a Wi-Fi
 * connect manager, a name codec and a Wi-Fi Direct manager, which log calls to the shared events
 * and succeed or fail by flags and group fields the tests set. The service is built with a Handler
 * on the main looper, so waits go through Waits.until, which idles that looper while polling. Each
 * operation is followed by awaitReady, so the next one starts only after the service is back to
 * READY. Searches, creation through an AP, and joins over AP, LAN and Wi-Fi Direct are covered
 * against a real Circle server on 127.0.0.1.
 */
package com.dalbemex.dankeshare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import com.BrivoBex.Waits;
import com.dalbemex.dankeshare.Circle;
import com.dalbemex.dankeshare.CreateShareCircleResult;
import com.dalbemex.dankeshare.OperationResult;
import com.dalbemex.dankeshare.SearchShareCircleCallback;
import com.dalbemex.dankeshare.WifiApManager;
import com.dalbemex.dankeshare.WifiApNameCodec;
import com.dalbemex.dankeshare.WifiConnectManager;
import com.dalbemex.dankeshare.WifiDirectConnectCallback;
import com.dalbemex.dankeshare.WifiDirectManager;
import com.dalbemex.dankeshare.data.ShareCircleAppInfo;
import com.dalbemex.dankeshare.data.ShareCircleInfo;
import com.dalbemex.dankeshare.data.WifiApShareCircleInfo;
import com.dalbemex.dankeshare.data.WifiDirectShareCircleInfo;
import com.dalbemex.dankeshare.data.enums.ClientStatus;
import com.dalbemex.dankeshare.data.enums.ShareCircleServiceStatus;
import com.dalbemex.dankeshare.exception.WrongServiceModeException;
import com.dalbemex.forest.core.Events;
import com.dalbemex.forest.core.util.MessageCodecUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ShareCircleServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Shared by the fake adapters and the callbacks; awaitEvent and the assertions read it.
	 */
	private final Events events = new Events();
	/**
	 * Flags the fakes consult: false makes closing the AP, opening it or joining a Wi-Fi network
	 * fail.
	 */
	private boolean apClosable = true;
	private boolean apOpenable = true;
	private boolean wifiJoinable = true;

	/**
	 * The caller's adapters: the AP opens at 127.0.0.1 and closes (or not), a scan broadcasts
	 * results, a join gives 127.0.0.1.
	 */
	private final WifiApManager apManager = new WifiApManager() {
		public void saveWifiState() { events.add("saved"); }
		// The fixed address is what a successful creation reports as the circle's server IP.
		public String getApLocalIp() { return "127.0.0.1"; }

		public WifiConfiguration createWifiApConfig(String SSID, String password) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = SSID;
			config.preSharedKey = password;
			return config;
		}

		// Always succeeds, logged as "restored" so a failed creation shows the restore step.
		public void restoreWifiState(OperationResult result) {
			events.add("restored");
			result.onSucceed();
		}

		public void openWifiAp(WifiConfiguration config, OperationResult result) {
			// The log shows the codec's SSID and key, for example "open DK_alpha key-alpha".
			events.add("open " + config.SSID + " " + config.preSharedKey);
			if (apOpenable) {
				result.onSucceed();
			} else {
				result.onFailed();
			}
		}

		public void closeWifiAp(OperationResult result) {
			if (apClosable) {
				result.onSucceed();
			} else {
				result.onFailed();
			}
		}
	};

	private final WifiConnectManager connectManager = new WifiConnectManager() {
		public void saveWifiState() { }
		public void restoreWifiState(OperationResult result) { }
		public boolean isWifiConnected() { return false; }

		// The broadcast makes the service read the scan results that tests seed on the shadow
		// WifiManager.
		public void searchWifiAp() {
			context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}

		public void connectWifi(ScanResult scanResult, String apLoginPwd, WifiConnectResult result) {
			if (wifiJoinable) {
				result.onConnectSuccess(scanResult.SSID, "127.0.0.1", "10.0.0.9");
			} else {
				result.onConnectFailed("out of range");
			}
		}
	};

	private final WifiApNameCodec codec = new WifiApNameCodec() {
		// For "alpha" this gives SSID "DK_alpha" and share key "key-alpha".
		public WifiApShareCircleInfo encodeWifiApName(String name, ShareCircleAppInfo app) {
			WifiApShareCircleInfo info = new WifiApShareCircleInfo(name, app);
			info.ssid = "DK_" + name;
			info.shareKey = "key-" + name;
			return info;
		}

		public WifiApShareCircleInfo decodeWifiApName(String name, ShareCircleAppInfo app) {
			// Only names starting with "DK_" decode: "DK_beta" gives "beta", while "Office" gives
			// null.
			return name.startsWith("DK_") ? new WifiApShareCircleInfo(name.substring(3), app) : null;
		}
	};

	/**
	 * Captured so tests can push peer updates as the platform would.
	 */
	private WifiP2pManager.PeerListListener peers;
	/** Reported when the connection listener is set, where a group has formed already. */
	private WifiP2pInfo formedGroup;
	/** Reported after a connect forms it; with none, connects are refused. */
	private WifiP2pInfo connectedGroup;

	private final WifiDirectManager direct = new WifiDirectManager() {
		// Kept so connect can report the group it forms.
		private WifiP2pManager.ConnectionInfoListener listener;

		public boolean check() { return true; }
		public void setPeerListListener(WifiP2pManager.PeerListListener listener) { peers = listener; }
		public void discoverPeers() { }

		public void setConnectionInfoListener(WifiP2pManager.ConnectionInfoListener listener) {
			this.listener = listener;
			// A group that has already formed is reported as soon as the listener is set, before
			// any connect.
			if (formedGroup != null) {
				listener.onConnectionInfoAvailable(formedGroup);
			}
		}

		// Logs "p2p connect"; with no connectedGroup it fails, otherwise it succeeds and then
		// reports the group.
		public void connect(WifiP2pDevice device, WifiDirectConnectCallback callback) {
			events.add("p2p connect");
			if (connectedGroup == null) {
				callback.onFailure();
			} else {
				callback.onSuccess();
				listener.onConnectionInfoAvailable(connectedGroup);
			}
		}
	};

	/**
	 * A nameless circle of the demo app whose device has the given address; search results show
	 * such circles by that address.
	 */
	private static WifiDirectShareCircleInfo peer(String address) {
		WifiDirectShareCircleInfo circle = new WifiDirectShareCircleInfo("", Circle.info().appInfo);
		circle.device = new WifiP2pDevice();
		circle.device.deviceAddress = address;
		return circle;
	}

	private static WifiP2pDeviceList devices(String... addresses) {
		ArrayList<WifiP2pDevice> list = new ArrayList<WifiP2pDevice>();
		for (String address : addresses) {
			list.add(peer(address).device);
		}
		return new WifiP2pDeviceList(list);
	}

	private final SearchShareCircleCallback found = new SearchShareCircleCallback() {
		public void onFoundShareCircle(Collection<ShareCircleInfo> shareCircles) {
			// A sorted set makes the event text independent of report order, and addresses sort
			// before letters, as in "found [02:00:00:00:00:01, alpha]".
			TreeSet<String> names = new TreeSet<String>();
			for (ShareCircleInfo circle : shareCircles) {
				names.add(circle instanceof WifiDirectShareCircleInfo
						? ((WifiDirectShareCircleInfo) circle).device.deviceAddress : circle.name);
				// A circle for which MessageCodecUtil returns null bytes is logged as
				// "unserializable" with its name.
				if (MessageCodecUtil.objectToByteArray(circle, false) == null) {
					events.add("unserializable " + circle.name);
				}
			}
			events.add("found " + names);
		}

		public void onStartSearchingFailed() { events.add("search failed"); }
	};

	private ShareCircleService service(WifiDirectManager wifiDirect) {
		// Callbacks posted through this handler run only while the main looper is idled, as the
		// waits here do.
		return new ShareCircleService(context, new Handler(Looper.getMainLooper()), apManager, connectManager,
				wifiDirect, codec);
	}

	private final CreateShareCircleResult created = new CreateShareCircleResult() {
		public void onSucceed(ShareCircleInfo circle) { events.add("create succeeded at " + circle.serverIP); }
		public void onFailed() { events.add("create failed"); }
	};

	private void awaitEvent(final String prefix) throws Exception {
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return events.count(prefix) > 0;
			}
		});
	}

	private static void awaitReady(final ShareCircleService service) throws Exception {
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return service.getStatus() == ShareCircleServiceStatus.READY;
			}
		});
	}

	private static ScanResult scanResult(String ssid) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		return result;
	}

	@Test
	public void searchReportsTheCirclesTheCodecKnowsAndWifiDirectPeersUntilCancelled() throws Exception {
		// Only the two "DK_" networks decode, so the first report is alpha and beta.
		shadowOf(context.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
				scanResult("DK_alpha"), scanResult("Office"), scanResult("DK_beta")));
		ShareCircleService service = service(direct);
		service.searchShareCircle(Circle.info().appInfo, found);
		assertEquals(ShareCircleServiceStatus.IS_SEARCHING_SHARE_CIRCLE, service.getStatus());
		awaitEvent("found [alpha, beta]");

		// Peers come in two updates; the search runs on, and a new scan replaces only the AP circles.
		peers.onPeersAvailable(devices("02:00:00:00:00:01"));
		awaitEvent("found [02:00:00:00:00:01, alpha, beta]");
		peers.onPeersAvailable(devices("02:00:00:00:00:01", "02:00:00:00:00:02"));
		awaitEvent("found [02:00:00:00:00:01, 02:00:00:00:00:02, alpha, beta]");
		// A second search while the first runs throws WrongServiceModeException.
		Waits.idle(300);
		try {
			service.searchShareCircle(Circle.info().appInfo, found);
			fail("A second search started while one runs");
		} catch (WrongServiceModeException expected) {
		}
		// A new scan with only DK_gamma replaces alpha and beta while both peers stay.
		shadowOf(context.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(scanResult("DK_gamma")));
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		awaitEvent("found [02:00:00:00:00:01, 02:00:00:00:00:02, gamma]");

		// Cancelling returns the service to READY; no report named Office, failed or held an
		// unserializable circle.
		service.cancel();
		awaitReady(service);
		assertEquals(0, events.count("found [Office") + events.count("search failed") + events.count("unserializable"));
	}

	@Test
	public void searchThatCannotCloseTheApFailsAndEndsOnCancelWithoutPeers() throws Exception {
		// With the AP unable to close, the search reports failure, reports no circles, and cancel
		// still returns the service to READY.
		apClosable = false;
		ShareCircleService service = service(direct);
		service.searchShareCircle(Circle.info().appInfo, found);
		awaitEvent("search failed");
		service.cancel();
		awaitReady(service);
		assertEquals(0, events.count("found"));
	}

	@Test
	public void createdCircleIsJoinedThroughTheWifiItReportedAndEntered() throws Exception {
		// No Wi-Fi Direct manager is needed for an AP circle.
		ShareCircleService service = service(null);
		Circle.Server server = new Circle.Server();
		WifiApShareCircleInfo created = new WifiApShareCircleInfo("alpha", Circle.info().appInfo);
		// The service stays in IS_CREATING_SHARE_CIRCLE until creation reports its result.
		service.createShareCircle(created, Circle.member("unknown"), server, 4, this.created);
		assertEquals(ShareCircleServiceStatus.IS_CREATING_SHARE_CIRCLE, service.getStatus());
		awaitEvent("create succeeded at 127.0.0.1");
		// Creation saves the Wi-Fi state first, then opens the AP with the codec's SSID and key.
		assertEquals(Arrays.asList("saved", "open DK_alpha key-alpha"), events.all().subList(0, 2));
		awaitReady(service);

		WifiApShareCircleInfo circle = codec.decodeWifiApName("DK_alpha", Circle.info().appInfo);
		// The scan result is what the fake connect manager joins.
		circle.scanResult = scanResult("DK_alpha");
		Circle.Client client = new Circle.Client();
		service.joinShareCircle(circle, Circle.member("unknown"), client, Circle.result(events, "join"));
		awaitEvent("join succeeded");
		client.events.await("accepted");
		assertEquals(ClientStatus.JOINED, client.getClientStatus());
		assertEquals("127.0.0.1", circle.serverIP);
		assertEquals("10.0.0.9", server.getAllAcceptedClients().get(0).ip);
		awaitReady(service);

		// A failed Wi-Fi connect fails the join, and the service still returns to READY.
		wifiJoinable = false;
		service.joinShareCircle(circle, Circle.member("unknown"), new Circle.Client(), Circle.result(events, "join"));
		awaitEvent("join failed");
		awaitReady(service);

		server.stop();
		client.events.await("closed by server");
	}

	@Test
	public void creationFailsWhereTheApDoesNotOpenOrTheTypeIsNotCreatable() throws Exception {
		// An AP that does not open gives exactly saved, open, restored, then the failure.
		apOpenable = false;
		ShareCircleService service = service(null);
		Circle.Server server = new Circle.Server();
		service.createShareCircle(new WifiApShareCircleInfo("alpha", Circle.info().appInfo), Circle.member("unknown"),
				server, 4, created);
		awaitEvent("create failed");
		assertEquals(Arrays.asList("saved", "open DK_alpha key-alpha", "restored", "create failed"), events.all());
		awaitReady(service);

		events.all().clear();
		// A Wi-Fi Direct circle fails at once with no adapter calls, and the server is never
		// started.
		service.createShareCircle(peer("02:00:00:00:00:04"), Circle.member("unknown"), server, 4, created);
		awaitEvent("create failed");
		assertEquals(Arrays.asList("create failed"), events.all());
		assertTrue(server.isStopped());
	}

	@Test
	public void joinOverWifiLanEntersAtTheAnnouncedAddress() throws Exception {
		Circle.Server server = new Circle.Server().start(4);
		ShareCircleService service = service(null);
		Circle.Client client = new Circle.Client();
		// Without any Wi-Fi step the client enters with the address it was given, 10.0.0.15.
		service.joinShareCircle(Circle.info(), Circle.member("10.0.0.15"), client, Circle.result(events, "join"));
		awaitEvent("join succeeded");
		client.events.await("accepted");
		assertEquals("10.0.0.15", server.getAllAcceptedClients().get(0).ip);
		awaitReady(service);

		server.stop();
	}

	private Circle.Client joinDirectly(ShareCircleService service, String ip, String answer) throws Exception {
		Circle.Client client = new Circle.Client();
		// Clearing the log leaves only this join's outcome for awaitEvent to find; every call
		// joins the same peer.
		events.all().clear();
		service.joinShareCircle(peer("02:00:00:00:00:03"), Circle.member(ip), client, Circle.result(events, "join"));
		awaitEvent("join " + answer);
		awaitReady(service);
		return client;
	}

	private static WifiP2pInfo group(boolean owner) {
		WifiP2pInfo group = new WifiP2pInfo();
		group.groupFormed = true;
		group.isGroupOwner = owner;
		// The owner address is loopback, where the Circle server listens.
		group.groupOwnerAddress = InetAddress.getLoopbackAddress();
		return group;
	}

	@Test
	public void joinOverWifiDirectEntersOnceTheGroupHasFormed() throws Exception {
		Circle.Server server = new Circle.Server().start(4);
		ShareCircleService service = service(direct);

		// A group formed already: no connect, the owner is the server.
		formedGroup = group(false);
		// The already formed group makes the join succeed with no connect call.
		joinDirectly(service, "10.0.0.11", "succeeded").events.await("accepted");
		assertEquals(0, events.count("p2p connect"));

		// No group yet: the connect forms it.
		formedGroup = null;
		connectedGroup = group(false);
		// Here the single connect forms the group, and the join succeeds after it.
		joinDirectly(service, "10.0.0.12", "succeeded").events.await("accepted");
		assertEquals(1, events.count("p2p connect"));

		// This side owns the group: the server makes its address known on port 8989.
		connectedGroup = group(true);
		Circle.Client owner = new Circle.Client();
		ShareCircleInfo circle = peer("02:00:00:00:00:03");
		service.joinShareCircle(circle, Circle.member("10.0.0.13"), owner, Circle.result(events, "owner join"));
		String answer = null;
		// Retries every 50 ms until port 8989 accepts, then reads the first line it sends.
		while (answer == null) {
			try (Socket socket = new Socket("127.0.0.1", 8989)) {
				answer = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
			} catch (IOException notYetListening) {
				Thread.sleep(50);
			}
		}
		assertEquals("ok", answer);
		awaitEvent("owner join succeeded");
		owner.events.await("accepted");
		// Owning the group, this side still joins at 127.0.0.1.
		assertEquals("127.0.0.1", circle.serverIP);
		awaitReady(service);

		connectedGroup = null;
		// With no group to form, the connect fails and so does the join, leaving the three earlier
		// clients accepted.
		joinDirectly(service, "10.0.0.14", "failed");
		assertEquals(3, server.getAllAcceptedClients().size());

		server.stop();
	}
}
