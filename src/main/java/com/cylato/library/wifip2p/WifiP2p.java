package com.cylato.library.wifip2p;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

/**
 * Wraps one WifiP2pManager channel, a broadcast receiver and at most one server thread or one
 * client thread. Call initialize() before any other method. The state flags below are updated from
 * system broadcasts, not from the action listeners.
 */
public class WifiP2p {

    private WifiP2pManager mManager;
    private WifiP2pManager.Channel mChannel;
    private Activity mActivity;
    private Callback mCallback;
    private ServerThread mServerThread;
    private ClientThread mClientThread;

    private boolean mRestartingWifi = false;
    private boolean mIsDiscovering = false;
    private boolean mIsConnecting = false;
    private boolean mIsConnected = false;
    private boolean mIsHost = false;
    private boolean mIsReceiverRegistered = false;

    /**
     * Returns whether Wi-Fi is enabled or disabled.
     * @return WIFI_STATE_DISABLED if Wi-Fi is disabled,
     *         WIFI_STATE_ENABLED if Wi-Fi is enabled,
     *         WIFI_STATE_DISABLING if Wi-Fi is in the process of disabling,
     *         WIFI_STATE_ENABLING if Wi-Fi is in the process of enabling,
     *         WIFI_STATE_UNKNOWN if the state is unknown.
     */
    public int getWifiState() {
        WifiManager wifiManager = (WifiManager)mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getWifiState();
    }

