/*
 * Advertises this device over DNS-SD network service discovery and searches for other devices of
 * the same service type, keeping a device list held by the main activity in step. Callers use
 * register/discover, their stop counterparts, reregister/rediscover to restart, and connect to
 * resolve a picked service. The platform answers through the three inner listeners, which update
 * the shared state flags and, on the UI thread, the activity's device list and Wi-Fi fragment. A
 * start only goes ahead while its listener field is null, and every failure callback logs its
 * method name and error code to analytics.
 */
package in.beldenex.swifttransfer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import in.beldenex.swifttransfer.Const.Event;
import in.beldenex.swifttransfer.Const.Param;
import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.activities.ui.WiFiFragment;
import in.beldenex.swifttransfer.components.Server;

import java.util.ArrayList;

public class NsdHelper {
    private final MainActivity activity;
    private final NsdServiceInfo serviceInfo;
    private final NsdManager nsdManager;
    private final SharedPreferences sharedPreferences;
    private final FirebaseAnalytics firebaseAnalytics;

    /**
     * Service name the platform confirmed in onServiceRegistered; it stays empty until then, and
     * found services are compared against it to leave out this device's own advert.
     */
    private String name = "";
    /**
     * registering and discoveryStarting cover the gap between a request and its started callback,
     * registered and discovering hold until the stopped callback, and reregister and rediscover
     * mark a restart that the stopped callback carries out.
     */
    private boolean registering = false, discoveryStarting = false, registered = false, discovering = false, reregister = false, rediscover = false;
    private SwiftRegistrationListener registrationListener;
    private SwiftDiscoveryListener discoveryListener;

