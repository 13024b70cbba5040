/*
 * Holds what both session kinds share: a random UUID that alone defines equality, a read buffer
 * sized by MAX_SESSION_RW_BUFFER_SIZE, the regular write queue and the closing and closed flags.
 * sendMessage checks the data type for three message types and queues the message; the processor
 * then calls doWrite, which takes one queued message per call, and writeMessage encodes it and
 * writes until the buffer is drained. startClosing just sets flags that the processor loop checks,
 * and onClosed marks the session closed and tells the event handler.
 */
package com.dalbemex.forest.core;

import com.dalbemex.forest.core.file.CoreFileInfo;
import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageConsts;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;
import com.dalbemex.forest.core.message.codec.MessageCodecHandler;
import com.dalbemex.forest.core.util.MessageCodecUtil;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Nio Socket连接会话基类
 * 
 */
abstract class NioSessionBase implements NioSessionController {
    /**
     * Drawn at construction; equals and hashCode use only this, so two sessions on the same
     * channel are still different.
     */
    protected final UUID uuid;
    protected final NioSessionEvents ioHandler;
    protected final MessageCodecHandler messageCodecHandler;
    protected final ByteBuffer readBuffer;
    protected final Queue<CoreMessage> writeQueue;

    /**
     * Volatile so flag changes made on another thread, such as a close request, are seen by the
     * processor thread.
     */
    protected volatile boolean isClosing;
    protected volatile boolean isClosed;
    protected SocketChannel socketChannel;

    protected volatile boolean needToWaitFlushing;

    public NioSessionBase(NioSessionEvents ioHandler, SocketChannel socketChannel,
            MessageCodecHandler messageCodecHandler) {
        uuid = UUID.randomUUID();
        this.ioHandler = ioHandler;
        this.messageCodecHandler = messageCodecHandler;
        readBuffer = ByteBuffer.allocate(CoreMessageConsts.MAX_SESSION_RW_BUFFER_SIZE);
        writeQueue = new LinkedBlockingDeque<CoreMessage>();
        isClosing = false;
        isClosed = false;

        this.socketChannel = socketChannel;
        needToWaitFlushing = false;
    }

    @Override
    public boolean doWrite() throws Exception {
        if (!writeQueue.isEmpty()) {
            CoreMessage message = writeQueue.peek();
            try {
                writeMessage(message);
            } catch (Exception e) {
                e.printStackTrace(System.err);
                throw e;
            } finally {
                // The message is removed in finally, so a failed write drops it and the exception
                // reaches the processor.
                writeQueue.poll();
            }
        }

        // Returns whether more regular messages remain after this one.
        return !writeQueue.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        boolean isSame = false;

        if (this == obj) {
            isSame = true;
        } else if (obj != null && obj instanceof NioSessionBase) {
            isSame = uuid.equals(((NioSessionBase) obj).getUUID());
        }

        return isSame;
    }

    @Override
    public InetAddress getInetAddress() {
        // Socket.getInetAddress gives the remote peer's address, or null when the socket is not
        // connected.
        return socketChannel.socket().getInetAddress();
    }

    public UUID getUUID() {
        return uuid;
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public boolean isClosing() {
        return isClosing;
    }

    @Override
    public boolean isConnected() {
        return socketChannel.isConnected();
    }

    @Override
    public boolean needToWaitFlushing() {
        return needToWaitFlushing;
    }

    @Override
    public boolean needToWrite() {
        return !writeQueue.isEmpty();
    }

    @Override
    public void onClosed() {
        isClosing = false;
        isClosed = true;
        ioHandler.onSessionClosed(this);
    }

    @Override
    public void sendMessage(CoreMessageType type, Object data) throws ClassCastException {
        // Data is checked for three types only; every other type, including keep-alive, is queued
        // with no check.
        switch (type) {
        case SEND_FILE_CONTENT:
            // File content must pass MessageCodecUtil.isByteArray; the two cases below reject null
            // explicitly.
            if (!MessageCodecUtil.isByteArray(data)) {
                throw new ClassCastException("Message data of " + type.valueText()
                        + " is not byte array.");
            }
            break;

        case SEND_FILE_INFO:
            if (data == null || !(data instanceof CoreFileInfo)) {
                throw new ClassCastException("Message data of " + type.valueText()
                        + " is not an instance of CoreFileInfo.");
            }
            break;

        case USER_MESSAGE:
            if (data == null || !(data instanceof UserMessage)) {
                throw new ClassCastException("Message data of " + type.valueText()
                        + " is not an instance of UserMessage.");
            }
            break;

        default:
            break;
        }

        CoreMessage message = new CoreMessage(type, data);
        // There is no closing check: a message sent after startClosing is still queued, and it
        // goes out only if the processor keeps looping to flush.
        writeQueue.add(message);
    }

    @Override
    public void startClosing(boolean needToWaitFlushing) {
        isClosing = true;
        this.needToWaitFlushing = needToWaitFlushing;
        System.out.println(Thread.currentThread().getId() + " Start closing session...");
    }

    protected void writeMessage(CoreMessage message) throws Exception {
        ByteBuffer writeBuffer = messageCodecHandler.encodeMessage(message);

        // keep writing until the whole encoded message has been sent
        while (writeBuffer.remaining() > 0) {
            socketChannel.write(writeBuffer);
            Thread.sleep(10);
        }

        writeBuffer.rewind();
    }
}
