/*
 * Wraps one TCP socket to a Wi-Fi Direct peer: run reads CRLF-terminated text lines on this thread
 * and passes each to onMessageReceived with the peer's IP address, while write sends lines from
 * the caller's thread. A null or empty line, or a read failure, is reported as onPeerDisconnected
 * and closes the socket through cancel. cancel clears mRun first so the exception it provokes in a
 * blocked readLine stays silent.
 */
package com.cylato.library.wifip2p;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Thread Class To Deal
 * With Socket Connection
 */
public class ConnectionThread extends Thread {

    /**
     * SOCKET
     */
    private Socket mSocket;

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
    private WifiP2p.Callback mCallback;

    /**
     * CLIENT DEVICE ADDRESS
     */
    private String mAddress;

    /**
     * Constructor
     * @param mSocket Socket
     * @param mCallback Callback
     */
    public ConnectionThread (Socket mSocket, WifiP2p.Callback mCallback) {
        this.mCallback = mCallback;
        this.mSocket = mSocket;
        if (mSocket != null) {
            // The peer's IP address string is kept for disconnect reports and as the server's map
            // key; it stays null when no socket was given.
            mAddress = mSocket.getInetAddress().getHostAddress();
        } else {
            mCallback.onError("WifiP2p-ConnectionThread-java", "ConnectionThread", "socket-null");
        }
        mRun = true;
        try {
            mInStream = new BufferedReader(
                    new InputStreamReader(mSocket.getInputStream()));
            mOutStream = new OutputStreamWriter(mSocket.getOutputStream());
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "Connection init error";
            mCallback.onError("WifiP2p-ConnectionThread-java", "ConnectionThread", errorMessage);
            cancel();
        }
    }

    /**
     * CONNECTION THREAD RUN LOOP
     */
    public void run(){
        try {
            while(mRun) {
                // Blocks until a line arrives; null means the peer closed the stream, and the
                // terminator is stripped, so a bare line ending yields an empty string.
                final String sRecText = mInStream.readLine();
                final String mCurrentConnectedDeviceAddress = mSocket.getInetAddress()
                        .getHostAddress();
                //check device presence
                if (mCurrentConnectedDeviceAddress == null || mCurrentConnectedDeviceAddress.isEmpty()
                        || sRecText == null || sRecText.isEmpty()) {
                    // An empty line is handled exactly like end of stream: the peer is reported
                    // gone and the socket is closed.
                    mCallback.onPeerDisconnected(mAddress);
                    cancel();
                    break;
                } else {
                    mCallback.onMessageReceived(mCurrentConnectedDeviceAddress, sRecText);
                }
            }
            // Reached only after the loop breaks; if cancel came from another thread while a read
            // was pending, readLine throws instead and these closes are skipped.
            if (mOutStream != null) mOutStream.close();
            if (mInStream != null) mInStream.close();
        } catch (IOException e) {
            //if error occur on current connection-run loop close the connection
            if (mRun) {
                // Runs only for an unexpected failure; after a deliberate cancel mRun is false and
                // nothing is reported.
                String errorMessage = e.getMessage();
                if (errorMessage == null) errorMessage = "Connection read error";
                mCallback.onError("WifiP2p-ConnectionThread-java", "run", errorMessage);
                mCallback.onPeerDisconnected(mAddress);
                cancel();
            }
        }
    }

    /**
     * CANCEL CONNECTION THREAD RUN LOOP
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
            mCallback.onError("WifiP2p-ConnectionThread-java", "cancel", errorMessage);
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
                // The CRLF terminator lets the peer's readLine split messages, so a message with
                // an embedded line break arrives as two, and an empty message is seen as a
                // disconnect.
                mOutStream.write(message + "\r\n");
                mOutStream.flush();
            }
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "Connection write error";
            mCallback.onError("WifiP2p-ConnectionThread-java", "write", errorMessage);
            // A write failure is treated as the peer being gone, with the same report and cleanup
            // as a read failure.
            mCallback.onPeerDisconnected(mAddress);
            cancel();
        }
    }
}
