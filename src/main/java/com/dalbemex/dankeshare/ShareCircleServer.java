/*
 * Host side of a share circle, built on a ForestMessageServer. A connecting session first sends
 * REGISTER_CLIENT, which links its ClientInfo and session in two maps. A REQUEST_ENTER then goes
 * through admission: the host's own info is accepted at once, a full circle rejects, and otherwise
 * onClientRequestEnter decides. The accepted list drives the data fan-out and the exit notices.
 * Closing a session removes its mappings. destroyServer tells each client, closes the sessions and
 * then the server, and onServerStopped clears all state.
 */
package com.dalbemex.dankeshare;

import android.util.Log;

import com.dalbemex.dankeshare.data.ClientInfo;
import com.dalbemex.dankeshare.data.ShareCircleInfo;
import com.dalbemex.dankeshare.data.enums.ShareCircleClientMessageType;
import com.dalbemex.dankeshare.data.enums.ShareCircleServerMessageType;
import com.dalbemex.dankeshare.util.LogUtil;
import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.helper.ForestMessageServer;
import com.dalbemex.forest.core.helper.ForestMessageServerEvents;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ShareCircleServer {
	protected volatile ShareCircleInfo shareCircleInfo;
	/**
	 * The host's own client record; a client whose info equals it is admitted without capacity
	 * checks.
	 */
	protected volatile ClientInfo myInfo;

	private volatile OperationResult startServerResult;

	private volatile ForestMessageServer messageServer = null;
	/**
	 * True from destroyServer until onServerStopped. While it is set, session closes send no exit
	 * notices and leave clientSessionMap untouched.
	 */
	private volatile boolean isDestroyingServer = false;

	private ForestMessageServerEvents serverEventsHandler = new ForestMessageServerEvents() {
		@Override
		public void onServerStarted() {
            // startServer takes a null result, as its failure branch shows.
            if (ShareCircleServer.this.startServerResult != null) {
                ShareCircleServer.this.startServerResult.onSucceed();
            }
		}

		@Override
		public void onServerStartFailed() {
            if (ShareCircleServer.this.startServerResult != null) {
                ShareCircleServer.this.startServerResult.onFailed();
            }
		}

		@Override
		public void onServerStoped() {
            ShareCircleServer.this.onServerStopped();
		}

		@Override
		public void onSessionOpened(NioSession session) {
			Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " IoSession opened on server.");
		}

		@Override
		public void onSessionClosed(NioSession session) {
			// Only sessions that sent REGISTER_CLIENT have an entry in allClients.
			if (allClients.containsKey(session)) {
				ClientInfo info = allClients.get(session);
				Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " IoSession of " + info.ip + "(" + info.name + ") closed on server.");
                if (!ShareCircleServer.this.isDestroyingServer && ShareCircleServer.this.acceptedClients.contains(info)) {
                    ShareCircleServer.this.onAcceptedClientExited(info);
                }
            } else {
				Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " No client information found on session " + session.toString() + ". Session closed.");
			}
            // The mappings are dropped only after the exit notice, because onAcceptedClientExited
            // still looks up sessions in clientSessionMap.
            ShareCircleServer.this.onClientSessionClosed(session);
		}

		@Override
		public void onMessageReceived(UserMessage message) {
			ClientInfo info;
			NioSession session = message.session;
			ShareCircleClientMessageType type = ShareCircleClientMessageType.parseFromInt(message.messageType);
			// Registration is mapped before the switch, because sendServerMessage only writes to
			// sessions found in allClients; without it, ACCEPT_REGISTER would be dropped.
			if (type.equals(ShareCircleClientMessageType.REGISTER_CLIENT)) {
				info = (ClientInfo) message.messageData;
                // A client that registers again on a new session, the old one not yet seen closed,
                // is kept on the new one.
                if (!session.equals(ShareCircleServer.this.clientSessionMap.get(info))) {
                    ShareCircleServer.this.clientSessionMap.put(info, session);
                    ShareCircleServer.this.allClients.put(session, info);
                }
            } else {
                // For a session that never registered, info is null.
                info = ShareCircleServer.this.allClients.get(session);
            }

            Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " " + LogUtil.logClientMessageReceived(message, info));

            switch (type) {
				case REGISTER_CLIENT:
					UserMessage acceptMessage = new UserMessage();
					acceptMessage.messageType = ShareCircleServerMessageType.ACCEPT_REGISTER.intValue();
					ShareCircleServer.this.sendServerMessage(session, acceptMessage);
					break;
				case QUERY_SHARE_CIRCLE_INFO:
					ShareCircleServer.this.returnShareCircleInfo(info);
					break;
				case REQUEST_ENTER:
					// The host's own client skips both the capacity check and
					// onClientRequestEnter.
					if (info.equals(ShareCircleServer.this.myInfo)) {
                        ShareCircleServer.this.acceptClient(info);
                    } else if (ShareCircleServer.this.shareCircleInfo.isFull()) {
                        ShareCircleServer.this.rejectClient(info);
                    } else {
                        ShareCircleServer.this.onClientRequestEnter(info);
                    }
					break;
				case REQUEST_SYNCHRONIZE:
                    ShareCircleServer.this.onClientRequestSynchronize(info);
					break;
				case EXIT_SHARE_CIRCLE:
					// Closing is all that happens here; the cleanup runs when onSessionClosed
					// fires for this session.
					message.session.startClosing(true);
					break;
				case GET_ALL_CLIENTS:
                    ShareCircleServer.this.informAllAcceptedClients(info);
					break;
				case AUTO_DISTRIBUTE_DATA:
					// Goes to every accepted client, the sender included.
					byte[] msgWithKey = (byte[])message.messageData;
                    ShareCircleServer.this.distributeDataToAllClients(msgWithKey);
					break;
				case DISTRIBUTE_DATA_TO_OTHERS:
					byte[] data = (byte[])message.messageData;
                    ShareCircleServer.this.distributeDataToOthers(data, info);
					break;
				case DATA_PACKET:
					byte[] receivedData = (byte[])message.messageData;
					onDataReceived(info, receivedData);
					// falls through to onClientMessageReceived
				default:
					ShareCircleServer.this.onClientMessageReceived(message);
					break;
			}
		}
	};

	/**
	 * Maps each registered client to its session; it is the reverse of allClients.
	 */
	private volatile Map<ClientInfo, NioSession> clientSessionMap = new HashMap<ClientInfo, NioSession>();
	/**
	 * Maps each registered session to its client; sendServerMessage uses it to decide whether a
	 * session may be written to.
	 */
	private volatile Map<NioSession, ClientInfo> allClients = new HashMap<NioSession, ClientInfo>();
	/**
	 * A copy-on-write list, so the loops here iterate over a snapshot even if a client is added or
	 * removed meanwhile.
	 */
	private volatile List<ClientInfo> acceptedClients = new CopyOnWriteArrayList<ClientInfo>();

	public ShareCircleServer() {
		// serverEventsHandler is a field initializer, so it is already set before this constructor
		// body runs.
		this.messageServer = new ForestMessageServer(this.serverEventsHandler);
	}

	protected void onClientMessageReceived(UserMessage message) {
	}

	/**
	 * By default every request that is not full is accepted; an override may instead call
	 * acceptClient or rejectClient later.
	 */
	protected void onClientRequestEnter(ClientInfo info) {
        acceptClient(info);
    }

	/**
	 * A client with no mapped session is ignored.
	 */
	public void sendDataToClient(ClientInfo info, byte[] data) {
		UserMessage message = new UserMessage();
		NioSession session = clientSessionMap.get(info);
		if (session != null) {
			message.messageType = ShareCircleServerMessageType.DATA_PACKET.intValue();
			message.messageData = data;
            sendServerMessage(session, message);
		}
	}

	protected abstract void onClientRequestSynchronize(ClientInfo info);

	protected abstract void onDataReceived(ClientInfo info, byte[] data);

	protected void onServerStopped() {
        this.isDestroyingServer = false;
        clearData();
    }

	/**
	 * remove(key, value) drops the mapping only if it still points at this session. A client that
	 * re-registered on a new session keeps its new link when the old session closes.
	 */
	private void onClientSessionClosed(NioSession session) {
        ClientInfo info = this.allClients.remove(session);
        // A client that was never accepted is forgotten too, so that it can register again.
        if (info != null && !this.isDestroyingServer) {
            this.clientSessionMap.remove(info, session);
        }
    }

	/**
	 * If info is null or unmapped, the session is null and sendServerMessage drops the reply.
	 */
	private void returnShareCircleInfo(ClientInfo info) {
		NioSession session = this.clientSessionMap.get(info);
		UserMessage message = new UserMessage();
		message.messageType = ShareCircleServerMessageType.RETURN_SHARE_CIRCLE_INFO.intValue();
		message.messageData = this.shareCircleInfo;
		sendServerMessage(session, message);
	}

	/**
	 * Removes the client, updates the count, then sends CLIENT_EXITED to each remaining accepted
	 * client that has a session. Only after that is the client's own mapping removed.
	 */
	protected void onAcceptedClientExited(ClientInfo info) {
        this.acceptedClients.remove(info);
        // The count lives in shareCircleInfo, so RETURN_SHARE_CIRCLE_INFO reports it to clients.
        this.shareCircleInfo.acceptedClients = this.acceptedClients.size();
		NioSession session;
		UserMessage msg = new UserMessage();
        for (ClientInfo other : this.acceptedClients) {
            session = this.clientSessionMap.get(other);
            if (session != null) {
				msg.messageType = ShareCircleServerMessageType.CLIENT_EXITED.intValue();
				msg.messageData = info;
				sendServerMessage(session, msg);
			}
		}
        this.clientSessionMap.remove(info);
    }

	protected void clearData() {
		this.clientSessionMap.clear();
		this.allClients.clear();
		this.acceptedClients.clear();
    }

	/**
	 * KICK_OFF is queued before the session starts closing; the cleanup then runs in
	 * onSessionClosed. For an unknown client, nothing is sent or closed.
	 */
	public void kickOffClient(ClientInfo info) {
		NioSession session = this.clientSessionMap.get(info);
		UserMessage message = new UserMessage();
		message.messageType = ShareCircleServerMessageType.KICK_OFF.intValue();
		message.messageData = info;
		sendServerMessage(session, message);
		if (session != null) {
			session.startClosing(true);
		}
	}

	/**
	 * The client is added and counted even when it has no session. Calling this twice for one
	 * client adds it twice, so the count rises by two.
	 */
	public void acceptClient(ClientInfo info) {
		NioSession session;
		UserMessage message = new UserMessage();
		session = this.clientSessionMap.get(info);
		if (session != null) {
			message.messageType = ShareCircleServerMessageType.ACCEPT_JOIN.intValue();
			sendServerMessage(session, message);
		}
        this.acceptedClients.add(info);
        this.shareCircleInfo.acceptedClients = this.acceptedClients.size();
        Log.d(LogUtil.LOG_TAG, "Accept client " + info.ip);
    }

	/**
	 * The client stays registered and connected after rejection; only the REJECT_JOIN answer is
	 * sent.
	 */
	public void rejectClient(ClientInfo info) {
		NioSession session = this.clientSessionMap.get(info);
		UserMessage message = new UserMessage();
		message.messageType = ShareCircleServerMessageType.REJECT_JOIN.intValue();
        sendServerMessage(session, message);
        Log.d(LogUtil.LOG_TAG, "Reject client " + info.ip);
    }

	/**
	 * Answers GET_ALL_CLIENTS with one CLIENT_JOINED per accepted client, the receiver itself
	 * included if it is accepted.
	 */
	public void informAllAcceptedClients(ClientInfo receiver) {
		NioSession session;
		UserMessage msg;
		session = this.clientSessionMap.get(receiver);
		if (session != null) {
            for (ClientInfo other : this.acceptedClients) {
                // One message each, as the queued messages are encoded only when written.
                msg = new UserMessage();
                msg.messageType = ShareCircleServerMessageType.CLIENT_JOINED.intValue();
                msg.messageData = other;
                sendServerMessage(session, msg);
			}
		}
	}

	/**
	 * One message object is reused for every session, since the type and data are the same for all
	 * of them.
	 */
	public void distributeDataToAllClients(byte[] msgWithKey) {
		NioSession session;
		UserMessage msg = new UserMessage();
        for (ClientInfo other : this.acceptedClients) {
            session = this.clientSessionMap.get(other);
			if (session != null) {
				msg.messageType = ShareCircleServerMessageType.DATA_PACKET.intValue();
				msg.messageData = msgWithKey;
                sendServerMessage(session, msg);
			}
		}
	}

	public void distributeDataToOthers(byte[] data, ClientInfo sender) {
		NioSession session;
		UserMessage msg = new UserMessage();
        for (ClientInfo other : this.acceptedClients) {
            if (!other.equals(sender)) {
                session = this.clientSessionMap.get(other);
				if (session != null) {
					msg.messageType = ShareCircleServerMessageType.DATA_PACKET.intValue();
					msg.messageData = data;
                    sendServerMessage(session, msg);
				}
			}
		}
	}

	/**
	 * A session that is null, unregistered or mapped to no info is skipped silently, so no caller
	 * gets an error for an unknown target.
	 */
	protected void sendServerMessage(NioSession session, UserMessage message) {
		if (this.allClients.containsKey(session)) {
            ClientInfo info = this.allClients.get(session);
            if (info != null) {
				Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " " + LogUtil.logServerMessageSend(message, info));
				session.sendMessage(CoreMessageType.USER_MESSAGE, message);
            }
        }
    }

	/**
	 * Starts only when the message server is closed; otherwise it fails at once. On the normal
	 * path, the result arrives later through onServerStarted or onServerStartFailed.
	 * startServerResult may be null.
	 */
	public void startServer(final ShareCircleInfo shareCircleInfo, final ClientInfo myInfo, final int maxClients, final OperationResult startServerResult) {
		if (this.messageServer.isClosed()) {
            this.myInfo = myInfo;
            Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " Server IP: " + this.myInfo.ip);
            this.shareCircleInfo = shareCircleInfo;
            this.shareCircleInfo.maxClients = maxClients;
            Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " ShareCircleServer IP: " + this.shareCircleInfo.serverIP);
            this.startServerResult = startServerResult;
            this.messageServer.startServer();
		} else {
			Log.d(LogUtil.LOG_TAG, "ShareCircleServer not stopped.");
			if (startServerResult != null) {
				startServerResult.onFailed();
			}
		}
	}

	/**
	 * The flag is set first, so the session closes that follow trigger no exit notices to clients
	 * that are leaving anyway. Each client gets SERVER_EXITED, which makes its close end in
	 * onDisconnectedByServer. The maps are cleared later in onServerStopped.
	 */
	public void destroyServer() {
		Log.d(LogUtil.LOG_TAG, "Start closing ShareCircleServer...");
        this.isDestroyingServer = true;

		UserMessage msg = new UserMessage();
        for (NioSession session : this.clientSessionMap.values()) {
            if (session != null) {
				msg.messageType = ShareCircleServerMessageType.SERVER_EXITED.intValue();
                sendServerMessage(session, msg);
                session.startClosing(true);
			}
		}
        this.messageServer.startClosing();
    }

	/**
	 * Returns a new list, so callers cannot change the accepted list through it.
	 */
	public List<ClientInfo> getAllAcceptedClients() {
        List<ClientInfo> clientList = new ArrayList<ClientInfo>();
        for (ClientInfo client : this.acceptedClients) {
            clientList.add(client);
        }
        return clientList;
    }

	public ClientInfo getMyInfo() {
		return this.myInfo.getCopy();
    }

    /**
     * True between destroyServer and onServerStopped.
     */
    public boolean isClosing() {
        return this.isDestroyingServer;
	}

    public boolean isStopped() {
        return this.messageServer.isClosed();
    }
}
