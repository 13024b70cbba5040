package com.dalbemex.forest.core;

import com.dalbemex.forest.core.message.CoreMessageType;

import java.net.InetAddress;

public interface NioSession {
    /**
     * Returns the remote address of the underlying socket.
     */
    InetAddress getInetAddress();

    /**
     * 返回当前Nio Session关闭情况
     * @return 如果当前Nio Session已关闭，则返回true；否则返回false
     */
    boolean isClosed();

    /**
     * 发送数据给网络连接另一端的终端
     * @param type 数据类型
     * @param data 数据内容对象
     * @throws Exception 如果数据内容对象与数据类型指定的类型不符，则会抛出该异常
     */
    void sendMessage(CoreMessageType type, Object data);

    /**
     * True keeps the connection open until queued messages are written. False lets it close
     * without flushing.
     */
    void startClosing(boolean needToWaitFlushing);
}
