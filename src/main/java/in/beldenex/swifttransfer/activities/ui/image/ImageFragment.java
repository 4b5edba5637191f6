/*
 * Shows the device's images grouped into albums, lets the user pick images and hands the selection
 * to the socket service for sending. onCreateView wires the back button, select-all checkbox,
 * list/grid toggle and sort menu to an ImageAdapter, and restores layout and sort choices from the
 * default shared preferences. refreshImages loads the album list from MediaStore on a background
 * thread and posts it back to the UI thread. Sends start from the scroll listener, when enabled,
 * or from a change to the "send" preference key; both paths go through sendImages, which clears
 * the selection before the transfer runs in the background. The views and adapter are only set in
 * onCreateView, and refreshImages, sendImages and the listeners rely on it having run.
 */
package in.beldenex.swifttransfer.activities.ui.image;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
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

public class ImageFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Sort codes saved under the "sort_image" preference key; onCreateView maps each one to its
     * menu item, and any other stored value falls back to name ascending.
     */
    public static final int SORT_NAME_ASC = 1;
    public static final int SORT_NAME_DESC = 2;
    public static final int SORT_DATE_ASC = 3;
    public static final int SORT_DATE_DESC = 4;
    /**
     * Reused analytics bundle for scroll sends: its type entry is set once in the constructor and
     * only the count is overwritten before each event.
     */
    private final Bundle bundle_scroll;
    private final Interpolator interpolator;
    /**
     * Current sort code, package-private so other classes in this package can read it. It starts
     * as date ascending, but onCreateView replaces it with the stored preference, which defaults
     * to name ascending.
     */
    int sort;
    /**
     * MediaStore column names used both in the refresh query's projection and for reading the
     * cursor, so the two stay in step.
     */
    String column_bucket_id;
    String column_bucket_name;
    private MainActivity activity;
    private View imageView_image_list;
    private View imageView_image_grid;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;

    public LinearLayoutManager getLinearLayoutManager() {
        return linearLayoutManager;
    }

    public GridLayoutManager getGridLayoutManager() {
        return gridLayoutManager;
    }

    private ImageAdapter imageAdapter;

    public ImageAdapter getImageAdapter() {
        return imageAdapter;
    }

    private RecyclerView recyclerView_images;
    private SwipeRefreshLayout refreshLayout_images;

    public SwipeRefreshLayout getRefreshLayout_images() {
        return refreshLayout_images;
    }

    private TextView textView_image_heading;
    private View fab_image;
    private View cardView_image;
    private View cardView_image_sort;
    private CheckBox checkbox_image;
    private SharedPreferences defaultSharedPreferences;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Attached only while the "sendOnScroll" preference is true. Every scroll state change logs
     * the selection size and sends the selection, so one fling can trigger several sends, the
     * later ones finding the selection already cleared.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if (firebaseAnalytics != null) {
                // The count is read before sendImages clears the selection.
                bundle_scroll.putInt(Param.COUNT, imageAdapter.getSelectedImages().size());
                firebaseAnalytics.logEvent(Event.SEND_ON_SCROLL, bundle_scroll);
            }

            sendImages();
        }
    };

    public ImageFragment() {
        interpolator = new DecelerateInterpolator();
        bundle_scroll = new Bundle();
        bundle_scroll.putString(Param.TYPE, Value.LOG_TYPE_IMAGE);
        column_bucket_id = MediaStore.Images.Media.BUCKET_ID;
        column_bucket_name = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
        sort = SORT_DATE_ASC;
    }

    /**
     * Shows the back button, select-all card and sort card, the controls that hideViews removes
     * while albums are listed.
     */
    void showViews() {
        fab_image.setVisibility(View.VISIBLE);
        cardView_image.setVisibility(View.VISIBLE);
        cardView_image_sort.setVisibility(View.VISIBLE);
    }

    /**
     * Besides hiding those controls, resets the heading to the albums title.
     */
    void hideViews() {
        fab_image.setVisibility(View.GONE);
        cardView_image.setVisibility(View.GONE);
        cardView_image_sort.setVisibility(View.GONE);
        textView_image_heading.setText(R.string.albums);
    }

    void setHeading(String text) {
        textView_image_heading.setText(text);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_image, container, false);

        // Without a host activity the bare layout is returned and nothing is wired; refreshImages
        // checks for this and returns early.
        activity = (MainActivity) getActivity();
        if (activity == null) {
            return root;
        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            column_bucket_id = MediaStore.Images.Media.BUCKET_ID;
            column_bucket_name = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
        }

        // A missing preference gives name ascending, replacing the date-ascending value set in the
        // constructor.
        sort = defaultSharedPreferences.getInt("sort_image", SORT_NAME_ASC);


        fab_image = root.findViewById(R.id.fab_image);
        fab_image.setOnClickListener(view -> {
            imageAdapter.onBackPressed();
        });
        TooltipCompat.setTooltipText(fab_image, getString(R.string.back));

        View cardView_image_layout = root.findViewById(R.id.cardView_image_layout);
        imageView_image_list = root.findViewById(R.id.imageView_image_list);
        imageView_image_grid = root.findViewById(R.id.imageView_image_grid);

        cardView_image = root.findViewById(R.id.cardView_image);
        checkbox_image = root.findViewById(R.id.checkbox_image);
        // Checking or unchecking selects or clears every item through the adapter; sendImages
        // unchecks it after a send.
        checkbox_image.setOnCheckedChangeListener((buttonView, isChecked) -> imageAdapter.selectAll(isChecked));

        imageAdapter = new ImageAdapter(activity, this);
        recyclerView_images = root.findViewById(R.id.recyclerView_images);

        refreshLayout_images = root.findViewById(R.id.refreshLayout_images);
        refreshLayout_images.setOnRefreshListener(this::refreshImages);

        linearLayoutManager = new LinearLayoutManager(activity);
        // Both layout managers are built once and swapped on the same RecyclerView when the view
        // type changes; LayoutUtil supplies the grid's column count.
        gridLayoutManager = new GridLayoutManager(activity, LayoutUtil.calculateNoOfColumns(activity));

        // The stored view type picks the starting manager, and the visible icon and tooltip name
        // the other layout, the one the next tap switches to. For example, a stored grid type
        // shows the list icon with the list-view tooltip.
        int currentViewType = defaultSharedPreferences.getInt("layout_images", ImageAdapter.TYPE_LIST);
        imageAdapter.setCurrentViewType(currentViewType);

        if (currentViewType == ImageAdapter.TYPE_GRID) {
            recyclerView_images.setLayoutManager(gridLayoutManager);
            imageView_image_grid.setVisibility(View.GONE);
            imageView_image_list.setVisibility(View.VISIBLE);
            TooltipCompat.setTooltipText(cardView_image_layout, getString(R.string.list_view));

        } else {
            recyclerView_images.setLayoutManager(linearLayoutManager);
            imageView_image_grid.setVisibility(View.VISIBLE);
            imageView_image_list.setVisibility(View.GONE);
            TooltipCompat.setTooltipText(cardView_image_layout, getString(R.string.grid_view));
        }

        recyclerView_images.setHasFixedSize(true);
        recyclerView_images.setAdapter(imageAdapter);

        textView_image_heading = root.findViewById(R.id.textView_image_heading);

        // Flips the adapter's view type, the layout manager, the visible icon, the tooltip and the
        // stored "layout_images" value together, so a recreated view restores the same layout. The
        // logged layout value is the one being left.
        cardView_image_layout.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString(Param.TYPE, Value.LOG_TYPE_IMAGE);
            if (imageAdapter.getCurrentViewType() == ImageAdapter.TYPE_GRID) {
                bundle.putString(Param.LAYOUT_TYPE, Value.LAYOUT_GRID);
                firebaseAnalytics.logEvent(Event.LAYOUT_CHANGE, bundle);

                imageView_image_grid.setVisibility(View.VISIBLE);
                imageView_image_list.setVisibility(View.GONE);
                TooltipCompat.setTooltipText(cardView_image_layout, getString(R.string.grid_view));

                imageAdapter.setCurrentViewType(ImageAdapter.TYPE_LIST);
                recyclerView_images.setLayoutManager(linearLayoutManager);

                defaultSharedPreferences.edit().putInt("layout_images", ImageAdapter.TYPE_LIST).apply();

            } else {
                bundle.putString(Param.LAYOUT_TYPE, Value.LAYOUT_LIST);
                firebaseAnalytics.logEvent(Event.LAYOUT_CHANGE, bundle);

                imageView_image_grid.setVisibility(View.GONE);
                imageView_image_list.setVisibility(View.VISIBLE);
                TooltipCompat.setTooltipText(cardView_image_layout, getString(R.string.list_view));

                imageAdapter.setCurrentViewType(ImageAdapter.TYPE_GRID);
                recyclerView_images.setLayoutManager(gridLayoutManager);

                defaultSharedPreferences.edit().putInt("layout_images", ImageAdapter.TYPE_GRID).apply();

            }
        });

        cardView_image_sort = root.findViewById(R.id.cardView_image_sort);
        TooltipCompat.setTooltipText(cardView_image_sort, getString(R.string.sort_by));

        // Built once per view; the checked item starts from the restored sort code and moves with
        // each click.
        PopupMenu popup = new PopupMenu(activity, cardView_image_sort);
        popup.getMenuInflater().inflate(R.menu.menu_sort_image, popup.getMenu());

        int id;

        // For example, a stored 4 checks the date-modified-descending item.
        switch (sort) {
            case SORT_NAME_DESC:
                id = R.id.item_name_desc_image;
                break;
            case SORT_DATE_ASC:
                id = R.id.item_date_modified_asc_image;
                break;
            case SORT_DATE_DESC:
                id = R.id.item_date_modified_desc_image;
                break;
            case SORT_NAME_ASC:
            default:
                id = R.id.item_name_asc_image;
        }

        popup.getMenu().findItem(id).setChecked(true);

        // Any item other than the three matched ids counts as name ascending. The new code is
        // logged and saved to "sort_image", and only then does the adapter re-sort, so sort
        // already holds the new value.
        popup.setOnMenuItemClickListener(item -> {
            item.setChecked(true);
            int itemId = item.getItemId();
            Bundle bundle = new Bundle();
            bundle.putString(Param.TYPE, Value.LOG_TYPE_IMAGE);
            if (itemId == R.id.item_name_desc_image) {
                bundle.putString(Param.SORT_BY, Value.SORT_BY_NAME);
                bundle.putString(Param.SORT_ORDER, Value.SORT_ORDER_DESCENDING);
                sort = SORT_NAME_DESC;
            } else if (itemId == R.id.item_date_modified_asc_image) {
                bundle.putString(Param.SORT_BY, Value.SORT_BY_DATE_MODIFIED);
                bundle.putString(Param.SORT_ORDER, Value.SORT_ORDER_ASCENDING);
                sort = SORT_DATE_ASC;
            } else if (itemId == R.id.item_date_modified_desc_image) {
                bundle.putString(Param.SORT_BY, Value.SORT_BY_DATE_MODIFIED);
                bundle.putString(Param.SORT_ORDER, Value.SORT_ORDER_DESCENDING);
                sort = SORT_DATE_DESC;
            } else {
                bundle.putString(Param.SORT_BY, Value.SORT_BY_NAME);
                bundle.putString(Param.SORT_ORDER, Value.SORT_ORDER_ASCENDING);
                sort = SORT_NAME_ASC;
            }

            firebaseAnalytics.logEvent(Event.SORT, bundle);
            defaultSharedPreferences.edit().putInt("sort_image", sort).apply();
            imageAdapter.sort();

            return true;
        });

        cardView_image_sort.setOnClickListener(view -> popup.show());


        // The scroll listener's starting state follows the preference; later changes arrive
        // through onSharedPreferenceChanged.
        if (defaultSharedPreferences.getBoolean("sendOnScroll", false)) {
            recyclerView_images.addOnScrollListener(scrollListener);
        }

        // Listens on both the "notifier" file and the default preferences, so a write to "send" in
        // either one triggers sendImages.
        activity.getSharedPreferences("notifier", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        defaultSharedPreferences.registerOnSharedPreferenceChangeListener(this);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registrations in onCreateView; without it a destroyed view would still
        // receive send requests.
        activity.getSharedPreferences("notifier", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        defaultSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Reloads the album list: on the calling thread the adapter is emptied and the spinner shown,
     * then the query runs on a background thread.
     */
    public void refreshImages() {
        if (activity == null) {
            return;
        }

        // Each refresh returns to the album level.
        hideViews();
        imageAdapter.clearImages();
        imageAdapter.clearSelectedImages();

        refreshLayout_images.setEnabled(true);
        refreshLayout_images.setRefreshing(true);

        AsyncTask.execute(() -> {
            // Without storage permission nothing is loaded: the spinner is stopped on the UI
            // thread and the list stays empty.
            if (activity.checkCallingOrSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.runOnUiThread(() -> refreshLayout_images.setRefreshing(false));
                return;
            }

            ContentResolver contentResolver = activity.getContentResolver();

            // Queries every external image sorted by bucket name, fetching only the image id and
            // its bucket id and name.
            Cursor cursor = ContentResolverCompat.query(
                    contentResolver,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Images.Media._ID,
                            column_bucket_id,
                            column_bucket_name,
                    },
                    null,
                    null,
                    column_bucket_name,
                    null);

            if (cursor == null) {
                activity.runOnUiThread(() -> refreshLayout_images.setRefreshing(false));
                return;
            }

            int columnIndexBucketId = cursor.getColumnIndex(column_bucket_id);
            int columnIndexBucketName = cursor.getColumnIndex(column_bucket_name);
            int columnIndexId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            ArrayList<Image> albums = new ArrayList<>();
            ArrayList<Long> ids = new ArrayList<>();
            // one album entry per bucket id
            while (cursor.moveToNext()) {
                // Example: rows (bucket 7, image 10), (bucket 7, image 11), (bucket 9, image 12)
                // give two albums, bucket 7 with image 10 and bucket 9 with image 12; the first
                // row seen for a bucket supplies its image id.
                long id = cursor.getLong(columnIndexBucketId);
                if (!ids.contains(id)) {
                    ids.add(id);
                    albums.add(new Image(
                            true,
                            cursor.getLong(columnIndexBucketId),
                            cursor.getString(columnIndexBucketName),
                            cursor.getLong(columnIndexId)));
                }
            }
            cursor.close();

            // The adapter's album list is set from the background thread, while the displayed list
            // gets a separate shallow copy on the UI thread, so adding to or removing from the
            // displayed list leaves the stored albums as they are.
            imageAdapter.setAlbums(albums);

            activity.runOnUiThread(() -> {
                imageAdapter.setDisplayed_images((ArrayList<Image>) albums.clone());
                imageAdapter.notifyDataSetChanged();
                refreshLayout_images.setRefreshing(false);
            });
        });
    }

    /**
     * Sends the current selection: it snapshots the selected images, animates each selected view
     * toward the bottom navigation when on page 1, clears the selection, then hands the snapshot
     * to the socket service on a background thread.
     */
    private void sendImages() {
        // The Hashtable is cloned so this key set stays intact after clearSelectedImages empties
        // the adapter's table below; a key set taken from the original table would be emptied with
        // it.
        Set<Image> images = ((Hashtable<Image, Long>) imageAdapter.getSelectedImages().clone()).keySet();
        Set<View> views = imageAdapter.getSelectedViews();

        boolean playAnimation = activity.getViewPager().getCurrentItem() == 1;

        for (View view : views) {
            imageAdapter.setSelected(view, false);

            if (playAnimation) {
                View imageView_image_throw = view.findViewById(R.id.imageView_image_throw);
                int[] locations = new int[2];
                imageView_image_throw.getLocationOnScreen(locations);

                // Moves the icon from its screen position to the bottom navigation point: with the
                // icon at (100, 800) and the point at (540, 1900) it travels 440 right and 1100
                // down, and fillAfter false puts it back in place when done.
                TranslateAnimation translateAnimation = new TranslateAnimation(
                        0,
                        activity.bottomNavX - locations[0],
                        0,
                        activity.bottomNavY - locations[1]
                );
                translateAnimation.setInterpolator(interpolator);
                translateAnimation.setRepeatMode(0);
                translateAnimation.setDuration(Const.THROW_ANIMATION_DURATION);
                translateAnimation.setFillAfter(false);
                imageView_image_throw.startAnimation(translateAnimation);
            }
        }

        imageAdapter.clearSelectedImages();
        // Unchecking fires the checkbox listener, which calls selectAll(false) if the box was
        // checked.
        checkbox_image.setChecked(false);

        // images is the snapshot set, so later selection changes on the UI thread don't alter what
        // is sent.
        AsyncTask.execute(() -> activity.getSocketService().sendImages(images));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only "send" and "sendOnScroll" are handled, and other keys from either preference file
        // are ignored. Any change to "send" triggers a send, whatever its new value.
        switch (key) {
            case "send":
                sendImages();
                break;
            case "sendOnScroll":
                // Keeps the scroll listener attached exactly while the preference is true.
                if (sharedPreferences.getBoolean(key, false)) {
                    recyclerView_images.addOnScrollListener(scrollListener);
                } else {
                    recyclerView_images.removeOnScrollListener(scrollListener);
                }
                break;
        }
    }

    /**
     * Number of selected images, or 0 before onCreateView has created the adapter.
     */
    public int getImagesCount() {
        if (imageAdapter == null || imageAdapter.getSelectedImages() == null) {
            return 0;
        }
        return imageAdapter.getSelectedImages().size();
    }
}
