/*
 * Stand-in, for tests under Robolectric, for the device's RFCOMM service: Robolectric's adapter
 * makes server sockets that no client socket can reach. This one remembers which server socket
 * listens on which service UUID, so that a socket made by ShadowRfcommDevice connects to it.
 */
package com.cylato.library.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BluetoothAdapter.class)
public class ShadowRfcommAdapter extends ShadowBluetoothAdapter {

    /**
     * SERVER SOCKETS BY SERVICE UUID
     */
    static final Map<UUID, ShadowRfcommServerSocket> LISTENING = new ConcurrentHashMap<>();

    @Override
    @Implementation
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
        BluetoothServerSocket serverSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
        LISTENING.put(uuid, Shadow.extract(serverSocket));
        return serverSocket;
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothAdapter.reset();
        LISTENING.clear();
    }
}
