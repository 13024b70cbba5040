/*
 * Client side of a share circle, built on a ForestMessageClient. connectToShareCircle stores the
 * circle and own info and opens a connection. When the session opens, the client registers, and
 * the caller's connect result succeeds only when the server answers ACCEPT_REGISTER. After that,
 * requestEnter asks to join, and each server message is dispatched by type to an abstract hook
 * that a subclass implements. Two flags, set before a close starts, decide which disconnect hook
 * runs when the session closes.
 */
package com.dalbemex.dankeshare;

import android.os.Handler;
import android.util.Log;

import com.dalbemex.dankeshare.data.ClientInfo;
import com.dalbemex.dankeshare.data.ShareCircleInfo;
import com.dalbemex.dankeshare.data.enums.ClientStatus;
import com.dalbemex.dankeshare.data.enums.ShareCircleClientMessageType;
import com.dalbemex.dankeshare.data.enums.ShareCircleServerMessageType;
import com.dalbemex.dankeshare.util.LogUtil;
import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.helper.ForestMessageClient;
import com.dalbemex.forest.core.helper.ForestMessageClientEvents;
import com.dalbemex.forest.core.message.UserMessage;

public abstract class ShareCircleClient {
	/**
	 * Set by connectToShareCircle and replaced whenever the server answers queryShareCircleInfo
	 * with RETURN_SHARE_CIRCLE_INFO.
	 */
	protected ShareCircleInfo shareCircleInfo;
	protected ClientInfo myInfo;

	/**
	 * Written by connectToShareCircle and read from the event handler; it is told of success only
	 * after the server accepts registration, not when the socket opens.
	 */
	private volatile OperationResult connectResult;

