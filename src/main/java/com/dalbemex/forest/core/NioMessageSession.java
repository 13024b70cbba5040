/*
 * Adds keep-alive support to a session: a separate urgent queue carries keep-alive messages ahead
 * of regular ones, and the times of the last send and receive are recorded for the keep-alive
 * handler. The handler is called on every idle tick and when a keep-alive arrives; it reaches this
 * session through the KeepAliveNioSession methods, including keepAlive to queue one and onTimeout
 * to close. Every message written updates the send time, and every decoded message updates the
 * receive time.
 */
package com.dalbemex.forest.core;

import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.codec.CoreMessageDecoderEvents;
import com.dalbemex.forest.core.message.codec.MessageCodecHandler;
import com.dalbemex.forest.core.message.keepalive.KeepAliveHandler;
import com.dalbemex.forest.core.message.keepalive.KeepAliveNioSession;

import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

class NioMessageSession extends NioSessionBase implements KeepAliveNioSession {
    private final KeepAliveHandler keepAliveHandler;
    /**
     * Holds keep-alive messages; the processor writes from it before the regular queue.
     */
    private final Queue<CoreMessage> urgentWriteQueue;
    /**
     * Volatile so times set on the processor thread are seen by any other thread reading them.
     */
    private volatile long lastMessageSentTime;
    private volatile long lastMessageReceivedTime;

    public NioMessageSession(NioSessionEvents ioHandler, SocketChannel socketChannel, KeepAliveHandler keepAliveHandler,
            MessageCodecHandler messageCodecHandler) {
        super(ioHandler, socketChannel, messageCodecHandler);
        this.keepAliveHandler = keepAliveHandler;
        urgentWriteQueue = new LinkedBlockingDeque<CoreMessage>();
        lastMessageSentTime = System.currentTimeMillis();
        lastMessageReceivedTime = lastMessageSentTime + 10;
    }

    @Override
    public boolean doWriteUrgent() throws Exception {
        if (!urgentWriteQueue.isEmpty()) {
            CoreMessage message = urgentWriteQueue.peek();
            try {
                writeMessage(message);
            } catch (Exception e) {
                e.printStackTrace(System.err);
                throw e;
            } finally {
                // Polling in finally removes the message even when the write fails, so a failed
                // urgent message is dropped, not retried; the exception still propagates and ends
                // the processor loop.
                urgentWriteQueue.poll();
            }
        }

        // True only while urgent messages remain after this write; that result stops the processor
        // from writing the regular queue in the same event.
        return !urgentWriteQueue.isEmpty();
    }

    @Override
    public long getLastMessageReceivedTime() {
        return lastMessageReceivedTime;
    }

    @Override
    public long getLastMessageSentTime() {
        return lastMessageSentTime;
    }

    @Override
    public void keepAlive() {
        // Goes on the urgent queue with null data, without the type checks sendMessage applies.
        urgentWriteQueue.add(new CoreMessage(CoreMessageType.KEEP_ALIVE_MESSAGE, null));
        System.out.println(Thread.currentThread().getId() + " Send KEEP_ALIVE_MESSAGE.");
    }

    @Override
    public boolean needToWrite() {
        return !urgentWriteQueue.isEmpty() || !writeQueue.isEmpty();
    }

    @Override
    public void onIdle() {
        keepAliveHandler.onIdle(this);
    }

    @Override
    public void onTimeout() {
        // Closes without waiting to flush, so the processor ends at its next idle or empty read
        // even with messages still queued.
        startClosing(false);
    }

    @Override
    public boolean read() throws Exception {
        readBuffer.clear();
        int bytesRead = socketChannel.read(readBuffer);
        readBuffer.flip();
        boolean hasRead = false;

        // At end of stream the peer has closed, so this session closes too.
        if (bytesRead < 0) {
            startClosing(false);
        } else if (bytesRead > 0) {
            messageCodecHandler.decodeMessage(readBuffer,
                    new CoreMessageDecoderEventsHandler(this, this));
            hasRead = true;
        }

        return hasRead;
    }

    @Override
    public void setLastMessageReceivedTime() {
        lastMessageReceivedTime = System.currentTimeMillis();
    }

    @Override
    public void setLastMessageSentTime() {
        lastMessageSentTime = System.currentTimeMillis();
    }

    @Override
    protected void writeMessage(CoreMessage message) throws Exception {
        super.writeMessage(message);
        // The send time is updated only after the whole encoded message has been written.
        setLastMessageSentTime();
    }

    private class CoreMessageDecoderEventsHandler implements CoreMessageDecoderEvents {
        private NioSession nioSession;
        private KeepAliveNioSession kaNioSession;

        public CoreMessageDecoderEventsHandler(NioSession nioSession, KeepAliveNioSession kaNioSession) {
            this.nioSession = nioSession;
            this.kaNioSession = kaNioSession;
        }

        @Override
        public void onCoreMessageDecoded(CoreMessage message) {
            // Every decoded message, keep-alive or not, refreshes the receive time before being
            // routed.
            kaNioSession.setLastMessageReceivedTime();

            if (message.getType().equals(CoreMessageType.KEEP_ALIVE_MESSAGE)) {
                keepAliveHandler.onKeepAliveMessageReceived(kaNioSession);
            } else {
                ioHandler.onMessageReceived(nioSession, message);
            }
        }
    }
}
