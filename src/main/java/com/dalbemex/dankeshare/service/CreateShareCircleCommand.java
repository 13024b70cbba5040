package com.dalbemex.dankeshare.service;

import android.os.Handler;
import android.util.Log;

import com.dalbemex.dankeshare.CreateShareCircleResult;
import com.dalbemex.dankeshare.OperationResult;
import com.dalbemex.dankeshare.ShareCircleServer;
import com.dalbemex.dankeshare.WifiApManager;
import com.dalbemex.dankeshare.WifiApNameCodec;
import com.dalbemex.dankeshare.data.ClientInfo;
import com.dalbemex.dankeshare.data.ShareCircleInfo;
import com.dalbemex.dankeshare.data.WifiApShareCircleInfo;
import com.dalbemex.dankeshare.data.enums.ShareCircleType;
import com.dalbemex.dankeshare.util.DigestUtil;
import com.dalbemex.dankeshare.util.LogUtil;
import com.dalbemex.dankeshare.util.NetworkUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Creates a share circle and starts its server: over Wi-Fi AP by opening an access point that the
 * codec names, over Wi-Fi LAN by announcing the circle on the multicast group while the server
 * runs. The result is reported through createResult on the handler's thread.
 */
class CreateShareCircleCommand extends ShareCircleServiceCommandBase {
	private ShareCircleInfo circleInfo;
	private ClientInfo creatorInfo;
	private ShareCircleServer server;
	private int maxClients;
	private CreateShareCircleResult createResult;
	private WifiApManager wifiApManager;
	private WifiApNameCodec apNameCodec;

	public CreateShareCircleCommand(ShareCircleInfo circleInfo, ClientInfo creatorInfo,
			ShareCircleServer server, int maxClients, CreateShareCircleResult createResult,
			WifiApManager wifiApManager, WifiApNameCodec apNameCodec, Handler handler) {
		super(ShareCircleServiceCommandType.CREATE_SHARE_CIRCLE, handler);
		this.circleInfo = circleInfo;
		this.creatorInfo = creatorInfo;
		this.server = server;
		this.maxClients = maxClients;
		this.createResult = createResult;
		this.wifiApManager = wifiApManager;
		this.apNameCodec = apNameCodec;
	}

	/**
	 * The count taken here is released once the server has started or the creation has failed.
	 */
	@Override
	protected void doCommand() {
		runningTasksCount.incrementAndGet();
		if (circleInfo.type.equals(ShareCircleType.WIFIAP)) {
			wifiApManager.saveWifiState();
			WifiApShareCircleInfo apName = apNameCodec.encodeWifiApName(circleInfo.name, circleInfo.appInfo);
			wifiApManager.openWifiAp(wifiApManager.createWifiApConfig(apName.ssid, apName.shareKey),
					new OperationResult() {
						@Override
						public void onSucceed() {
							// The creator is reached at the access point's own address.
							circleInfo.serverIP = wifiApManager.getApLocalIp();
							creatorInfo.ip = circleInfo.serverIP;
							startServer();
						}

						@Override
						public void onFailed() {
							fail();
						}
					});
		} else if (circleInfo.type.equals(ShareCircleType.WIFILAN)) {
			circleInfo.serverIP = creatorInfo.ip;
			startServer();
		} else {
			end(false);
		}
	}

	private void startServer() {
		server.startServer(circleInfo, creatorInfo, maxClients, new OperationResult() {
			@Override
			public void onSucceed() {
				if (circleInfo.type.equals(ShareCircleType.WIFILAN)) {
					startTask(new Runnable() {
						@Override
						public void run() {
							announceWifiLanShareCircle();
						}
					});
				}
				end(true);
			}

			@Override
			public void onFailed() {
				fail();
			}
		});
	}

	/**
	 * Sends the circle's name to the multicast group every LAN_MULTICAST_INTERVAL until the server
	 * is destroyed or the command is cancelled.
	 */
	private void announceWifiLanShareCircle() {
		try (MulticastSocket multicastSocket = new MulticastSocket()) {
			byte[] data = DigestUtil.encodeSSID(circleInfo.name, circleInfo.appInfo).getBytes("UTF-8");
			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(NetworkUtil.LAN_MULTICAST_IP), NetworkUtil.LAN_MULTICAST_PORT);
			while (!needToCancel && !server.isClosing() && !server.isStopped()) {
				multicastSocket.send(packet);
				Thread.sleep(NetworkUtil.LAN_MULTICAST_INTERVAL);
			}
		} catch (Exception e) {
			Log.e(LogUtil.LOG_TAG, Log.getStackTraceString(e));
		}
		endTask();
	}

	/**
	 * A Wi-Fi AP circle restores the Wi-Fi state saved before the access point was opened.
	 */
	private void fail() {
		if (!circleInfo.type.equals(ShareCircleType.WIFIAP)) {
			end(false);
			return;
		}
		wifiApManager.restoreWifiState(new OperationResult() {
			@Override
			public void onSucceed() {
				end(false);
			}

			@Override
			public void onFailed() {
				end(false);
			}
		});
	}

	private void end(final boolean succeeded) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (succeeded) {
					createResult.onSucceed(circleInfo);
				} else {
					createResult.onFailed();
				}
			}
		});
		runningTasksCount.decrementAndGet();
	}
}
