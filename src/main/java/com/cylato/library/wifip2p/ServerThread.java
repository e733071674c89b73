/*
 * Accepts TCP connections from Wi-Fi Direct peers on a fixed port and gives each one its own
 * ConnectionThread, stored in a concurrent map under the peer's IP address. run accepts while mRun
 * is set; closeAcceptSocket stops accepting but keeps live connections, and cancel also stops
 * every live connection. The send methods write on the caller's thread to threads found in the map
 * and report missing or dead ones with onPeerDisconnected. Entries leave the map only through
 * closeConnection or removeConnection.
 */
package com.cylato.library.wifip2p;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread Class To Deal
 * With Socket Connection
 */
public class ServerThread extends Thread {

    /**
     * SERVER SOCKET
     */
    private ServerSocket mSocket;

    /**
     * ALL CONNECTED DEVICES THREAD
     */
    private ConcurrentHashMap<String, ConnectionThread> mConnections;

    /**
     * LIBRARY CALLBACK
     */
    private WifiP2p.Callback mCallback;

    /**
     * SERVER-THREAD LOOP-CONTROL
     */
    private boolean mRun;

    /**
     * False if binding failed, and false again after closeAcceptSocket or cancel.
     */
    public boolean isAcceptingNewConnections() {
        return mRun;
    }

    /**
     * Constructor
     * @param port int
     * @param mCallback Callback
     */
    public ServerThread(int port, WifiP2p.Callback mCallback){
        this.mCallback = mCallback;
        mConnections = new ConcurrentHashMap<>();
        try {
            mSocket = new ServerSocket();
            // SO_REUSEADDR must be set before bind to take effect, which is why the socket is
            // created unbound; it lets a restarted server rebind a port whose old connections are
            // still in TIME_WAIT.
            mSocket.setReuseAddress(true);
            // An InetSocketAddress with only a port binds every local interface, and a port of 0
            // lets the system choose a free one.
            mSocket.bind(new InetSocketAddress(port));
            // mRun turns true only after bind succeeds, so a failed setup leaves run with nothing
            // to accept.
            mRun = true;
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "Server init error";
            mCallback.onError("WifiP2p-ServerThread-java", "ServerThread", errorMessage);
            cancel();
        }
    }

    /**
     * SERVER RUN LOOP
     */
    public void run(){
        Socket tmpSock;
        ConnectionThread mConnectionThread;
        while (mRun) {
            try {
                tmpSock = mSocket.accept();
            } catch (IOException e) {
                // cancel and closeAcceptSocket clear mRun before closing the socket, so the
                // resulting accept exception ends the loop without a report.
                if (mRun) {
                    String errorMessage = e.getMessage();
                    if (errorMessage == null) errorMessage = "Server accept error";
                    mCallback.onError("WifiP2p-ServerThread-java", "run", errorMessage);
                }
                break;
            }
            if (tmpSock != null) {
                mConnectionThread = new ConnectionThread(tmpSock, mCallback);
                mConnectionThread.start();
                // Two sockets from the same IP address share one key, so the newer thread replaces
                // the older in the map, while the older keeps running but is no longer reached by
                // the send and close methods.
                mConnections.put(mConnectionThread.getAddress(), mConnectionThread);
                mCallback.onPeerConnected(tmpSock.getInetAddress().getHostAddress());
            }
        }
    }

    /**
     * STOP ACCEPTING NEW CLIENT CONNECTIONS
     * AND CLOSE THIS PARTICULAR SOCKET
     * BUT RETAIN ALL CONNECTIONS
     */
    public void closeAcceptSocket() {
        mRun = false;
        try {
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "Server close accept socket error";
            mCallback.onError("WifiP2p-ServerThread-java", "closeAcceptSocket", errorMessage);
        }
    }

