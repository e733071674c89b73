/*
 * Drives Bluetooth instances against Robolectric's adapter and checks, through Recorder queues,
 * which callbacks each reports and in what order. setUp gives the adapter an address, turns it on,
 * names the remote host device and initializes mBluetooth as the host side. mClient is initialized
 * only by startClient, as a client on the same adapter. tearDown cancels both the host and the
 * client. Socket callbacks come from worker threads, so tests wait for them with next instead of
 * reading the queue right away.
 */
package com.cylato.library.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.cylato.library.Recorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Host and client pass the same UUID to initialize, which is what lets the client reach the
     * host's listening socket.
     */
    private static final String SERVICE_UUID = "fa87c0d0-afac-11de-8a39-0800200c9a66";
    /**
     * Host and client share one adapter. The host therefore sees the client at this address, and
     * the client sees the host at HOST_ADDRESS.
     */
    private static final String OWN_ADDRESS = "AA:BB:CC:DD:EE:FF";
    private static final String HOST_ADDRESS = "11:22:33:44:55:66";

    private final Recorder mHostCalls = new Recorder();
    private final Recorder mClientCalls = new Recorder();
    private final Bluetooth mBluetooth = new Bluetooth();
    private final Bluetooth mClient = new Bluetooth();
    private Activity mActivity;
    private BluetoothAdapter mAdapter;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(mAdapter).setAddress(OWN_ADDRESS);
        mAdapter.enable();
        // Naming this device makes host-side callbacks seen by the client carry "host". The
        // client's own device has no name, so the host's onDeviceConnected shows null.
        shadowOf(mAdapter.getRemoteDevice(HOST_ADDRESS)).setName("host");
        // The tests expect broadcasts to reach the receiver as soon as initialize returns, with no
        // onResume needed.
        mBluetooth.initialize(mActivity, mHostCalls.callback(Bluetooth.Callback.class), "chat", SERVICE_UUID);
    }

    @After
    public void tearDown() {
        // Both sides are cancelled whatever the test did, including tests that never started a
        // client.
        mBluetooth.cancelHost();
        mClient.cancelClient();
    }

    /**
     * sendBroadcast only queues delivery on the main looper. Idling the looper runs the receiver
     * before the test reads the recorder.
     */
    private void broadcast(Intent intent) {
        mActivity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The client uses the same activity and therefore the same adapter as the host. It records
     * into its own queue, so the two sides' calls stay apart.
     */
    private void startClient() {
        mClient.initialize(mActivity, mClientCalls.callback(Bluetooth.Callback.class), "chat", SERVICE_UUID);
        mClient.startClient(HOST_ADDRESS);
    }

    @Test
    public void receiverListensOnceFromInitializeUntilPauseAndAgainAfterResume() throws Exception {
        Intent started = new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        broadcast(started);
        assertEquals("onDiscoveryStarted null", mHostCalls.next());
        mBluetooth.onResume();
        broadcast(started);
        assertEquals("onDiscoveryStarted null", mHostCalls.next());
        mHostCalls.assertNoMore();

        mBluetooth.onPause();
        broadcast(started);
        mHostCalls.assertNoMore();

        mBluetooth.onResume();
        broadcast(started);
        assertEquals("onDiscoveryStarted null", mHostCalls.next());
        // Pausing first means clear runs with the receiver already unregistered.
        mBluetooth.onPause();
        mBluetooth.clear();
    }

    @Test
    public void clearStopsDiscoveryTheHostAndTheReceiver() throws Exception {
        // After clear the adapter has stopped discovering and a broadcast reaches no callback. A
        // client finds nothing listening, so it gets onError then onConnectFailed while the host
        // queue stays empty.
        mBluetooth.startHost();
        mBluetooth.discoverDevices();
        mBluetooth.clear();

        assertFalse(mAdapter.isDiscovering());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        startClient();
        // Only the callback name is checked; the error arguments are not asserted.
        assertEquals("onError", mClientCalls.next().split(" ")[0]);
        assertEquals("onConnectFailed [" + HOST_ADDRESS + "]", mClientCalls.next());
        mHostCalls.assertNoMore();
    }

    @Test
    public void adapterFactsComeFromTheAdapter() {
        // An instance that was never initialized answers with false, -1 and empty strings instead
        // of failing.
        Bluetooth uninitialized = new Bluetooth();
        assertFalse(uninitialized.isAvailable());
        assertEquals(-1, uninitialized.getState());
        assertEquals(-1, uninitialized.getScanMode());
        assertEquals("", uninitialized.getAddress());
        assertEquals("", uninitialized.getName());

        shadowOf(mAdapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(mAdapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        mAdapter.setName("phone");
        mAdapter.startDiscovery();
        assertTrue(mBluetooth.isAvailable());
        assertEquals(BluetoothAdapter.STATE_ON, mBluetooth.getState());
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, mBluetooth.getScanMode());
        assertTrue(mBluetooth.isDiscovering());
        assertEquals(OWN_ADDRESS, mBluetooth.getAddress());
        assertEquals("phone", mBluetooth.getName());

        // With no adapter address, getAddress returns this fixed string instead of null.
        shadowOf(mAdapter).setAddress(null);
        assertEquals("02:00:00:00:00:00", mBluetooth.getAddress());
    }

    @Test
    public void requestsAskTheUser() {
        ShadowActivity activity = shadowOf(mActivity);
        // The request codes are public constants on Bluetooth, so onActivityResult can match them.
        mBluetooth.requestEnable();
        ShadowActivity.IntentForResult enable = activity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(Bluetooth.REQUEST_ENABLE_BT, enable.requestCode);

        mBluetooth.requestDiscoverable(300);
        ShadowActivity.IntentForResult discoverable = activity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.intent.getAction());
        assertEquals(300, discoverable.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        assertEquals(Bluetooth.REQUEST_DISCOVERABLE_BT, discoverable.requestCode);

        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION};
        mBluetooth.requestLocationPermission();
        assertArrayEquals(location, activity.getLastRequestedPermission().requestedPermissions);
        // The location request code is checked as a literal; WifiP2pTest expects the same value.
        assertEquals(10246, activity.getLastRequestedPermission().requestCode);
    }

    @Test
    public void locationRequestExplainsFirstWhenTheSystemAsksForARationale() {
        // When a rationale is required, no permission is requested until the user presses the
        // dialog's positive button. Idling afterwards runs any work the click posted before the
        // check.
        shadowOf(mActivity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        mBluetooth.requestLocationPermission();
        assertEquals(null, shadowOf(mActivity).getLastRequestedPermission());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(mActivity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void queryPairedDevicesReportsEachPairedDevice() throws Exception {
        BluetoothDevice watch = mAdapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(watch).setName("watch");
        // Bonded devices come as a set, so the two reports may arrive in either order; the test
        // compares them as a set.
        shadowOf(mAdapter).setBondedDevices(new HashSet<>(Arrays.asList(watch, mAdapter.getRemoteDevice(HOST_ADDRESS))));

        mBluetooth.queryPairedDevices();
        assertEquals(new HashSet<>(Arrays.asList("onQueryPairedDevice [00:11:22:33:44:55, watch]",
                        "onQueryPairedDevice [" + HOST_ADDRESS + ", host]")),
                new HashSet<>(Arrays.asList(mHostCalls.next(), mHostCalls.next())));
        mHostCalls.assertNoMore();
    }

    @Test
    public void discoveryStartsStopsAndReportsWhatTheSystemFinds() throws Exception {
        mBluetooth.discoverDevices();
        assertTrue(mAdapter.isDiscovering());
        // A second discoverDevices while discovering leaves discovery running instead of toggling
        // it off.
        mBluetooth.discoverDevices();
        assertTrue(mAdapter.isDiscovering());
        mBluetooth.cancelDiscovery();
        assertFalse(mAdapter.isDiscovering());

        // Each broadcast maps to one callback. Started and finished carry no arguments, and found
        // carries the device's address and name.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mAdapter.getRemoteDevice(HOST_ADDRESS)));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("onDiscoveryStarted null", mHostCalls.next());
        assertEquals("onDeviceFound [" + HOST_ADDRESS + ", host]", mHostCalls.next());
        assertEquals("onDiscoveryFinished null", mHostCalls.next());
    }

    @Test
    public void adapterBroadcastsReportNewAndPreviousValues() throws Exception {
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON));
        broadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE));
        broadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTING));
        // Each callback gets the new value, then the previous one, as raw ints. Here 13 is
        // STATE_TURNING_OFF and 12 STATE_ON; 20 is SCAN_MODE_NONE and 21 SCAN_MODE_CONNECTABLE; 2
        // is STATE_CONNECTED and 1 STATE_CONNECTING.
        assertEquals("onStateChanged [13, 12]", mHostCalls.next());
        assertEquals("onScanModeChanged [20, 21]", mHostCalls.next());
        assertEquals("onConnectionStateChanged [2, 1]", mHostCalls.next());
    }

    @Test
    public void hostAcceptsHearsAndSendsToItsClients() throws Exception {
        mBluetooth.startHost();
        startClient();
        // Host and client events come from different threads, so each queue is read in its own
        // order. This test reads the host first and clientJoinsTheHostAndChats reads the client
        // first.
        assertEquals("onDeviceConnected [" + OWN_ADDRESS + ", null]", mHostCalls.next());
        assertEquals("onConnectedToHost [" + HOST_ADDRESS + ", host]", mClientCalls.next());

        mClient.sendMessageToAll("hello host");
        assertEquals("onMessageReceived [" + OWN_ADDRESS + ", hello host]", mHostCalls.next());
        mBluetooth.sendMessageToAll("hello all");
        // An address with no connection is skipped without a callback, so the client's next two
        // calls are "hello all" and then "just you".
        mBluetooth.sendMessage(new String[]{"00:00:00:00:00:01"}, "not for you");
        mBluetooth.sendMessage(new String[]{OWN_ADDRESS}, "just you");
        assertEquals("onMessageReceived [" + HOST_ADDRESS + ", hello all]", mClientCalls.next());
        assertEquals("onMessageReceived [" + HOST_ADDRESS + ", just you]", mClientCalls.next());

        mClient.cancelClient();
        assertEquals("onDeviceDisconnected [" + OWN_ADDRESS + "]", mHostCalls.next());
        // Removing a connection the client already closed, then sending to nobody, gives no host
        // callback at all.
        mBluetooth.hostRemoveConnection(OWN_ADDRESS);
        mBluetooth.sendMessageToAll("nobody there");
        mHostCalls.assertNoMore();

        mClient.startClient(HOST_ADDRESS);
        assertEquals("onDeviceConnected [" + OWN_ADDRESS + ", null]", mHostCalls.next());
        assertEquals("onConnectedToHost [" + HOST_ADDRESS + ", host]", mClientCalls.next());
        // When the host closes the connection, the client sees it as onDeviceDisconnected with the
        // host's address.
        mBluetooth.hostCloseConnection(OWN_ADDRESS);
        assertEquals("onDeviceDisconnected [" + HOST_ADDRESS + "]", mClientCalls.next());

        // After this, a new connect attempt fails on the client side, and the host reports
        // nothing.
        mBluetooth.stopAcceptingNewConnectionsOnHost();
        mClient.startClient(HOST_ADDRESS);
        assertEquals("onError", mClientCalls.next().split(" ")[0]);
        assertEquals("onConnectFailed [" + HOST_ADDRESS + "]", mClientCalls.next());
        mHostCalls.assertNoMore();
    }

    @Test
    public void clientJoinsTheHostAndChats() throws Exception {
        mBluetooth.startHost();
        startClient();
        assertEquals("onConnectedToHost [" + HOST_ADDRESS + ", host]", mClientCalls.next());
        assertEquals("onDeviceConnected [" + OWN_ADDRESS + ", null]", mHostCalls.next());

        mClient.sendMessageToAll("to all");
        mClient.sendMessage(new String[]{HOST_ADDRESS}, "to you");
        assertEquals("onMessageReceived [" + OWN_ADDRESS + ", to all]", mHostCalls.next());
        assertEquals("onMessageReceived [" + OWN_ADDRESS + ", to you]", mHostCalls.next());
        mBluetooth.sendMessageToAll("welcome");
        assertEquals("onMessageReceived [" + HOST_ADDRESS + ", welcome]", mClientCalls.next());

        // The client leaving is reported only to the host; the client's own queue stays empty.
        mClient.cancelClient();
        assertEquals("onDeviceDisconnected [" + OWN_ADDRESS + "]", mHostCalls.next());
        mClientCalls.assertNoMore();
    }

    @Test
    public void connectFailsWhereNoHostListensOrBluetoothIsOff() throws Exception {
        startClient();
        assertEquals("onError", mClientCalls.next().split(" ")[0]);
        assertEquals("onConnectFailed [" + HOST_ADDRESS + "]", mClientCalls.next());
        mClientCalls.assertNoMore();

        // An exception on a worker thread would not fail the test by itself. Uncaught exceptions
        // are therefore collected here and must be empty at the end.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // With the adapter off, the client thread reports its failed init through onError with
        // fixed tags, then onConnectFailed.
        mAdapter.disable();
        mClient.startClient(HOST_ADDRESS);
        assertEquals("onError [Bluetooth-ClientThread-java, ClientThread, Client init error]", mClientCalls.next());
        assertEquals("onConnectFailed [" + HOST_ADDRESS + "]", mClientCalls.next());
        mClientCalls.assertNoMore();
        // The handler is reset before the assertion so it does not outlive this test, even when
        // the assertion fails.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void sendWithNoConnectionReportsThreadIsNull() throws Exception {
        // With neither role started, each send reports thread-is-null under the client method
        // names.
        mBluetooth.sendMessageToAll("lost");
        mBluetooth.sendMessage(new String[]{HOST_ADDRESS}, "lost");
        assertEquals("onError [Bluetooth-java, clientSendMessageToAll, thread-is-null]", mHostCalls.next());
        assertEquals("onError [Bluetooth-java, clientSendMessage, thread-is-null]", mHostCalls.next());

        // Once startHost has run, sends report under the host method names even after cancelHost.
        mBluetooth.startHost();
        mBluetooth.cancelHost();
        mBluetooth.sendMessageToAll("lost");
        mBluetooth.sendMessage(new String[]{HOST_ADDRESS}, "lost");
        assertEquals("onError [Bluetooth-java, hostSendMessageToAll, thread-is-null]", mHostCalls.next());
        assertEquals("onError [Bluetooth-java, hostSendMessage, thread-is-null]", mHostCalls.next());
    }
}
