/*
 * Shows members in a RecyclerView, one item_member row per Member with its name and picture. Each
 * bind asks the activity's socket service whether the member's address has a file-info connection,
 * either among its own client connections or among those of the server object when one exists, and
 * paints the row red when it has none. The member list is shared by reference with the caller, and
 * the same activity serves both as the context for drawables and as the way to reach the socket
 * service.
 */
package in.beldenex.swifttransfer.activities;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.entities.Member;

import java.net.InetAddress;
import java.util.ArrayList;

class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.MembersHolder> {
    /**
     * Held by reference, not copied; getItemCount and binding read whatever this list holds at
     * that moment.
     */
    private ArrayList<Member> members;
    private final MainActivity activity;

    MembersAdapter(ArrayList<Member> members, MainActivity activity) {
        this.members = members;
        this.activity = activity;
    }

    /**
     * Only swaps the list; RecyclerView redraws rows only after a notify call such as
     * notifyDataSetChanged.
     */
    public void setMembers(ArrayList<Member> members) {
        this.members = members;
    }

    @NonNull
    @Override
    public MembersHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_member, parent, false);
        return new MembersHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MembersHolder holder, int position) {
        // Position must be below the current list size, which getItemCount reports.
        holder.setMember(members.get(position));
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    class MembersHolder extends RecyclerView.ViewHolder {
        final TextView memberView;
        final ImageView dpView;
        final View view;

        MembersHolder(View view) {
            super(view);
            this.view = view;
            memberView = view.findViewById(R.id.textView_member);
            dpView = view.findViewById(R.id.imageView_dp);
        }

        void setMember(Member member) {
            memberView.setText(member.getName());

            Drawable drawable = member.getDp(activity);
            // A member with no picture gets the default person icon; setting it every time also
            // clears a picture left over in a recycled row.
            if (drawable != null)
                dpView.setImageDrawable(drawable);
            else
                dpView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_person_white_24dp));

            // Members without a file-info connection are highlighted in red
            InetAddress address = member.getInetAddress();
            // The colour is decided on each bind, so a row changes only when it is rebound. The
            // own-device test below runs after this one so that its transparent colour overrides
            // red.
            if (activity.getSocketService().getFileInfoClients().containsKey(address) ||
                    (activity.getSocketService().getServer() != null && activity.getSocketService().getServer().getFileInfoClients().containsKey(address)))
                view.setBackgroundColor(Color.TRANSPARENT);
            else
                view.setBackgroundColor(Color.RED);

            // The own device is never highlighted
            if ((activity.getSocketService().getServer() != null &&
                    activity.getSocketService().getServer().getServerSocket() != null &&
                    activity.getSocketService().getServer().getServerSocket().getInetAddress().equals(address))
                    || (activity.getSocketService().getClient() != null && activity.getSocketService().getClient().getOwnInetAddress() != null
                    && activity.getSocketService().getClient().getOwnInetAddress().equals(address)))
                view.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
