/*
 * Runs the app's main screen for picking files and sending them to connected devices. It holds a
 * five-page pager with bottom navigation, a horizontal list of connected members, and send and
 * shared-files buttons whose visibility follows the tab badges and the files other apps hand in.
 * At creation it binds a socket service; once bound, the service receives this activity and starts
 * its server, and several public methods post their view updates to the UI thread so they can be
 * called from other threads. Storage permission is checked on each start on Android 6 and later,
 * and granting it triggers first-run and version tracking, a default device name and app folders
 * on external storage. Incoming shared files go into a list plus a UUID-to-URI table that other
 * components read through getters, and overlay screens are swapped into one placeholder with back
 * stack entries.
 */
package in.beldenex.swifttransfer.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContentResolverCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import in.beldenex.swifttransfer.Const;
import in.beldenex.swifttransfer.Const.Event;
import in.beldenex.swifttransfer.Const.Param;
import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.ui.AboutFragment;
import in.beldenex.swifttransfer.activities.ui.ConnectFragment;
import in.beldenex.swifttransfer.activities.ui.DebugFragment;
import in.beldenex.swifttransfer.activities.ui.InfoFragment;
import in.beldenex.swifttransfer.activities.ui.PagesAdapter;
import in.beldenex.swifttransfer.activities.ui.WiFiFragment;
import in.beldenex.swifttransfer.activities.ui.history.HistoryDatabase;
import in.beldenex.swifttransfer.activities.ui.history.HistoryItemsAdapter;
import in.beldenex.swifttransfer.activities.ui.sharedfile.SharedFilesFragment;
import in.beldenex.swifttransfer.components.SocketService;
import in.beldenex.swifttransfer.components.WiFiReceiver;
import in.beldenex.swifttransfer.entities.FileInfo;
import in.beldenex.swifttransfer.entities.ImageData;
import in.beldenex.swifttransfer.entities.Member;
import in.beldenex.swifttransfer.utils.ImageUtil;
import in.beldenex.swifttransfer.utils.NetUtil;
import in.beldenex.swifttransfer.utils.NsdHelper;
import in.beldenex.swifttransfer.utils.PathUtil;
import in.beldenex.swifttransfer.utils.WiFiDirectHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * Request code for the storage permission request, which also carries media location on
     * Android 10 and later; onRequestPermissionsResult branches on it.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
    /**
     * Request code for the fine location request; its result is only acted on while a WiFiFragment
     * has been created.
     */
    private static final int PERMISSION_LOCATION = 3;
    /**
     * Latest badge count per bottom-navigation item id, as written by setBadge; onBadgesChanged
     * scans these values to decide whether the send button shows. Zero counts stay in the map.
     */
    final Map<Integer, Integer> badges = new Hashtable<>();
    /**
     * Screen position of the history navigation item, computed once in onWindowFocusChanged; both
     * stay 0 until the window first gains focus.
     */
    public float bottomNavY = 0;
    public float bottomNavX = 0;
    IntentFilter wifiFilter;
    WiFiReceiver wifiReceiver;
    FragmentManager fragmentManager;
    /**
     * Created in onCreate over the members list; every change to members needs a
     * notifyDataSetChanged on this adapter before the row list reflects it.
     */
    MembersAdapter membersAdapter;

    /**
     * Set only by the service connection callbacks; onDestroy unbinds only when this is true.
     */
    boolean isBound = false;
    /**
     * Connected devices shown in the member row; setMembers replaces the whole list instance,
     * while the other member methods change it in place.
     */
    ArrayList<Member> members = new ArrayList<>();
    private SocketService socketService;
    /**
     * Bound with BIND_AUTO_CREATE in onCreate; socketService stays null until onServiceConnected
     * runs, which is why several callers check it for null.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SocketService.SocketBinder binder = (SocketService.SocketBinder) service;
            socketService = binder.getService();
            // The activity is handed to the service before the server starts, so it is already in
            // place once the server is running.
            socketService.setActivity(MainActivity.this);
            socketService.startServer();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
        }
    };
    /**
     * Mutable list handed out by getNsdDevices; this activity only creates it and never fills it
     * itself.
     */
    private final ArrayList<NsdServiceInfo> nsdDevices = new ArrayList<>();

    /**
     * Both helpers are created in onCreate and are non-null from then on; onDestroy and
     * showMembersList call them without null checks.
     */
    private NsdHelper nsdHelper = null;
    private WiFiDirectHelper wiFiDirectHelper = null;
    private ViewPager viewPager;
    private SharedFilesFragment sharedFilesFragment;
    private InfoFragment infoFragment;
    private SettingsFragment settingsFragment;
    private ConnectFragment connectFragment;
    private WiFiFragment wiFiFragment;
    private HistoryDatabase historyDatabase;
    private PagesAdapter pagesAdapter;
    private CardView card_start;
    private RecyclerView recyclerView_members;
    private FirebaseAnalytics firebaseAnalytics;
    private ExtendedFloatingActionButton button_send;
    private MaterialButton fab_open_shared_files;
    private BottomNavigationView navView;
    /**
     * Registered on the "notifier" preferences, it reacts only to the "wifi" key. onResume also
     * calls it directly with null preferences, so it must not touch its first argument. It
     * refreshes the id label and any attached connect or info screen with the local address.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener wifiListener = (sharedPreferences, key) -> {
        if (key.equals("wifi")) {
            String ip = NetUtil.getLocalInetAddress(this);
            this.textView_main_id.setText(ip.substring(ip.lastIndexOf(".") + 1));
            if (connectFragment != null && connectFragment.getContext() != null) {
                connectFragment.updateIp();
            }
            if (infoFragment != null && infoFragment.getContext() != null) {
                infoFragment.update(ip);
            }
        }
    };
    /**
     * One-shot flags for the lazy first load of the image, media and file tabs, shared by the page
     * listener and onNavigationItemSelected so each tab loads once however it is reached.
     */
    private boolean imageLoaded, mediaLoaded, fileLoaded;
    private AlertDialog exitDialog, stopDialog, conflictDialog, storageExplained, locationExplained, mediaLocationExplained;
    /**
     * True between onStop and the next onStart; exposed through isStopped.
     */
    private boolean stopped;
    private View layout_main_id;
    private TextView textView_main_id;
    private TextView textView_main_port;
    /**
     * Guards the creation of the app folders on external storage so it runs at most once per
     * activity instance, on either the pre-Android-6 path or the permission grant path.
     */
    private boolean loaded = false;
    /**
     * Cleared after the first focus-gain measurement so the navigation position is computed only
     * once.
     */
    private boolean calculateSizes = true;

    public PagesAdapter getPagesAdapter() {
        return pagesAdapter;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public ConnectFragment getConnectFragment() {
        return connectFragment;
    }

    public WiFiFragment getWiFiFragment() {
        return wiFiFragment;
    }

    public SocketService getSocketService() {
        return socketService;
    }

    public NsdHelper getNsdHelper() {
        return nsdHelper;
    }

    public WiFiDirectHelper getWiFiDirectHelper() {
        return wiFiDirectHelper;
    }

    public ArrayList<NsdServiceInfo> getNsdDevices() {
        return nsdDevices;
    }

    public ArrayList<Member> getMembers() {
        return members;
    }

    /**
     * Files offered by other apps through share intents; each entry's UUID is the key of its
     * source URI in sharedUris. Its size drives the shared-files button text.
     */
    private final ArrayList<FileInfo> sharedFiles = new ArrayList<>();
    /**
     * Maps a FileInfo UUID to the content or file URI its bytes are read from. Hashtable rejects
     * null keys and values.
     */
    private final Hashtable<String, Uri> sharedUris = new Hashtable<>();

    public ArrayList<FileInfo> getSharedFiles() {
        return sharedFiles;
    }

    public Hashtable<String, Uri> getSharedUris() {
        return sharedUris;
    }

    /**
     * The swap and the adapter refresh happen together on the UI thread, so the adapter never
     * draws a list this field no longer holds.
     */
    public void setMembers(ArrayList<Member> members) {
        runOnUiThread(() -> {
            this.members = members;
            membersAdapter.setMembers(members);
            membersAdapter.notifyDataSetChanged();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the views are inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        fragmentManager = getSupportFragmentManager();

        // One Room database named "history" for the activity's lifetime, handed out through
        // getHistoryDatabase.
        historyDatabase = Room.databaseBuilder(getApplicationContext(),
                HistoryDatabase.class, "history").build();

        wifiReceiver = new WiFiReceiver();
        // Listens for network state changes and for the hotspot state action given as a raw
        // string; the receiver is registered only between onResume and onPause.
        wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");


        Toolbar toolbar = findViewById(R.id.toolbar);
        recyclerView_members = findViewById(R.id.recyclerView_members);
        button_send = findViewById(R.id.button_send);
        fab_open_shared_files = findViewById(R.id.fab_open_shared_files);
        layout_main_id = findViewById(R.id.layout_main_id);
        textView_main_id = findViewById(R.id.textView_main_id);
        textView_main_port = findViewById(R.id.textView_main_port);

        // The helpers take the activity as context; later discovery and teardown calls go through
        // these instances.
        nsdHelper = new NsdHelper(this);
        wiFiDirectHelper = new WiFiDirectHelper(this);

        // The same button either starts connecting or sends, depending on whether the member list
        // is showing.
        button_send.setOnClickListener(v -> {
            // A hidden member list means no connection, so the Wi-Fi screen opens instead and the
            // member count goes into the analytics event.
            if (recyclerView_members.getVisibility() != View.VISIBLE) {
                showWiFiFragment();
                Bundle bundle = new Bundle();
                bundle.putInt(Param.MEMBERS_COUNT, members.size());
                firebaseAnalytics.logEvent(Event.SEND_WITHOUT_CONNECTING, bundle);
                return;
            }

            Bundle bundle = new Bundle();
            int appItemCount = 0,
                    imageItemCount = 0,
                    musicItemCount = 0,
                    videoItemCount = 0,
                    fileItemCount = 0,
                    sharedFileCount = sharedFiles.size();
            // Per-tab selection counts are read only when the pager adapter exists; otherwise they
            // stay 0 in the event.
            if (pagesAdapter != null) {
                appItemCount = pagesAdapter.getAppFragment().getAppsCount();
                imageItemCount = pagesAdapter.getImageFragment().getImagesCount();
                musicItemCount = pagesAdapter.getMediaFragment().getMusicCount();
                videoItemCount = pagesAdapter.getMediaFragment().getVideosCount();
                fileItemCount = pagesAdapter.getFileFragment().getFilesCount();
            }

            bundle.putInt(Param.APPS_COUNT, appItemCount);
            bundle.putInt(Param.IMAGES_COUNT, imageItemCount);
            bundle.putInt(Param.MUSIC_COUNT, musicItemCount);
            bundle.putInt(Param.VIDEOS_COUNT, videoItemCount);
            bundle.putInt(Param.FILES_COUNT, fileItemCount);
            bundle.putInt(Param.SHARED_FILES_COUNT, sharedFileCount);
            firebaseAnalytics.logEvent(Event.SEND, bundle);
            // Sending is delegated to the shared-files screen. The send time is then stored under
            // "send" in the "notifier" preferences, a key the wifi listener ignores.
            sharedFilesFragment.sendSharedFiles(this);
            getSharedPreferences("notifier", MODE_PRIVATE).edit().putLong("send", System.currentTimeMillis()).apply();
        });

        // Created after the send listener is set; the lambdas read this field when clicked, so by
        // then it is already assigned.
        sharedFilesFragment = new SharedFilesFragment();
        fab_open_shared_files.setOnClickListener(v -> {
            logScreenName(sharedFilesFragment.getClass().getSimpleName());
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
                    .replace(R.id.placeholder, sharedFilesFragment).addToBackStack(null).commit();
        });

        setSupportActionBar(toolbar);


        pagesAdapter = new PagesAdapter(fragmentManager);
        viewPager = findViewById(R.id.viewPager);
        // With five pages, a limit of 4 keeps every page fragment alive, so the adapter's getters
        // can reach any tab at any time.
        viewPager.setOffscreenPageLimit(4);

        viewPager.setAdapter(pagesAdapter);
        // Keeps the bottom navigation in step with swipes and triggers each tab's first load.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The listener is attached before navView is assigned a few lines below, so an
                // early callback returns here.
                if (navView == null) {
                    return;
                }
                // The menu item index is taken to equal the page position, 0 to 4.
                navView.getMenu().getItem(position).setChecked(true);
                // Images, music and videos, and files load only the first time their tab is shown;
                // the app tab (0) and history tab (4) have no lazy load here.
                if (position == 1) {
                    if (!imageLoaded) {
                        imageLoaded = true;
                        pagesAdapter.getImageFragment().refreshImages();
                    }
                } else if (position == 2) {
                    if (!mediaLoaded) {
                        mediaLoaded = true;
                        pagesAdapter.getMediaFragment().refreshMusic();
                        pagesAdapter.getMediaFragment().refreshVideos();
                    }
                } else if (position == 3) {
                    if (!fileLoaded) {
                        fileLoaded = true;
                        pagesAdapter.getFileFragment().refreshFiles();
                    }
                }
                logCurrentFragment(position);
            }
        });
        navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(this);

        membersAdapter = new MembersAdapter(members, this);
        // Members are laid out in a single horizontal row.
        recyclerView_members.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        recyclerView_members.setAdapter(membersAdapter);

        Intent intent = new Intent(this, SocketService.class);
        // Binding creates the service if needed; the server starts only after onServiceConnected.
        bindService(intent, connection, BIND_AUTO_CREATE);


        card_start = findViewById(R.id.cardView_start);
        card_start.setOnClickListener(v -> showWiFiFragment());


        CardView card_avatar = findViewById(R.id.cardView_avatar);
        card_avatar.setOnClickListener(v -> {
            // A fresh settings screen is created on each tap, and the field keeps the latest one
            // for removeSettingsFragment.
            settingsFragment = new SettingsFragment();
            logScreenName(settingsFragment.getClass().getSimpleName());
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
                    .replace(R.id.placeholder, settingsFragment).addToBackStack(null).commit();
        });

        // Shown by onBackPressed when nothing else handles back and no connection is shown. Yes
        // finishes the activity; the neutral button sends the user to the home screen and leaves
        // the activity running.
        exitDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.exit)
                .setMessage(R.string._exit_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                .setNeutralButton(getString(R.string.hide), (dialog, which) -> {
                    dialog.dismiss();
                    Intent homeIntent = new Intent();
                    homeIntent.setAction(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(homeIntent);
                }).create();

        // Confirms dropping the connection: yes disconnects the service if bound and removes the
        // connect and Wi-Fi screens if they are visible.
        stopDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.disconnect)
                .setMessage(R.string._disconnect_warning)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    dialog.dismiss();
                    if (socketService != null) {
                        socketService.disconnect();
                    }
                    removeStartFragments();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss()).create();
        conflictDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.version_miss_match)
                .setMessage(getString(R.string._version_conflict, getString(R.string.app_name), getString(R.string.app_name)))
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).create();
        // Re-asks for storage permission. Its dismiss listener runs checkStoragePermission again,
        // so it keeps prompting until the permission is granted.
        storageExplained = new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.storage_permission)
                .setMessage(R.string._storage_permission_explanation)
                .setPositiveButton(R.string.yes, (dialog, which) -> requestStoragePermission())
                .setOnDismissListener(dialog -> checkStoragePermission()).create();
        // Same loop as storageExplained but made non-cancelable below, so it can only close
        // through its button.
        mediaLocationExplained = new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.media_location_permission)
                .setMessage(R.string._media_location_permission_explanation)
                .setPositiveButton(R.string.yes, (dialog, which) -> requestStoragePermission())
                .setOnDismissListener(dialog -> checkStoragePermission()).create();
        mediaLocationExplained.setCanceledOnTouchOutside(false);
        mediaLocationExplained.setCancelable(false);
        // Explains fine location; yes repeats the request and dismissing does nothing more.
        locationExplained = new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.location_permission)
                .setMessage(R.string._location_permission_explanation)
                .setPositiveButton(R.string.yes, (dialog, which) -> requestLocationPermission()).create();


        // Hooks the wifi listener to the "notifier" preferences so a "wifi" write there refreshes
        // the shown address.
        getSharedPreferences("notifier", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(wifiListener);

        // Before Android 6 the storage permission is granted at install, so the folders are
        // created right away; later versions create them after the runtime grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!loaded) {
                loaded = true;
                File root = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(),
                        getString(R.string.app_name));
                String[] dirs = {getString(R.string.app),
                        getString(R.string.image),
                        getString(R.string.music),
                        getString(R.string.video),
                        getString(R.string.other),
                        getString(R.string.folder)
                };
                for (String dir : dirs) {
                    new File(root, dir).mkdirs();
                }
            }
        }

        // Deletes text files left in the texts cache by earlier text shares; the directory delete
        // only succeeds once it is empty.
        File txtCache = new File(getCacheDir(), "texts");
        if (txtCache.isDirectory()) {
            File[] textCached = txtCache.listFiles();
            if (textCached != null) {
                for (File file : textCached) {
                    if (file.isFile()) file.delete();
                }
            }
        }
        txtCache.delete();
        // Handles a share intent that launched the activity; later ones arrive through
        // onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onStart() {
        stopped = false;
        super.onStart();
        // The storage check runs on every start, so the prompt comes back after the user returns
        // from elsewhere without granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkStoragePermission();
        }
    }

    @Override
    protected void onStop() {
        stopped = true;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause so the receiver is only active while the activity
        // is in front.
        registerReceiver(wifiReceiver, wifiFilter);
        // Calls the listener directly to refresh the shown address on resume without waiting for a
        // preference change.
        wifiListener.onSharedPreferenceChanged(null, "wifi");
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(wifiReceiver);
    }

    /**
     * Requests only when the write storage permission is not held; on grant the result handler
     * runs the setup.
     */
    private void checkStoragePermission() {
        int hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        }
    }

    private void requestStoragePermission() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // From Android 10 media location is asked together with storage, so grantResults may hold
        // a second entry that is checked separately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_MEDIA_LOCATION};
        }
        ActivityCompat.requestPermissions(MainActivity.this, permissions, PERMISSION_WRITE_EXTERNAL_STORAGE);
    }

    public void requestLocationPermission() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Location results are routed to the WiFiFragment branch of onRequestPermissionsResult
        // through this request code.
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_LOCATION);
    }

    /**
     * Opens this app's system settings page, the only way forward once the user has refused the
     * request for good.
     */
    private void openPermissionScreen() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Bundle bundle = new Bundle();
        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE) {
            // An interrupted request returns empty results; nothing is logged or shown then.
            if (grantResults.length > 0) {
                bundle.putString(Param.PERMISSION_NAME, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    bundle.putBoolean(Param.PERMISSION_ACCEPTED, false);
                    // A rationale is offered only after a plain denial; otherwise the refusal is
                    // final and the settings route below is the only way out.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (showRationale) {
                        storageExplained.show();
                    } else {
                        // Non-cancelable, so the user cannot dismiss it without going to the
                        // settings screen.
                        AlertDialog dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.storage_permission).setMessage(R.string.allow_storage_permission_to_continue).setPositiveButton(R.string.allow, (dialog1, which) -> openPermissionScreen()).create();
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                } else {
                    bundle.putBoolean(Param.PERMISSION_ACCEPTED, true);
                    storageExplained.dismiss();
                    // Preference reads, package lookup and analytics run off the UI thread; only
                    // the name dialog is posted back to it.
                    AsyncTask.execute(() -> {
                        SharedPreferences pref = getSharedPreferences("no-backup", MODE_PRIVATE);
                        SharedPreferences values = PreferenceManager.getDefaultSharedPreferences(this);
                        // On the first run only the installed version code is stored. Later runs
                        // compare against it, e.g. stored 5 and installed 7 store 7 and log an
                        // update from 5 to 7.
                        if (pref.getBoolean("isFirstRun", true)) {
                            pref.edit().putBoolean("isFirstRun", false).apply();
                            firebaseAnalytics.logEvent(Event.FIRST_RUN, null);
                            try {
                                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                pref.edit().putInt("version", packageInfo.versionCode).apply();
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        } else {
                            try {
                                int prev = pref.getInt("version", 0);
                                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                int current = packageInfo.versionCode;
                                // 0 is the default when no version was ever stored, so it is
                                // filled in without logging an update.
                                if (prev == 0) {
                                    pref.edit().putInt("version", current).apply();
                                } else if (prev != current) {
                                    pref.edit().putInt("version", current).apply();
                                    // Updated
                                    Bundle params = new Bundle();
                                    params.putInt(Param.FROM, prev);
                                    params.putInt(Param.TO, current);
                                    firebaseAnalytics.logEvent(Event.UPDATED, params);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        // A blank name is replaced at once with the device model, so a name exists
                        // even if the dialog is cancelled. The dialog then lets the user edit it.
                        if (values.getString("name", "").trim().equals("")) {
                            values.edit().putString("name", Build.MODEL).apply();
                            runOnUiThread(() -> {
                                EditText editText = new EditText(this);
                                editText.setLayoutParams(new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                                editText.setText(Build.MODEL);
                                new AlertDialog.Builder(this)
                                        .setTitle(R.string.name)
                                        .setNegativeButton(R.string.cancel, (dialog1, which) -> dialog1.dismiss())
                                        .setView(editText)
                                        .setPositiveButton(R.string.ok, (dialog1, which) -> {
                                            String name = editText.getText().toString();
                                            Bundle params = new Bundle();
                                            params.putBoolean(Param.DEFAULT, name.equals(Build.MODEL));
                                            firebaseAnalytics.logEvent(Event.SET_NAME, params);
                                            values.edit().putString("name", name).apply();
                                            // Re-registers the NSD service after a new name is
                                            // saved.
                                            nsdHelper.reregister();
                                            dialog1.dismiss();
                                        }).show();
                            });
                        }
                    });

                    // Creates the app folder and its type subfolders under external storage once
                    // per activity instance; mkdirs failures are ignored.
                    if (!loaded) {
                        loaded = true;
                        File root = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(),
                                getString(R.string.app_name));
                        String[] dirs = {getString(R.string.app),
                                getString(R.string.image),
                                getString(R.string.music),
                                getString(R.string.video),
                                getString(R.string.other),
                                getString(R.string.folder)
                        };
                        for (String dir : dirs) {
                            new File(root, dir).mkdirs();
                        }
                    }
                }
                firebaseAnalytics.logEvent(Event.PERMISSION_RESULT, bundle);
                // The second result is the media location grant, present only on Android 10 and
                // later; its denial gets the same rationale or settings handling as storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && grantResults.length > 1) {
                    if (grantResults[1] == PackageManager.PERMISSION_DENIED) {
                        bundle.putString(Param.PERMISSION_NAME, Manifest.permission.ACCESS_MEDIA_LOCATION);
                        bundle.putBoolean(Param.PERMISSION_ACCEPTED, false);
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                                Manifest.permission.ACCESS_MEDIA_LOCATION);
                        if (showRationale) {
                            mediaLocationExplained.show();
                        } else {
                            AlertDialog dialog = new AlertDialog.Builder(this)
                                    .setTitle(R.string.media_location_permission).setMessage(R.string.allow_media_location_permission_to_continue).setPositiveButton(R.string.allow, (dialog1, which) -> openPermissionScreen()).create();
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    }
                }
            }
        } else if (requestCode == PERMISSION_LOCATION) {
            // Location results are acted on only while a WiFiFragment exists; without one the
            // result is dropped.
            if (wiFiFragment != null) {
                if (grantResults.length > 0) {
                    bundle.putString(Param.PERMISSION_NAME, Manifest.permission.ACCESS_FINE_LOCATION);
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        bundle.putBoolean(Param.PERMISSION_ACCEPTED, false);
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                                Manifest.permission.ACCESS_FINE_LOCATION);
                        // A final refusal of location shows nothing; only a plain denial with a
                        // rationale shows the explanation.
                        if (showRationale) {
                            locationExplained.show();
                        }
                    } else {
                        bundle.putBoolean(Param.PERMISSION_ACCEPTED, true);
                        // On grant the Wi-Fi screen's click handler is called with a null view.
                        wiFiFragment.onClick(null);
                    }
                    firebaseAnalytics.logEvent(Event.PERMISSION_RESULT, bundle);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An overlay in the placeholder takes priority: every back stack entry is popped,
        // returning straight to the pager.
        Fragment fragment = fragmentManager.findFragmentById(R.id.placeholder);
        if (fragment != null) {
            // popBackStack is asynchronous, so the entry count stays the same during the loop and
            // one pop is queued per entry.
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                fragmentManager.popBackStack();
            }
            logCurrentFragment();
            return;
        }
        // Image, media and file tabs may consume back themselves, e.g. to leave a selection or
        // folder, before the dialogs are considered.
        switch (viewPager.getCurrentItem()) {
            case 1: {
                if (pagesAdapter.getImageFragment().getImageAdapter().onBackPressed())
                    return;
                break;
            }
            case 2: {
                if (pagesAdapter.getMediaFragment().onBackPressed())
                    return;
                break;
            }
            case 3: {
                if (pagesAdapter.getFileFragment().onBackPressed())
                    return;
                break;
            }
        }
        // A visible member list with a bound service means a connection is shown, so back asks to
        // disconnect instead of exiting.
        if (socketService != null && recyclerView_members.getVisibility() == View.VISIBLE) {
            stopDialog.show();
            return;
        }
        exitDialog.show();
    }


    public void setPort(final int port) {
        // The port label is set on the UI thread, so this can be called from any thread.
        runOnUiThread(() -> textView_main_port.setText(String.valueOf(port)));
    }

    /**
     * Adds without a duplicate check, unlike the address and port overload.
     */
    public void addMember(Member member) {
        members.add(member);
        runOnUiThread(() -> membersAdapter.notifyDataSetChanged());
    }

    /**
     * Skips the add when an equal Member is already listed; equality is whatever Member defines
     * for a probe built from this address and port.
     */
    public void addMember(InetAddress address, int port) {
        Member member = new Member(address, port, "");
        if (!members.contains(member)) {
            members.add(member);
            runOnUiThread(() -> membersAdapter.notifyDataSetChanged());
        }
    }

    /**
     * The probe carries only the address, with port 0 and an empty name, so matching depends on
     * Member equality. Unlike addMember, the adapter refresh is not posted to the UI thread.
     */
    public void removeMember(InetAddress address) {
        Member member = new Member(address, 0, "");
        if (members.contains(member)) {
            members.remove(member);
            membersAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Switches the top bar to the member row once connected. Discovery always stops, but a device
     * that is group owner keeps its NSD registration and Wi-Fi Direct service. Requires the socket
     * service to be bound.
     */
    public void showMembersList() {
        getNsdHelper().stopDiscovery();
        getWiFiDirectHelper().stopDiscovery();
        if (!getSocketService().getServer().isGroupOwner()) {
            getNsdHelper().unregister();
            getWiFiDirectHelper().unregisterService();
        }

        card_start.setVisibility(View.GONE);
        recyclerView_members.setVisibility(View.VISIBLE);
    }

    public void showMainId() {
        layout_main_id.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses showMembersList on the views and drops the Wi-Fi Direct connection; discovery and
     * registration are not restarted here.
     */
    public void hideMembersList() {
        layout_main_id.setVisibility(View.GONE);
        card_start.setVisibility(View.VISIBLE);
        updateMembersList();
        recyclerView_members.setVisibility(View.GONE);
        wiFiDirectHelper.disconnect();
    }

    /**
     * Updates the first member matching this address but does not refresh the row; callers need
     * updateMembersList for the change to show.
     */
    public void setName(InetAddress inetAddress, String name) {
        Member member = new Member(inetAddress, 0, name);
        int idx = members.indexOf(member);
        if (idx != -1) {
            members.get(idx).setName(name);
        }
    }

    /**
     * Same address probe as setName; the picture shows only after updateMembersList.
     */
    public void setDp(InetAddress inetAddress, ImageData imageData) {
        Member member = new Member(inetAddress, 0, "");
        int idx = members.indexOf(member);
        if (idx != -1) {
            members.get(idx).setImageData(imageData);
        }
    }

    public void updateMembersList() {
        membersAdapter.notifyDataSetChanged();
    }

    public void removeStartFragments() {
        // Each screen is removed only if its view is on screen. commitAllowingStateLoss lets this
        // run even after the activity's state is saved.
        if (connectFragment != null && connectFragment.getView() != null &&
                connectFragment.getView().getGlobalVisibleRect(new Rect())) {
            logCurrentFragment();
            fragmentManager.beginTransaction().remove(connectFragment).commitAllowingStateLoss();
        }
        if (wiFiFragment != null && wiFiFragment.getView() != null &&
                wiFiFragment.getView().getGlobalVisibleRect(new Rect())) {
            logCurrentFragment();
            fragmentManager.beginTransaction().remove(wiFiFragment).commitAllowingStateLoss();
        }
    }

    public void showConnectFragment() {
        // A new instance each time, kept in the field so removeStartFragments and the wifi
        // listener can reach it.
        connectFragment = new ConnectFragment();
        logScreenName(connectFragment.getClass().getSimpleName());
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
                .replace(R.id.placeholder, connectFragment).addToBackStack(null).commit();
    }

    public void showWiFiFragment() {
        // Also used by the send button and the start card when not connected; the field lets the
        // location result reach the current screen.
        wiFiFragment = new WiFiFragment();
        logScreenName(wiFiFragment.getClass().getSimpleName());
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
                .replace(R.id.placeholder, wiFiFragment).addToBackStack(null).commit();
    }

    public void removeSettingsFragment() {
        // Removes the settings screen only while its view is actually on screen.
        if (settingsFragment != null && settingsFragment.getView() != null && settingsFragment.getView().getGlobalVisibleRect(new Rect())) {
            logCurrentFragment();
            fragmentManager.beginTransaction().remove(settingsFragment).commitAllowingStateLoss();
        }
    }

    public void removeSharedFilesFragment() {
        // Same visibility check before removing the shared-files screen.
        if (sharedFilesFragment != null && sharedFilesFragment.getView() != null && sharedFilesFragment.getView().getGlobalVisibleRect(new Rect())) {
            logCurrentFragment();
            fragmentManager.beginTransaction().remove(sharedFilesFragment).commitAllowingStateLoss();
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onNavigationItemSelected(MenuItem item) {
        // Tapping a tab moves the pager and loads images, media or files the first time, matching
        // the swipe listener through the shared flags.
        switch (item.getItemId()) {
            case R.id.navigation_app:
                viewPager.setCurrentItem(0);
                break;
            case R.id.navigation_image:
                viewPager.setCurrentItem(1);
                if (!imageLoaded) {
                    imageLoaded = true;
                    pagesAdapter.getImageFragment().refreshImages();
                }
                break;
            case R.id.navigation_media:
                viewPager.setCurrentItem(2);
                if (!mediaLoaded) {
                    mediaLoaded = true;
                    pagesAdapter.getMediaFragment().refreshMusic();
                    pagesAdapter.getMediaFragment().refreshVideos();
                }
                break;
            case R.id.navigation_file:
                viewPager.setCurrentItem(3);
                if (!fileLoaded) {
                    fileLoaded = true;
                    pagesAdapter.getFileFragment().refreshFiles();
                }
                break;
            case R.id.navigation_history:
                // History has no lazy load step here.
                viewPager.setCurrentItem(4);
                break;
            default:
                // An unknown id returns false, so the item is not shown as selected and nothing is
                // logged.
                return false;
        }
        logCurrentFragment();
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The navigation view has its final size only once the window has focus, so measurement
        // waits for the first focus gain.
        if (hasFocus && calculateSizes) {
            int[] location = new int[2];
            View view = navView.findViewById(R.id.navigation_history);
            view.getLocationOnScreen(location);
            bottomNavX = location[0];
            // Y adds the navigation height after pxToDp, e.g. a top at 2000 px and a 112 px bar
            // with a factor of 2 give 2000 + 56 = 2056.
            bottomNavY = location[1] + pxToDp(navView.getHeight());
            calculateSizes = false;
        }
    }

    /**
     * Scales by horizontal xdpi over the 160 baseline, e.g. 16 dp at xdpi 320 gives round(16 × 2)
     * = 32.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Inverse of dpToPx with the same factor, e.g. 112 px at xdpi 320 gives round(112 / 2) = 56.
     */
    public int pxToDp(int px) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public void setBadge(final int resourceId, final int value) {
        // The badge is given the number first and removed when it is 0, so a zero count leaves no
        // badge.
        navView.getOrCreateBadge(resourceId).setNumber(value);
        if (value == 0) {
            navView.removeBadge(resourceId);
        }
        // The map keeps the latest value per item, zero included, and onBadgesChanged reads it
        // right after.
        badges.remove(resourceId);
        badges.put(resourceId, value);
        onBadgesChanged();
    }

    /**
     * Any positive tab badge or any shared file shows the send button. The shared-files button
     * text, its visibility and its list adapter follow the shared files whatever the badges.
     */
    public void onBadgesChanged() {
        boolean selected = false;
        for (Integer value : badges.values()) {
            if (value > 0) {
                selected = true;
            }
        }
        fab_open_shared_files.setText(String.valueOf(sharedFiles.size()));
        if (sharedFiles.size() > 0) {
            button_send.setVisibility(View.VISIBLE);
            fab_open_shared_files.setVisibility(View.VISIBLE);
        } else {
            button_send.setVisibility(selected ? View.VISIBLE : View.GONE);
            fab_open_shared_files.setVisibility(View.GONE);
        }
        // The adapter can be missing before the shared-files screen has set one up, so the refresh
        // is skipped then.
        if (sharedFilesFragment.getAdapter() != null) {
            sharedFilesFragment.getAdapter().notifyDataSetChanged();
        }
    }

    public void addHistoryBadge(int value) {
        // A zero increment does nothing and posts no work to the UI thread.
        if (value == 0) return;
        runOnUiThread(() -> {
            BadgeDrawable badgeDrawable = navView.getOrCreateBadge(R.id.navigation_history);
            if (badgeDrawable.hasNumber()) {
                // Adds to an existing count, e.g. 3 plus 2 shows 5; without a number the value
                // becomes the count.
                badgeDrawable.setNumber(badgeDrawable.getNumber() + value);
            } else {
                badgeDrawable.setNumber(value);
            }
        });
    }

    /**
     * Lowers the history count by one per call and removes the badge once it reaches 0.
     */
    public void removeHistoryBadge() {
        runOnUiThread(() -> {
            BadgeDrawable badgeDrawable = navView.getOrCreateBadge(R.id.navigation_history);
            if (badgeDrawable.hasNumber()) {
                badgeDrawable.setNumber(badgeDrawable.getNumber() - 1);
            }
            if (badgeDrawable.getNumber() == 0) {
                navView.removeBadge(R.id.navigation_history);
            }
        });
    }

    public HistoryItemsAdapter getHistoryAdapter() {
        // Reaches the history page through the pager adapter; the offscreen limit keeps that page
        // alive.
        return pagesAdapter.getHistoryFragment().getHistoryItemsAdapter();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Takes files or text shared from other apps. It needs extras, an action and a MIME type,
     * otherwise it returns without changes.
     */
    private void handleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        if (intent.getAction() == null || intent.getType() == null) {
            return;
        }
        if (bundle.containsKey(Intent.EXTRA_STREAM)) {
            // Stream shares are resolved on a background thread because each URI needs a content
            // provider query.
            AsyncTask.execute(() -> {
                Bundle params = new Bundle();
                params.putString(Param.SHARE_FILE_TYPE, Intent.EXTRA_STREAM);
                // One type byte from the intent's MIME type is used for every URI in the share.
                byte type = PathUtil.getTypeByte(intent.getType());
                ArrayList<Uri> uris = new ArrayList<>();
                if (intent.getAction().equals(Intent.ACTION_SEND)) {
                    uris.add((Uri) bundle.getParcelable(Intent.EXTRA_STREAM));
                    params.putInt(Param.SHARE_FILE_COUNT, 1);
                } else if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
                    ArrayList<Uri> arrayList = bundle.getParcelableArrayList(Intent.EXTRA_STREAM);
                    // A multiple-send intent without a list ends the task before anything is
                    // logged.
                    if (arrayList == null) {
                        return;
                    }
                    uris.addAll(arrayList);
                    params.putInt(Param.SHARE_FILE_COUNT, arrayList.size());
                } else {
                    return;
                }
                firebaseAnalytics.logEvent(Event.SHARE_FILE, params);
                for (Uri data : uris) {
                    FileInfo fileInfo = new FileInfo();
                    // Each file gets a new UUID, which becomes its key in sharedUris.
                    fileInfo.newUuid();
                    fileInfo.setType(type);
                    fileInfo.setIcon(ImageUtil.getImageData(this, type));
                    // The display name and size come from the provider. A URI whose query returns
                    // no cursor, no row or no name or size column is skipped.
                    Cursor returnCursor = ContentResolverCompat.query(getContentResolver(), data, null, null, null, null, null);
                    if (returnCursor == null) {
                        continue;
                    }
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    if (!returnCursor.moveToFirst() || nameIndex == -1 || sizeIndex == -1) {
                        returnCursor.close();
                        continue;
                    }
                    String name = returnCursor.getString(nameIndex);
                    long size = returnCursor.getLong(sizeIndex);
                    returnCursor.close();
                    // Splits the display name into the name and extension stored on the FileInfo.
                    String[] nameSplit = PathUtil.getNameAndExtension(name);
                    fileInfo.setName(nameSplit[0]);
                    fileInfo.setExtension(nameSplit[1]);
                    fileInfo.setLength(size);
                    // The URI is registered before the FileInfo is posted to the list, so the
                    // table already holds it when the entry appears.
                    sharedUris.put(fileInfo.getUuid(), data);
                    // The list is read on the UI thread, so it is changed there too.
                    runOnUiThread(() -> sharedFiles.add(fileInfo));
                    // Posted after the add from the same thread, so the UI queue runs the add
                    // before the badge and button refresh.
                    onSharedFilesChanged();
                }
            });
        } else if (bundle.containsKey(Intent.EXTRA_TEXT)) {
            // A text share whose text is null is ignored.
            if (bundle.getString(Intent.EXTRA_TEXT) == null) {
                return;
            }
            Bundle params = new Bundle();
            params.putString(Param.SHARE_FILE_TYPE, Intent.EXTRA_TEXT);
            firebaseAnalytics.logEvent(Event.SHARE_FILE, params);
            FileInfo fileInfo = new FileInfo();
            fileInfo.newUuid();
            fileInfo.setType(Const.TYPE_FILE);
            fileInfo.setIcon(ImageUtil.getImageData(this, Const.TYPE_FILE));
            fileInfo.setName("file");
            fileInfo.setExtension(".txt");
            String content = bundle.getString(Intent.EXTRA_TEXT);
            if (content == null) return;
            File txtCache = new File(getCacheDir(), "texts");
            txtCache.mkdirs();
            // The name uses the current time in milliseconds inside the texts cache; onCreate
            // empties that folder on the next launch.
            File txtFile = new File(txtCache, System.currentTimeMillis() + ".txt");
            try {
                txtFile.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(txtFile);
                fileOutputStream.write(content.getBytes());
                fileOutputStream.flush();
                fileOutputStream.close();
                // Length is the byte count from the default charset, the same bytes written to the
                // file.
                fileInfo.setLength(content.getBytes().length);
                sharedUris.put(fileInfo.getUuid(), Uri.fromFile(txtFile));
                // Unlike stream shares, this runs on the calling thread, so the list is changed
                // directly.
                sharedFiles.add(fileInfo);
                onSharedFilesChanged();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void onSharedFilesChanged() {
        // Badge and button refresh always runs on the UI thread, so background callers can use
        // this.
        runOnUiThread(this::onBadgesChanged);
    }

    @Override
    protected void onDestroy() {
        // Discovery and registration are torn down before the service is unbound and asked to stop
        // itself.
        getNsdHelper().unregister();
        getNsdHelper().stopDiscovery();
        getWiFiDirectHelper().unregisterService();
        getWiFiDirectHelper().stopDiscovery();
        if (isBound) {
            unbindService(connection);
        }
        if (socketService != null) {
            socketService.stopSelf();
        }
        super.onDestroy();
    }

    public HistoryDatabase getHistoryDatabase() {
        return historyDatabase;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Shares a plain-text message about the app through the system chooser.
        if (id == R.id.item_link) {
            Bundle bundle = new Bundle();
            bundle.putString(Param.SHARE_VIA, "link");
            firebaseAnalytics.logEvent(Event.SHARE, bundle);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_body));
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
            return true;
        }

        // Shares the app's own package file: it is copied out of the install directory into
        // app-specific external storage and offered through a content URI.
        if (id == R.id.item_file) {
            Bundle bundle = new Bundle();
            bundle.putString(Param.SHARE_VIA, "apk_file");
            firebaseAnalytics.logEvent(Event.SHARE, bundle);
            ApplicationInfo app = getApplicationInfo();
            PackageInfo pack;
            try {
                pack = getPackageManager().getPackageInfo(app.packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return true;
            }
            if (pack == null) {
                return true;
            }
            // publicSourceDir is the installed package file, the copy's source.
            File original = new File(app.publicSourceDir);
            File parentFile = new File(getExternalFilesDir(null), "apk");
            if (!parentFile.isDirectory()) {
                if (!parentFile.mkdirs()) {
                    return true;
                }
            }

            // Named from the app name and version name, e.g. version 2.1 gives <app name>_2.1.apk;
            // an existing file with that name is overwritten.
            File destination = new File(parentFile, getString(R.string.app_name) + "_" + pack.versionName + ".apk");
            try {
                InputStream in = new FileInputStream(original);
                OutputStream out = new FileOutputStream(destination);

                // Copies in chunks of Const.BUFFER_SIZE bytes until read returns -1 at end of
                // file.
                byte[] buf = new byte[Const.BUFFER_SIZE];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
                in.close();
                out.close();
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(
                        this,
                        "in.beldenex.swifttransfer.fileprovider",
                        destination);
                ShareCompat.IntentBuilder.from(this)
                        .setStream(uri)
                        .setType("*/*")
                        .setChooserTitle(R.string.share_via)
                        .startChooser();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }

        if (id == R.id.item_more_info) {
            // A new info screen each time, kept in the field so the wifi listener can update it
            // with the address.
            infoFragment = new InfoFragment();
            logScreenName(infoFragment.getClass().getSimpleName());
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
                    .replace(R.id.placeholder, infoFragment).addToBackStack(null).commit();
            return true;
        }
        if (id == R.id.item_about || id == R.id.item_debug) {
            // About and debug share one path: the id picks which fragment goes into the
            // placeholder.
            Fragment fragment = id == R.id.item_about ? new AboutFragment() : new DebugFragment();
            logScreenName(fragment.getClass().getSimpleName());
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
                    .replace(R.id.placeholder, fragment).addToBackStack(null).commit();
            // The screen is already shown, but the result is still taken from the superclass
            // rather than returned as true.
            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    public void showVersionConflictDialog() {
        // Built once in onCreate; this only shows it.
        conflictDialog.show();
    }

    public boolean isStopped() {
        // True after onStop until the next onStart.
        return stopped;
    }

    public void logScreenName(String name) {
        // Returns without logging before onCreate has set up analytics.
        if (firebaseAnalytics == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, MainActivity.class.getSimpleName());
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    private void logCurrentFragment() {
        logCurrentFragment(viewPager.getCurrentItem());
    }

    /**
     * Logs the page at the given pager position, 0 to 4; any other position logs nothing.
     */
    private void logCurrentFragment(int position) {
        switch (position) {
            case 0:
                logScreenName(pagesAdapter.getAppFragment().getClass().getSimpleName());
                break;
            case 1:
                logScreenName(pagesAdapter.getImageFragment().getClass().getSimpleName());
                break;
            case 2:
                logScreenName(pagesAdapter.getMediaFragment().getClass().getSimpleName());
                break;
            case 3:
                logScreenName(pagesAdapter.getFileFragment().getClass().getSimpleName());
                break;
            case 4:
                logScreenName(pagesAdapter.getHistoryFragment().getClass().getSimpleName());
                break;
        }
    }
}
