/*
 * Feeds a RecyclerView with either a list of albums or the videos of one album, in list or grid
 * layout, and tracks which videos the user has marked. A click on an album row sets currentAlbumId
 * and clears the shown list. It then loads that album's videos from MediaStore on a background
 * thread and caches them in the videos map, keyed by album id. onBackPressed returns to a copy of
 * the album list. Selection is kept in selectedVideos, which maps each marked video to its album
 * id, while selectedViews holds the row views currently drawn as selected. The fragment's badge is
 * refreshed after each selection change.
 */
package in.beldenex.swifttransfer.activities.ui.media;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContentResolverCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.utils.PathUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> {
    public static final int TYPE_LIST = 0;
    public static final int TYPE_GRID = 1;

    private final MainActivity activity;

    private final RequestManager withGlide;
    private final MediaFragment fragment;
    private final ContentResolver cr;
    private final Drawable drawableUnchecked;
    private final Drawable drawableChecked;
    private final Drawable drawableVideoPlaceholder;
    // Selected
    private final Hashtable<Video, Long> selectedVideos = new Hashtable<>();
    /**
     * Row views drawn with the checked icon and highlight; each bind adds or removes its holder's
     * view, and album changes and select-all empty it before the rebind re-adds them.
     */
    private final Set<View> selectedViews = new HashSet<>();
    /**
     * Cache of each album's videos keyed by album id, filled by the album-click query and reused
     * on later visits until clearVideos empties it; sort() reorders these lists in place.
     */
    private final Map<Long, ArrayList<Video>> videos = new Hashtable<>();
    /**
     * Top-level album entries; the album click reads this list by adapter position, so its order
     * must match the rows shown at the top level.
     */
    private ArrayList<Video> albums;
    /**
     * The list the RecyclerView actually binds: a copy of albums at the top level, or the very
     * list object cached for the open album.
     */
    private ArrayList<Video> displayed_videos = new ArrayList<>();
    /**
     * 0 means the album list is showing; any other value is the id of the open album, which the
     * background load compares against before publishing its result.
     */
    private long currentAlbumId = 0L;
    private int currentViewType = TYPE_LIST;

    VideoAdapter(MainActivity activity, MediaFragment fragment) {
        this.activity = activity;
        this.cr = activity.getContentResolver();
        this.fragment = fragment;
        this.drawableUnchecked = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_radio_button_unchecked_accent_24);
        this.drawableChecked = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_check_circle_outline_24);
        this.drawableVideoPlaceholder = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_play_circle_filled_accent_24);
        this.withGlide = Glide.with(fragment);
    }

    public Hashtable<Video, Long> getSelectedVideos() {
        return selectedVideos;
    }

    public Set<View> getSelectedViews() {
        return selectedViews;
    }

    /**
     * Accepts only TYPE_LIST or TYPE_GRID and calls no notify method, so rows already created keep
     * their old layout until the adapter is refreshed.
     */
    public void setCurrentViewType(int type) {
        switch (type) {
            case TYPE_LIST:
            case TYPE_GRID:
                this.currentViewType = type;
                break;
            default:
                throw new IllegalArgumentException("Unknown layout type");
        }
    }

    public int getCurrentViewType() {
        return this.currentViewType;
    }

    /**
     * Every position returns the same type, so the whole list switches between list and grid
     * together.
     */
    @Override
    public int getItemViewType(int position) {
        return currentViewType;
    }

    /**
     * Any type other than TYPE_GRID falls back to the list layout; the holder gets the type so it
     * can pick which views receive click listeners.
     */
    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final int layout;
        switch (viewType) {
            case TYPE_GRID:
                layout = R.layout.item_video_grid;
                break;
            case TYPE_LIST:
            default:
                layout = R.layout.item_video;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new VideoHolder(view, this, viewType);
    }

    /**
     * The holder stores its position because its click handlers index albums or the open album's
     * cached list with it.
     */
    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        Video v = displayed_videos.get(position);
        holder.setPosition(position);
        holder.setVideo(v);
    }

    /**
     * Looks up the check icon and highlight overlay by id inside the given row and switches both
     * to match the selected flag.
     */
    public void setSelected(View view, boolean selected) {
        ((ImageView) view.findViewById(R.id.imageView_check_video))
                .setImageDrawable(selected ? drawableChecked : drawableUnchecked);
        view.findViewById(R.id.highlight_video)
                .setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    /**
     * Acts only inside an open album whose videos are cached: at the top level (id 0) it returns
     * early, and deselecting with nothing selected is skipped. Selecting marks every cached video
     * of the album and maps it to the album id; deselecting removes only this album's videos, so
     * selections in other albums survive.
     */
    public void selectAll(boolean state) {
        if (currentAlbumId == 0) return;
        if (!state && selectedVideos.size() == 0) return;
        if (!videos.containsKey(currentAlbumId)) return;
        if (state) {
            for (Video video :
                    Objects.requireNonNull(videos.get(currentAlbumId))) {
                video.setSelected(true);
                selectedVideos.put(video, currentAlbumId);
            }
        } else {
            for (Video video : Objects.requireNonNull(videos.get(currentAlbumId))) {
                video.setSelected(false);
                selectedVideos.remove(video);
            }
        }
        fragment.updateBadge();
        // Emptied because the full rebind below re-adds each row that is drawn as selected.
        selectedViews.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns false at the album list so the caller can handle back itself; otherwise it leaves
     * the album, scrolls both layout managers to the top and re-enables the pull-to-refresh that
     * the album click disabled.
     */
    public boolean onBackPressed() {
        if (currentAlbumId == 0) {
            return false;
        }

        selectedViews.clear();
        currentAlbumId = 0;
        // A clone is shown so that clearing displayed_videos on the next album click does not
        // empty albums, which that click then reads by position.
        displayed_videos = (ArrayList<Video>) this.albums.clone();
        notifyDataSetChanged();
        fragment.getLinearLayoutManager_videos().scrollToPosition(0);
        fragment.getGridLayoutManager_video().scrollToPosition(0);
        this.fragment.hideVideoViews();
        this.fragment.getRefreshLayout_videos().setEnabled(true);
        return true;
    }

    /**
     * Drops the per-album cache so the next album click queries MediaStore again; selections and
     * the shown list are left as they are.
     */
    void clearVideos() {
        videos.clear();
    }

    @Override
    public int getItemCount() {
        return displayed_videos.size();
    }

    /**
     * Reorders each cached album list in place by fragment.sort_video, matching the ORDER BY that
     * getSortString gives new queries; for example, SORT_DATE_DESC_VIDEO puts a video modified at
     * 200 before one modified at 100, and any unlisted mode sorts by name ascending. The open
     * album's displayed list is the same object as its cache entry, so the notify below shows the
     * new order.
     */
    void sort() {
        for (ArrayList<Video> albumVideos : videos.values()) {
            switch (fragment.sort_video) {
                case MediaFragment.SORT_DATE_DESC_VIDEO:
                    Collections.sort(albumVideos, (o1, o2) -> Long.compare(o2.getDateModified(), o1.getDateModified()));
                    break;
                case MediaFragment.SORT_DATE_ASC_VIDEO:
                    Collections.sort(albumVideos, (o1, o2) -> Long.compare(o1.getDateModified(), o2.getDateModified()));
                    break;
                case MediaFragment.SORT_NAME_DESC_VIDEO:
                    Collections.sort(albumVideos, Comparator.comparing(Video::getName).reversed());
                    break;
                default:
                    Collections.sort(albumVideos, Comparator.comparing(Video::getName));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Stores the given list without copying it or notifying; the caller refreshes the adapter.
     */
    public void setDisplayed_videos(ArrayList<Video> displayed_videos) {
        this.displayed_videos = displayed_videos;
    }

    public void setAlbums(ArrayList<Video> albums) {
        this.albums = albums;
    }

    /**
     * Unmarks every selected video across all albums and empties both selection sets, but calls no
     * notify method itself, so the rows drawn on screen are only updated at their next bind.
     */
    public void clearSelectedVideos() {
        for (Video video : selectedVideos.keySet()) {
            video.setSelected(false);
        }
        selectedViews.clear();
        selectedVideos.clear();

        fragment.updateBadge();
    }

    // Holder
    static class VideoHolder extends RecyclerView.ViewHolder {
        final VideoAdapter adapter;
        final View view;
        final View clickable;
        final View viewable;
        final ImageView image;
        final ImageView image_throw;
        final TextView name;
        final TextView size;
        final ImageView check;
        /**
         * Layout type fixed at creation; it decides which listeners exist and whether the size
         * text is set.
         */
        private final int type;
        /**
         * Set on each bind and used on click to index albums or the open album's cached list.
         */
        private int position;
        private Video video;

        /**
         * In list rows the clickable area toggles selection or opens an album, and the viewable
         * area plays the video. Grid cells use a tap for the same toggle or open and a long press
         * to play; the long-press listener returns true so the event is consumed and no click
         * follows.
         */
        public VideoHolder(View itemView, VideoAdapter adapter, int type) {
            super(itemView);
            this.view = itemView;
            clickable = itemView.findViewById(R.id.clickable_video);
            viewable = itemView.findViewById(R.id.viewable_video);
            this.image = itemView.findViewById(R.id.imageView_video);
            this.image_throw = itemView.findViewById(R.id.imageView_video_throw);
            this.name = itemView.findViewById(R.id.textView_video_name);
            this.size = itemView.findViewById(R.id.textView_video_size);
            this.check = itemView.findViewById(R.id.imageView_check_video);
            this.adapter = adapter;
            this.type = type;
            if (type == TYPE_LIST) {
                this.clickable.setOnClickListener(v -> onClick());
                this.viewable.setOnClickListener(v -> onViewClick());
            } else if (type == TYPE_GRID) {
                this.view.setOnClickListener(v -> onClick());
                this.view.setOnLongClickListener(v -> {
                    onViewClick();
                    return true;
                });
            }
        }

        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * Album rows show the thumbnail of their bucket_thumb_id video, while video rows use their
         * own id. Both build a MediaStore content URI that Glide loads into the main image and the
         * throw image, with the play icon as placeholder.
         */
        public void setVideo(Video video) {
            this.video = video;
            this.name.setText(video.getName());
            long id;
            if (video.isBucket()) {
                id = video.getBucket_thumb_id();
            } else {
                id = video.getId();
            }
            Uri uri = ContentUris.withAppendedId(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
            this.adapter.withGlide.load(uri).placeholder(adapter.drawableVideoPlaceholder).into(this.image);
            this.adapter.withGlide.load(uri).placeholder(adapter.drawableVideoPlaceholder).into(this.image_throw);

            // Album rows hide the check icon. They are highlighted when any value in
            // selectedVideos equals this album's id, which means at least one of its videos is
            // selected.
            if (video.isBucket()) {
                // Album
                this.check.setVisibility(View.GONE);
                if (type == TYPE_LIST) {
                    this.size.setText("");
                }
                if (this.adapter.selectedVideos.containsValue(video.getId())) {
                    this.adapter.setSelected(this.view, true);
                    this.adapter.selectedViews.add(this.view);
                } else {
                    this.adapter.setSelected(this.view, false);
                    this.adapter.selectedViews.remove(this.view);
                }
            } else {
                // Video
                this.check.setVisibility(View.VISIBLE);
                if (type == TYPE_LIST) {
                    this.size.setText(video.getSize());
                }
                if (video.isSelected()) {
                    this.adapter.setSelected(this.view, true);
                    this.adapter.selectedViews.add(this.view);
                } else {
                    this.adapter.setSelected(this.view, false);
                    this.adapter.selectedViews.remove(this.view);
                }
            }
        }

        private void onClick() {
            if (video.isBucket()) {
                onAlbumClick();
            } else {
                onVideoClick();
            }
        }

        /**
         * Clears the shown list and notifies first, so the old rows vanish at once, and disables
         * refresh while inside an album. It records albumId before starting the load, so that a
         * late result for an album the user has since left can be recognised.
         */
        private void onAlbumClick() {
            this.adapter.selectedViews.clear();
            this.adapter.displayed_videos.clear();
            this.adapter.notifyDataSetChanged();
            this.adapter.fragment.getRefreshLayout_videos().setEnabled(false);
            this.adapter.fragment.showVideoViews();
            // position still indexes the album list here, because this handler runs only for album
            // rows.
            Video album = this.adapter.albums.get(this.position);
            long albumId = album.getId();
            this.adapter.currentAlbumId = albumId;
            this.adapter.fragment.setHeadingVideo(album.getName());
            // The MediaStore query runs off the UI thread. Only the final list assignment is
            // posted back to it, and dropped if the user has left this album meanwhile.
            AsyncTask.execute(() -> {
                ArrayList<Video> videos = new ArrayList<>();
                // A cached album is reused without a query, so MediaStore changes appear only
                // after clearVideos.
                if (this.adapter.videos.containsKey(albumId)) {
                    videos = this.adapter.videos.get(albumId);
                } else {
                    // Without the storage permission the task ends without posting anything,
                    // leaving the album view empty.
                    if (this.adapter.activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        return;

                    String[] projection = new String[]{
                            MediaStore.Video.Media._ID,
                            MediaStore.Video.Media.DISPLAY_NAME,
                            MediaStore.Video.Media.SIZE,
                            MediaStore.Video.Media.DATE_MODIFIED
                    };

                    // The album id is bound as the argument to the fragment's bucket-id column, so
                    // only that bucket's videos come back, already in the order sort() would give.
                    String bucketId = String.valueOf(albumId);

                    Cursor cursor = ContentResolverCompat.query(this.adapter.cr,
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            this.adapter.fragment.column_bucket_id_video + "=?",
                            new String[]{bucketId},
                            getSortString(this.adapter.fragment.sort_video),
                            null);

                    if (cursor == null) return;

                    int idIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                    int nameIndex = cursor.getColumnIndex(projection[1]);
                    int sizeIndex = cursor.getColumnIndex(projection[2]);
                    int timeIndex = cursor.getColumnIndex(projection[3]);

                    while (cursor.moveToNext()) {
                        // Each row becomes a non-album Video; its size is turned into readable
                        // text now, and the raw date is kept for sort().
                        final Video v = new Video(false, cursor.getLong(idIndex), cursor.getString(nameIndex), 0L);
                        v.setSize(PathUtil.bytesToReadable(cursor.getLong(sizeIndex)));
                        v.setDateModified(cursor.getLong(timeIndex));
                        videos.add(v);
                    }

                    cursor.close();

                    // Written from the background thread into a Hashtable, whose methods are
                    // synchronized.
                    adapter.videos.put(albumId, videos);
                }
                ArrayList<Video> finalVideos = videos;
                this.adapter.activity.runOnUiThread(() -> {
                    if (this.adapter.currentAlbumId != albumId) return;
                    this.adapter.displayed_videos = finalVideos;
                    this.adapter.notifyDataSetChanged();
                });
            });
        }

        /**
         * Indexes the open album's cached list by position, which relies on displayed_videos being
         * that same list. It flips the video's flag, mirrors the change in selectedVideos with the
         * album id as value, rebinds only this row and updates the badge. For example, a click on
         * the unselected video at position 3 marks it and stores it with currentAlbumId.
         */
        private void onVideoClick() {
            final Video v = Objects.requireNonNull(this.adapter.videos.get(this.adapter.currentAlbumId)).get(this.position);
            v.setSelected(!v.isSelected());
            if (v.isSelected()) {
                this.adapter.selectedVideos.put(v, this.adapter.currentAlbumId);
            } else {
                this.adapter.selectedVideos.remove(v);
            }
            this.adapter.notifyItemChanged(this.position);
            this.adapter.fragment.updateBadge();
        }

        private void onViewClick() {
            if (!this.video.isBucket()) {
                Video v = Objects.requireNonNull(this.adapter.videos.get(this.adapter.currentAlbumId)).get(this.position);
                Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        String.valueOf(v.getId()));
                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                launchIntent.setDataAndType(uri, "video/*");
                this.adapter.activity.startActivity(launchIntent);
            }
        }

        /**
         * Maps the fragment's sort mode to an ORDER BY clause on MediaStore columns, mirroring the
         * comparators in sort(); unknown modes fall back to name ascending.
         */
        private String getSortString(int sort) {
            switch (sort) {
                case MediaFragment.SORT_DATE_DESC_VIDEO:
                    return MediaStore.Video.Media.DATE_MODIFIED + " DESC";
                case MediaFragment.SORT_DATE_ASC_VIDEO:
                    return MediaStore.Video.Media.DATE_MODIFIED + " ASC";
                case MediaFragment.SORT_NAME_DESC_VIDEO:
                    return MediaStore.Video.Media.DISPLAY_NAME + " DESC";
                default:
                    return MediaStore.Video.Media.DISPLAY_NAME + " ASC";
            }
        }
    }
}
