/*
 * Binds the app list to grid rows and tracks which rows are selected. Each row holder loads the
 * app's icon through Glide from an android.resource URI, shows the label and package name, and
 * toggles selection on click. Selection is stored twice: the isSelected flag on each App drives
 * the check mark when rows are rebound, and selectedApps lists adapter positions for sending. The
 * activity's navigation badge is updated whenever that list changes.
 */
package in.beldenex.swifttransfer.activities.ui.app;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.MainActivity;

import java.util.ArrayList;

class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.AppsHolder> {
    /**
     * Shared with AppSender for thumbnail size: 72 until an adapter is built, then 45dp converted
     * to pixels.
     */
    static int appThumbSize =72;
    final RequestManager withGlide;
    /**
     * Adapter positions in click order; they are valid only for the current list, which is why
     * setApps clears them.
     */
    private final ArrayList<Integer> selectedApps= new ArrayList<>();
    private ArrayList<App> apps;
    private final MainActivity activity;
    final Drawable defaultIcon;

    public void setApps(ArrayList<App> apps) {
        this.apps = apps;
        // The old positions would point at different apps in the new list, so the selection and
        // badge reset together.
        selectedApps.clear();
        activity.setBadge(R.id.navigation_app,selectedApps.size());
    }

    public ArrayList<Integer> getSelectedApps() {
        return selectedApps;
    }

    AppsAdapter(MainActivity activity,AppFragment appFragment, ArrayList<App> apps) {
        super();
        this.activity = activity;
        this.apps = apps;
        PackageManager pm= activity.getPackageManager();
        appThumbSize = activity.dpToPx(45);
        withGlide= Glide.with(appFragment);

        // The platform's default activity icon, used as the placeholder and as the fallback when
        // an app has no icon id.
        defaultIcon = pm.getDefaultActivityIcon();
    }

    @Override
    public @NonNull
    AppsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);
        return new AppsHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull AppsHolder holder, final int position) {
        // Binding only records the position; the holder itself fetches the App and fills the
        // views.
        holder.setPosition(position);
    }


    @Override
    public int getItemCount() {
        return apps.size();
    }
    /**
     * Unflags each selected App before emptying the list, so rows rebound later show no check
     * mark.
     */
    public void clearSelectedApps()
    {
        for (Integer i: selectedApps) {
            apps.get(i).isSelected=false;
        }
        selectedApps.clear();
        activity.setBadge(R.id.navigation_app,0);
    }
    public App getApp(Integer i)
    {
        return apps.get(i);
    }
    static class AppsHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private int position;
        final View view;
        final AppsAdapter adapter;
        final ImageView imageView_app;
        final ImageView imageView_app_check;
        final  ImageView imageView_app_throw;
        final View highlight_app;
        final TextView textView_app_name;
        final TextView textView_app_package_name;
        App app;

        public AppsHolder(View view, AppsAdapter adapter) {
            super(view);
            this.view=view;
            this.adapter = adapter;
            imageView_app = view.findViewById(R.id.imageView_app);
            imageView_app_throw = view.findViewById(R.id.imageView_app_throw);
            imageView_app_check = view.findViewById(R.id.imageView_check_app);
            highlight_app = view.findViewById(R.id.highlight_app);
            textView_app_name = view.findViewById(R.id.textView_app_name);
            textView_app_package_name = view.findViewById(R.id.textView_app_package_name);
            view.setOnClickListener(this);
        }

        public void setPosition(int position)
        {
            this.position=position;
            Uri uri = null;
            app = adapter.apps.get(position);
            // An icon id of 0 means no resource, so no URI is built; otherwise the URI names the
            // resource inside the app's own package.
            if (app.icon != 0) {
                uri =  Uri.parse("android.resource://" + app.packageName + "/" + app.icon);
            }
            if(uri != null)
                adapter.withGlide.load(uri).placeholder(adapter.defaultIcon).into(imageView_app);
            if(uri != null)
                adapter.withGlide.load(uri).placeholder(adapter.defaultIcon).into(imageView_app_throw);
            else
            {
                // Clearing cancels any load still pending from a previous bind of this recycled
                // holder, so an old icon cannot land after the default is set.
                adapter.withGlide.clear(imageView_app);
                adapter.withGlide.clear(imageView_app_throw);
                imageView_app.setImageDrawable(adapter.defaultIcon);
                imageView_app_throw.setImageDrawable(adapter.defaultIcon);
            }
            textView_app_name.setText(app.name);
            textView_app_package_name.setText(app.packageName);

            setSelected(app.isSelected);
        }

        @Override
        public void onClick(View v) {
            // The flag on the App flips first, so it survives recycling; the position list then
            // follows it.
            app.isSelected = !app.isSelected;
            setSelected(app.isSelected);
            if(app.isSelected)
                adapter.selectedApps.add(position);
            else
                adapter.selectedApps.remove((Integer) position);
            adapter.activity.setBadge(R.id.navigation_app,adapter.selectedApps.size());
        }
        /**
         * The check mark and the highlight overlay are shown or hidden together.
         */
        public void setSelected(boolean selected)
        {
            imageView_app_check.setVisibility(selected?View.VISIBLE:View.GONE);
            highlight_app.setVisibility(selected?View.VISIBLE:View.GONE);
        }
    }
}
