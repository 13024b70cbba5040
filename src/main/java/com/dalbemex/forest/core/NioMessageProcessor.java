/*
 * Runs one connection's I/O loop on its own thread, using a file session when no keep-alive
 * handler is given and a keep-alive message session otherwise. Each pass selects on the key's
 * selector for up to one second: a timeout triggers idle handling, or for a closing session either
 * a flushing write or the end of the loop; a writable key writes queued messages; a readable key
 * reads and decodes. However the loop ends (disconnect, invalid key, close or exception), the
 * selector and channel are closed, the session is marked closed and the stop handler is told.
 */
package com.dalbemex.forest.core;

import com.dalbemex.forest.core.message.codec.MessageCodecHandler;
import com.dalbemex.forest.core.message.keepalive.KeepAliveHandler;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

class NioMessageProcessor implements NioProcessor {
    private final NioSessionController session;
    private final SelectionKey selectionKey;
    private final NioSessionEvents ioHandler;
    private final NioProcessor.StopHandler stopHandler;

    public NioMessageProcessor(SocketChannel socketChannel, SelectionKey selectionKey,
            NioSessionEvents ioHandler, StopHandler stopHandler, KeepAliveHandler keepAliveHandler,
            MessageCodecHandler messageCodecHandler) {
        // The keep-alive handler picks the session kind, and that decides whether idle ticks send
        // keep-alives and whether an urgent queue exists.
        if (keepAliveHandler == null) {
            this.session = new NioFileSession(ioHandler, socketChannel, messageCodecHandler);
        } else {
            this.session = new NioMessageSession(ioHandler, socketChannel, keepAliveHandler, messageCodecHandler);
        }

        this.selectionKey = selectionKey;
        this.ioHandler = ioHandler;
        this.stopHandler = stopHandler;
    }

    @Override
    public void run() {
        System.out.println(Thread.currentThread().getId() + " Message Processor thread Started.");
        boolean needToWait;

        try {

            ioHandler.onSessionOpened(session);
            Selector selector = null;

            while (session.isConnected() && selectionKey.isValid()) {

                try {
                    selector = selectionKey.selector();
                    // A one-second timeout bounds how long idle handling and closing checks can
                    // wait when no I/O is ready.
                    int eventTypeCount = selector.select(1000L);
                    if (eventTypeCount == 0) {
                        if (session.isClosing()) {
                            // A closing session stays open only while messages are queued and it
                            // was asked to flush. Example: startClosing(true) with two queued
                            // messages; the timeout sets write interest, two writable events drain
                            // the queue and switch back to read, and the next timeout finds
                            // nothing to write and breaks.
                            needToWait = session.needToWrite() && session.needToWaitFlushing();
                            if (needToWait) {
                                selectionKey.interestOps(SelectionKey.OP_WRITE);
                            } else {
                                break;
                            }
                        } else {
                            session.onIdle();
                            // Write interest is set after every idle tick so anything queued by
                            // onIdle, such as a keep-alive, goes out next; with nothing queued,
                            // the writable pass writes nothing and returns interest to read.
                            selectionKey.interestOps(SelectionKey.OP_WRITE);
                        }
                    } else {
                        if (selectionKey.isWritable()) {
                            // Urgent messages go first. The regular queue is written only once the
                            // urgent queue is empty. Each writable event writes at most one
                            // message; interest stays on write while more are queued.
                            if (!session.doWriteUrgent()) {
                                session.doWrite();
                            }
                            selectionKey.interestOps(session.needToWrite()
                                    ? SelectionKey.OP_WRITE : SelectionKey.OP_READ);
                        } else if (selectionKey.isReadable()) {
                            boolean hasRead = session.read();
                            // False means zero bytes or end of stream; at end of stream read has
                            // already marked the session closing without flushing, so the branches
                            // below end the loop.
                            if (!hasRead) {
                                session.onIdle();
                                if (session.needToWrite()) {
                                    needToWait = session.needToWaitFlushing();
                                    if (session.isClosing() && !needToWait) {
                                        break;
                                    } else {
                                        selectionKey.interestOps(SelectionKey.OP_WRITE);
                                    }
                                } else {
                                    if (session.isClosing()) {
                                        break;
                                    } else {
                                        selectionKey.interestOps(SelectionKey.OP_READ);
                                    }
                                }
                            } else {
                                // A peer that keeps sending does not hold a closing session open.
                                if (session.isClosing()
                                        && !(session.needToWrite() && session.needToWaitFlushing())) {
                                    break;
                                }
                                // Replies queued while handling the read go out on the next
                                // select instead of waiting for the idle timeout.
                                selectionKey.interestOps(session.needToWrite()
                                        ? SelectionKey.OP_WRITE : SelectionKey.OP_READ);
                            }
                        }
                    }
                    // Clearing the selected keys lets the next select report this key again once
                    // it is ready.
                    selector.selectedKeys().clear();
                } catch (Exception e) {
                    // Any exception inside a pass ends the loop, and the finally block closes the
                    // connection.
                    ioHandler.onExceptionCaught(session, e);
                    break;
                }
            }
        } catch (Exception e) {
            ioHandler.onExceptionCaught(session, e);
        } finally {
            // Closing the session's selector and channel ends the connection, so the peer sees the
            // close too.
            try {
                selectionKey.selector().close();
                selectionKey.channel().close();
            } catch (IOException e) {
                e.printStackTrace(System.err);
            }
            session.onClosed();
        }

        // Runs after the finally block, so the stop handler sees a session already closed.
        stopHandler.onStopped(this);
        System.out.println(Thread.currentThread().getId() + " Message Processor thread Ended.");
    }

    @Override
    public void startClosing() {
        // Asks for a close that first flushes queued messages; the loop thread acts on it at its
        // next check.
        session.startClosing(true);
    }
}
