/*
 * Binds a list of AFile entries to RecyclerView rows, in either a list or a grid layout, and
 * tracks the files the user has picked. Tapping a directory tells the fragment to move into it.
 * Tapping a file adds it to or removes it from the selection and sets the activity's navigation
 * badge to the new count. Long-press, or the separate view button in list rows, opens a file in
 * another app through a FileProvider URI, or toggles selection for a directory. Holders read and
 * write the adapter's three sets directly, so each bind rebuilds a row's check icon and highlight
 * from selectedFiles.
 */
package in.beldenex.swifttransfer.activities.ui.file;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.utils.PathUtil;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * One layout type applies to every row at a time, held in currentViewType and reported for every
 * position.
 */
class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileHolder> {
    public static final int TYPE_LIST = 0;
    public static final int TYPE_GRID = 1;
    private final MainActivity activity;
    /**
     * Stored as passed and read directly by getItemCount and onBindViewHolder.
     */
    private final ArrayList<AFile> files;
    private final FileFragment fragment;
    /**
     * Root views of rows that currently show a selected file; setFile adds or removes its view on
     * every bind so the set follows recycled views.
     */
    private final HashSet<View> selectedViews = new HashSet<>();
    /**
     * Highlight overlays currently shown, either because the row's folder contains a selected file
     * or because the row itself was highlighted.
     */
    private final HashSet<View> highlightedViews = new HashSet<>();
    /**
     * The selection itself, independent of which views exist; its size is the number put on the
     * badge.
     */
    private final HashSet<AFile> selectedFiles = new HashSet<>();
    private final Drawable drawableFolder;
    private final Drawable drawableFile;
    private final Drawable drawableUnchecked;
    private final Drawable drawableChecked;
    private int currentViewType = TYPE_LIST;

    public HashSet<View> getSelectedViews() {
        return selectedViews;
    }


