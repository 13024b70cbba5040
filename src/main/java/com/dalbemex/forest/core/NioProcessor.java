/*
 * A runnable connection processor that can be asked to start closing and reports to a StopHandler
 * when it stops.
 */
package com.dalbemex.forest.core;

interface NioProcessor extends Runnable {
    void startClosing();

    interface StopHandler {
        void onStopped(NioProcessor processor);
    }
}
