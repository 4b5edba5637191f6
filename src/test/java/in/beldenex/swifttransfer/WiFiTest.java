/*
 * Walks the main activity through its Wi-Fi screen under Robolectric: the Wi-Fi,
 * location-permission and location-service checks, Wi-Fi Direct peers found through DNS-SD TXT
 * records, group-formed broadcasts, and local-network devices found through NSD. Two shadows stand
 * in for WifiP2pManager and WifiManager. They make service-discovery calls succeed and remember
 * what the app advertised, listened with or connected to, so each test can play the peer's side by
 * calling the saved listener or sending the broadcast. Each ConnectPeer listens on a local server
 * whose port goes into the record, so the app's join is a real loopback connection, checked
 * through the member rows. Each test starts with AppHost.start and ends with AppHost.stop.
 */
package in.beldenex.swifttransfer;

import static in.beldenex.swifttransfer.ConnectTest.assertRows;
import static in.beldenex.swifttransfer.ConnectTest.click;
import static in.beldenex.swifttransfer.ConnectTest.latestDialog;
import static in.beldenex.swifttransfer.ConnectTest.message;
import static in.beldenex.swifttransfer.ConnectTest.press;
import static in.beldenex.swifttransfer.ConnectTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.DnsSdServiceResponseListener;
import android.net.wifi.p2p.WifiP2pManager.DnsSdTxtRecordListener;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowWifiP2pManager;

import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.components.Server;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The Wi-Fi screen (JOBS.md 5): its checks, Wi-Fi Direct peers and local-network (NSD) devices, joined over loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WiFiTest.P2p.class, WiFiTest.Wifi.class})
public class WiFiTest {
    // Used both as the NSD service type and as the middle of the Wi-Fi Direct instance names, for
    // example "Owner._swifttransfer._tcp.local.".
    private static final String TYPE = "_swifttransfer._tcp";

    /** Wi-Fi Direct service discovery, which Robolectric leaves out: each call succeeds as on a phone. */
    @Implements(WifiP2pManager.class)
    public static class P2p extends ShadowWifiP2pManager {
        /**
         * Holds the latest info passed to addLocalService and becomes null again after
         * removeLocalService; the peer test reads its supplicant query list to see what this
         * device advertises.
         */
        WifiP2pServiceInfo record;
        /**
         * Kept so a test can call onDnsSdTxtRecordAvailable as if a peer answered; it stays null
         * until the app registers its listeners, so found() only works after discover().
         */
        DnsSdTxtRecordListener txtListener;
        /**
         * Holds the config of the latest connect call, so a test can check which device address a
         * tap asked to join.
         */
        WifiP2pConfig connecting;

        @Implementation
        protected void addLocalService(Channel c, WifiP2pServiceInfo info, ActionListener l) {
            record = info;
            done(l);
        }

        @Implementation
        protected void removeLocalService(Channel c, WifiP2pServiceInfo info, ActionListener l) {
            record = null;
            done(l);
        }

        /**
         * Only the TXT listener is kept, because the tests deliver peers solely through TXT
         * records; the service response listener is dropped.
         */
        @Implementation
        protected void setDnsSdResponseListeners(Channel c, DnsSdServiceResponseListener s, DnsSdTxtRecordListener txt) {
            txtListener = txt;
        }

        /**
         * Service requests and discovery keep no state here; they only report success.
         */
        @Implementation
        protected void addServiceRequest(Channel c, WifiP2pServiceRequest r, ActionListener l) {
            done(l);
        }

        @Implementation
        protected void removeServiceRequest(Channel c, WifiP2pServiceRequest r, ActionListener l) {
            done(l);
        }

        @Implementation
        protected void discoverServices(Channel c, ActionListener l) {
            done(l);
        }

        @Implementation
        protected void connect(Channel c, WifiP2pConfig config, ActionListener l) {
            connecting = config;
            done(l);
        }

        /**
         * Posts onSuccess to the main looper instead of calling it inside the call, so the app
         * gets its callback through the looper the way the platform delivers it.
         */
        private static void done(ActionListener l) {
            new Handler(Looper.getMainLooper()).post(l::onSuccess);
        }
    }

    /** The host's Wi-Fi supports Wi-Fi Direct (Robolectric's answers no). */
    @Implements(WifiManager.class)
    public static class Wifi extends ShadowWifiManager {
        /**
         * Makes every WifiManager in these tests report Wi-Fi Direct support.
         */
        @Implementation
        protected boolean isP2pSupported() {
            return true;
        }
    }

