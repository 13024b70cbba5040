/*
 * Sends one file per connection and drives the sending side of a request-driven protocol. sendFile
 * opens the file for reading, fills the reused sendingFile description and starts the connector.
 * The session events then send the description, answer READY_TO_RECEIVE_FILE and each
 * KEEP_SENDING_FILE_CONTENT with one chunk, send FILE_SENDING_END at end of file, and close on
 * FILE_RECEIVED. The close reports success or failure from isSendSuccess, closes the reader and
 * clears isSending.
 */
package com.dalbemex.forest.core.helper;

import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.NioSessionEvents;
import com.dalbemex.forest.core.NioSocketConnector;
import com.dalbemex.forest.core.file.CoreFileInfo;
import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageConsts;
import com.dalbemex.forest.core.message.CoreMessageType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * 文件发送类。
 * 基于ForestFileSenderEvents提供以下功能：sendFile。
 * 用法：
 * 可以在指定的IP地址上连续的发送多个文件，前一个文件发送结束后才能发送下一个文件。
 *
 */

public class ForestFileSender {
	private ForestFileSenderEvents fileSenderEventsHandler;
	private boolean isSending;
	/**
	 * One description object reused for every send; sendFile overwrites its name, path and length
	 * each time.
	 */
	private CoreFileInfo sendingFile;
	/**
	 * Bytes read and sent so far for the current file, reset when the session opens and again on
	 * READY_TO_RECEIVE_FILE; used only for progress.
	 */
	private long sendedBytes;
	private RandomAccessFile fileReader;
	private NioSocketConnector socketConnector;
	/**
	 * Set true only by FILE_RECEIVED; onSessionClosed chooses the success or failure event from
	 * it.
	 */
	private boolean isSendSuccess = false;

	// 指示当前发送端是否正在进行文件发送，已经是否可以进行再次文件发送。要确定当前文件发送者
	// 是否能够进行文件的继续发送，前提条件就是看
	// 文件是否还在发送过程中。
	public boolean isSending() {
		return this.isSending;
	}

	// 发送文件到某IP的指定端口。
	public void sendFile(File fileToSend, String targetIp,
			int targetPort,
			ForestFileSenderEvents sendingEventsHandler) throws Exception {
		// A call while a send is in progress does nothing and reports no event; isSending is set
		// true only once the session opens.
		if (!this.isSending) {
			this.sendingFile.fileName = fileToSend.getName();
			this.sendingFile.pathName = fileToSend.getPath();
			// The file is opened before connecting, so a missing or unreadable file throws out of
			// sendFile without any event.
			this.fileReader = new RandomAccessFile(fileToSend, "r");
			this.sendingFile.length = fileToSend.length();
			this.fileSenderEventsHandler = sendingEventsHandler;
			try {
				this.socketConnector.startAsFileSender(targetIp,
						targetPort, this.nioFileSenderEventsHandler);
			} catch (Exception e) {
				e.printStackTrace(System.err);
				// A failed start reports failure directly and closes the reader that sendFile
				// opened.
				this.fileReader.close();
				this.fileSenderEventsHandler.onFileSendFailed();
			}
		}

	}

	// 构造函数
	public ForestFileSender() {
		this.sendingFile = new CoreFileInfo();
		this.socketConnector = new NioSocketConnector();
	}

	private NioSessionEvents nioFileSenderEventsHandler = new NioSessionEvents() {
		@Override
		public void onExceptionCaught(NioSession session,
				Throwable cause) {
			System.err.println(Thread.currentThread().getId()
					+ " Exception caught while sending file "
					+ sendingFile.fileName + ". " + cause.toString());
			cause.printStackTrace(System.err);
			// Only logs and clears the success flag; the failure itself is reported by
			// onSessionClosed, which reads isSendSuccess.
			isSendSuccess = false;
		}

		@Override
		public void onMessageReceived(NioSession session,
				CoreMessage fromMsg) {
			if (fromMsg.getType().equals(
					CoreMessageType.READY_TO_RECEIVE_FILE)) {
				// The byte count restarts at zero for the first chunk; the reader is fresh from
				// sendFile.
				sendedBytes = 0;
				sendFileData(session);
			} else if (fromMsg.getType().equals(
					CoreMessageType.KEEP_SENDING_FILE_CONTENT)) {
				sendFileData(session);
			} else if (fromMsg.getType().equals(
					CoreMessageType.FILE_RECEIVED)) {
				isSendSuccess = true;
				// The close that follows reports onFileSended.
				session.startClosing(true);
			}

		}

		@Override
		public void onSessionClosed(NioSession session) {
			if (isSendSuccess) {
				fileSenderEventsHandler.onFileSended();
			} else {
				fileSenderEventsHandler.onFileSendFailed();
			}
			try {
				fileReader.close();
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
			// Cleared last, so a new sendFile is accepted only after the outcome is reported and
			// the reader closed.
			isSending = false;

		}

		@Override
		public void onSessionOpened(NioSession session) {
			isSending = true;
			isSendSuccess = false;
			sendedBytes = 0;
			session.sendMessage(CoreMessageType.SEND_FILE_INFO,
					sendingFile);
		}

		private void sendFileData(NioSession session) {
			try {
				FileChannel fileChannel = fileReader.getChannel();
				// A fresh buffer of the maximum packet size for each chunk; a read may fill less
				// of it.
				ByteBuffer sendBuffer = ByteBuffer
						.allocate(CoreMessageConsts.MAX_DATA_PACKET_SIZE);
				int sended = fileChannel.read(sendBuffer);
				// read returns -1 at end of file, so the end message goes out in answer to the
				// request that follows the last chunk.
				if (sended == -1) {
					session.sendMessage(
							CoreMessageType.FILE_SENDING_END, null);
				} else if (sended > 0) {
					// 只发送实际读到的字节
					session.sendMessage(
							CoreMessageType.SEND_FILE_CONTENT,
							Arrays.copyOf(sendBuffer.array(), sended));
					sendedBytes += sended;
					// Widened to long before dividing: with a 250-byte file and 100-byte reads,
					// progress goes 40, 80, 100.
					int progress = (int) (sendedBytes * 100L / sendingFile.length);
					System.out.println("send...   : " + progress);
					fileSenderEventsHandler
							.onFileSending(progress);
				}
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}

		}

	};
}
