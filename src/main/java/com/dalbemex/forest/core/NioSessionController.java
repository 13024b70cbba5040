/*
 * Internal session operations that the processor loop drives: writing, reading, idle handling and
 * close-state checks.
 */
package com.dalbemex.forest.core;

interface NioSessionController extends NioSession {
    boolean doWrite() throws Exception;

    boolean doWriteUrgent() throws Exception;

    boolean isClosing();

    boolean isConnected();

    boolean needToWaitFlushing();

    boolean needToWrite();

    void onClosed();

    void onIdle();

    boolean read() throws Exception;
}
