package com.dalbemex.forest.core.file;

import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.NioSessionEvents;
import com.dalbemex.forest.core.NioSocketConnector;
import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Client side of the file transfer. It requests a resource by URI, then pulls the content one
 * piece at a time, asking for each next piece after storing the last.
 */
public abstract class AbstractForestFileClient implements ForestFileClient {
	
	private NioSocketConnector socketConnector = new NioSocketConnector();
	
	protected ClientListener clientListener;
	
	/**
	 * Set when a session opens and cleared when it closes. download() ignores calls while it is
	 * set.
	 */
	private boolean downloading = false;
	
	/**
	 * Set by any session exception and cleared when a session opens. With it, closing the session
	 * reports a failure.
	 */
	private boolean exceptional = false;
	
	@Override
	public void download(String hostIp, int port, String fileUri) {
		// Only one download runs at a time, so a second call while a session is open does nothing.
		if (!this.isDownloading()) {
			FileClientNioSessionEvents events = new FileClientNioSessionEvents(fileUri);
			try {
				socketConnector.startAsFileClient(hostIp, port, events);
			} catch (Exception e) {
				e.printStackTrace(System.err);
				
				if (clientListener != null) {
					// No file info exists yet at this point, so the listener gets null.
					clientListener.onFailed(null);
				}
			}
		}
	}

	@Override
	public boolean isDownloading() {
		return this.downloading;
	}
	
	protected abstract RandomAccessFile resolveResourceWriter(String fileUri, CoreFileInfo fileInfo);

	public void setClientListener(ClientListener clientListener) {
		this.clientListener = clientListener;
	}
	
	/**
	 * Handler for one download session, holding that session's file state.
	 */
	private class FileClientNioSessionEvents implements NioSessionEvents {
		
		private String fileUri;
		private CoreFileInfo fileInfo;
		private RandomAccessFile fileWriter;
		private FileChannel fileChannel;
		private long receivedBytes;
		
		/**
		 * Set once the transfer has been completed or terminated; a close before that is a failure.
		 */
		private boolean ended = false;
		
		public FileClientNioSessionEvents(String fileUri) {
			this.fileUri = fileUri;
		}
		
		private void finishReceivingFile(NioSession session, CoreFileInfo fileInfo) {
			if (fileChannel != null) {
				try {
					// Forces content to storage before the completion callback, so the listener
					// sees the whole file.
					fileChannel.force(true);
					fileChannel.close();
				} catch (IOException e) {
					e.printStackTrace(System.err);
					// The file is not stored whole, so the close reports a failure.
					session.startClosing(false);
					return;
				}
			}
			
			ended = true;
			clientListener.onCompleted(fileInfo);
			// Tells the server the file is stored, so it can mark the transfer done.
			session.sendMessage(CoreMessageType.FILE_RECEIVED, null);
		}
		
		private void receiveFileData(NioSession session, CoreFileInfo fileInfo, Object messageData) {
			byte[] data = (byte[]) messageData;
			
			receivedBytes += data.length;
			
			if (fileWriter == null) {
				System.out.println("Bypass writing received file data because there is no file writer");
				// Nothing can be stored, so the transfer ends and the close reports a failure.
				session.startClosing(false);
				return;
			}
			
			// The multiplication runs in long, so large byte counts cannot overflow. For example,
			// 16384 of 65536 bytes gives 25.
			int progress = (int) ((receivedBytes * 100L) / fileInfo.length);
			
			if (fileChannel == null) {
				fileChannel = fileWriter.getChannel();
			}
			
			try {
				fileChannel.write(ByteBuffer.wrap(data));
				
				clientListener.onTransfering(fileInfo, progress);
				// ask the server for the next piece
				session.sendMessage(CoreMessageType.KEEP_SENDING_FILE_CONTENT, null);
			} catch (IOException e) {
				e.printStackTrace(System.err);
				
				clientListener.onFailed(fileInfo);
			}
		}

		private void endTransfer(NioSession session) {
			ended = true;
			clientListener.onTerminated(fileInfo);
			session.startClosing(true);
		}

		@Override
		public void onExceptionCaught(NioSession session, Throwable cause) {
			System.err.println(Thread.currentThread().getId() + " Exception caught while sending file " + fileUri + ": " + cause.toString());
			cause.printStackTrace(System.err);
			
			exceptional = true;
		}

		@Override
		public void onMessageReceived(NioSession session, CoreMessage message) {
			if (CoreMessageType.USER_MESSAGE.equals(message.getType())) {
				UserMessage um = (UserMessage) message.getMessageData();
				if (FileMessages.ACK_OK == um.messageType) {
					fileInfo = (CoreFileInfo) um.messageData;
					
					// The listener decides whether to accept the file. A local writer is opened
					// only on acceptance, and the answer is sent back either way.
					boolean transfering = clientListener.onAcknowledged(fileInfo);
					if (transfering) {
						// open the local file to write into
						fileWriter = resolveResourceWriter(fileUri, fileInfo);
					}
					
					// reply with transfering command
					UserMessage msg = FileMessages.newTransMessage(session, transfering);
					session.sendMessage(CoreMessageType.USER_MESSAGE, msg);
					if (!transfering) {
						// declined: the transfer ends here
						endTransfer(session);
					}
				} else if (FileMessages.ACK_NONE == um.messageType) {
					// ACK_NONE carries a text, so no file info is known.
					clientListener.onAcknowledged(fileInfo);
					
					endTransfer(session);
				} else {
					// discard
					System.out.println("Unsupported file response message" + um);
				}
			}
			
			// Checked apart from the user-message branch, because core message types drive the
			// content stream.
			if (message.getType().equals(CoreMessageType.SEND_FILE_CONTENT)) {
				receiveFileData(session, fileInfo, message.getMessageData());
			} else if (message.getType().equals(CoreMessageType.FILE_SENDING_END)) {
				finishReceivingFile(session, this.fileInfo);
				
				// The completion is reported already, so the close that follows reports nothing.
				session.startClosing(true);
			}
		}

		@Override
		public void onSessionClosed(NioSession session) {
			// Completion and termination are reported where they happen; any other close, or an
			// exception, is a failure.
			if (AbstractForestFileClient.this.exceptional || !ended) {
				clientListener.onFailed(this.fileInfo);
			}
			if (fileWriter != null) {
				try {
					// Already closed after a completed transfer; open after a failed one.
					fileWriter.close();
				} catch (IOException e) {
					e.printStackTrace(System.err);
				}
			}
			AbstractForestFileClient.this.downloading = false;
		}

		@Override
		public void onSessionOpened(NioSession session) {
			// Marks the client busy before sending the request, so download() refuses new calls
			// until close.
			AbstractForestFileClient.this.downloading = true;
			AbstractForestFileClient.this.exceptional = false;
			session.sendMessage(CoreMessageType.USER_MESSAGE, FileMessages.newRequestMessage(session, fileUri));
		}
		
	}

}
