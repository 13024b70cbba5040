/*
 * Opens one client TCP connection at a time and runs it through a NioMessageProcessor on a private
 * cached thread pool. Each start method checks the events handler and that no processor is
 * running, and fills in a default codec, plus a default keep-alive handler for the message client.
 * It then calls connect, which waits for the connection and returns a fresh selector; the socket
 * is registered on that selector for the processor. When the processor stops, the stop handler
 * clears nioProcessor so that another start is allowed.
 */
package com.dalbemex.forest.core;

import com.dalbemex.forest.core.message.codec.DefaultMessageCodecHandler;
import com.dalbemex.forest.core.message.codec.MessageCodecHandler;
import com.dalbemex.forest.core.message.keepalive.DefaultClientKeepAliveHandler;
import com.dalbemex.forest.core.message.keepalive.KeepAliveHandler;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NioSocketConnector {
	private Executor executor = null;
	private KeepAliveHandler keepAliveHandler = null;
	private MessageCodecHandler messageCodecHandler = null;
	/**
	 * Non-null while a session runs, and the start methods refuse to start again in that case.
	 */
	private NioProcessor nioProcessor = null;
	private SocketChannel socketChannel = null;
	private NioProcessor.StopHandler stopHandler = new NioProcessor.StopHandler() {
		@Override
		public void onStopped(NioProcessor nioProcessor) {
			NioSocketConnector.this.nioProcessor = null;
		}
	};

	public NioSocketConnector() {
		executor = Executors.newCachedThreadPool();
	}

	/**
	 * Returns null when the selected key is not connectable or no connection is pending; otherwise
	 * it returns a new, empty selector for the session.
	 */
	private Selector connect(String ipAddress, int port) throws Exception {
		socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
		
		System.out.println("Client socket receive buffer size: "+ socketChannel.socket().getReceiveBufferSize());
		
		Selector selector = Selector.open();
		
		SelectionKey key = socketChannel.register(selector, SelectionKey.OP_CONNECT);
		
		socketChannel.connect(new InetSocketAddress(ipAddress, port));
		Selector selectorSession = null;
		try {
			// Blocks with no timeout until the connect attempt becomes ready.
			selector.select();
			if (selector.selectedKeys().size() > 0) {
				if (key.isConnectable()) {
					if (socketChannel.isConnectionPending()) {
						// Throws if the connection was refused or failed, and the finally block
						// still closes the connect selector.
						socketChannel.finishConnect();
						selectorSession = Selector.open();
					}
				}
			}
		} finally {
			// The connect selector serves this attempt only.
			selector.close();
		}
		return selectorSession;
	}

	public void setKeepAliveHandler(KeepAliveHandler keepAliveHandler) {
		this.keepAliveHandler = keepAliveHandler;
	}

	public void setMessageCodecHandler(MessageCodecHandler messageCodecHandler) {
		this.messageCodecHandler = messageCodecHandler;
	}

	public void startAsFileClient(String ipAddress, int port,
			NioSessionEvents ioSessionEventsHandler) throws Exception {
		if (ioSessionEventsHandler == null) {
			throw new RuntimeException(
					"NioFileSenderEventsHandler instance is not set. Cannot start.");
		}
		if (nioProcessor != null) {
			throw new RuntimeException(
					"Message Processor is still running. Cannot start.");
		}

		// The default codec is stored in the field, so later sessions from this connector reuse
		// the same instance.
		if (messageCodecHandler == null)
			messageCodecHandler = new DefaultMessageCodecHandler();
		
		Selector selectorSession = connect(ipAddress, port);
		// File client and file sender register for both read and write, while the message client
		// below registers only for read.
		SelectionKey selectionKey = socketChannel.register(selectorSession,
				SelectionKey.OP_READ | SelectionKey.OP_WRITE);

		nioProcessor = new NioMessageProcessor(socketChannel, selectionKey,
				ioSessionEventsHandler, this.stopHandler, null, messageCodecHandler);
		if (nioProcessor != null) {
			executor.execute(nioProcessor);
		}
	}

	public void startAsFileSender(String ipAddress, int port,
			NioSessionEvents ioSessionEventsHandler) throws Exception {
		if (ioSessionEventsHandler == null) {
			throw new RuntimeException(
					"NioFileSenderEventsHandler instance is not set. Cannot start.");
		}
		if (nioProcessor != null) {
			throw new RuntimeException(
					"Message Processor is still running. Cannot start.");
		}

		if (messageCodecHandler == null)
			messageCodecHandler = new DefaultMessageCodecHandler();
		Selector selectorSession = connect(ipAddress, port);
		SelectionKey selectionKey = socketChannel.register(selectorSession, SelectionKey.OP_READ|SelectionKey.OP_WRITE);

		nioProcessor = new NioMessageProcessor(socketChannel, selectionKey,
				ioSessionEventsHandler, this.stopHandler, null, messageCodecHandler);
		if (nioProcessor != null) {
			executor.execute(nioProcessor);
		}
	}

	public void startAsMessageClient(String ipAddress, int port,
			NioSessionEvents ioSessionEventsHandler) throws Exception {
		if (ioSessionEventsHandler == null) {
			throw new RuntimeException(
					"IoSessionEventsHandler instance is not set. Cannot start.");
		}
		if (nioProcessor != null) {
			throw new RuntimeException(
					"Message Processor is still running. Cannot start.");
		}

		if (messageCodecHandler == null)
			messageCodecHandler = new DefaultMessageCodecHandler();
		// Only the message client uses a keep-alive handler, and a handler set earlier is kept.
		if (keepAliveHandler == null) {
			keepAliveHandler  = new DefaultClientKeepAliveHandler();
		}

		Selector selectorSession = connect(ipAddress, port);
		SelectionKey selectionKey = socketChannel.register(selectorSession,SelectionKey.OP_READ);
		nioProcessor = new NioMessageProcessor(socketChannel, selectionKey,
				ioSessionEventsHandler, this.stopHandler, keepAliveHandler,
				messageCodecHandler);
		if (nioProcessor != null) {
			executor.execute(nioProcessor);
		}
	}
}
