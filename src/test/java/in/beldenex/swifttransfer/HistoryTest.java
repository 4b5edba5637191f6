/*
 * Drives the History tab of a started MainActivity under Robolectric and checks its list, its
 * stored rows, the speed readout and what a row tap starts. Rows enter through the history
 * fragment's addHistoryItem on a separate thread, and AppHost.idle then runs the posted work so
 * the list shows them. Updates go through the adapter's setName and setProgress, which take a row
 * id. Each test opens the tab with openHistory, which keeps the controller in a field, and ends
 * with AppHost.stop on it. The list shows the newest row first, so position 0 is the row added
 * last.
 */
package in.beldenex.swifttransfer;

import static in.beldenex.swifttransfer.AppHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.activities.ui.history.HistoryFragment;
import in.beldenex.swifttransfer.activities.ui.history.HistoryItem;
import in.beldenex.swifttransfer.utils.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * The History tab (JOBS.md 11). Rows come in the way the receivers and senders add them: the
 * fragment's addHistoryItem from a transfer thread, then the adapter's setName and setProgress.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Time stamp for the next row, in milliseconds. row adds 1000 before each use, so each row
     * made is one second newer than the one before it. Being static, it keeps rising across the
     * tests of one run.
     */
    private static long clock = 1600000000000L;
    /**
     * Set by openHistory. A test that reopens the tab stops the old controller first, and
     * openHistory then overwrites this field.
     */
    private ActivityController<MainActivity> controller;

    @Test
    public void rowsAreKeptAcrossRestartNewestFifty() throws Exception {
        MainActivity activity = openHistory();
        HistoryItem[] rows = new HistoryItem[55];
        // Ids r0 to r54 and names n0.png to n54.png, all at 0%. Even indices are uploads and odd
        // ones are downloads.
        for (int i = 0; i < 55; i++) rows[i] = row("r" + i, 2, "n" + i + ".png", 0, i % 2 == 0);
        add(activity, rows);
        // setName and setProgress find the row by its id. r54 was added last, so it sits at
        // position 0.
        activity.getHistoryAdapter().setName("r54", "n54 (1).png");
        activity.getHistoryAdapter().setProgress("r54", 100);
        activity.getHistoryAdapter().setProgress("r53", 40);
        // Lets the adapter's updates reach the list before the rows are read.
        AppHost.idle();
        checkRow(activity, 0, "n54 (1).png", "100%", true);
        // r53 has an odd index, so it is a download at 40%.
        checkRow(activity, 1, "n53.png", "40%", false);
        AppHost.stop(controller);

        // After the restart the list comes back from storage, trimmed to the newest fifty of the
        // 55 rows, r54 down to r5. Position 49 is therefore r5, still at 0%, and a download
        // because 5 is odd.
        activity = openHistory();
        assertEquals(50, activity.getHistoryAdapter().getItemCount());
        checkRow(activity, 0, "n54 (1).png", "100%", true);
        checkRow(activity, 1, "n53.png", "40%", false);
        checkRow(activity, 49, "n5.png", "0%", false);
        AppHost.stop(controller);
    }

    @Test
    public void speedShowsLastSecondInKiB() throws Exception {
        // Opened a second time, as after the user closed it: the first view's ticker must not
        // take the bytes the readout shows.
        AppHost.stop(AppHost.start());
        MainActivity activity = openHistory();
        TextView speed = historyView(activity).findViewById(R.id.textView_speed);
        // Every readout shown is kept: a slow test thread may run two ticks' posts in one idle.
        List<String> shown = new ArrayList<>();
        // Records every text the readout is given, in order.
        speed.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        // Each round stands for one second of transfer. 1536 * 1024 = 1572864 bytes are added to
        // the shared counter from a thread other than the main one, and the readout should show
        // this as 1536 KiB. The round ends once 1536 has shown and a later 0 has followed, the
        // next tick having no new bytes.
        for (int second = 0; second < 3; second++) {
            // Cleared for each round, so a 1536 or 0 left over from the previous round cannot end
            // this one.
            shown.clear();
            Thread transfer = new Thread(() -> HistoryFragment.speed += 1536 * 1024);
            transfer.start();
            transfer.join();
            // indexOf gives the first 1536, so any 0 after it counts, even when two ticks ran in
            // one idle.
            AppHost.idleUntil(() -> shown.contains("1536") && shown.lastIndexOf("0") > shown.indexOf("1536"));
        }
        AppHost.stop(controller);
    }

    @Test
    public void clearAsksFirst() throws Exception {
        MainActivity activity = openHistory();
        // One download and one upload, both finished.
        add(activity, row("a", 2, "a.png", 100, false), row("b", 5, "b.txt", 100, true));

        historyView(activity).findViewById(R.id.fab_history).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Negative keeps both rows, on screen and in storage.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals(2, activity.getHistoryAdapter().getItemCount());
        settle();
        assertEquals(2, stored(activity).size());

        historyView(activity).findViewById(R.id.fab_history).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(0, activity.getHistoryAdapter().getItemCount());
        settle();
        assertEquals(0, stored(activity).size());
        AppHost.stop(controller);
    }

    @Test
    public void tapOpensFinishedDownload() throws Exception {
        MainActivity activity = openHistory();
        // Creates Image/pic.png on external storage so the finished download has a file to open.
        received(activity, R.string.image, "pic.png");
        // Added oldest first, so the list reads pic, gone, upload, unfinished. These are a
        // finished download with its file, a finished download without one, an upload, and a
        // download at 30%.
        add(activity, row("unfinished", 2, "pic.png", 30, false), row("upload", 2, "pic.png", 100, true),
                row("gone", 2, "gone.png", 100, false), row("pic", 2, "pic.png", 100, false));

        // The file opens through the app's FileProvider as a content URI, with an image MIME type
        // and read permission granted.
        rowView(activity, 0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("in.beldenex.swifttransfer.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/SwiftTransfer/Image/pic.png"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // gone.png was never created, so the tap shows file-not-found instead of starting
        // anything.
        rowView(activity, 1).performClick();
        assertEquals(activity.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());
        // Reset so that the count below covers only the next two taps.
        ShadowToast.reset();
        // Neither an upload nor an unfinished download reacts to a tap: no activity starts and no
        // toast shows.
        rowView(activity, 2).performClick();
        rowView(activity, 3).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());

        // No app opens the file's type, nor any type: the tap says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric refuses to start an intent that nothing resolves.
        // The same row that opened its file before now shows the no-app toast.
        rowView(activity, 0).performClick();
        assertEquals(activity.getString(R.string._error_no_app), ShadowToast.getTextOfLatestToast());
        AppHost.stop(controller);
    }

    @Test
    public void apkAsksForInstallPermissionFirst() throws Exception {
        MainActivity activity = openHistory();
        // A finished app download (type 1) whose file exists under App/.
        received(activity, R.string.app, "app.apk");
        add(activity, row("apk", 1, "app.apk", 100, false));

        // The first tap asks for the unknown-sources setting for this package before any install.
        rowView(activity, 0).performClick();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        assertEquals("package:in.beldenex.swifttransfer", ask.getDataString());
        // A cancelled answer shows permission-denied and starts no installer.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        AppHost.idle();
        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        rowView(activity, 0).performClick();
        ask = shadowOf(activity).getNextStartedActivity();
        // Once the setting is granted, the same tap ends in a package-archive view intent on the
        // saved apk.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        AppHost.idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/SwiftTransfer/App/app.apk"));
        AppHost.stop(controller);
    }

    /** Starts the app and taps the History tab. */
    private MainActivity openHistory() {
        // Kept in the field so the test can stop it.
        controller = AppHost.start();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.navigation_history).performClick();
        AppHost.idle();
        settle();
        // Drops activities started while opening, so each test's getNextStartedActivity sees only
        // its own.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /**
     * Builds a row the way a transfer fills one. Length and peer name are fixed so checkRow can
     * compare them, and the time comes from clock.
     */
    private static HistoryItem row(String id, int type, String name, int progress, boolean upload) {
        HistoryItem item = new HistoryItem(id);
        // The icon comes from the type narrowed to a byte.
        item.icon = ImageUtil.getImageData(RuntimeEnvironment.getApplication(), (byte) type);
        item.type = type;
        item.name = name;
        item.progress = progress;
        item.upload = upload;
        item.length = "1.5 KB";
        item.remoteDeviceName = "Peer";
        item.time = clock += 1000;
        return item;
    }

    /** Adds the rows from a transfer thread, oldest first, as receivers and senders do. */
    private static void add(MainActivity activity, HistoryItem... rows) throws InterruptedException {
        // The thread is joined before idling, so every add has been made and its posted work is
        // queued for AppHost.idle.
        Thread transfer = new Thread(() -> {
            for (HistoryItem item : rows) activity.getPagesAdapter().getHistoryFragment().addHistoryItem(item);
        });
        transfer.start();
        transfer.join();
        AppHost.idle();
    }

    private static List<HistoryItem> stored(MainActivity activity) throws Exception {
        // Runs the DAO's getAll on its own thread. get blocks until the query returns and rethrows
        // any failure wrapped in ExecutionException.
        FutureTask<List<HistoryItem>> query = new FutureTask<>(() -> activity.getHistoryDatabase().historyDao().getAll());
        new Thread(query).start();
        return query.get();
    }

    /** A file as the receivers save it: <external storage>/<app name>/<type folder>/<name>. */
    private static void received(MainActivity activity, int folder, String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(),
                activity.getString(R.string.app_name) + "/" + activity.getString(folder) + "/" + name);
        // The type folder must already exist on storage. createNewFile must also report a new
        // file, so the name was not already taken.
        assertTrue(file.getParentFile().isDirectory());
        assertTrue(file.createNewFile());
    }

    private static View historyView(MainActivity activity) {
        return activity.getPagesAdapter().getHistoryFragment().getView();
    }

    private static View rowView(MainActivity activity, int position) {
        // Lays out the history list and returns the row view at the position.
        return ListRows.row(historyView(activity).findViewById(R.id.recyclerView_history), position);
    }

    private static void checkRow(MainActivity activity, int position, String name, String progress, boolean upload) {
        View row = rowView(activity, position);
        assertEquals(name, ListRows.text(row, R.id.textView_history_item_name));
        assertEquals(progress, ListRows.text(row, R.id.textView_history_item_progress));
        assertEquals("Peer", ListRows.text(row, R.id.textView_history_item_sender_name));
        assertEquals("1.5 KB", ListRows.text(row, R.id.textView_history_item_length));
        // The date is only checked for being non-empty, since its text depends on the clock and on
        // formatting.
        assertTrue(ListRows.text(row, R.id.textView_history_item_date).length() > 0);
        ListRows.assertIcon(row, R.id.imageView_history_item_upload_or_download,
                upload ? R.drawable.ic_baseline_arrow_upward_24 : R.drawable.ic_baseline_arrow_downward_24);
    }
}
