/*
 * Checks how MainActivity takes in content shared from other apps. The cases are several files and
 * a text sent into the running app, one file that starts it, and intents that lack an action or a
 * type. OtherAppFiles plays the other app: it answers name-and-size queries and opens bytes from
 * the static FILES map. provide() fills that map with zero bytes of a given length and turns the
 * name into a content URI. The tests then read the outcome through the shared-files count button,
 * the list it opens, and getSharedFiles().
 */
package in.beldenex.swifttransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.entities.FileInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Files and text shared from other apps (JOBS.md 12). The other app's side is a small provider
 * that answers OpenableColumns queries and opens the bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedFilesTest {
    private static final String AUTHORITY = "org.example.gallery.files";
    /**
     * Static so that the provider instance Robolectric creates sees what the test put in; entries
     * are never removed, so they carry over between tests in one JVM.
     */
    private static final Map<String, byte[]> FILES = new HashMap<>();

    public static class OtherAppFiles extends TestProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the DISPLAY_NAME and SIZE columns are offered, whatever projection is asked
            // for.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // A file the other app no longer has gives no row.
            if (FILES.containsKey(uri.getLastPathSegment()))
                cursor.addRow(new Object[]{uri.getLastPathSegment(), FILES.get(uri.getLastPathSegment()).length});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The bytes are copied into a cache file because a ParcelFileDescriptor needs a real
            // file; an IOException becomes FileNotFoundException, the only checked exception
            // openFile declares.
            File file = new File(getContext().getCacheDir(), "provided-" + uri.getLastPathSegment());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(FILES.get(uri.getLastPathSegment()));
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports image/png, including clip.mp4.
            return "image/png";
        }
    }

    private static Uri provide(String name, int length) {
        // Zero-filled content of the given length; only the length matters for the size the app
        // shows.
        FILES.put(name, new byte[length]);
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    @Test
    public void shareFilesAndTextIntoRunningAppWhileATabHasASelection() throws Exception {
        // Registered before the app starts so that the shared URIs resolve.
        Robolectric.setupContentProvider(OtherAppFiles.class, AUTHORITY);
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        TextView count = activity.findViewById(R.id.fab_open_shared_files);
        // A tab's selection leaves the shared files' count, button and list up to date.
        View apps = activity.getPagesAdapter().getAppFragment().getView();
        // One app in the Apps tab is selected first, so the shared content arrives while a tab has
        // a selection.
        TabScreens.tap(TabScreens.shows(apps, R.id.recyclerView_apps, R.id.textView_app_name, "SwiftTransfer"), 0, 0);
        TabScreens.selected(activity, R.id.navigation_app, 1);

        // Three URIs are sent: gone.png was never provided, so its query gives no row and the
        // count settles at 2 from the other two files.
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.parse("content://" + AUTHORITY + "/gone.png"),
                        provide("holiday.beach.png", 2048), provide("cat.png", 10)))));
        AppHost.idleUntil(() -> count.getText().toString().equals("2"));
        // The shared text becomes one file under cache/texts, which raises the count to 3.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "héllo"));
        AppHost.idle();
        assertEquals("3", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_send).getVisibility());
        File[] texts = new File(activity.getCacheDir(), "texts").listFiles();
        assertEquals(1, texts.length);
        byte[] text = "héllo".getBytes();
        assertArrayEquals(text, Files.readAllBytes(texts[0].toPath()));

        count.performClick();
        AppHost.idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView_shared_files);
        // 2048 bytes shows as "2.0 KB" and 10 as "10 B"; the text is listed as file.txt with the
        // generic file icon, while both images get the image icon.
        checkRow(list, 0, "holiday.beach.png", "2.0 KB", R.drawable.ic_baseline_image_accent_24);
        checkRow(list, 1, "cat.png", "10 B", R.drawable.ic_baseline_image_accent_24);
        checkRow(list, 2, "file.txt", text.length + " B", R.drawable.ic_baseline_insert_drive_file_primary_24);

        // Deleting row 1 (cat.png) brings the count down to 2 and moves file.txt up to row 1.
        ListRows.row(list, 1).findViewById(R.id.fab_delete).performClick();
        AppHost.idle();
        assertEquals("2", count.getText().toString());
        checkRow(list, 1, "file.txt", text.length + " B", R.drawable.ic_baseline_insert_drive_file_primary_24);
        assertEquals(2, list.getAdapter().getItemCount());

        // The fragment in the placeholder is captured before closing so its removal can be checked
        // afterwards.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.placeholder);
        activity.findViewById(R.id.fab_close).performClick();
        AppHost.idle();
        assertFalse(shown.isAdded());
        AppHost.stop(controller);
    }

    @Test
    public void oneFileShareStartsTheApp() {
        Robolectric.setupContentProvider(OtherAppFiles.class, AUTHORITY);
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, provide("clip.mp4", 4096));
        // The share arrives as the launch intent rather than through newIntent.
        ActivityController<MainActivity> controller = AppHost.start(share.setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainActivity activity = controller.get();
        TextView count = activity.findViewById(R.id.fab_open_shared_files);
        AppHost.idleUntil(() -> count.getText().toString().equals("1"));
        // The name is split into "clip" and ".mp4", and the length 4096 comes from the SIZE
        // column; the type is video even though the provider reports image/png.
        FileInfo clip = activity.getSharedFiles().get(0);
        assertEquals(Const.TYPE_VIDEO, clip.getType());
        assertEquals("clip", clip.getName());
        assertEquals(".mp4", clip.getExtension());
        assertEquals(4096, clip.getLength());
        AppHost.stop(controller);
    }

    @Test
    public void intentWithoutTypeOrActionIsIgnored() {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        // One intent has no type and the other no action; neither adds anything or shows the count
        // button.
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "no type"));
        controller.newIntent(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "no action"));
        AppHost.idle();
        assertTrue(activity.getSharedFiles().isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.fab_open_shared_files).getVisibility());
        AppHost.stop(controller);
    }

    private static void checkRow(RecyclerView list, int position, String name, String size, int icon) {
        // Checks one row's name, formatted size and icon.
        View row = ListRows.row(list, position);
        assertEquals(name, ListRows.text(row, R.id.textView_shared_file_name));
        assertEquals(size, ListRows.text(row, R.id.textView_shared_file_size));
        ListRows.assertIcon(row, R.id.imageView_shared_file, icon);
    }
}
