/*
 * Serves registered files to clients over NIO sessions. Acceptor callbacks keep the running flag
 * and the lifecycle listener in step. A per-session handler keeps each transfer's state in a map
 * from session open to session close. A REQ message is answered with ACK_OK or ACK_NONE, and TRANS
 * true starts the transfer. Each KEEP_SENDING_FILE_CONTENT then sends one more piece until
 * FILE_SENDING_END, and FILE_RECEIVED completes the transfer. The server listener is called
 * without a null check, so it must be set before clients connect.
 */
package com.dalbemex.forest.core.file;

import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.NioSessionEvents;
import com.dalbemex.forest.core.NioSocketAcceptor;
import com.dalbemex.forest.core.SocketAcceptorEvents;
import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageConsts;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractForestFileServer implements ForestFileServer {
	
	/**
	 * Port that start() listens on unless a subclass assigns the protected port field.
	 */
	public static final int DEFAULT_PORT = 9101;
	
	protected int port = DEFAULT_PORT;
	
	protected NioSocketAcceptor socketAcceptor;
	
	protected LifecycleListener lifecycleListener;
	
	protected ServerListener serverListener;
	
	/**
	 * Changed only by the acceptor callbacks, so it turns true when the acceptor reports
	 * onStarted, not when start() returns.
	 */
	protected boolean running;

	/**
	 * Each callback notifies the lifecycle listener if one is set, then updates running.
	 */
	private SocketAcceptorEvents socketAcceptorHandler = new SocketAcceptorEvents() {
		
		@Override
		public void onStartFailed() {
			if (lifecycleListener != null) {
				lifecycleListener.onStartFailed();
			}
			
			running = false;
		}
		
		@Override
		public void onStarted() {
			if (lifecycleListener != null) {
				lifecycleListener.onStarted();
			}
			
			running = true;
		}
		
		@Override
		public void onStopped() {
			if (lifecycleListener != null) {
				lifecycleListener.onStopped();
			}
			
			running = false;
		}
		
	};
	
	/**
	 * One per session. channelOpen records that a channel was taken from the reader, so the close
	 * handler knows it must close the channel as well.
	 */
	private static class FileTransferSessionState {
		public CoreFileInfo fileInfo;
		public RandomAccessFile fileReader;
		public FileChannel fileChannel;
		public boolean channelOpen = false;
		/**
		 * Bytes sent so far, used only for the progress percent.
		 */
		public int transferedBytes = 0;
		
		/**
		 * Set only once the client confirms receipt. A session that closes without it is reported
		 * as failed, unless the client declined the file.
		 */
		public boolean transfered = false;
		
		/**
		 * Set when the client declines the file, which ends the session without a failure.
		 */
		public boolean terminated = false;
	}
	
	private NioSessionEvents serverNioSessionEventsHandler = new NioSessionEvents() {
		
		// Entries are made when a session opens and removed when it closes, on the sessions' own
		// threads.
		private Map<NioSession, FileTransferSessionState> stateMap
			= new ConcurrentHashMap<NioSession, FileTransferSessionState>();
		
		// Map.put returns the previous value for the session, which is null for a fresh session;
		// the caller ignores it.
		private FileTransferSessionState createSessionState(NioSession session) {
			FileTransferSessionState value = new FileTransferSessionState();
			return stateMap.put(session, value);
		}
		
		private FileTransferSessionState getSessionState(NioSession session) {
			return stateMap.get(session);
		}
		
		private void removeSessionState(NioSession session) {
			stateMap.remove(session);
		}
		
		// Sends one piece per call. The channel keeps its position between calls, so successive
		// calls stream the file in order. For example, a file of two and a half pieces goes out as
		// two full pieces and a shorter one, and the next request gets FILE_SENDING_END.
		private void transferFileData(NioSession session) {
			FileTransferSessionState state = getSessionState(session);
			
			CoreFileInfo fileInfo = state == null ? null : state.fileInfo;
			RandomAccessFile file = state == null ? null : state.fileReader;
			FileChannel channel = state == null ? null : state.fileChannel; 
			
			try {
				// The channel is taken lazily on the first piece and flagged so onSessionClosed
				// can close it if the transfer stops midway.
				if (channel == null) {
					state.fileChannel = file.getChannel();
					state.channelOpen = true;
					channel = state.fileChannel;
				}
				
				ByteBuffer fileContentWrapper = null;
				byte[] fileContent = null;
				// MAX_DATA_PACKET_SIZE bytes per piece. The last piece may be shorter.
				int bytesPerSending = CoreMessageConsts.MAX_DATA_PACKET_SIZE;
				
				// A new buffer is allocated per piece because its backing array is copied out
				// below.
				fileContentWrapper = ByteBuffer.allocate(bytesPerSending);
				
			    // A result of 0 matches neither branch, so nothing is sent for that call.
			    int result = channel.read(fileContentWrapper); 
			    // At end of file the channel and reader are closed here, and channelOpen is
			    // cleared so the close handler does not close them again. FILE_SENDING_END is sent
			    // even if closing failed.
			    if (result == -1) {
			        // telling client that all bytes has been sent.
			    	if (channel != null) {
						try {
							channel.force(true);
							channel.close();
							file.close();
							state.channelOpen = false;
						} catch (IOException e) {
							e.printStackTrace(System.err);
							
							serverListener.onFailed(fileInfo, file);
						}
					}
			    	
					session.sendMessage(CoreMessageType.FILE_SENDING_END, null);
			    } else if (result > 0) { 
			        // Copying only result bytes keeps unused buffer space out of a short last
			        // piece.
			        fileContent = Arrays.copyOf(fileContentWrapper.array(), result);
			        session.sendMessage(CoreMessageType.SEND_FILE_CONTENT, fileContent);
			        
			        state.transferedBytes += result;
			        
			        // Multiplying by 100L first keeps the math in long; 3000 of 12000 bytes gives
			        // 300000 / 12000 = 25.
			        int percent = (int) ((state.transferedBytes * 100L) / fileInfo.length);
			        System.out.println("send...   : " + percent);
		        	serverListener.onTransfering(fileInfo, file, percent);
			    }
			    
			} catch (IOException e) {
				e.printStackTrace(System.err);
				
				serverListener.onFailed(fileInfo, file);
			}
		}
		
		@Override
		public void onExceptionCaught(NioSession session, Throwable cause) {
			// The state is missing or holds null info when the exception comes before a request
			// was resolved, so the listener may get nulls.
			FileTransferSessionState state = getSessionState(session);
			
			CoreFileInfo fileInfo = state == null ? null : state.fileInfo;
			RandomAccessFile file = state == null ? null : state.fileReader;
			
			System.out.println("File Server got an exception in a file transfer session");
			if (fileInfo == null) {
				System.out.println("File Server fail to process a file request");
			} else {
				System.out.println("File Server fail to process a file request: " + fileInfo.toString());
			}
			
			serverListener.onFailed(fileInfo, file);
		}


		@Override
		public void onMessageReceived(NioSession session, CoreMessage message) {
			// Present for any open session, since onSessionOpened created it.
			FileTransferSessionState state = getSessionState(session);
			
			if (message.getType().equals(CoreMessageType.USER_MESSAGE)) {
				UserMessage um = (UserMessage) message.getMessageData();
				if (FileMessages.REQ == um.messageType) {
					String resourceName = (String) um.messageData;
					System.out.println("A file " + resourceName + " is being requested");
					
					CoreFileInfo fileInfo = resolveResourceInfo(resourceName);
					
					// The subclass hook gets the resolved info even when that is null.
					RandomAccessFile file = resolveResourceReader(fileInfo);
					
					// Stored even when null, so the close handler can tell whether a reader must
					// be closed.
					state.fileInfo = fileInfo;
					state.fileReader = file;
					
					// Both the info and the reader are needed. Otherwise the client gets ACK_NONE
					// with a text and ends the session itself.
					if (fileInfo != null && file != null) {
						// resource found, reply ok
						UserMessage msg = FileMessages.newAckOkMessage(session, fileInfo);
						session.sendMessage(CoreMessageType.USER_MESSAGE, msg);
					} else {
						// no resource, reply no
						UserMessage msg = FileMessages.newAckNoneMessage(session, "None of the requested file");
						session.sendMessage(CoreMessageType.USER_MESSAGE, msg);
					}
					
				} else if (FileMessages.TRANS == um.messageType) {
					// True sends only the first piece. Later pieces follow one client request at a
					// time, so at most one piece is outstanding.
					boolean transfer = (boolean) um.messageData;
					if (transfer) {
						// start
						transferFileData(session);
					} else {
						// stop
						state.terminated = true;
						// terminated was set first, so the coming close reports termination
						// without a failure.
						serverListener.onTerminated(state.fileInfo);
						session.startClosing(true);
					}
					
				} else {
					System.out.println("File Server doesn't support this message type");
				}
			}
			
			// This check follows the user-message branch, and the two message types differ, so
			// only one branch acts on a given message.
			if (message.getType().equals(CoreMessageType.KEEP_SENDING_FILE_CONTENT)) {
				transferFileData(session);
			} else if (message.getType().equals(CoreMessageType.FILE_RECEIVED)) {
				// transfered ok
				state.transfered = true;
				session.startClosing(true);
				
				serverListener.onCompleted(state.fileInfo, state.fileReader);
			}
		}

		@Override
		public void onSessionClosed(NioSession session) {
			// A failure is reported unless the client confirmed receipt or declined the file.
			FileTransferSessionState state = getSessionState(session);
			
			CoreFileInfo fileInfo = state == null ? null : state.fileInfo;
			RandomAccessFile file = state == null ? null : state.fileReader;
			boolean transfered = state == null ? null : state.transfered;
			
			System.out.println("File Server finished a file transfer session");
			
			if (!transfered && !state.terminated) {
				serverListener.onFailed(fileInfo, file);
			}
			
			// Still true only when the transfer stopped after its first piece and before end of
			// file; the end-of-file path clears it.
			if (state.channelOpen) {
				try {
					state.fileChannel.force(true);
					
					state.fileChannel.close();
					
					file.close();
					
					state.channelOpen = false;
				} catch (IOException e) {
					e.printStackTrace(System.err);
				}
			} else if (file != null) {
				try {
					// Declined or left before the first piece: the reader was opened but never read.
					file.close();
				} catch (IOException e) {
					e.printStackTrace(System.err);
				}
			}
			
			// Dropping the entry releases the session's file objects from the map.
			removeSessionState(session);
		}

		@Override
		public void onSessionOpened(NioSession session) {
			System.out.println("File Server accepted a file request");
			
			// Every accepted session starts with empty state that a REQ fills in.
			createSessionState(session);
		}
		
	};
	
	/**
	 * The acceptor reports lifecycle changes through the handler above.
	 */
	protected AbstractForestFileServer() {
		socketAcceptor = new NioSocketAcceptor(this.socketAcceptorHandler);
	}

	public LifecycleListener getLifecycleListener() {
		return lifecycleListener;
	}
	
	public ServerListener getServerListener() {
		return serverListener;
	}

	@Override
	public boolean isRunning() {
		return this.running;
	}
	
	protected abstract CoreFileInfo resolveResourceInfo(String resourceIdentification);
	
	protected abstract RandomAccessFile resolveResourceReader(CoreFileInfo fileInfo);

	public void setLifecycleListener(LifecycleListener lifecycleListener) {
		this.lifecycleListener = lifecycleListener;
	}
	
	public void setServerListener(ServerListener serverListener) {
		this.serverListener = serverListener;
	}

	@Override
	public void start() {
		// A thrown start reports onStartFailed here directly and leaves running unchanged.
		try {
			socketAcceptor.startAsFileServer(port, serverNioSessionEventsHandler);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			
			if (lifecycleListener != null) {
				lifecycleListener.onStartFailed();
			}
		}
	}

	@Override
	public void stop() {
		// running turns false only when the acceptor later reports onStopped.
		socketAcceptor.startClosing();
	}

}