    @Before
    public void name() {
        // Runs before each test. Setting the device name to "Mine" is why "Mine" shows up in the
        // advertised record, the NSD registration and every expected row list such as "[Owner,
        // Mine]".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("name", "Mine").apply();
    }

    @Test
    public void failedChecksShowTheirDialogOrError() {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        View screen = openWifiScreen(activity);
        // With Wi-Fi off, the first check stops and asks to enable it; its positive button opens
        // the Wi-Fi settings panel.
        click(screen, R.id.bt_wifi);
        assertEquals(activity.getString(R.string._enable_wifi), message(latestDialog()));
        press(latestDialog(), android.R.id.button1);
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).getNextStartedActivity().getAction());

        // Back from the Wi-Fi panel with Wi-Fi on, the checks run again and stop at the permission.
        wifi.setWifiEnabled(true);
        // Pausing and resuming stands in for coming back from the settings panel, and the resume
        // is what runs the checks again.
        controller.pause().resume();
        AppHost.idle();
        assertEquals(activity.getString(R.string.location_permission_denied), text(screen, R.id.textView_wifi_error));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // With rationale allowed, the denial below leads to the explanation dialog rather than a
        // silent stop.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string._location_permission_explanation), message(latestDialog()));
        latestDialog().dismiss();

        // Granted, the checks run again and stop at location services, off here.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        // Granted before the result is delivered, so the rerun of the checks finds the permission
        // already held and moves on to location services.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string._location_needed), message(latestDialog()));

        // Back from the location settings with location on, the checks pass: the old error is gone.
        press(latestDialog(), android.R.id.button1);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        controller.pause().resume();
        AppHost.idle();
        assertEquals(activity.getString(R.string.searching), text(screen, R.id.textView_wifi_status));
        // Once every check passes, the error text left by the earlier permission denial is empty
        // again.
        assertEquals("", text(screen, R.id.textView_wifi_error));
        AppHost.stop(controller);
    }

    @Test
    public void peerFoundBeforeTheGroupFormsIsJoinedAtItsRecordsPort() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        View screen = discover(activity);
        P2p p2p = Shadow.extract(activity.getSystemService(Context.WIFI_P2P_SERVICE));
        // The query list holds the record's key=value pairs as hex, which is why hex() encodes the
        // expected strings before contains() looks for them.
        String record = String.join(" ", p2p.record.getSupplicantQueryList());
        assertTrue(record, record.contains(hex("name=Mine")) && record.contains(hex("port=" + Server.getPort())));
        assertEquals(activity.getString(R.string.searching), text(screen, R.id.textView_wifi_status));

        try (ConnectPeer owner = new ConnectPeer("Owner")) {
            // A TXT record with a name but no port, from another address; the list still has a
            // single entry afterwards, so a record without a port is not offered as a peer.
            p2p.txtListener.onDnsSdTxtRecordAvailable("Silent." + TYPE + ".local.", Collections.singletonMap("name", "Silent"), device("02:00:00:00:00:03"));
            found(p2p, owner);
            ListView peers = screen.findViewById(R.id.listView_peers);
            assertEquals(1, peers.getCount());
            assertEquals("Owner", text(peers.getAdapter().getView(0, null, peers), android.R.id.text1));
            // Tapping the row starts a Wi-Fi Direct connect to the address from the owner's record
            // (device 02).
            shadowOf(peers).performItemClick(0);
            assertEquals("02:00:00:00:00:02", p2p.connecting.deviceAddress);
            // Joining as a client, the app reaches the owner at the group owner address on the
            // port taken from the record, so both names appear.
            groupFormed(false);
            assertRows(activity, "[Owner, Mine]");
            AppHost.stop(controller);
        }
    }

    @Test
    public void ownerFoundAfterTheGroupFormsIsJoined() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        discover(activity);
        P2p p2p = Shadow.extract(activity.getSystemService(Context.WIFI_P2P_SERVICE));
        try (ConnectPeer owner = new ConnectPeer("Owner")) {
            groupFormed(false);
            // Before any record arrives, the app has no port for the owner and so makes no client
            // yet; found() supplies the port, and only then does the join happen.
            assertNull(activity.getSocketService().getClient());
            found(p2p, owner);
            assertRows(activity, "[Owner, Mine]");
            AppHost.stop(controller);
        }
    }

    @Test
    public void groupOwnerShowsItsMemberList() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        discover(activity);
        groupFormed(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recyclerView_members).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cardView_start).getVisibility());
        // As group owner, this device keeps serving and shows its member list instead of the start
        // card.
        assertTrue(activity.getSocketService().getServer().isGroupOwner());
        AppHost.stop(controller);
    }

    @Test
    public void localDeviceIsListedTappedAndJoined() throws Exception {
        // Something shared makes the Send button show; not connected, it opens the Wi-Fi screen.
        ActivityController<MainActivity> controller = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        MainActivity activity = controller.get();
        ShadowNsdManager nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
        // Waits until the app both discovers the service type and registers its own "Mine"
        // service, because the two start asynchronously after launch.
        AppHost.idleUntil(() -> !nsd.getDiscoveryListeners(TYPE).isEmpty() && nsd.getRegistrationListener(service("Mine")) != null);
        // The NSD registration advertises the same server port that the Wi-Fi Direct record
        // carries.
        assertEquals(Server.getPort(), nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(service("Mine"))).getPort());
        click(activity.getWindow().getDecorView(), R.id.button_send);
        View screen = activity.getWiFiFragment().getView();

        try (ConnectPeer host = new ConnectPeer("Host")) {
            NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners(TYPE).get(0);
            // Of these three, "Mine" is this device itself and "Gone" is lost straight away, so
            // the list should end up holding only "Host".
            discovery.onServiceFound(service("Mine"));
            discovery.onServiceFound(service("Host"));
            discovery.onServiceFound(service("Gone"));
            discovery.onServiceLost(service("Gone"));
            ListView local = screen.findViewById(R.id.listView_nsd);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.textView_local_devices).getVisibility());
            assertEquals(1, local.getCount());
            assertEquals("Host", text(local.getAdapter().getView(0, null, local), android.R.id.text1));
            // The tap starts a resolve for "Host"; the test answers it below with a loopback
            // address and the peer server's real port, which completes the join.
            shadowOf(local).performItemClick(0);
            NsdServiceInfo resolved = service("Host");
            resolved.setHost(InetAddress.getByName(ConnectPeer.ADDRESS));
            resolved.setPort(host.server.getLocalPort());
            nsd.getResolveListeners(service("Host")).get(0).onServiceResolved(resolved);
            assertRows(activity, "[Host, Mine]");
            AppHost.stop(controller);
        }
    }

    // Taps the start card and idles so the Wi-Fi fragment is attached before its view is returned.
    private static View openWifiScreen(MainActivity activity) {
        activity.findViewById(R.id.cardView_start).performClick();
        AppHost.idle();
        return activity.getWiFiFragment().getView();
    }

    /** Every check passes (location allowed): bt_wifi registers this device's record and discovers. */
    private static View discover(MainActivity activity) {
        // The permission is granted before the click, so the checks triggered by bt_wifi do not
        // stop at it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        View screen = openWifiScreen(activity);
        click(screen, R.id.bt_wifi);
        return screen;
    }

    private static WifiP2pDevice device(String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = address;
        return device;
    }

    /** The owner's TXT record arrives: its name and its server's port. */
    private static void found(P2p p2p, ConnectPeer owner) {
        // The port is the peer server's actual local port, so the join reaches ConnectPeer. Device
        // 02 matches the group owner in groupFormed and the address the peer test expects connect
        // to use.
        Map<String, String> txt = new HashMap<>();
        txt.put("name", "Owner");
        txt.put("port", String.valueOf(owner.server.getLocalPort()));
        p2p.txtListener.onDnsSdTxtRecordAvailable("Owner." + TYPE + ".local.", txt, device("02:00:00:00:00:02"));
        // Lets the app's handling of the record, including any join it starts, run before the
        // caller asserts.
        AppHost.idle();
    }

    /** Android's broadcast once the group formed with the owner (at 127.0.0.2), as the owner or not. */
    private static void groupFormed(boolean isOwner) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = isOwner;
        info.groupOwnerAddress = InetAddress.getByName(ConnectPeer.ADDRESS);
        WifiP2pGroup group = new WifiP2pGroup();
        group.setOwner(device("02:00:00:00:00:02"));
        // A CONNECTED NetworkInfo of type TYPE_WIFI_P2P marks the P2P link as up, next to the
        // group info and the owner device.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
        // Runs the broadcast receivers and any connection work they post before returning.
        AppHost.idle();
    }

    // Builds an NSD service with only a name and a type, which is how discovery reports it; host
    // and port are added only for the resolved copy.
    private static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(TYPE);
        return info;
    }

    // Encodes each byte of the platform-default encoding as two lowercase hex digits, for example
    // "ab" becomes "6162", so the result can be matched against the record's hex query strings.
    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes()) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
