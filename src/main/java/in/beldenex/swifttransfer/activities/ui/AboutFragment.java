/*
 * Builds the About screen: it inflates the layout, fills in the installed version name and gives
 * each row its action. The website, rating and feedback rows each log an analytics event before
 * handing a view or mail intent to another app. The licences row opens the open-source licence
 * list, and the back button logs the screen name and removes this fragment. Every listener relies
 * on the host being MainActivity, which the cast below requires.
 */
package in.beldenex.swifttransfer.activities.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import in.beldenex.swifttransfer.Const.Event;
import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.MainActivity;

public class AboutFragment extends Fragment {
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_about, container, false);

        // With no host, the bare layout is returned: no version, analytics or listeners are set,
        // so taps on it do nothing.
        if (getActivity() == null) {
            return root;
        }

        // The cast throws ClassCastException if the fragment is attached to any other activity.
        MainActivity mainActivity = (MainActivity) getActivity();

        firebaseAnalytics = FirebaseAnalytics.getInstance(mainActivity);

        // Reads this app's own package info; if the lookup fails, the version label keeps the
        // layout's text and the error is only printed.
        try {
            PackageInfo pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
            ((TextView) root.findViewById(R.id.textView_app_version)).setText(pInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        root.findViewById(R.id.visit_site_container).setOnClickListener(v -> {
            firebaseAnalytics.logEvent(Event.VISIT_WEBSITE, null);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string._website))));
        });

        root.findViewById(R.id.rate_app_container).setOnClickListener(v -> {
            firebaseAnalytics.logEvent(Event.RATE_APP, null);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string._play_store))));
        });

        ((TextView) root.findViewById(R.id.textView_rate_app)).setText(getString(R.string.rate_app, getString(R.string.app_name)));

        View fabAbout = root.findViewById(R.id.fab_about);
        fabAbout.setOnClickListener(v -> {
            // Passes this fragment's simple class name to the activity's screen logging, then
            // removes only this fragment; no back-stack entry is added, so Back does not bring it
            // back.
            mainActivity.logScreenName(getClass().getSimpleName());
            mainActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .remove(AboutFragment.this)
                    .commit();
        });
        TooltipCompat.setTooltipText(fabAbout, getString(R.string.back));

        root.findViewById(R.id.send_feedback_container).setOnClickListener(v -> {
            firebaseAnalytics.logEvent(Event.SEND_FEEDBACK, null);

            // ACTION_SENDTO with a mailto URI only matches apps that handle mailto. If none is
            // installed, the catch shows a toast instead of letting startActivity throw.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + getString(R.string._email_address)));

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignore) {
                Toast.makeText(mainActivity, R.string._error_no_email_app, Toast.LENGTH_LONG).show();
            }
        });

        // Unlike the other rows, this one logs no analytics event.
        root.findViewById(R.id.oss_container).setOnClickListener(v -> startActivity(new Intent(mainActivity, OssLicensesMenuActivity.class)));

        return root;
    }
}
