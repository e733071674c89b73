/*
 * Stand-in, for tests under Robolectric, for a remote device's RFCOMM sockets: Robolectric hands
 * back one shared socket with no remote device; this one makes a new socket for each call, whose
 * remote device is this device and which connects to the service UUID it was made for. As on a
 * device, no socket is made while Bluetooth is off.
 */
package com.cylato.library.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowRfcommDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice mDevice;

    @Override
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            throw new IOException();
        }
        return ShadowRfcommSocket.create(mDevice, uuid);
    }
}
