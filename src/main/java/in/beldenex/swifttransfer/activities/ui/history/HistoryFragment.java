/*
 * Shows the transfer history in a RecyclerView whose adapter shares the historyItems list.
 * refreshHistory clears the list, trims the table to Const.NUMBER_HISTORY rows on the first load,
 * reads every row newest first off the main thread and appends the rows on the UI thread.
 * addHistoryItem writes one row and puts it at the top. A single-thread scheduler shows the static
 * speed counter once a second, and onActivityResult opens the installer for appFile when the
 * install-permission request returns.
 */
package in.beldenex.swifttransfer.activities.ui.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import in.beldenex.swifttransfer.Const;
import in.beldenex.swifttransfer.Const.Event;
import in.beldenex.swifttransfer.Const.Param;
import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HistoryFragment extends Fragment {

    /**
     * tick reads and zeroes this each second, so whatever is added between ticks is shown as the
     * rate for that second.
     */
    public static int speed = 0;
    /**
     * Shared with the adapter and kept newest first: getAll sorts by time descending and
     * addHistoryItem inserts at index 0.
     */
    private final ArrayList<HistoryItem> historyItems = new ArrayList<>();
    private HistoryDao historyDao;
    private HistoryItemsAdapter historyItemsAdapter;
    private MainActivity activity;
    private TextView textView_speed;
    private AlertDialog alertDialog;
    /**
     * Limits trimming to the first load of this fragment instance; a recreated view of the same
     * fragment does not trim again.
     */
    boolean firstRefresh = true;
    ScheduledExecutorService scheduledExecutorService;
    File appFile;
    /**
     * The count is copied to a local before zeroing so the posted update shows the second just
     * ended. Integer division by 1024 makes 3,000 bytes show 2 and anything under 1,024 show 0.
     */
    private final Runnable tick = ()->{
        int bytesLastSecond = speed;
        speed=0;
        activity.runOnUiThread(()->textView_speed.setText(String.valueOf(bytesLastSecond/(1024))));
    };

    public HistoryItemsAdapter getHistoryItemsAdapter(){
        return historyItemsAdapter;
    }

    /**
     * The adapter exists only after onCreateView, so calls made earlier do nothing.
     */
    public void notifyDataSetChanged(){
        if (historyItemsAdapter != null) {
            historyItemsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_history, container, false);

        activity = (MainActivity) getActivity();
        // Without a MainActivity the bare layout is returned and historyDao, the adapter and the
        // ticker stay unset, which the null checks elsewhere allow for.
        if (activity == null) return view;

        historyDao = activity.getHistoryDatabase().historyDao();

        alertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.delete_history)
                .setMessage(R.string._clear_history_explanation)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    historyItemsAdapter.clear();
                    alertDialog.dismiss();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                .create();

        view.findViewById(R.id.fab_history).setOnClickListener(v->{
            alertDialog.show();
        });

        textView_speed = view.findViewById(R.id.textView_speed);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView_history);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        historyItemsAdapter = new HistoryItemsAdapter(activity, historyItems, historyDao, this);
        recyclerView.setAdapter(historyItemsAdapter);

        // With fixed delay, the first tick runs after 1000 ms and each later tick runs 1000 ms
        // after the previous one finishes.
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

        scheduledExecutorService.scheduleWithFixedDelay(tick,1000, 1000, TimeUnit.MILLISECONDS);

        refreshHistory();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A ticker left running would keep zeroing speed, so the next view's readout shows less.
        if (scheduledExecutorService != null) scheduledExecutorService.shutdown();
    }

    private void refreshHistory(){
        // The list is emptied on the UI thread before the background load, so reloading does not
        // duplicate rows.
        historyItems.clear();
        notifyDataSetChanged();

        AsyncTask.execute(() -> {

            if (firstRefresh) {
                // Trimming runs before getAll, so the loaded list holds at most NUMBER_HISTORY
                // rows.
                historyDao.deleteExceptLast(Const.NUMBER_HISTORY);
                firstRefresh = false;
            }

            final List<HistoryItem> items = historyDao.getAll();
            for (HistoryItem item: items) {
                // Rows read back from the database are marked deletable only in memory; the flag
                // is not written back.
                item.deletable = true;
            }

            activity.runOnUiThread(()->{
                historyItems.addAll(items);
                notifyDataSetChanged();
            });
        });
    }

    /**
     * The insert runs on whichever thread calls this, while the list change is posted to the UI
     * thread. If onCreateView never got past its activity check, neither step happens.
     */
    public void addHistoryItem(HistoryItem historyItem){
        if (historyDao != null) historyDao.insert(historyItem);

        if (activity != null) {
            activity.runOnUiThread(() -> {
                historyItems.add(0, historyItem);

                if (historyItemsAdapter != null)
                    historyItemsAdapter.notifyDataSetChanged();
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode!=Const.REQUEST_CODE_INSTALL || activity == null) return;

        Bundle bundle = new Bundle();
        // On success the APK is shared through the app's FileProvider, and
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read that content Uri. Denial or a
        // missing appFile logs the refusal and shows a toast.
        if (resultCode == Activity.RESULT_OK && appFile != null) {
            if (activity != null) {
                bundle.putBoolean(Param.APP_INSTALL_ALLOWED, true);
                FirebaseAnalytics.getInstance(activity).logEvent(Event.INSTALL_PERMISSION_RESULT, bundle);
            }
            Intent installAppIntent = new Intent(Intent.ACTION_VIEW);
            installAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installAppIntent.setDataAndType(
                    FileProvider.getUriForFile(activity,
                            "in.beldenex.swifttransfer.fileprovider",
                            appFile),
                    "application/vnd.android.package-archive");
            startActivity(installAppIntent);
        } else {
            if (activity != null) {
                bundle.putBoolean(Param.APP_INSTALL_ALLOWED, false);
                FirebaseAnalytics.getInstance(activity).logEvent(Event.INSTALL_PERMISSION_RESULT, bundle);
            }
            Toast.makeText(activity, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
        }
    }
}
