/*
 * Wraps Android Wi-Fi Direct for the app: it opens a peer-to-peer channel, advertises a DNS-SD
 * record holding the local display name and server port, and discovers peers that advertise the
 * same service type. When a group forms, it tells the activity's socket service whether to run as
 * the group owner's server or to start a client toward the owner's advertised port. initP2p must
 * succeed first, because every later call uses the manager and channel it stores. Most public
 * methods do nothing until setFragment has given a fragment. The registration flags and the
 * deferred-connection fields are changed only from asynchronous manager callbacks on the main
 * looper.
 */
package in.beldenex.swifttransfer.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import in.beldenex.swifttransfer.Const;
import in.beldenex.swifttransfer.Const.Event;
import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.activities.ui.WiFiFragment;
import in.beldenex.swifttransfer.components.Server;
import in.beldenex.swifttransfer.components.WiFiDirectReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WiFiDirectHelper {
    /**
     * Peers found through the TXT listener, with deviceName and secondaryDeviceType overwritten by
     * the record's name and port. getDevices returns this same list, so it is rebuilt in place and
     * the fragment is notified after each change.
     */
    private final List<WifiP2pDevice> devices = new ArrayList<>();
    private final MainActivity activity;
    private final FirebaseAnalytics firebaseAnalytics;
    private WifiManager wifiManager;
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private WifiP2pDnsSdServiceInfo serviceInfo;
    private WifiP2pDnsSdServiceRequest serviceRequest;
    private WiFiFragment fragment;
    /**
     * Set true only once a channel is obtained; the channel-disconnected callback resets it so the
     * next initP2p builds a new channel.
     */
    private boolean initialized = false;
    /**
     * Deferred client connection, set when a group forms before the owner's service record has
     * been seen; the TXT listener runs it once a record for deviceToConnect arrives.
     */
    private Runnable connector = null;
    private WifiP2pDevice deviceToConnect;
    /**
     * Both registration flags change only inside listener callbacks, so right after a call they
     * still show the old state until the framework answers.
     */
    private boolean localServiceAdded = false;
    private boolean serviceRequestAdded = false;

    public WiFiDirectHelper(MainActivity activity) {
        this.activity = activity;
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Returns true when a channel is ready; on each failed step it shows a matching error on the
     * fragment and returns false, leaving initialized false.
     */
    public boolean initP2p() {
        if (fragment == null) {
            return false;
        }
        fragment.setError("");

        // This repeats safely; once a channel exists, later calls do nothing more.
        if (initialized) {
            return true;
        }

        // Check if wifi direct supported
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            if (firebaseAnalytics != null)
                firebaseAnalytics.logEvent(Event.WIFI_DIRECT_UNSUPPORTED, null);
            fragment.setError(R.string._wifi_direct_not_supported);
            initialized = false;
            return false;
        }

        // Get WifiManager service
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            fragment.setError(R.string._cannot_get_wifi_service);
            initialized = false;
            return false;
        }

        // Get WifiP2pManager service
        manager = (WifiP2pManager) activity.getSystemService(Context.WIFI_P2P_SERVICE);
        if (manager == null) {
            fragment.setError(R.string._cannot_get_wifi_direct_service);
            initialized = false;
            return false;
        }

        // Initialize wifi p2p manager
        channel = manager.initialize(activity, activity.getMainLooper(), () -> {
            initialized = false;
        });
        if (channel == null) {
            fragment.setError(R.string.cannot_initialize_wifi_direct);
            initialized = false;
            return false;
        } else {
            fragment.setError("");
            initialized = true;
            return true;
        }
    }

    /**
     * Relies on initP2p having set wifiManager. On Android 10 and later it returns false after
     * asking the user, so callers must check again once Wi-Fi is on.
     */
    public boolean checkWifiEnabled() {
        if (fragment == null)
            return false;
        if (!wifiManager.isWifiEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Apps can no longer toggle wifi themselves here
                fragment.showWifiDialog();
                return false;
            } else if (!wifiManager.setWifiEnabled(true)) {
                fragment.setError(R.string.unable_to_turn_on_wifi);
                return false;
            }
        }
        return true;
    }

    public boolean isP2pSupported() {
        return wifiManager != null && wifiManager.isP2pSupported();
    }

    /**
     * Only ERROR and BUSY produce a message; any other reason code, such as P2P_UNSUPPORTED, is
     * dropped without feedback.
     */
    private void handleError(int error) {
        if (error == WifiP2pManager.ERROR) {
            fragment.setError(R.string._internal_error);
        } else if (error == WifiP2pManager.BUSY) {
            fragment.setError(R.string.wifi_direct_busy);
        }
    }

    /**
     * The first call adds the record. A call while a record is registered removes it and, on
     * success, calls itself again to add a fresh one, so a changed name or port gets advertised.
     * If removal fails, it clears all local services and re-registers instead.
     */
    public void registerService() {
        if (fragment == null) {
            return;
        }
        if (!localServiceAdded) {
            // Register NSD service
            Map<String, String> record = new HashMap<>();
            // Advertised name comes from the "name" preference, falling back to the device model.
            record.put("name", PreferenceManager.getDefaultSharedPreferences(activity).getString("name", Build.MODEL));
            record.put("port", String.valueOf(Server.getPort()));
            // The TXT listener in startDiscovery accepts only domains containing this service
            // type.
            serviceInfo = WifiP2pDnsSdServiceInfo.newInstance("_swifttransfer", "_swifttransfer._tcp", record);
            manager.addLocalService(channel, serviceInfo, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    localServiceAdded = true;
                }

                @Override
                public void onFailure(int error) {
                    localServiceAdded = false;
                    handleError(error);
                }
            });
        } else {
            // Remove the existing service first, then register again
            if (serviceInfo != null)
                manager.removeLocalService(channel, serviceInfo, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        localServiceAdded = false;
                        serviceInfo = null;
                        // The flag is cleared before recursing so the next call takes the add
                        // branch instead of removing again.
                        registerService();
                    }

                    @Override
                    public void onFailure(int reason) {
                        manager.clearLocalServices(channel, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                localServiceAdded = false;
                                serviceInfo = null;
                                registerService();
                            }

                            @Override
                            public void onFailure(int error) {
                                handleError(error);
                            }
                        });
                    }
                });
        }
    }

    public void unregisterService() {
        if (fragment == null) {
            return;
        }
        if (localServiceAdded && serviceInfo != null) {
            manager.removeLocalService(channel, serviceInfo, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    localServiceAdded = false;
                    serviceInfo = null;
                }

                @Override
                public void onFailure(int reason) {
                    manager.clearLocalServices(channel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                            localServiceAdded = false;
                            serviceInfo = null;
                        }

                        @Override
                        public void onFailure(int error) {
                            handleError(error);
                        }
                    });
                }
            });
        }
    }

    /**
     * Works in two phases: the first call installs the TXT listener and a service request, and
     * that request's success callback calls this method again, which now starts discovery. The
     * list is cleared on every call so peers that stopped advertising disappear.
     */
    public void startDiscovery() {
        if (fragment == null) {
            return;
        }
        devices.clear();
        fragment.notifyDataSetChanged();
        // Start listening for NSD services
        if (!serviceRequestAdded) {
            WifiP2pManager.DnsSdTxtRecordListener listener = (fullDomainName, record, device) -> {
                String port = record.get("port");
                // Records from other service types, or with no usable port, are ignored.
                if (fullDomainName.contains("_swifttransfer._tcp") && port != null && !port.isEmpty()) {
                    device.deviceName = record.get("name");
                    // secondaryDeviceType carries the peer's port string; the private connect
                    // passes it to startClient.
                    device.secondaryDeviceType = record.get("port");
                    if (device.deviceAddress != null && !device.deviceAddress.isEmpty()) {
                        // WifiP2pDevice equality compares deviceAddress, so remove-then-add
                        // replaces any earlier entry for the same peer with the updated one.
                        devices.remove(device);
                        devices.add(device);
                        fragment.notifyDataSetChanged();
                        // deviceToConnect came from the group and lacks the TXT port, so it is
                        // swapped for this record-filled device before the connector uses it.
                        if (connector != null && device.equals(deviceToConnect)) {
                            deviceToConnect = device;
                            connector.run();
                        }
                    }
                }
            };
            // No service-response listener is set; only TXT records feed the list.
            manager.setDnsSdResponseListeners(channel, null, listener);
            serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
            manager.addServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    serviceRequestAdded = true;
                    startDiscovery();
                }

                @Override
                public void onFailure(int error) {
                    serviceRequestAdded = false;
                    handleError(error);
                }
            });
        } else {
            manager.discoverServices(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    fragment.setStatus(R.string.searching);
                }

                @Override
                public void onFailure(int code) {
                    handleError(code);
                }
            });
        }
    }

    /**
     * After the request is removed, the next startDiscovery takes its first branch again and
     * re-adds the listener and request.
     */
    public void stopDiscovery() {
        if (serviceRequestAdded) {
            manager.removeServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    serviceRequestAdded = false;
                }

                @Override
                public void onFailure(int errorCode) {
                    handleError(errorCode);
                }
            });
        }
    }

    /**
     * Success is not acted on here; a failure only shows the reason on the fragment.
     */
    public void connect(WifiP2pConfig config) {
        manager.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                handleError(reason);
            }
        });
    }

    /**
     * Depends on the receiver's static connected flag; the group is removed without a result
     * listener.
     */
    public void disconnect() {
        if (WiFiDirectReceiver.connected && manager != null) {
            manager.removeGroup(channel, null);
        }
    }

    /**
     * The owner marks the server as group owner and shows the member list. A client needs the
     * owner's advertised port, so it looks the owner up in devices by address, and if the owner is
     * missing it defers the connection until the owner's record arrives.
     */
    public void onConnectionInfoAvailable(WifiP2pInfo info, WifiP2pGroup group) {
        if (activity == null) {
            return;
        }
        if (info.groupFormed && info.isGroupOwner && activity.getSocketService() != null) {
            activity.getSocketService().getServer().setGroupOwner(true);
            activity.showMembersList();
        } else if (info.groupFormed && activity.getSocketService() != null) {
            if (devices.contains(group.getOwner())) {
                // For example, if the owner's entry holds secondaryDeviceType "5000", the client
                // starts toward the group owner address on port "5000".
                connect(info, devices.get(devices.indexOf(group.getOwner())));
            } else {
                // Owner not discovered yet; connect once its service record arrives
                deviceToConnect = group.getOwner();
                // Captures this info; both fields are cleared after running so a later record from
                // the same peer does not connect again.
                connector = () -> {
                    Log.d(Const.LOG_TAG, "run: ");
                    connect(info, deviceToConnect);
                    connector = null;
                    deviceToConnect = null;
                };
            }
        }
    }

    private void connect(WifiP2pInfo info, WifiP2pDevice device) {
        if (activity == null) {
            return;
        }
        activity.getSocketService().getServer().setGroupOwner(false);
        // Host comes from the group info because the TXT record carries no address; the port
        // string comes from the discovered record.
        activity.getSocketService().startClient(info.groupOwnerAddress.getHostAddress(), device.secondaryDeviceType);
    }

    /**
     * Most methods return early until this is called.
     */
    public void setFragment(WiFiFragment fragment) {
        this.fragment = fragment;
    }

    public List<WifiP2pDevice> getDevices() {
        return devices;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
