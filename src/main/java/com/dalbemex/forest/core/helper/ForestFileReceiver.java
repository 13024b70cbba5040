package com.dalbemex.forest.core.helper;

import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.NioSessionEvents;
import com.dalbemex.forest.core.NioSocketAcceptor;
import com.dalbemex.forest.core.SocketAcceptorEvents;
import com.dalbemex.forest.core.file.CoreFileInfo;
import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * 用于接收文件的流程化接口。用法：
 * 1. 构造接收对象
 * 2. 重写并实现事件接口ForestFileReceiverEvents
 * 3. 调用startReceiver函数，并传入监听端口，和事件接口参数。
 * 4. 在事件onBeginReceivingFile中，返回用于保存接收文件的本地文件。
 * 5. 当接收完成，在事件onFileReceived之后，可调用startClosing，安全关闭。
 *
 */
public class ForestFileReceiver {
	/**
	 * Bytes received so far per file; set to 0 when the file is accepted.
	 */
	private Map<CoreFileInfo, Long> fileReceivedBytes;
	private ForestFileReceiverEvents fileReceiverEventsHandler;
	private boolean isRunning;
	private Map<CoreFileInfo, File> fileLocalCopies;
	private Map<CoreFileInfo, RandomAccessFile> fileWritingFiles;
	private NioSocketAcceptor socketAcceptor;
	/**
	 * Links each session to the file it announced. The other maps are keyed by that file info, so
	 * a session without an entry has nothing to write to.
	 */
	private Map<NioSession, CoreFileInfo> sessionFiles;

	public boolean isRunning() {
		return isRunning;
	}

	public void startClosing() {
		this.socketAcceptor.startClosing();
	}

	public void startReceiver(int receivePort,
			ForestFileReceiverEvents receiverEventsHandler) {
		this.fileReceiverEventsHandler = receiverEventsHandler;

		try {
			this.socketAcceptor.startAsFileReceiver(receivePort,
					this.nioFileReceiverEventsHandler);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			this.fileReceiverEventsHandler.onReceiverStartFailed();
		}
	}

	public ForestFileReceiver() {
		// Field initializers run before the constructor body, so socketAcceptorHandler is already
		// set here.
		this.socketAcceptor = new NioSocketAcceptor(
				this.socketAcceptorHandler);
		this.fileReceivedBytes = new HashMap<CoreFileInfo, Long>();
		this.fileLocalCopies = new HashMap<CoreFileInfo, File>();
		this.fileWritingFiles = new HashMap<CoreFileInfo, RandomAccessFile>();
		this.sessionFiles = new HashMap<NioSession, CoreFileInfo>();
	}

