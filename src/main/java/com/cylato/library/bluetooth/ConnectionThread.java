/*
 * Owns one connected Bluetooth socket, reading newline-terminated text on its own thread and
 * writing text from whichever thread calls write. Each received line goes to onMessageReceived
 * with the peer address, while an empty line, end of stream or read error is treated as the peer
 * leaving and triggers onDeviceDisconnected followed by cancel. cancel clears the loop flag and
 * closes the socket, which also unblocks a pending readLine. ServerThread and ClientThread
 * construct it, start it and keep it for writes.
 */
package com.cylato.library.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Thread Class To Deal
 * With Bluetooth Connection
 */
public class ConnectionThread extends Thread {

    /**
     * BLUETOOTH SOCKET
     */
    private BluetoothSocket mSocket;

    /**
     * INPUT STREAM
     */
    private BufferedReader mInStream;

    /**
     * OUTPUT STREAM
     */
    private OutputStreamWriter mOutStream;

    /**
     * CONNECTION-THREAD LOOP-CONTROL
     */
    private boolean mRun;

    /**
     * LIBRARY CALLBACK
     */
    private Bluetooth.Callback mCallback;

    /**
     * CLIENT DEVICE ADDRESS
     */
    private String mAddress;

    /**
     * Constructor
     * @param mBluetoothSocket BluetoothSocket
     * @param mCallback Callback
     */
    public ConnectionThread (BluetoothSocket mBluetoothSocket, Bluetooth.Callback mCallback) {
        this.mCallback = mCallback;
        this.mSocket = mBluetoothSocket;
        if (mSocket != null) {
            // The peer address is fixed here and used in every disconnect report, even after the
            // socket has been closed.
            mAddress = mSocket.getRemoteDevice().getAddress();
        } else {
            mCallback.onError("Bluetooth-ConnectionThread-java", "ConnectionThread", "socket-null");
        }
        mRun = true;
        try {
            mInStream = new BufferedReader(
                    new InputStreamReader(mSocket.getInputStream()));
            mOutStream = new OutputStreamWriter(mSocket.getOutputStream());
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "Connection init error";
            mCallback.onError("Bluetooth-ConnectionThread-java", "ConnectionThread", errorMessage);
            cancel();
        }
    }

    /**
     * CONNECTIONTHREAD RUN LOOP
     */
    public void run(){
        try {
            while(mRun) {
                // readLine blocks until a full line arrives, returns null at end of stream and
                // strips the line terminator, so a peer sending only a bare line ending yields an
                // empty string.
                final String sRecText = mInStream.readLine();
                final String mCurrentConnectedDeviceAddress = mSocket.getRemoteDevice().getAddress();
                //check device presence
                if (mCurrentConnectedDeviceAddress == null || mCurrentConnectedDeviceAddress.isEmpty() || sRecText == null || sRecText.isEmpty()) {
                    // An empty line counts as a disconnect, not a message, so a peer that writes
                    // an empty string ends the connection.
                    mCallback.onDeviceDisconnected(mAddress);
                    cancel();
                    break;
                } else {
                    mCallback.onMessageReceived(mCurrentConnectedDeviceAddress, sRecText);
                }
            }
            if (mOutStream != null) mOutStream.close();
            if (mInStream != null) mInStream.close();
        } catch (IOException e) {
            //if error occur on current connection-run loop close the connection
            if (mRun) {
                // mRun is false when cancel closed the socket on purpose, so the exception that
                // closing causes in readLine is swallowed without a report.
                String errorMessage = e.getMessage();
                if (errorMessage == null) errorMessage = "Connection read error";
                mCallback.onError("Bluetooth-ConnectionThread-java", "run", errorMessage);
                mCallback.onDeviceDisconnected(mAddress);
                cancel();
            }
        }
    }

    /**
     * CANCEL CONNECTION-THREAD RUN LOOP
     * AND CLOSE THREAD
     */
    public void cancel(){
        mRun = false;
        try {
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "Socket close error";
            mCallback.onError("Bluetooth-ConnectionThread-java", "cancel", errorMessage);
        }
    }

    /**
     * GET CLIENT DEVICE ADDRESS OF THIS THREAD
     * @return String
     */
    public String getAddress() {
        return mAddress;
    }

    /**
     * SEND STRING MESSAGE THROUGH OUTPUT-STREAM
     * @param message String
     */
    public void write(String message) {
        try {
            if (mOutStream != null) {
                // The CRLF ends the line for the peer's readLine, so a message holding its own
                // line break arrives as two messages, and an empty message is read as a
                // disconnect.
                mOutStream.write(message + "\r\n");
                // Without flush the text could sit in the writer's buffer instead of going out.
                mOutStream.flush();
            }
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "Connection write error";
            mCallback.onError("Bluetooth-ConnectionThread-java", "write", errorMessage);
            mCallback.onDeviceDisconnected(mAddress);
            cancel();
        }
    }
}
