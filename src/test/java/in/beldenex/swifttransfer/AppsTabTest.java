/*
 * Robolectric test of the apps tab, run on an installed set of fake packages. install registers
 * each package with the shadow package manager, with or without a launcher activity, and AppHost
 * starts MainActivity with its service bound. The test checks the listed names and their order,
 * selecting and deselecting rows together with the tab's selected count, a new app showing up
 * after a pull to refresh, the wider list once the allApp preference is on, and that a closed tab
 * does not send its selection.
 */
package in.beldenex.swifttransfer;

import static in.beldenex.swifttransfer.TabScreens.row;
import static in.beldenex.swifttransfer.TabScreens.shows;
import static in.beldenex.swifttransfer.TabScreens.tap;
import static in.beldenex.swifttransfer.TabScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import in.beldenex.swifttransfer.activities.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tall screen gives the list room to lay out every row, so row indexes can be checked
 * directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AppsTabTest {
    /**
     * The name text in each row, which shows reads to get the order of the list.
     */
    private static final int NAME = R.id.textView_app_name;

    /** Installs an app the way the host's package manager knows it, with a launcher entry or not. */
    private static void install(String packageName, String label, int flags, boolean launcher) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Flags decide the system status, so passing FLAG_SYSTEM makes an app count as a system
        // app.
        info.applicationInfo.flags = flags;
        packages.installPackage(info);
        // Without a launcher entry the package is installed but has no main activity, and the
        // first check below shows that such apps are hidden by default.
        if (!launcher) return;
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    /**
     * A finger drags the list down from its top and lets go. The spinner then animates into place;
     * Android ends that animation in a drawn frame (View.onAnimationEnd), which Robolectric does
     * not draw, so the test makes that call.
     */
    private static void pull(SwipeRefreshLayout layout) {
        long now = SystemClock.uptimeMillis();
        // Each step gives an action and a y position; x stays at 100. Moving from 10 to 900 goes
        // well past the distance the layout needs before it starts a refresh.
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60},
                {MotionEvent.ACTION_MOVE, 900}, {MotionEvent.ACTION_UP, 900}}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now, (int) step[0], 100, step[1], 0));
        }
        // The refresh must have started as soon as the finger is lifted.
        assertTrue(layout.isRefreshing());
        // The spinner is whichever child is not the RecyclerView.
        View spinner = layout.getChildAt(0) instanceof RecyclerView ? layout.getChildAt(1) : layout.getChildAt(0);
        ReflectionHelpers.callInstanceMethod(View.class, spinner, "onAnimationEnd");
    }

    @Test
    public void launchableAppsByNameSelectAndRefresh() throws Exception {
        // The lowercase alpha and capitalised Zeta check that sorting ignores case, and the system
        // app and the service without a launcher check what the default list leaves out.
        install("com.example.zeta", "Zeta", 0, true);
        install("com.example.alpha", "alpha", 0, true);
        install("com.example.system", "System tool", ApplicationInfo.FLAG_SYSTEM, true);
        install("com.example.service", "Background", 0, false);
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        View screen = activity.getPagesAdapter().getAppFragment().getView();

        // The app under test is listed too, by the label it has in the test build; the system tool
        // and the background service are absent.
        RecyclerView list = shows(screen, R.id.recyclerView_apps, NAME, "alpha", "SwiftTransfer", "Zeta");
        assertEquals(Arrays.asList("com.example.alpha", activity.getPackageName(), "com.example.zeta"),
                texts(list, R.id.textView_app_package_name));
        // Selecting rows 0 and 2 should show the check and highlight on row 2 and a count of 2 for
        // the tab.
        tap(list, 0, 0);
        tap(list, 2, 0);
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.imageView_check_app).getVisibility());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.highlight_app).getVisibility());
        TabScreens.selected(activity, R.id.navigation_app, 2);
        // Tapping the same rows again deselects both, hides the highlight and brings the count
        // back to 0.
        tap(list, 0, 0);
        tap(list, 2, 0);
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.highlight_app).getVisibility());
        TabScreens.selected(activity, R.id.navigation_app, 0);

        install("com.example.beta", "beta", 0, true);
        // beta was installed after the first load, so it only appears once the pull reloads the
        // list.
        pull(screen.findViewById(R.id.refreshLayout_apps));
        shows(screen, R.id.recyclerView_apps, NAME, "alpha", "beta", "SwiftTransfer", "Zeta");
        // Turning the allApp preference on shows the system app and the package without a
        // launcher, with no further pull.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("allApp", true).apply();
        shows(screen, R.id.recyclerView_apps, NAME, "alpha", "Background", "beta", "SwiftTransfer", "System tool", "Zeta");

        // Closed, the tab no longer acts on a send: the selection it had stays unsent.
        tap(list, 0, 0);
        AppHost.stop(controller);
        // Writing the send key is what the tab answers while it is open; after stop its count must
        // stay at the 1 app just selected.
        activity.getSharedPreferences("notifier", Context.MODE_PRIVATE).edit().putLong("send", 1).apply();
        AppHost.idle();
        assertEquals(1, activity.getPagesAdapter().getAppFragment().getAppsCount());
    }
}
