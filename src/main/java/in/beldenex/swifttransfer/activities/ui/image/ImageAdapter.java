/*
 * Shows device images from MediaStore on two levels: first a list of buckets, then, once a bucket
 * is tapped, its images, in either a list or a grid layout. Opening a bucket queries MediaStore on
 * a background task, caches the result by bucket id, and swaps the shown list on the UI thread; a
 * back press returns to the saved bucket list. Selection is held in each Image's flag and in
 * selectedImages, which maps a chosen image to its bucket. The selected count goes to the
 * activity's navigation badge.
 */
package in.beldenex.swifttransfer.activities.ui.image;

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
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageHolder> {

    public static final int TYPE_LIST = 0;
    public static final int TYPE_GRID = 1;
    /** this is all shown images and bucket names on the screen */
    private ArrayList<Image> displayed_images;
    /** images of each bucket, keyed by bucket id, loaded when the bucket is opened */
    private final Map<Long, ArrayList<Image>> images;
    // the bucket entries shown at the top level
    private ArrayList<Image> albums;
    // selected images mapped to the id of the bucket they belong to
    private final Hashtable<Image, Long> selectedImages;
    /** this is to keep track of all selected views */
    private final Set<View> selectedViews;
    /**
     * 0 means the bucket list is shown. Any other value is the id of the open bucket, which is the
     * key into images and the value stored in selectedImages.
     */
    private long currentAlbumId;
    private final MainActivity activity;
    private final ImageFragment fragment;
    private final ContentResolver cr;
    private final RequestManager withGlide;
    private final Drawable drawableUnchecked;
    private final Drawable drawableChecked;
    private final Drawable drawableImagePlaceholder;
    /**
     * Every position reports this as its view type, so rows switch layout only when RecyclerView
     * rebinds them.
     */
    private int currentViewType;

    ImageAdapter(MainActivity activity, ImageFragment fragment) {
        this.selectedImages = new Hashtable<>();
        this.images = new Hashtable<>();
        this.selectedViews = new HashSet<>();

        this.displayed_images = new ArrayList<>();
        this.currentAlbumId = 0;
        this.currentViewType = TYPE_LIST;

        this.activity = activity;
        this.fragment = fragment;
        cr = activity.getContentResolver();

        drawableUnchecked = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_radio_button_unchecked_accent_24);
        drawableChecked = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_check_circle_outline_24);
        drawableImagePlaceholder = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_image_accent_24);
        withGlide = Glide.with(fragment);
    }

    public Hashtable<Image, Long> getSelectedImages() {
        return selectedImages;
    }
    public Set<View> getSelectedViews() { return selectedViews; }
    public void setCurrentViewType(int type) {
        // Only the two layout constants are accepted, and any other value throws
        // IllegalArgumentException.
        if(type == TYPE_LIST || type == TYPE_GRID)
            this.currentViewType = type;
        else throw new IllegalArgumentException("Unknown layout type");
    }
    public int getCurrentViewType() {
        return currentViewType;
    }
    @Override
    public int getItemViewType(int position) {
        return currentViewType;
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int id;
        // Any view type other than TYPE_GRID gets the list layout.
        if (viewType == TYPE_GRID)
            id = R.layout.item_image_grid;
        else
            id = R.layout.item_image;
        View view = LayoutInflater.from(parent.getContext()).inflate(id, parent, false);
        return new ImageHolder(view, this, viewType);
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        Image image = displayed_images.get(position);
        // The holder keeps its position for its click handlers, which use it as an index into
        // albums or into the open bucket's image list.
        holder.setPosition(position);
        holder.setImage(image);
    }

    /**
     * Both the check icon and the highlight overlay are set on every call, so a recycled view
     * never keeps the other state.
     */
    public void setSelected(View view, boolean isSelected) {
        ((ImageView) view.findViewById(R.id.imageView_check_image)).setImageDrawable(isSelected ? drawableChecked : drawableUnchecked);
        view.findViewById(R.id.highlight_image).setVisibility(isSelected ? View.VISIBLE : View.GONE);
    }

    /** Only select images in the current bucket */
    public void selectAll(boolean isSelected) {
        // Does nothing at the bucket level, when clearing with nothing selected, or when the open
        // bucket's images are not yet loaded. Example: in bucket 7 with 12 images, selectAll(true)
        // marks all 12 and maps each to 7. Images chosen in other buckets stay selected and still
        // count in the badge.
        if (currentAlbumId == 0 ||
                !isSelected && selectedImages.size() == 0 ||
                !images.containsKey(currentAlbumId)) return;
        if (isSelected) {
            for (Image image : Objects.requireNonNull(images.get(currentAlbumId))) {
                image.setSelected(true);
                selectedImages.put(image, currentAlbumId);
            }
        } else {
            for (Image image : Objects.requireNonNull(images.get(currentAlbumId))) {
                image.setSelected(false);
                selectedImages.remove(image);
            }
        }
        activity.setBadge(R.id.navigation_image, selectedImages.size());
        // The set is emptied because the full refresh that follows re-adds each selected row in
        // onBindViewHolder.
        selectedViews.clear();
        notifyDataSetChanged();
    }

    /** @return whether the back press was handled */
    public boolean onBackPressed() {
        // At the top level the press is not consumed, so the caller handles it.
        if (currentAlbumId == 0)
            return false;

        selectedViews.clear();
        currentAlbumId = 0;
        // A shallow copy of albums is shown, so changes made to the displayed list leave the saved
        // bucket list as it was.
        displayed_images = (ArrayList<Image>) albums.clone();
        notifyDataSetChanged();
        // Both layout managers are reset because either one may be the one in use.
        fragment.getLinearLayoutManager().scrollToPosition(0);
        fragment.getGridLayoutManager().scrollToPosition(0);
        fragment.hideViews();
        // Pull-to-refresh works only at the bucket level, since onAlbumClick turns it off while a
        // bucket is open.
        fragment.getRefreshLayout_images().setEnabled(true);
        return true;
    }

    /**
     * Drops every cached bucket, so the next bucket tap queries MediaStore again.
     */
    void clearImages() {
        images.clear();
    }

    @Override
    public int getItemCount() {
        return displayed_images.size();
    }

    /**
     * Sorts each cached bucket list in place, and the bucket list itself is not reordered. An open
     * bucket's displayed list is the same object as its cache entry, so the open view reorders
     * too. Any sort value other than the three named ones sorts by name ascending.
     */
    void sort() {
        for (ArrayList<Image> bucketImages : images.values()) {
            switch (fragment.sort) {
                default:
                    Collections.sort(bucketImages, (o1, o2) -> o1.getName().compareTo(o2.getName()));
                    break;
                case ImageFragment.SORT_NAME_DESC:
                    Collections.sort(bucketImages, (o1, o2) -> o2.getName().compareTo(o1.getName()));
                    break;
                case ImageFragment.SORT_DATE_ASC:
                    Collections.sort(bucketImages, (o1, o2) -> Long.compare(o1.getDateModified(), o2.getDateModified()));
                    break;
                case ImageFragment.SORT_DATE_DESC:
                    Collections.sort(bucketImages, (o1, o2) -> Long.compare(o2.getDateModified(), o1.getDateModified()));
                    break;
            }
        }
        notifyDataSetChanged();
    }

    public void setDisplayed_images(ArrayList<Image> displayed_images) {
        this.displayed_images = displayed_images;
    }

    public void setAlbums(ArrayList<Image> albums) {
        this.albums = albums;
    }

    /**
     * Each image's flag is reset before the map is cleared, because the cached bucket lists hold
     * the same Image objects. No notify call is made here.
     */
    public void clearSelectedImages() {
        for(Image image : selectedImages.keySet())
            image.setSelected(false);
        selectedViews.clear();
        selectedImages.clear();
        activity.setBadge(R.id.navigation_image, 0);
    }

    /**
     * A row holder used for both layouts; the layout type decides which views get the click
     * handlers.
     */
    static class ImageHolder extends RecyclerView.ViewHolder {
        final View view;
        final View clickable;
        final View viewable;
        final ImageView imageView;
        final ImageView imageView_throw;
        final TextView name;
        final TextView size;
        final ImageView check;
        final ImageAdapter adapter;
        private final int type;
        private Image image;
        private int position;

        public ImageHolder(View itemView, ImageAdapter adapter, int type) {
            super(itemView);
            view = itemView;
            clickable = itemView.findViewById(R.id.clickable_image);
            viewable = itemView.findViewById(R.id.viewable_image);
            imageView = itemView.findViewById(R.id.imageView_image);
            imageView_throw = itemView.findViewById(R.id.imageView_image_throw);
            name = itemView.findViewById(R.id.textView_image_name);
            size = itemView.findViewById(R.id.textView_image_size);
            check = itemView.findViewById(R.id.imageView_check_image);
            this.adapter = adapter;
            this.type = type;
            // In the list layout, one area toggles selection or opens a bucket and another opens a
            // viewer. In the grid, a tap does the first and a long press opens the viewer.
            if (type == TYPE_LIST) {
                clickable.setOnClickListener((v) -> onClick());
                viewable.setOnClickListener((v) -> onViewClick());
            } else if (type == TYPE_GRID) {
                itemView.setOnClickListener((v) -> onClick());
                itemView.setOnLongClickListener((v) -> {
                    onViewClick();
                    return true;
                });
            }
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setImage(Image image) {
            this.image = image;
            name.setText(image.getName());
            // A bucket row uses its thumbnail image's id and an image row uses its own id, each as
            // a MediaStore content URI. Glide loads the same URI into both image views.
            long id = (image.isBucket() ? image.getBucket_thumb_id() : image.getId());
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            adapter.withGlide.load(uri)
                    .placeholder(adapter.drawableImagePlaceholder)
                    .into(imageView);
            adapter.withGlide.load(uri)
                    .placeholder(adapter.drawableImagePlaceholder)
                    .into(imageView_throw);
            if (image.isBucket()) {
                check.setVisibility(View.GONE);
                if (type == TYPE_LIST) size.setText("");
                // A bucket row is highlighted when any selected image maps to its id. For example,
                // one chosen photo from bucket 7 highlights bucket 7's row at the top level.
                if (adapter.selectedImages.containsValue(image.getId())) {
                    adapter.setSelected(view, true);
                    adapter.selectedViews.add(view);
                } else {
                    adapter.setSelected(view, false);
                    adapter.selectedViews.remove(view);
                }
            }else {
                check.setVisibility(View.VISIBLE);
                if (type == TYPE_LIST) size.setText(image.getSize());
                // Each bind adds the row to selectedViews or removes it, so the set follows view
                // recycling.
                if (image.isSelected()) {
                    adapter.setSelected(view, true);
                    adapter.selectedViews.add(view);
                }else {
                    adapter.setSelected(view, false);
                    adapter.selectedViews.remove(view);
                }
            }
        }

        private void onClick() {
            if (image.isBucket()) onAlbumClick();
            else onImageClick();
        }

        /**
         * The screen empties and the heading changes at once, while the images load in the
         * background.
         */
        private void onAlbumClick() {
            adapter.selectedViews.clear();
            adapter.displayed_images.clear();
            adapter.notifyDataSetChanged();
            adapter.fragment.getRefreshLayout_images().setEnabled(false);
            adapter.fragment.showViews();

            // The position is looked up in albums, so the shown bucket rows are expected to follow
            // the order of albums.
            Image album = adapter.albums.get(position);
            long albumId = album.getId();
            adapter.currentAlbumId = albumId;
            adapter.fragment.setHeading(album.getName());
            AsyncTask.execute(() -> {
                ArrayList<Image> bucketImages;
                // A cached bucket is reused without a query. Otherwise its images are read from
                // MediaStore and cached under the bucket id.
                if(adapter.images.containsKey(albumId))
                    bucketImages = adapter.images.get(albumId);
                else {
                    bucketImages = new ArrayList<>();
                    // Without the storage permission, the task ends with nothing cached or shown.
                    if(adapter.activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        return;
                    String selectionArgs = String.valueOf(albumId);
                    // Selects the rows whose bucket column, named by the fragment, equals the
                    // bucket id. They are ordered by the fragment's current sort, so a fresh load
                    // matches what sort() would produce.
                    Cursor cursor = ContentResolverCompat.query(adapter.cr,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{
                                    MediaStore.Images.ImageColumns._ID,
                                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                                    MediaStore.Images.ImageColumns.SIZE,
                                    MediaStore.Images.ImageColumns.DATE_MODIFIED
                            },
                            adapter.fragment.column_bucket_id + "=?",
                            new String[]{selectionArgs},
                            getSortString(adapter.fragment.sort),
                            null);
                    if (cursor == null) return;

                    int idIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                    int nameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
                    int modifiedIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
                    while (cursor.moveToNext()) {
                        Image image = new Image(false,
                                cursor.getLong(idIndex),
                                cursor.getString(nameIndex),
                                0);
                        // Byte counts are turned into readable text at load time. DATE_MODIFIED is
                        // MediaStore's seconds value and is used only for ordering.
                        image.setSize(PathUtil.bytesToReadable(cursor.getLong(sizeIndex)));
                        image.setDateModified(cursor.getLong(modifiedIndex));
                        bucketImages.add(image);
                    }
                    cursor.close();
                    adapter.images.put(albumId, bucketImages);
                }
                ArrayList<Image> finalImages = bucketImages;
                // The list is published and notified on the UI thread only, and only while this
                // bucket is still the one open.
                adapter.activity.runOnUiThread(() -> {
                    // Example: the user opens bucket 7 and presses back before the query ends.
                    // currentAlbumId is then 0, so the result stays cached but does not replace
                    // the bucket list.
                    if (adapter.currentAlbumId != albumId) return;
                    adapter.displayed_images = finalImages;
                    adapter.notifyDataSetChanged();
                });
            });
        }
        private void onImageClick() {
            // The position indexes the open bucket's cached list, which is the list shown while a
            // bucket is open.
            Image clickedImage = Objects.requireNonNull(adapter.images.get(adapter.currentAlbumId)).get(position);
            // Toggles the flag on the shared Image object, then mirrors it in selectedImages under
            // the open bucket id.
            clickedImage.setSelected(!clickedImage.isSelected());
            if (clickedImage.isSelected())
                adapter.selectedImages.put(clickedImage, adapter.currentAlbumId);
            else adapter.selectedImages.remove(clickedImage);
            adapter.notifyItemChanged(position);
            adapter.activity.setBadge(R.id.navigation_image, adapter.selectedImages.size());
        }
        private void onViewClick() {
            // Bucket rows have no viewer, so only single images open.
            if(image.isBucket()) return;
            Image clickedImage = Objects.requireNonNull(adapter.images.get(adapter.currentAlbumId)).get(position);
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(clickedImage.getId()));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.setDataAndType(uri, "image/*");
            adapter.activity.startActivity(intent);
        }
        /** @return sort order for the image query, e.g. _display_name ASC */
        private String getSortString(int sort) {
            // An unknown sort value falls back to name ascending, the same as sort().
            switch (sort) {
                default:
                    return MediaStore.Images.ImageColumns.DISPLAY_NAME + " ASC";
                case ImageFragment.SORT_NAME_DESC:
                    return MediaStore.Images.ImageColumns.DISPLAY_NAME + " DESC";
                case ImageFragment.SORT_DATE_ASC:
                    return MediaStore.Images.ImageColumns.DATE_MODIFIED + " ASC";
                case ImageFragment.SORT_DATE_DESC:
                    return MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC";
            }
        }
    }
}
