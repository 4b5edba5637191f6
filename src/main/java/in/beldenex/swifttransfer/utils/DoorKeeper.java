package in.beldenex.swifttransfer.utils;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import in.beldenex.swifttransfer.R;

/**
 * Asks whether a host may connect. onAccept runs on a new thread, and only when the user allows
 * it; denying or dismissing the dialog runs nothing.
 */
public class DoorKeeper {
    private final Activity activity;
    private final String hostAddress;
    private final Runnable onAccept;

    public DoorKeeper(Activity activity, String hostAddress, Runnable onAccept) {
        this.activity = activity;
        this.hostAddress = hostAddress;
        this.onAccept = onAccept;
    }

    public void show() {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(R.string.connection_request)
                .setMessage(activity.getString(R.string._allow_connection, hostAddress))
                .setPositiveButton(R.string.allow, (dialog, which) -> {
                    dialog.dismiss();
                    new Thread(onAccept).start();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                .show());
    }
}
