/*
 * Room type converters that map ImageData to and from the byte blob in the history icon column,
 * storing an unavailable image as an empty array.
 */
package in.beldenex.swifttransfer.activities.ui.history;

import androidx.room.TypeConverter;

import in.beldenex.swifttransfer.entities.ImageData;

public class Converters {
    @TypeConverter
    public static ImageData fromIcon(byte[] array) {
        return new ImageData(array);
    }

    @TypeConverter
    public static byte[] imageDataToIcon(ImageData data) {
        if(data.isAvailable()) return data.getData();
        return new byte[] {};
    }

}
