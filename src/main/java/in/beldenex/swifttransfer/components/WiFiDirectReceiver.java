/*
 * Handles Wi-Fi Direct broadcasts for the main screen: when P2P is turned off the fragment is
 * reset, a new connection hands its group info to the activity's helper, and a lost connection
 * tears down all sockets through the bound SocketService. The static connected flag makes that
 * teardown run once per connected-to-disconnected change instead of on every disconnected
 * broadcast.
 */
package in.beldenex.swifttransfer.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.activities.ui.WiFiFragment;
import in.beldenex.swifttransfer.utils.WiFiDirectHelper;

/**
 * A BroadcastReceiver that notifies of important Wi-Fi p2p events.
 */
public class WiFiDirectReceiver extends BroadcastReceiver {
    private final MainActivity activity;
    private final WiFiFragment fragment;
    private Runnable connector = null;

    /**
     * Static, so it is shared across receiver instances and survives re-registration with a new
     * receiver.
     */
    public static boolean connected;

    public WiFiDirectReceiver(MainActivity activity, WiFiFragment fragment) {
        super();
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null) return;
        if (action.equals(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)) {
            // Check to see if Wi-Fi is enabled and notify appropriate activity
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            // Any state other than enabled, including the -1 default when the extra is missing,
            // resets the fragment.
            if (state != WifiP2pManager.WIFI_P2P_STATE_ENABLED)
                fragment.reset();
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            WiFiDirectHelper wiFiDirectHelper = activity.getWiFiDirectHelper();
            // Respond to new connection or disconnection
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            WifiP2pGroup group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
            WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            // An event missing any of the three extras is ignored entirely, leaving connected
            // unchanged.
            if (networkInfo == null || group == null || p2pInfo == null) {
                return;
            }
            if (networkInfo.isConnected()) {
                connected = true;
                // Relies on the activity already having a WiFiDirectHelper when a connection
                // arrives.
                wiFiDirectHelper.onConnectionInfoAvailable(p2pInfo, group);
            } else {
                // If the service is not bound yet, nothing happens and connected stays true, so
                // the teardown still runs on a later disconnected event.
                if (activity.getSocketService() == null) return;
                if (connected) {
                    connected = false;
                    activity.getSocketService().disconnect();
                }
            }
        }
    }
}
