/*
 * Keeps one client connection to a message server and passes user messages both ways.
 * connectToServer and reconnect run the connector on a pooled thread and turn a throw into
 * onConnectFailed. The session events set clientSession on open and clear it on close, and
 * sendMessage, disconnect and startClosing act only while it is set. Incoming USER_MESSAGE
 * payloads get their session attached before reaching the user's handler.
 */
package com.dalbemex.forest.core.helper;

import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.NioSessionEvents;
import com.dalbemex.forest.core.NioSocketConnector;
import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageConsts;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;
import com.dalbemex.forest.core.util.GlobalUtil;

public class ForestMessageClient {
	private NioSessionEvents ioHandler;
	private ForestMessageClientEvents clientEventsHandler;
	private NioSocketConnector socketConnector;
	private NioSession clientSession;
	private String serverIp;
	private int serverPort;

	public ForestMessageClient(ForestMessageClientEvents clientEvents) {
		// The anonymous handler field is initialised before the constructor body runs, so
		// ioHandler is not null here.
		this.ioHandler = this.NioSesionEventHandler;
		this.clientEventsHandler = clientEvents;
		this.socketConnector = new NioSocketConnector();
		this.clientSession = null;
	}

	/**
	 * Uses the address stored by connectToServer, so reconnect retries the last target.
	 */
	private void connect() throws Exception {
		this.socketConnector.startAsMessageClient(this.serverIp,
				this.serverPort, this.ioHandler);
	}

	public void connectToServer(String serverIp) {
		this.connectToServer(serverIp, CoreMessageConsts.DEFAULT_MESSAGE_SERVER_PORT);
	}

	public void connectToServer(String serverIp, int serverPort) {
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		// Connecting runs off the caller's thread; a throw from the connector becomes
		// onConnectFailed.
		GlobalUtil.threadExecutor().execute(new Runnable() {

			@Override
			public void run() {
				try {
					connect();
				} catch (Exception e) {
					e.printStackTrace(System.err);
					clientEventsHandler.onConnectFailed();
				}

			}
		});

	}

	public void disconnect() {
		if (this.clientSession != null) {
			this.clientSession.startClosing(true);
		}
	}

	/**
	 * True from onSessionOpened until onSessionClosed, not from the moment connect returns.
	 */
	public boolean isConnected() {
		return (this.clientSession != null);
	}

	public void reconnect(final int maxAttempt) {
		// Does nothing while a session is open.
		if (this.clientSession == null) {
			GlobalUtil.threadExecutor().execute(new Runnable() {

				@Override
				public void run() {
					int connAttempt = 0;
					// Tries up to maxAttempt times with a 3-second pause after each failure. A
					// success breaks out before the count is raised, so with maxAttempt 3 and
					// success on the third try connAttempt stays 2 and no failure is reported; a
					// maxAttempt of 0 or less reports failure at once without trying.
					while (connAttempt < maxAttempt) {
						try {
							connect();
							break;
						} catch (Exception e) {
							e.printStackTrace(System.err);
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e1) {
								e1.printStackTrace(System.err);
							}
						}
						connAttempt++;
					}
					// Every try failed; clientSession is set later, on the processor's thread.
					if (connAttempt >= maxAttempt) {
						clientEventsHandler.onConnectFailed();
					}
				}
			});
		}
	}

	/**
	 * Sends nothing while no session is open.
	 */
	public void sendMessage(UserMessage messageObject) {
		if (this.clientSession != null) {
			this.clientSession.sendMessage(CoreMessageType.USER_MESSAGE,
					messageObject);
		}
	}

	public void startClosing(boolean immediate) {
		if (this.clientSession != null) {
			this.clientSession.startClosing(immediate);
		}
	}

	private NioSessionEvents NioSesionEventHandler = new NioSessionEvents() {
		@Override
		public void onExceptionCaught(NioSession session,
				Throwable cause) {
			System.err.println(Thread.currentThread().getId()
					+ " Exception caught on session " + session.toString()
					+ ". " + cause.toString());
			cause.printStackTrace(System.err);
		}

		@Override
		public void onMessageReceived(NioSession session,
				CoreMessage fromMsg) {
			// Other message types are ignored; the session is attached so the user's handler can
			// reply on it.
			if (fromMsg.getType().equals(CoreMessageType.USER_MESSAGE)) {
				UserMessage messageObject = (UserMessage) fromMsg
						.getMessageData();
				messageObject.session = session;
				clientEventsHandler.onMessageReceived(messageObject);
			}

		}

		@Override
		public void onSessionClosed(NioSession session) {
			clientSession = null;
			clientEventsHandler.onSessionClosed(session);

		}

		@Override
		public void onSessionOpened(NioSession session) {
			clientSession = session;
			clientEventsHandler.onSessionOpened(session);

		}

	};
}
