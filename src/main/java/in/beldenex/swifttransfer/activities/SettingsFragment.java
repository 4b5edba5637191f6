/*
 * Builds the settings screen from root_preferences and wires each preference to its side effects.
 * Most change listeners log a SETTINGS_CHANGED analytics event with the key and new boolean; the
 * name, discovery and reporting listeners also re-register or unregister through the NSD helper or
 * toggle Firebase collection. The dp preference opens an image chooser, and onActivityResult turns
 * the chosen image into a square thumbnail saved to the picture path, then reloads the preference
 * icon from that file. The sound setting is also cached in a static field so shouldPlaySounds can
 * answer without reading preferences.
 */
package in.beldenex.swifttransfer.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import in.beldenex.swifttransfer.Const.Event;
import in.beldenex.swifttransfer.Const.Param;
import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.utils.PathUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import static in.beldenex.swifttransfer.Const.DP_THUMBNAIL_SIZE;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Request code for the image chooser; onActivityResult acts only on results carrying this
     * code.
     */
    static final int REQUEST_DP = 4;
    private MainActivity activity;
    /**
     * Static so it outlives fragment instances; it stays true until init() or the playSounds
     * listener changes it.
     */
    private static boolean playSounds = true;
    private FirebaseAnalytics firebaseAnalytics;

    public static boolean shouldPlaySounds() {
        return playSounds;
    }

    /**
     * Call before shouldPlaySounds is relied on; otherwise the cached value stays at its default
     * true even if sounds were turned off earlier.
     */
    public static void init(Context context) {
        playSounds = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("playSounds", true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        // Either can be null, for instance when the fragment is not attached; the view then keeps
        // its default background.
        if (activity != null && view != null)
            view.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.border, null));
        return view;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
        // getActivity() returns null when the fragment is detached; then no listeners are set and
        // activity stays null, which onActivityResult also checks.
        activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        {
            Preference preference = findPreference("close");
            if (preference != null)
                preference.setOnPreferenceClickListener(preference1 -> {
                    activity.removeSettingsFragment();
                    // Returning true marks the click as handled.
                    return true;
                });
        }
        {
            Preference preference = findPreference("name");
            if (preference != null) {
                // The device model is the default name, and the DEFAULT analytics flag below
                // records whether the chosen name is still that model.
                preference.setDefaultValue(Build.MODEL);
                preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                    Bundle params = new Bundle();
                    params.putBoolean(Param.DEFAULT, newValue.equals(Build.MODEL));
                    firebaseAnalytics.logEvent(Event.SET_NAME, params);

                    // register() reads the saved name, and newValue is saved only after this
                    // listener returns, so it is saved first.
                    preference1.getSharedPreferences().edit().putString("name", (String) newValue).commit();
                    activity.getNsdHelper().reregister();
                    return true;
                });
            }
        }
        {
            Preference preference = findPreference("dp");
            if (preference != null) {
                // createFromPath gives null when no picture has been saved yet, so the icon from
                // the XML stays.
                Drawable drawable = Drawable.createFromPath(PathUtil.getDpPath(activity));
                if (drawable != null)
                    preference.setIcon(drawable);
                preference.setOnPreferenceClickListener(preference1 -> {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    // The chooser result comes back to this fragment's onActivityResult tagged
                    // with REQUEST_DP.
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), REQUEST_DP);
                    return true;
                });
            }
        }
        {
            Preference preference = findPreference("sendOnScroll");
            if (preference != null)
                preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                    Bundle params = new Bundle();
                    params.putString(Param.SETTING_NAME, preference1.getKey());
                    params.putBoolean(Param.VALUE, (boolean) newValue);
                    firebaseAnalytics.logEvent(Event.SETTINGS_CHANGED, params);
                    return true;
                });
        }
        {
            Preference preference = findPreference("discovery");
            if (preference != null)
                preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                    Bundle params = new Bundle();
                    params.putString(Param.SETTING_NAME, preference1.getKey());
                    params.putBoolean(Param.VALUE, (boolean) newValue);
                    firebaseAnalytics.logEvent(Event.SETTINGS_CHANGED, params);

                    // Turning discovery off always unregisters. Turning it on registers unless a
                    // server exists that is not group owner and already has clients; in that case
                    // nothing is registered, yet the listener still returns true, so the stored
                    // value becomes true anyway.
                    if (!(boolean) newValue)
                        activity.getNsdHelper().unregister();
                    else {
                        if (activity.getSocketService().getServer() != null) {
                            if (activity.getSocketService().getServer().isGroupOwner()) {
                                // The flag is committed before register() so the stored value is
                                // already true while register() runs, since the listener's own
                                // value is stored only after it returns.
                                turnDiscoveryOn(preference);
                                activity.getNsdHelper().register();
                            } else {
                                if (activity.getSocketService().getServer().getClients().size() == 0) {
                                    turnDiscoveryOn(preference);
                                    activity.getNsdHelper().register();
                                }
                            }
                        } else {
                            turnDiscoveryOn(preference);
                            activity.getNsdHelper().register();
                        }
                    }
                    return true;
                });
        }
        {
            Preference preference = findPreference("askBeforeConnect");
            if (preference != null)
                preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                    Bundle params = new Bundle();
                    params.putString(Param.SETTING_NAME, preference1.getKey());
                    params.putBoolean(Param.VALUE, (boolean) newValue);
                    firebaseAnalytics.logEvent(Event.SETTINGS_CHANGED, params);
                    return true;
                });
        }
        {
            Preference preference = findPreference("playSounds");
            if (preference != null)
                preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                    // A null value would fail the boolean cast below, so it is accepted without
                    // changing the cached flag.
                    if (newValue == null)
                        return true;
                    // Updating the static cache here makes shouldPlaySounds reflect the change at
                    // once, with no second call to init().
                    playSounds = (boolean) newValue;

                    Bundle params = new Bundle();
                    params.putString(Param.SETTING_NAME, preference1.getKey());
                    params.putBoolean(Param.VALUE, (boolean) newValue);
                    firebaseAnalytics.logEvent(Event.SETTINGS_CHANGED, params);
                    return true;
                });
        }
        {
            Preference preference = findPreference("allApp");
            if (preference != null)
                preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                    Bundle params = new Bundle();
                    params.putString(Param.SETTING_NAME, preference1.getKey());
                    params.putBoolean(Param.VALUE, (boolean) newValue);
                    firebaseAnalytics.logEvent(Event.SETTINGS_CHANGED, params);
                    return true;
                });
        }
        {
            Preference preference = findPreference("reporting");
            if (preference != null)
                preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                    // The order differs by direction so the change is recorded either way: when
                    // turning off, the event is logged while collection is still enabled; when
                    // turning on, collection is enabled first and then the event is logged.
                    if (!(boolean) newValue) {
                        Bundle params = new Bundle();
                        params.putString(Param.SETTING_NAME, preference1.getKey());
                        params.putBoolean(Param.VALUE, (boolean) newValue);
                        firebaseAnalytics.logEvent(Event.SETTINGS_CHANGED, params);

                        firebaseAnalytics.setAnalyticsCollectionEnabled(false);
                        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
                    } else {
                        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
                        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

                        Bundle params = new Bundle();
                        params.putString(Param.SETTING_NAME, preference1.getKey());
                        params.putBoolean(Param.VALUE, (boolean) newValue);
                        firebaseAnalytics.logEvent(Event.SETTINGS_CHANGED, params);
                    }
                    return true;
                });
        }
    }

    /**
     * commit() writes synchronously, unlike apply(), so the value is stored before the caller goes
     * on to register.
     */
    private void turnDiscoveryOn(Preference preference) {
        SharedPreferences.Editor editor = preference.getSharedPreferences().edit();
        editor.putBoolean("discovery", true);
        editor.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // activity is set only in onCreatePreferences; a null here means no preferences were
        // wired, and the result is dropped.
        if (activity == null)
            return;
        ContentResolver contentResolver = activity.getContentResolver();
        if (contentResolver == null)
            return;
        // Only REQUEST_DP results are handled; a cancelled chooser or an empty result leaves the
        // saved picture as it was.
        if (requestCode == REQUEST_DP) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                // Logged before the thumbnail is made, so a selection is counted even when saving
                // it fails.
                firebaseAnalytics.logEvent(Event.SET_DP, null);

                Bitmap bitmap = null;
                try {
                    // Asks the provider for a thumbnail DP_THUMBNAIL_SIZE dp on each side,
                    // converted to pixels for this screen; a missing document throws and the
                    // provider may also return null, and both cases end below without touching the
                    // saved file.
                    bitmap = DocumentsContract.getDocumentThumbnail(contentResolver, data.getData(),
                            new Point(activity.dpToPx(DP_THUMBNAIL_SIZE), activity.dpToPx(DP_THUMBNAIL_SIZE)),
                            null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (bitmap == null)
                    return;
                // Overwrites the previous picture at the same path; try-with-resources closes the
                // stream even when writing fails.
                try (FileOutputStream out = new FileOutputStream(PathUtil.getDpPath(activity))) {
                    // JPEG at quality 100 keeps the most detail; the small thumbnail size keeps
                    // the file small.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    // The icon is rebuilt from the file just written rather than from the bitmap,
                    // so it matches what onCreatePreferences loads from the same path next time.
                    Preference preference = findPreference("dp");
                    if (preference != null) {
                        Drawable drawable = Drawable.createFromPath(PathUtil.getDpPath(activity));
                        if (drawable != null)
                            preference.setIcon(drawable);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
