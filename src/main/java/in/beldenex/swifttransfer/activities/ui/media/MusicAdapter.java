/*
 * Feeds a RecyclerView with a two-level music browser: first a list of album rows, then the songs
 * of one album, whose songs can be selected. Album rows come from setAlbums and are shown as a
 * copy. Opening an album swaps displayed_music for that album's song list, which is loaded once on
 * a background thread from MediaStore and cached in music by album id. Selection is kept in three
 * places that have to agree: each song's own flag, selectedMusic (song to album id) and
 * selectedViews (bound views drawn as checked). The owning MediaFragment supplies the sort order,
 * layout managers, badge and heading, and onBackPressed returns to the album list.
 */
package in.beldenex.swifttransfer.activities.ui.media;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static android.provider.MediaStore.Audio.Media.ALBUM_ID;
import static android.provider.MediaStore.Audio.Media.DATE_MODIFIED;
import static android.provider.MediaStore.Audio.Media.DISPLAY_NAME;
import static android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
import static android.provider.MediaStore.Audio.Media.SIZE;
import static android.provider.MediaStore.Audio.Media.TITLE;
import static android.provider.MediaStore.Audio.Media._ID;

class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MusicHolder> {

    /**
     * Layout modes; getItemViewType returns the current one for every position, so all rows share
     * one layout at a time.
     */
    public static final int TYPE_LIST = 0;
    public static final int TYPE_GRID = 1;

    private final MainActivity activity;
    private final ContentResolver cr;
    private final MediaFragment fragment;
    private final Drawable drawableUnchecked;
    private final Drawable drawableChecked;
    private final Drawable drawableMusicPlaceholder;
    private final RequestManager withGlide;

    /**
     * Cache of loaded song lists keyed by album id, filled by the background task in onAlbumClick;
     * Hashtable's synchronized methods let that thread write while the UI thread reads. Each
     * cached list is also the very list shown while its album is open, so sorting it reorders the
     * screen.
     */
    private final Map<Long, ArrayList<Music>> music = new Hashtable<>();
    /**
     * Selected songs mapped to the album id they were picked in; an album row is drawn highlighted
     * when any of its songs appears as a value here.
     */
    private final Hashtable<Music, Long> selectedMusic = new Hashtable<>();
    /**
     * Views currently drawn as selected; it is cleared before whole-list rebinds and refilled row
     * by row in setMusic.
     */
    private final Set<View> selectedViews = new HashSet<>();
    private ArrayList<Music> albums;
    /**
     * Rows being shown: a copy of albums at the top level, or an album's cached song list.
     */
    private ArrayList<Music> displayed_music = new ArrayList<>();
    private long currentAlbumId = 0;// 0 means no album is open
    private int currentViewType = TYPE_LIST;

