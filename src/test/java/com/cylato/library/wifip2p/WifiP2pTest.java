/*
 * Drives WifiP2p instances on Robolectric, with the P2P service shadowed by ShadowWifiP2pService
 * so that peers, connection info and action failures can be set. Host and client exchange data
 * over real loopback sockets. setUp initializes mWifiP2p and takes its onInitialized call, so
 * every test starts with an empty queue; mClient is initialized only by startClient. Broadcasts
 * and action results need the main looper idled before their callbacks appear. Socket events come
 * from worker threads and are awaited with next. tearDown cancels both sides.
 */
package com.cylato.library.wifip2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.cylato.library.Recorder;
import com.cylato.library.stubs.ShadowWifiP2pService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiP2pTest {
    /**
     * Host and client run in one process, so the client connects over loopback and each side sees
     * the other as 127.0.0.1.
     */
    private static final String LOOPBACK = "127.0.0.1";
    private static final String PEER_ADDRESS = "aa:bb:cc:dd:ee:ff";

    private final Recorder mCalls = new Recorder();
    private final Recorder mClientCalls = new Recorder();
    private final WifiP2p mWifiP2p = new WifiP2p();
    private final WifiP2p mClient = new WifiP2p();
    private Activity mActivity;
    private WifiManager mWifiManager;
    /**
     * Used by tests to set the peer list, the connection info for a channel and the failure reason
     * for the next action.
     */
    private ShadowWifiP2pService mService;

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mWifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mService = Shadow.extract(mActivity.getSystemService(Context.WIFI_P2P_SERVICE));
        mWifiP2p.initialize(mActivity, mCalls.callback(WifiP2p.Callback.class));
        // onInitialized reports 3, then the P2P support flag, which must match WifiManager. Taking
        // this call here keeps it out of every test's reads.
        assertEquals("onInitialized [3, " + mWifiManager.isP2pSupported() + "]", mCalls.next());
    }

    @After
    public void tearDown() {
        mWifiP2p.cancelHost();
        mClient.cancelClient();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        mActivity.sendBroadcast(intent);
        idle();
    }

    /**
     * Binding port 0 lets the OS pick an unused port. The port is released again when the try
     * block closes the socket, so the host or a client can use it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void startClient(int port) throws Exception {
        mClient.initialize(mActivity, mClientCalls.callback(WifiP2p.Callback.class));
        // The client's own onInitialized is taken off its queue here, so later reads line up with
        // connection events.
        assertEquals("onInitialized", mClientCalls.next().split(" ")[0]);
        mClient.startClient(LOOPBACK, port);
    }

    private Intent discovery(int state) {
        return new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, state);
    }

    @Test
    public void receiverListensOnceFromInitializeUntilPauseAndClearReleasesTheService() throws Exception {
        // WIFI_P2P_STATE_ENABLED arrives as 2 in onStateChanged. As in the Bluetooth test,
        // delivery starts at initialize and survives a second onResume without a duplicate.
        Intent p2pEnabled = new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        broadcast(p2pEnabled);
        assertEquals("onStateChanged [2]", mCalls.next());
        mWifiP2p.onResume();
        broadcast(p2pEnabled);
        assertEquals("onStateChanged [2]", mCalls.next());
        mCalls.assertNoMore();
        mWifiP2p.onPause();
        broadcast(p2pEnabled);
        mCalls.assertNoMore();
        mWifiP2p.onResume();
        broadcast(p2pEnabled);
        assertEquals("onStateChanged [2]", mCalls.next());

        broadcast(discovery(WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED));
        assertEquals("onDiscoveryChanged [2]", mCalls.next());
        // Idling after clear runs anything still queued on the main looper, such as the connect
        // result, before the check that clear silenced the receiver.
        mWifiP2p.connect(PEER_ADDRESS);
        mWifiP2p.clear();
        idle();
        broadcast(p2pEnabled);
        mCalls.assertNoMore();

        // Initializing again after clear works and reports onInitialized anew.
        mWifiP2p.initialize(mActivity, mCalls.callback(WifiP2p.Callback.class));
        assertEquals("onInitialized", mCalls.next().split(" ")[0]);
        mWifiP2p.onPause();
        mWifiP2p.clear();
    }

    @Test
    public void wifiIsSwitchedAndRestartedWhenTheSystemSaysItIsOff() throws Exception {
        // The shadow WifiManager starts enabled, and disableWifi and enableWifi switch it
        // directly.
        assertEquals(WifiManager.WIFI_STATE_ENABLED, mWifiP2p.getWifiState());
        assertEquals(mWifiManager.isP2pSupported(), mWifiP2p.isP2pSupported());
        mWifiP2p.disableWifi();
        assertEquals(WifiManager.WIFI_STATE_DISABLED, mWifiP2p.getWifiState());
        mWifiP2p.enableWifi();
        assertTrue(mWifiManager.isWifiEnabled());

        Intent off = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING);
        // restartWifi only turns Wi-Fi off. The broadcast saying it is now disabled (1, previously
        // disabling, 0) is what turns it back on.
        mWifiP2p.restartWifi();
        assertFalse(mWifiManager.isWifiEnabled());
        broadcast(off);
        assertEquals("onWifiStateChanged [1, 0]", mCalls.next());
        assertTrue(mWifiManager.isWifiEnabled());

        // The same broadcast after a plain disableWifi leaves Wi-Fi off, so the re-enable happens
        // only after restartWifi.
        mWifiP2p.disableWifi();
        broadcast(off);
        assertEquals("onWifiStateChanged [1, 0]", mCalls.next());
        assertFalse(mWifiManager.isWifiEnabled());
    }

    @Test
    public void discoveryReportsItsStateAndThePeersFoundWhileDiscovering() throws Exception {
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = PEER_ADDRESS;
        peer.deviceName = "tablet";
        // The peer set here is reported as onDeviceFound only while discovery counts as started.
        // Before the started broadcast and after the stopped one, a peers-changed broadcast gives
        // onPeersChanged alone.
        mService.setPeers(new WifiP2pDeviceList(new ArrayList<>(Collections.singletonList(peer))));
        Intent peersChanged = new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

        // Calling discoverPeers is not enough; only the started broadcast switches peer reporting
        // on.
        mWifiP2p.discoverPeers();
        idle();
        broadcast(peersChanged);
        assertEquals("onPeersChanged null", mCalls.next());
        mCalls.assertNoMore();

        broadcast(discovery(WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED));
        assertEquals("onDiscoveryChanged [2]", mCalls.next());
        broadcast(peersChanged);
        assertEquals("onPeersChanged null", mCalls.next());
        assertEquals("onDeviceFound [" + PEER_ADDRESS + ", tablet]", mCalls.next());

        mWifiP2p.stopDiscovery();
        // The stopped broadcast reports state 1 and switches peer reporting off again.
        broadcast(discovery(WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED));
        assertEquals("onDiscoveryChanged [1]", mCalls.next());
        broadcast(peersChanged);
        assertEquals("onPeersChanged null", mCalls.next());
        mCalls.assertNoMore();
    }

    @Test
    public void refusedActionsAreReportedWithTheirReason() throws Exception {
        // Each failure applies to the next action only, and idle delivers its callback. Each one
        // names the manager method with the reason: ERROR is 0, P2P_UNSUPPORTED 1, BUSY 2.
        mService.setNextActionFailure(WifiP2pManager.BUSY);
        mWifiP2p.discoverPeers();
        idle();
        mService.setNextActionFailure(WifiP2pManager.ERROR);
        mWifiP2p.stopDiscovery();
        idle();
        mService.setNextActionFailure(WifiP2pManager.P2P_UNSUPPORTED);
        mWifiP2p.connect(PEER_ADDRESS);
        idle();
        mService.setNextActionFailure(WifiP2pManager.BUSY);
        mWifiP2p.createGroup();
        idle();
        assertEquals("onFailure [discoverPeers, 2]", mCalls.next());
        assertEquals("onFailure [stopPeerDiscovery, 0]", mCalls.next());
        assertEquals("onFailure [connect, 1]", mCalls.next());
        assertEquals("onFailure [createGroup, 2]", mCalls.next());

        // removeGroup reports no failure while no host has been started. After startHost, the same
        // queued failure is reported.
        mService.setNextActionFailure(WifiP2pManager.BUSY);
        mWifiP2p.removeGroup();
        idle();
        mCalls.assertNoMore();
        mWifiP2p.startHost(freePort());
        mService.setNextActionFailure(WifiP2pManager.BUSY);
        mWifiP2p.removeGroup();
        idle();
        assertEquals("onFailure [removeGroup, 2]", mCalls.next());
    }

    @Test
    public void groupIsReportedOnceTheConnectionIsFormed() throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        // Connection info is keyed by the channel that WifiP2p keeps in its private mChannel
        // field, so it is read by reflection.
        mService.setConnectionInfo(ReflectionHelpers.getField(mWifiP2p, "mChannel"), info);

        // These actions succeed without callbacks; group details appear only after a
        // connection-changed broadcast.
        mWifiP2p.connect(PEER_ADDRESS);
        mWifiP2p.cancelConnect();
        mWifiP2p.connect(PEER_ADDRESS);
        mWifiP2p.createGroup();
        idle();
        mCalls.assertNoMore();

        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P,
                        0, true, NetworkInfo.State.CONNECTED)));
        // The first flag is the NetworkInfo's availability and the second whether it is connected.
        // Once connected, the group is reported with the owner flag and the owner's address.
        assertEquals("onConnectionChanged [true, true]", mCalls.next());
        assertEquals("onGroupFormed [true, " + LOOPBACK + "]", mCalls.next());

        mWifiP2p.removeGroup();
        mWifiP2p.disconnect();
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI_P2P,
                        0, true, NetworkInfo.State.DISCONNECTED)));
        // When disconnected, no onGroupFormed follows the connection change.
        assertEquals("onConnectionChanged [true, false]", mCalls.next());
        mCalls.assertNoMore();
    }

    @Test
    public void deviceBroadcastsAreReported() throws Exception {
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = PEER_ADDRESS;
        device.deviceName = "phone";
        device.status = WifiP2pDevice.CONNECTED;
        device.groupCapability = 1;    // group owner bit
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device));
        // Wi-Fi 3 is enabled and 2 enabling, and P2P 1 is disabled. Device status 0 is CONNECTED,
        // and the last flag is true because groupCapability has bit 1 set.
        assertEquals("onWifiStateChanged [3, 2]", mCalls.next());
        assertEquals("onStateChanged [1]", mCalls.next());
        assertEquals("onThisDeviceChanged [0, phone, " + PEER_ADDRESS + ", true]", mCalls.next());
    }

    @Test
    public void hostAcceptsHearsAndSendsToItsPeers() throws Exception {
        int port = freePort();
        mWifiP2p.startHost(port);
        startClient(port);
        // The host names the client by its loopback address. The client's two host addresses are
        // both loopback here.
        assertEquals("onPeerConnected [" + LOOPBACK + "]", mCalls.next());
        assertEquals("onConnectedToHost [" + LOOPBACK + ", " + LOOPBACK + "]", mClientCalls.next());

        mClient.sendMessageToAll("hello host");
        assertEquals("onMessageReceived [" + LOOPBACK + ", hello host]", mCalls.next());
        mWifiP2p.sendMessageToAll("hello all");
        mWifiP2p.sendMessage(new String[]{"10.0.0.9"}, "not for you");
        mWifiP2p.sendMessage(new String[]{LOOPBACK}, "just you");
        assertEquals("onMessageReceived [" + LOOPBACK + ", hello all]", mClientCalls.next());
        assertEquals("onMessageReceived [" + LOOPBACK + ", just you]", mClientCalls.next());

        mClient.cancelClient();
        assertEquals("onPeerDisconnected [" + LOOPBACK + "]", mCalls.next());
        // Removing a peer that already left, then sending to nobody, gives no host callback.
        mWifiP2p.hostRemoveConnection(LOOPBACK);
        mWifiP2p.sendMessageToAll("nobody there");
        mCalls.assertNoMore();

        // After this, a new client's connect fails with onError then onConnectFailed.
        mWifiP2p.stopAcceptingNewConnectionsOnHost();
        mClient.startClient(LOOPBACK, port);
        assertEquals("onError", mClientCalls.next().split(" ")[0]);
        assertEquals("onConnectFailed [" + LOOPBACK + "]", mClientCalls.next());
    }

    @Test
    public void hostSendsToAllWhilePeersJoin() throws Exception {
        int port = freePort();
        mWifiP2p.startHost(port);
        List<Socket> peers = new ArrayList<>();
        Thread joining = new Thread(() -> {
            try {
                // i runs from 2 to 99, giving 98 peers, each bound to its own loopback address.
                // The host therefore sees a different remote address per peer.
                for (int i = 2; i < 100; i++) {
                    Socket peer = new Socket();
                    peer.bind(new InetSocketAddress("127.0.0." + i, 0));
                    peer.connect(new InetSocketAddress(LOOPBACK, port));
                    peers.add(peer);
                }
            } catch (IOException e) {
                // An IOException ends the joining loop early, so the size check below fails.
                throw new UncheckedIOException(e);
            }
        });
        joining.start();
        // Sends go on only while peers are still joining, so each send may race an accept.
        while (joining.isAlive()) {
            mWifiP2p.sendMessageToAll("hello all");
        }
        assertEquals(98, peers.size());
        // The host is cancelled before the peer sockets close, so no disconnects are reported into
        // the queue during cleanup.
        mWifiP2p.cancelHost();
        for (Socket peer : peers) {
            peer.close();
        }
    }

    @Test
    public void clientJoinsTheHostChatsAndHearsItGo() throws Exception {
        int port = freePort();
        mWifiP2p.startHost(port);
        startClient(port);
        assertEquals("onConnectedToHost [" + LOOPBACK + ", " + LOOPBACK + "]", mClientCalls.next());
        assertEquals("onPeerConnected [" + LOOPBACK + "]", mCalls.next());

        mClient.sendMessageToAll("to all");
        mClient.sendMessage(new String[]{LOOPBACK}, "to you");
        assertEquals("onMessageReceived [" + LOOPBACK + ", to all]", mCalls.next());
        assertEquals("onMessageReceived [" + LOOPBACK + ", to you]", mCalls.next());
        mWifiP2p.sendMessageToAll("welcome");
        assertEquals("onMessageReceived [" + LOOPBACK + ", welcome]", mClientCalls.next());

        // When the host closes the connection, the client sees it as onPeerDisconnected with the
        // host address, and the host's own queue gets nothing.
        mWifiP2p.hostCloseConnection(LOOPBACK);
        assertEquals("onPeerDisconnected [" + LOOPBACK + "]", mClientCalls.next());
        mCalls.assertNoMore();
    }

    @Test
    public void requestLocationPermissionAsksTheUser() {
        mWifiP2p.requestLocationPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(mActivity).getLastRequestedPermission().requestedPermissions);
        // Same literal request code as the Bluetooth test.
        assertEquals(10246, shadowOf(mActivity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void locationRequestExplainsFirstWhenTheSystemAsksForARationale() {
        shadowOf(mActivity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        mWifiP2p.requestLocationPermission();
        assertEquals(null, shadowOf(mActivity).getLastRequestedPermission());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(mActivity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void connectingWhereNothingListensOrHostingOnATakenPortFails() throws Exception {
        // Nothing listens on a freshly released port, so connect fails with onError then
        // onConnectFailed.
        startClient(freePort());
        assertEquals("onError", mClientCalls.next().split(" ")[0]);
        assertEquals("onConnectFailed [" + LOOPBACK + "]", mClientCalls.next());

        // The try keeps the port bound while startHost runs, so the server thread cannot listen
        // there and reports onError tagged ServerThread.
        try (ServerSocket taken = new ServerSocket(0)) {
            mWifiP2p.startHost(taken.getLocalPort());
            assertTrue(mCalls.next().startsWith("onError [WifiP2p-ServerThread-java, ServerThread, "));
        }
    }

    @Test
    public void sendWithNoConnectionReportsThreadIsNull() throws Exception {
        mWifiP2p.sendMessageToAll("lost");
        mWifiP2p.sendMessage(new String[]{LOOPBACK}, "lost");
        assertEquals("onError [WifiP2p-java, clientSendMessageToAll, thread-is-null]", mCalls.next());
        assertEquals("onError [WifiP2p-java, clientSendMessage, thread-is-null]", mCalls.next());

        // Once startHost has run, even after cancelHost, sends report under the host method names.
        mWifiP2p.startHost(freePort());
        mWifiP2p.cancelHost();
        mWifiP2p.sendMessageToAll("lost");
        mWifiP2p.sendMessage(new String[]{LOOPBACK}, "lost");
        assertEquals("onError [WifiP2p-java, hostSendMessageToAll, thread-is-null]", mCalls.next());
        assertEquals("onError [WifiP2p-java, hostSendMessage, thread-is-null]", mCalls.next());
    }
}
