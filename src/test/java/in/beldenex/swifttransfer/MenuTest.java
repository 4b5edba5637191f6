/*
 * Tests the toolbar menu items, the screens they open over the pager, Back and the exit dialog on
 * the main screen, and the socket service's foreground notification. A fresh activity is started
 * before each test and stopped after it, together with any peer the test opened. Screens opened
 * from the menu are found through placeholder, which reports the fragment in R.id.placeholder only
 * while it is added. shown waits for a fragment of a given type whose view has been made. Started
 * activities are read from the activity's shadow, so each intent check takes the next one in the
 * order the taps made them.
 */
package in.beldenex.swifttransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.activities.ui.AboutFragment;
import in.beldenex.swifttransfer.activities.ui.DebugFragment;
import in.beldenex.swifttransfer.activities.ui.InfoFragment;
import in.beldenex.swifttransfer.components.Server;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The toolbar menu, its screens, Back on the main screen and the service's notification. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Only the debug test sets this; stop closes it when it is present.
     */
    private ConnectPeer peer;

    @Before
    public void start() {
        controller = AppHost.start();
        activity = controller.get();
    }

    @After
    public void stop() throws Exception {
        AppHost.stop(controller);
        if (peer != null) peer.close();
    }

    @Test
    public void shareItemsOfferTheLinkAndTheApk() throws Exception {
        // The link item sends plain text through a chooser titled share_via.
        shadowOf(activity).clickMenuItem(R.id.item_link);
        Intent send = chosen(activity.getString(R.string.share_via));
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.share_app), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.share_body), send.getStringExtra(Intent.EXTRA_TEXT));

        // The installed APK is the device's part: the test puts one where the package manager says.
        File installed = new File(activity.getCacheDir(), "base.apk");
        // 70000 bytes in a repeating pattern (i * 31 narrowed to a byte), so the byte-for-byte
        // check catches a copy that is short or altered.
        byte[] bytes = new byte[70000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        Files.write(installed.toPath(), bytes);
        // The file item reads the installed APK from publicSourceDir.
        activity.getApplicationInfo().publicSourceDir = installed.getPath();
        shadowOf(activity).clickMenuItem(R.id.item_file);
        send = chosen(activity.getString(R.string.share_via));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("in.beldenex.swifttransfer.fileprovider", uri.getAuthority());
        // The shared copy is named with the app version and sits under apk/ in the external files
        // directory.
        assertEquals("SwiftTransfer_2.1.4.apk", uri.getLastPathSegment());
        File copy = new File(activity.getExternalFilesDir(null), "apk/SwiftTransfer_2.1.4.apk");
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void moreInfoShowsAddressIdAndPortAndRefreshes() throws Exception {
        connectWifi("127.0.0.5");
        shadowOf(activity).clickMenuItem(R.id.item_more_info);
        InfoFragment info = shown(activity, InfoFragment.class);
        View root = info.getView();
        assertEquals("127.0.0.5", text(root, R.id.textView_ip_address));
        assertEquals("5", text(root, R.id.textView_id_info));
        assertEquals(String.valueOf(Server.getPort()), text(root, R.id.textView_port_info));

        connectWifi("127.0.0.9");
        pull(root.findViewById(R.id.refreshLayout_info));
        assertEquals("127.0.0.9", text(root, R.id.textView_ip_address));
        assertEquals("9", text(root, R.id.textView_id_info));

        // With no address, the no-IP notice takes the address's place, the address view stays laid
        // out but invisible, and the id is empty.
        connectWifi(null);
        pull(root.findViewById(R.id.refreshLayout_info));
        assertEquals(View.VISIBLE, root.findViewById(R.id.textView_no_ip_info).getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.textView_ip_address).getVisibility());
        assertEquals("", text(root, R.id.textView_id_info));

        // The screen's own button removes it from over the pager.
        root.findViewById(R.id.fab_info).performClick();
        AppHost.idle();
        assertNull(placeholder(activity));

        // The Connect screen (start card, Wi-Fi screen, Already connected) opens it too.
        activity.findViewById(R.id.cardView_start).performClick();
        AppHost.idle();
        activity.findViewById(R.id.bt_already_connected).performClick();
        AppHost.idle();
        activity.findViewById(R.id.button_more_info).performClick();
        shown(activity, InfoFragment.class);
    }

    @Test
    public void aboutShowsVersionAndOpensLinks() {
        shadowOf(activity).clickMenuItem(R.id.item_about);
        View root = shown(activity, AboutFragment.class).getView();
        // The version text matches the one in the shared APK's name.
        assertEquals("2.1.4", text(root, R.id.textView_app_version));

        root.findViewById(R.id.visit_site_container).performClick();
        // The site and store rows start view intents on the URLs held in resources.
        assertView(activity.getString(R.string._website));
        root.findViewById(R.id.rate_app_container).performClick();
        assertView(activity.getString(R.string._play_store));

        root.findViewById(R.id.send_feedback_container).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string._email_address), mail.getDataString());
        // With no app that takes the mail, a notice shows instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        root.findViewById(R.id.send_feedback_container).performClick();
        assertEquals(activity.getString(R.string._error_no_email_app), ShadowToast.getTextOfLatestToast());
        // Turned off again so the licence screen's start is recorded without having to resolve.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        root.findViewById(R.id.oss_container).performClick();
        assertEquals(OssLicensesMenuActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        root.findViewById(R.id.fab_about).performClick();
        AppHost.idle();
        assertNull(placeholder(activity));
    }

    @Test
    public void debugItemListsConnectionsAndMembers() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.item_debug);
        String text = text(shown(activity, DebugFragment.class).getView(), R.id.textView_debug);
        // With no connections made, each map is empty and so is the member list.
        assertTrue(text, text.startsWith("clientsHandlers: {}\n\nfileInfoClientHandlers: {}\n\nfileInfoClients: {}"));
        assertTrue(text, text.contains("members: []"));
        // Back closes the debug screen so the menu can open it again below.
        activity.onBackPressed();

        // Joined to a host, each member shows its address, port and name.
        peer = new ConnectPeer("Host");
        // Joins the peer's host on its local port, then waits for two members, one of them the
        // Host.
        ConnectTest.joinByHost(activity, peer.server.getLocalPort());
        AppHost.idleUntil(() -> activity.getMembers().size() == 2);
        shadowOf(activity).clickMenuItem(R.id.item_debug);
        text = text(shown(activity, DebugFragment.class).getView(), R.id.textView_debug);
        assertTrue(text, text.contains("members: [Member{inetAddress=/127.0.0.2, port=" + peer.server.getLocalPort() + ", name='Host'}, "));
    }

    @Test
    public void backReturnsToPagerThenAsksToExit() {
        shadowOf(activity).clickMenuItem(R.id.item_about);
        shown(activity, AboutFragment.class);
        // Back first removes the About screen, not the activity.
        activity.onBackPressed();
        AppHost.idle();
        assertNull(placeholder(activity));

        // Negative closes the dialog and keeps the activity.
        assertFalse(exit(AlertDialog.BUTTON_NEGATIVE).isShowing());
        assertFalse(activity.isFinishing());

        // Neutral goes to the home screen and keeps the activity running.
        exit(AlertDialog.BUTTON_NEUTRAL);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());

        // Only positive finishes the activity.
        exit(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serviceNotificationOpensTheApp() throws Exception {
        // The socket service's foreground notification, on the service channel, with the app's
        // title and message.
        Notification notification = shadowOf(activity.getSocketService()).getLastForegroundNotification();
        assertEquals(Const.SERVICE_CHANNEL_ID, notification.getChannelId());
        assertEquals(activity.getString(R.string._notification_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(activity.getString(R.string._notification_message),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending its content intent starts MainActivity. The start is recorded by the
        // application's shadow, not the activity's.
        notification.contentIntent.send();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
    }

    /** Points the device's Wi-Fi connection at the address, or at none. */
    private static void connectWifi(String address) throws Exception {
        // A fresh info object, left without an address when the address is null.
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (address != null) shadowOf(info).setInetAddress(InetAddress.getByName(address));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** What a pull on the layout ends in: its listener is told to refresh. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // Reads SwipeRefreshLayout's private refresh listener and calls it directly, as a finished
        // pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private Intent chosen(String title) {
        // Checks the chooser and its title, then returns the intent it wraps.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void assertView(String url) {
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    /** Presses Back on the main screen and answers the exit dialog with the button. */
    private AlertDialog exit(int button) {
        activity.onBackPressed();
        // The dialog must show the exit message before the button is pressed; idle then runs
        // whatever the press posted.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string._exit_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        AppHost.idle();
        return dialog;
    }

    /** The screen over the pager, if one is added. */
    static Fragment placeholder(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.placeholder);
        // A fragment that is still found but no longer added counts as none.
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    /** Waits until a screen of the type is over the pager. */
    static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        // Waits for both the type and a created view, so callers can read the view at once.
        AppHost.idleUntil(() -> type.isInstance(placeholder(activity)) && placeholder(activity).getView() != null);
        return type.cast(placeholder(activity));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
