/*
 * Supplies the five pages of a view pager and keeps a typed handle to each, so other code can
 * reach a given page. Positions map in a fixed order, AppFragment at 0 through HistoryFragment at
 * 4, and any other position falls back to position 0.
 */
package in.beldenex.swifttransfer.activities.ui;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import in.beldenex.swifttransfer.activities.ui.app.AppFragment;
import in.beldenex.swifttransfer.activities.ui.file.FileFragment;
import in.beldenex.swifttransfer.activities.ui.history.HistoryFragment;
import in.beldenex.swifttransfer.activities.ui.image.ImageFragment;
import in.beldenex.swifttransfer.activities.ui.media.MediaFragment;

/**
 * Five tabs whose fragments are created once in the constructor. getItem always returns these same
 * instances, and the getters expose them. When the activity is recreated, the fragment manager
 * restores the shown fragments without calling getItem; instantiateItem then puts those in their
 * place.
 */
public class PagesAdapter extends FragmentPagerAdapter {
    /**
     * All five fields start as new instances from the constructor and can be swapped in
     * instantiateItem, so a reference taken before a swap may point at a fragment that is not
     * shown.
     */
    private HistoryFragment historyFragment;

    public HistoryFragment getHistoryFragment() {
        return historyFragment;
    }

    public AppFragment getAppFragment() {
        return appFragment;
    }

    public ImageFragment getImageFragment() {
        return imageFragment;
    }

    public MediaFragment getMediaFragment() {
        return mediaFragment;
    }

    public FileFragment getFileFragment() {
        return fileFragment;
    }

    private AppFragment appFragment;
    private ImageFragment imageFragment;
    private MediaFragment mediaFragment;
    private FileFragment fileFragment;

    public PagesAdapter(FragmentManager fm) {
        // With this behavior, only the current page reaches RESUMED; the other pages stop at
        // STARTED.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        appFragment = new AppFragment();
        imageFragment = new ImageFragment();
        mediaFragment = new MediaFragment();
        fileFragment = new FileFragment();
        historyFragment = new HistoryFragment();
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            // default falls through to case 0, so any position outside 0 to 4 returns the app
            // page.
            default:
            case 0:
                return appFragment;
            case 1:
                return imageFragment;
            case 2:
                return mediaFragment;
            case 3:
                return fileFragment;
            case 4:
                return historyFragment;
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // super returns the fragment the manager already holds for this position if there is one,
        // otherwise getItem's. Matching by type works because each of the five classes appears at
        // exactly one position.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (fragment instanceof AppFragment) appFragment = (AppFragment) fragment;
        else if (fragment instanceof ImageFragment) imageFragment = (ImageFragment) fragment;
        else if (fragment instanceof MediaFragment) mediaFragment = (MediaFragment) fragment;
        else if (fragment instanceof FileFragment) fileFragment = (FileFragment) fragment;
        else if (fragment instanceof HistoryFragment) historyFragment = (HistoryFragment) fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the five cases in getItem; a larger count would show the app page again at
        // every extra position.
        return 5;
    }
}
