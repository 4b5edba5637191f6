/*
 * Builds the media tab, with two switchable panes listing audio albums and video folders read from
 * the device media store, and sends the items the user selects. onCreateView wires every view,
 * restores the saved layout and sort choices from the default preferences, and registers the
 * fragment as a preference listener. The refresh methods query the content resolver on a
 * background thread, then hand the rows to MusicAdapter or VideoAdapter on the UI thread.
 * sendMedia snapshots and clears both adapters' selections, plays a throw animation and passes the
 * snapshots to the activity's socket service. It runs when a "send" preference key changes or, if
 * enabled, when a list's scroll state changes.
 */
package in.beldenex.swifttransfer.activities.ui.media;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContentResolverCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.firebase.analytics.FirebaseAnalytics;

import in.beldenex.swifttransfer.Const;
import in.beldenex.swifttransfer.Const.Event;
import in.beldenex.swifttransfer.Const.Param;
import in.beldenex.swifttransfer.Const.Value;
import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.utils.LayoutUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

/**
 * Listens for preference changes so that other parts of the app can trigger a send, or toggle
 * send-on-scroll, by writing a key. It also holds the music and video adapters, which call back
 * into it through the package-private show, hide and heading methods.
 */
public class MediaFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One interpolator is shared by every throw animation started in sendMedia, for both music and
     * video items.
     */
    private final Interpolator interpolator = new DecelerateInterpolator();
    /**
     * Column names for the video bucket id and bucket name, used by refreshVideos in the
     * projection, the sort order and the index lookups.
     */
    String column_bucket_id_video;
    String column_bucket_name_video;
    /**
     * Current music sort constant, one of the SORT_*_MUSIC values below; it is persisted under
     * "sort_music" whenever the user picks a sort.
     */
    int sort_music;
    private TextView textView_music_heading, textView_video_heading;
    private MainActivity activity;
    private GridLayoutManager gridLayoutManager_music, gridLayoutManager_video;
    private RecyclerView recyclerView_music;
    private RecyclerView recyclerView_videos;
    private CheckBox checkbox_music, checkbox_video;
    private SharedPreferences defaultSharedPreferences;
    private View imageView_music_list, imageView_music_grid;
    private View imageView_video_list, imageView_video_grid;
    private MusicAdapter musicAdapter;
    private VideoAdapter videoAdapter;
    private View cardView_music_sort, cardView_video_sort;
    private SwipeRefreshLayout refreshLayout_music, refreshLayout_videos;
    /**
     * True while the music pane is the visible one; the toggle group updates it, and onBackPressed
     * reads it to decide which adapter handles back.
     */
    private boolean musicShown = true;
    private View cardView_video, cardView_music;
    private View fab_music, container_music;
    private View fab_video, container_video;
    private FirebaseAnalytics firebaseAnalytics;
    private LinearLayoutManager linearLayoutManager_music;
    /**
     * Accessors for the music pane's layout managers and refresh layout, which are created in
     * onCreateView and stay null until it has run.
     */
    public LinearLayoutManager getLinearLayoutManager_music() {
        return linearLayoutManager_music;
    }

    public GridLayoutManager getGridLayoutManager_music() {
        return gridLayoutManager_music;
    }

    public SwipeRefreshLayout getRefreshLayout_music() {
        return refreshLayout_music;
    }

    /**
     * Shows the back button, the select-all card and the sort card for the music pane, the reverse
     * of hideMusicViews.
     */
    void showMusicViews() {
        fab_music.setVisibility(View.VISIBLE);
        cardView_music.setVisibility(View.VISIBLE);
        cardView_music_sort.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the music back button and cards and resets the heading to the albums label;
     * refreshMusic calls this first, so a reload always returns to the album level.
     */
    void hideMusicViews() {
        fab_music.setVisibility(View.GONE);
        cardView_music.setVisibility(View.GONE);
        cardView_music_sort.setVisibility(View.GONE);
        textView_music_heading.setText(R.string.albums);
    }

    void setHeadingMusic(String text) {
        textView_music_heading.setText(text);
    }

    private LinearLayoutManager linearLayoutManager_videos;
    /**
     * Video counterparts of the music accessors above, likewise null until onCreateView has run.
     */
    public LinearLayoutManager getLinearLayoutManager_videos() {
        return linearLayoutManager_videos;
    }

    public GridLayoutManager getGridLayoutManager_video() {
        return gridLayoutManager_video;
    }

    public SwipeRefreshLayout getRefreshLayout_videos() {
        return refreshLayout_videos;
    }

    /**
     * Shows the video pane's back button, select-all card and sort card.
     */
    void showVideoViews() {
        fab_video.setVisibility(View.VISIBLE);
        cardView_video.setVisibility(View.VISIBLE);
        cardView_video_sort.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the video controls and resets the heading to the albums label; refreshVideos calls
     * this before reloading.
     */
    void hideVideoViews() {
        fab_video.setVisibility(View.GONE);
        cardView_video.setVisibility(View.GONE);
        cardView_video_sort.setVisibility(View.GONE);
        textView_video_heading.setText(R.string.albums);
    }

    void setHeadingVideo(String text) {
        textView_video_heading.setText(text);
    }


    /**
     * When send-on-scroll is enabled, this listener is attached to both lists, and every
     * scroll-state change, whether starting, settling or stopping, triggers sendMedia.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if (firebaseAnalytics != null) {
                // The selection count is logged before sendMedia runs because sendMedia clears
                // both selections; logged afterwards, it would always be zero. For example, 3
                // selected songs and 2 videos log a count of 5.
                bundle_scroll.putInt(Param.COUNT, videoAdapter.getSelectedVideos().size() + musicAdapter.getSelectedMusic().size());
                firebaseAnalytics.logEvent(Event.SEND_ON_SCROLL, bundle_scroll);
            }

            sendMedia();
        }
    };

    /**
     * Reused for every scroll event: TYPE is set once in the constructor and COUNT is overwritten
     * on each event.
     */
    private final Bundle bundle_scroll = new Bundle();

    /**
     * Sets starting sort values and the video bucket columns before any view exists; onCreateView
     * replaces both sort values with the stored preferences.
     */
    public MediaFragment() {
        sort_music = SORT_DATE_ASC_MUSIC;
        column_bucket_id_video = MediaStore.Video.Media.BUCKET_ID;
        column_bucket_name_video = MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
        sort_video = SORT_DATE_ASC_VIDEO;

        bundle_scroll.putString(Param.TYPE, Value.LOG_TYPE_MEDIA);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        @SuppressLint("InflateParams") View mediaFragmentView = layoutInflater.inflate(R.layout.fragment_media, container, false);

        // The fragment may be detached, so getActivity can return null; in that case the bare
        // inflated view is returned with no listeners, adapters or analytics set up.
        activity = (MainActivity) getActivity();
        if (activity == null) return mediaFragmentView;

        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // With no stored value, the music sort falls back to name ascending, not the
        // date-ascending value from the constructor.
        sort_music = defaultSharedPreferences.getInt("sort_music", SORT_NAME_ASC_MUSIC);

        // On API level Q and above, the bucket columns are set to the same video bucket id and
        // display name columns the constructor already assigns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            column_bucket_id_video = MediaStore.Video.Media.BUCKET_ID;
            column_bucket_name_video = MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
        }
        sort_video = defaultSharedPreferences.getInt("sort_video", SORT_NAME_ASC_VIDEO);

        container_music = mediaFragmentView.findViewById(R.id.coordinatorLayout_music);
        container_video = mediaFragmentView.findViewById(R.id.coordinatorLayout_video);

        MaterialButtonToggleGroup buttonToggleGroup_media = mediaFragmentView.findViewById(R.id.toggleGroup_media);
        // Switches between the two panes. Uncheck events and the state with no checked button are
        // ignored, so only the newly checked button acts, and any button other than the music one
        // shows the video pane.
        buttonToggleGroup_media.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (group.getCheckedButtonId() == View.NO_ID || !isChecked) return;
            if (checkedId == R.id.button_music) {
                musicShown = true;
                container_music.setVisibility(View.VISIBLE);
                container_video.setVisibility(View.GONE);
            } else {
                musicShown = false;
                container_video.setVisibility(View.VISIBLE);
                container_music.setVisibility(View.GONE);
            }
        });

        fab_music = mediaFragmentView.findViewById(R.id.fab_music);
        // The back button delegates to the adapter, which decides what going back means inside the
        // music pane.
        fab_music.setOnClickListener(view -> musicAdapter.onBackPressed());
        TooltipCompat.setTooltipText(fab_music, getString(R.string.back));

        View cardView_music_layout = mediaFragmentView.findViewById(R.id.cardView_music_layout);
        imageView_music_list = mediaFragmentView.findViewById(R.id.imageView_music_list);
        imageView_music_grid = mediaFragmentView.findViewById(R.id.imageView_music_grid);

        cardView_music = mediaFragmentView.findViewById(R.id.cardView_music);
        checkbox_music = mediaFragmentView.findViewById(R.id.checkbox_music);
        // Checking or unchecking the select-all box selects or clears every music item through the
        // adapter; sendMedia unchecks this box after a send.
        checkbox_music.setOnCheckedChangeListener((buttonView, isChecked) -> musicAdapter.selectAll(isChecked));

        musicAdapter = new MusicAdapter(activity, this);

        recyclerView_music = mediaFragmentView.findViewById(R.id.recyclerView_music);

        refreshLayout_music = mediaFragmentView.findViewById(R.id.refreshLayout_music);
        refreshLayout_music.setOnRefreshListener(this::refreshMusic);

        linearLayoutManager_music = new LinearLayoutManager(activity);
        // The grid's column count comes from LayoutUtil for the current activity; the list and
        // grid managers are both kept so the toggle can swap between them without recreating them.
        gridLayoutManager_music = new GridLayoutManager(activity, LayoutUtil.calculateNoOfColumns(activity));

        // layout type: 0 = list, 1 = grid
        int musicLayout = defaultSharedPreferences.getInt("layout_music", MusicAdapter.TYPE_LIST);
        // The adapter's view type must match the chosen layout manager, so both come from the same
        // stored value.
        musicAdapter.setCurrentViewType(musicLayout);
        // The visible icon and the tooltip name the layout the user would switch to, not the
        // current one: in grid mode the list icon shows.
        if (musicLayout == MusicAdapter.TYPE_GRID) {
            recyclerView_music.setLayoutManager(gridLayoutManager_music);
            imageView_music_grid.setVisibility(View.GONE);
            imageView_music_list.setVisibility(View.VISIBLE);
            TooltipCompat.setTooltipText(cardView_music_layout, getString(R.string.list_view));
        } else {
            recyclerView_music.setLayoutManager(linearLayoutManager_music);
            imageView_music_grid.setVisibility(View.VISIBLE);
            imageView_music_list.setVisibility(View.GONE);
            TooltipCompat.setTooltipText(cardView_music_layout, getString(R.string.grid_view));
        }

        // The list's size is declared fixed, so adapter content changes are taken not to change
        // the RecyclerView's own dimensions.
        recyclerView_music.setHasFixedSize(true);
        recyclerView_music.setAdapter(musicAdapter);

        textView_music_heading = mediaFragmentView.findViewById(R.id.textView_music_heading);

        // Flips between list and grid, updating the icon, tooltip, adapter view type, layout
        // manager and stored preference together so they stay consistent.
        cardView_music_layout.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString(Param.TYPE, Value.LOG_TYPE_MUSIC);

            if (musicAdapter.getCurrentViewType() == MusicAdapter.TYPE_GRID) {
                // The analytics event records the layout being left: leaving grid for list logs
                // LAYOUT_GRID.
                bundle.putString(Param.LAYOUT_TYPE, Value.LAYOUT_GRID);
                firebaseAnalytics.logEvent(Event.LAYOUT_CHANGE, bundle);

                imageView_music_grid.setVisibility(View.VISIBLE);
                imageView_music_list.setVisibility(View.GONE);
                TooltipCompat.setTooltipText(cardView_music_layout, getString(R.string.grid_view));
                musicAdapter.setCurrentViewType(MusicAdapter.TYPE_LIST);
                recyclerView_music.setLayoutManager(linearLayoutManager_music);
                defaultSharedPreferences.edit().putInt("layout_music", MusicAdapter.TYPE_LIST).apply();
            } else {
                bundle.putString(Param.LAYOUT_TYPE, Value.LAYOUT_LIST);
                firebaseAnalytics.logEvent(Event.LAYOUT_CHANGE, bundle);

                imageView_music_grid.setVisibility(View.GONE);
                imageView_music_list.setVisibility(View.VISIBLE);
                TooltipCompat.setTooltipText(cardView_music_layout, getString(R.string.list_view));
                musicAdapter.setCurrentViewType(MusicAdapter.TYPE_GRID);
                recyclerView_music.setLayoutManager(gridLayoutManager_music);
                defaultSharedPreferences.edit().putInt("layout_music", MusicAdapter.TYPE_GRID).apply();
            }
        });

        cardView_music_sort = mediaFragmentView.findViewById(R.id.cardView_music_sort);
        TooltipCompat.setTooltipText(cardView_music_sort, getString(R.string.sort_by));

        // The sort popup is built once per view creation, with the item matching the stored sort
        // pre-checked.
        PopupMenu popup_music = new PopupMenu(activity, cardView_music_sort);
        popup_music.getMenuInflater().inflate(R.menu.menu_sort_music, popup_music.getMenu());
        int menuItemSortId;
        // Maps the stored sort constant to its menu item; any unknown stored value falls through
        // to name ascending.
        switch (sort_music) {
            case SORT_NAME_DESC_MUSIC:
                menuItemSortId = R.id.item_name_desc_music;
                break;
            case SORT_DATE_ASC_MUSIC:
                menuItemSortId = R.id.item_date_modified_asc_music;
                break;
            case SORT_DATE_DESC_MUSIC:
                menuItemSortId = R.id.item_date_modified_desc_music;
                break;
            case SORT_NAME_ASC_MUSIC:
            default:
                menuItemSortId = R.id.item_name_asc_music;
                break;
        }
        //noinspection ConstantConditions
        popup_music.getMenu().findItem(menuItemSortId).setChecked(true);
        // The chosen item becomes checked; its id picks both the analytics fields and the new
        // sort_music value, and any id not matched above is treated as name ascending.
        popup_music.setOnMenuItemClickListener(item -> {
            item.setChecked(true);
            int id = item.getItemId();
            Bundle bundle = new Bundle();
            bundle.putString(Param.TYPE, Value.LOG_TYPE_MUSIC);

            if (id == R.id.item_name_desc_music) {
                bundle.putString(Param.SORT_BY, Value.SORT_BY_NAME);
                bundle.putString(Param.SORT_ORDER, Value.SORT_ORDER_DESCENDING);
                sort_music = SORT_NAME_DESC_MUSIC;
            } else if (id == R.id.item_date_modified_asc_music) {
                bundle.putString(Param.SORT_BY, Value.SORT_BY_DATE_MODIFIED);
                bundle.putString(Param.SORT_ORDER, Value.SORT_ORDER_ASCENDING);
                sort_music = SORT_DATE_ASC_MUSIC;
            } else if (id == R.id.item_date_modified_desc_music) {
                bundle.putString(Param.SORT_BY, Value.SORT_BY_DATE_MODIFIED);
                bundle.putString(Param.SORT_ORDER, Value.SORT_ORDER_DESCENDING);
                sort_music = SORT_DATE_DESC_MUSIC;
            } else {
                bundle.putString(Param.SORT_BY, Value.SORT_BY_NAME);
                bundle.putString(Param.SORT_ORDER, Value.SORT_ORDER_ASCENDING);
                sort_music = SORT_NAME_ASC_MUSIC;
            }
            firebaseAnalytics.logEvent(Event.SORT, bundle);

            // The new value is saved before the adapter re-sorts, so the next onCreateView
            // restores the same order.
            defaultSharedPreferences.edit().putInt("sort_music", sort_music).apply();
            musicAdapter.sort();
            return true;
        });

        cardView_music_sort.setOnClickListener(v -> popup_music.show());

        fab_video = mediaFragmentView.findViewById(R.id.fab_video);
        // Video back button, delegating to the video adapter in the same way as the music one.
        fab_video.setOnClickListener(view -> videoAdapter.onBackPressed());
        TooltipCompat.setTooltipText(fab_video, getString(R.string.back));

        View cardView_video_layout = mediaFragmentView.findViewById(R.id.cardView_video_layout);
        imageView_video_list = mediaFragmentView.findViewById(R.id.imageView_video_list);
        imageView_video_grid = mediaFragmentView.findViewById(R.id.imageView_video_grid);

        cardView_video = mediaFragmentView.findViewById(R.id.cardView_video);
        checkbox_video = mediaFragmentView.findViewById(R.id.checkbox_video);
        // Select-all for videos, cleared by sendMedia after each send.
        checkbox_video.setOnCheckedChangeListener((buttonView, isChecked) -> videoAdapter.selectAll(isChecked));

        videoAdapter = new VideoAdapter(activity, this);
        recyclerView_videos = mediaFragmentView.findViewById(R.id.recyclerView_videos);

        refreshLayout_videos = mediaFragmentView.findViewById(R.id.refreshLayout_videos);
        refreshLayout_videos.setOnRefreshListener(this::refreshVideos);

        linearLayoutManager_videos = new LinearLayoutManager(activity);
        gridLayoutManager_video = new GridLayoutManager(activity, LayoutUtil.calculateNoOfColumns(activity));

        // layout type: 0 = list, 1 = grid
        int videoLayout = defaultSharedPreferences.getInt("layout_video", VideoAdapter.TYPE_LIST);
        // Restores the stored video layout in the same way as the music pane, defaulting to the
        // list type.
        videoAdapter.setCurrentViewType(videoLayout);
        if (videoLayout == VideoAdapter.TYPE_GRID) {
            recyclerView_videos.setLayoutManager(gridLayoutManager_video);
            imageView_video_grid.setVisibility(View.GONE);
            imageView_video_list.setVisibility(View.VISIBLE);
            TooltipCompat.setTooltipText(cardView_video_layout, getString(R.string.list_view));
        } else {
            recyclerView_videos.setLayoutManager(linearLayoutManager_videos);
            imageView_video_grid.setVisibility(View.VISIBLE);
            imageView_video_list.setVisibility(View.GONE);
            TooltipCompat.setTooltipText(cardView_video_layout, getString(R.string.grid_view));
        }

        // As with the music list, the video list is declared fixed-size.
        recyclerView_videos.setHasFixedSize(true);
        recyclerView_videos.setAdapter(videoAdapter);

        textView_video_heading = mediaFragmentView.findViewById(R.id.textView_video_heading);

        // Video layout toggle; like the music one, it logs the layout being left and persists the
        // new one under "layout_video".
        cardView_video_layout.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString(Param.TYPE, Value.LOG_TYPE_VIDEO);

            if (videoAdapter.getCurrentViewType() == VideoAdapter.TYPE_GRID) {
                bundle.putString(Param.LAYOUT_TYPE, Value.LAYOUT_GRID);
                firebaseAnalytics.logEvent(Event.LAYOUT_CHANGE, bundle);

                imageView_video_grid.setVisibility(View.VISIBLE);
                imageView_video_list.setVisibility(View.GONE);
                TooltipCompat.setTooltipText(cardView_video_layout, getString(R.string.grid_view));
                videoAdapter.setCurrentViewType(VideoAdapter.TYPE_LIST);
                recyclerView_videos.setLayoutManager(linearLayoutManager_videos);
                defaultSharedPreferences.edit().putInt("layout_video", VideoAdapter.TYPE_LIST).apply();
            } else {
                bundle.putString(Param.LAYOUT_TYPE, Value.LAYOUT_LIST);
                firebaseAnalytics.logEvent(Event.LAYOUT_CHANGE, bundle);

                imageView_video_grid.setVisibility(View.GONE);
                imageView_video_list.setVisibility(View.VISIBLE);
                TooltipCompat.setTooltipText(cardView_video_layout, getString(R.string.list_view));
                videoAdapter.setCurrentViewType(VideoAdapter.TYPE_GRID);
                recyclerView_videos.setLayoutManager(gridLayoutManager_video);
                defaultSharedPreferences.edit().putInt("layout_video", VideoAdapter.TYPE_GRID).apply();
            }
        });

        cardView_video_sort = mediaFragmentView.findViewById(R.id.cardView_video_sort);
        TooltipCompat.setTooltipText(cardView_video_sort, getString(R.string.sort_by));

        PopupMenu popup_video = new PopupMenu(activity, cardView_video_sort);
        popup_video.getMenuInflater().inflate(R.menu.menu_sort_video, popup_video.getMenu());
        // Reuses menuItemSortId from the music switch; every branch assigns it, so no music value
        // leaks into the video menu.
        switch (sort_video) {
            case SORT_NAME_DESC_VIDEO:
                menuItemSortId = R.id.item_name_desc_video;
                break;
            case SORT_DATE_ASC_VIDEO:
                menuItemSortId = R.id.item_date_modified_asc_video;
                break;
            case SORT_DATE_DESC_VIDEO:
                menuItemSortId = R.id.item_date_modified_desc_video;
                break;
            case SORT_NAME_ASC_VIDEO:
            default:
                menuItemSortId = R.id.item_name_asc_video;
                break;
        }
        popup_video.getMenu().findItem(menuItemSortId).setChecked(true);
        // Video sort selection, persisted under "sort_video" before the adapter re-sorts.
        popup_video.setOnMenuItemClickListener(item -> {
            item.setChecked(true);
            int id = item.getItemId();
            Bundle bundle = new Bundle();
            bundle.putString(Param.TYPE, Value.LOG_TYPE_VIDEO);

            if (id == R.id.item_name_desc_video) {
                bundle.putString(Param.SORT_BY, Value.SORT_BY_NAME);
                bundle.putString(Param.SORT_ORDER, Value.SORT_ORDER_DESCENDING);
                sort_video = SORT_NAME_DESC_VIDEO;
            } else if (id == R.id.item_date_modified_asc_video) {
                bundle.putString(Param.SORT_BY, Value.SORT_BY_DATE_MODIFIED);
                bundle.putString(Param.SORT_ORDER, Value.SORT_ORDER_ASCENDING);
                sort_video = SORT_DATE_ASC_VIDEO;
            } else if (id == R.id.item_date_modified_desc_video) {
                bundle.putString(Param.SORT_BY, Value.SORT_BY_DATE_MODIFIED);
                bundle.putString(Param.SORT_ORDER, Value.SORT_ORDER_DESCENDING);
                sort_video = SORT_DATE_DESC_VIDEO;
            } else {
                bundle.putString(Param.SORT_BY, Value.SORT_BY_NAME);
                bundle.putString(Param.SORT_ORDER, Value.SORT_ORDER_ASCENDING);
                sort_video = SORT_NAME_ASC_VIDEO;
            }
            firebaseAnalytics.logEvent(Event.SORT, bundle);

            defaultSharedPreferences.edit().putInt("sort_video", sort_video).apply();
            videoAdapter.sort();
            return true;
        });

        cardView_video_sort.setOnClickListener(v -> popup_video.show());

        // Applies the stored send-on-scroll setting at creation; later changes arrive through
        // onSharedPreferenceChanged.
        if (defaultSharedPreferences.getBoolean("sendOnScroll", false)) {
            recyclerView_music.addOnScrollListener(scrollListener);
            recyclerView_videos.addOnScrollListener(scrollListener);
        }

        // Listens to both the "notifier" preference file and the default preferences; either can
        // deliver the "send" and "sendOnScroll" keys.
        activity.getSharedPreferences("notifier", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        defaultSharedPreferences.registerOnSharedPreferenceChangeListener(this);

        return mediaFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters both listeners registered in onCreateView, so a destroyed view stops
        // receiving send requests.
        activity.getSharedPreferences("notifier", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        defaultSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Reloads the album list. The UI is reset synchronously (views hidden, lists and selection
     * cleared, spinner started), then the query runs off the main thread and every exit path stops
     * the spinner on the UI thread.
     */
    public void refreshMusic() {
        if (activity == null) return;
        hideMusicViews();
        musicAdapter.clearMusic();
        musicAdapter.clearSelectedMusic();
        refreshLayout_music.setEnabled(true);
        refreshLayout_music.setRefreshing(true);

        AsyncTask.execute(() -> {
            // Without the storage permission, no query is made; the spinner is stopped and the
            // list stays empty.
            if (activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.runOnUiThread(() -> refreshLayout_music.setRefreshing(false));
                return;
            }

            String[] projection = {
                    MediaStore.Audio.Albums._ID,
                    MediaStore.Audio.Albums.ALBUM,
                    MediaStore.Audio.Albums.NUMBER_OF_SONGS};
            // Albums come back ordered by album name; the user's chosen sort is applied separately
            // by the adapter.
            String sortOrder = MediaStore.Audio.Albums.ALBUM;

            ContentResolver contentResolver = activity.getContentResolver();
            Uri albumsUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            // A null cursor means the query could not run; the refresh ends with an empty list.
            Cursor cursor = ContentResolverCompat.query(contentResolver, albumsUri, projection, null, null, sortOrder, null);
            if (cursor == null) {
                activity.runOnUiThread(() -> refreshLayout_music.setRefreshing(false));
                return;
            }

            int columnIndex_id = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
            int columnIndex_title = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
            int columnIndex_songs = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);

            final ArrayList<Music> musics = new ArrayList<>();

            // Each album row becomes one Music built with true, the album id, the album name and
            // the song count.
            while (cursor.moveToNext()) {
                musics.add(new Music(true,
                        cursor.getLong(columnIndex_id),
                        cursor.getString(columnIndex_title),
                        cursor.getInt(columnIndex_songs)));
            }
            cursor.close();
            // setAlbums receives the list on the background thread, while the displayed list is
            // set on the UI thread together with the notify call, so the RecyclerView only sees
            // data changes on the main thread.
            musicAdapter.setAlbums(musics);
            activity.runOnUiThread(() -> {
                // The displayed list is a separate shallow copy, so changing what is displayed
                // leaves the full album list intact.
                musicAdapter.setDisplayed_music((ArrayList<Music>) musics.clone());
                musicAdapter.notifyDataSetChanged();
                refreshLayout_music.setRefreshing(false);
            });
        });
    }

    /**
     * Reloads the video folder list with the same reset, background query and spinner handling as
     * refreshMusic.
     */
    public void refreshVideos() {
        if (activity == null) return;
        hideVideoViews();
        videoAdapter.clearVideos();
        videoAdapter.clearSelectedVideos();
        refreshLayout_videos.setEnabled(true);
        refreshLayout_videos.setRefreshing(true);

        AsyncTask.execute(() -> {
            if (activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.runOnUiThread(() -> refreshLayout_videos.setRefreshing(false));
                return;
            }

            // Queries individual videos, not folders, so folders are built below by collapsing
            // rows that share a bucket id.
            String[] projection = {
                    MediaStore.Video.Media._ID,
                    column_bucket_id_video,
                    column_bucket_name_video};
            // Sorting by bucket name keeps each folder's rows together and makes the folder list
            // come out in name order.
            String sortOrder = column_bucket_name_video;

            ContentResolver contentResolver = activity.getContentResolver();
            Uri videosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = ContentResolverCompat.query(contentResolver, videosUri, projection, null, null, sortOrder, null);

            if (cursor == null) {
                activity.runOnUiThread(() -> refreshLayout_videos.setRefreshing(false));
                return;
            }

            int columnIndex_bucket_id = cursor.getColumnIndex(column_bucket_id_video);
            int columnIndex_bucket_title = cursor.getColumnIndex(column_bucket_name_video);
            int columnIndex_video_id = cursor.getColumnIndex(MediaStore.Video.Media._ID);

            final ArrayList<Video> videos = new ArrayList<>();
            final ArrayList<Long> buckets = new ArrayList<>();

            // Only the first row seen for each bucket id is kept. For example, rows with bucket
            // ids 7, 7 and 9 yield two Video entries, bucket 7 with the first video's id and
            // bucket 9 with its video's id.
            while (cursor.moveToNext()) {
                long bucketId = cursor.getLong(columnIndex_bucket_id);
                if (buckets.contains(bucketId))
                    continue;
                buckets.add(bucketId);
                videos.add(new Video(true,
                        cursor.getLong(columnIndex_bucket_id),
                        cursor.getString(columnIndex_bucket_title),
                        cursor.getLong(columnIndex_video_id)));
            }
            cursor.close();
            // Same split as in refreshMusic: setAlbums runs on the background thread, and a copy
            // is displayed from the UI thread.
            videoAdapter.setAlbums(videos);
            activity.runOnUiThread(() -> {
                videoAdapter.setDisplayed_videos((ArrayList<Video>) videos.clone());
                videoAdapter.notifyDataSetChanged();
                refreshLayout_videos.setRefreshing(false);
            });
        });
    }

    /**
     * Sends everything currently selected in both panes. Music is handled first, then video; for
     * each, the selection is snapshotted, the selected rows are deselected and may be animated,
     * the selection and its select-all box are cleared, and the snapshot is sent on a background
     * thread.
     */
    private void sendMedia() {
        // The selection table is cloned before clearing, because the key set of the original would
        // empty when clearSelectedMusic runs; the clone's key set is what the background send
        // receives.
        Set<Music> musicToSend = ((Hashtable<Music, Long>) musicAdapter.getSelectedMusic().clone()).keySet();

        Set<View> selectedViews = musicAdapter.getSelectedViews();
        // animate the items towards the bottom navigation only while page 2 is shown
        boolean playAnimation = activity.getViewPager().getCurrentItem() == 2;
        // Every selected view is deselected, but a throw animation plays only when page 2 of the
        // view pager is current and the music pane is visible.
        for (View musicView : selectedViews) {
            musicAdapter.setSelected(musicView, false);
            if (playAnimation && container_music.getVisibility() == View.VISIBLE) {
                View imageView_music_throw = musicView.findViewById(R.id.imageView_music_throw);
                int[] location = new int[2];
                //noinspection DataFlowIssue
                imageView_music_throw.getLocationOnScreen(location);
                // Each throw moves the icon from its own screen position to the bottom navigation
                // point. For example, an icon at x=100 with bottomNavX=540 travels 440 pixels
                // right, and likewise vertically.
                TranslateAnimation translateAnimation = new TranslateAnimation(0, activity.bottomNavX - location[0], 0, activity.bottomNavY - location[1]);
                translateAnimation.setInterpolator(interpolator);
                translateAnimation.setRepeatMode(0);
                translateAnimation.setDuration(Const.THROW_ANIMATION_DURATION);
                // Without fill-after, the icon returns to its place when the animation ends, so
                // the list row keeps its layout.
                translateAnimation.setFillAfter(false);
                imageView_music_throw.startAnimation(translateAnimation);
            }
        }
        // Clearing the selection and unchecking select-all happen after the snapshot, so the send
        // still receives what was selected. Unchecking the box calls selectAll(false) through its
        // listener.
        musicAdapter.clearSelectedMusic();
        checkbox_music.setChecked(false);
        AsyncTask.execute(() -> activity.getSocketService().sendMusic(musicToSend));

        // Video selection is snapshotted the same way, so clearing it below leaves the set being
        // sent intact.
        Set<Video> videosToSend = ((Hashtable<Video, Long>) videoAdapter.getSelectedVideos().clone()).keySet();

        selectedViews = videoAdapter.getSelectedViews();
        for (View videoView : selectedViews) {
            videoAdapter.setSelected(videoView, false);
            // Video items animate whenever page 2 is current; unlike music, the pane's visibility
            // is not checked.
            if (playAnimation) {
                View imageView_video_throw = videoView.findViewById(R.id.imageView_video_throw);
                int[] location = new int[2];
                //noinspection DataFlowIssue
                imageView_video_throw.getLocationOnScreen(location);
                TranslateAnimation translateAnimation = new TranslateAnimation(0, activity.bottomNavX - location[0], 0, activity.bottomNavY - location[1]);
                translateAnimation.setInterpolator(interpolator);
                translateAnimation.setRepeatMode(0);
                translateAnimation.setDuration(Const.THROW_ANIMATION_DURATION);
                translateAnimation.setFillAfter(false);
                imageView_video_throw.startAnimation(translateAnimation);
            }
        }
        videoAdapter.clearSelectedVideos();
        checkbox_video.setChecked(false);
        // Videos are sent in a separate background task from music, so both sends can run at the
        // same time.
        AsyncTask.execute(() -> activity.getSocketService().sendVideos(videosToSend));
    }

    /**
     * Delegates back handling to the adapter of the pane currently shown; the adapter's return
     * value is passed back to the caller.
     */
    public boolean onBackPressed() {
        if (musicShown)
            return musicAdapter.onBackPressed();
        else return videoAdapter.onBackPressed();
    }

    /**
     * Receives changes from both registered preference files. "send" triggers an immediate send,
     * and "sendOnScroll" attaches or detaches the shared scroll listener on both lists; other keys
     * are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "send":
                sendMedia();
                break;
            // The value is read from the file that changed, so a "sendOnScroll" key in either file
            // controls the listener.
            case "sendOnScroll":
                if (sharedPreferences.getBoolean(key, false)) {
                    recyclerView_music.addOnScrollListener(scrollListener);
                    recyclerView_videos.addOnScrollListener(scrollListener);
                } else {
                    recyclerView_music.removeOnScrollListener(scrollListener);
                    recyclerView_videos.removeOnScrollListener(scrollListener);
                }
                break;
        }
    }

    /**
     * Sort codes stored in preferences; the music and video sets reuse the same numbers 1 to 4, so
     * each pane's value is stored under its own key.
     */
    public static final int SORT_NAME_ASC_MUSIC = 1;
    public static final int SORT_NAME_DESC_MUSIC = 2;
    public static final int SORT_DATE_ASC_MUSIC = 3;
    public static final int SORT_DATE_DESC_MUSIC = 4;
    public static final int SORT_NAME_ASC_VIDEO = 1;
    public static final int SORT_NAME_DESC_VIDEO = 2;
    public static final int SORT_DATE_ASC_VIDEO = 3;
    public static final int SORT_DATE_DESC_VIDEO = 4;
    /**
     * Current video sort constant, one of the SORT_*_VIDEO values, persisted under "sort_video".
     */
    int sort_video;

    /**
     * Sets the media tab badge to the total selection across both panes; for example, 4 songs and
     * 1 video show 5.
     */
    void updateBadge() {
        activity.setBadge(R.id.navigation_media, musicAdapter.getSelectedMusic().size() + videoAdapter.getSelectedVideos().size());
    }

    /**
     * Returns 0 before onCreateView has created the adapter, or while the adapter reports no
     * selection table.
     */
    public int getMusicCount() {
        if (musicAdapter != null && musicAdapter.getSelectedMusic() != null)
            return musicAdapter.getSelectedMusic().size();
        return 0;
    }

    /**
     * Video counterpart of getMusicCount, also returning 0 before the adapter exists.
     */
    public int getVideosCount() {
        if (videoAdapter != null && videoAdapter.getSelectedVideos() != null)
            return videoAdapter.getSelectedVideos().size();
        return 0;
    }
}
