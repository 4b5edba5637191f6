/*
 * End-to-end Robolectric tests of file transfer. Each test starts MainActivity through AppHost and
 * links a TransferPeer over loopback, either as a joiner of the app's server or as a host the app
 * joins. It then selects items on the tabs and presses Send, or has the peer send, and polls with
 * AppHost.idleUntil until the peer's saved files and the History rows reach their final state.
 * Every MediaPlayer the app makes is collected into players by the listener set in setUp.
 * keepAndroidStates must run after the links exist, so that those players go into ERROR on a call
 * made in a wrong state.
 */
package in.beldenex.swifttransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.badge.BadgeDrawable;

import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.activities.ui.history.HistoryItemsAdapter;
import in.beldenex.swifttransfer.entities.FileInfo;
import in.beldenex.swifttransfer.entities.ImageData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

/**
 * Sends what the tabs select through the Send button and the app's Sender to a peer played by
 * TransferPeer over loopback, both as the host and as a joiner, and receives what the peer sends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferTest {
    /**
     * The application context, whose package manager, content resolver and cache directory the
     * tests set up.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows of every MediaPlayer made, in creation order. The list is copy-on-write, so
     * idleUntil conditions can stream over it while another thread adds a player.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Root for the files the tests write (Docs, Media) and for what the app saves under
     * SwiftTransfer.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    /**
     * Runs before each test, so every test starts with the sound registered and the listener
     * collecting players.
     */
    @Before
    public void setUp() {
        // The device can play the app's success sound (res/raw/success), a minute long here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.success),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // The listener fills players in creation order, and hostReceivesFileAndFolderFromJoiner
        // relies on that order to pick the success sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void hostSendsFilesFoldersAndSharedTextToJoiner() throws Exception {
        // Docs holds report.txt of 100000 bytes, plus album with a.bin of 40000 bytes and, under
        // sub, an empty file and an empty folder.
        File docs = new File(storage, "Docs");
        byte[] report = write(new File(docs, "report.txt"), 100_000);
        byte[] a = write(new File(docs, "album/a.bin"), 40_000);
        write(new File(docs, "album/sub/empty.txt"), 0);
        assertTrue(new File(docs, "album/sub/void").mkdirs());
        // A folder of empty files only: its length is 0.
        write(new File(docs, "blank/one.txt"), 0);
        write(new File(docs, "blank/two.txt"), 0);
        // The activity starts as the target of shared text, so "hello" waits in the shared-files
        // list and goes out as file.txt of 5 bytes with the next Send.
        ActivityController<MainActivity> controller = AppHost.start(new Intent(app, MainActivity.class)
                .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        MainActivity activity = controller.get();
        // Two joiners: everything goes to each, one history row per file and peer.
        TransferPeer[] peers = {TransferPeer.joiner(activity, "127.0.0.2", "Peer"), TransferPeer.joiner(activity, "127.0.0.3", "Peer 2")};
        // Called after both links exist, so the players they made are covered.
        keepAndroidStates();

        RecyclerView list = openFolder(activity, docs);
        // A click on a file row and a long click on a folder row each select the item, and all
        // three go out with one Send.
        row(activity, list, "report.txt").findViewById(R.id.clickable_file).performClick();
        row(activity, list, "album").findViewById(R.id.clickable_file).performLongClick();
        row(activity, list, "blank").findViewById(R.id.clickable_file).performLongClick();
        send(activity);

        // Each peer ends with 6 files (report.txt, album/a.bin, album/sub/empty.txt,
        // blank/one.txt, blank/two.txt, file.txt). History ends with 8 rows: 4 items times 2
        // peers.
        AppHost.idleUntil(() -> Arrays.stream(peers).allMatch(p -> p.files.size() == 6)
                && history(activity).size() == 8 && history(activity).stream().allMatch(r -> r.endsWith("100%")));
        List<String> rows = new ArrayList<>();
        for (TransferPeer peer : peers) {
            assertArrayEquals(report, peer.files.get("report.txt"));
            assertArrayEquals(a, peer.files.get("album/a.bin"));
            assertEquals(0, peer.files.get("album/sub/empty.txt").length);
            assertEquals(0, peer.files.get("blank/one.txt").length + peer.files.get("blank/two.txt").length);
            assertArrayEquals("hello".getBytes(), peer.files.get("file.txt"));
            FileInfo album = peer.announced.stream().filter(i -> i.getName().equals("album")).findFirst().get();
            // Folder names reach the peer only in the announcement; they are sorted because their
            // order is not fixed here.
            assertEquals(Arrays.asList("/sub", "/sub/void"), sorted(album.getDirNames()));
            String name = peer == peers[0] ? " Peer 100%" : " Peer 2 100%";
            // Sizes are shown in units of 1024 with one decimal: 100000 bytes is 97.7 KB, and
            // album's 40000 + 0 bytes is 39.1 KB.
            rows.addAll(Arrays.asList("up album 39.1 KB" + name, "up blank 0 B" + name, "up file.txt 5 B" + name, "up report.txt 97.7 KB" + name));
        }
        // history already sorts its rows, so the two lists compare regardless of send order.
        assertEquals(sorted(rows), history(activity));
        // With every row at 100%, the History tab shows no badge.
        assertNull(historyBadge(activity));
        // Send handed the shared text over and emptied the shared-files list.
        assertTrue(activity.getSharedFiles().isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.fab_open_shared_files).getVisibility());

        // Sent again while the first send's success sound plays: the sound starts over.
        row(activity, list, "report.txt").findViewById(R.id.clickable_file).performClick();
        // Only report.txt goes this time, one row per peer, so 8 + 2 = 10 rows.
        send(activity);
        AppHost.idleUntil(() -> history(activity).size() == 10 && history(activity).stream().allMatch(r -> r.endsWith("100%")));
        // Under EMULATE, restarting the sound from a wrong state would have put a player into
        // ERROR.
        assertTrue(players.stream().noneMatch(p -> p.getState() == ShadowMediaPlayer.State.ERROR));
        for (TransferPeer peer : peers) peer.close();
        AppHost.stop(controller);
    }

    @Test
    public void joinerSendsApkToHostAndReceivesFromIt() throws Exception {
        // A 70000-byte file in the cache dir; the package below points its source dirs at it.
        File apk = new File(app.getCacheDir(), "notes.apk");
        byte[] apkBytes = write(apk, 70_000);
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.versionName = "2.1";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        notes.applicationInfo.sourceDir = notes.applicationInfo.publicSourceDir = apk.getPath();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(notes);
        // The package gets a main activity with a MAIN/LAUNCHER filter, as a launchable app has.
        ComponentName main = new ComponentName(notes.packageName, notes.packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        // commit writes synchronously, so the setting is in place before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("playSounds", false).commit();
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        // The app joins the peer, which then holds both the control socket and the file link.
        TransferPeer peer = TransferPeer.host(activity, "Host");

        RecyclerView apps = activity.getPagesAdapter().getAppFragment().requireView().findViewById(R.id.recyclerView_apps);
        // A click on the app's row selects it. It reaches the peer named label_version.apk, here
        // Notes_2.1.apk.
        row(activity, apps, "Notes").performClick();
        send(activity);
        AppHost.idleUntil(() -> peer.files.containsKey("Notes_2.1.apk"));
        assertArrayEquals(apkBytes, peer.files.get("Notes_2.1.apk"));

        // 50000 bytes, shown as 48.8 KB.
        byte[] photo = random(50_000);
        peer.send(Const.TYPE_IMAGE, "photo", ".png", photo);
        peer.send(Const.TYPE_FILE, "empty", ".txt", new byte[0]);
        // A folder with one subfolder /x holding an empty file, so its length is 0.
        peer.sendDir("kit", Collections.singletonList("/x"), Map.of("/x/e.txt", new byte[0]));
        // Received images are saved under SwiftTransfer/Image; the plain file goes to Other and
        // the folder to Folder, as checked below.
        File saved = new File(storage, "SwiftTransfer/Image/photo.png");
        AppHost.idleUntil(() -> saved.length() == photo.length && history(activity).size() == 4
                && history(activity).stream().allMatch(r -> r.endsWith("100%")));
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
        for (String empty : new String[]{"Other/empty.txt", "Folder/kit/x/e.txt"})
            assertEquals(0, Files.readAllBytes(new File(storage, "SwiftTransfer/" + empty).toPath()).length);
        // The rows are sorted, so the downloads come before the upload.
        assertEquals(Arrays.asList("down empty.txt 0 B Host 100%", "down kit 0 B Host 100%", "down photo.png 48.8 KB Host 100%",
                "up Notes_2.1.apk 68.4 KB Host 100%"), history(activity));
        // "playSounds" off: no success sound on either side.
        assertTrue(players.stream().noneMatch(TransferTest::playing));
        peer.close();
        AppHost.stop(controller);
    }

    @Test
    public void hostReceivesFileAndFolderFromJoiner() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        File root = new File(storage, "SwiftTransfer");
        // An existing Other/notes.txt of 10 bytes makes the incoming notes.txt land as notes
        // (1).txt.
        byte[] old = write(new File(root, "Other/notes.txt"), 10);
        TransferPeer peer = TransferPeer.joiner(activity, "127.0.0.2", "Peer");
        // The link's Sender made its player first, then FileInfoClientHandler its success sound.
        ShadowMediaPlayer sound = players.get(players.size() - 1);
        keepAndroidStates();

        // A file under way: announced, opened, its first chunk sent.
        byte[] notes = random(100_000);
        // 100000 bytes, shown as 97.7 KB in the row.
        FileInfo info = TransferPeer.info(Const.TYPE_FILE, "notes", ".txt", notes.length);
        peer.announce(info);
        peer.open(Const.TYPE_FILE, info.getUuid(), "notes", ".txt", notes.length);
        // Only the first 32768-byte chunk goes, so the download is still under way.
        peer.write(notes, 0, 32768);
        AppHost.idleUntil(() -> history(activity).size() == 1 && history(activity).get(0).startsWith("down notes (1).txt 97.7 KB Peer "));
        assertFalse(history(activity).get(0).endsWith(" 100%"));
        // The History badge counts the one download under way.
        assertEquals(1, historyBadge(activity).getNumber());
        assertFalse(playing(sound));

        // The remaining 67232 bytes go as chunks of 32768, 32768 and 1696.
        peer.write(notes, 32768, notes.length);
        File saved = new File(root, "Other/notes (1).txt");
        // The badge goes away once the download finishes.
        AppHost.idleUntil(() -> historyBadge(activity) == null && saved.length() == notes.length);
        assertArrayEquals(notes, Files.readAllBytes(saved.toPath()));
        // The earlier file is left as it was.
        assertArrayEquals(old, Files.readAllBytes(new File(root, "Other/notes.txt").toPath()));
        assertEquals(Collections.singletonList("down notes (1).txt 97.7 KB Peer 100%"), history(activity));
        assertTrue(playing(sound));

        // A folder whose name is taken: a file, an empty file in a subfolder, an empty subfolder.
        assertTrue(new File(root, "Folder/trip").mkdirs());
        byte[] a = random(40_000);
        // /day1/empty and /day2 hold no files and arrive only as folder names. The folder's length
        // is 40000 + 0 bytes, or 39.1 KB.
        peer.sendDir("trip", Arrays.asList("/day1", "/day1/empty", "/day2"), Map.of("/a.bin", a, "/day1/b.txt", new byte[0]));
        File folder = new File(root, "Folder/trip (1)");
        // history sorts its rows, so the notes row stays first and the folder row is at index 1.
        AppHost.idleUntil(() -> historyBadge(activity) == null && history(activity).size() == 2
                && history(activity).get(1).equals("down trip (1) 39.1 KB Peer 100%"));
        assertArrayEquals(a, Files.readAllBytes(new File(folder, "a.bin").toPath()));
        assertEquals(0, new File(folder, "day1/b.txt").length());
        assertTrue(new File(folder, "day1/b.txt").isFile());
        assertTrue(new File(folder, "day1/empty").isDirectory());
        assertTrue(new File(folder, "day2").isDirectory());
        // The sound, still playing, started again for the folder.
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());

        // The joiner goes away in the middle of a chunk: the host lets the link go.
        peer.open(Const.TYPE_FILE, info.getUuid(), "cut", ".txt", notes.length);
        peer.write(notes, 0, 1000);
        peer.dropLink();
        // Done once the host's server no longer lists the peer's address among its file-info
        // clients.
        AppHost.idleUntil(() -> !activity.getSocketService().getServer().getFileInfoClients().containsKey(TransferPeer.ADDRESS));
        AppHost.stop(controller);
    }

    @Test
    public void joinerPlaysTheSoundForEachFileAndLetsACutLinkGo() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        TransferPeer peer = TransferPeer.host(activity, "Host");
        keepAndroidStates();
        byte[] photo = random(50_000);
        // An image, then a folder with no subfolders and one empty file.
        peer.send(Const.TYPE_IMAGE, "photo", ".png", photo);
        peer.sendDir("kit", Collections.emptyList(), Map.of("/e.txt", new byte[0]));
        AppHost.idleUntil(() -> history(activity).size() == 2 && history(activity).stream().allMatch(r -> r.endsWith("100%")));
        // playSounds is not turned off here, and some player has played.
        assertTrue(players.stream().anyMatch(TransferTest::playing));
        assertTrue(players.stream().noneMatch(p -> p.getState() == ShadowMediaPlayer.State.ERROR));

        // A file with uuid "cut", cut off after 1000 of its 50000 bytes.
        peer.open(Const.TYPE_IMAGE, "cut", "cut", ".png", photo.length);
        peer.write(photo, 0, 1000);
        peer.dropLink();
        // Done once the joiner side drops the host's address from its file-info clients.
        AppHost.idleUntil(() -> !activity.getSocketService().getFileInfoClients().containsKey(TransferPeer.ADDRESS));
        // close also shuts the control socket and the server socket.
        peer.close();
        AppHost.stop(controller);
    }

    @Test
    public void aFileThatCannotBeReadToItsEndEndsTheLink() throws Exception {
        File file = new File(storage, "Docs/cut.bin");
        // 100000 bytes on disk, but reading the file through the content resolver fails partway.
        byte[] bytes = write(file, 100_000);
        // Reading stops with an error after the first 40000 bytes.
        shadowOf(app.getContentResolver()).registerInputStream(Uri.fromFile(file), new SequenceInputStream(
                new ByteArrayInputStream(bytes, 0, 40_000), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read error");
            }
        }));
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        TransferPeer peer = TransferPeer.joiner(activity, "127.0.0.2", "Peer");
        // Opens Docs in the Files tab and selects cut.bin.
        row(activity, openFolder(activity, file.getParentFile()), "cut.bin").findViewById(R.id.clickable_file).performClick();
        send(activity);
        // ended turns true when the peer's reader gets an IOException, here because the app closed
        // the link.
        AppHost.idleUntil(() -> peer.ended);
        // The peer stores a file only once its last byte arrives, so the cut file is never stored.
        assertFalse(peer.files.containsKey("cut.bin"));
        peer.close();
        AppHost.stop(controller);
    }

    @Test
    public void tabsSendImageSongAndVideoWithTheirThumbnails() throws Exception {
        byte[] beach = write(new File(storage, "Media/beach.jpg"), 20_000);
        byte[] song = write(new File(storage, "Media/song.mp3"), 30_000);
        byte[] clip = write(new File(storage, "Media/clip.mp4"), 60_000);
        // MediaStoreRows answers the MediaStore queries and file opens for this test.
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
        Bitmap thumb = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // Every MediaStore thumbnail request returns this 8x6 bitmap.
        ShadowMediaStore.setStubBitmapForThumbnails(thumb);
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        TransferPeer peer = TransferPeer.joiner(activity, "127.0.0.2", "Peer");

        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_image);
        RecyclerView images = activity.getPagesAdapter().getImageFragment().requireView().findViewById(R.id.recyclerView_images);
        // In each list a click on Album opens the album, then a click on the file selects it.
        row(activity, images, "Album").findViewById(R.id.clickable_image).performClick();
        row(activity, images, "beach.jpg").findViewById(R.id.clickable_image).performClick();
        nav.setSelectedItemId(R.id.navigation_media);
        View media = activity.getPagesAdapter().getMediaFragment().requireView();
        RecyclerView music = media.findViewById(R.id.recyclerView_music);
        row(activity, music, "Album").findViewById(R.id.clickable_music).performClick();
        row(activity, music, "song.mp3").findViewById(R.id.clickable_music).performClick();
        // This button switches the Media tab to its video list.
        media.findViewById(R.id.button_video).performClick();
        RecyclerView videos = media.findViewById(R.id.recyclerView_videos);
        row(activity, videos, "Album").findViewById(R.id.clickable_video).performClick();
        row(activity, videos, "clip.mp4").findViewById(R.id.clickable_video).performClick();
        send(activity);

        // Three files, one History row each.
        AppHost.idleUntil(() -> peer.files.size() == 3 && history(activity).stream().allMatch(r -> r.endsWith("100%")));
        assertArrayEquals(beach, peer.files.get("beach.jpg"));
        assertArrayEquals(song, peer.files.get("song.mp3"));
        assertArrayEquals(clip, peer.files.get("clip.mp4"));
        // The bytes the app makes from the stub thumbnail.
        byte[] thumbnail = new ImageData(thumb).getData();
        for (FileInfo info : peer.announced)
            assertEquals(info.getName(), !info.getName().equals("song"), Arrays.equals(thumbnail, info.getIcon().getData()));
        // 20000, 60000 and 30000 bytes show as 19.5, 58.6 and 29.3 KB.
        assertEquals(Arrays.asList("up beach.jpg 19.5 KB Peer 100%", "up clip.mp4 58.6 KB Peer 100%",
                "up song.mp3 29.3 KB Peer 100%"), history(activity));
        peer.close();
        AppHost.stop(controller);
    }

    /** The device's MediaStore: one album holding Media/beach.jpg, song.mp3 and clip.mp4 as id 1 of each kind. */
    public static class MediaStoreRows extends TestProvider {
        /**
         * Answers any query with one row. The display-name and title columns get the file name,
         * the bucket and album columns get "Album", _size gets the file length, and every other
         * column gets 1, so each kind has id 1.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = file(uri);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                row[i] = projection[i].equals("_display_name") || projection[i].equals("title") ? file.getName()
                        : projection[i].equals("bucket_display_name") || projection[i].equals("album") ? "Album"
                        : projection[i].equals("_size") ? file.length() : 1;
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file behind the uri read-only; this is how reads of the media reach the
            // bytes.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        private static File file(Uri uri) {
            String kind = uri.getPathSegments().get(1);
            return new File(Environment.getExternalStorageDirectory(),
                    kind.equals("images") ? "Media/beach.jpg" : kind.equals("audio") ? "Media/song.mp3" : "Media/clip.mp4");
        }
    }

    /** The players made so far keep Android's states from here on: a call in a wrong state sends them into ERROR. */
    private void keepAndroidStates() {
        players.forEach(p -> p.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    /** Opens the folder in the Files tab by typing its path, as a user does; its list. */
    private static RecyclerView openFolder(MainActivity activity, File folder) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_file);
        View tab = activity.getPagesAdapter().getFileFragment().requireView();
        // A long click on the path bar brings up the editable path, and IME_ACTION_NEXT below
        // submits the typed path.
        tab.findViewById(R.id.linearLayout_path).performLongClick();
        EditText path = tab.findViewById(R.id.editText_path);
        path.setText(folder.getPath());
        path.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        return tab.findViewById(R.id.recyclerView_files);
    }

    private static boolean playing(ShadowMediaPlayer player) {
        // PLAYBACK_COMPLETED counts too, since a sound that started may have finished by the time
        // of the check.
        return player.getState() == ShadowMediaPlayer.State.STARTED || player.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
    }

    private static void send(MainActivity activity) {
        View button = activity.findViewById(R.id.button_send);
        // Send shows only while something is selected, so this also checks the selection.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
    }

    /** Lays the screen out and waits for the list's row that shows the text. */
    private static View row(MainActivity activity, RecyclerView list, String text) {
        // A one-slot array lets the lambda hand back the row.
        View[] found = new View[1];
        AppHost.idleUntil(() -> {
            View decor = activity.getWindow().getDecorView();
            // Measuring and laying out the whole window at 1080x1920 on each poll makes the
            // RecyclerView attach rows for data that arrived since the last poll.
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++)
                if (shows(list.getChildAt(i), text)) found[0] = list.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean shows(View view, String text) {
        // Searches the view tree depth-first, and only an exact text match counts.
        if (view instanceof TextView) return ((TextView) view).getText().toString().equals(text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** The History tab's rows as they show: arrow, name, size, peer's name, progress; sorted. */
    private static List<String> history(MainActivity activity) {
        HistoryItemsAdapter adapter = activity.getHistoryAdapter();
        RecyclerView parent = activity.getPagesAdapter().getHistoryFragment().requireView().findViewById(R.id.recyclerView_history);
        Drawable.ConstantState up = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_arrow_upward_24).getConstantState();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is bound for each item, so every row is read even if it is off
            // screen.
            HistoryItemsAdapter.HistoryItemHolder holder = adapter.createViewHolder(parent, 0);
            adapter.bindViewHolder(holder, i);
            View v = holder.itemView;
            Drawable arrow = ((ImageView) v.findViewById(R.id.imageView_history_item_upload_or_download)).getDrawable();
            // The arrow is up when its drawable shares the upward icon's constant state; anything
            // else counts as down.
            rows.add((up.equals(arrow.getConstantState()) ? "up" : "down")
                    + " " + text(v, R.id.textView_history_item_name) + " " + text(v, R.id.textView_history_item_length)
                    + " " + text(v, R.id.textView_history_item_sender_name) + " " + text(v, R.id.textView_history_item_progress));
        }
        return sorted(rows);
    }

    private static BadgeDrawable historyBadge(MainActivity activity) {
        // Null when the History tab has no badge.
        return ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getBadge(R.id.navigation_history);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> sorted(List<String> list) {
        // Sorts a copy and leaves the caller's list as it was.
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        // Seeded with the length, so the same length always yields the same bytes.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    private static byte[] write(File file, int length) throws IOException {
        byte[] bytes = random(length);
        // Passes when the parent folder exists or was just made.
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return bytes;
    }
}
