/*
 * Stand-in, for tests under Robolectric, for a listening RFCOMM server socket: accept() hands over
 * the sockets of clients that ShadowRfcommSocket connects, and, as on a device, a close() from
 * another thread ends a pending accept() with an IOException.
 */
package com.cylato.library.stubs;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(BluetoothServerSocket.class)
public class ShadowRfcommServerSocket extends ShadowBluetoothServerSocket {

    /**
     * SOCKETS OF CONNECTED CLIENTS, NOT YET ACCEPTED
     */
    private final BlockingQueue<BluetoothSocket> mIncoming = new LinkedBlockingQueue<>();

    private volatile boolean mClosed;

    /**
     * QUEUE THE SOCKET OF A CONNECTING CLIENT FOR ACCEPT()
     * @param socket BluetoothSocket
     * @throws IOException when this server socket is closed
     */
    void offer(BluetoothSocket socket) throws IOException {
        if (mClosed) {
            throw new IOException("Connection refused");
        }
        mIncoming.offer(socket);
    }

    /**
     * Waits for a client until closed; the library only calls accept(), which passes no timeout.
     */
    @Override
    @Implementation
    protected BluetoothSocket accept(int timeout) throws IOException {
        while (!mClosed) {
            try {
                BluetoothSocket socket = mIncoming.poll(50, TimeUnit.MILLISECONDS);
                if (socket != null) {
                    return socket;
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        throw new IOException("Socket closed");
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        mClosed = true;
        super.close();
    }
}
