/*
 * Serializable image holder that keeps the picture as encoded bytes plus a decoded Drawable cache.
 * The cache is transient, so only the bytes pass through serialization and getDrawable rebuilds
 * the Drawable on demand. The available flag records whether the bytes can be used. Instances can
 * be built from a Bitmap (stored as PNG), a Drawable, a file path or raw bytes.
 */
package in.beldenex.swifttransfer.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import in.beldenex.swifttransfer.utils.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

public class ImageData implements Serializable {
    private byte[] data;
    /**
     * Null after deserialization; getDrawable fills it again from data on first use.
     */
    private transient Drawable drawable;
    private boolean available = false;

    public ImageData() {
    }

    public ImageData(Bitmap bitmap) {
        setData(bitmap);
    }

    public ImageData(Drawable drawable) {
        setData(drawable);
    }

    public ImageData(String path) {
        setData(path);
    }

    /**
     * Marks the data available without looking at its length, so even an empty array counts as
     * available.
     */
    public ImageData(byte[] bytes) {
        this.data = bytes;
        this.available = true;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * A null drawable only clears available and leaves data as it was; otherwise the original
     * drawable is kept as the cache and its bitmap is stored as PNG bytes.
     */
    private void setData(Drawable drawable) {
        if (drawable == null) {
            available = false;
            return;
        }
        this.drawable = drawable;
        setData(ImageUtil.getBitmapFromDrawable(drawable));
    }

    private void setData(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        this.data = bos.toByteArray();
        if (this.data.length > 0)
            this.available = true;
    }

    /**
     * Clears the cached drawable first, so getDrawable decodes the new bytes. available is set
     * only when the read returns at least one byte, and a missing or unreadable file leaves data
     * and available unchanged.
     */
    public void setData(String path) {
        drawable = null;
        File file = new File(path);
        if (file.isFile() && file.canRead()) {
            data = new byte[(int) file.length()];
            try (FileInputStream fis = new FileInputStream(file)) {
                if (fis.read(data) > 0)
                    this.available = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Drawable getDrawable(Context context) {
        if (!available) return null;
        if (drawable != null) return drawable;
        // Decodes only on the first call after construction or deserialization; later calls return
        // the cached drawable.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        drawable = new BitmapDrawable(context.getResources(), bitmap);
        return drawable;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * The copy shares the same byte array and gets a fresh Drawable from the constant state when
     * there is one; otherwise its drawable stays null and is decoded lazily.
     */
    public ImageData deepCopy() {
        ImageData imageData = new ImageData();
        imageData.available = available;
        imageData.data = data;
        if (drawable != null && drawable.getConstantState() != null) {
            imageData.drawable = drawable.getConstantState().newDrawable();
        }
        return imageData;
    }
}
