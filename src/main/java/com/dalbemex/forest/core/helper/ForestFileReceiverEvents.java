/*
 * Callbacks through which the receiver asks where to write each file and reports progress,
 * completion and failure.
 */
package com.dalbemex.forest.core.helper;

import com.dalbemex.forest.core.file.CoreFileInfo;

import java.io.File;

/**
 * 为文件接收端进行了流程定制。
 * 1. 构造ForestFileReceiver，调用其startReceiver()。
 * 2. 启动失败时，将触发onReceiverStartFailed事件。
 * 3. 当接收到发送者发送的文件描述信息，将触发onBeginReceivingFile事件，该事件通过返回一个File，
 * 以提供接收文件的本地拷贝。返回null时不接收该文件。
 * 4. 每当接收到从发送者发过来的数据报，并更新本地文件拷贝后，会触发onReceivingFile事件，在该事件中，用户可以更新
 * UI上的进度条。
 * 5. 当接收完整个文件，将触发onFileReceived事件。
 * 6. 接收过程中出现异常时，将触发onFileReceiveFailed事件。
 *
 */
public interface ForestFileReceiverEvents {
	public File onBeginReceivingFile(CoreFileInfo fileInfo);

	public void onFileReceived(CoreFileInfo fileInfo, File localCopy);

	public void onFileReceiveFailed(CoreFileInfo fileInfo, File localCopy);

	/**
	 * Progress is received bytes times 100 over the declared length: 512 of 2048 bytes gives 25,
	 * and a declared length of 0 gives 100.
	 */
	public void onReceivingFile(CoreFileInfo fileInfo, File localCopy,
			int recivedProgress);

	public void onReceiverStartFailed();

}
