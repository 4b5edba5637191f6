/*
 * Lets the user connect to another device either by WiFi Direct peer discovery or by picking a
 * service found on the local network, and reports progress and errors on screen. onCreate prepares
 * the broadcast filter and receiver, which onResume registers and onPause unregisters.
 * onCreateView wires two lists to lists owned by the helper and the activity, and builds the Wi-Fi
 * and location dialogs. The search button goes through the checks in onClick before startP2p
 * begins discovery. The public methods let objects holding this fragment, such as the helper given
 * it through setFragment, update its views afterwards.
 */
package in.beldenex.swifttransfer.activities.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import in.beldenex.swifttransfer.Const.Event;
import in.beldenex.swifttransfer.Const.Param;
import in.beldenex.swifttransfer.Const.Value;
import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.components.WiFiDirectReceiver;
import in.beldenex.swifttransfer.utils.WiFiDirectHelper;

import java.util.ArrayList;
import java.util.List;

public class WiFiFragment extends Fragment {

    /**
     * Filled in onCreate with the two P2P actions and used each time the receiver is registered in
     * onResume.
     */
    private final IntentFilter intentFilter = new IntentFilter();
    /**
     * DNS-SD service type in the usual "_name._tcp" form, exposed for other classes.
     */
    public static final String SERVICE_TYPE = "_swifttransfer._tcp";
    private ConstraintLayout constraintLayout_wifi_main, constraintLayout_wifi_peers;
    private FirebaseAnalytics firebaseAnalytics;
    private TextView textView_wifi_error, textView_wifi_status, textView_local_devices;
    private Button bt_wifi_search;
    private View progressBar_wifi;
    /**
     * Replaced in onCreateView by the helper's own list, so the peer adapter and the click handler
     * index the same entries the helper updates.
     */
    private List<WifiP2pDevice> devices = new ArrayList<>();
    private MainActivity activity;
    private WiFiDirectReceiver receiver;
    private AlertDialog wifiDialog, locationDialog;
    // For WiFi Direct
    private PeerAdapter adapter;
    private ListView listView_peers;
    /**
     * Set when the user accepts the Wi-Fi or location dialog, so that onResume reruns the search
     * once the user comes back from settings.
     */
    private boolean toStart = false;
    private WiFiDirectHelper wiFiDirectHelper;
    private ListView listView_nsd;
    private NsdAdapter nsdAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // May be null if the fragment is not attached, in which case no analytics or receiver is
        // created.
        activity = (MainActivity) getActivity();
        if (activity != null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            // Created only with an activity; onResume and onPause check for null before
            // registering or unregistering it.
            receiver = new WiFiDirectReceiver(activity, this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi, container, false);
        activity = (MainActivity) getActivity();
        if (activity == null)
            return view;
        // Without a helper the view is returned with no listeners and the view fields stay null.
        wiFiDirectHelper = activity.getWiFiDirectHelper();
        if (wiFiDirectHelper == null)
            return view;
        wiFiDirectHelper.setFragment(this);
        devices = wiFiDirectHelper.getDevices();
        // Looked up before the P2P check so that setError has a target even when setup stops
        // early.
        textView_wifi_error = view.findViewById(R.id.textView_wifi_error);
        // If P2P cannot be initialised, the activity switches to its connect screen and none of
        // the controls below are wired.
        if (!wiFiDirectHelper.initP2p()) {
            activity.showConnectFragment();
            return view;
        }
        view.findViewById(R.id.bt_already_connected).setOnClickListener(v -> activity.showConnectFragment());
        View closeButton = view.findViewById(R.id.bt_close_wifi);
        closeButton.setOnClickListener(v -> {
            activity.logScreenName(getClass().getSimpleName());
            // The screen name is logged, then this fragment removes itself from the activity.
            activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
        });
        TooltipCompat.setTooltipText(closeButton, getString(R.string.close));
        // Routed through onClick so the button runs the same checks as the retry from onResume.
        view.findViewById(R.id.bt_wifi).setOnClickListener(this::onClick);
        constraintLayout_wifi_main = view.findViewById(R.id.constraintLayout_wifi_main);
        constraintLayout_wifi_peers = view.findViewById(R.id.constraintLayout_wifi_peers);
        progressBar_wifi = view.findViewById(R.id.progressBar_wifi);
        textView_wifi_status = view.findViewById(R.id.textView_wifi_status);
        bt_wifi_search = view.findViewById(R.id.bt_wifi_search);
        listView_peers = view.findViewById(R.id.listView_peers);
        adapter = new PeerAdapter(activity, android.R.layout.simple_list_item_1, android.R.id.text1, devices);
        listView_peers.setAdapter(adapter);
        listView_peers.setOnItemClickListener((parent, itemView, position, id) -> {
            textView_wifi_status.setText(R.string.connecting);
            // The position indexes the shared devices list, which matches the adapter because both
            // hold the same list.
            WifiP2pDevice device = devices.get(position);
            WifiP2pConfig config = new WifiP2pConfig();
            // Only the peer address is set; other config fields keep their defaults.
            config.deviceAddress = device.deviceAddress;

            // Hiding the list stops a second selection while the connection is in progress.
            listView_peers.setVisibility(View.GONE);
            Bundle bundle = new Bundle();
            bundle.putString(Param.CONNECTION_VIA, Value.CONNECTION_WIFI_DIRECT);
            firebaseAnalytics.logEvent(Event.CONNECTION_ATTEMPT, bundle);

            wiFiDirectHelper.connect(config);
        });
        textView_local_devices = view.findViewById(R.id.textView_local_devices);
        listView_nsd = view.findViewById(R.id.listView_nsd);
        nsdAdapter = new NsdAdapter(activity, android.R.layout.simple_list_item_1, android.R.id.text1, activity.getNsdDevices());
        listView_nsd.setAdapter(nsdAdapter);
        // Switches to the peers panel but hides the peer list, leaving only the status text and
        // progress bar visible.
        listView_nsd.setOnItemClickListener((parent, itemView, position, id) -> {
            constraintLayout_wifi_main.setVisibility(View.GONE);
            constraintLayout_wifi_peers.setVisibility(View.VISIBLE);
            listView_peers.setVisibility(View.GONE);
            textView_wifi_status.setText(R.string.connecting);
            progressBar_wifi.setVisibility(View.VISIBLE);
            bt_wifi_search.setVisibility(View.GONE);

            Bundle bundle = new Bundle();
            bundle.putString(Param.CONNECTION_VIA, Value.CONNECTION_NSD);
            firebaseAnalytics.logEvent(Event.CONNECTION_ATTEMPT, bundle);

            // A connection is attempted only when the activity has an NSD helper.
            if (activity.getNsdHelper() != null)
                activity.getNsdHelper().connect(activity.getNsdDevices().get(position));
        });
        wifiDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.enable_wifi)
                .setMessage(R.string._enable_wifi)
                .setNegativeButton(R.string.no, (dialogInterface, i) -> wifiDialog.dismiss())
                .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                    // Set before opening settings so the search is retried in onResume.
                    toStart = true;
                    try {
                        // The Wi-Fi settings panel exists only from Android 10 (API 29); on older
                        // versions no screen is opened. Any failure to start the panel is ignored.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            startActivity(new Intent(Settings.Panel.ACTION_WIFI));
                    } catch (Exception ignored) {
                    }
                    wifiDialog.dismiss();
                })
                .create();
        locationDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.enable_location)
                .setMessage(R.string._location_needed)
                .setNegativeButton(R.string.no, (dialogInterface, i) -> locationDialog.dismiss())
                .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                    toStart = true;
                    try {
                        // Opens the system location settings; a failure to start them is ignored.
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } catch (Exception ignored) {
                    }
                    locationDialog.dismiss();
                })
                .create();
        // Sets the initial visibility of the local-device header and list.
        updateNsd();
        return view;
    }

    /**
     * Runs the checks in order and returns at the first failure: P2P init, Wi-Fi enabled, location
     * permission, location services on Android 8 and above, then P2P support. Only when all pass
     * does discovery start. The view argument is not read, so onResume passes null.
     */
    public void onClick(View v) {
        if (!wiFiDirectHelper.initP2p()) {
            return;
        }
        if (!wiFiDirectHelper.checkWifiEnabled()) return;
        // Android requires fine location permission for WiFi Direct peer discovery, so the error
        // is shown and the activity asks for the permission.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            setError(R.string.location_permission_denied);
            activity.requestLocationPermission();
            return;
        }
        // On Android 8 (API 26) and later, location services must also be on; if they are off, the
        // user is asked to enable them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                setError(R.string.unable_to_get_location_service);
                return;
            }
            if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
                locationDialog.show();
                return;
            }
        }
        if (!wiFiDirectHelper.isP2pSupported()) {
            setError(R.string._wifi_direct_not_supported_or_wifi_off);
            return;
        }
        startP2p();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the call so the retry happens only once per return from settings.
        if (toStart) {
            toStart = false;
            onClick(null);
        }

        // Registered only while resumed, matching the unregister in onPause under the same null
        // checks.
        if (activity != null && receiver != null)
            activity.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The Wi-Fi dialog is closed on pause; the location dialog is closed only when the view is
        // destroyed.
        if (wifiDialog != null) {
            wifiDialog.dismiss();
        }
        if (activity != null && receiver != null)
            activity.unregisterReceiver(receiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (locationDialog != null) {
            locationDialog.dismiss();
        }
    }

    public void showWifiDialog() {
        if (wifiDialog != null)
            wifiDialog.show();
    }

    /**
     * Initialize components and start discovery
     */
    private void startP2p() {
        // Swaps the main panel for the peers panel, shows the list and progress, and hides the
        // search button until discovery reports back.
        constraintLayout_wifi_main.setVisibility(View.GONE);
        constraintLayout_wifi_peers.setVisibility(View.VISIBLE);
        listView_peers.setVisibility(View.VISIBLE);
        textView_wifi_status.setText(R.string.initializing);
        progressBar_wifi.setVisibility(View.VISIBLE);
        bt_wifi_search.setVisibility(View.GONE);

        // The local service is registered first, then peer discovery starts.
        wiFiDirectHelper.registerService();
        wiFiDirectHelper.startDiscovery();
    }

    public void reset() {
        // Returns to the main panel; status text and progress bar keep their last state.
        constraintLayout_wifi_peers.setVisibility(View.GONE);
        constraintLayout_wifi_main.setVisibility(View.VISIBLE);
    }

    /**
     * Notify adapter to refresh peers list
     */
    public void notifyDataSetChanged() {
        // The adapter is null until onCreateView has passed the P2P check.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * @param status Show status in TextView
     */
    public void setStatus(int status) {
        // Must only be called after onCreateView has found the status view, otherwise the field is
        // still null.
        textView_wifi_status.setText(status);
    }

    /**
     * @param statusId Show error in TextView
     */
    public void setError(int statusId) {
        // The text is always updated, but an analytics event is sent only if the view exists and
        // is at least partly visible on screen, so errors raised while hidden are not logged.
        textView_wifi_error.setText(statusId);
        if (getView() == null)
            return;
        if (!getView().getGlobalVisibleRect(new Rect()))
            return;
        if (firebaseAnalytics == null || activity == null)
            return;
        Bundle bundle = new Bundle();
        bundle.putString(Param.CONNECTION_VIA, Value.CONNECTION_WIFI_DIRECT);
        // The resource id is turned into its text so the event carries the message itself.
        bundle.putString(Param.ERROR, activity.getString(statusId));
        firebaseAnalytics.logEvent(Event.CONNECTION_ERROR, bundle);
    }

    /**
     * Shows the message only; unlike the resource overload it sends no analytics event.
     */
    public void setError(String error) {
        textView_wifi_error.setText(error);
    }

    public void connectNsd(@NonNull NsdServiceInfo info) {
        // This device acts as the client, not the group owner, connecting to the resolved host and
        // port; a port of 8080 is passed as the string "8080". The service must be resolved so
        // that getHost is not null.
        activity.getSocketService().getServer().setGroupOwner(false);
        activity.getSocketService().startClient(info.getHost().getHostAddress(), String.valueOf(info.getPort()));
    }

    public void updateNsd() {
        // The peer adapter is set in the same run of onCreateView as nsdAdapter and the NSD views,
        // so checking it shows those are ready too.
        if (activity != null && adapter != null) {
            nsdAdapter.notifyDataSetChanged();
            // With zero services, the header and list are both hidden; with one or more, both are
            // shown.
            if (activity.getNsdDevices().size() > 0) {
                textView_local_devices.setVisibility(View.VISIBLE);
                listView_nsd.setVisibility(View.VISIBLE);
            } else {
                textView_local_devices.setVisibility(View.GONE);
                listView_nsd.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows each network service by its service name; it keeps the list it was given, so changes
     * to the activity's list appear after notifyDataSetChanged.
     */
    public static class NsdAdapter extends ArrayAdapter<NsdServiceInfo> {

        private final List<NsdServiceInfo> objects;
        private final int resource, textViewResourceId;
        private final LayoutInflater inflater;

        public NsdAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull List<NsdServiceInfo> objects) {
            super(context, resource, textViewResourceId, objects);
            this.objects = objects;
            inflater = LayoutInflater.from(context);
            this.resource = resource;
            this.textViewResourceId = textViewResourceId;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused; a new one is inflated only when none is supplied.
            if (convertView == null) {
                convertView = inflater.inflate(resource, parent, false);
            }
            TextView textView = convertView.findViewById(textViewResourceId);
            textView.setText(objects.get(position).getServiceName());
            return convertView;
        }

    }

    /**
     * Peer list for WiFi Direct
     */
    public static class PeerAdapter extends ArrayAdapter<WifiP2pDevice> {

        private final List<WifiP2pDevice> objects;
        private final int resource, textViewResourceId;
        private final LayoutInflater inflater;

        /**
         * Keeps the same list reference the fragment passes in, so the helper's updates appear
         * after notifyDataSetChanged.
         */
        public PeerAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull List<WifiP2pDevice> objects) {
            super(context, resource, textViewResourceId, objects);
            this.objects = objects;
            inflater = LayoutInflater.from(context);
            this.resource = resource;
            this.textViewResourceId = textViewResourceId;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(resource, parent, false);
            }
            TextView textView = convertView.findViewById(textViewResourceId);
            // Each row shows the peer's device name rather than its address.
            textView.setText(objects.get(position).deviceName);
            return convertView;
        }

    }

}
