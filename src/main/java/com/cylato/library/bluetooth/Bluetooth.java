/*
 * Wraps the platform Bluetooth adapter for one Activity and reports what happens through a
 * Callback. initialize stores the activity, callback, service name and UUID, fetches the default
 * adapter and registers a broadcast receiver that forwards adapter, scan-mode, connection and
 * discovery events to the callback. The object then works either as host, running a ServerThread,
 * or as client, running a ClientThread toward one remote address, and mIsHost, set by whichever of
 * startHost or startClient ran last, decides which thread the send methods use. clear tears down
 * the receiver, discovery and both threads and drops the activity, adapter and callback, so
 * initialize must run again before further use.
 */
package com.cylato.library.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Set;
import java.util.UUID;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class Bluetooth {
    // Used to register the receiver, launch system request screens and ask for permissions; most
    // methods dereference it without a null check, so initialize must come first.
    private Activity mActivity;
    private Callback mCallback;
    // Null when the device has no Bluetooth adapter, which isAvailable reports; the getters below
    // fall back to default values in that case.
    private BluetoothAdapter mBluetoothAdapter;
    // The service name and UUID go to the ServerThread, and only the UUID goes to the
    // ClientThread.
    private String mSDPName;
    private UUID mUUID;

    private ClientThread mClientThread;
    private ServerThread mServerThread;
    // True after startHost and false after startClient; the send methods branch on it.
    private boolean mIsHost;
    // Keeps registerReceiver and unregisterReceiver paired, so a repeated onPause or onResume does
    // nothing.
    private boolean mIsReceiverRegistered;
    //Integer constant that you choose to identify the intent request
    public static int REQUEST_ENABLE_BT = 10000;
    // Passed to startActivityForResult; the activity compares these against the request code in
    // its result handler, and assigning another value changes the code used by later requests.
    public static int REQUEST_DISCOVERABLE_BT = 10001;

    public boolean isAvailable(){
        return mBluetoothAdapter != null;
    }

    // Returns -1 without an adapter, which is not one of the adapter's STATE_ values.
    public int getState(){
        if (mBluetoothAdapter != null){
            return mBluetoothAdapter.getState();
        }

        return -1;
    }

    // Returns -1 without an adapter, which is not one of the adapter's SCAN_MODE_ values.
    public int getScanMode(){
        if (mBluetoothAdapter != null){
            return mBluetoothAdapter.getScanMode();
        }

        return -1;
    }

    public boolean isDiscovering(){
        return mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering();

    }

    // Without an adapter this returns an empty string; the fixed placeholder is used only when an
    // existing adapter returns null.
    public String getAddress() {
        String address = mBluetoothAdapter != null ? mBluetoothAdapter.getAddress() : "";
        if (address == null){
            address = "02:00:00:00:00:00";
        }
        return address;
    }

    // Never returns null: both a missing adapter and a null adapter name give an empty string.
    public String getName(){
        String name = mBluetoothAdapter != null ? mBluetoothAdapter.getName() : "";
        if(name == null){
            name = "";
        }

        return name;
    }

    // UUID.fromString throws IllegalArgumentException for a malformed uuid, before the adapter is
    // fetched or the receiver registered. The fields must be set before registerReceiver, which
    // uses mActivity.
    public void initialize(Activity activity, Callback callback, String sdpName, String uuid){
        mActivity = activity;
        mCallback = callback;
        mSDPName = sdpName;
        mUUID = UUID.fromString(uuid);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        registerReceiver();
    }

    // The receiver is unregistered first so no broadcast reaches mCallback after it is set to
    // null; discovery is cancelled while the adapter is still set.
    public void clear(){
        onPause();
        if(isDiscovering()){
            cancelDiscovery();
        }

        // A server still accepting connections has its accept socket closed before the thread is
        // cancelled and released.
        if(mServerThread != null){
            if (mServerThread.isAcceptingNewConnections()){
                mServerThread.closeAcceptSocket();
            }
            cancelHost();
        }

        if (mClientThread != null){
            cancelClient();
        }

        mActivity = null;
        mBluetoothAdapter = null;
        mCallback = null;
    }

    // Needs a non-null mActivity; the flag set here lets onPause know there is something to
    // unregister.
    void registerReceiver(){
        // Register for adapter state, scan mode, connection and discovery broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        mActivity.registerReceiver(mReceiver, filter);
        mIsReceiverRegistered = true;
    }

    // After clear, mActivity is null, so this no longer re-registers.
    public void onResume(){
        if (mActivity != null && !mIsReceiverRegistered){
            registerReceiver();
        }
    }

    public void onPause(){
        if (mActivity != null && mIsReceiverRegistered){
            mActivity.unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;
        }
    }

    // The user's answer comes back to the activity's result handler with REQUEST_ENABLE_BT.
    public void requestEnable(){
        // Request user to Enable Bluetooth.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        mActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    // secondsDuration is passed as the discoverable duration extra, and the answer comes back with
    // REQUEST_DISCOVERABLE_BT.
    public void requestDiscoverable(int secondsDuration){
        //Request user to make this device Discoverable
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        enableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, secondsDuration);
        mActivity.startActivityForResult(enableIntent, REQUEST_DISCOVERABLE_BT);

    }

    // Reports each bonded device synchronously on the caller's thread; an empty set produces no
    // callbacks.
    public void queryPairedDevices(){
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                mCallback.onQueryPairedDevice(device.getAddress(), device.getName());
            }
        }
    }

    // A scan already running is cancelled and a new one started, so repeated calls restart
    // discovery; found devices and the end of the scan arrive through the receiver.
    public void discoverDevices(){
        if (isDiscovering()){
            cancelDiscovery();
        }
        mBluetoothAdapter.startDiscovery();
    }

    public void cancelDiscovery() {
        mBluetoothAdapter.cancelDiscovery();
    }

    // Each call builds and starts a new ServerThread and stores it in the field.
    public void startHost(){
        mIsHost = true;
        // Cancel any ongoing discovery
        if (isDiscovering()) {
            cancelDiscovery();
        }

        mServerThread = new ServerThread(mBluetoothAdapter, mSDPName, mUUID, mCallback);
        mServerThread.start();
    }

    // Unlike cancelHost, this keeps mServerThread, so the host can still send to and manage the
    // connections it already has.
    public void stopAcceptingNewConnectionsOnHost(){
        if (mServerThread != null){
            mServerThread.closeAcceptSocket();
        }
    }

    // Clearing the field makes later host sends report thread-is-null through onError.
    public void cancelHost(){
        if (mServerThread != null) {
            mServerThread.cancel();
            mServerThread = null;
        }
    }

    // Does nothing when no host is running.
    public void hostCloseConnection(String address){
        if (mServerThread != null){
            mServerThread.closeConnection(address);
        }
    }

    public void hostRemoveConnection(String address){
        if (mServerThread != null){
            mServerThread.removeConnection(address);
        }
    }

    // getRemoteDevice throws IllegalArgumentException for an address that is not a valid Bluetooth
    // hardware address.
    public void startClient(String address){
        mIsHost = false;
        // Cancel any ongoing discovery
        if (isDiscovering()) {
            cancelDiscovery();
        }

        mClientThread = new ClientThread(mUUID, mBluetoothAdapter.getRemoteDevice(address), mCallback);
        mClientThread.start();
    }

    public void cancelClient(){
        if (mClientThread != null){
            mClientThread.cancel();
            mClientThread = null;
        }
    }

    // Example: after startHost and then cancelHost, mIsHost is true and mServerThread is null, so
    // the call reports onError("Bluetooth-java", "hostSendMessageToAll", "thread-is-null").
    public void sendMessageToAll(String message){
        if(mIsHost){
            if (mServerThread != null){
                mServerThread.sendMessageToAll(message);
            } else {
                mCallback.onError("Bluetooth-java", "hostSendMessageToAll", "thread-is-null");
            }
        } else {
            if (mClientThread != null){
                mClientThread.sendMessage(message);
            } else {
                mCallback.onError("Bluetooth-java", "clientSendMessageToAll", "thread-is-null");
            }
        }
    }

    // A client ignores addresses and sends the message over its single connection.
    public void sendMessage(String[] addresses, String message){
        if(mIsHost){
            if (mServerThread != null){
                mServerThread.sendMessage(addresses, message);
            } else {
                mCallback.onError("Bluetooth-java", "hostSendMessage", "thread-is-null");
            }
        } else {
            if (mClientThread != null){
                mClientThread.sendMessage(message);
            } else {
                mCallback.onError("Bluetooth-java", "clientSendMessage", "thread-is-null");
            }
        }
    }

    // Runs on the main thread; any missing int extra reaches the callback as -1.
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                final int state =        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                final int prevState =    intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                mCallback.onStateChanged(state, prevState);
            } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)){
                final int scanMode =        intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
                final int prevScanMode =    intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, -1);
                mCallback.onScanModeChanged(scanMode, prevScanMode);
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                final int connectionState =     intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                final int previousConnectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, -1);
                mCallback.onConnectionStateChanged(connectionState, previousConnectionState);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
                mCallback.onDiscoveryStarted();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                mCallback.onDiscoveryFinished();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The device name can be null here and is passed on unchanged.
                mCallback.onDeviceFound(device.getAddress(), device.getName());
            }
        }
    };

    // True only on API 23 or later when coarse location has not been granted.
    private boolean doNeedLocationPermission(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    // Below API 23 nothing happens. Otherwise an explanation dialog is shown first when the system
    // says a rationale is due, and both paths use the same request code for the result.
    public void requestLocationPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mActivity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                builder.setTitle("Permission explanation")
                        .setMessage("From Android Marshmallow (version 6.0) Bluetooth needs location permission to discover other Bluetooth devices. Without this permission you won't be able to find any Bluetooth devices.")
                        .setPositiveButton("Request permission", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 10246);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
            else {
                mActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 10246);
            }
        }
    }

    // The receiver drives the state, scan, connection and discovery methods, queryPairedDevices
    // drives onQueryPairedDevice, and the send methods call onError; the same instance is also
    // handed to both thread classes.
    public interface Callback {
        void onStateChanged(int state, int prevState);
        void onConnectionStateChanged(int connectionState, int previousConnectionState);
        void onScanModeChanged(int scanMode, int prevScanMode);
        void onQueryPairedDevice(String address, String name);
        void onDiscoveryStarted();
        void onDiscoveryFinished();
        void onDeviceFound(String address, String name);
        void onMessageReceived(String address, String message);
        void onConnectedToHost(String address, String name);
        void onConnectFailed(String address);
        void onDeviceConnected(String address, String name);
        void onDeviceDisconnected(String address);
        void onError(String TAG, String method, String error);
    }
}
