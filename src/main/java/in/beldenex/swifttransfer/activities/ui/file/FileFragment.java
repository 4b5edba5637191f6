/*
 * Shows a browsable listing of one directory on device storage, with a tappable breadcrumb path
 * bar, a list/grid switch and a sort menu, and passes the selected entries to the activity's
 * socket service for sending. Breadcrumb taps, a typed path, the back button, pull-to-refresh and
 * sort changes all end in updatePath. updatePath rebuilds the breadcrumb, then lists the directory
 * on a background thread and swaps the sorted result into the adapter's list on the UI thread.
 * Layout and sort choices persist in default shared preferences. A storage broadcast receiver
 * re-reads the mount state and refreshes. onCreateView must run first, because the other methods
 * use the views, adapter and activity it sets.
 */
package in.beldenex.swifttransfer.activities.ui.file;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Set;

public class FileFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Sort codes are the keys of the comparators table and the value stored under "sort_file".
     */
    public static final int SORT_NAME_ASC = 1;
    public static final int SORT_NAME_DESC = 2;
    public static final int SORT_DATE_ASC = 3;
    public static final int SORT_DATE_DESC = 4;
    private SwipeRefreshLayout refreshLayout_files;
    private FileAdapter fileAdapter;
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Absolute form of path, set by updatePath; it stays null until the first listing, and
     * onBackPressed and goBack check for that.
     */
    private File currentFile;
    private RecyclerView recyclerView_files;
    private MainActivity activity;
    private View imageView_file_grid;
    private View imageView_file_list;
    private SharedPreferences defaultSharedPreferences;
    private HorizontalScrollView horizontalScrollView;
    private LinearLayout linearLayout_path;
    private EditText editText_path;
    private FirebaseAnalytics firebaseAnalytics;
    //external storage
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    BroadcastReceiver mExternalStorageReceiver;
    //path
    private String rootDir = "";
    /**
     * Directory to show; an empty value makes refreshFiles pick a default, and a relative value is
     * made absolute by updatePath.
     */
    private String path = "";

    /**
     * Only stores the value; the listing changes on the next refreshFiles or updatePath call.
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The same list instance is handed to FileAdapter, so each change to it here is followed by
     * notifyDataSetChanged on the UI thread.
     */
    private final ArrayList<AFile> files = new ArrayList<>();
    /**
     * Attached only while the "sendOnScroll" preference is true; each scroll state change logs how
     * many files are selected and then sends them.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (firebaseAnalytics != null) {
                bundle_scroll.putInt(Param.COUNT, fileAdapter.getSelectedFiles().size());
                firebaseAnalytics.logEvent(Event.SEND_ON_SCROLL, bundle_scroll);
            }
            sendFiles();
        }
    };
    /**
     * Replaced in onCreateView by the stored value, whose default is SORT_NAME_ASC rather than
     * this initializer.
     */
    int sort = SORT_DATE_ASC;
    /**
     * Reused for every scroll event: TYPE is set once in the constructor and COUNT is overwritten
     * before each log.
     */
    private final Bundle bundle_scroll = new Bundle();
    /**
     * Filled in onCreateView and looked up with the current sort code when a directory listing is
     * sorted.
     */
    private final Hashtable<Integer, Comparator<AFile>> comparators = new Hashtable<>();
    /**
     * Swaps the breadcrumb bar for the editable path field and opens the keyboard; returning true
     * consumes the long press.
     */
    private final View.OnLongClickListener showPathEditTextListener = v -> {
        linearLayout_path.setVisibility(View.GONE);
        editText_path.setVisibility(View.VISIBLE);
        editText_path.requestFocus(View.FOCUS_LEFT);
        LayoutUtil.showKeyboardFrom(activity, editText_path);
        return true;
    };
    /**
     * The tag is the absolute path prefix up to the tapped node, stored by updatePath.
     */
    final View.OnClickListener nodeListener = (nodeView) -> {
        //change current dir
        path = (String) nodeView.getTag();
        updatePath();
    };
    /**
     * Shared by every throw animation started in sendFiles.
     */
    private final Interpolator interpolator;

    public FileFragment() {
        bundle_scroll.putString(Param.TYPE, Value.LOG_TYPE_FILE);
        interpolator = new DecelerateInterpolator();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_file, container, false);

        // When the fragment is not attached, the bare layout is returned with no listeners,
        // adapter or receiver set up.
        activity = (MainActivity) getActivity();
        if (activity == null) return root;

        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        sort = defaultSharedPreferences.getInt("sort_file", SORT_NAME_ASC);
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" in ascending name
        // order.
        comparators.put(SORT_NAME_ASC, (o1, o2) -> o1.getFile().getName().compareTo(o2.getFile().getName()));
        comparators.put(SORT_NAME_DESC, (o1, o2) -> o2.getFile().getName().compareTo(o1.getFile().getName()));
        comparators.put(SORT_DATE_ASC, (o1, o2) -> Long.compare(o1.getFile().lastModified(), o2.getFile().lastModified()));
        comparators.put(SORT_DATE_DESC, (o1, o2) -> Long.compare(o2.getFile().lastModified(), o1.getFile().lastModified()));
        rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();

        horizontalScrollView = root.findViewById(R.id.horizontalScrollView);
        linearLayout_path = root.findViewById(R.id.linearLayout_path);
        linearLayout_path.setLongClickable(true);
        linearLayout_path.setOnLongClickListener(showPathEditTextListener);

        View back_fab = root.findViewById(R.id.fab_file);
        // A tap moves to the parent directory; a long press clears path so refreshFiles falls back
        // to the default directory.
        back_fab.setOnClickListener((v) -> goBack());
        back_fab.setOnLongClickListener((v) -> {
            path = "";
            refreshFiles();
            return false;
        });
        TooltipCompat.setTooltipText(back_fab, getString(R.string.back));

        editText_path = root.findViewById(R.id.editText_path);
        // Only the NEXT action commits the typed path; other actions return false and keep their
        // default handling.
        editText_path.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                editText_path.clearFocus();
                LayoutUtil.hideKeyboardFrom(activity, editText_path);

                path = editText_path.getText().toString();
                refreshFiles();
                return true;
            }
            return false;
        });

        View cardView_file_layout = root.findViewById(R.id.cardView_file_layout);
        imageView_file_list = root.findViewById(R.id.imageView_file_list);
        imageView_file_grid = root.findViewById(R.id.imageView_file_grid);

        // The adapter shares the files list and gets this fragment.
        fileAdapter = new FileAdapter(activity, this, files);
        refreshLayout_files = root.findViewById(R.id.refreshLayout_files);
        // Pull-to-refresh lists the current path again without changing it.
        refreshLayout_files.setOnRefreshListener(this::updatePath);

        recyclerView_files = root.findViewById(R.id.recyclerView_files);
        linearLayoutManager = new LinearLayoutManager(activity);
        // The grid column count is computed once, when the view is created.
        gridLayoutManager = new GridLayoutManager(activity, LayoutUtil.calculateNoOfColumns(activity));

        int currentLayout = defaultSharedPreferences.getInt("layout_files", FileAdapter.TYPE_LIST);
        fileAdapter.setCurrentViewType(currentLayout);  //0 = LIST, 1=GRID
        if (currentLayout == FileAdapter.TYPE_GRID) {
            //set the grid layout
            recyclerView_files.setLayoutManager(gridLayoutManager);
            imageView_file_grid.setVisibility(View.GONE);
            imageView_file_list.setVisibility(View.VISIBLE);
            TooltipCompat.setTooltipText(cardView_file_layout, getString(R.string.list_view));
        } else {
            //set the list layout
            recyclerView_files.setLayoutManager(linearLayoutManager);
            imageView_file_grid.setVisibility(View.VISIBLE);
            imageView_file_list.setVisibility(View.GONE);
            TooltipCompat.setTooltipText(cardView_file_layout, getString(R.string.grid_view));
        }
        recyclerView_files.setHasFixedSize(true);
        recyclerView_files.setAdapter(fileAdapter);

        // Toggles between list and grid. The logged layout type is the one being left, since it is
        // read before the switch, and the new type is persisted.
        cardView_file_layout.setOnClickListener((v) -> {
            Bundle bundle_layout = new Bundle();
            bundle_layout.putString(Param.TYPE, Value.LOG_TYPE_FILE);
            if (fileAdapter.getCurrentViewType() == FileAdapter.TYPE_GRID) {
                bundle_layout.putString(Param.LAYOUT_TYPE, Value.LAYOUT_GRID);
                firebaseAnalytics.logEvent(Event.LAYOUT_CHANGE, bundle_layout);
                //switch to list
                imageView_file_grid.setVisibility(View.VISIBLE);
                imageView_file_list.setVisibility(View.GONE);
                TooltipCompat.setTooltipText(cardView_file_layout, getString(R.string.grid_view));
                fileAdapter.setCurrentViewType(FileAdapter.TYPE_LIST);
                recyclerView_files.setLayoutManager(linearLayoutManager);
                defaultSharedPreferences.edit().putInt("layout_files", FileAdapter.TYPE_LIST).apply();
            } else {
                bundle_layout.putString(Param.LAYOUT_TYPE, Value.LAYOUT_LIST);
                firebaseAnalytics.logEvent(Event.LAYOUT_CHANGE, bundle_layout);
                //switch to grid
                imageView_file_grid.setVisibility(View.GONE);
                imageView_file_list.setVisibility(View.VISIBLE);
                TooltipCompat.setTooltipText(cardView_file_layout, getString(R.string.list_view));
                fileAdapter.setCurrentViewType(FileAdapter.TYPE_GRID);
                recyclerView_files.setLayoutManager(gridLayoutManager);
                defaultSharedPreferences.edit().putInt("layout_files", FileAdapter.TYPE_GRID).apply();
            }
        });

        View cardView_file_sort = root.findViewById(R.id.cardView_file_sort);
        TooltipCompat.setTooltipText(cardView_file_sort, getString(R.string.sort_by));
        // The popup is built once, and its checked item mirrors the stored sort code; an unmatched
        // code leaves name ascending checked.
        PopupMenu sortPopup = new PopupMenu(activity, cardView_file_sort);
        sortPopup.getMenuInflater().inflate(R.menu.menu_sort_file, sortPopup.getMenu());
        int checkedItem = R.id.item_name_asc_file;
        switch (sort) {
            case SORT_NAME_ASC:
                checkedItem = R.id.item_name_asc_file;
                break;
            case SORT_NAME_DESC:
                checkedItem = R.id.item_name_desc_file;
                break;
            case SORT_DATE_ASC:
                checkedItem = R.id.item_date_modified_asc_file;
                break;
            case SORT_DATE_DESC:
                checkedItem = R.id.item_date_modified_desc_file;
                break;
        }
        sortPopup.getMenu().findItem(checkedItem).setChecked(true);
        // Ids other than the three checked here fall through to name ascending. The choice is
        // logged, persisted and then applied by relisting.
        sortPopup.setOnMenuItemClickListener((item) -> {
            item.setChecked(true);

            int id = item.getItemId();
            Bundle bundle_sort = new Bundle();
            bundle_sort.putString(Param.TYPE, Value.LOG_TYPE_FILE);
            if (id == R.id.item_name_desc_file) {
                bundle_sort.putString(Param.SORT_BY, Value.SORT_BY_NAME);
                bundle_sort.putString(Param.SORT_ORDER, Value.SORT_ORDER_DESCENDING);
                sort = SORT_NAME_DESC;
            } else if (id == R.id.item_date_modified_asc_file) {
                bundle_sort.putString(Param.SORT_BY, Value.SORT_BY_DATE_MODIFIED);
                bundle_sort.putString(Param.SORT_ORDER, Value.SORT_ORDER_ASCENDING);
                sort = SORT_DATE_ASC;
            } else if (id == R.id.item_date_modified_desc_file) {
                bundle_sort.putString(Param.SORT_BY, Value.SORT_BY_DATE_MODIFIED);
                bundle_sort.putString(Param.SORT_ORDER, Value.SORT_ORDER_DESCENDING);
                sort = SORT_DATE_DESC;
            } else {
                bundle_sort.putString(Param.SORT_BY, Value.SORT_BY_NAME);
                bundle_sort.putString(Param.SORT_ORDER, Value.SORT_ORDER_ASCENDING);
                sort = SORT_NAME_ASC;
            }
            firebaseAnalytics.logEvent(Event.SORT, bundle_sort);
            defaultSharedPreferences.edit().putInt("sort_file", sort).apply();
            updatePath();
            return true;
        });
        cardView_file_sort.setOnClickListener((v) -> sortPopup.show());

        // This covers only the preference's value at creation; later changes are handled in
        // onSharedPreferenceChanged.
        if (defaultSharedPreferences.getBoolean("sendOnScroll", false))
            recyclerView_files.addOnScrollListener(scrollListener);

        // Both preference files report to the same callback, so a "send" or "sendOnScroll" change
        // in either one is handled there.
        activity.getSharedPreferences("notifier", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        defaultSharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // 0 is PackageManager.PERMISSION_GRANTED. Set before the first listing, which stops it.
        if (activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            refreshLayout_files.setRefreshing(true);
        // Reads the current storage state, which ends in refreshFiles and the first listing.
        startWatchingExternalStorage();
        return root;
    }

    /**
     * An empty path becomes the storage root when storage is available, otherwise "/".
     */
    public void refreshFiles() {
        if (path.isEmpty()) {
            if (mExternalStorageAvailable) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                path = "/";
            }
        }
        updatePath();
    }

    void updatePath() {
        // Returns early before onCreateView has found the views.
        if (linearLayout_path == null) {
            return;
        }
        linearLayout_path.removeAllViews();
        linearLayout_path.setVisibility(View.VISIBLE);
        editText_path.setVisibility(View.GONE);

        // Clears the previous directory's entries at once, so they are not shown while the new
        // listing runs.
        files.clear();
        fileAdapter.notifyDataSetChanged();
        // A relative typed path is resolved against the process's current directory; path is then
        // normalised to that absolute form.
        currentFile = new File(path).getAbsoluteFile();
        path = currentFile.getAbsolutePath();
        editText_path.setText(path);
        // The leading "/" is dropped for the split so it gives no empty first element. Example:
        // "/storage/emulated/0" gives nodes storage, emulated and 0, and the second node's tag is
        // "/storage/emulated". For "/" the single node has empty text and tag "/".
        String[] nodes = path.substring(1).split("/");
        // i is the one-based count of nodes placed so far, so the inner loop joins the first i
        // nodes into that node's path.
        int i = 0;
        TextView slash;
        TextView node;
        StringBuilder nodePath;
        for (String nodeName : nodes) {
            i++;
            slash = (TextView) LayoutInflater.from(activity).inflate(R.layout.path_slash, linearLayout_path, false);
            linearLayout_path.addView(slash);
            node = (TextView) LayoutInflater.from(activity).inflate(R.layout.path_node, linearLayout_path, false);
            node.setText(nodeName);
            nodePath = new StringBuilder();
            for (int j = 0; j < i; j++) {
                nodePath.append("/").append(nodes[j]);
            }

            node.setTag(nodePath.toString());  //save whole path to tag
            node.setOnClickListener(nodeListener);
            node.setOnLongClickListener(showPathEditTextListener);
            linearLayout_path.addView(node);
        }

        // Posted so the scroll runs after the new nodes are laid out; scrolling to the right edge
        // keeps the deepest node visible.
        horizontalScrollView.post(() -> horizontalScrollView.scrollTo(linearLayout_path.getRight(), 0));
        // A missing, unreadable or non-directory path leaves the list empty and only stops the
        // refresh spinner.
        if (currentFile.isDirectory() && currentFile.canRead()) {
            // Listing and sorting run off the UI thread; the comparator is chosen with the sort
            // value current when the task runs.
            AsyncTask.execute(() -> {
                File[] listedFiles = currentFile.listFiles();
                ArrayList<AFile> destDirs = new ArrayList<>();
                ArrayList<AFile> destFiles = new ArrayList<>();
                // listFiles returns null when the directory cannot be read, and that case is
                // treated like an empty directory.
                if (listedFiles != null && listedFiles.length > 0)
                    for (File file : listedFiles) {
                        file = file.getAbsoluteFile();
                        // Entries that are neither a directory nor a regular file are left out.
                        if (file.isDirectory()) {
                            destDirs.add(new AFile(file));
                        } else if (file.isFile()) {
                            destFiles.add(new AFile(file));
                        }
                    }

                // Directories always come before files, and each group is sorted by the same
                // comparator. For example, with date descending the newest folder comes first,
                // then the newest file after the last folder.
                Collections.sort(destDirs, comparators.get(sort));
                Collections.sort(destFiles, comparators.get(sort));
                // The UI thread replaces the list's contents with the sorted result and stops the
                // spinner.
                activity.runOnUiThread(() -> {
                    files.clear();
                    files.addAll(destDirs);
                    files.addAll(destFiles);
                    fileAdapter.notifyDataSetChanged();
                    refreshLayout_files.setRefreshing(false);
                });
            });
        } else {
            refreshLayout_files.setRefreshing(false);
        }
    }

    private void sendFiles() {
        // The selection is captured before the selection is cleared below; the captured set is
        // what the background send receives.
        Set<AFile> selectedFiles = (Set<AFile>) fileAdapter.getSelectedFiles().clone();
        Set<View> selectedViews = fileAdapter.getSelectedViews();
        // The throw animation plays only while the view pager shows the page at index 3.
        boolean throwAnim = activity.getViewPager().getCurrentItem() == 3;
        for (View selectedView : selectedViews) {
            fileAdapter.setNotSelected(selectedView);

            //throw to other device
            if (throwAnim) {
                int[] viewLoc = new int[2];
                View ivThrow = selectedView.findViewById(R.id.imageView_file_throw);
                ivThrow.getLocationOnScreen(viewLoc);

                // The icon moves from its screen position to the activity's bottom navigation
                // point; an icon at (100, 800) with the point at (540, 1900) moves by (440, 1100).
                float toX = activity.bottomNavX - viewLoc[0];
                float toY = activity.bottomNavY - viewLoc[1];

                TranslateAnimation anim = new TranslateAnimation(0, toX, 0, toY);
                anim.setInterpolator(interpolator);
                anim.setRepeatMode(0);
                anim.setDuration(Const.THROW_ANIMATION_DURATION);
                // With fillAfter false the icon returns to its place when the animation ends.
                anim.setFillAfter(false);
                ivThrow.startAnimation(anim);
            }
        }
        // Each view was unselected in the loop above, so the view set is emptied to match.
        selectedViews.clear();

        fileAdapter.clearSelectedFiles();
        // Highlighted views are hidden once the selection is cleared.
        for (View v : fileAdapter.getHighlightedViews()) {
            v.setVisibility(View.GONE);
        }
        // The socket send runs on a background thread so it does not block the UI.
        AsyncTask.execute(() -> activity.getSocketService().sendFiles(selectedFiles));
    }

    /**
     * Returns false when nothing has been listed yet or the listing is at rootDir, leaving the
     * back press to the caller; otherwise moves up one level and consumes it.
     */
    public boolean onBackPressed() {
        if (currentFile == null) return false;
        if (currentFile.getAbsolutePath().equals(rootDir)) return false;
        goBack();
        return true;
    }

    /**
     * Does nothing at the filesystem root, where getParentFile returns null.
     */
    public void goBack() {
        if (currentFile == null) return;
        File parentFile = currentFile.getParentFile();
        if (parentFile == null) return;
        path = parentFile.getAbsolutePath();
        updatePath();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, @NonNull String key) {
        // Keys other than these two are ignored.
        switch (key) {
            case "send":
                sendFiles();
                break;
            case "sendOnScroll":
                // The new value is read from whichever preference file reported the change.
                if (prefs.getBoolean(key, false)) {
                    recyclerView_files.addOnScrollListener(scrollListener);
                } else {
                    recyclerView_files.removeOnScrollListener(scrollListener);
                }
                break;
        }
    }

    /**
     * Mounted means readable and writable, mounted read-only means readable only, and any other
     * state means neither. The refresh that follows uses availability only when path is empty.
     */
    void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        refreshFiles();
    }

    void startWatchingExternalStorage() {
        mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateExternalStorageState();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file URI, and a filter with no data scheme would not match
        // them.
        filter.addDataScheme("file");
        // Registered here and unregistered in onDestroyView.
        activity.registerReceiver(mExternalStorageReceiver, filter);
        // The state is read once here because the receiver only fires when the state changes.
        updateExternalStorageState();
    }

    void stopWatchingExternalStorage() {
        activity.unregisterReceiver(mExternalStorageReceiver);
    }

    /**
     * Undoes the receiver and both preference listeners registered in onCreateView.
     */
    @Override
    public void onDestroyView() {
        stopWatchingExternalStorage();
        activity.getSharedPreferences("notifier", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        defaultSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    /**
     * Number of selected files, or 0 before the adapter exists.
     */
    public int getFilesCount() {
        if (fileAdapter != null && fileAdapter.getSelectedFiles() != null) {
            return fileAdapter.getSelectedFiles().size();
        }
        return 0;
    }
}
