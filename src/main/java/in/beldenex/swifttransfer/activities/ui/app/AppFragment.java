/*
 * Shows the device's installed apps in a grid, lets the user select some, and hands the selection
 * to the activity's socket service for sending. refreshApps scans the package manager on a
 * background thread, sorts by label and swaps the list into the adapter on the UI thread. Sending
 * can be triggered by a preference change on the key "send" or, when "sendOnScroll" is on, by any
 * scroll-state change of the grid. The selection lives in the adapter as adapter positions, and
 * sendApps reads it before clearing it. Preference listeners are registered in onCreateView and
 * removed in onDestroyView.
 */
package in.beldenex.swifttransfer.activities.ui.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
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
import java.util.Collections;
import java.util.Comparator;

public class AppFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Survives view recreation, so a refilled list is reused instead of rescanning; refreshApps
     * replaces the reference rather than filling it.
     */
    private ArrayList<App> apps = new ArrayList<>();
    private MainActivity activity;
    private AppsAdapter appsAdapter;
    private RecyclerView recyclerView_apps;
    private SwipeRefreshLayout refreshLayout_apps;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Analytics payload reused on every scroll event: the type is fixed once here, and the count
     * is overwritten each time.
     */
    private final Bundle bundle_scroll = new Bundle();

    public AppFragment(){
        bundle_scroll.putString(Param.TYPE, Value.LOG_TYPE_APP);
    }


    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_app, container, false);
        activity = (MainActivity) getActivity() ;
        // Without a host activity, the view is returned unwired: no adapter, listeners or scan.
        if(activity == null)
            return root;
        firebaseAnalytics =  FirebaseAnalytics.getInstance(activity);


        recyclerView_apps = root.findViewById(R.id.recyclerView_apps);

        refreshLayout_apps = root.findViewById(R.id.refreshLayout_apps);
        refreshLayout_apps.setOnRefreshListener(this::refreshApps);
        // The column count comes from the activity's width via LayoutUtil, so the grid adapts to
        // screen size.
        recyclerView_apps.setLayoutManager(new GridLayoutManager(activity, LayoutUtil.calculateNoOfColumns(activity)));
        recyclerView_apps.setHasFixedSize(true);
        appsAdapter = new AppsAdapter(activity,this, apps);
        recyclerView_apps.setAdapter(appsAdapter);

        // The scroll listener is attached only if the setting is on now; later toggles are handled
        // in onSharedPreferenceChanged.
        if(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("sendOnScroll",false)){
            recyclerView_apps.addOnScrollListener(scrollListener);
        }

        // Both this private "notifier" file and the default preferences feed the same callback, so
        // the key "send" works whichever file it is written to.
        activity.getSharedPreferences("notifier",Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);

        // Only the first creation scans; a recreated view shows the list kept from before.
        if(apps.size() == 0)
            refreshApps();

        PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.getSharedPreferences("notifier",Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
    }
    private void sendApps() {
        ArrayList<App> appsToSend = new ArrayList<>();
        AppsAdapter.AppsHolder holder;
        // The selection holds adapter positions, each turned back into its App; appsToSend is a
        // separate list, so the later clear does not empty it.
        for (Integer i : appsAdapter.getSelectedApps()) {
            appsToSend.add(appsAdapter.getApp(i));
            // Returns null for rows not currently laid out, so only on-screen rows get the visual
            // reset and the animation; off-screen rows pick up the cleared flag when rebound.
            holder = (AppsAdapter.AppsHolder) recyclerView_apps.findViewHolderForAdapterPosition(i);
            // Page 0 of the view pager is taken as the apps page; the throw animation plays only
            // while it is showing.
            boolean is_apps_page = activity.getViewPager().getCurrentItem() == 0;
            if (holder != null) {

                holder.setSelected(false);
                if(is_apps_page) {
                    int[] globalImageLocation = new int[2];
                    holder.imageView_app_throw.getLocationOnScreen(globalImageLocation);
                    // The deltas move the thumbnail from its screen position to the activity's
                    // bottom navigation point. For example, an image at (100, 400) and a target at
                    // (540, 1800) gives offsets of 440 and 1400 pixels.
                    TranslateAnimation animate = new TranslateAnimation(
                            0,
                            activity.bottomNavX - globalImageLocation[0],
                            0,
                            activity.bottomNavY - globalImageLocation[1]);
                    animate.setInterpolator(interpolator);
                    animate.setRepeatMode(0);
                    animate.setDuration(Const.THROW_ANIMATION_DURATION);
                    // With fill-after off, the image snaps back to its row when the animation
                    // ends.
                    animate.setFillAfter(false);
                    holder.imageView_app_throw.startAnimation(animate);
                }
            }
        }
        // Resets each selected App's flag, the selection list and the badge before the send
        // starts.
        appsAdapter.clearSelectedApps();
        // The transfer runs off the UI thread, because the sender reads APK files and writes to
        // sockets.
        AsyncTask.execute(() -> activity.getSocketService().sendApps(appsToSend));
    }

    private final RecyclerView.OnScrollListener scrollListener =new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if(firebaseAnalytics != null)
            {
                bundle_scroll.putInt(Param.COUNT,appsAdapter.getSelectedApps().size());
                firebaseAnalytics.logEvent(Event.SEND_ON_SCROLL,bundle_scroll);
            }
            // Any state change sends, including the transition to idle, so one fling can call this
            // more than once; a second call finds the selection already cleared.
            sendApps();
        }

    };

    private void refreshApps() {
        AsyncTask.execute(()-> {
            PackageManager pm = activity.getPackageManager();
            if (pm == null)
                return;
            // The spinner is turned on only after the package manager is confirmed present, so the
            // early return leaves it untouched.
            activity.runOnUiThread(()->refreshLayout_apps.setRefreshing(true));
            ArrayList<App> installedApps = new ArrayList<>();

            for (ApplicationInfo applicationInfo : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
                // Skip system apps and apps without a launcher entry unless all apps are requested
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1 || pm.getLaunchIntentForPackage(applicationInfo.packageName) == null)
                    if(!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("allApp",false))
                        continue;
                App app = new App(applicationInfo.packageName);
                CharSequence app_name = pm.getApplicationLabel(applicationInfo);
                // The package name is the fallback label if the package manager returns no label.
                app.name = applicationInfo.packageName;
                if(app_name != null)
                    app.name = app_name.toString();
                // The version defaults to empty and stays empty if the package lookup fails.
                app.version ="";

                try {
                    PackageInfo packageInfo = pm.getPackageInfo(app.packageName, PackageManager.GET_META_DATA);
                    app.version = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                installedApps.add(app);
                app.icon = applicationInfo.icon;
            }
            // Sorted by label, ignoring case, so "alpha" and "Beta" sort as alpha, Beta.
            Collections.sort(installedApps, comparator);
            activity.runOnUiThread(() -> {
                apps.clear();
                // The adapter gets the same new list object as the fragment, and setApps also
                // drops the old selection and zeroes the badge.
                apps = installedApps;
                appsAdapter.setApps(installedApps);
                refreshLayout_apps.setRefreshing(false);
                appsAdapter.notifyDataSetChanged();
            });
        });
    }

    private final Comparator<App> comparator = (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName());
    private final Interpolator interpolator = new DecelerateInterpolator();

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not listed here are ignored.
        switch (key) {
            case "send":
                sendApps();
                break;
            case "allApp":
                refreshApps();
                break;
            case "sendOnScroll":
                // The current value decides whether to attach or detach the shared listener.
                if(sharedPreferences.getBoolean(key,false)){
                    recyclerView_apps.addOnScrollListener(scrollListener);
                }
                else {
                    recyclerView_apps.removeOnScrollListener(scrollListener);
                }
                break;
        }
    }

    /**
     * Reports the number of selected apps, or 0 before the adapter exists.
     */
    public int getAppsCount(){
        if(appsAdapter == null || appsAdapter.getSelectedApps() == null)
            return 0;
        else
            return appsAdapter.getSelectedApps().size();
    }
}
