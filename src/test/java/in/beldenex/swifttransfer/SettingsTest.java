/*
 * Drives the settings screen of a running MainActivity under Robolectric and checks what each
 * preference changes: the advertised network-service name, the stored picture, the connection
 * prompt, discovery, send-on-scroll, the app list, sounds and reporting. Every test starts the app
 * in start(), which waits for the first-run name dialog and keeps it in namePrompt, and stop()
 * tears the app down again. Tests open settings through the avatar card and click preferences by
 * key. They then read the effects from the shadow NsdManager, the default SharedPreferences, or a
 * real socket opened to the app's server on loopback. join() and hostName() speak just enough of
 * the server's stream protocol to read its reply up to the host's name.
 */
package in.beldenex.swifttransfer;

import static in.beldenex.swifttransfer.MenuTest.placeholder;
import static in.beldenex.swifttransfer.MenuTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.activities.SettingsFragment;
import in.beldenex.swifttransfer.activities.ui.app.AppFragment;
import in.beldenex.swifttransfer.components.Server;
import in.beldenex.swifttransfer.entities.ImageData;
import in.beldenex.swifttransfer.utils.PathUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;

/** The settings screen, opened from the avatar card: each preference and what it changes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SharedPreferences prefs;
    /**
     * The first-run name dialog; kept so one test can answer it and another can tell a newer
     * dialog apart from it while it is still open.
     */
    private AlertDialog namePrompt;

    @Before
    public void start() {
        controller = AppHost.start();
        activity = controller.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // After the storage grant the first run asks for a name, the model's until one is given.
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The latest dialog is taken as the name prompt; the cast fails if it is not an
        // AlertDialog.
        namePrompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Even before the prompt is answered, the stored name is already the device model, so
        // tests that never answer it see Build.MODEL as the host name.
        assertEquals(Build.MODEL, prefs.getString("name", ""));
    }

    @After
    public void stop() {
        AppHost.stop(controller);
    }

    @Test
    public void nameIsAdvertisedAndSentToJoiners() throws Exception {
        // The prompt's text field is found by walking the dialog's view tree, and it starts filled
        // with the model name.
        EditText typed = editText(namePrompt.getWindow().getDecorView());
        assertEquals(Build.MODEL, typed.getText().toString());
        typed.setText("Pixie");
        namePrompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Confirming registers a service under the new name; advertised() looks for a registration
        // listener for that name and service type.
        assertTrue(advertised("Pixie"));

        SettingsFragment settings = open();
        EditTextPreference name = settings.findPreference("name");
        // The preference summary shows the value just confirmed in the prompt.
        assertEquals("Pixie", name.getSummary());
        // The name is taken on this network: the system answers its registration with a failure.
        rename(name, "Taken");
        // The failure is delivered through the listener the app registered for "Taken", so the app
        // gets the same callback the system would send it.
        NsdServiceInfo taken = service("Taken");
        nsd().getRegistrationListener(taken).onRegistrationFailed(taken, NsdManager.FAILURE_ALREADY_ACTIVE);
        // After the failed registration, a second rename still goes through: "Desk" is stored and
        // advertised, and the "Pixie" registration is gone.
        rename(name, "Desk");
        assertEquals("Desk", prefs.getString("name", ""));
        assertTrue(advertised("Desk"));
        assertFalse(advertised("Pixie"));

        // Ask before connect is off: a joiner is let in and told the new name.
        assertFalse(prefs.getBoolean("askBeforeConnect", false));
        // With the prompt off, the server answers the joiner at once, and the name in its reply
        // must already be the renamed one.
        try (Socket joiner = join()) {
            assertEquals("Desk", hostName(new ObjectInputStream(joiner.getInputStream())));
        }

        // After settings is closed, placeholder(activity) is expected to be null.
        click(settings, "close");
        AppHost.idle();
        assertNull(placeholder(activity));
    }

    @Test
    public void pictureIsStoredShownAndSentToJoiners() throws Exception {
        File picked = new File(activity.getCacheDir(), "picked.png");
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(PickedImage.class, "picked.images");

        SettingsFragment settings = open();
        click(settings, "dp");
        // The click starts an activity for result whose intent wraps the GET_CONTENT image request
        // in EXTRA_INTENT, as a chooser does; the test answers that same request with the
        // provider's URI.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent get = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked.images/1")));
        AppHost.idle();

        // The app stores a JPEG named dp.jpeg in its files dir, scaled down: its width must be
        // below the 300-pixel source but no smaller than DP_THUMBNAIL_SIZE converted to pixels.
        File dp = new File(PathUtil.getDpPath(activity));
        assertEquals(new File(activity.getFilesDir(), "dp.jpeg"), dp);
        byte[] stored = Files.readAllBytes(dp.toPath());
        Bitmap thumbnail = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertTrue(thumbnail.getWidth() < 300 && thumbnail.getWidth() >= activity.dpToPx(Const.DP_THUMBNAIL_SIZE));
        // JPEG is lossy, so the red check allows a margin instead of an exact colour.
        int pixel = thumbnail.getPixel(1, 1);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
        // The preference icon shows the stored thumbnail, matched here by its width.
        BitmapDrawable icon = (BitmapDrawable) settings.findPreference("dp").getIcon();
        assertEquals(thumbnail.getWidth(), icon.getBitmap().getWidth());

        // After the name, a joiner receives a message tagged 7 that carries an ImageData whose
        // bytes equal the stored file exactly.
        try (Socket joiner = join()) {
            ObjectInputStream in = new ObjectInputStream(joiner.getInputStream());
            hostName(in);
            assertEquals(7, in.readShort());
            assertArrayEquals(stored, ((ImageData) in.readObject()).getData());
        }
        AppHost.idle();
    }

    @Test
    public void askBeforeConnectMakesTheHostAsk() throws Exception {
        // Turning askBeforeConnect on makes the server wait for the user before it replies to a
        // joiner.
        click(open(), "askBeforeConnect");
        assertTrue(prefs.getBoolean("askBeforeConnect", false));

        try (Socket joiner = join()) {
            // Waits for a dialog other than the name prompt, which is still showing; that new
            // dialog is the connection request.
            AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != namePrompt);
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string._allow_connection, "127.0.0.1"),
                    MenuTest.text(ask.getWindow().getDecorView(), android.R.id.message));
            // Until the user answers, the server's client list stays empty.
            assertTrue(activity.getSocketService().getServer().getClients().isEmpty());
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            // Only after Allow does the reply arrive; the name is still the model because the name
            // prompt was never answered.
            assertEquals(Build.MODEL, hostName(new ObjectInputStream(joiner.getInputStream())));
        }
    }

    @Test
    public void discoveryUnregistersAndRegistersTheService() {
        SettingsFragment settings = open();
        // Discovery is on by default, so the model name is advertised from the start; each click
        // flips the stored flag and unregisters or registers the service.
        assertTrue(advertised(Build.MODEL));
        click(settings, "discovery");
        assertFalse(prefs.getBoolean("discovery", true));
        assertFalse(advertised(Build.MODEL));
        click(settings, "discovery");
        assertTrue(prefs.getBoolean("discovery", false));
        assertTrue(advertised(Build.MODEL));
    }

    @Test
    public void sendOnScrollSendsTheSelectionOnScroll() {
        AppFragment apps = activity.getPagesAdapter().getAppFragment();
        RecyclerView list = apps.getView().findViewById(R.id.recyclerView_apps);
        // Waits until the first app row is bound so that it can be clicked.
        AppHost.idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null);

        // The first pass turns the setting on and the second turns it back off; getBoolean's
        // default is the opposite value, so the assertion fails if the key was never written.
        for (boolean on : new boolean[]{true, false}) {
            SettingsFragment settings = open();
            click(settings, "sendOnScroll");
            assertEquals(on, prefs.getBoolean("sendOnScroll", !on));
            click(settings, "close");
            AppHost.idle();
            // Clicking the row selects one app, giving a count of 1.
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            assertEquals(1, apps.getAppsCount());
            // scroll() drags the list with real touch events.
            scroll(list);
            // On, the scroll sent the selection (and cleared it); off, it is kept.
            assertEquals(on ? 0 : 1, apps.getAppsCount());
        }
    }

    @Test
    public void allAppListsSystemAppsToo() {
        // A package flagged FLAG_SYSTEM is installed. The default list is counted first; turning
        // allApp on must make the list grow, and turning it off must bring it back to that count.
        PackageInfo system = new PackageInfo();
        system.packageName = "in.beldenex.systemonly";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(activity.getPackageManager()).installPackage(system);
        RecyclerView list = activity.getPagesAdapter().getAppFragment().getView().findViewById(R.id.recyclerView_apps);
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        int launchable = list.getAdapter().getItemCount();

        SettingsFragment settings = open();
        click(settings, "allApp");
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() > launchable);
        click(settings, "allApp");
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == launchable);
    }

    @Test
    public void soundsAndReportingSwitch() throws Exception {
        SettingsFragment settings = open();
        // The flag is static: earlier tests in this JVM may have left it off, as a new process
        // would not; a link reads the stored value (on by default) again.
        SettingsFragment.init(activity);
        // init reads the stored playSounds value, true by default; a click on the switch changes
        // the static flag at once.
        assertTrue(SettingsFragment.shouldPlaySounds());
        click(settings, "playSounds");
        assertFalse(SettingsFragment.shouldPlaySounds());
        // Each new link reads the stored value again.
        SettingsFragment.init(activity);
        // A new init still gives off, which shows the click also stored the value.
        assertFalse(SettingsFragment.shouldPlaySounds());
        click(settings, "playSounds");
        assertTrue(SettingsFragment.shouldPlaySounds());

        // Both reporting clients are checked through their private collectionEnabled field; the
        // one switch turns collection off and on for both together.
        Object analytics = FirebaseAnalytics.getInstance(activity), crashes = FirebaseCrashlytics.getInstance();
        assertTrue(collecting(analytics) && collecting(crashes));
        click(settings, "reporting");
        assertFalse(prefs.getBoolean("reporting", true));
        assertFalse(collecting(analytics) || collecting(crashes));
        click(settings, "reporting");
        assertTrue(collecting(analytics) && collecting(crashes));
    }

    /** Opens the settings the way a user does, through the avatar card. */
    private SettingsFragment open() {
        activity.findViewById(R.id.cardView_avatar).performClick();
        return shown(activity, SettingsFragment.class);
    }

    private static void click(SettingsFragment settings, String key) {
        // findPreference returns null for an unknown key, so a wrong key fails here with a
        // NullPointerException.
        Preference preference = settings.findPreference(key);
        preference.performClick();
    }

    /** A finger dragging the list up. */
    private static void scroll(RecyclerView list) {
        // All three events share the down time t; the finger moves from y=300 up to y=100 over 100
        // ms, which the list has to treat as a scroll.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 100, 0));
        // Idles so that work started by the scroll finishes before the caller checks the
        // selection.
        AppHost.idle();
    }

    /**
     * Depth-first search that returns the first EditText, or null when the tree has none; for a
     * leaf that is not a ViewGroup, the loop condition stops at once.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private boolean advertised(String name) {
        // True while the shadow holds a registration listener for the info that service(name)
        // builds.
        return nsd().getRegistrationListener(service(name)) != null;
    }

    private ShadowNsdManager nsd() {
        return shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
    }

    private static NsdServiceInfo service(String name) {
        // Only the name and the service type are set on the info.
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_swifttransfer._tcp");
        return info;
    }

    /** Types a new name in the name preference's dialog and confirms it. */
    private static void rename(EditTextPreference name, String newName) {
        // Opens the preference's edit dialog, which then becomes the latest dialog.
        name.performClick();
        AppHost.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(newName);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** A joiner's opening: first byte 1, then the handshake (version, an empty string, its port). */
    private Socket join() throws Exception {
        // Connects over loopback to the port the app's server listens on; the 15-second read
        // timeout makes a missing reply fail the test instead of hanging it.
        Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), Server.getPort());
        socket.setSoTimeout(15000);
        // The single byte goes straight to the socket, before the object stream writes its own
        // header behind it.
        socket.getOutputStream().write(1);
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        // The handshake sends tag 0, the installed versionCode of the app itself, an empty string
        // and port 0.
        out.writeShort(0);
        out.writeInt(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
        out.writeUTF("");
        out.writeInt(0);
        // Without this flush, the buffered handshake would stay in the stream and the server would
        // not receive it.
        out.flush();
        return socket;
    }

    /** Reads the host's reply up to its name and returns the name. */
    private static String hostName(ObjectInputStream in) throws Exception {
        // Expects tag 8 followed by an int that is skipped, then tag 4 followed by a non-null
        // object, then tag 6 followed by the name as UTF.
        assertEquals(8, in.readShort());
        in.readInt();
        assertEquals(4, in.readShort());
        assertNotNull(in.readObject());
        assertEquals(6, in.readShort());
        return in.readUTF();
    }

    private static boolean collecting(Object standIn) throws Exception {
        // Reads the private collectionEnabled field by reflection; getDeclaredField looks only at
        // the object's own class, so the field must be declared there.
        Field enabled = standIn.getClass().getDeclaredField("collectionEnabled");
        enabled.setAccessible(true);
        return enabled.getBoolean(standIn);
    }

    /** The provider of the picked image: the host's part (a gallery app) on a device. */
    public static class PickedImage extends TestProvider {
        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "picked.png"),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
