/*
 * Runs the client side of joining a circle as a chain of callbacks: doCommand closes the device's
 * own access point, a started task then connects by circle type, and enterShareCircle links the
 * ShareCircleClient to the circle's server and asks to enter. Results reach createResult through
 * the handler. The inherited runningTasksCount is raised as each stage begins and lowered when
 * that stage succeeds or fails through failJoin. Over Wi-Fi Direct, createSocket and
 * createServerSocket run a one-line handshake on port 8989 so that a client owning the group
 * learns the server's address.
 */
package com.dalbemex.dankeshare.service;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.util.Log;

import com.dalbemex.dankeshare.OperationResult;
import com.dalbemex.dankeshare.ShareCircleClient;
import com.dalbemex.dankeshare.WifiApManager;
import com.dalbemex.dankeshare.WifiConnectManager;
import com.dalbemex.dankeshare.WifiDirectConnectCallback;
import com.dalbemex.dankeshare.WifiDirectManager;
import com.dalbemex.dankeshare.data.ClientInfo;
import com.dalbemex.dankeshare.data.ShareCircleInfo;
import com.dalbemex.dankeshare.data.WifiApShareCircleInfo;
import com.dalbemex.dankeshare.data.WifiDirectShareCircleInfo;
import com.dalbemex.dankeshare.data.enums.ShareCircleType;
import com.dalbemex.dankeshare.util.LogUtil;
import com.dalbemex.forest.core.util.GlobalUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Joins an existing share circle over Wi-Fi AP, Wi-Fi Direct or Wi-Fi LAN and reports the result
 * through createResult on the handler's thread.
 */
class CreateShareCircleClientCommand extends ShareCircleServiceCommandBase {
    /**
     * Its serverIP is filled in by whichever connect path runs before enterShareCircle reads it,
     * except for WIFILAN, which uses the value already set.
     */
    private ShareCircleInfo circleInfo;
    /**
     * Its ip is overwritten with the address this device gets on a Wi-Fi AP connect.
     */
    private ClientInfo selfInfo;
    private OperationResult createResult;
    private ShareCircleClient shareCircleClient;
    private WifiApManager wifiApManager;
    private WifiConnectManager wifiConnectManager;
    private WifiDirectManager wifiDirectManager;
    /**
     * True when this device also hosts the circle; it decides which side of the Wi-Fi Direct
     * handshake runs and where the server address comes from.
     */
    private boolean isServer;
    /**
     * Used as the circle's server address when isServer; on a client that owns the group it is
     * replaced by the address of the peer that dials port 8989.
     */
    private String serverIP;
    /**
     * Set at most once per command by the connection listener; it makes later group-formed reports
     * do nothing and lets createShareCircleClient skip connect when a report has already arrived.
     */
    private volatile boolean groupFormed = false;

    public CreateShareCircleClientCommand(ShareCircleInfo circleInfo, ClientInfo selfInfo, OperationResult createResult,
                                          ShareCircleClient shareCircleClient, WifiApManager wifiApManager,
                                          WifiConnectManager wifiConnectManager,
                                          WifiDirectManager wifiDirectManager, Handler handler, boolean isServer, String serverIP) {
        super(ShareCircleServiceCommandType.CREATE_SHARE_CIRCLE_CLIENT, handler);
        this.circleInfo = circleInfo;
        this.selfInfo = selfInfo;
        this.createResult = createResult;
        this.shareCircleClient = shareCircleClient;
        this.wifiApManager = wifiApManager;
        this.wifiConnectManager = wifiConnectManager;
        this.wifiDirectManager = wifiDirectManager;
        this.isServer = isServer;
        this.serverIP = serverIP;
    }

