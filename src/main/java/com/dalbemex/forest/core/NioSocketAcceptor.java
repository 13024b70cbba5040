/*
 * Listens on a TCP port with a non-blocking server channel and hands each accepted connection to
 * its own NioMessageProcessor on the shared thread executor. A start method records the session
 * events handler and a service mode, then bind opens the selector and channel and submits the
 * AcceptWorker, which loops on the selector. Closing happens in two phases: startClosing flags the
 * worker and asks each tracked processor to close, and the worker waits until the stop handler has
 * removed them all, then unbinds. The SocketAcceptorEvents callbacks run on the executor, not on
 * the caller's thread.
 */
package com.dalbemex.forest.core;

import com.dalbemex.forest.core.message.codec.DefaultMessageCodecHandler;
import com.dalbemex.forest.core.message.codec.MessageCodecHandler;
import com.dalbemex.forest.core.message.keepalive.DefaultServerKeepAliveHandler;
import com.dalbemex.forest.core.message.keepalive.KeepAliveHandler;
import com.dalbemex.forest.core.util.GlobalUtil;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NioSocketAcceptor {
	/**
	 * Chooses the arguments createNioProcessor passes; only MESSAGE_SERVER hands a keep-alive
	 * handler to the processor.
	 */
	private enum ServiceMode {
		FILE_SERVER, FILE_RECEIVER, MESSAGE_SERVER
	}

	private class AcceptWorker implements Runnable {
		/**
		 * Processors call this when they stop, which shrinks the set that the closing loop in run
		 * waits to see empty.
		 */
		private NioProcessor.StopHandler stopHandler = new NioProcessor.StopHandler() {
			@Override
			public void onStopped(NioProcessor nioProcessor) {
				processors.remove(nioProcessor);
			}
		};
		/**
		 * A concurrent set, because the stop handler can remove entries while startClosing
		 * iterates them.
		 */
		private final Set<NioProcessor> processors = ConcurrentHashMap.newKeySet();
		private volatile boolean isClosing = false;
		/**
		 * Starts true so that isClosed reports a closed acceptor before any bind has run.
		 */
		private volatile boolean isStopped = true;

		public AcceptWorker() {

		}

		public boolean isStopped() {
			return isStopped;
		}

		public void run() {
			// Resets the state so the same worker instance can be submitted again by a later bind.
			processors.clear();
			isClosing = false;
			isStopped = false;
			System.out.println(Thread.currentThread().getId()
					+ " SocketAcceptor started.");
			GlobalUtil.threadExecutor().execute(new Runnable() {
				@Override
				public void run() {
					acceptorHandler.onStarted();
				}
			});

			Thread.currentThread().setName("AcceptWorker");
			while (true) {
				try {
					do {
						// While closing, the selector is no longer polled, so no new connections
						// are taken; the loop checks every 100 ms until every processor has
						// stopped.
						if (isClosing) {
							if (processors.size() == 0) {
								break;
							} else {
								Thread.sleep(100);
							}
						} else if (selector.select(1000) != 0) {
							Set<SelectionKey> keys = selector.selectedKeys();
							Iterator<SelectionKey> keyIter = keys.iterator();
							while (keyIter.hasNext()) {
								SelectionKey key = keyIter.next();
								if (key.isAcceptable()) {
									ServerSocketChannel serverChannel = (ServerSocketChannel) key
											.channel();
									SocketChannel sessionSocketChannel = serverChannel
											.accept();
									// On a non-blocking channel, accept returns null when no
									// connection is pending, so the key is dropped and the next
									// one is tried.
									if (sessionSocketChannel == null) {
										keyIter.remove();
										continue;
									}

									sessionSocketChannel.configureBlocking(false);
									// Each session gets its own selector registered for reads; the
									// processor receives it through the key.
									Selector selectorSession = Selector.open();
									SelectionKey selectionKey = sessionSocketChannel
												.register(selectorSession,
														SelectionKey.OP_READ);

									NioProcessor nioProcessor = createNioProcessor(
													sessionSocketChannel,
													selectionKey, stopHandler);
									// The result is null only if serviceMode matches no case, and
									// then the accepted channel is not tracked.
									if (nioProcessor != null) {
										processors.add(nioProcessor);
										GlobalUtil.threadExecutor().execute(
												nioProcessor);
									}
								}
								
								// The selector never removes keys from the selected set itself, so
								// without this the same key would be handled again on the next
								// select.
								keyIter.remove();
							}
						}
					} while (true);
				} catch (Throwable e) {
					// Any throwable is printed and the outer loop restarts the inner one, so a
					// failed accept does not end the worker; only the closing break leads out.
					e.printStackTrace(System.err);
					continue;
				}

				break;
			}

			try {
				unbind();
				// Leftover processors are reported as an error, but the finally block still marks
				// the acceptor stopped and fires onStopped.
				if (processors.size() > 0) {
					throw new Exception("Error! " + processors.size()
							+ " IoProcessors are still running while closing SocketAcceptor.");
				}
			} catch (Exception e) {
				e.printStackTrace(System.err);
			} finally {
				isClosing = false;
				isStopped = true;
				System.out.println(Thread.currentThread().getId()
						+ " SocketAcceptor stopped.");
				GlobalUtil.threadExecutor().execute(new Runnable() {
					@Override
					public void run() {
						acceptorHandler.onStopped();
					}
				});
			}
		}

		public void startClosing() {
			isClosing = true;
			// Each running session closes once its queued messages are written.
			for (NioProcessor processor : processors) {
				processor.startClosing();
			}
		}
	}

	private volatile ServiceMode serviceMode;
	private NioSessionEvents ioSessionEventsHandler;
	private SocketAcceptorEvents acceptorHandler;
	private final Object bindLock = new Object();
	private volatile Selector selector;
	private ServerSocketChannel serverSocketChannel;
	private KeepAliveHandler keepAliveHandler = null;
	private MessageCodecHandler messageCodecHandler = null;
	private AcceptWorker acceptWorker = null;

	public NioSocketAcceptor(SocketAcceptorEvents acceptorHandler) {
		acceptWorker = new AcceptWorker();
		this.acceptorHandler = acceptorHandler;
	}

	/**
	 * Failures are not rethrown: they are printed, the partly opened channel and selector are
	 * closed, and onStartFailed is sent to the handler. bindLock keeps this from interleaving with
	 * unbind.
	 */
	private void bind(int port) throws Exception {
		synchronized (bindLock) {
			serverSocketChannel = ServerSocketChannel.open();

			try {
				selector = Selector.open();
				serverSocketChannel.configureBlocking(false);
				serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
				ServerSocket serverSocket = serverSocketChannel.socket();
				// Address reuse must be set before the bind to take effect; the backlog is 50
				// pending connections.
				serverSocket.setReuseAddress(true);
				System.out.println("Server socket receive buffer size: "
						+ serverSocket.getReceiveBufferSize());
				serverSocket.bind(new InetSocketAddress(port), 50);
				GlobalUtil.threadExecutor().execute(acceptWorker);
			} catch (Exception e) {
				e.printStackTrace(System.err);
				unbind();

				GlobalUtil.threadExecutor().execute(new Runnable() {
					@Override
					public void run() {
						acceptorHandler.onStartFailed();
					}
				});
			}
		}
	}

	private NioProcessor createNioProcessor(SocketChannel sessionSocketChannel,
			SelectionKey selectionKey, NioProcessor.StopHandler stopHandler) {

		NioProcessor nioProcessor = null;
		// The default codec keeps the state of a message split across reads, so each session gets
		// its own unless one was set. Processors read the field when they are created.
		MessageCodecHandler messageCodecHandler = this.messageCodecHandler == null
				? new DefaultMessageCodecHandler() : this.messageCodecHandler;
		// FILE_SERVER and FILE_RECEIVER build identical processors with no keep-alive handler.
		switch (serviceMode) {
		case FILE_SERVER:
			nioProcessor = new NioMessageProcessor(sessionSocketChannel, selectionKey,
					this.ioSessionEventsHandler, stopHandler, null, messageCodecHandler);
			break;
		case FILE_RECEIVER:
			nioProcessor = new NioMessageProcessor(sessionSocketChannel,
					selectionKey, this.ioSessionEventsHandler, stopHandler, null, messageCodecHandler);
			break;
		case MESSAGE_SERVER:
			nioProcessor = new NioMessageProcessor(sessionSocketChannel,
					selectionKey, this.ioSessionEventsHandler, stopHandler,
					keepAliveHandler, messageCodecHandler);
			break;
		}
		return nioProcessor;
	}

	private void unbind() throws Exception {
		synchronized (bindLock) {
			close();
			selector.close();
		}
	}

	/**
	 * Cancelling the accept key before closing the channel detaches it from the selector.
	 */
	protected void close() throws Exception {
		SelectionKey key = serverSocketChannel.keyFor(selector);
		if (key != null) {
			key.cancel();
		}
		serverSocketChannel.close();
	}

	/**
	 * False from the start of run until the worker has finished unbinding, so it stays false while
	 * closing is in progress.
	 */
	public boolean isClosed() {
		return this.acceptWorker.isStopped();
	}

	public void setKeepAliveHandler(KeepAliveHandler keepAliveHandler) {
		this.keepAliveHandler = keepAliveHandler;
	}

	public void setMessageCodecHandler(MessageCodecHandler messageCodecHandler) {
		this.messageCodecHandler = messageCodecHandler;
	}
	
	/**
	 * Sets the request timeout of the keep-alive handler.
	 */
	public void setSessionTimeout(int sessionTimeout){
		// Needs a keep-alive handler, set through setKeepAliveHandler or created by an earlier
		// startAsMessageServer.
		keepAliveHandler.setRequestTimeout(sessionTimeout);
	}

	public void startAsFileReceiver(int port,
			NioSessionEvents ioSessionEventsHandler) throws Exception {
		if (ioSessionEventsHandler == null) {
			throw new RuntimeException(
					"IoSessionEventsHandler instance is not set. Cannot bind.");
		}

		this.ioSessionEventsHandler = ioSessionEventsHandler;
		this.serviceMode = ServiceMode.FILE_RECEIVER;
		bind(port);
	}

	public void startAsFileServer(int port,
			NioSessionEvents ioSessionEventsHandler) throws Exception {
		if (ioSessionEventsHandler == null) {
			throw new RuntimeException(
					"IoSessionEventsHandler instance is not set. Cannot bind.");
		}

		this.ioSessionEventsHandler = ioSessionEventsHandler;
		this.serviceMode = ServiceMode.FILE_SERVER;
		bind(port);
	}

	public void startAsMessageServer(int port,
			NioSessionEvents ioSessionEventsHandler) throws Exception {
		if (ioSessionEventsHandler == null) {
			throw new RuntimeException(
					"IoSessionEventsHandler instance is not set. Cannot bind.");
		}
		// A handler set earlier is kept; the default server handler is created only when none
		// exists.
		if (this.keepAliveHandler == null) {
			this.keepAliveHandler = new DefaultServerKeepAliveHandler();
		}

		this.ioSessionEventsHandler = ioSessionEventsHandler;
		this.serviceMode = ServiceMode.MESSAGE_SERVER;
		bind(port);
	}

	public void startClosing() {
		this.acceptWorker.startClosing();
	}
}