    /**
     * CANCEL SERVER LOOP, CLOSE ALL LIVE CONNECTIONS
     * AND CLOSE THREAD
     */
    public void cancel(){
        mRun = false;
        if (!mConnections.isEmpty()) {
            Map.Entry<String, ConnectionThread> mEntry;
            Iterator<Map.Entry<String, ConnectionThread>> mIterator = mConnections.entrySet().iterator();
            while (mIterator.hasNext()) {
                mEntry = mIterator.next();
                if (mEntry != null) {
                    ConnectionThread mConnection = mEntry.getValue();
                    // Only threads still alive are cancelled, and entries stay in the map, so a
                    // later send reports each of them through onPeerDisconnected.
                    if (mConnection != null && mConnection.isAlive()) {
                        mConnection.cancel();
                    }
                }
            }
        }
        try {
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "Server close socket error";
            mCallback.onError("WifiP2p-ServerThread-java", "cancel", errorMessage);
        }
    }

    /**
     * SEND MESSAGE TO EVERY CONNECTED CLIENT
     * @param message String
     */
    public void sendMessageToAll(String message) {
        Map.Entry<String, ConnectionThread> mEntry;
        Iterator<Map.Entry<String, ConnectionThread>> mIterator = mConnections.entrySet().iterator();
        while (mIterator.hasNext()) {
            mEntry = mIterator.next();
            if (mEntry != null) {
                ConnectionThread mConnection = mEntry.getValue();
                // Dead or null entries are reported on every broadcast, since nothing here removes
                // them.
                if (mConnection != null && mConnection.isAlive()) {
                    mConnection.write(message);
                } else {
                    mCallback.onError("WifiP2p-ServerThread-java", "sendMessageToAll",
                            "connection-null-or-not-alive");
                    mCallback.onPeerDisconnected(mEntry.getKey());
                }
            }
        }
    }

    /**
     * SEND MESSAGE TO SPECIFIC CONNECTED CLIENT
     * @param listClients String[]
     * @param message String
     */
    public void sendMessage(String[] listClients, String message) {
        Map.Entry<String, ConnectionThread> mEntry;
        Iterator<Map.Entry<String, ConnectionThread>> mIterator;
        // Targets are matched one by one against map keys; unmatched addresses are ignored, and a
        // duplicated target, as in {X, X}, receives two copies.
        for (int target = 0; target < listClients.length; target++) {
            mIterator = mConnections.entrySet().iterator();
            while (mIterator.hasNext()) {
                mEntry = mIterator.next();
                if (mEntry.getKey().equals(listClients[target])) {
                    ConnectionThread mConnection = mEntry.getValue();
                    if (mConnection != null && mConnection.isAlive()) {
                        mConnection.write(message);
                    } else {
                        mCallback.onError("WifiP2p-ServerThread-java", "sendMessage",
                                "connection-null-or-not-alive");
                        mCallback.onPeerDisconnected(mEntry.getKey());
                    }
                    // Keys are unique, so scanning stops after the first match for this target.
                    break;
                }
            }
        }
    }

    /**
     * CLOSE SPECIFIC CONNECTION
     * @param client String
     */
    public void closeConnection(String client) {
        Map.Entry<String, ConnectionThread> mEntry;
        Iterator<Map.Entry<String, ConnectionThread>> mIterator;
        mIterator = mConnections.entrySet().iterator();
        while (mIterator.hasNext()) {
            mEntry = mIterator.next();
            if (mEntry.getKey().equals(client)) {
                ConnectionThread mConnection = mEntry.getValue();
                // A stopped thread needs no cancel, but its entry is removed either way.
                if (mConnection != null && mConnection.isAlive()) {
                    mConnection.cancel();
                }
                removeConnection(client);
                break;
            }
        }
    }

    /**
     * REMOVE CONNECTION FROM CONNECTIONS HASHMAP
     * WHEN ANY OF CONNECTED CLIENT DEVICE CLOSES AND
     * IS DISCONNECTED FROM THE MAIN SERVER
     * @param client String
     */
    public void removeConnection(String client) {
        // A null client throws NullPointerException, since ConcurrentHashMap allows no null keys;
        // an absent one is ignored.
        mConnections.remove(client);
    }
}