    /**
     * Runs on a worker thread: accepts one connection on port 8989, records the peer's address as
     * serverIP, sends "ok", closes, then enters the share circle at that address.
     */
    private void createServerSocket() {
        final String ok = "ok";
        GlobalUtil.threadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Port 8989 must match the port createSocket connects to. Both sockets are closed
                // also when the handshake fails.
                try (ServerSocket serverSocket = new ServerSocket(8989);
                        Socket client = serverSocket.accept()) {
                    // Only the server side dials this port, so the peer's address becomes
                    // serverIP, replacing the value given to the constructor.
                    serverIP = client.getInetAddress().getHostAddress();
                    // No line break follows "ok"; closing the output stream below closes the
                    // socket and ends the stream, which is what lets the dialing side's readLine
                    // return "ok".
                    client.getOutputStream().write(ok.getBytes());
                    client.getOutputStream().close();
                    // Closed here, ahead of try-with-resources, so port 8989 is freed before the
                    // circle is entered.
                    serverSocket.close();
                    circleInfo.serverIP = serverIP;
                    enterShareCircle();
                } catch (IOException e) {
                    Log.e(LogUtil.LOG_TAG, Log.getStackTraceString(e));
                    failJoin();
                }
            }
        });
    }

    /**
     * Connects according to circleInfo.type. A WIFILAN circle is on the Wi-Fi that is connected
     * already, so it is entered at its serverIP at once. Other types do no work and go straight to
     * endTask.
     */
    private void createShareCircleClient() {
        if (circleInfo.type.equals(ShareCircleType.WIFIAP)) {
            // A WIFIAP circle must be a WifiApShareCircleInfo or this cast throws
            // ClassCastException; its scanResult is transient, so a deserialized circle carries
            // none.
            final WifiApShareCircleInfo wifiApShareCircleInfo = (WifiApShareCircleInfo) circleInfo;
            // Released by failJoin when the connect fails, otherwise by the outcome of
            // enterShareCircle.
            runningTasksCount.incrementAndGet();
            wifiConnectManager.connectWifi(
                    wifiApShareCircleInfo.scanResult,
                    wifiApShareCircleInfo.shareKey,
                    new WifiConnectManager.WifiConnectResult() {
                        @Override
                        public void onConnectFailed(String message) {
                            Log.d(LogUtil.LOG_TAG, message);
                            failJoin();
                        }

                        @Override
                        public void onConnectSuccess(String apSSID,
                                                     String apServerIP, String selfIP) {
                            Log.d(LogUtil.LOG_TAG, "On connect success...");
                            // The access point's address becomes the circle's server address, and
                            // the address given to this device is stored in the caller's selfInfo
                            // before entering.
                            circleInfo.serverIP = apServerIP;
                            selfInfo.ip = selfIP;
                            enterShareCircle();
                        }
                    });
        } else if (circleInfo.type.equals(ShareCircleType.WIFIDIRECT)) {
            if (wifiDirectManager != null) {
                final WifiP2pDevice device =
                        ((WifiDirectShareCircleInfo) circleInfo).device;
                // 建立连接操作
                // Taken once for the whole join; released when the client has entered or the join
                // has failed.
                runningTasksCount.incrementAndGet();
                wifiDirectManager.setConnectionInfoListener(new WifiP2pManager.ConnectionInfoListener() {
                    @Override
                    public void onConnectionInfoAvailable(WifiP2pInfo info) {
                        boolean isGroupOwner = info.isGroupOwner;
                        // Null when the report has no owner address; passed on as it is to
                        // createSocket or to serverIP.
                        String groupOwnerAddress = info.groupOwnerAddress == null
                                ? null : info.groupOwnerAddress.getHostAddress();
                        // Nothing is done until a group has formed, and only for the first such
                        // report.
                        if (info.groupFormed && !groupFormed) {
                            groupFormed = true;
                            // A server that does not own the group dials the owner so the owner
                            // learns the server's address; it then falls to the else below and
                            // enters at its own serverIP without waiting for the handshake.
                            if (isServer && !isGroupOwner) {
                                createSocket(groupOwnerAddress);
                            }
                            // A client that owns the group has only its own address as
                            // groupOwnerAddress, so it waits for the server to dial in and learns
                            // the address from that.
                            if (!isServer && isGroupOwner) {
                                createServerSocket();
                            } else {
                                // A server, owner or not, uses its own serverIP; a client that is
                                // not the owner takes the owner's address as the server's.
                                circleInfo.serverIP = isServer ? serverIP : groupOwnerAddress;
                                enterShareCircle();
                            }
                        }
                    }
                });
                // A group that has formed already was reported when the listener was set;
                // otherwise connecting forms it, and the listener hears of it.
                if (!groupFormed) {
                    wifiDirectManager.connect(device,
                            new WifiDirectConnectCallback() {
                                @Override
                                public void onSuccess() {
                                    Log.d(LogUtil.LOG_TAG, "Wi-Fi Direct connect started, waiting for the group...");
                                }

                                @Override
                                public void onFailure() {
                                    // A rejected connect request releases the count taken for this
                                    // join and reports failure.
                                    failJoin();
                                }

                            });
                }
            }
        } else if (circleInfo.type.equals(ShareCircleType.WIFILAN)) {
            // Taken so that the success or failure of enterShareCircle has a count to release.
            runningTasksCount.incrementAndGet();
            enterShareCircle();
        }
        // Reached on every path, including AUTO and a null wifiDirectManager, as soon as the
        // connect has been started rather than when it finishes.
        endTask();
    }

    /**
     * Connects the client to the server at circleInfo.serverIP and requests entry once connected;
     * either outcome releases the count taken for the join.
     */
    private void enterShareCircle() {
        shareCircleClient.connectToShareCircle(circleInfo, selfInfo, handler, new OperationResult() {

            @Override
            public void onFailed() {
                failJoin();
            }

            @Override
            public void onSucceed() {
                // Success is posted right after requestEnter returns, and only then is this join's
                // count released.
                shareCircleClient.requestEnter();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        createResult.onSucceed();
                    }
                });
                runningTasksCount.decrementAndGet();
            }
        });
    }

    /**
     * Reports the failure and releases the count taken for the step that failed.
     */
    private void failJoin() {
        // Posted rather than called, so createResult.onFailed runs on the handler's thread
        // whatever thread failed; the count drops at once on the calling thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                createResult.onFailed();
            }
        });
        runningTasksCount.decrementAndGet();
    }

    /**
     * Runs on a worker thread: dials the group owner's port 8989 until it reads the line "ok",
     * then closes the socket; it never gives up, and no caller hears the outcome.
     */
    private void createSocket(final String groupOwnerIp) {
        final String ok = "ok";
        GlobalUtil.threadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                boolean connected = false;
                Socket socket = new Socket();
                while (!connected) {
                    try {
                        // Binds to any free local port; on a socket used by an earlier attempt
                        // this throws, which is how a reply other than "ok" leads through the
                        // catch to a fresh socket.
                        socket.bind(null);
                        // Each attempt waits at most 5000 ms for the connection to open.
                        socket.connect((new InetSocketAddress(groupOwnerIp, 8989)), 5000);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        if (ok.equals(reader.readLine())) {
                            connected = true;
                        }
                        // Closing the reader closes the socket's input stream and with it the
                        // socket.
                        reader.close();
                    } catch (IOException e) {
                        try {
                            socket.close();
                        } catch (IOException e2) {
                           Log.e(LogUtil.LOG_TAG, Log.getStackTraceString(e2));
                        }
                        // A closed socket cannot connect again, so each retry needs a new one;
                        // retries start at once, with no pause.
                        socket = new Socket();
                        Log.e(LogUtil.LOG_TAG, Log.getStackTraceString(e));
                    } finally {
                        // Only a successful attempt closes here; a failed one was closed in the
                        // catch.
                        if (connected && socket != null && socket.isConnected()) {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                Log.e(LogUtil.LOG_TAG, Log.getStackTraceString(e));
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void doCommand() {
        // Covers closing the access point: failJoin releases it on failure, and on success it is
        // released after the join task has been started.
        runningTasksCount.incrementAndGet();
        // The device's own access point is closed before joining; if closing fails, the join is
        // reported failed and nothing is connected.
        wifiApManager.closeWifiAp(new OperationResult() {
            @Override
            public void onFailed() {
                failJoin();
            }

            @Override
            public void onSucceed() {
                // createShareCircleClient takes its own count for the connect before it ends the
                // task.
                startTask(new Runnable() {
                    @Override
                    public void run() {
                        createShareCircleClient();
                    }
                });
                runningTasksCount.decrementAndGet();
            }
        });
    }
}
