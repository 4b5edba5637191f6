/*
 * Binds transfer history entries to list rows and keeps each row, the in-memory list and the
 * history store in step. Progress and name updates can arrive from any thread. They move onto the
 * UI thread, find the entry by id, change it and redraw that row, then write the same change to
 * HistoryDao on a background task. Each row holder keeps the entry it last showed. A tap on a
 * finished download builds a file path from the entry's type and name and asks another app to open
 * it through the FileProvider.
 */
package in.beldenex.swifttransfer.activities.ui.history;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import in.beldenex.swifttransfer.Const;
import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class HistoryItemsAdapter extends RecyclerView.Adapter<HistoryItemsAdapter.HistoryItemHolder> {

    /**
     * Held by reference, not copied, so the caller and this adapter share the same list, and
     * clear() empties it for both.
     */
    private final ArrayList<HistoryItem> historyItems;
    private final HistoryDao historyDao;
    private final MainActivity activity;
    private final HistoryFragment historyFragment;

    HistoryItemsAdapter(MainActivity activity,
                        ArrayList<HistoryItem> historyItems,
                        HistoryDao historyDao,
                        HistoryFragment historyFragment) {
        this.activity = activity;
        this.historyItems = historyItems;
        this.historyDao = historyDao;
        this.historyFragment = historyFragment;
    }

    @Override
    public HistoryItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
        return new HistoryItemHolder(view, activity, historyFragment);
    }

    @Override
    public void onBindViewHolder(HistoryItemHolder holder, int position) {
        HistoryItem historyItem = historyItems.get(position);
        holder.setHistoryItem(historyItem);
        holder.sender.setText(historyItem.remoteDeviceName);
        holder.name.setText(historyItem.name);
        // The icon is optional. When it is missing or unavailable the view is reset to nothing, so
        // a recycled row never keeps the previous entry's icon.
        if (historyItem.icon != null && historyItem.icon.isAvailable()) {
            holder.icon.setImageDrawable(historyItem.icon.getDrawable(activity));
        } else {
            holder.icon.setImageDrawable(null);
        }
        if (historyItem.upload) {
            holder.uploadOrDownload.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_arrow_upward_24));
        } else {
            holder.uploadOrDownload.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_arrow_downward_24));
        }
        // A time of 0 means unknown, and then the date view is left empty.
        if (historyItem.time != 0)
            holder.date.setText(DateFormat.getDateFormat(activity).format(new Date(historyItem.time)));
        else holder.date.setText("");
        // A finished transfer (progress exactly 100) gets the solid primary-colour bar, and any
        // other value gets the standard horizontal bar. Both branches set a drawable because
        // holders are reused between entries.
        if (historyItem.progress == 100)
            holder.progress.setProgressDrawable(holder.progressSuccess);
        else
            holder.progress.setProgressDrawable(holder.progressDrawable);
        holder.progress.setProgress(historyItem.progress);
        // The percent sign is passed in as a format argument rather than written in the string
        // resource.
        holder.progressText.setText(activity.getString(R.string._progress, historyItem.progress, "%"));
        holder.length.setText(historyItem.length);
    }

    @Override
    public int getItemCount() {
        return historyItems.size();
    }

    /**
     * Can be called from any thread because the work is posted to the UI thread. Example:
     * setProgress("a", 100) finds the entry whose id is "a", sets progress to 100 and deletable to
     * true, redraws that row with the success bar, then stores 100 through the DAO.
     */
    public void setProgress(String id, int progress) {
        activity.runOnUiThread(() -> {
            // A throwaway item holding only the id is enough for indexOf, because HistoryItem
            // equality compares the id alone.
            int index = historyItems.indexOf(new HistoryItem(id));
            // Unknown ids are dropped here, before the database write, so an entry that is not in
            // the list is not updated in storage either.
            if (index == -1)
                return;
            HistoryItem historyItem = historyItems.get(index);
            historyItem.progress = progress;
            if (progress == 100) historyItem.deletable = true;
            notifyItemChanged(index);
            // The database write runs on AsyncTask's background executor after the in-memory
            // change, which keeps disk work off the UI thread.
            AsyncTask.execute(() -> historyDao.setProgress(id, progress));
        });
    }

    /**
     * Follows the same lookup, update, notify and persist steps as setProgress, but for the
     * display name.
     */
    public void setName(String id, String name) {
        activity.runOnUiThread(() -> {
            int index = historyItems.indexOf(new HistoryItem(id));
            if (index == -1)
                return;
            historyItems.get(index).name = name;
            notifyItemChanged(index);
            AsyncTask.execute(() -> historyDao.setName(id, name));
        });
    }

    /**
     * Unlike the setters this does not post to the UI thread, so it must be called on it. The list
     * empties at once while the delete-all runs in the background.
     */
    public void clear() {
        historyItems.clear();
        notifyDataSetChanged();
        AsyncTask.execute(historyDao::deleteAll);
    }

    /**
     * Caches the row's child views and two progress drawables, and holds the entry last bound so
     * the click handler can act on it.
     */
    public static class HistoryItemHolder extends RecyclerView.ViewHolder {
        final TextView sender;
        final ImageView icon;
        final TextView name;
        final TextView date;
        final ImageView uploadOrDownload;
        final ProgressBar progress;
        final TextView progressText;
        final TextView length;
        final Drawable progressDrawable;
        final Drawable progressSuccess;
        final View view;
        /**
         * Set by setHistoryItem from onBindViewHolder. It is null until the first bind, which the
         * click handler checks for.
         */
        HistoryItem historyItem;

        public HistoryItemHolder(View itemView, MainActivity activity, HistoryFragment historyFragment) {
            super(itemView);
            view = itemView;
            sender = itemView.findViewById(R.id.textView_history_item_sender_name);
            date = itemView.findViewById(R.id.textView_history_item_date);
            icon = itemView.findViewById(R.id.imageView_history_item);
            name = itemView.findViewById(R.id.textView_history_item_name);
            uploadOrDownload = itemView.findViewById(R.id.imageView_history_item_upload_or_download);
            progress = itemView.findViewById(R.id.progressBar_history_item);
            progressText = itemView.findViewById(R.id.textView_history_item_progress);
            length = itemView.findViewById(R.id.textView_history_item_length);
            progressDrawable = ContextCompat.getDrawable(activity, android.R.drawable.progress_horizontal);
            // Context.getColor exists from API 23, and older versions use the Resources lookup
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                progressSuccess = new ColorDrawable(activity.getColor(R.color.colorPrimary));
            else progressSuccess = new ColorDrawable(activity.getResources().getColor(R.color.colorPrimary));
            itemView.setOnClickListener((v) -> {
                // Only completed downloads open. Taps on uploads, unfinished transfers or a row
                // not yet bound do nothing.
                if (historyItem == null || historyItem.progress != 100 || historyItem.upload) return;
                // Received files are looked up under a folder named after the app at the root of
                // external storage. If that folder is missing, no file is tried.
                File swiftTransferFolder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
                if (!swiftTransferFolder.isDirectory()) return;

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The read-grant flag lets the receiving app read the content URI built below, and
                // the task flags start that app outside this activity's task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                String mime;
                File file;
                // Each type maps to a subfolder named by a string resource plus the entry name.
                // For example, an image named photo.jpg resolves to the app folder, then the image
                // string, then photo.jpg. A missing file shows a toast and stops.
                switch (historyItem.type) {
                    case Const.TYPE_APP: // app
                        file = new File(swiftTransferFolder, activity.getString(R.string.app) + "/" + historyItem.name);
                        if (!file.exists()) {
                            Toast.makeText(activity, R.string.file_not_found, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mime = "application/vnd.android.package-archive";
                        // From Android O, installing a package needs the unknown-sources
                        // permission for this app. When it is not granted, the file is kept on the
                        // fragment and the settings screen is opened with REQUEST_CODE_INSTALL
                        // instead of launching the installer now.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                                historyFragment.appFile = file;
                                historyFragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                        .setData(Uri.parse(String.format("package:%s", activity.getPackageName()))), Const.REQUEST_CODE_INSTALL);
                                return;
                            }
                        }
                        break;
                    case Const.TYPE_IMAGE: // image
                        file = new File(swiftTransferFolder, activity.getString(R.string.image) + "/" + historyItem.name);
                        if (!file.exists()) {
                            Toast.makeText(activity, R.string.file_not_found, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mime = "image/*";
                        break;
                    case Const.TYPE_VIDEO: // video
                        file = new File(swiftTransferFolder, activity.getString(R.string.video) + "/" + historyItem.name);
                        if (!file.exists()) {
                            Toast.makeText(activity, R.string.file_not_found, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mime = "video/*";
                        break;
                    case Const.TYPE_MUSIC: // music
                        file = new File(swiftTransferFolder, activity.getString(R.string.music) + "/" + historyItem.name);
                        if (!file.exists()) {
                            Toast.makeText(activity, R.string.file_not_found, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mime = "audio/*";
                        break;
                    // A folder transfer has no single file to open.
                    case Const.TYPE_DIR: // no file to open
                        return;
                    default:
                        file = new File(swiftTransferFolder, activity.getString(R.string.other) + "/" + historyItem.name);
                        if (!file.exists()) {
                            Toast.makeText(activity, R.string.file_not_found, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // An empty type marks the fallback case. Below, only the URI is then set,
                        // and the handling app works out the type.
                        mime = "";
                        break;
                }
                // The authority string must match a FileProvider configured for this package, or
                // getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(activity,
                        "in.beldenex.swifttransfer.fileprovider",
                        file);
                if (!mime.equals("")) intent.setDataAndType(uri, mime);
                else intent.setData(uri);

                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    intent.setDataAndType(uri, "*/*");
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException ignore) {
                        Toast.makeText(activity, R.string._error_no_app, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        public void setHistoryItem(HistoryItem historyItem) {
            this.historyItem = historyItem;
        }
    }
}
