/*
 * Shows a one-time text dump of the socket server's client lists, the service's file-info clients
 * and the activity's members. It is built once when the view is created and is not refreshed while
 * the fragment stays open.
 */
package in.beldenex.swifttransfer.activities.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.MainActivity;

public class DebugFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_debug, container, false);

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) return root;

        TextView textView = root.findViewById(R.id.textView_debug);
        // Each collection is joined in through its string form, so the output format depends on
        // those collections and their elements' toString.
        String text = "clientsHandlers: " + mainActivity.getSocketService().getServer().getClients() +
                "\n\nfileInfoClientHandlers: " + mainActivity.getSocketService().getServer().getFileInfoClients() +
                "\n\nfileInfoClients: " + mainActivity.getSocketService().getFileInfoClients() +
                "\n\nmembers: " + mainActivity.getMembers() +
                "\n\n";
        textView.setText(text);
        return root;
    }
}
