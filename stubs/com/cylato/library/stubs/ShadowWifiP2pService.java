/*
 * Stand-in, for tests under Robolectric, for the calls of the device's Wi-Fi Direct service that
 * Robolectric's WifiP2pManager lacks. Each answers its listener on the main looper with success,
 * or with the failure reason that a test set by setNextActionFailure; requestPeers hands its
 * listener the peers that a test set by setPeers.
 */
package com.cylato.library.stubs;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pService extends ShadowWifiP2pManager {

    private WifiP2pDeviceList mPeers = new WifiP2pDeviceList();

    public void setPeers(WifiP2pDeviceList peers) {
        mPeers = peers;
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void clearServiceRequests(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void clearLocalServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
        final WifiP2pDeviceList peers = mPeers;
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(peers));
    }

    /**
     * Answers as Robolectric's own calls (connect, createGroup, removeGroup) do.
     */
    private void answer(WifiP2pManager.ActionListener listener) {
        ReflectionHelpers.callInstanceMethod(ShadowWifiP2pManager.class, this, "postActionListener",
                ClassParameter.from(WifiP2pManager.ActionListener.class, listener));
    }
}
