package com.dalbemex.dankeshare.service;

import android.content.Context;
import android.os.Handler;

import com.dalbemex.dankeshare.CreateShareCircleResult;
import com.dalbemex.dankeshare.OperationResult;
import com.dalbemex.dankeshare.SearchShareCircleCallback;
import com.dalbemex.dankeshare.ShareCircleClient;
import com.dalbemex.dankeshare.ShareCircleServer;
import com.dalbemex.dankeshare.WifiApManager;
import com.dalbemex.dankeshare.WifiApNameCodec;
import com.dalbemex.dankeshare.WifiConnectManager;
import com.dalbemex.dankeshare.WifiDirectManager;
import com.dalbemex.dankeshare.data.ClientInfo;
import com.dalbemex.dankeshare.data.ShareCircleAppInfo;
import com.dalbemex.dankeshare.data.ShareCircleInfo;
import com.dalbemex.dankeshare.data.enums.ShareCircleServiceStatus;
import com.dalbemex.dankeshare.exception.WrongServiceModeException;

/**
 * Runs one share circle command at a time: creating a share circle, searching share circles or
 * joining one. Results are posted to the handler's thread. The platform adapters are handed in by
 * the caller; the Wi-Fi Direct manager may be null.
 */
public class ShareCircleService {
	private final Context context;
	private final Handler handler;
	private final WifiApManager wifiApManager;
	private final WifiConnectManager wifiConnectManager;
	private final WifiDirectManager wifiDirectManager;
	private final WifiApNameCodec apNameCodec;
	private volatile ShareCircleServiceCommand command;

	public ShareCircleService(Context context, Handler handler, WifiApManager wifiApManager,
			WifiConnectManager wifiConnectManager, WifiDirectManager wifiDirectManager,
			WifiApNameCodec apNameCodec) {
		this.context = context;
		this.handler = handler;
		this.wifiApManager = wifiApManager;
		this.wifiConnectManager = wifiConnectManager;
		this.wifiDirectManager = wifiDirectManager;
		this.apNameCodec = apNameCodec;
	}

	/**
	 * Creates the share circle and starts the given server for it; result hears how it went. A
	 * Wi-Fi LAN circle is announced until its server is destroyed or the command is cancelled.
	 */
	public synchronized void createShareCircle(ShareCircleInfo circleInfo, ClientInfo creatorInfo,
			ShareCircleServer server, int maxClients, CreateShareCircleResult result)
			throws WrongServiceModeException {
		perform(new CreateShareCircleCommand(circleInfo, creatorInfo, server, maxClients, result,
				wifiApManager, apNameCodec, handler));
	}

	/**
	 * Searches until cancel; every new list of share circles goes to callback.onFoundShareCircle.
	 */
	public synchronized void searchShareCircle(ShareCircleAppInfo appInfo, SearchShareCircleCallback callback)
			throws WrongServiceModeException {
		perform(new SearchShareCircleCommand(appInfo, callback, context, wifiApManager,
				wifiConnectManager, wifiDirectManager, apNameCodec, handler));
	}

	/**
	 * Joins the share circle with the given client and requests entry; result hears how it went.
	 */
	public synchronized void joinShareCircle(ShareCircleInfo circleInfo, ClientInfo selfInfo,
			ShareCircleClient client, OperationResult result) throws WrongServiceModeException {
		perform(new CreateShareCircleClientCommand(circleInfo, selfInfo, result, client, wifiApManager,
				wifiConnectManager, wifiDirectManager, handler, false, circleInfo.serverIP));
	}

	/**
	 * Asks the running command to stop; the status is READY once it has.
	 */
	public synchronized void cancel() {
		if (command != null) {
			command.cancel(null);
		}
	}

	public ShareCircleServiceStatus getStatus() {
		ShareCircleServiceCommand current = command;
		if (current == null || current.status() == ShareCircleServiceCommandStatus.STOPPED) {
			return ShareCircleServiceStatus.READY;
		}
		switch (current.commandType()) {
		case CREATE_SHARE_CIRCLE:
			return ShareCircleServiceStatus.IS_CREATING_SHARE_CIRCLE;
		case SEARCH_SHARE_CIRCLE:
			return ShareCircleServiceStatus.IS_SEARCHING_SHARE_CIRCLE;
		default:
			return ShareCircleServiceStatus.IS_CREATING_SHARE_CIRCLE_CLIENT;
		}
	}

	private void perform(ShareCircleServiceCommand next) throws WrongServiceModeException {
		if (getStatus() != ShareCircleServiceStatus.READY) {
			throw new WrongServiceModeException("ShareCircleService is busy: " + getStatus());
		}
		command = next;
		next.perform();
	}
}
