/*
 * Runs a message server: an acceptor takes client sessions and a background MessageWorker hands
 * their user messages to the user's handler one at a time. Session threads only attach the session
 * to each message and queue it. The worker is started when the acceptor reports onStarted and
 * polls the queue until the acceptor is closed. isClosed needs both the acceptor closed and the
 * worker stopped.
 */
package com.dalbemex.forest.core.helper;

import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.NioSessionEvents;
import com.dalbemex.forest.core.NioSocketAcceptor;
import com.dalbemex.forest.core.SocketAcceptorEvents;
import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageConsts;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;
import com.dalbemex.forest.core.util.GlobalUtil;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ForestMessageServer {
	private ForestMessageServerEvents serverEventsHandler;
	private NioSessionEvents sessionEventsHandler;
	private MessageWorker messageWorker;
	private SocketAcceptorEvents socketAcceptorHandler;
	private NioSocketAcceptor socketAcceptor;

	public ForestMessageServer(ForestMessageServerEvents serverEventsHandler) {
		this.serverEventsHandler = serverEventsHandler;
		this.sessionEventsHandler = this.nioSessionEventHandler;
		this.socketAcceptorHandler = new SocketAcceptorEvents() {
			@Override
			public void onStartFailed() {
				serverEventsHandler.onServerStartFailed();
			}

			@Override
			public void onStarted() {
				// Reads the messageWorker field when called; it is assigned just below, after the
				// acceptor is built.
				messageWorker.start();
				serverEventsHandler.onServerStarted();
			}

			@Override
			public void onStopped() {
				serverEventsHandler.onServerStoped();
			}
		};
		this.socketAcceptor = new NioSocketAcceptor(this.socketAcceptorHandler);
		this.messageWorker = new MessageWorker();
	}

	/**
	 * 检测当前消息中心是否已经安全关闭。只有在当前消息中心结束之后，此函数将返回true
	 * 
	 * @return 消息中心是否已经安全关闭
	 */
	public boolean isClosed() {
		// The worker starts out stopped, so before any start this depends only on the acceptor.
		return (this.socketAcceptor.isClosed() && this.messageWorker.isStopped());
	}

	/**
	 * 开始关闭消息中心。关闭的连接将触发onSessionClosed事件函数，
	 * 关闭完成之后，触发onServerStoped.
	 */
	public void startClosing() {
		this.socketAcceptor.startClosing();
	}

	/**
	 * 使用默认的监听端口和默认的最长空闲时间开启消息中心。
	 */
	public void startServer() {
		// Default port, and the default session timeout in seconds.
		this.startServer(CoreMessageConsts.DEFAULT_MESSAGE_SERVER_PORT,
				CoreMessageConsts.DEFAULT_SESSION_TIMEOUT_TIME);
	}

	/**
	 * 启用请启动一个消息中心。
	 * 
	 * @param listenPort
	 *            需要监听的端口。
	 * @param sessionTimeout
	 *            最大的session空闲时间。
	 */
	public void startServer(int listenPort, int sessionTimeout) {
		// Messages left over from a previous run are discarded before sessions can queue new ones.
		this.messageWorker.messageQueue.clear();
		try {
			this.socketAcceptor.startAsMessageServer(listenPort,
					this.sessionEventsHandler);
			// The timeout is set after the acceptor starts; if starting throws, it is not set and
			// onServerStartFailed is reported.
			this.socketAcceptor.setSessionTimeout(sessionTimeout);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			this.serverEventsHandler.onServerStartFailed();
		}
	}

	// 消息工作者，在后台线程中分发收到的用户消息
	private class MessageWorker implements Runnable {
		/**
		 * Thread-safe queue: session threads add, the worker thread polls.
		 */
		private final Queue<UserMessage> messageQueue;
		/**
		 * volatile so isClosed on another thread sees the worker's latest state; true until run
		 * begins and again once it ends.
		 */
		private volatile boolean isStopped;

		public MessageWorker() {
			this.messageQueue = new ConcurrentLinkedQueue<UserMessage>();
			this.isStopped = true;
		}

		/**
		 * Casts to UserMessage; the only caller passes one.
		 */
		public void addMessage(Object message) {
			this.messageQueue.add((UserMessage) message);
		}

		public boolean isStopped() {
			return this.isStopped;
		}

		@Override
		public void run() {
			System.out.println(Thread.currentThread().getId()
					+ " MessageWorker started.");
			this.isStopped = false;
			try {
				// The loop ends once the acceptor is closed; messages still queued then are not
				// delivered.
				while (!socketAcceptor.isClosed()) {
					if (!this.messageQueue.isEmpty()) {
						UserMessage messageReceived = this.messageQueue.poll();
						if (messageReceived != null) {
							serverEventsHandler
									.onMessageReceived(messageReceived);
						}
					} else {
						// Sleeps 50 ms when the queue is empty, so a new message can wait up to
						// about that long before delivery.
						Thread.sleep(50);
					}
				}
			} catch (Exception e) {
				// A throw from the user's handler, or an interrupted sleep, closes the whole
				// server.
				socketAcceptor.startClosing();
				e.printStackTrace(System.err);
			}
			this.isStopped = true;
			System.out.println(Thread.currentThread().getId()
					+ " MessageWorker stopped.");
		}

		public void start() {
			GlobalUtil.threadExecutor().execute(this);
		}

	}

	private NioSessionEvents nioSessionEventHandler = new NioSessionEvents() {
		public void onSessionOpened(NioSession session) {
			serverEventsHandler.onSessionOpened(session);
		}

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
			// Only USER_MESSAGE payloads are queued; the session is attached so the handler can
			// reply on it.
			if (fromMsg.getType().equals(CoreMessageType.USER_MESSAGE)) {
				UserMessage messageObject = (UserMessage) fromMsg
						.getMessageData();
				messageObject.session = session;
				messageWorker.addMessage(messageObject);
			}
		}

		public void onSessionClosed(NioSession session) {
			serverEventsHandler.onSessionClosed(session);
		}

	};
}
