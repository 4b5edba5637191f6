/*
 * Shows this device's local address, the ID taken from its last part and the server port, and
 * refreshes them on swipe. update() reads the address from NetUtil and passes it to
 * update(String), which also ends the swipe spinner. The same method therefore serves for the
 * first fill and as the refresh callback.
 */
package in.beldenex.swifttransfer.activities.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.components.Server;
import in.beldenex.swifttransfer.utils.NetUtil;

public class InfoFragment extends Fragment {
    private TextView textView_ip_address, textView_no_ip_info, textView_id_info, textView_port_info;
    private SwipeRefreshLayout refreshLayout_info;
    private MainActivity activity;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_info, container, false);
        activity = (MainActivity) getActivity();

        // With no host, none of the view fields are set and update is never called.
        if (activity == null) return root;

        textView_ip_address = root.findViewById(R.id.textView_ip_address);
        textView_no_ip_info = root.findViewById(R.id.textView_no_ip_info);
        textView_id_info = root.findViewById(R.id.textView_id_info);
        textView_port_info = root.findViewById(R.id.textView_port_info);

        // Removes this fragment in a new transaction instead of popping the back stack.
        View fabInfo = root.findViewById(R.id.fab_info);
        fabInfo.setOnClickListener(v -> {
            activity.logScreenName(getClass().getSimpleName());
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .remove(InfoFragment.this)
                    .commit();
        });
        TooltipCompat.setTooltipText(fabInfo, getString(R.string.back));

        refreshLayout_info = root.findViewById(R.id.refreshLayout_info);
        refreshLayout_info.setOnRefreshListener(this::update);
        update();
        return root;
    }

    public void update() {
        update(NetUtil.getLocalInetAddress(activity));
    }

    @SuppressLint("SetTextI18n")
    public void update(String ip) {
        // The port is written on both paths, even when there is no address.
        textView_port_info.setText(String.valueOf(Server.getPort()));
        if (ip.isEmpty()) {
            textView_no_ip_info.setVisibility(View.VISIBLE);
            textView_ip_address.setVisibility(View.INVISIBLE);
            textView_id_info.setText("");
        } else {
            textView_no_ip_info.setVisibility(View.INVISIBLE);
            textView_ip_address.setVisibility(View.VISIBLE);
            textView_ip_address.setText(ip);
            textView_id_info.setText(ip.substring(ip.lastIndexOf(".") + 1));
        }

        // Stops the spinner on both paths; on the first call from onCreateView it was not
        // refreshing, so this has no visible effect.
        refreshLayout_info.setRefreshing(false);
    }
}
