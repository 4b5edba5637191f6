/*
 * Builds a small tree in Robolectric's external storage with fixed modification times, then walks
 * the Files tab through listing, sorting newest first, switching to a grid, opening a folder and
 * selecting a file. It also goes back through the path bar, a typed path, the back button and
 * system Back, and relists after a storage broadcast. TabScreens helpers do the tapping and
 * compare the names shown, while the h1200dp qualifier gives the list a tall screen.
 */
package in.beldenex.swifttransfer;

import static in.beldenex.swifttransfer.TabScreens.row;
import static in.beldenex.swifttransfer.TabScreens.shows;
import static in.beldenex.swifttransfer.TabScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import in.beldenex.swifttransfer.activities.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FilesTabTest {
    private static final int NAME = R.id.textView_file_name;

    /**
     * Fails the test if the file or folder already exists; times come in seconds and are set in
     * milliseconds, so 100 becomes 100000.
     */
    private static File make(File file, boolean folder, long modifiedSeconds) throws Exception {
        file.getParentFile().mkdirs();
        assertTrue(folder ? file.mkdir() : file.createNewFile());
        assertTrue(file.setLastModified(modifiedSeconds * 1000));
        return file;
    }

    @Test
    public void browseSortSelectLayoutPathAndBack() throws Exception {
        File root = Environment.getExternalStorageDirectory().getAbsoluteFile();
        make(new File(root, "Music2/a.mp3"), false, 100);
        // Set after a.mp3 is created inside Music2, because adding the child would change the
        // folder's own time.
        assertTrue(new File(root, "Music2").setLastModified(3000 * 1000));
        make(new File(root, "Music"), true, 1000);
        make(new File(root, "a.txt"), false, 5000);
        make(new File(root, "b.txt"), false, 1000);
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        View screen = activity.getPagesAdapter().getFileFragment().getView();
        // SwiftTransfer exists only once the app has started, so its time is set here; 2000 places
        // it between Music2 (3000) and Music (1000).
        assertTrue(new File(root, "SwiftTransfer").setLastModified(2000 * 1000));
        TabScreens.openTab(activity, R.id.navigation_file);

        RecyclerView list = shows(screen, R.id.recyclerView_files, NAME, "Music", "Music2", "SwiftTransfer", "a.txt", "b.txt");
        View pathBar = screen.findViewById(R.id.linearLayout_path);
        assertEquals(root.getName(), ((TextView) pathBar.findViewWithTag(root.getPath())).getText().toString());
        // Newest first: Music2 3000, SwiftTransfer 2000, Music 1000, then a.txt 5000 and b.txt
        // 1000, so folders stay ahead of files even though a.txt is the newest.
        TabScreens.sortThenGrid(screen, R.id.cardView_file_sort, R.id.item_date_modified_desc_file, R.id.cardView_file_layout,
                R.id.recyclerView_files, NAME, R.id.textView_file_size, "Music2", "SwiftTransfer", "Music", "a.txt", "b.txt");
        // Both choices are written to preferences, and these values read back after the sort and
        // grid taps.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(activity).getInt("sort_file", 0));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("layout_files", 0));

        // Opens row 0 (Music2) and selects a.mp3, so the Files tab reports one selected item.
        TabScreens.openAndSelect(screen, R.id.recyclerView_files, NAME, 0, 0, 0, "a.mp3");
        TabScreens.selected(activity, R.id.navigation_file, 1);
        // Up again: Music2 holds the selection and is highlighted, Music is not.
        screen.findViewById(R.id.fab_file).performClick();
        shows(screen, R.id.recyclerView_files, NAME, "Music2", "SwiftTransfer", "Music", "a.txt", "b.txt");
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.highlight_file).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.highlight_file).getVisibility());

        // A path part opens its folder; a long press on the bar lets a path be typed.
        tap(list, 0, 0);
        shows(screen, R.id.recyclerView_files, NAME, "a.mp3");
        pathBar.findViewWithTag(root.getPath()).performClick();
        shows(screen, R.id.recyclerView_files, NAME, "Music2", "SwiftTransfer", "Music", "a.txt", "b.txt");
        pathBar.performLongClick();
        EditText typed = screen.findViewById(R.id.editText_path);
        assertEquals(View.VISIBLE, typed.getVisibility());
        typed.setText(root + "/Music2");
        // IME_ACTION_NEXT on the path field opens the typed folder.
        typed.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        shows(screen, R.id.recyclerView_files, NAME, "a.mp3");
        // Tapping the selected a.mp3 again clears the selection, so the count drops to 0.
        tap(list, 0, 0);
        TabScreens.selected(activity, R.id.navigation_file, 0);

        // A long press on the back button returns to the root; system Back goes up until the root.
        screen.findViewById(R.id.fab_file).performLongClick();
        shows(screen, R.id.recyclerView_files, NAME, "Music2", "SwiftTransfer", "Music", "a.txt", "b.txt");
        tap(list, 0, 0);
        shows(screen, R.id.recyclerView_files, NAME, "a.mp3");
        activity.onBackPressed();
        shows(screen, R.id.recyclerView_files, NAME, "Music2", "SwiftTransfer", "Music", "a.txt", "b.txt");
        // At the root, Back has no folder left to go up to and shows a dialog instead.
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A storage broadcast lists the folder again.
        make(new File(root, "c.txt"), false, 9000);
        // c.txt shows up only after the media broadcast; at 9000 it is the newest file, so it
        // comes before a.txt.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(root)));
        shows(screen, R.id.recyclerView_files, NAME, "Music2", "SwiftTransfer", "Music", "c.txt", "a.txt", "b.txt");
        AppHost.stop(controller);
    }
}