    MusicAdapter(@NonNull MainActivity activity, @NonNull MediaFragment fragment) {
        this.activity = activity;
        this.cr = activity.getContentResolver();
        this.fragment = fragment;
        this.drawableUnchecked = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_radio_button_unchecked_accent_24);
        this.drawableChecked = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_check_circle_outline_24);
        this.drawableMusicPlaceholder = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_music_note_accent_24);
        this.withGlide = Glide.with(fragment);
    }

    public Hashtable<Music, Long> getSelectedMusic() {
        return selectedMusic;
    }

    public Set<View> getSelectedViews() {
        return selectedViews;
    }

    public int getCurrentViewType() {
        return currentViewType;
    }

    /**
     * Accepts only TYPE_LIST or TYPE_GRID; any other value throws and leaves the current type
     * unchanged.
     */
    public void setCurrentViewType(int currentViewType) {
        if (currentViewType == TYPE_LIST || currentViewType == TYPE_GRID)
            this.currentViewType = currentViewType;
        else throw new IllegalArgumentException("Unknown layout type");
    }

    @Override
    public int getItemViewType(int position) {
        return currentViewType;
    }

    @NonNull
    @Override
    public MusicHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int res = (viewType == TYPE_GRID ? R.layout.item_music_grid : R.layout.item_music);
        View v = LayoutInflater.from(parent.getContext()).inflate(res, parent, false);
        return new MusicHolder(v, this, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull MusicHolder holder, int position) {
        // position indexes displayed_music; the holder keeps it so its click handlers can find the
        // same item in albums or in the cached song list.
        Music sound = displayed_music.get(position);
        holder.setPosition(position);
        holder.setMusic(sound);
    }

    /**
     * Draws v as selected or not by swapping the check icon and showing or hiding the highlight
     * overlay; it changes no selection data.
     */
    public void setSelected(@NonNull View v, boolean select) {
        ImageView check = v.findViewById(R.id.imageView_check_music);
        check.setImageDrawable(select ? drawableChecked : drawableUnchecked);

        View highlight = v.findViewById(R.id.highlight_music);
        int visibility = (select ? View.VISIBLE : View.GONE);
        highlight.setVisibility(visibility);
    }

    /**
     * Selects or clears every song of the open album. It does nothing on the album list
     * (currentAlbumId 0), when clearing with nothing selected, or before the album's songs are
     * cached.
     */
    public void selectAll(boolean select) {
        if (currentAlbumId == 0) return;
        if (!select && selectedMusic.size() == 0) return;
        if (!music.containsKey(currentAlbumId)) return;

        if (select) {
            for (Music sound : Objects.requireNonNull(music.get(currentAlbumId))) {
                sound.setSelected(true);
                selectedMusic.put(sound, currentAlbumId);
            }
        } else {
            for (Music sound : Objects.requireNonNull(music.get(currentAlbumId))) {
                sound.setSelected(false);
                selectedMusic.remove(sound);
            }
        }

        // selectedViews is emptied before the full rebind, which re-adds each selected view
        // through setMusic.
        fragment.updateBadge();
        selectedViews.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns true when it used the back press to leave an album, and false when already on the
     * album list so the caller can handle it.
     */
    public boolean onBackPressed() {
        if (currentAlbumId == 0) {
            return false;//already at the album list
        }
        selectedViews.clear();
        currentAlbumId = 0;
        // A copy is shown because onAlbumClick clears displayed_music in place; showing albums
        // itself would empty the album list on the next album tap.
        displayed_music = (ArrayList<Music>) albums.clone();

        notifyDataSetChanged();
        // Both layout managers are reset so the album list starts at the top whichever layout is
        // in use.
        fragment.getLinearLayoutManager_music().scrollToPosition(0);
        fragment.getGridLayoutManager_music().scrollToPosition(0);
        fragment.hideMusicViews();
        fragment.getRefreshLayout_music().setEnabled(true);

        return true;
    }

    /**
     * Drops every cached song list so the next album open queries MediaStore again; selections are
     * left as they are.
     */
    void clearMusic() {
        music.clear();
    }

    @Override
    public int getItemCount() {
        return displayed_music.size();
    }

    /**
     * Re-sorts each cached album list in place by fragment.sort_music, using the same four orders
     * that getSortString asks MediaStore for; an unknown value falls back to name ascending.
     * Because the open album's list is the displayed list, the rebind shows the new order. Album
     * rows are not in this map and are not re-sorted.
     */
    void sort() {
        for (ArrayList<Music> music_with_same_id : music.values()) {
            switch (fragment.sort_music) {
                case MediaFragment.SORT_NAME_DESC_MUSIC:
                    Collections.sort(music_with_same_id, (a1, a2) -> a2.getName().compareTo(a1.getName()));
                    break;
                case MediaFragment.SORT_DATE_ASC_MUSIC:
                    Collections.sort(music_with_same_id, (a1, a2) -> Long.compare(a1.getDateModified(), a2.getDateModified()));
                    break;
                case MediaFragment.SORT_DATE_DESC_MUSIC:
                    Collections.sort(music_with_same_id, (a1, a2) -> Long.compare(a2.getDateModified(), a1.getDateModified()));
                    break;
                default:
                    Collections.sort(music_with_same_id, (a1, a2) -> a1.getName().compareTo(a2.getName()));
            }
        }

        notifyDataSetChanged();
    }

    /**
     * The list is kept by reference, not copied.
     */
    public void setDisplayed_music(ArrayList<Music> displayed_music) {
        this.displayed_music = displayed_music;
    }

    /**
     * onAlbumClick and onBackPressed read this list, so it has to be set before an album row is
     * tapped or back is pressed inside an album.
     */
    public void setAlbums(ArrayList<Music> albums) {
        this.albums = albums;
    }

    /**
     * Unchecks every selected song and forgets all selections; it does not call
     * notifyDataSetChanged, so visible rows keep their look until they are rebound.
     */
    public void clearSelectedMusic() {
        for (Music sound : selectedMusic.keySet()) sound.setSelected(false);

        selectedViews.clear();
        selectedMusic.clear();

        fragment.updateBadge();
    }

    /**
     * Holds one row's views and the item bound to it; clicks are routed back through the adapter's
     * shared state.
     */
    static class MusicHolder extends RecyclerView.ViewHolder {
        final View view, clickable, viewable;
        final ImageView image, image_throw, check;
        final TextView name, title, size;
        final MusicAdapter adapter;
        private final int type;
        private int position;
        private Music sound;

        public MusicHolder(@NonNull View v, MusicAdapter adapter, int type) {
            super(v);
            this.view = v;
            this.clickable = v.findViewById(R.id.clickable_music);
            this.viewable = v.findViewById(R.id.viewable_music);
            this.image = v.findViewById(R.id.imageView_music);
            this.image_throw = v.findViewById(R.id.imageView_music_throw);
            this.name = v.findViewById(R.id.textView_music_name);
            this.title = v.findViewById(R.id.textView_music_title);
            this.size = v.findViewById(R.id.textView_music_size);
            this.check = v.findViewById(R.id.imageView_check_music);
            this.adapter = adapter;
            this.type = type;

            // List rows have two tap targets, one to select or open and one to play; grid rows use
            // a tap to select or open and a long press to play.
            if (type == TYPE_LIST) {
                clickable.setOnClickListener(view -> onClick());
                viewable.setOnClickListener(view -> onViewClick());
            } else if (type == TYPE_GRID) {
                v.setOnClickListener(view -> onClick());

                v.setOnLongClickListener(view -> {
                    onViewClick();
                    return true;
                });
            }
        }

        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * Binds text, artwork and the selection look for either an album row or a song row; each
         * branch sets every view it touches, so a recycled holder shows nothing left over from its
         * previous item.
         */
        public void setMusic(Music sound) {
            this.sound = sound;

            name.setText(sound.getName());

            // The same item is loaded into both image views, with the note icon shown until
            // loading finishes.
            adapter.withGlide.load(sound).placeholder(adapter.drawableMusicPlaceholder).into(image);
            adapter.withGlide.load(sound).placeholder(adapter.drawableMusicPlaceholder).into(image_throw);

            // Album rows show the song count with an empty size and hide the check icon; they
            // count as selected when any song picked in that album is still in selectedMusic.
            if (sound.isBucket()) {
                if (type == TYPE_LIST) {
                    title.setText(String.valueOf(sound.getSongsCount()));
                    size.setText("");
                }

                check.setVisibility(View.GONE);

                if (adapter.selectedMusic.containsValue(sound.getId())) {
                    adapter.setSelected(view, true);
                    adapter.selectedViews.add(view);
                } else {
                    adapter.setSelected(view, false);
                    adapter.selectedViews.remove(view);
                }
            } else {
                // Song rows take their selected look from the song's own flag.
                if (type == TYPE_LIST) {
                    title.setText(sound.getTitle());
                    size.setText(sound.getSize());
                }

                check.setVisibility(View.VISIBLE);

                if (sound.isSelected()) {
                    adapter.setSelected(view, true);
                    adapter.selectedViews.add(view);
                } else {
                    adapter.setSelected(view, false);
                    adapter.selectedViews.remove(view);
                }
            }
        }

        private void onClick() {
            if (sound.isBucket()) {
                onAlbumClick();
            } else {
                onMusicClick();
            }
        }

        private void onAlbumClick() {
            // The list is emptied at once, so album rows vanish while songs load. Refresh stays
            // off inside an album until onBackPressed turns it back on.
            adapter.selectedViews.clear();
            adapter.displayed_music.clear();
            adapter.notifyDataSetChanged();
            adapter.fragment.getRefreshLayout_music().setEnabled(false);
            adapter.fragment.showMusicViews();

            // position is looked up in albums, not displayed_music, which was just cleared above.
            Music album = adapter.albums.get(position);
            // The background task looks up the cache and queries with this album's own id, since
            // currentAlbumId changes when the user goes back or opens another album meanwhile.
            long openedAlbumId = album.getId();
            adapter.currentAlbumId = openedAlbumId;
            adapter.fragment.setHeadingMusic(album.getName());

            AsyncTask.execute(() -> {
                ArrayList<Music> music_with_same_id = new ArrayList<>();

                if (adapter.music.containsKey(openedAlbumId)) {
                    music_with_same_id = adapter.music.get(openedAlbumId);
                } else {
                    // Without the storage permission the task ends here and the album stays open
                    // with an empty list.
                    if (adapter.activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    String albumId = String.valueOf(openedAlbumId);
                    // Asks MediaStore for the songs whose ALBUM_ID equals the opened id, already
                    // ordered by the current sort setting, so the cached list needs no separate
                    // sort.
                    Cursor c = ContentResolverCompat.query(adapter.cr, EXTERNAL_CONTENT_URI,
                            new String[]{_ID, DISPLAY_NAME, TITLE, SIZE, DATE_MODIFIED},
                            ALBUM_ID + "=?", new String[]{albumId}, getSortString(adapter.fragment.sort_music), null);

                    if (c == null) {
                        return;
                    }

                    int indexId = c.getColumnIndex(_ID);
                    int indexName = c.getColumnIndex(DISPLAY_NAME);
                    int indexTitle = c.getColumnIndex(TITLE);
                    int indexSize = c.getColumnIndex(SIZE);
                    int indexDateModified = c.getColumnIndex(DATE_MODIFIED);
                    while (c.moveToNext()) {
                        // Each row becomes a non-bucket Music item; size is stored as readable
                        // text, while dateModified stays a number for the date sorts.
                        Music song = new Music(false, c.getLong(indexId), c.getString(indexName), 0);
                        song.setTitle(c.getString(indexTitle));
                        song.setSize(PathUtil.bytesToReadable(c.getLong(indexSize)));
                        song.setDateModified(c.getLong(indexDateModified));
                        music_with_same_id.add(song);
                    }
                    c.close();

                    // The list is cached only after the whole cursor is read, so a later open of
                    // this album reuses it without another query.
                    adapter.music.put(openedAlbumId, music_with_same_id);
                }

                ArrayList<Music> finalSongs = music_with_same_id;
                // The list is swapped on the UI thread, so the data change and the notify happen
                // together on the thread RecyclerView runs on; only while the album is still open.
                adapter.activity.runOnUiThread(() -> {
                    if (adapter.currentAlbumId != openedAlbumId) return;
                    adapter.displayed_music = finalSongs;
                    adapter.notifyDataSetChanged();
                });
            });
        }

        /**
         * Flips the selection of the tapped song and records or removes it in selectedMusic.
         * position works as an index into the cached list because that list is the one displayed.
         */
        private void onMusicClick() {
            Music song = Objects.requireNonNull(adapter.music.get(adapter.currentAlbumId)).get(position);
            song.setSelected(!song.isSelected());

            if (song.isSelected()) {
                adapter.selectedMusic.put(song, adapter.currentAlbumId);
            } else {
                adapter.selectedMusic.remove(song);
            }

            // Only this row is rebound; setMusic redraws it from the new flag and updates
            // selectedViews.
            adapter.notifyItemChanged(position);
            adapter.fragment.updateBadge();
        }

        /**
         * Opens the song in an external audio player through a MediaStore content URI; album rows
         * ignore this gesture.
         */
        private void onViewClick() {
            if (!sound.isBucket()) {
                Music music = Objects.requireNonNull(adapter.music.get(adapter.currentAlbumId)).get(position);
                Uri uri = Uri.withAppendedPath(EXTERNAL_CONTENT_URI, String.valueOf(music.getId()));

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK with MULTIPLE_TASK starts the player in a task of its own instead of on
                // top of this activity's task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                intent.setDataAndType(uri, "audio/*");
                adapter.activity.startActivity(intent);
            }
        }

        /**
         * Maps the fragment's sort code to a MediaStore ORDER BY clause; for example
         * SORT_DATE_DESC_MUSIC gives DATE_MODIFIED + " DESC", and any unknown code gives name
         * ascending.
         */
        private String getSortString(int sort) {
            switch (sort) {
                case MediaFragment.SORT_NAME_DESC_MUSIC:
                    return DISPLAY_NAME + " DESC";
                case MediaFragment.SORT_DATE_ASC_MUSIC:
                    return DATE_MODIFIED + " ASC";
                case MediaFragment.SORT_DATE_DESC_MUSIC:
                    return DATE_MODIFIED + " DESC";
                default:
                    return DISPLAY_NAME + " ASC";
            }
        }
    }

}
