/*
 * Shows the files queued for sharing in a RecyclerView and lets the user drop one before it is
 * sent. The adapter reads directly from the list the activity returned from getSharedFiles when
 * the adapter was built. A row's delete button removes its file from that list and the file's URI
 * from the activity's shared-URI map, keyed by the file's UUID. It then calls the activity's
 * onBadgesChanged.
 */
package in.beldenex.swifttransfer.activities.ui.sharedfile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.entities.FileInfo;
import in.beldenex.swifttransfer.utils.PathUtil;

import java.util.ArrayList;

public class SharedFileAdapter extends RecyclerView.Adapter<SharedFileAdapter.SharedFileHolder> {
    private final MainActivity activity;
    /**
     * Taken once at construction and never reassigned, so the item count and binding follow
     * whatever that list holds at the time RecyclerView asks.
     */
    private final ArrayList<FileInfo> sharedFiles;

    public SharedFileAdapter(MainActivity activity) {
        this.activity = activity;
        sharedFiles = activity.getSharedFiles();
    }

    @NonNull
    @Override
    public SharedFileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_shared_file, parent, false);
        return new SharedFileHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SharedFileHolder holder, int position) {
        holder.setSharedFile(sharedFiles.get(position));
    }

    @Override
    public int getItemCount() {
        return sharedFiles.size();
    }

    public class SharedFileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView imageView;
        private final TextView name;
        private final TextView size;
        /**
         * The file last bound to this row; holders are recycled, so it is replaced on every bind
         * and onClick removes whatever file the row currently shows.
         */
        FileInfo sharedFile;

        public SharedFileHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView_shared_file);
            name = itemView.findViewById(R.id.textView_shared_file_name);
            size = itemView.findViewById(R.id.textView_shared_file_size);
            View delete = itemView.findViewById(R.id.fab_delete);
            delete.setOnClickListener(this);
            TooltipCompat.setTooltipText(delete, activity.getString(R.string.delete));
        }

        public void setSharedFile(FileInfo sharedFile) {
            this.sharedFile = sharedFile;
            // Falls back to the generic file drawable when there is no icon or it reports
            // unavailable, so a recycled row never keeps the previous file's image.
            if (sharedFile.getIcon() != null && sharedFile.getIcon().isAvailable()) {
                imageView.setImageDrawable(sharedFile.getIcon().getDrawable(activity));
            } else {
                imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_insert_drive_file_primary_24));
            }
            // Name and extension are joined with no separator added here.
            name.setText(sharedFile.getName() + sharedFile.getExtension());
            size.setText(PathUtil.bytesToReadable(sharedFile.getLength()));
        }

        @Override
        public void onClick(View view) {
            // Removes the bound file from the queue and its URI from the map by UUID, so a later
            // send finds neither; no notify call is made on the adapter here.
            sharedFiles.remove(sharedFile);
            activity.getSharedUris().remove(sharedFile.getUuid());
            activity.onBadgesChanged();
        }
    }
}
