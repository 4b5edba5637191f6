/*
 * Helpers for file naming and placement: human-readable sizes, splitting a name at its last dot,
 * mapping MIME types to the app's type codes, and building paths under an app folder in external
 * storage with one subfolder per type. newFile picks a name that doesn't clash inside the type
 * folder, while mkChildDirs and newDirFile recreate a directory tree under the folder subfolder.
 */
package in.beldenex.swifttransfer.utils;

import android.content.Context;
import android.os.Environment;

import in.beldenex.swifttransfer.Const;
import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.MainActivity;

import java.io.File;
import java.io.IOException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Locale;

public class PathUtil {
    public static String getDpPath(Context context) {
        // Fixed path inside the app's private files directory.
        return context.getFilesDir() + "/dp.jpeg";
    }

    public static String bytesToReadable(long bytes) {
        long absBytes;
        // Math.abs(Long.MIN_VALUE) overflows and stays negative, so the largest positive value is
        // used.
        if (bytes == Long.MIN_VALUE) absBytes = Long.MAX_VALUE;
        else absBytes = Math.abs(bytes);
        if (absBytes < 1024) return bytes + " B";
        long value = absBytes;
        CharacterIterator characterIterator = new StringCharacterIterator("KMGTPE");
        // Each pass divides by 1024 and moves to the next unit letter while absBytes exceeds a
        // threshold just under the next unit; 5,000,000 beats the first one (0xFFFCC = 1,048,524),
        // becomes 4882 with 'M', fails the next and prints "4.8 MB", while 1536 stops at once and
        // prints "1.5 KB".
        for (int i = 40; i >= 0 && absBytes > 0xFFFCCCCCCCCCCCCL >> i; i -= 10) {
            value >>= 10;
            characterIterator.next();
        }
        // Restores the sign that the loop worked without.
        value *= Long.signum(bytes);
        return String.format(Locale.getDefault(), "%.1f %cB", value / 1024.0, characterIterator.current());
    }

    public static String[] getNameAndExtension(String name) {
        String[] out = new String[]{"", ""};
        // "archive.tar.gz" gives {"archive.tar", ".gz"}, "README" gives {"README", ""}, and
        // ".bashrc" gives {"", ".bashrc"}.
        String[] splits = name.split("\\.");
        if (splits.length == 1) out[0] = splits[0];
        else {
            for (int i = 0; i < splits.length - 1; i++) {
                out[0] = out[0] + splits[i] + ".";
            }
            out[0] = out[0].substring(0, out[0].length() - 1);
            out[1] = "." + splits[splits.length - 1];
        }
        return out;
    }

    // Type codes: 1 app, 2 image, 3 video, 4 music, 5 other, 9 directory
    public static byte getTypeByte(String mimeType) {
        // mimeType must be non-null; anything unmatched, such as text/plain, counts as TYPE_FILE.
        if (mimeType.startsWith("image/")) return Const.TYPE_IMAGE;
        if (mimeType.startsWith("audio/")) return Const.TYPE_MUSIC;
        if (mimeType.startsWith("video/")) return Const.TYPE_VIDEO;
        if (mimeType.equals("application/vnd.android.package-archive"))
            return Const.TYPE_APP;
        return Const.TYPE_FILE;
    }

    public static File newFile(MainActivity mainActivity, byte type, String fileName, String extension) {
        File file = new File(Environment.getExternalStorageDirectory(), mainActivity.getString(R.string.app_name));
        // A type with no case below leaves the file directly in the app folder.
        switch (type) {
            case Const.TYPE_DIR:
                file = new File(file, mainActivity.getString(R.string.folder));
                // Each case returns null when the subfolder is missing and can't be created.
                if (!file.isDirectory() && !file.mkdirs()) return null;
                break;
            case Const.TYPE_VIDEO:
                file = new File(file, mainActivity.getString(R.string.video));
                if (!file.isDirectory() && !file.mkdirs()) return null;
                break;
            case Const.TYPE_APP:
                file = new File(file, mainActivity.getString(R.string.app));
                if (!file.isDirectory() && !file.mkdirs()) return null;
                break;
            case Const.TYPE_IMAGE:
                file = new File(file, mainActivity.getString(R.string.image));
                if (!file.isDirectory() && !file.mkdirs()) return null;
                break;
            case Const.TYPE_FILE:
                file = new File(file, mainActivity.getString(R.string.other));
                if (!file.isDirectory() && !file.mkdirs()) return null;
                break;
            case Const.TYPE_MUSIC:
                file = new File(file, mainActivity.getString(R.string.music));
                if (!file.isDirectory() && !file.mkdirs()) return null;
                break;
        }
        File newFile = new File(file, fileName + extension);
        int counter = 1;
        // Counts up until the name is free: with "photo.jpg" and "photo (1).jpg" taken, the result
        // is "photo (2).jpg".
        while (newFile.exists()) {
            newFile = new File(file, fileName + " (" + counter + ")" + extension);
            counter++;
        }
        return newFile;
    }

    public static void mkChildDirs(MainActivity mainActivity, String dirName, ArrayList<String> childNames) {
        File file = new File(Environment.getExternalStorageDirectory(), mainActivity.getString(R.string.app_name));
        file = new File(file, mainActivity.getString(R.string.folder));
        file = new File(file, dirName);
        for (String name : childNames) {
            // Creates dirName and any missing parents as well; a failed mkdirs is not reported.
            new File(file, name).mkdirs();
        }
    }

    public static File newDirFile(MainActivity mainActivity, String dirName, String fileName, String extension) {
        File file = new File(Environment.getExternalStorageDirectory(), mainActivity.getString(R.string.app_name));
        file = new File(file, mainActivity.getString(R.string.folder));
        file = new File(file, dirName);
        File newFile = new File(file, fileName + extension);
        // Unlike newFile, no renaming: an existing file is kept and reused, and the File is
        // returned even if creating it failed.
        if (newFile.getParentFile() != null) newFile.getParentFile().mkdirs();
        try {
            newFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return newFile;
    }
}
