/*
 * Runs the Images tab against a MediaRows provider seeded with image rows. It checks the album
 * listing, opening an album, selection and its badge, sorting, layout, and both ways back. The
 * first test keeps one screen and list through every step, so each step starts from the state the
 * last one left. The sort and layout choices are stored in shared preferences and carry over into
 * an album opened again later. The second test recreates the activity before opening the tab.
 */
package in.beldenex.swifttransfer;

import static in.beldenex.swifttransfer.TabScreens.row;
import static in.beldenex.swifttransfer.TabScreens.shows;
import static in.beldenex.swifttransfer.TabScreens.tap;
import static in.beldenex.swifttransfer.TabScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import in.beldenex.swifttransfer.activities.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ImagesTabTest {
    /**
     * Text view holding the name of an album or image row, used to read each list.
     */
    private static final int NAME = R.id.textView_image_name;

    @Test
    public void albumsImagesSelectSortLayoutBack() throws Exception {
        // Two buckets. Camera (10) holds a.jpg, b.jpg and c.jpg, with sizes 2048, 10 and 1048576
        // bytes and dates 100, 300 and 200. Screens (20) holds s.png. The rows are added out of
        // order, so any order seen comes from the query's sort.
        Robolectric.setupContentProvider(MediaRows.class, "media")
                .add(Media.EXTERNAL_CONTENT_URI, "_id", 4L, "bucket_id", 20L, "bucket_display_name", "Screens", "_display_name", "s.png", "_size", 5L, "date_modified", 50L)
                .add(Media.EXTERNAL_CONTENT_URI, "_id", 1L, "bucket_id", 10L, "bucket_display_name", "Camera", "_display_name", "a.jpg", "_size", 2048L, "date_modified", 100L)
                .add(Media.EXTERNAL_CONTENT_URI, "_id", 3L, "bucket_id", 10L, "bucket_display_name", "Camera", "_display_name", "c.jpg", "_size", 1048576L, "date_modified", 200L)
                .add(Media.EXTERNAL_CONTENT_URI, "_id", 2L, "bucket_id", 10L, "bucket_display_name", "Camera", "_display_name", "b.jpg", "_size", 10L, "date_modified", 300L);
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        View screen = activity.getPagesAdapter().getImageFragment().getView();
        TabScreens.openTab(activity, R.id.navigation_image);

        RecyclerView list = shows(screen, R.id.recyclerView_images, NAME, "Camera", "Screens");
        TabScreens.openAndSelect(screen, R.id.recyclerView_images, NAME, R.id.clickable_image, 0, 1, "a.jpg", "b.jpg", "c.jpg");
        // Sizes in name order: 2048 B reads 2.0 KB, 10 B stays in bytes, and 1048576 B reads 1.0
        // MB.
        assertEquals(Arrays.asList("2.0 KB", "10 B", "1.0 MB"), texts(list, R.id.textView_image_size));
        assertEquals("Camera", ((TextView) screen.findViewById(R.id.textView_image_heading)).getText().toString());
        // One picked image gives a badge of 1.
        TabScreens.selected(activity, R.id.navigation_image, 1);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.highlight_image).getVisibility());
        // The checkbox selects the whole album, so the badge rises to 3.
        screen.findViewById(R.id.checkbox_image).performClick();
        TabScreens.selected(activity, R.id.navigation_image, 3);

        // By date, newest first: b (300), c (200), a (100).
        TabScreens.sort(screen.findViewById(R.id.cardView_image_sort), R.id.item_date_modified_desc_image);
        shows(screen, R.id.recyclerView_images, NAME, "b.jpg", "c.jpg", "a.jpg");
        TabScreens.sortThenGrid(screen, R.id.cardView_image_sort, R.id.item_name_desc_image, R.id.cardView_image_layout,
                R.id.recyclerView_images, NAME, R.id.textView_image_size, "c.jpg", "b.jpg", "a.jpg");
        // The name-descending choice is stored as 2 and the grid layout as 1.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("sort_image", 0));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("layout_images", 0));

        // The back button returns to the albums; the album holding the selection is highlighted.
        screen.findViewById(R.id.fab_image).performClick();
        shows(screen, R.id.recyclerView_images, NAME, "Camera", "Screens");
        // Camera, at row 0, holds the selection; Screens does not.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.highlight_image).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.highlight_image).getVisibility());

        // The album reopens in the last stored order, name descending.
        tap(list, 0, 0);
        shows(screen, R.id.recyclerView_images, NAME, "c.jpg", "b.jpg", "a.jpg");
        // With all three selected, the checkbox now clears them, so the badge drops to 0.
        screen.findViewById(R.id.checkbox_image).performClick();
        TabScreens.selected(activity, R.id.navigation_image, 0);
        // System Back leaves the album, then at the albums it is the activity's (exit dialog).
        activity.onBackPressed();
        shows(screen, R.id.recyclerView_images, NAME, "Camera", "Screens");
        TabScreens.backBeforeLoad(activity, list, 1);
        shows(screen, R.id.recyclerView_images, NAME, "Camera", "Screens");
        // At the album list, Back reaches the activity, which shows its dialog.
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppHost.stop(controller);
    }

    /** The screen turns (the activity is recreated): the Images tab still lists the albums. */
    @Test
    public void albumsAfterTheScreenTurns() throws Exception {
        Robolectric.setupContentProvider(MediaRows.class, "media")
                .add(Media.EXTERNAL_CONTENT_URI, "_id", 1L, "bucket_id", 10L, "bucket_display_name", "Camera", "_display_name", "a.jpg", "_size", 2L, "date_modified", 1L);
        // recreate rebuilds the activity before the tab is opened.
        ActivityController<MainActivity> controller = AppHost.start().recreate();
        MainActivity activity = controller.get();
        TabScreens.openTab(activity, R.id.navigation_image);
        shows(activity.getWindow().getDecorView(), R.id.recyclerView_images, NAME, "Camera");
        AppHost.stop(controller);
    }
}
