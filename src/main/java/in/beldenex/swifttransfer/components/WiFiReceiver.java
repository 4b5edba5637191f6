/*
 * Records the time of the latest Wi-Fi network state change or access point state change, in
 * milliseconds, under key "wifi" in the private "notifier" preferences.
 */
package in.beldenex.swifttransfer.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

public class WiFiReceiver extends BroadcastReceiver {

    private final ArrayList<String> actions;

    public WiFiReceiver() {
        super();
        actions = new ArrayList<>();
        actions.add(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        actions.add("android.net.wifi.WIFI_AP_STATE_CHANGED");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored; apply writes in the background and overwrites the previous
        // time.
        if (actions.contains(intent.getAction()))
            context.getSharedPreferences("notifier", Context.MODE_PRIVATE).edit().putLong("wifi", System.currentTimeMillis()).apply();
    }
}