	private ForestMessageClientEvents clientEventsHandler = new ForestMessageClientEvents() {
		@Override
		public void onConnectFailed() {
            ShareCircleClient.this.connectResult.onFailed();
		}

		@Override
		public void onSessionClosed(NioSession session) {
            // The status is reset before the hooks run, so a hook that reads getClientStatus sees
            // UNCONNECTED.
            ShareCircleClient.this.clientStatus = ClientStatus.UNCONNECTED;
			// The server flag is checked first, so after SERVER_EXITED the server hook wins even
			// if the user also disconnected. A kick-off sets neither flag, so it ends in
			// onDisconnectedByException.
			if (disconnectByServer) {
				Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " Client " + myInfo.ip + " disconnected by Server.");
				onDisconnectedByServer();
			} else if (disconnectByUser) {
				Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " Client " + myInfo.ip + " disconnected by User.");
				onDisconnectedByUser();
			} else {
				Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " Client " + myInfo.ip + " disconnected by Exception.");
				onDisconnectedByException();
			}
		}

		@Override
		public void onSessionOpened(NioSession session) {
			Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " Client " + myInfo.ip + " session opened.");
			clientStatus = ClientStatus.CONNECTED;
			// Registration is sent as soon as the session opens, and the server sends nothing to a
			// session until it has registered.
			registerClient();
		}

		@Override
		public void onMessageReceived(UserMessage message) {
            ShareCircleServerMessageType msgType = ShareCircleServerMessageType.parseFromInt(message.messageType);
            Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " " + LogUtil.logServerMessageReceived(message));
            switch (msgType) {
				case ACCEPT_REGISTER:
                    ShareCircleClient.this.connectResult.onSucceed();
					break;
				case RETURN_SHARE_CIRCLE_INFO:
					// This only replaces the stored info; no hook is called, so callers read it
					// later through getShareCircleInfo.
					ShareCircleInfo shareCircleInfo = (ShareCircleInfo) message.messageData;
					ShareCircleClient.this.shareCircleInfo = shareCircleInfo;
					break;
				case ACCEPT_JOIN:
                    ShareCircleClient.this.clientStatus = ClientStatus.JOINED;
					ShareCircleClient.this.onJoinRequestAccepted();
					break;
				case REJECT_JOIN:
                    ShareCircleClient.this.clientStatus = ClientStatus.REJECTED;
					ShareCircleClient.this.onJoinRequestRejected();
					break;
				case CLIENT_JOINED:
					ClientInfo joiner = (ClientInfo) message.messageData;
					ShareCircleClient.this.onOtherClientJoined(joiner);
					break;
				case CLIENT_EXITED:
					ClientInfo exiter = (ClientInfo) message.messageData;
					ShareCircleClient.this.onOtherClientExited(exiter);
					break;
				case SERVER_EXITED:
                    // The flag is set before closing so that onSessionClosed picks
                    // onDisconnectedByServer.
                    ShareCircleClient.this.disconnectByServer = true;
                    ShareCircleClient.this.messageClient.startClosing(true);
					break;
				case KICK_OFF:
					// Only the hook runs here, because the server closes the session itself after
					// sending KICK_OFF.
					ShareCircleClient.this.onKickedOff();
					break;
				case DATA_PACKET:
					byte[] data = (byte[]) message.messageData;
					onDataReceived(data);
                    break;
				default:
					ShareCircleClient.this.onServerMessageReceived(message);
					break;
			}
		}
	};

	/**
	 * Field initializers run in order, so clientEventsHandler must stay declared above this line,
	 * or null would be passed in.
	 */
	private ForestMessageClient messageClient = new ForestMessageClient(this.clientEventsHandler);
	/**
	 * Moves UNCONNECTED to CONNECTED when the session opens, then to JOINED or REJECTED on the
	 * join answer, back to CONNECTED on exit, and to UNCONNECTED on close.
	 */
	private volatile ClientStatus clientStatus = ClientStatus.UNCONNECTED;
	/**
	 * Both flags are cleared by connectToShareCircle and set only just before a close is started.
	 */
	private boolean disconnectByServer = false;
	private boolean disconnectByUser = false;

	protected abstract void onJoinRequestRejected();

	protected abstract void onJoinRequestAccepted();

	protected abstract void onKickedOff();

	protected abstract void onOtherClientExited(ClientInfo info);

	protected abstract void onOtherClientJoined(ClientInfo info);

	protected abstract void onDataReceived(byte[] data);

	protected void onServerMessageReceived(UserMessage message) {
	}

	protected abstract void onDisconnectedByServer();

	protected abstract void onDisconnectedByUser();

	protected abstract void onDisconnectedByException();

	/**
	 * While not connected, the message is dropped silently and no error reaches the caller.
	 */
	protected void sendClientMessage(UserMessage message) {
		if (messageClient.isConnected()) {
            Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " " + LogUtil.logClientMessageSend(message));
			messageClient.sendMessage(message);
		}
	}

	/**
	 * The status returns to CONNECTED rather than UNCONNECTED because the session stays open until
	 * its close completes.
	 */
	private void exitShareCircle() {
		UserMessage message = new UserMessage();
		message.messageType = ShareCircleClientMessageType.EXIT_SHARE_CIRCLE.intValue();
		message.messageData = myInfo;
		sendClientMessage(message);
		clientStatus = ClientStatus.CONNECTED;
	}

	private void registerClient() {
		UserMessage message = new UserMessage();
		message.messageType = ShareCircleClientMessageType.REGISTER_CLIENT.intValue();
		message.messageData = myInfo;
		sendClientMessage(message);
	}

	/**
	 * myInfo must not be null, since every session log line reads myInfo.ip. The fields are stored
	 * before connecting so that the event handler finds them.
	 */
	public void connectToShareCircle(final ShareCircleInfo shareCircleInfo, final ClientInfo myInfo, final Handler uiHandler, final OperationResult connectResult) {
        this.shareCircleInfo = shareCircleInfo;
        this.myInfo = myInfo;
        this.connectResult = connectResult;
		messageClient.connectToServer(shareCircleInfo.serverIP);
        disconnectByUser = false;
        disconnectByServer = false;
	}

	public void queryShareCircleInfo() {
		UserMessage message = new UserMessage();
		message.messageType = ShareCircleClientMessageType.QUERY_SHARE_CIRCLE_INFO.intValue();
		sendClientMessage(message);
	}

	public void reConnect(int maxRetryTimes) {
		messageClient.reconnect(maxRetryTimes);
	}

	/**
	 * The user flag is set first so that the close ends in onDisconnectedByUser. The exit notice
	 * goes out before closing, and the server also closes the session when it receives it.
	 */
	public void disconnect(boolean immediately) {
        this.disconnectByUser = true;
        exitShareCircle();
        messageClient.startClosing(immediately);
	}

	public ClientInfo getMyInfo() {
		// Returns a copy, so callers cannot alter the record this client registers with.
		return this.myInfo.getCopy();
	}

	/**
	 * The answer arrives as ACCEPT_JOIN or REJECT_JOIN and reaches onJoinRequestAccepted or
	 * onJoinRequestRejected.
	 */
	public void requestEnter() {
		UserMessage message = new UserMessage();
		message.messageType = ShareCircleClientMessageType.REQUEST_ENTER.intValue();
		message.messageData = myInfo;
		sendClientMessage(message);
	}

	/**
	 * The server sends this to every accepted client, the sender included.
	 */
	public void sendAutoDistributeData(byte[] data) {
		UserMessage message = new UserMessage();
		message.messageType = ShareCircleClientMessageType.AUTO_DISTRIBUTE_DATA.intValue();
		message.messageData = data;
		sendClientMessage(message);
	}

	/**
	 * Handled on the server by onClientRequestSynchronize.
	 */
	public void requestSynchronize() {
		UserMessage message = new UserMessage();
		message.messageType = ShareCircleClientMessageType.REQUEST_SYNCHRONIZE.intValue();
		sendClientMessage(message);
	}

	/**
	 * The server replies with one CLIENT_JOINED per accepted client, and each one reaches
	 * onOtherClientJoined.
	 */
	public void getAllClients() {
		UserMessage message = new UserMessage();
		message.messageType = ShareCircleClientMessageType.GET_ALL_CLIENTS.intValue();
		sendClientMessage(message);
	}

	/**
	 * Goes to the server only, which passes it to its own onDataReceived.
	 */
	public void sendData(byte[] data) {
		UserMessage message = new UserMessage();
		message.messageType = ShareCircleClientMessageType.DATA_PACKET.intValue();
		message.messageData = data;
        sendClientMessage(message);
    }

	/**
	 * The server forwards it to every accepted client except the sender.
	 */
	public void distributeDataToOthers(byte[] data) {
		UserMessage message = new UserMessage();
		message.messageType = ShareCircleClientMessageType.DISTRIBUTE_DATA_TO_OTHERS.intValue();
		message.messageData = data;
        sendClientMessage(message);
    }

	public ClientStatus getClientStatus() {
		return this.clientStatus;
    }

    public ShareCircleInfo getShareCircleInfo() {
        return this.shareCircleInfo;
    }
}
