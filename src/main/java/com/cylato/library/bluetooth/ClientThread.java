/*
 * Opens an outgoing RFCOMM connection to one Bluetooth device and, once connected, hands the
 * socket to a ConnectionThread that does all reading and writing. The constructor only creates the
 * socket, and the blocking connect happens in run, so start must be called after construction.
 * Failures go to the callback: onConnectFailed for setup or connect errors, and
 * onDeviceDisconnected when sendMessage finds no live reader. cancel stops the reader first and
 * then closes the socket.
 */
package com.cylato.library.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Thread Class To Deal
 * With Bluetooth Connection
 */
public class ClientThread extends Thread {

    /**
     * CLIENT BLUETOOTH SOCKET
     */
    private BluetoothSocket mSocket;

    /**
     * CONNECTION THREAD
     */
    private ConnectionThread mConnectionThread;

    /**
     * LIBRARY CALLBACK
     */
    private Bluetooth.Callback mCallback;

    /**
     * HOST ADDRESS
     */
    private String mHostAddress;

    /**
     * Constructor
     * @param deviceUUID UUID
     * @param mBluetoothDevice BluetoothDevice
     * @param mCallback Callback
     */
    public ClientThread(UUID deviceUUID, BluetoothDevice mBluetoothDevice, Bluetooth.Callback mCallback){
        this.mCallback = mCallback;
        // The address is read before the socket is created so that the failure reports below can
        // still name the host.
        this.mHostAddress = mBluetoothDevice.getAddress();
        try {
            mSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(deviceUUID);
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "Client init error";
            mCallback.onError("Bluetooth-ClientThread-java", "ClientThread", errorMessage);
            mCallback.onConnectFailed(mHostAddress);
            cancel();
        }
    }

    /**
     * CONNECT TO HOST
     */
    @Override
    public void run() {
        // A failed constructor leaves mSocket null, so the thread ends at once; that failure was
        // already reported there.
        if (mSocket == null) {
            return;
        }
        try {
            mSocket.connect();
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "Client connect error";
            mCallback.onError("Bluetooth-ClientThread-java", "run", errorMessage);
            mCallback.onConnectFailed(mHostAddress);
            cancel();
            return;
        }
        // The reader is started before onConnectedToHost fires, so onMessageReceived can reach the
        // callback first.
        mConnectionThread = new ConnectionThread(mSocket, mCallback);
        mConnectionThread.start();
        mCallback.onConnectedToHost(mSocket.getRemoteDevice().getAddress(),
                mSocket.getRemoteDevice().getName());
    }

    /**
     * CANCEL AND CLOSE THREAD
     */
    public void cancel() {
        // The reader thread and this object share one socket, and each nulls only its own
        // reference after closing it.
        if (mConnectionThread != null) {
            mConnectionThread.cancel();
            mConnectionThread = null;
        }
        try {
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "Client socket close error";
            mCallback.onError("Bluetooth-ClientThread-java", "cancel", errorMessage);
        }
    }

    /**
     * SEND MESSAGE TO HOST
     * @param message String
     */
    public void sendMessage(String message) {
        // The reader thread's liveness stands for the connection state, so before run has
        // connected, or after the peer has left, the message is dropped and reported as a
        // disconnect.
        if (mConnectionThread != null && mConnectionThread.isAlive()) {
            mConnectionThread.write(message);
        } else {
            mCallback.onError("Bluetooth-ClientThread-java", "sendMessage",
                    "connection-null-or-not-alive");
            mCallback.onDeviceDisconnected(mHostAddress);
        }
    }
}
