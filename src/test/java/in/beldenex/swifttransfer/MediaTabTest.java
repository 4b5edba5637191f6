/*
 * Runs the Media tab against a MediaRows provider seeded with audio albums, songs and video rows.
 * It checks both lists, the toggle between them and the selection badge they share. The main test
 * walks one screen through a fixed order of steps, and each step depends on what the previous one
 * selected, sorted or opened. The second test registers a provider that gives no query results and
 * only waits for the music list's refresh to stop.
 */
package in.beldenex.swifttransfer;

import static in.beldenex.swifttransfer.TabScreens.row;
import static in.beldenex.swifttransfer.TabScreens.shows;
import static in.beldenex.swifttransfer.TabScreens.tap;
import static in.beldenex.swifttransfer.TabScreens.texts;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.provider.MediaStore;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import in.beldenex.swifttransfer.activities.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MediaTabTest {
    /**
     * Name text views of the music and video rows. The music one also names the albums.
     */
    private static final int SONG = R.id.textView_music_name;
    private static final int VIDEO = R.id.textView_video_name;

    /** Music and video albums, their contents, the toggle, and one badge for songs plus videos. */
    @Test
    public void musicAndVideosShareTheBadge() throws Exception {
        // Audio albums Rock (id 7, two songs) and Jazz (id 5, one song) are linked to songs by
        // album_id. Rock holds y.mp3 (3000 B, date 20) and x.mp3 (5 B, date 10), and Jazz holds
        // j.mp3. One video bucket, Clips, holds v2.mp4 (2048 B, date 6) and v1.mp4 (10 B, date 5).
        Robolectric.setupContentProvider(MediaRows.class, "media")
                .add(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "_id", 7L, "album", "Rock", "numsongs", 2L)
                .add(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "_id", 5L, "album", "Jazz", "numsongs", 1L)
                .add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", 71L, "album_id", 7L, "_display_name", "y.mp3", "title", "Y", "_size", 3000L, "date_modified", 20L)
                .add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", 72L, "album_id", 7L, "_display_name", "x.mp3", "title", "X", "_size", 5L, "date_modified", 10L)
                .add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", 51L, "album_id", 5L, "_display_name", "j.mp3", "title", "J", "_size", 5L, "date_modified", 10L)
                .add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id", 91L, "bucket_id", 30L, "bucket_display_name", "Clips", "_display_name", "v2.mp4", "_size", 2048L, "date_modified", 6L)
                .add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id", 92L, "bucket_id", 30L, "bucket_display_name", "Clips", "_display_name", "v1.mp4", "_size", 10L, "date_modified", 5L);
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        View screen = activity.getPagesAdapter().getMediaFragment().getView();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        TabScreens.openTab(activity, R.id.navigation_media);

        RecyclerView music = shows(screen, R.id.recyclerView_music, SONG, "Jazz", "Rock");
        // At album level the title field shows each album's song count: Jazz 1, Rock 2.
        assertEquals(Arrays.asList("1", "2"), texts(music, R.id.textView_music_title));
        // Rock, at row 1, opens with its songs by name, x then y, and x at row 0 is picked. The
        // title field now shows song titles.
        TabScreens.openAndSelect(screen, R.id.recyclerView_music, SONG, R.id.clickable_music, 1, 0, "x.mp3", "y.mp3");
        assertEquals(Arrays.asList("X", "Y"), texts(music, R.id.textView_music_title));
        TabScreens.selected(activity, R.id.navigation_media, 1);

        // The video toggle hides the music screen and shows the Clips bucket.
        screen.findViewById(R.id.button_video).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.coordinatorLayout_music).getVisibility());
        RecyclerView videos = shows(screen, R.id.recyclerView_videos, VIDEO, "Clips");
        TabScreens.openAndSelect(screen, R.id.recyclerView_videos, VIDEO, R.id.clickable_video, 0, 0, "v1.mp4", "v2.mp4");
        assertEquals(Arrays.asList("10 B", "2.0 KB"), texts(videos, R.id.textView_video_size));
        // The badge counts one song plus v1.mp4, which makes 2.
        TabScreens.selected(activity, R.id.navigation_media, 2);
        screen.findViewById(R.id.checkbox_video).performClick();
        // The checkbox adds v2.mp4 as well, which makes 3.
        TabScreens.selected(activity, R.id.navigation_media, 3);

        // By date, newest first, v2 (6) comes before v1 (5).
        TabScreens.sortThenGrid(screen, R.id.cardView_video_sort, R.id.item_date_modified_desc_video, R.id.cardView_video_layout,
                R.id.recyclerView_videos, VIDEO, R.id.textView_video_size, "v2.mp4", "v1.mp4");
        // Date descending is stored as 4 for videos, and later for music too.
        assertEquals(4, preferences.getInt("sort_video", 0));
        assertEquals(1, preferences.getInt("layout_video", 0));

        // Clearing the videos leaves the song selected: badge and Send stay.
        screen.findViewById(R.id.checkbox_video).performClick();
        TabScreens.selected(activity, R.id.navigation_media, 1);
        // Back leaves the Clips bucket for the bucket list.
        activity.onBackPressed();
        shows(screen, R.id.recyclerView_videos, VIDEO, "Clips");
        TabScreens.backBeforeLoad(activity, videos, 0);
        shows(screen, R.id.recyclerView_videos, VIDEO, "Clips");

        screen.findViewById(R.id.button_music).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.coordinatorLayout_music).getVisibility());
        // Songs by date, newest first: y (20), x (10).
        TabScreens.sortThenGrid(screen, R.id.cardView_music_sort, R.id.item_date_modified_desc_music, R.id.cardView_music_layout,
                R.id.recyclerView_music, SONG, R.id.textView_music_size, "y.mp3", "x.mp3");
        assertEquals(4, preferences.getInt("sort_music", 0));
        assertEquals(1, preferences.getInt("layout_music", 0));

        screen.findViewById(R.id.fab_music).performClick();
        shows(screen, R.id.recyclerView_music, SONG, "Jazz", "Rock");
        // Rock, at row 1, still holds the selected song, so it is highlighted.
        assertEquals(View.VISIBLE, row(music, 1).findViewById(R.id.highlight_music).getVisibility());
        TabScreens.backBeforeLoad(activity, music, 0);
        shows(screen, R.id.recyclerView_music, SONG, "Jazz", "Rock");
        tap(music, 1, 0);
        // Rock reopens in the stored date order, so x.mp3 is now at row 1.
        shows(screen, R.id.recyclerView_music, SONG, "y.mp3", "x.mp3");
        // Tapping x.mp3, the only selected item left, brings the badge to 0.
        tap(music, 1, 0);
        TabScreens.selected(activity, R.id.navigation_media, 0);
        AppHost.stop(controller);
    }

    /** The media provider is unavailable: its queries give no cursor. */
    public static class NoMedia extends TestProvider {
    }

    /** With the media provider unavailable, the refresh ends with empty lists. */
    @Test
    public void noMediaProviderEndsTheRefresh() {
        // Every MediaStore query now goes to NoMedia.
        Robolectric.setupContentProvider(NoMedia.class, "media");
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        View screen = activity.getPagesAdapter().getMediaFragment().getView();
        TabScreens.openTab(activity, R.id.navigation_media);
        SwipeRefreshLayout music = screen.findViewById(R.id.refreshLayout_music);
        // The test passes only once the music refresh stops despite the missing cursor.
        AppHost.idleUntil(() -> !music.isRefreshing());
        AppHost.stop(controller);
    }
}
