/*
 * Turns drawables, app icons and media store entries into bitmaps and type icons for the files
 * being sent. Each thumbnail method first asks the media store or the file's embedded picture for
 * a small image and, when that yields nothing, draws the file type's vector icon through
 * getIconBitmap. getBitmapFromDrawable reuses a bitmap the drawable already holds, and
 * drawToBitmap otherwise paints the drawable onto a new canvas, using FALLBACK_SIZE for any size
 * that is not positive. getImageData maps a type code to an icon wrapped in ImageData.
 */
package in.beldenex.swifttransfer.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import in.beldenex.swifttransfer.Const;
import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.entities.ImageData;

import java.io.IOException;

/**
 * Thumbnails and icons for sent files. The thumbnail and icon methods never return null: when no
 * thumbnail can be had, the icon of the file type is drawn instead.
 */
public class ImageUtil {
    /**
     * Used for a drawable without an intrinsic size, such as a plain colour, and for a requested
     * size that is not positive.
     */
    private static final int FALLBACK_SIZE = 96;

    /**
     * Returns the drawable's own bitmap when it has one, so the caller gets that bitmap and not a
     * copy.
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) return bitmap;
        }
        // Vector and colour drawables land here, drawn at their intrinsic size; a plain colour
        // reports -1 and becomes 96 by 96.
        return drawToBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    private static Bitmap drawToBitmap(Drawable drawable, int width, int height) {
        if (width <= 0) width = FALLBACK_SIZE;
        if (height <= 0) height = FALLBACK_SIZE;
        // ARGB_8888 keeps the transparency around the icon shapes.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the drawable passed in, so its bounds stay at this size after the
        // call.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    private static Bitmap getIconBitmap(Context context, int drawableId) {
        return getBitmapFromDrawable(ContextCompat.getDrawable(context, drawableId));
    }

    /**
     * The launcher icon of the package drawn at the given size, or the default activity icon when
     * the package is not installed.
     */
    public static Bitmap getAppIcon(String packageName, PackageManager packageManager, int width, int height) {
        Drawable drawable;
        try {
            // Throws NameNotFoundException when no package with that name is installed.
            drawable = packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            drawable = packageManager.getDefaultActivityIcon();
        }
        // Even a bitmap icon is redrawn here, so the result always has the requested size, or 96
        // where that size is not positive.
        return drawToBitmap(drawable, width, height);
    }

    public static Bitmap getImageThumb(Context context, long id) {
        // MICRO_KIND asks for the smallest thumbnail; null is returned when none can be made.
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id,
                MediaStore.Images.Thumbnails.MICRO_KIND, null);
        if (bitmap != null) return bitmap;
        return getIconBitmap(context, R.drawable.ic_baseline_image_accent_24);
    }

    public static Bitmap getVideoThumb(Context context, long id) {
        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id,
                MediaStore.Video.Thumbnails.MICRO_KIND, null);
        if (bitmap != null) return bitmap;
        return getIconBitmap(context, R.drawable.ic_baseline_play_circle_filled_accent_24);
    }

    /**
     * The picture embedded in the song, decoded at about FALLBACK_SIZE pixels.
     */
    public static Bitmap getMusicThumb(Context context, long id) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An id that matches no song makes setDataSource throw, which the catch below logs
            // before the music icon is used.
            retriever.setDataSource(context, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first pass only fills outWidth and outHeight and builds no bitmap.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
                int sampleSize = 1;
                // Doubles the sample size while half the current scaled size still covers
                // FALLBACK_SIZE on both sides; a 1000 by 800 picture goes 1, 2, 4, 8 and stops
                // because 1000 / 16 is 62, so it decodes at about 125 by 100.
                while (options.outWidth / (sampleSize * 2) >= FALLBACK_SIZE
                        && options.outHeight / (sampleSize * 2) >= FALLBACK_SIZE) {
                    sampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // release is in the finally block so the retriever is freed on the error path too;
                // it is allowed to throw IOException, so that is caught along with runtime errors.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (bitmap != null) return bitmap;
        return getIconBitmap(context, R.drawable.ic_baseline_music_note_accent_24);
    }

    /**
     * The icon of a file type, one of the Const.TYPE_* codes. Apps get the generic file icon here.
     */
    public static ImageData getImageData(Context context, byte type) {
        int drawableId;
        switch (type) {
            case Const.TYPE_IMAGE:
                drawableId = R.drawable.ic_baseline_image_accent_24;
                break;
            case Const.TYPE_VIDEO:
                drawableId = R.drawable.ic_baseline_play_circle_filled_accent_24;
                break;
            case Const.TYPE_MUSIC:
                drawableId = R.drawable.ic_baseline_music_note_accent_24;
                break;
            case Const.TYPE_DIR:
                drawableId = R.drawable.ic_baseline_folder_accent_24;
                break;
            default:
                // Apps and every other code fall back to the generic file icon.
                drawableId = R.drawable.ic_baseline_insert_drive_file_primary_24;
                break;
        }
        return new ImageData(ContextCompat.getDrawable(context, drawableId));
    }
}
