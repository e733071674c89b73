/*
 * Connects a client socket to a host on a background thread, then hands the connected socket to a
 * ConnectionThread, which carries all later traffic. Results and failures go to the
 * WifiP2p.Callback, and cancel stops the connection thread and closes the socket.
 */
package com.cylato.library.wifip2p;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Thread Class To Deal
 * With Socket Connection
 */
public class ClientThread extends Thread {

    /**
     * CLIENT SOCKET
     */
    private Socket mSocket;

    /**
     * CONNECTION THREAD
     */
    private ConnectionThread mConnectionThread;

    /**
     * LIBRARY CALLBACK
     */
    private WifiP2p.Callback mCallback;

    /**
     * HOST ADDRESS
     */
    private String mHostAddress;

    /**
     * HOST-SERVER PORT
     */
    private int mHostPort;

    /**
     * Constructor
     * @param host String
     * @param port int
     * @param mCallback Callback
     */
    public ClientThread(String host, int port, WifiP2p.Callback mCallback){
        this.mCallback = mCallback;
        this.mHostAddress = host;
        this.mHostPort = port;
        // The socket is created unconnected so run can set address reuse and bind it before
        // connecting.
        mSocket = new Socket();
    }

    /**
     * CONNECT TO HOST
     */
    @Override
    public void run() {
        try {
            mSocket.setReuseAddress(true);
            // Binding to null picks a free local port on any local address.
            mSocket.bind(null);
            // Waits at most 3000 milliseconds; a timeout arrives as an IOException and is handled
            // by the catch below.
            mSocket.connect(new InetSocketAddress(mHostAddress, mHostPort), 3000);
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "Client connect error";
            mCallback.onError("WifiP2p-ClientThread-java", "run", errorMessage);
            mCallback.onConnectFailed(mHostAddress);
            // mConnectionThread is still null here, so cancel only closes the socket.
            cancel();
            return;
        }
        // The connection thread is started before onConnectedToHost, so sendMessage called from
        // that callback can find it running.
        mConnectionThread = new ConnectionThread(mSocket, mCallback);
        mConnectionThread.start();
        mCallback.onConnectedToHost(mSocket.getInetAddress().getHostAddress(),
                mSocket.getLocalAddress().getHostAddress());
    }

    /**
     * CANCEL AND CLOSE THREAD
     */
    public void cancel() {
        if (mConnectionThread != null && mConnectionThread.isAlive()) {
            mConnectionThread.cancel();
            mConnectionThread = null;
        }
        try {
            if (mSocket != null) {
                mSocket.close();
                // Nulling the socket makes a repeated cancel skip the close.
                mSocket = null;
            }
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "Client socket close error";
            mCallback.onError("WifiP2p-ClientThread-java", "cancel", errorMessage);
        }
    }

    /**
     * SEND MESSAGE TO HOST
     * @param message String
     */
    public void sendMessage(String message) {
        if (mConnectionThread != null && mConnectionThread.isAlive()) {
            mConnectionThread.write(message);
        } else {
            mCallback.onError("WifiP2p-ClientThread-java", "sendMessage",
                    "connection-null-or-not-alive");
            // A send before connecting or after cancel is also reported as a host disconnect.
            mCallback.onPeerDisconnected(mHostAddress);
        }
    }
}
