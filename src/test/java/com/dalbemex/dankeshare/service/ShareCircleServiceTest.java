package com.dalbemex.dankeshare.service;

import static org.junit.Assert.assertEquals;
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
import com.dalbemex.dankeshare.OperationResult;
import com.dalbemex.dankeshare.SearchShareCircleCallback;
import com.dalbemex.dankeshare.WifiApManager;
import com.dalbemex.dankeshare.WifiApNameCodec;
import com.dalbemex.dankeshare.WifiConnectManager;
import com.dalbemex.dankeshare.WifiDirectConnectCallback;
import com.dalbemex.dankeshare.WifiDirectManager;
import com.dalbemex.dankeshare.data.ClientInfo;
import com.dalbemex.dankeshare.data.ShareCircleAppInfo;
import com.dalbemex.dankeshare.data.ShareCircleInfo;
import com.dalbemex.dankeshare.data.WifiApShareCircleInfo;
import com.dalbemex.dankeshare.data.WifiDirectShareCircleInfo;
import com.dalbemex.dankeshare.data.enums.ClientStatus;
import com.dalbemex.dankeshare.data.enums.ShareCircleServiceStatus;
import com.dalbemex.dankeshare.exception.WrongServiceModeException;
import com.dalbemex.forest.core.Events;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ShareCircleServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Events events = new Events();
	private boolean apClosable = true;
	private boolean wifiJoinable = true;

	/** The caller's adapters: the AP closes (or not), a scan broadcasts results, a join gives 127.0.0.1. */
	private final WifiApManager apManager = new WifiApManager() {
		public WifiConfiguration createWifiApConfig(String SSID, String password) { return null; }
		public void saveWifiState() { }
		public void restoreWifiState(OperationResult operationResult) { }
		public String getApLocalIp() { return null; }
		public void openWifiAp(WifiConfiguration conf, OperationResult operationResult) { }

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
		public WifiApShareCircleInfo encodeWifiApName(String SSID, ShareCircleAppInfo app) { return null; }

		public WifiApShareCircleInfo decodeWifiApName(String name, ShareCircleAppInfo app) {
			return name.startsWith("DK_") ? new WifiApShareCircleInfo(name.substring(3), app) : null;
		}
	};

	private final SearchShareCircleCallback found = new SearchShareCircleCallback() {
		public void onFoundShareCircle(Collection<ShareCircleInfo> shareCircles) {
			TreeSet<String> names = new TreeSet<String>();
			for (ShareCircleInfo circle : shareCircles) {
				names.add(circle instanceof WifiDirectShareCircleInfo
						? ((WifiDirectShareCircleInfo) circle).device.deviceAddress : circle.name);
			}
			events.add("found " + names);
		}

		public void onStartSearchingFailed() { events.add("search failed"); }
	};

	private ShareCircleService service(WifiDirectManager wifiDirect) {
		return new ShareCircleService(context, new Handler(Looper.getMainLooper()), apManager, connectManager,
				wifiDirect, codec);
	}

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
	public void searchReportsTheCirclesTheCodecKnowsUntilCancelled() throws Exception {
		shadowOf(context.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
				scanResult("DK_alpha"), scanResult("Office"), scanResult("DK_beta")));
		ShareCircleService service = service(null);
		service.searchShareCircle(Circle.info().appInfo, found);
		assertEquals(ShareCircleServiceStatus.IS_SEARCHING_SHARE_CIRCLE, service.getStatus());
		awaitEvent("found [alpha, beta]");
		try {
			service.searchShareCircle(Circle.info().appInfo, found);
			fail("A second search started while one runs");
		} catch (WrongServiceModeException expected) {
		}

		service.cancel();
		awaitReady(service);
		assertEquals(0, events.count("found [Office") + events.count("search failed"));
	}

	@Test
	public void searchThatCannotCloseTheApFailsAndWifiDirectPeersAreReported() throws Exception {
		apClosable = false;
		ShareCircleService service = service(new WifiDirectManager() {
			private WifiP2pManager.PeerListListener listener;

			public boolean check() { return true; }
			public void setPeerListListener(WifiP2pManager.PeerListListener listener) { this.listener = listener; }
			public void setConnectionInfoListener(WifiP2pManager.ConnectionInfoListener listener) { }
			public void connect(WifiP2pDevice device, WifiDirectConnectCallback callback) { }

			public void discoverPeers() {
				ArrayList<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
				for (String address : new String[] {"02:00:00:00:00:01", "02:00:00:00:00:02"}) {
					WifiP2pDevice device = new WifiP2pDevice();
					device.deviceAddress = address;
					peers.add(device);
				}
				listener.onPeersAvailable(new WifiP2pDeviceList(peers));
			}
		});
		service.searchShareCircle(Circle.info().appInfo, found);
		awaitEvent("search failed");
		awaitEvent("found [02:00:00:00:00:01, 02:00:00:00:00:02]");
		awaitReady(service);
	}

	@Test
	public void joinConnectsToTheCircleTheWifiReportedAndRequestsEntry() throws Exception {
		Circle.Server server = new Circle.Server();
		server.startServer(Circle.info(), Circle.member("127.0.0.1"), 4, Circle.result(server.events, "start"));
		server.events.await("start succeeded");
		WifiApShareCircleInfo circle = new WifiApShareCircleInfo("alpha", Circle.info().appInfo);
		circle.scanResult = scanResult("DK_alpha");
		ShareCircleService service = service(null);

		Circle.Client client = new Circle.Client();
		service.joinShareCircle(circle, Circle.member("unknown"), client, Circle.result(events, "join"));
		awaitEvent("join succeeded");
		client.events.await("accepted");
		assertEquals(ClientStatus.JOINED, client.getClientStatus());
		assertEquals("127.0.0.1", circle.serverIP);
		assertEquals("10.0.0.9", client.getMyInfo().ip);
		awaitReady(service);

		wifiJoinable = false;
		ClientInfo other = Circle.member("unknown");
		service.joinShareCircle(circle, other, new Circle.Client(), Circle.result(events, "join"));
		awaitEvent("join failed");
		awaitReady(service);

		// Over Wi-Fi Direct the group owner is the server, and the manager's connect gives the result.
		WifiDirectShareCircleInfo direct = new WifiDirectShareCircleInfo("beta", Circle.info().appInfo);
		direct.device = new WifiP2pDevice();
		final WifiP2pInfo group = new WifiP2pInfo();
		group.groupFormed = true;
		group.groupOwnerAddress = InetAddress.getLoopbackAddress();
		service(new WifiDirectManager() {
			public boolean check() { return true; }
			public void setPeerListListener(WifiP2pManager.PeerListListener listener) { }
			public void discoverPeers() { }
			public void setConnectionInfoListener(WifiP2pManager.ConnectionInfoListener listener) {
				listener.onConnectionInfoAvailable(group);
			}
			public void connect(WifiP2pDevice device, WifiDirectConnectCallback callback) { callback.onSuccess(); }
		}).joinShareCircle(direct, other, new Circle.Client(), Circle.result(events, "direct join"));
		awaitEvent("direct join succeeded");
		assertEquals("127.0.0.1", direct.serverIP);

		server.destroyServer();
		client.events.await("closed by server");
		while (!server.isStopped()) {
			Thread.sleep(50);
		}
	}
}
