/*
 * Ties one Bluetooth object to the activity's lifetime: onCreate sets it up with a service name
 * and UUID, then picks client or host from the intent, and onDestroy clears it. Connection
 * callbacks send greetings, and incoming messages show as toasts.
 */
package com.cylato.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.cylato.library.bluetooth.Bluetooth;

/**
 * A Bluetooth chat: started with the extra "host" set to a device address it joins that host,
 * otherwise it hosts; each side greets the other and shows what it hears.
 */
public class ChatActivity extends Activity implements Bluetooth.Callback {
    private static final String SERVICE_UUID = "fa87c0d0-afac-11de-8a39-0800200c9a66";
    /**
     * Created with the activity, so each activity instance has its own.
     */
    private final Bluetooth mBluetooth = new Bluetooth();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBluetooth.initialize(this, this, "ChatService", SERVICE_UUID);
        String hostAddress = getIntent().getStringExtra("host");
        if (hostAddress != null) {
            mBluetooth.startClient(hostAddress);
        } else {
            mBluetooth.startHost();
        }
    }

    @Override
    protected void onDestroy() {
        mBluetooth.clear();
        super.onDestroy();
    }

    @Override
    public void onDeviceConnected(String address, String name) {
        // Wrapping the one address in an array sends the welcome only to the device that just
        // connected.
        mBluetooth.sendMessage(new String[]{address}, "Welcome, " + name);
    }

    @Override
    public void onConnectedToHost(String address, String name) {
        // The name here is the host's, so the client greets it by name.
        mBluetooth.sendMessageToAll("Hello, " + name);
    }

    @Override
    public void onMessageReceived(final String address, final String message) {
        // runOnUiThread puts the toast on the main thread, whatever thread delivers the message.
        runOnUiThread(() -> Toast.makeText(this, address + ": " + message, Toast.LENGTH_SHORT).show());
    }

    /**
     * The remaining callbacks are deliberately left empty.
     */
    @Override public void onStateChanged(int state, int prevState) {}
    @Override public void onConnectionStateChanged(int connectionState, int previousConnectionState) {}
    @Override public void onScanModeChanged(int scanMode, int prevScanMode) {}
    @Override public void onQueryPairedDevice(String address, String name) {}
    @Override public void onDiscoveryStarted() {}
    @Override public void onDiscoveryFinished() {}
    @Override public void onDeviceFound(String address, String name) {}
    @Override public void onConnectFailed(String address) {}
    @Override public void onDeviceDisconnected(String address) {}
    @Override public void onError(String TAG, String method, String error) {}
}
