/*
 * Searches for share circles in up to three ways and reports each newly found one to the callback
 * on the handler's thread. doCommand first closes the Wi-Fi hotspot. If that succeeds, it starts a
 * scan loop that decodes nearby SSIDs, and a LAN multicast listener if Wi-Fi is connected. If the
 * Wi-Fi Direct manager passes its check, peer discovery runs as well. All searches write into one
 * concurrent map, and each report passes the map's values view. Every worker loops until
 * needToCancel is set and then calls endTask, so the base class sees the command stop only after
 * all have quit.
 */
package com.dalbemex.dankeshare.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.util.Log;

import com.dalbemex.dankeshare.OperationResult;
import com.dalbemex.dankeshare.SearchShareCircleCallback;
import com.dalbemex.dankeshare.WifiApManager;
import com.dalbemex.dankeshare.WifiApNameCodec;
import com.dalbemex.dankeshare.WifiConnectManager;
import com.dalbemex.dankeshare.WifiDirectManager;
import com.dalbemex.dankeshare.data.ShareCircleAppInfo;
import com.dalbemex.dankeshare.data.ShareCircleInfo;
import com.dalbemex.dankeshare.data.WifiApShareCircleInfo;
import com.dalbemex.dankeshare.data.WifiDirectShareCircleInfo;
import com.dalbemex.dankeshare.data.enums.ShareCircleType;
import com.dalbemex.dankeshare.util.DigestUtil;
import com.dalbemex.dankeshare.util.LogUtil;
import com.dalbemex.dankeshare.util.NetworkUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class SearchShareCircleCommand extends ShareCircleServiceCommandBase {

	public SearchShareCircleCommand (ShareCircleAppInfo appInfo,
			SearchShareCircleCallback callback, Context context,
			WifiApManager wifiApManager, WifiConnectManager wifiConnectManager, 
			WifiDirectManager wifiDirectManager, WifiApNameCodec apNameCodec, Handler handler) {
		super(ShareCircleServiceCommandType.SEARCH_SHARE_CIRCLE, handler);
		this.appInfo = appInfo;
		this.searchCallback = callback;
		// Concurrent because the multicast thread, the scan-result receiver and the peer listener
		// write it while the callback reads its values. LAN entries are keyed by sender IP, AP
		// entries by SSID, Wi-Fi Direct entries by device address.
		this.validShareCircles = new ConcurrentHashMap<String, ShareCircleInfo>();
		this.context = context;
		this.wifiApManager = wifiApManager;
		this.wifiConnectManager = wifiConnectManager;
		this.wifiDirectManager = wifiDirectManager;
		this.apNameCodec = apNameCodec;
	}
	
	/**
	 * Milliseconds; once this much time has passed, the scan loop starts a new scan as soon as the
	 * last one's results have arrived.
	 */
	private final static int MIN_ATTEMPT_INTERVAL = 5000;

	private SearchShareCircleCallback searchCallback;
	
	private ShareCircleAppInfo appInfo;
	
	private Map<String, ShareCircleInfo> validShareCircles;

	private Context context;
	
	private WifiApManager wifiApManager;
	
	private WifiConnectManager wifiConnectManager;
	
	private WifiApNameCodec apNameCodec;
	
	private WifiDirectManager wifiDirectManager;
	
	/**
	 * Set by the scan-result receiver and cleared when a new scan starts, so the loop can tell
	 * whether the last scan has answered.
	 */
	boolean broadcastReceived = false;
	
	/**
	 * Milliseconds after which the scan loop rescans even if the last scan returned nothing.
	 */
	private static final int SCAN_RESULT_RECEIVE_TIMEOUT = 10000;
	
	private void searchWifiLanShareCircle() {
		Log.d(LogUtil.LOG_TAG, "Thread for receiving multicast data packet started.");
		MulticastSocket multicastSocket = null;
		try {
			InetAddress multicastAddress = InetAddress.getByName(NetworkUtil.LAN_MULTICAST_IP);
			multicastSocket = new MulticastSocket(NetworkUtil.LAN_MULTICAST_PORT);
			multicastSocket.joinGroup(multicastAddress);
	        byte[] buffer = new byte[NetworkUtil.LAN_MULTICAST_MAX_DATA_LENGTH];
	        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
	        // The timeout makes receive return regularly so the loop can recheck needToCancel;
	        // without it a quiet network would block this task and the command would never stop.
	        multicastSocket.setSoTimeout(NetworkUtil.LAN_MULTICAST_INTERVAL / 2);
	        while (!needToCancel) {
	        	try {
	        		// A timeout just loops back to the cancel check; any other exception leaves
	        		// the loop for good.
	        		multicastSocket.receive(packet);
	        		String shareCircleNameEncode = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
	        		String shareCircleName = DigestUtil.decodeSSID(shareCircleNameEncode, appInfo);
	        		Log.d(LogUtil.LOG_TAG, "Received multicast data packet. ShareCircleName: " + shareCircleName);
	    			ShareCircleInfo info = new ShareCircleInfo(shareCircleName, ShareCircleType.WIFILAN, appInfo);
	    			
	    			info.serverIP = packet.getAddress().getHostAddress();
	        		// Only the first packet from an address is stored and reported; later packets
	        		// from the same IP, even with another name, are ignored.
	        		if (!validShareCircles.containsKey(info.serverIP)) {
	        			validShareCircles.put(info.serverIP, info);
	        			reportShareCircles();
	        		}
				} catch (SocketTimeoutException e) {
				}
	        }
		} catch (Exception e) {
			Log.e(LogUtil.LOG_TAG, Log.getStackTraceString(e));
		}
		// Closing also leaves the group, so the port and the membership are released.
		if (multicastSocket != null) {
			multicastSocket.close();
		}
		Log.d(LogUtil.LOG_TAG, "Thread for receiving multicast data packet stopped.");
		// Balances the startTask that launched this method; without it the base class's watcher
		// would wait forever.
		endTask();
	}
	
	/**
	 * Hands the circles collected so far to the callback on the handler's thread.
	 */
	private void reportShareCircles() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				searchCallback.onFoundShareCircle(validShareCircles.values());
			}
		});
	}

	/**
	 * Repeats Wi-Fi scans until cancelled and rebuilds the AP circles from each result set the
	 * receiver gets.
	 */
	private void searchWifiShareCircle() {
		Log.d(LogUtil.LOG_TAG, "Thread for searching ShareCircle started.");

		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override 
			public void onReceive(Context context, Intent intent) {
				
				// After cancel, late broadcasts leave the map and callback untouched.
				if (!needToCancel) {
					Log.d(LogUtil.LOG_TAG, "Received broadcast...");
					broadcastReceived = true;

					// The Wi-Fi AP circles are collected again from the latest scan; circles found
					// in other ways stay.
					Iterator<ShareCircleInfo> previous = validShareCircles.values().iterator();
					while (previous.hasNext()) {
						if (previous.next() instanceof WifiApShareCircleInfo) {
							previous.remove();
						}
					}

					// 遍历result，发现合法的共享圈
					WifiManager wifiManager = (WifiManager)context
		                    .getSystemService(Context.WIFI_SERVICE);
					
					// get WifiScanResults and collect the WifiAp share circles
			        List<ScanResult> scanResults = wifiManager.getScanResults();
			        ScanResult scanResult;
			        Iterator<ScanResult> it = scanResults.iterator();
					while (it.hasNext()) {
						scanResult = it.next();
						Log.d(LogUtil.LOG_TAG, "Found useable SSID: " + scanResult.SSID);
						// A null result skips the SSID, so only decoded circles are kept even
						// though every SSID is logged.
						WifiApShareCircleInfo shareCircle = apNameCodec.decodeWifiApName(scanResult.SSID, appInfo);
						if (shareCircle != null) {
							Log.d(LogUtil.LOG_TAG, "Found WifiAP " + shareCircle.name + " created by " + appInfo.name);
							shareCircle.scanResult = scanResult;
							validShareCircles.put(scanResult.SSID, shareCircle);
						}
					}

					// 返回最新的共享圈列表
					reportShareCircles();
				}
			}
		};
	    
		
		// WiFi热点关闭之后启动扫描流程。
	    Log.d(LogUtil.LOG_TAG, "Start searching ShareCircle...");
	    context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	    // Set true so the first pass, with interval already at the minimum, scans at once.
	    broadcastReceived = true;
		int interval = MIN_ATTEMPT_INTERVAL;
		while (!needToCancel) {
			// Example: scan at 0 s, results at 3 s, next scan at 5 s; if no results ever arrive,
			// the next scan comes at 10 s.
			if ((interval >= MIN_ATTEMPT_INTERVAL && broadcastReceived) || interval >= SCAN_RESULT_RECEIVE_TIMEOUT) {
				wifiConnectManager.searchWifiAp();
				broadcastReceived = false;
				interval = 0;
			}
			try {
				// The 200 ms step bounds how late a cancel is noticed and is the granularity of
				// both intervals.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Log.e(LogUtil.LOG_TAG, Log.getStackTraceString(e));
			}
			interval += 200;
		}
		
	    context.unregisterReceiver(receiver);
	    Log.d(LogUtil.LOG_TAG, "Thread for searching ShareCircle stopped.");
	    
	    endTask();
	}
	
	
	
	@Override
	protected void doCommand() {
		// Holds the count above zero until the hotspot close answers, since perform's task calls
		// endTask as soon as this method returns.
		runningTasksCount.incrementAndGet();
		wifiApManager.closeWifiAp(new OperationResult() { 
			@Override
			public void onSucceed() {
				if (!needToCancel) {
					startTask(new Runnable() {
						@Override
						public void run() {
							searchWifiShareCircle();
						}
					});
					// Connectivity is checked only once, here; the multicast listener is not
					// started if Wi-Fi connects later.
					if (wifiConnectManager.isWifiConnected()) {
						startTask(new Runnable() {
							@Override
							public void run() {
								searchWifiLanShareCircle();
							}
						});
					}
				}
				// Released after the tasks above have taken their own counts, so the count never
				// drops to zero in between.
				runningTasksCount.decrementAndGet();
			}

			@Override
			public void onFailed() {
				// No search task is started on this path, but a Wi-Fi Direct search started below
				// still runs.
				handler.post(new Runnable() {
					@Override
					public void run() {
						searchCallback.onStartSearchingFailed();
					}
				});
				runningTasksCount.decrementAndGet();
			}
		});
		
		// Runs whatever the hotspot close result is; a null manager or a failed check skips Wi-Fi
		// Direct.
		if (wifiDirectManager != null && wifiDirectManager.check()) {
			validShareCircles.clear();

			// 记录扫描到的P2P设备作为共享圈
			// Peers may come in several updates or in none, so the count is held until cancel.
			startTask(new Runnable() {
				@Override
				public void run() {
					while (!needToCancel) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							Log.e(LogUtil.LOG_TAG, Log.getStackTraceString(e));
						}
					}
					// Releases the count this placeholder held for the peer listener.
					endTask();
				}
			});
			wifiDirectManager.setPeerListListener(new WifiP2pManager.PeerListListener() {

			@Override
			public void onPeersAvailable(WifiP2pDeviceList peers) {
				Collection<WifiP2pDevice> peersList = peers.getDeviceList();
		        // An empty update changes nothing: peers that vanished stay in the map and nothing
		        // is reported.
		        if (peersList.size() > 0) {
		        	Iterator<WifiP2pDevice> it = peersList.iterator();
		    		WifiDirectShareCircleInfo scInfo;
		    		
		    		while (it.hasNext()) {
		    			// Direct circles get an empty name; the device address is the key, so a
		    			// peer seen again replaces its entry.
		    			scInfo = new WifiDirectShareCircleInfo("", appInfo);
		    			scInfo.device = it.next();
		    			validShareCircles.put(scInfo.device.deviceAddress, scInfo);
		    		}
		    		reportShareCircles();
	        	}
			}
			});

			// The listener is set before discovery is requested.
			wifiDirectManager.discoverPeers();
		}
	}
}