    FileAdapter(MainActivity activity, FileFragment fragment, ArrayList<AFile> objects) {
        this.activity = activity;
        files = objects;
        this.fragment = fragment;
        drawableFolder = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_folder_accent_24);
        drawableFile = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_insert_drive_file_primary_24);
        drawableUnchecked = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_radio_button_unchecked_accent_24);
        drawableChecked = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_check_circle_outline_24);
    }

    public HashSet<View> getHighlightedViews() {
        return highlightedViews;
    }

    public HashSet<AFile> getSelectedFiles() {
        return selectedFiles;
    }

    /**
     * Accepts only TYPE_LIST or TYPE_GRID. Rows change layout only when RecyclerView next asks
     * getItemViewType and creates holders for the new type.
     */
    public void setCurrentViewType(int currentViewType) {
        if (currentViewType == TYPE_LIST || currentViewType == TYPE_GRID) {
            this.currentViewType = currentViewType;
        } else {
            throw new IllegalArgumentException("Unknown layout type");
        }
    }

    public int getCurrentViewType() {
        return currentViewType;
    }

    @Override
    public int getItemViewType(int position) {
        return currentViewType;
    }

    @NonNull
    @Override
    public FileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int res;
        if (viewType == TYPE_GRID) {
            res = R.layout.item_file_grid;
        } else {
            res = R.layout.item_file;
        }
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(res, parent, false);
        return new FileHolder(v, this, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull FileHolder holder, int position) {
        holder.setFile(files.get(position));
    }

    /**
     * Resets only the visuals of a row: check icon and highlight. The caller must update
     * selectedFiles and selectedViews separately.
     */
    void setNotSelected(@NonNull View rootView) {
        ((ImageView) rootView.findViewById(R.id.imageView_check_file)).setImageDrawable(drawableUnchecked);
        rootView.findViewById(R.id.highlight_file).setVisibility(View.GONE);
    }


    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * Empties the file set and zeroes the badge, but leaves check icons and the view sets alone
     * until rows rebind or are reset, for example with setNotSelected.
     */
    public void clearSelectedFiles() {
        selectedFiles.clear();
        activity.setBadge(R.id.navigation_file, 0);
    }

    /**
     * Caches a row's child views; the layout type is fixed when the holder is created and decides
     * which views get listeners.
     */
    static class FileHolder extends RecyclerView.ViewHolder {

        final View view;
        final View clickable;
        final View viewable;
        final ImageView image;
        final ImageView image_throw;
        final TextView name;
        final TextView size;
        final ImageView check;
        final FileAdapter adapter;
        final View highlight;
        private final int type;
        private AFile file;

        public FileHolder(@NonNull View itemView, FileAdapter adapter, int type) {
            super(itemView);
            this.view = itemView;
            clickable = itemView.findViewById(R.id.clickable_file);
            viewable = itemView.findViewById(R.id.viewable_file);
            image = itemView.findViewById(R.id.imageView_file);
            image_throw = itemView.findViewById(R.id.imageView_file_throw);
            name = itemView.findViewById(R.id.textView_file_name);
            size = itemView.findViewById(R.id.textView_file_size);
            check = itemView.findViewById(R.id.imageView_check_file);
            highlight = itemView.findViewById(R.id.highlight_file);
            this.adapter = adapter;
            this.type = type;

            // List rows split the row into a click area that selects or navigates and a view
            // button that opens the file; grid items use the whole item for both gestures.
            if (type == TYPE_LIST) {
                clickable.setOnClickListener(v -> onClick());
                clickable.setOnLongClickListener(v -> {
                    onViewClick();
                    return true;
                });
                viewable.setOnClickListener(v -> onViewClick());
            } else if (type == TYPE_GRID) {
                this.itemView.setOnClickListener(v -> onClick());
                this.itemView.setOnLongClickListener(v -> {
                    onViewClick();
                    return true;
                });
            }
        }

        /**
         * Called on every bind, so each visual state is set explicitly to overwrite whatever the
         * recycled view showed for a previous file.
         */
        public void setFile(AFile file) {
            this.file = file;
            name.setText(file.getFile().getName());
            // Drop this overlay from the set first; a recycled view may have been highlighted for
            // another entry.
            adapter.highlightedViews.remove(highlight);
            highlight.setVisibility(View.GONE);
            boolean is_selected = adapter.selectedFiles.contains(file);
            setSelected(is_selected);

            if (is_selected) {
                adapter.selectedViews.add(view);
            } else {
                adapter.selectedViews.remove(view);
            }


            if (file.getFile().isDirectory()) {
                image.setImageDrawable(adapter.drawableFolder);
                image_throw.setImageDrawable(adapter.drawableFolder);

                // Highlight the folder if any selected file lies below it
                boolean is_child_of_selected = false;
                String currentPath = file.getFile().getAbsolutePath();
                int currentPath_length = currentPath.length();
                for (AFile selectedFile : adapter.selectedFiles) {
                    String selectedPath = selectedFile.getFile().getAbsolutePath();
                    if (selectedPath.equals(currentPath)) {
                        continue;
                    }
                    // A path no longer than the folder's cannot lie below it, so it is skipped
                    // before building the prefix string.
                    if (selectedPath.length() <= currentPath_length) {
                        continue;
                    }
                    // A selected path counts as lying below this folder when it starts with the
                    // folder's path and "/", e.g. folder "/sdcard/Music" and selected
                    // "/sdcard/Music/a.mp3", but not "/sdcard/Music2/a.mp3".
                    if (selectedPath.startsWith(currentPath + "/")) {
                        is_child_of_selected = true;
                        break;
                    }
                }
                if (is_child_of_selected) {
                    highlight.setVisibility(View.VISIBLE);
                    adapter.highlightedViews.add(highlight);
                }

                // Only list rows show a size. Folders get empty text so a recycled row does not
                // keep a previous file's size.
                if (type == TYPE_LIST) {
                    size.setText("");
                }
            } else if (file.getFile().isFile()) {
                image.setImageDrawable(adapter.drawableFile);
                image_throw.setImageDrawable(adapter.drawableFile);
                if (type == TYPE_LIST) {
                    size.setText(PathUtil.bytesToReadable(file.getFile().length()));
                }
            }
        }

        /**
         * Entries that are neither a directory nor a regular file, such as one removed since
         * listing, do nothing on tap.
         */
        private void onClick() {
            if (file.getFile().isDirectory()) {
                onDirClick();
            } else if (file.getFile().isFile()) {
                onFileClick();
            }
        }

        /**
         * Toggles selection. It also serves directories when they are long-pressed via
         * onViewClick. With three files selected, adding a fourth sets the badge to 4.
         */
        private void onFileClick() {
            if (!adapter.selectedFiles.contains(file)) {
                adapter.selectedFiles.add(file);
                adapter.selectedViews.add(view);
                setSelected(true);
            } else {
                adapter.selectedViews.remove(view);
                adapter.selectedFiles.remove(file);
                setSelected(false);
            }

            adapter.activity.setBadge(R.id.navigation_file, adapter.selectedFiles.size());
        }

        /**
         * Navigation is handed to the fragment: the new absolute path is set, then updatePath is
         * called.
         */
        private void onDirClick() {
            adapter.fragment.setPath(file.getFile().getAbsolutePath());
            adapter.fragment.updatePath();
        }

        /**
         * Files open in an external viewer, while directories, which cannot be viewed, toggle
         * their selection instead.
         */
        private void onViewClick() {
            if (file.getFile().isFile()) {
                // The authority string has to match the provider declared for this app, or
                // FileProvider rejects the file.
                Uri fileUri = FileProvider.getUriForFile(adapter.activity, "in.beldenex.swifttransfer.fileprovider", file.getFile());
                Intent view_intent = new Intent(Intent.ACTION_VIEW);
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI.
                // NEW_TASK and MULTIPLE_TASK start it in a task of its own.
                view_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The wildcard MIME type leaves it to the system to find any app that accepts a
                // view of this URI.
                view_intent.setDataAndType(fileUri, "*/*");
                adapter.activity.startActivity(view_intent);
            } else if (file.getFile().isDirectory()) {
                onFileClick();
            }
        }

        /**
         * Sets the check icon and highlight from the flag, then, for directories, may show the
         * highlight again.
         */
        void setSelected(boolean is_selected) {
            check.setImageDrawable(is_selected ? adapter.drawableChecked : adapter.drawableUnchecked);
            highlight.setVisibility(is_selected ? View.VISIBLE : View.GONE);


            if (!is_selected) {
                adapter.highlightedViews.remove(highlight);
            }

            // A folder that is not selected itself still shows its highlight when a selected path
            // lies below it, so clearing its own selection does not hide that overlay.
            if (file.getFile().isDirectory()) {
                boolean is_child_of_selected = false;
                String currentPath = file.getFile().getAbsolutePath();
                int currentPath_length = currentPath.length();
                for (AFile selectedFile : adapter.selectedFiles) {
                    String selectedPath = selectedFile.getFile().getAbsolutePath();
                    if (selectedPath.equals(currentPath)) {
                        continue;
                    }
                    if (selectedPath.length() <= currentPath_length) {
                        continue;
                    }
                    // The trailing slash keeps a sibling with the same prefix, such as
                    // "/sdcard/Music2", from matching the folder "/sdcard/Music".
                    if (selectedPath.startsWith(currentPath + "/")) {
                        is_child_of_selected = true;
                        break;
                    }
                }
                if (is_child_of_selected) {
                    highlight.setVisibility(View.VISIBLE);
                    adapter.highlightedViews.add(highlight);
                }
            }
        }
    }
}
