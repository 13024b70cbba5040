package com.dalbemex.forest.core;

import com.dalbemex.forest.core.message.CoreMessage;

/**
 * Called on the processor thread. onSessionClosed is called once after the loop ends, even after
 * an exception.
 */
public interface NioSessionEvents {
    /**
     * Session已关闭
     * @param session 已关闭的Nio Session
     */
    void onSessionClosed(NioSession session);

    /**
     * Session已打开
     * @param session 已打开的Nio Session
     */
    void onSessionOpened(NioSession session);

    /**
     * Session发生异常
     * @param session 发生异常的Nio Session
     * @param cause 引起异常的Throwable对象
     */
    void onExceptionCaught(NioSession session, Throwable cause);

    /**
     * 已接收CoreMessage消息
     * @param session 接收到该CoreMessage的Nio Session
     * @param message 已接收的CoreMessage
     */
    void onMessageReceived(NioSession session, CoreMessage message);
}
