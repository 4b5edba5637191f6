/*
 * Shows the share queue with a back button and sends the whole queue at once. Sending takes a
 * snapshot of the activity's list and empties it. It refreshes the adapter and badges on the
 * calling thread, then runs the network send on a background task with the snapshot, so the rows
 * vanish before any transfer starts.
 */
package in.beldenex.swifttransfer.activities.ui.sharedfile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.entities.FileInfo;

import java.util.ArrayList;

public class SharedFilesFragment extends Fragment {
    private MainActivity activity;
    private SharedFileAdapter adapter;

    /**
     * Null until onCreateView has run with an attached activity.
     */
    public SharedFileAdapter getAdapter() {
        return adapter;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shared_files, container, false);

        activity = (MainActivity) getActivity();
        // With no attached activity no adapter is created, so getAdapter keeps returning null and
        // the view stays empty.
        if (activity == null) return view;

        adapter = new SharedFileAdapter(activity);

        ImageButton close = view.findViewById(R.id.fab_close);
        TooltipCompat.setTooltipText(close, getString(R.string.back));
        close.setOnClickListener(v -> activity.removeSharedFilesFragment());

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView_shared_files);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        return view;
    }


    public void sendSharedFiles(MainActivity activity) {
        // clone is shallow: the snapshot shares FileInfo objects with the old list but is
        // unaffected by the clear below, which the adapter sees at once because it reads the
        // activity's list.
        ArrayList<FileInfo> fileInfos = (ArrayList<FileInfo>) activity.getSharedFiles().clone();
        activity.getSharedFiles().clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        activity.onBadgesChanged();
        // AsyncTask.execute runs the work on a background executor, keeping the socket writes of
        // the send off the UI thread.
        AsyncTask.execute(() -> activity.getSocketService().sendSharedFiles(fileInfos));
    }
}
