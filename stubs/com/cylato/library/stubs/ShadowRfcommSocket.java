/*
 * Stand-in, for tests under Robolectric, for an RFCOMM socket: connect() reaches the server socket
 * that listens on its service UUID in this process (ShadowRfcommAdapter), or fails with an
 * IOException when none does. The host then accepts a socket from this adapter's own device, and
 * what either side writes the other reads. close() ends the other side's stream and makes a
 * pending read on this side fail, as on a device.
 */
package com.cylato.library.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

@Implements(BluetoothSocket.class)
public class ShadowRfcommSocket extends ShadowBluetoothSocket {

    /**
     * SERVICE TO CONNECT TO, NULL FOR A SOCKET THAT A HOST ACCEPTED
     */
    private UUID mUuid;

    private volatile boolean mClosed;

    static BluetoothSocket create(BluetoothDevice remoteDevice, UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(socket, "mDevice", remoteDevice);
        ShadowRfcommSocket shadow = Shadow.extract(socket);
        shadow.mUuid = uuid;
        return socket;
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        if (mUuid != null) {
            // Any server listening on this UUID in this process answers, whatever the remote
            // device; a real socket reaches only that device.
            ShadowRfcommServerSocket host = ShadowRfcommAdapter.LISTENING.get(mUuid);
            if (host == null) {
                throw new IOException("read failed, socket might closed or timeout, read ret: -1");
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothSocket accepted = create(adapter.getRemoteDevice(adapter.getAddress()), null);
            ShadowRfcommSocket other = Shadow.extract(accepted);
            setOutputStream(other.getInputStreamFeeder());
            other.setOutputStream(getInputStreamFeeder());
            host.offer(accepted);
        }
        super.connect();
    }

    @Override
    @Implementation
    protected InputStream getInputStream() {
        return new FilterInputStream(super.getInputStream()) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int count = super.read(buffer, offset, length);
                if (mClosed) {
                    throw new IOException("bt socket closed, read return: -1");
                }
                return count;
            }
        };
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        mClosed = true;
        super.close();
        getInputStreamFeeder().close();
        getOutputStream().close();
    }
}