    /**
     * Check if Wi-Fi Direct is supported by the device.<br/>
     * <b>Note:</b> This is for Android 5.0 and higher! Older versions always return true.
     * @return true if Wi-Fi Direct is supported, false otherwise.
     */
    public boolean isP2pSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WifiManager wifiManager = (WifiManager)mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.isP2pSupported();
        } else {
            return true;
        }
    }

    /**
     * Initializes Wi-Fi Direct. Note: Do not forget to call <b>clear()</b> in your Activity's onDestroy method.
     * @param activity   Activity
     * @param callback   Callback to receive various information via its methods.
     */
    public void initialize(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
        mManager = (WifiP2pManager) mActivity.getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel uses the main looper, so every ActionListener and the peer and
        // connection-info listeners run on the main thread.
        mChannel = mManager.initialize(mActivity, mActivity.getMainLooper(), null);
        // Exactly one onInitialized overload is called, chosen by SDK level. Callers must
        // implement both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCallback.onInitialized(getWifiState(), isP2pSupported());
        } else {
            mCallback.onInitialized(getWifiState());
        }
        // Registered last, after mCallback is set, because the receiver uses mCallback unchecked.
        registerReceiver();
    }

    /**
     * Order matters here. onPause() unregisters the receiver first, so no broadcast reaches a null
     * mCallback during teardown. The stop, cancel and remove calls still need mManager and
     * mChannel, so the fields are nulled last. After this, most public methods throw until
     * initialize() is called again.
     */
    public void clear() {
        onPause();

        if (mIsDiscovering) {
            stopDiscovery();
        }

        if (mIsConnecting) {
            cancelConnect();
        }

        if (mIsConnected) {
            removeGroup();
        }

        cancelHost();

        cancelClient();

        // These calls exist only from Android 4.1. Their results are ignored, since teardown
        // continues either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mManager.clearServiceRequests(mChannel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {}

                        @Override
                        public void onFailure(int reasonCode) {}
                    }
            );
            mManager.clearLocalServices(mChannel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {}

                        @Override
                        public void onFailure(int reasonCode) {}
                    }
            );
        }

        mActivity = null;
        mManager = null;
        mChannel = null;
        mCallback = null;
    }

    void registerReceiver() {
        // Register-Intents need to be prepared
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        }

        // Register the Receiver
        mActivity.registerReceiver(mReceiver, intentFilter);
        mIsReceiverRegistered = true;
    }

    /**
     * To be called in Activity's onResume() method.
     */
    public void onResume() {
        // The mActivity check makes onResume() and onPause() do nothing before initialize() and
        // after clear(). The flag prevents registering or unregistering twice.
        if (mActivity != null && !mIsReceiverRegistered) {
            registerReceiver();
        }
    }

    /**
     * To be called in Activity's onPause() method.
     */
    public void onPause() {
        if (mActivity != null && mIsReceiverRegistered) {
            mActivity.unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;
        }
    }

    /**
     * Enable Wi-Fi.
     */
    public void enableWifi() {
        WifiManager wifiManager = (WifiManager)mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
    }

    /**
     * Disable Wi-Fi.
     */
    public void disableWifi() {
        WifiManager wifiManager = (WifiManager)mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(false);
    }

    /**
     * Start discovering peers. Failure is reported via callback.
     */
    public void discoverPeers() {
        // Success is not recorded here. mIsDiscovering changes only when the discovery-changed
        // broadcast arrives.
        mManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {}

            @Override
            public void onFailure(int reasonCode) {
                if (mCallback != null) {
                    mCallback.onFailure("discoverPeers", reasonCode);
                }
            }
        });
    }

    /**
     * Stop discovering peers.<br/>
     * <b>Note:</b> This is for Android 4.1 and higher!
     */
    public void stopDiscovery() {
        // On versions below Android 4.1 this does nothing. Discovery there is not tracked either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mManager.stopPeerDiscovery(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {}

                @Override
                public void onFailure(int reasonCode) {
                    if (mCallback != null) {
                        mCallback.onFailure("stopPeerDiscovery", reasonCode);
                    }
                }
            });
        }
    }

    /**
     * Connect to peer with peer's WiFi address.
     * @param deviceAddress Address of peer's Wi-Fi.
     */
    public void connect(String deviceAddress) {
        // mIsConnecting is set before the async connect. Only the connection-changed broadcast or
        // cancelConnect() clears it. The onFailure below leaves it as it is.
        if (mIsConnecting) {
            cancelConnect();
        }
        mIsConnecting = true;

        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = deviceAddress;
        // Push-button setup, so no PIN is exchanged.
        config.wps.setup = WpsInfo.PBC;
        // Valid range is 0 to 15.
        config.groupOwnerIntent = 0;    // least inclination to become group owner

        mManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {}

            @Override
            public void onFailure(int reason) {
                if (mCallback != null) {
                    mCallback.onFailure("connect", reason);
                }
            }
        });
    }

    /**
     * mIsConnected is cleared at once rather than waiting for the broadcast, so a later clear()
     * does not call removeGroup() a second time.
     */
    public void disconnect() {
        mIsConnected = false;
        removeGroup();
        cancelHost();
        cancelClient();
    }

    /**
     * Does nothing unless a connect is pending. The flag is cleared before the async cancel, and
     * the result is ignored.
     */
    public void cancelConnect() {
        if (mIsConnecting) {
            mIsConnecting = false;
            mManager.cancelConnect(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {}

                @Override
                public void onFailure(int reasonCode) {}
            });
        }
    }

    /**
     * Restart Wi-Fi.<br/>
     * Async call: disables the Wi-Fi and in callback onWifiStateChanged enables the Wi-Fi back up.
     */
    public void restartWifi() {
        // Finishing the restart depends on the receiver seeing WIFI_STATE_DISABLED. If the
        // receiver is unregistered at that moment, the flag stays set and Wi-Fi stays off until a
        // later disabled broadcast is received.
        mRestartingWifi = true;
        disableWifi();
    }

    public void createGroup() {
        mManager.createGroup(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {}

            @Override
            public void onFailure(int reason) {
                if (mCallback != null) {
                    mCallback.onFailure("createGroup", reason);
                }
            }
        });
    }

    public void removeGroup() {
        mManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {}

            @Override
            public void onFailure(int reason) {
                // Failures are reported only while acting as host. A client calling removeGroup()
                // through disconnect() or clear() gets no failure callback.
                if (mCallback != null && mIsHost) {
                    mCallback.onFailure("removeGroup", reason);
                }
            }
        });
    }

    /**
     * Starts listening on the specified TCP port for incoming connections.
     * @param port specified TCP port to start listening
     */
    public void startHost(int port) {
        // Only one server thread is kept. A running one is cancelled and replaced. mIsHost is set
        // before the thread starts, so sends are routed to the new server at once.
        if (mServerThread != null && mServerThread.isAlive()) {
            cancelHost();
        }
        mIsHost = true;
        // The thread gets the callback reference as it is now. A later change to mCallback does
        // not reach it.
        mServerThread = new ServerThread(port, mCallback);
        mServerThread.start();
    }

    /**
     * Existing client connections stay open; only new ones are refused. Discovery is stopped as
     * well.
     */
    public void stopAcceptingNewConnectionsOnHost() {
        if (mServerThread != null) {
            mServerThread.closeAcceptSocket();
        }
        if (mIsDiscovering) {
            stopDiscovery();
        }
    }

    public void hostCloseConnection(String clientAddress) {
        if (mServerThread != null) {
            mServerThread.closeConnection(clientAddress);
        }
    }

    public void hostRemoveConnection(String clientAddress) {
        if (mServerThread != null) {
            mServerThread.removeConnection(clientAddress);
        }
    }

    /**
     * The accept socket is closed only while it is still accepting, so it is not closed twice
     * after stopAcceptingNewConnectionsOnHost(). mIsHost is left unchanged.
     */
    void cancelHost() {
        if (mServerThread != null) {
            if (mServerThread.isAcceptingNewConnections()) {
                mServerThread.closeAcceptSocket();
            }
            mServerThread.cancel();
            mServerThread = null;
        }
    }

    /**
     * Starts a TCP connection with host on the specified host address and TCP port.
     * After successfully connecting callback onConnectedToHost(hostInetAddress, hostName) is triggered.
     * When the connection fails because of some error the callback onConnectFailed(hostAddress) is triggered.
     * @param hostAddress specified host address
     * @param port        specified TCP port
     */
    public void startClient(String hostAddress, int port) {
        // Discovery is stopped before opening the client socket, and any running client thread is
        // replaced.
        if (mIsDiscovering) {
            stopDiscovery();
        }
        if (mClientThread != null && mClientThread.isAlive()) {
            cancelClient();
        }
        mIsHost = false;
        mClientThread = new ClientThread(hostAddress, port, mCallback);
        mClientThread.start();
    }

    void cancelClient() {
        if (mClientThread != null) {
            mClientThread.cancel();
            mClientThread = null;
        }
    }

    /**
     * On the host's side the method sends message to all the connected peers or on the
     * client's side the method sends the message to the host.
     * @param message message to send.
     */
    public void sendMessageToAll(String message) {
        // Routing follows mIsHost, which belongs to whichever of startHost() or startClient() ran
        // last. It does not depend on which thread is still alive. On the client side this is the
        // same as sendMessage().
        if (mIsHost) {
            if (mServerThread != null) {
                mServerThread.sendMessageToAll(message);
            } else {
                mCallback.onError("WifiP2p-java", "hostSendMessageToAll", "thread-is-null");
            }
        } else {
            if (mClientThread != null) {
                mClientThread.sendMessage(message);
            } else {
                mCallback.onError("WifiP2p-java", "clientSendMessageToAll", "thread-is-null");
            }
        }
    }

    /**
     * On the host's side the method sends message to the specified clients or on the
     * client's side the method sends the message to the host.
     * @param clientAddresses   client addresses to send messages to
     * @param message           message to send
     */
    public void sendMessage(String[] clientAddresses, String message) {
        // clientAddresses is used only on the host side. A client always sends to its single host.
        if (mIsHost) {
            if (mServerThread != null) {
                mServerThread.sendMessage(clientAddresses, message);
            } else {
                mCallback.onError("WifiP2p-java", "hostSendMessage", "thread-is-null");
            }
        } else {
            if (mClientThread != null) {
                mClientThread.sendMessage(message);
            } else {
                mCallback.onError("WifiP2p-java", "clientSendMessage", "thread-is-null");
            }
        }
    }

    private boolean doNeedLocationPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && mActivity.checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing below Android 6.0. Both paths use the same request code, which the Activity
     * receives in onRequestPermissionsResult. When the system suggests a rationale, the request is
     * made only after the user presses the positive button.
     */
    public void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mActivity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        mActivity,
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

                // Setting Dialog Title
                alertDialog.setTitle("Permission explanation")
                        // Setting Dialog Message
                        .setMessage("From Android Marshmallow (version 6.0) Wi-Fi Direct needs " +
                                "location permission to be discoverable by the other devices. " +
                                "Without this permission other devices won't be able to find " +
                                "your device and connect.")
                        // On pressing request permission button
                        .setPositiveButton("Request permission",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mActivity.requestPermissions(
                                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                                10246);
                                    }
                                })
                        // on pressing cancel button
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                // Showing Alert Message
                alertDialog.create().show();
            } else {
                mActivity.requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        10246);
            }
        }
    }

    /**
     * Runs on the main thread and calls mCallback without a null check. This holds only because
     * clear() unregisters the receiver before it nulls mCallback. Keep that order if either method
     * changes.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // -1 is the default when the extra is missing. It is passed to the callback
                // unchanged.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                int previousWifiState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1);
                mCallback.onWifiStateChanged(wifiState, previousWifiState);
                // Only the final DISABLED state completes a restart; DISABLING is passed on and
                // otherwise ignored. The flag is cleared before enableWifi(), so the ENABLING and
                // ENABLED broadcasts that follow do not start another cycle.
                if (mRestartingWifi && wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    mRestartingWifi = false;
                    enableWifi();
                }
            } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                mCallback.onStateChanged(state);
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                // Ignores connection changes that arrive after clear().
                if (mManager == null) {
                    return;
                }
                NetworkInfo networkInfo = intent
                        .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

                // Both branches clear mIsConnecting, so any connection result ends a pending
                // connect. Group details arrive later through mConnectionInfoListener.
                if (networkInfo.isConnected()) {
                    mIsConnecting = false;
                    mIsConnected = true;
                    mManager.requestConnectionInfo(mChannel, mConnectionInfoListener);
                } else {
                    mIsConnecting = false;
                    mIsConnected = false;
                }
                // Fired for every connection change, connected or not, after the flags are
                // updated.
                mCallback.onConnectionChanged(networkInfo.isAvailable(), networkInfo.isConnected());
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // mIsDiscovering is set only by the discovery-changed broadcast, which is
                // registered only on Android 4.1 and higher. Below that, peers are never
                // requested, but onPeersChanged still fires.
                if (mManager != null && mIsDiscovering) {
                    // Peers are only requested when neither connected to a host nor acting as a host.
                    if (mClientThread == null && mServerThread == null) {
                        mManager.requestPeers(mChannel, mPeerListListener);
                    }
                }
                mCallback.onPeersChanged();
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                mCallback.onThisDeviceChanged(device.status, device.deviceName, device.deviceAddress, device.isGroupOwner());
            } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
                // Any value other than STARTED, including the -1 default, counts as stopped.
                if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
                    mIsDiscovering = true;
                } else {
                    mIsDiscovering = false;
                }
                mCallback.onDiscoveryChanged(state);
            }
        }
    };

    private final WifiP2pManager.PeerListListener mPeerListListener =
            new WifiP2pManager.PeerListListener() {
                @Override
                public void onPeersAvailable(WifiP2pDeviceList wifiP2pDeviceList) {
                    // The full current list is reported each time, so the same device is reported
                    // again on every change. Devices that have gone are never reported as removed.
                    for (WifiP2pDevice device : wifiP2pDeviceList.getDeviceList()) {
                        mCallback.onDeviceFound(device.deviceAddress, device.deviceName);
                    }
                }
            };

    private final WifiP2pManager.ConnectionInfoListener mConnectionInfoListener =
            new WifiP2pManager.ConnectionInfoListener() {
                @Override
                public void onConnectionInfoAvailable(WifiP2pInfo info) {
                    // Nothing is reported until a group has formed. The owner's address is passed
                    // as a text IP address.
                    if (info.groupFormed) {
                        mCallback.onGroupFormed(info.isGroupOwner, info.groupOwnerAddress.getHostAddress());
                    }
                }
            };

    /**
     * Callback.
     *
     * <b>Note:</b> Some methods may be called from a separate worker Thread. You need them to be called on Android MainThread?
     * Override them in your class and make handler with: new Handler(Looper.getMainLooper())
     */
    public interface Callback {
        /**
         * <b>Note:</b> This method is called from <b>initialize()</b> on Android versions below 5.0.<br/>
         * This may be used to check and act on the current Wi-Fi state via <b>wifiP2p.getWifiState()</b>.
         * @param wifiState WIFI_STATE_DISABLED if Wi-Fi is disabled,
         *                  WIFI_STATE_ENABLED if Wi-Fi is enabled,
         *                  WIFI_STATE_DISABLING if Wi-Fi is in the process of disabling,
         *                  WIFI_STATE_ENABLING if Wi-Fi is in the process of enabling,
         *                  WIFI_STATE_UNKNOWN if the state is unknown
         */
        void onInitialized(int wifiState);

        /**
         * <b>Note:</b> This is for Android 5.0 and higher!<br/>
         * <b>Note:</b> This method is called from <b>initialize()</b>.<br/>
         * This may be used to validate if Wi-Fi Direct is supported on this device.
         * @param wifiState             WIFI_STATE_DISABLED if Wi-Fi is disabled,
         *                              WIFI_STATE_ENABLED if Wi-Fi is enabled,
         *                              WIFI_STATE_DISABLING if Wi-Fi is in the process of disabling,
         *                              WIFI_STATE_ENABLING if Wi-Fi is in the process of enabling,
         *                              WIFI_STATE_UNKNOWN if the state is unknown.
         * @param isSupportedByDevice   true if Wi-Fi Direct is currently supported by device, false otherwise.
         */
        void onInitialized(int wifiState, boolean isSupportedByDevice);

        /**
         * Indicates that Wi-Fi state is changed.
         * @param newState         WIFI_STATE_DISABLED if Wi-Fi is disabled,
         *                         WIFI_STATE_ENABLED if Wi-Fi is enabled,
         *                         WIFI_STATE_DISABLING if Wi-Fi is in the process of disabling,
         *                         WIFI_STATE_ENABLING if Wi-Fi is in the process of enabling,
         *                         WIFI_STATE_UNKNOWN if the state is unknown.
         * @param previousWifiState WIFI_STATE_DISABLED, WIFI_STATE_ENABLED, WIFI_STATE_DISABLING,
         *                         WIFI_STATE_ENABLING, or WIFI_STATE_UNKNOWN. See newState.
         */
        void onWifiStateChanged(int newState, int previousWifiState);

        /**
         * Indicates that peers discovery state is changed.<br/>
         * <b>Note:</b> This is for Android 4.1 and higher!
         * @param discoveryState WIFI_P2P_DISCOVERY_STARTED or WIFI_P2P_DISCOVERY_STOPPED
         */
        void onDiscoveryChanged(int discoveryState);

        /**
         * Indicate that Wi-Fi P2P state is now enabled/disabled.
         * @param state WIFI_P2P_STATE_ENABLED, WIFI_P2P_STATE_DISABLED
         */
        void onStateChanged(int state);

        /**
         * Indicates that connection got connected or disconnected.
         * @param availableState if available
         * @param connectedState if connected
         */
        void onConnectionChanged(boolean availableState, boolean connectedState);

        /**
         * Indicates that peers list has changed. Could mean same or different (peer status can be read via onDeviceFound).<br/>
         * Note: At this point don't have referrences to Peers, only addresses come in via onDeviceFound.
         * @see #onDeviceFound(String deviceAddress, String deviceName)
         */
        void onPeersChanged();

        /**
         * Peer has been found.
         * @param deviceAddress the Wi-Fi Direct device address
         * @param deviceName    the Wi-Fi Direct device name
         */
        void onDeviceFound(String deviceAddress, String deviceName);

        /**
         * This can be used to record this device's name for further development or debugging.
         * @param deviceStatus
         *          Device Status. (connected, disconnected, etc)
         * @param deviceName
         *          Device Name given in Android system.
         * @param deviceAddress
         *          Wi-Fi Device Address.
         * @param isGroupOwner
         *          true if this device is the group owner.
         */
        void onThisDeviceChanged(int deviceStatus, String deviceName, String deviceAddress, boolean isGroupOwner);

        /**
         * It should be called after connection to another device is established.
         * It is not safe to start SeverSocket or ClientSocket before this.
         * @param isGroupOwner             true if this device is the group owner
         * @param groupOwnerInetAddress    IP address that enables other devices to connect to.
         */
        void onGroupFormed(boolean isGroupOwner, String groupOwnerInetAddress);

        /**
         * Invoked when opening or closing a socket fails, or when a message can't be sent because
         * the host or client thread is missing.
         * Does <b>NOT</b> inlcude i/o problem with a socket (use <b>onPeerDisconnected()</b> for that).
         * @param error	source of the error
         * @param action name of the action that failed
         * @param cause the cause of the error
         */
        void onError(String error, String action, String cause);

        /**
         * Invoked when the connection with the peer got lost because of some reason.
         * @param peerAddress address of the peer whose connection got dropped
         */
        void onPeerDisconnected(String peerAddress);

        /**
         * Invoked when a message from a peer is received.
         * @param peerAddress address of the peer the message was received from
         * @param message     message received
         */
        void onMessageReceived(String peerAddress, String message);

        /**
         * Invoked on host side when a peer (client) has successfully connected to server socket.
         * @param peerAddress address of the peer
         */
        void onPeerConnected(String peerAddress);

        /**
         * Invoked on client side when the connection to the host (server) has been established.
         * @param hostInetAddress   host's address
         * @param hostName          host's name
         */
        void onConnectedToHost(String hostInetAddress, String hostName);

        /**
         * Invoked on client side when the connection to the host (server) hasn't been established.
         * @param hostAddress address of the host (server)
         */
        void onConnectFailed(String hostAddress);

        /**
         * Invoked when one of Wi-Fi Direct async calls fails.<br/>
         * <b>Note:</b> This does <b>NOT</b> inlcude i/o problems with sockets!
         * Use methods onPeerDisconnected(...), onConnectFailed(...) or onError(...) for that.
         * @param action name of the action that failed. (discoverPeers, stopPeerDiscovery, connect, createGroup, removeGroup)
         * @param reason failure reason.
         *               ERROR Indicates that the operation failed due to an internal error.
         *               P2P_UNSUPPORTED Indicates that the operation failed because p2p is unsupported on the device.
         *               BUSY Indicates that the operation failed because the framework is busy and unable to service the request.
         *               NO_SERVICE_REQUESTS Indicates that discoverServices failed because no service requests are added.
         */
        void onFailure(String action, int reason);
    }
}