    public NsdHelper(MainActivity activity) {
        this.activity = activity;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName("_swifttransfer");
        serviceInfo.setServiceType("_swifttransfer._tcp");
        nsdManager = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    public void register() {
        // Proceeds only when the "discovery" preference is on (default true) and no registration
        // is pending, active or still holding a listener.
        if (sharedPreferences.getBoolean("discovery", true) && !registered && !registering && registrationListener == null) {
            String name = sharedPreferences.getString("name", Build.MODEL);
            // Blank names, names containing '=' and names longer than 244 characters fall back to
            // the device model, so "Lab=1" is advertised as Build.MODEL.
            if (name.trim().equals("") || name.contains("=") || name.length() > 244) name = Build.MODEL;
            serviceInfo.setServiceName(name.trim());
            // Peers that resolve this service get Server's port.
            serviceInfo.setPort(Server.getPort());
            registrationListener = new SwiftRegistrationListener();
            // Set before the request so a second register() before the callback is ignored.
            registering = true;
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
        }
    }

    public void discover() {
        if (!discovering && !discoveryStarting && discoveryListener == null) {
            discoveryListener = new SwiftDiscoveryListener();
            discoveryStarting = true;
            nsdManager.discoverServices("_swifttransfer._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        }
    }

    public void unregister() {
        if (registered && registrationListener != null) {
            // Clearing the field first lets register() pass its null-listener check once
            // onServiceUnregistered has run; registered stays true until that callback.
            SwiftRegistrationListener listener = registrationListener;
            registrationListener = null;
            nsdManager.unregisterService(listener);
        }
    }

    public void stopDiscovery() {
        if (discovering && discoveryListener != null) {
            // discovering stays true until onDiscoveryStopped, so rediscover() waits for that
            // callback instead of starting a second search.
            nsdManager.stopServiceDiscovery(discoveryListener);
            discoveryListener = null;
        }
    }

    /**
     * Ignored while a registration is pending; otherwise unregisters and lets
     * onServiceUnregistered call register() again, which rereads the name and port, or registers
     * at once when nothing is registered.
     */
    public void reregister() {
        if (!registering) {
            if (registered) {
                reregister = true;
                unregister();
            } else register();
        }
    }

    /**
     * Same pattern as reregister(): stop and let onDiscoveryStopped start again, or start directly
     * when no search is running.
     */
    public void rediscover() {
        if (!discoveryStarting) {
            if (discovering) {
                rediscover = true;
                stopDiscovery();
            } else discover();
        }
    }

    public void connect(NsdServiceInfo serviceInfo) {
        // A resolved service goes to the Wi-Fi fragment; a failed resolve is only logged.
        nsdManager.resolveService(serviceInfo, new SwiftResolveListener());
    }

    private class SwiftRegistrationListener implements NsdManager.RegistrationListener {
        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            registering = false;
            registered = true;
            name = serviceInfo.getServiceName();
        }

        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            registering = false;
            registered = false;
            // Freeing the listener lets a later register() try again.
            registrationListener = null;
            Bundle bundle = new Bundle();
            // Stack frame 0 is the method that created the Throwable, so this records
            // "onRegistrationFailed"; the other failure callbacks use the same trick.
            bundle.putString(Param.METHOD_NAME, new Throwable().getStackTrace()[0].getMethodName());
            bundle.putInt(Param.ERROR, errorCode);
            firebaseAnalytics.logEvent(Event.NSD_ERROR, bundle);
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            registered = false;
            // Runs register() only when reregister() asked for it; the registering check avoids a
            // second request if one is already pending.
            if (reregister && !registering) {
                reregister = false;
                register();
            }
        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Bundle bundle = new Bundle();
            bundle.putString(Param.METHOD_NAME, new Throwable().getStackTrace()[0].getMethodName());
            bundle.putInt(Param.ERROR, errorCode);
            firebaseAnalytics.logEvent(Event.NSD_ERROR, bundle);
        }
    }

    private class SwiftDiscoveryListener implements NsdManager.DiscoveryListener {
        @Override
        public void onDiscoveryStarted(String regType) {
            discoveryStarting = false;
            discovering = true;

            // Each new search clears the device list so entries from an earlier search don't
            // linger; list and fragment are touched only on the UI thread.
            activity.runOnUiThread(() -> {
                ArrayList<NsdServiceInfo> nsdDevices = activity.getNsdDevices();
                nsdDevices.clear();
                WiFiFragment wiFiFragment = activity.getWiFiFragment();
                if (wiFiFragment != null) wiFiFragment.updateNsd();
            });
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            // Before registration is confirmed name is empty, so no found service is skipped.
            if (!service.getServiceName().equals(name)) {
                activity.runOnUiThread(() -> {
                    activity.getNsdDevices().add(service);
                    WiFiFragment wiFiFragment = activity.getWiFiFragment();
                    if (wiFiFragment != null) wiFiFragment.updateNsd();
                });
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            activity.runOnUiThread(() -> {
                ArrayList<NsdServiceInfo> nsdDevices = activity.getNsdDevices();
                int index = 0;
                boolean found = false;
                // Removes only the first entry whose service name matches; an unknown name leaves
                // the list as it is, and the fragment is refreshed either way.
                for (NsdServiceInfo nsdService : nsdDevices) {
                    if (nsdService.getServiceName().equals(service.getServiceName())) {
                        found = true;
                        break;
                    }
                    index++;
                }
                if (found) nsdDevices.remove(index);
                WiFiFragment wiFiFragment = activity.getWiFiFragment();
                if (wiFiFragment != null) wiFiFragment.updateNsd();
            });
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            discovering = false;
            // Restarts only when rediscover() asked for it; discover() passes because discovering
            // was just cleared and stopDiscovery() already freed the listener.
            if (rediscover && !discoveryStarting) {
                rediscover = false;
                discover();
            }
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            discoveryStarting = false;
            discovering = false;
            // Freeing the listener lets a later discover() try again.
            discoveryListener = null;
            Bundle bundle = new Bundle();
            bundle.putString(Param.METHOD_NAME, new Throwable().getStackTrace()[0].getMethodName());
            bundle.putInt(Param.ERROR, errorCode);
            firebaseAnalytics.logEvent(Event.NSD_ERROR, bundle);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Bundle bundle = new Bundle();
            bundle.putString(Param.METHOD_NAME, new Throwable().getStackTrace()[0].getMethodName());
            bundle.putInt(Param.ERROR, errorCode);
            firebaseAnalytics.logEvent(Event.NSD_ERROR, bundle);
        }
    }

    private class SwiftResolveListener implements NsdManager.ResolveListener {
        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Bundle bundle = new Bundle();
            bundle.putString(Param.METHOD_NAME, new Throwable().getStackTrace()[0].getMethodName());
            bundle.putInt(Param.ERROR, errorCode);
            firebaseAnalytics.logEvent(Event.NSD_ERROR, bundle);
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            WiFiFragment wiFiFragment = activity.getWiFiFragment();
            // With no fragment shown, the resolved service is dropped.
            if (wiFiFragment != null) wiFiFragment.connectNsd(serviceInfo);
        }
    }
}