	/**
	 * These callbacks update isRunning; a failed bind is also reported as onReceiverStartFailed.
	 */
	private SocketAcceptorEvents socketAcceptorHandler = new SocketAcceptorEvents() {

		@Override
		public void onStartFailed() {
			isRunning = false;
			fileReceiverEventsHandler.onReceiverStartFailed();
		}

		@Override
		public void onStarted() {
			isRunning = true;
		}

		@Override
		public void onStopped() {
			isRunning = false;
		}

	};
	private NioSessionEvents nioFileReceiverEventsHandler = new NioSessionEvents() {
		@Override
		public void onExceptionCaught(NioSession session,
				Throwable cause) {
			// fileInfo and localCopy may be null when the session failed before a file was
			// accepted.
			CoreFileInfo fileInfo = sessionFiles.get(session);
			File localCopy = fileLocalCopies.get(fileInfo);
			fileReceiverEventsHandler.onFileReceiveFailed(fileInfo,
					localCopy);
		}

		// Per session, SEND_FILE_INFO is answered with READY_TO_RECEIVE_FILE, each
		// SEND_FILE_CONTENT with KEEP_SENDING_FILE_CONTENT, and FILE_SENDING_END with
		// FILE_RECEIVED, so the sender has at most one chunk outstanding. Other message types are
		// ignored.
		@Override
		public void onMessageReceived(NioSession session,
				CoreMessage fromMsg) {

			// 第一步：接收文件的描述信息，发送者在尝试发送文件之前，会发送文件的描述信息给接收者。
			// 接收者首先，通过描述信息，准备要本地保存文件的工作。
			if (fromMsg.getType().equals(
					CoreMessageType.SEND_FILE_INFO)) {
				beginReceivingFile(session, (CoreFileInfo) fromMsg
						.getMessageData());
			}
			// 第二步：每当接收者准备接收到发送者发过来的一个数据报，接收者将其追加到指定文件的末尾。
			else if (fromMsg.getType().equals(
					CoreMessageType.SEND_FILE_CONTENT)) {
				receiveFileData(session, sessionFiles.get(session),
						fromMsg.getMessageData());
			}
			// 第三步，当发送者表示文件已经发送完成后，接收者关闭接收文件，并发送消息给发送者，表示接收完成。
			else if (fromMsg.getType().equals(
					CoreMessageType.FILE_SENDING_END)) {
				finishReceivingFile(session,
						sessionFiles.get(session));
				// The close is started only after FILE_RECEIVED has been handed to the session.
				session.startClosing(true);
			}

		}

		@Override
		public void onSessionClosed(NioSession session) {

			// Drops this session's per-file state so the maps do not grow across transfers; with
			// no entry, fileInfo is null and the removes change nothing.
			CoreFileInfo fileInfo = sessionFiles.get(session);
			fileLocalCopies.remove(fileInfo);
			fileReceivedBytes.remove(fileInfo);
			RandomAccessFile writingFile = fileWritingFiles.remove(fileInfo);
			if (writingFile != null) {
				try {
					// Still open when the sender left before the end message.
					writingFile.close();
				} catch (IOException e) {
					e.printStackTrace(System.err);
				}
			}
			sessionFiles.remove(session);

		}

		@Override
		public void onSessionOpened(NioSession session) {

		}

		private void beginReceivingFile(NioSession session,
				CoreFileInfo fileInfo) {
			File localCopy = fileReceiverEventsHandler
					.onBeginReceivingFile(fileInfo);
			// A null return refuses the file: nothing is stored and the session is closed, so the
			// sender hears the refusal as a failed send.
			if (localCopy == null) {
				fileReceiverEventsHandler.onFileReceiveFailed(fileInfo, null);
				session.startClosing(false);
			} else {
				sessionFiles.put(session, fileInfo);
				fileLocalCopies.put(fileInfo, localCopy);
				fileReceivedBytes.put(fileInfo, 0L);
				try {
					// "rwd" makes each content write reach the storage device before it returns.
					RandomAccessFile writingFile = new RandomAccessFile(
							localCopy, "rwd");
					fileWritingFiles.put(fileInfo, writingFile);
					// Sent only once the file is open; if opening fails, the file is reported as
					// failed and the session is closed, so the sender hears it as a failed send.
					session.sendMessage(
							CoreMessageType.READY_TO_RECEIVE_FILE, null);
				} catch (FileNotFoundException e) {
					e.printStackTrace(System.err);
					fileReceiverEventsHandler.onFileReceiveFailed(fileInfo, localCopy);
					session.startClosing(false);
				}
			}
		}

		private void finishReceivingFile(NioSession session,
				CoreFileInfo fileInfo) {
			if (fileInfo == null) {
				return;
			}
			RandomAccessFile writingFile = fileWritingFiles
					.get(fileInfo);
			if (writingFile == null) {
				return;
			}
			FileChannel writingChannel = writingFile.getChannel();
			try {
				// Cuts off what an older, longer file left beyond the received content. Content
				// and metadata are forced to storage before success is reported, so
				// onFileReceived sees the complete file.
				writingChannel.truncate(writingChannel.position());
				writingChannel.force(true);
				writingChannel.close();
			} catch (IOException e) {
				e.printStackTrace(System.err);
				// Not stored whole: no FILE_RECEIVED, so the sender hears a failed send.
				fileReceiverEventsHandler.onFileReceiveFailed(fileInfo, fileLocalCopies.get(fileInfo));
				return;
			}
			File localCopy = fileLocalCopies.get(fileInfo);
			fileReceiverEventsHandler.onFileReceived(fileInfo,
					localCopy);
			session.sendMessage(CoreMessageType.FILE_RECEIVED,
					null);
		}

		private void receiveFileData(NioSession session,
				CoreFileInfo fileInfo, Object fromMessage) {
			// Content without an accepted file, or a payload that is not a byte array, is dropped
			// without a reply.
			if (fileInfo == null || !(fromMessage instanceof byte[])) {
				return;
			}
			RandomAccessFile writingFile = fileWritingFiles.get(fileInfo);
			if (writingFile == null) {
				return;
			}
			byte[] receivedBytes = (byte[]) fromMessage;
			long reads = receivedBytes.length;
			long fileBytes = fileReceivedBytes.get(fileInfo) + reads;
			fileReceivedBytes.put(fileInfo, fileBytes);
			// Percentage of the announced length, e.g. 51200 of 204800 bytes gives 25; an
			// announced length of 0 reports 100 instead of dividing by zero.
			int receivedProgress = fileInfo.length > 0
					? (int) (fileBytes
							* 100 / fileInfo.length)
					: 100;
			File local = fileLocalCopies.get(fileInfo);
			FileChannel writingChannel = writingFile.getChannel();
			try {
				// The channel position advances with each write, so chunks are appended in arrival
				// order.
				writingChannel.write(ByteBuffer.wrap(receivedBytes));
				fileReceiverEventsHandler.onReceivingFile(fileInfo,
						local, receivedProgress);
				// The next chunk is requested only after the write, keeping one chunk in flight.
				// When the write throws, the file is reported as failed and the session is closed.
				session.sendMessage(
						CoreMessageType.KEEP_SENDING_FILE_CONTENT, null);
			} catch (IOException e) {
				e.printStackTrace(System.err);
				fileReceiverEventsHandler.onFileReceiveFailed(fileInfo, local);
				session.startClosing(false);
			}
		}
	};
}
