/*
 * Drives the connect screen by showing one panel at a time: the main choice, a hosting panel, an
 * ID panel, an address panel and a client status panel. Creating a group marks the socket
 * service's server as group owner and shows this device's ID. Joining by ID or by host and port
 * clears that flag, starts the service's client and logs a connection attempt. The public error
 * setters and updateIp need onViewCreated to have found the views first. On the IME next action,
 * focus moves from field to field, and the keyboard is hidden when the fragment stops.
 */
package in.beldenex.swifttransfer.activities.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import in.beldenex.swifttransfer.Const.Event;
import in.beldenex.swifttransfer.Const.Param;
import in.beldenex.swifttransfer.Const.Value;
import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.components.Server;
import in.beldenex.swifttransfer.components.SocketService;
import in.beldenex.swifttransfer.utils.LayoutUtil;
import in.beldenex.swifttransfer.utils.NetUtil;

public class ConnectFragment extends Fragment {
    /**
     * Looked up in onViewCreated; they stay null if the host is missing or has no socket service,
     * and the public methods assume they are set.
     */
    private TextView tv_status_server, tv_connecting, textView_ip_last_node, textView_no_ip;
    private View constraintLayout_connect_main, constraintLayout_connect_server, constraintLayout_connect_connect, constraintLayout_connect_id, constraintLayout_connect_client,
            retry_client, retry_server;
    private EditText editText_port, editText_host, editText_id, editText_id_port;
    /**
     * activity and service are captured once in onViewCreated and used by every listener
     * afterwards.
     */
    private MainActivity activity;
    private SocketService service;
    /**
     * Null until onViewCreated; setStatusErrorClient checks it because it can be called from
     * outside this fragment.
     */
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connect, container, false);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        activity = (MainActivity) getActivity();
        // Returning here leaves every view field null and no listener attached.
        if (activity == null) return;

        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        service = activity.getSocketService();
        // Without a socket service, nothing is wired: the layout shows, but none of its buttons
        // react.
        if (service == null) return;

        tv_status_server = v.findViewById(R.id.tv_connect_status_server);
        tv_connecting = v.findViewById(R.id.tv_connecting);
        constraintLayout_connect_main = v.findViewById(R.id.constraintLayout_connect_main);
        constraintLayout_connect_server = v.findViewById(R.id.constraintLayout_connect_server);
        constraintLayout_connect_connect = v.findViewById(R.id.constraintLayout_connect_connect);
        constraintLayout_connect_id = v.findViewById(R.id.constraintLayout_connect_id);
        constraintLayout_connect_client = v.findViewById(R.id.constraintLayout_connect_client);
        editText_port = v.findViewById(R.id.editText_port);
        editText_host = v.findViewById(R.id.editText_host);
        editText_id = v.findViewById(R.id.editText_id);
        editText_id_port = v.findViewById(R.id.editText_id_port);
        textView_ip_last_node = v.findViewById(R.id.textView_ip_last_node);
        textView_no_ip = v.findViewById(R.id.textView_no_ip);

        View btClose = v.findViewById(R.id.bt_close);
        btClose.setOnClickListener((View view) -> {
            activity.logScreenName(getClass().getSimpleName());
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .remove(ConnectFragment.this)
                    .commit();
        });
        TooltipCompat.setTooltipText(btClose, getString(R.string.close));

        // Only when the Wi-Fi Direct helper is initialized does the button open the Wi-Fi screen;
        // otherwise it is disabled and turned into a red notice.
        if (activity.getWiFiDirectHelper().isInitialized())
            v.findViewById(R.id.bt_connect_to_device).setOnClickListener((View view) -> activity.showWiFiFragment());
        else {
            Button bt = v.findViewById(R.id.bt_connect_to_device);
            bt.setEnabled(false);
            bt.setText(R.string._wifi_direct_not_supported);
            bt.setTextColor(Color.RED);
        }

        // Prefills the host with the address that connect last saved under the key "ip", or an
        // empty string on first use.
        editText_host.setText(PreferenceManager.getDefaultSharedPreferences(activity).getString("ip", ""));

        // Hosting: switches to the server panel and shows the members list and this device's ID,
        // then marks the server as group owner; both join paths set this back to false.
        v.findViewById(R.id.bt_create).setOnClickListener((view) -> {
            constraintLayout_connect_main.setVisibility(View.GONE);
            constraintLayout_connect_server.setVisibility(View.VISIBLE);
            activity.showMembersList();

            updateIp();
            activity.showMainId();
            service.getServer().setGroupOwner(true);
        });
        v.findViewById(R.id.bt_join).setOnClickListener((view) -> {
            constraintLayout_connect_main.setVisibility(View.GONE);
            constraintLayout_connect_id.setVisibility(View.VISIBLE);
            LayoutUtil.showKeyboardFrom(activity, editText_id);
        });

        // On IME next, focus moves from the ID field to the port field instead of submitting.
        editText_id.setOnEditorActionListener((v1, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                LayoutUtil.showKeyboardFrom(activity, editText_id_port);
                return true;
            }
            return false;
        });

        // Advances to the port field as soon as the ID reaches three characters, the longest last
        // part of an IPv4 address (for example 255). It also fires when deleting back down to
        // three characters.
        editText_id.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 3)
                    LayoutUtil.showKeyboardFrom(activity, editText_id_port);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // IME next on the port field submits the ID form directly; connect_id ignores its View
        // argument, so null is passed.
        editText_id_port.setOnEditorActionListener((v1, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                connect_id(null);
                return true;
            }
            return false;
        });

        editText_host.setOnEditorActionListener((v1, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                LayoutUtil.showKeyboardFrom(activity, editText_port);
                return true;
            }
            return false;
        });

        // Same for the address form: IME next on the port field calls connect.
        editText_port.setOnEditorActionListener((v1, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                connect(null);
                return true;
            }
            return false;
        });

        // Switches from the address panel to the ID panel, hiding the address keyboards first so
        // only the ID field takes input.
        v.findViewById(R.id.button_enter_id).setOnClickListener((view) -> {
            LayoutUtil.hideKeyboardFrom(activity, editText_host);
            LayoutUtil.hideKeyboardFrom(activity, editText_port);
            constraintLayout_connect_id.setVisibility(View.VISIBLE);
            constraintLayout_connect_connect.setVisibility(View.GONE);
            LayoutUtil.showKeyboardFrom(activity, editText_id);
        });
        v.findViewById(R.id.button_enter_ip).setOnClickListener((view) -> {
            LayoutUtil.hideKeyboardFrom(activity, editText_id);
            LayoutUtil.hideKeyboardFrom(activity, editText_id_port);
            constraintLayout_connect_connect.setVisibility(View.VISIBLE);
            constraintLayout_connect_id.setVisibility(View.GONE);
            LayoutUtil.showKeyboardFrom(activity, editText_host);
        });

        v.findViewById(R.id.fab_update_ip).setOnClickListener((view) -> updateIp());
        // Info is opened with replace and a back-stack entry, so Back returns here, unlike the
        // close button, which removes this fragment outright.
        v.findViewById(R.id.button_more_info).setOnClickListener((view) -> {
            InfoFragment infoFragment = new InfoFragment();
            activity.logScreenName(infoFragment.getClass().getSimpleName());
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
                    .replace(R.id.placeholder, infoFragment)
                    .addToBackStack(null)
                    .commit();
        });

        v.findViewById(R.id.bt_connect).setOnClickListener(this::connect);
        v.findViewById(R.id.bt_connect_id).setOnClickListener(this::connect_id);
        // The retry buttons are made visible by setStatusErrorServer and setStatusErrorClient;
        // both hand control to the activity's showConnectFragment.
        retry_server = v.findViewById(R.id.button_server_retry);
        retry_server.setOnClickListener((view) -> {
            activity.showConnectFragment();

        });
        retry_client = v.findViewById(R.id.button_client_retry);
        retry_client.setOnClickListener((view) -> {
            activity.showConnectFragment();
        });

    }

    /**
     * Reads the current local address from NetUtil and passes it to updateIp(String).
     */
    public void updateIp() {
        updateIp(NetUtil.getLocalInetAddress(activity));
    }

    @SuppressLint("SetTextI18n")
    public void updateIp(String ip) {
        // An empty string means no address, so the no-IP notice replaces the ID line.
        if (ip.isEmpty()) {
            textView_no_ip.setVisibility(View.VISIBLE);
            textView_ip_last_node.setVisibility(View.GONE);
        } else {
            textView_ip_last_node.setText(getString(R.string._id, ip.substring(ip.lastIndexOf(".") + 1), Server.getPort()));
            textView_ip_last_node.setVisibility(View.VISIBLE);
            textView_no_ip.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the message in red and reveals the client retry button. An analytics error event is
     * logged only when the message is non-empty, the fragment's view is at least partly on screen
     * and analytics has been set up.
     */
    public void setStatusErrorClient(String errorMessage) {
        tv_connecting.setText(errorMessage);
        tv_connecting.setTextColor(Color.RED);
        retry_client.setVisibility(View.VISIBLE);

        if (errorMessage.equals("")) return;
        // getGlobalVisibleRect returns false when no part of the view is on screen, so errors
        // raised while the screen is hidden are not logged.
        Rect scrollBounds = new Rect();
        if (getView() == null || !getView().getGlobalVisibleRect(scrollBounds)) return;

        if (firebaseAnalytics == null) return;
        Bundle bundle = new Bundle();
        bundle.putString(Param.CONNECTION_VIA, Value.CONNECTION_HOST);
        bundle.putString(Param.ERROR, errorMessage);
        firebaseAnalytics.logEvent(Event.CONNECTION_ERROR, bundle);
    }

    /**
     * Unlike the client path, server errors log no analytics event.
     */
    public void setStatusErrorServer(String errorMessage) {
        tv_status_server.setText(errorMessage);
        tv_status_server.setTextColor(Color.RED);
        retry_server.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the peer address from this device's address prefix and the typed ID. If this device
     * has no address, or the ID or the port is empty, it returns and the ID panel stays open.
     */
    private void connect_id(View bt) {
        LayoutUtil.hideKeyboardFrom(activity, editText_id);
        LayoutUtil.hideKeyboardFrom(activity, editText_id_port);

        String id = editText_id.getText().toString();
        String ownIp = NetUtil.getLocalInetAddress(activity);
        // The id is the last part of the host address on the local network
        if (!ownIp.isEmpty() && !id.isEmpty())
            id = ownIp.substring(0, ownIp.lastIndexOf(".") + 1) + id;

        // ownIp is checked again because, when it is empty, the ID was left without a prefix and
        // is still non-empty.
        if (id.isEmpty() || ownIp.isEmpty()) return;
        // The port is passed on as typed text; it is not parsed here.
        if (editText_id_port.getText().toString().isEmpty()) return;

        constraintLayout_connect_id.setVisibility(View.GONE);
        constraintLayout_connect_client.setVisibility(View.VISIBLE);

        // Clears group ownership before the client starts, the opposite of the create button.
        service.getServer().setGroupOwner(false);
        service.startClient(id, editText_id_port.getText().toString());

        // firebaseAnalytics is already set here, because onViewCreated assigns it before it
        // attaches any listener.
        Bundle bundle = new Bundle();
        bundle.putString(Param.CONNECTION_VIA, Value.CONNECTION_ID);
        firebaseAnalytics.logEvent(Event.CONNECTION_ATTEMPT, bundle);
    }

    /**
     * Like connect_id, this returns early and keeps the address panel open when either field is
     * empty.
     */
    private void connect(View bt) {
        LayoutUtil.hideKeyboardFrom(activity, editText_host);
        LayoutUtil.hideKeyboardFrom(activity, editText_port);

        String host = editText_host.getText().toString();
        if (host.isEmpty()) return;
        String port = editText_port.getText().toString();
        if (port.isEmpty()) return;

        // Only this path saves the host, and it does so before the client starts, whether or not
        // the connection later succeeds; the next onViewCreated prefills it.
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit()
                .putString("ip", host)
                .apply();

        constraintLayout_connect_connect.setVisibility(View.GONE);
        constraintLayout_connect_client.setVisibility(View.VISIBLE);

        service.getServer().setGroupOwner(false);
        service.startClient(host, port);

        Bundle bundle = new Bundle();
        bundle.putString(Param.CONNECTION_VIA, Value.CONNECTION_HOST);
        firebaseAnalytics.logEvent(Event.CONNECTION_ATTEMPT, bundle);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard for all four fields, since any one of them may have had focus when
        // the screen left.
        LayoutUtil.hideKeyboardFrom(activity, editText_host);
        LayoutUtil.hideKeyboardFrom(activity, editText_port);
        LayoutUtil.hideKeyboardFrom(activity, editText_id);
        LayoutUtil.hideKeyboardFrom(activity, editText_id_port);
    }
}
