/*
 * Holds one installed app for the grid: label, version, icon resource id, selection flag and an
 * optional thumbnail, with identity tied to the package name.
 */
package in.beldenex.swifttransfer.activities.ui.app;

import android.graphics.Bitmap;

import java.util.Objects;

public class App{
    public int icon;
    String name;
    String version;
    final String packageName;
    boolean isSelected = false;
    Bitmap image = null;
    App(String packageName){
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Equality and hashing use only the final packageName, so changing the name, version,
     * selection or image never changes which app an entry matches.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        App app = (App) o;
        return packageName.equals(app.packageName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName);
    }
}
