/*
 * Callbacks reporting a send's percentage progress, its success and its failure.
 */
package com.dalbemex.forest.core.helper;

/**
 * 定义了文件发送端的事件接口.
 * 
 * 可以通过此事件在传送过程中，显示出当前传送的进度
 *
 */
public interface ForestFileSenderEvents {
	public void onFileSending(int sendProgress);

	public void onFileSended();

	public void onFileSendFailed();
}
