package in.beldenex.swifttransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWifiInfo;

import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.components.Server;
import in.beldenex.swifttransfer.entities.ImageData;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Connect (JOBS.md 2 to 4): create, join by host or ID, members, links, disconnect, against ConnectPeer. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Stored as the "name" preference before each start; peers must report it as the app's name,
     * and the member rows show it.
     */
    private static final String NAME = "Mine";

    @Before
    public void loopbackWifi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("name", NAME).apply();
    }

    @Test
    public void createShowsIdAndPortAndTheJoinerLinks() throws Exception {
        // Hosting: bt_create must show the server layout with ID and port, mirror both on the main
        // screen, and then accept a joiner.
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        View connect = openConnectScreen(activity);
        click(connect, R.id.bt_create);
        assertEquals(View.VISIBLE, connect.findViewById(R.id.constraintLayout_connect_server).getVisibility());
        assertEquals("ID: 1  Port: " + Server.getPort(), text(connect, R.id.textView_ip_last_node));
        assertEquals("1", text(activity.getWindow().getDecorView(), R.id.textView_main_id));
        assertEquals(String.valueOf(Server.getPort()), text(activity.getWindow().getDecorView(), R.id.textView_main_port));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_main_id).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recyclerView_members).getVisibility());

        try (ConnectPeer peer = new ConnectPeer("Peer")) {
            // Set before join, so join also sends the picture message, which assertPicture checks
            // in row 1.
            peer.picture = picture();
            peer.join(Server.getPort());
            InetAddress joiner = InetAddress.getByName("127.0.0.1");
            AppHost.idleUntil(() -> peer.members != null && !peer.links.isEmpty()
                    && activity.getSocketService().getServer().getFileInfoClients().containsKey(joiner));
            assertEquals(ConnectPeer.appVersion(), (int) peer.versionSeen);
            assertEquals(NAME, peer.nameSeen);
            assertEquals(joiner, peer.ownAddress);
            // The host sends a list that holds only the joiner, so entry 0 is the peer itself: its
            // address as the app saw it and its own name.
            assertEquals(joiner + " Peer", peer.members.get(0).getInetAddress() + " " + peer.members.get(0).getName());
            // The app's own name comes first and the joiner second, with no row marked red.
            assertRows(activity, "[Mine, Peer]");
            assertPicture(activity, 1);
            // Stopped before the try closes the peer, as ConnectPeer's comment requires.
            AppHost.stop(controller);
        }
    }

    @Test
    public void joinByHostAndPortThenDisconnect() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        // Local-network discovery fails to start; the server's restart below starts it again.
        ShadowNsdManager nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
        // Waits until the app has registered a discovery listener for the service type, then takes
        // the first one so it can be failed.
        AppHost.idleUntil(() -> !nsd.getDiscoveryListeners("_swifttransfer._tcp").isEmpty());
        NsdManager.DiscoveryListener failed = nsd.getDiscoveryListeners("_swifttransfer._tcp").get(0);
        // Reporting a start failure to that listener sets up the check below, which waits for a
        // listener other than this one after the disconnect.
        failed.onStartDiscoveryFailed("_swifttransfer._tcp", NsdManager.FAILURE_INTERNAL_ERROR);
        try (ConnectPeer host = new ConnectPeer("Host")) {
            host.picture = picture();
            joinByHost(activity, host.server.getLocalPort());
            InetAddress owner = InetAddress.getByName(ConnectPeer.ADDRESS);
            // Waits until the app's client holds a file-info link keyed by the host's address and
            // the host has accepted the app's type-2 link.
            AppHost.idleUntil(() -> activity.getSocketService().getFileInfoClients().containsKey(owner)
                    && !host.links.isEmpty());
            assertEquals(ConnectPeer.appVersion(), (int) host.versionSeen);
            assertEquals(NAME, host.nameSeen);
            // The host's row comes first when the app joins, the reverse of the hosting test.
            assertRows(activity, "[Host, Mine]");
            assertEquals(owner, activity.getMembers().get(0).getInetAddress());
            assertPicture(activity, 0);

            // Kept so the restart can be recognised: after the disconnect, Server.getPort must
            // differ from it.
            int port = Server.getPort();
            // The join removed the Connect screen, but it and the Wi-Fi screen stay on the back
            // stack: the first Back pops them, the next one asks.
            activity.onBackPressed();
            AppHost.idle();
            activity.onBackPressed();
            AppHost.idle();
            assertEquals(activity.getString(R.string._disconnect_warning), message(latestDialog()));
            // button1 confirms the disconnect warning.
            press(latestDialog(), android.R.id.button1);
            // A new port and a listening socket together show that the server started again.
            AppHost.idleUntil(() -> Server.getPort() != port && activity.getSocketService().getServer().getServerSocket() != null);
            assertTrue(activity.getMembers().isEmpty());
            assertTrue(activity.getSocketService().getFileInfoClients().isEmpty());
            assertNull(activity.getSocketService().getClient());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.cardView_start).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.recyclerView_members).getVisibility());
            assertEquals(String.valueOf(Server.getPort()), text(activity.getWindow().getDecorView(), R.id.textView_main_port));
            // ended turns true once the peer's read on the main link fails; linksClosedByApp then
            // expects end-of-stream on every type-2 link, waiting up to 5 seconds on each.
            AppHost.idleUntil(() -> host.ended);
            assertTrue(host.linksClosedByApp());
            AppHost.idleUntil(() -> nsd.getDiscoveryListeners("_swifttransfer._tcp").stream().anyMatch(l -> l != failed));
            AppHost.stop(controller);
        }
    }

    @Test
    public void joinByIdWhereWifiDirectCannotStart() throws Exception {
        // Without Wi-Fi Direct, the Start card goes straight to the Connect screen with no Wi-Fi
        // screen between them.
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        // The feature is switched off after start but before the Start card is tapped, which is
        // when the Connect screen decides how to show its device button.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, false);
        activity.findViewById(R.id.cardView_start).performClick();
        AppHost.idle();
        assertTrue(activity.getConnectFragment().isVisible());
        View connect = activity.getConnectFragment().getView();
        assertFalse(connect.findViewById(R.id.bt_connect_to_device).isEnabled());
        assertEquals(activity.getString(R.string._wifi_direct_not_supported), text(connect, R.id.bt_connect_to_device));

        try (ConnectPeer host = new ConnectPeer("Host")) {
            click(connect, R.id.bt_join);
            type(connect, R.id.editText_id, "2");
            type(connect, R.id.editText_id_port, String.valueOf(host.server.getLocalPort()));
            click(connect, R.id.bt_connect_id);
            assertRows(activity, "[Host, Mine]");
            assertEquals(InetAddress.getByName(ConnectPeer.ADDRESS), activity.getMembers().get(0).getInetAddress());
            assertEquals(NAME, host.nameSeen);
            AppHost.stop(controller);
        }
    }

    @Test
    public void emptyFieldsStayAndARefusingHostShowsTheError() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        View connect = openConnectScreen(activity);
        // An ID with no port, then a port with no ID: neither click may connect, so the ID form
        // stays open.
        click(connect, R.id.bt_join);
        type(connect, R.id.editText_id, "2");
        click(connect, R.id.bt_connect_id);
        type(connect, R.id.editText_id, "");
        type(connect, R.id.editText_id_port, "1");
        click(connect, R.id.bt_connect_id);
        assertEquals(View.VISIBLE, connect.findViewById(R.id.constraintLayout_connect_id).getVisibility());
        // The host form gets the same treatment: first an empty host, then an empty port.
        click(connect, R.id.button_enter_ip);
        type(connect, R.id.editText_host, "");
        type(connect, R.id.editText_port, "1");
        click(connect, R.id.bt_connect);
        type(connect, R.id.editText_host, ConnectPeer.ADDRESS);
        type(connect, R.id.editText_port, "");
        click(connect, R.id.bt_connect);
        assertEquals(View.VISIBLE, connect.findViewById(R.id.constraintLayout_connect_connect).getVisibility());
        // The client layout never appears and no Client is made, so none of the four clicks
        // started a connection.
        assertEquals(View.GONE, connect.findViewById(R.id.constraintLayout_connect_client).getVisibility());
        assertNull(activity.getSocketService().getClient());

        int refused;
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName(ConnectPeer.ADDRESS))) {
            refused = gone.getLocalPort();
        }
        type(connect, R.id.editText_port, String.valueOf(refused));
        click(connect, R.id.bt_connect);
        TextView status = connect.findViewById(R.id.tv_connecting);
        // The failure arrives on the client's thread; the status text turns red once it does.
        AppHost.idleUntil(() -> status.getCurrentTextColor() == Color.RED);
        // The error string takes an argument, so it is formatted with an empty one and only that
        // prefix is compared.
        assertTrue(status.getText().toString().startsWith(activity.getString(R.string._error_connecting, "")));
        assertEquals(View.VISIBLE, connect.findViewById(R.id.button_client_retry).getVisibility());
        AppHost.stop(controller);
    }

    @Test
    public void versionConflictShowsTheDialogOnBothSides() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        // Both placeholders are filled with app_name; the same text is expected whether the app
        // joins or hosts.
        String conflict = activity.getString(R.string._version_conflict, activity.getString(R.string.app_name), activity.getString(R.string.app_name));
        // The peer claims one version above the app's, so the app sees a mismatch in the host's
        // version message.
        try (ConnectPeer host = new ConnectPeer("Host", ConnectPeer.appVersion() + 1)) {
            joinByHost(activity, host.server.getLocalPort());
            assertEquals(conflict, message(latestDialog()));
            // Dismissing the dialog and then leaving the try closes the host, which makes the app
            // drop the group.
            press(latestDialog(), android.R.id.button1);
        }
        // The host left: the app drops the group and listens again.
        AppHost.idleUntil(() -> activity.getMembers().isEmpty() && activity.getSocketService().getServer().getServerSocket() != null
                && activity.getSocketService().getServer().getServerSocket().getLocalPort() == Server.getPort());
        // Second half: the app now hosts, and a joiner with the higher version must bring up the
        // same dialog.
        try (ConnectPeer joiner = new ConnectPeer("Peer", ConnectPeer.appVersion() + 1)) {
            joiner.join(Server.getPort());
            assertEquals(conflict, message(latestDialog()));
            AppHost.stop(controller);
        }
    }

    @Test
    public void askBeforeConnectLetsInOnlyWhomTheUserAllows() throws Exception {
        // Written before start, so the app asks before letting each joiner in.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("askBeforeConnect", true).apply();
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        try (ConnectPeer denied = new ConnectPeer("Denied");
             ConnectPeer allowed = new ConnectPeer("Allowed")) {
            denied.join(Server.getPort());
            Dialog ask = latestDialog();
            assertEquals(activity.getString(R.string._allow_connection, "127.0.0.1"), message(ask));
            press(ask, android.R.id.button2);
            allowed.join(Server.getPort());
            // The second join is asked about in a new dialog; waiting until the latest dialog
            // differs from ask tells that it has come up.
            AppHost.idleUntil(() -> latestDialog() != ask);
            press(latestDialog(), android.R.id.button1);
            AppHost.idleUntil(() -> allowed.members != null);
            assertRows(activity, "[Mine, Allowed]");
            // The refused peer never got the app's version message, so its versionSeen stays null.
            assertNull(denied.versionSeen);
            AppHost.stop(controller);
        }
    }

    /** The dialog on screen, once there is one. */
    static Dialog latestDialog() {
        // Dialogs come up only after socket traffic on other threads, so this waits for one that
        // exists and is showing before returning it.
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        // android.R.id.message is the view in which an AlertDialog shows its text.
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    /** Taps a dialog's button: android.R.id.button1 is Yes/OK/Allow, button2 No. */
    static void press(Dialog dialog, int button) {
        click(dialog.getWindow().getDecorView(), button);
    }

    /** Start card, then "already connected" on the Wi-Fi screen (Wi-Fi Direct starts: the manifest's feature). */
    private static View openConnectScreen(MainActivity activity) {
        activity.findViewById(R.id.cardView_start).performClick();
        AppHost.idle();
        click(activity.getWiFiFragment().getView(), R.id.bt_already_connected);
        // Without this layout pass, the visibility check below could fail even though the fragment
        // was shown.
        layOut(activity);
        assertTrue(activity.getConnectFragment().isVisible());
        return activity.getConnectFragment().getView();
    }

    /** Connect screen, Join, "Use an IP address instead", host 127.0.0.2 and the port, Connect. */
    static void joinByHost(MainActivity activity, int port) {
        View connect = openConnectScreen(activity);
        click(connect, R.id.bt_join);
        click(connect, R.id.button_enter_ip);
        type(connect, R.id.editText_host, ConnectPeer.ADDRESS);
        type(connect, R.id.editText_port, String.valueOf(port));
        click(connect, R.id.bt_connect);
    }

    /** Lays the screen out as a phone's would be, so what is shown counts as on screen. */
    private static void layOut(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // Exact 1080 by 1920 specs give the RecyclerView a size, and it creates row views only
        // once it has one; rows and assertPicture read those views.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    static void click(View root, int id) {
        // Idling after every click lets the click's work on the main looper finish before the next
        // step; type does not idle, so the click that follows does.
        root.findViewById(id).performClick();
        AppHost.idle();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The member list as shown, once it has caught up: its names, and a red row marked. */
    static void assertRows(MainActivity activity, String expected) {
        // idleUntil throws AssertionError when it times out; catching it and comparing once more
        // makes the failure report the expected and the actual rows.
        try {
            AppHost.idleUntil(() -> rows(activity).equals(expected));
        } catch (AssertionError timedOut) {
            assertEquals(expected, rows(activity));
        }
    }

    private static ImageData picture() {
        // A 4 by 4 bitmap wrapped in ImageData, which ConnectPeer sends as a serialized object.
        return new ImageData(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
    }

    /** The row shows the picture the member sent (not the stand-in icon). */
    private static void assertPicture(MainActivity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recyclerView_members);
        ImageView picture = list.getChildAt(row).findViewById(R.id.imageView_dp);
        // assertSame requires the row's ImageView to hold the very drawable the member returns,
        // not merely an equal one.
        assertNotNull(activity.getMembers().get(row).getDp(activity));
        assertSame(activity.getMembers().get(row).getDp(activity), picture.getDrawable());
    }

    private static String rows(MainActivity activity) {
        // Lays the screen out first, so the RecyclerView's children match the current member list.
        layOut(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerView_members);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row's background is read as a ColorDrawable; a red one adds " (red)" to that
            // name, e.g. "[Host, Mine (red)]".
            boolean red = ((ColorDrawable) row.getBackground()).getColor() == Color.RED;
            names.add(text(row, R.id.textView_member) + (red ? " (red)" : ""));
        }
        // List.toString gives the "[a, b]" form the expected strings use.
        return names.toString();
    }
}
