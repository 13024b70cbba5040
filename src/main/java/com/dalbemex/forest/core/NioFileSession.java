/*
 * A session without keep-alive: each socket read goes through the codec, and every decoded message
 * is handed straight to the session event handler. Only the regular write queue from the base
 * class is used, so idle ticks do nothing.
 */
package com.dalbemex.forest.core;

import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.codec.CoreMessageDecoderEvents;
import com.dalbemex.forest.core.message.codec.MessageCodecHandler;

import java.nio.channels.SocketChannel;

class NioFileSession extends NioSessionBase {

    public NioFileSession(NioSessionEvents ioHandler, SocketChannel socketChannel,
            MessageCodecHandler messageCodecHandler) {
        super(ioHandler, socketChannel, messageCodecHandler);
    }

    @Override
    public boolean doWriteUrgent() throws Exception {
        // Always false, so on each writable event the processor goes on to write from the regular
        // queue.
        return false;
    }

    @Override
    public boolean needToWrite() {
        return !writeQueue.isEmpty();
    }

    @Override
    public void onIdle() {
    }

    @Override
    public boolean read() throws Exception {
        readBuffer.clear();
        int bytesRead = socketChannel.read(readBuffer);
        readBuffer.flip();
        boolean hasRead = false;

        // read returns -1 at end of stream: the peer has closed, so this session closes too. The
        // processor then ends it as an idle read of a closing session.
        if (bytesRead < 0) {
            startClosing(false);
        } else if (bytesRead > 0) {
            // A new decoder callback is made per read; it routes each message decoded from this
            // buffer to onMessageReceived with this session.
            messageCodecHandler.decodeMessage(readBuffer, new CoreMessageDecoderEventsHandler(this));
            hasRead = true;
        }

        return hasRead;
    }

    private class CoreMessageDecoderEventsHandler implements CoreMessageDecoderEvents {
        private NioSession nioSession;

        public CoreMessageDecoderEventsHandler(NioSession nioSession) {
            this.nioSession = nioSession;
        }

        @Override
        public void onCoreMessageDecoded(CoreMessage message) {
            ioHandler.onMessageReceived(nioSession, message);
        }
    }
}
