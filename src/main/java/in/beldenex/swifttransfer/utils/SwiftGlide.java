/*
 * Glide app module that lets Glide load thumbnails for Music items. registerComponents adds a
 * loader factory, the loader builds a fetcher per request keyed on the Music object, and the
 * fetcher reads album or track art from the media store, re-encodes it as PNG and hands Glide the
 * bytes in a ByteBuffer. On Android Q and later the platform thumbnail API is used; earlier
 * versions read the album art path or go through ImageUtil.
 */
package in.beldenex.swifttransfer.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.signature.ObjectKey;

import in.beldenex.swifttransfer.activities.ui.media.Music;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

@GlideModule
public class SwiftGlide extends AppGlideModule {

    /**
     * Looks up the album art file path for an album id; returns null when the query gives no
     * cursor or no matching row.
     */
    private static String getAlbumThumbPath(Context context, long id) {
        @SuppressLint("Recycle")
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums._ID + "=?", new String[]{Long.toString(id)}, null);
        String ret = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) ret = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
            cursor.close();
        }
        return ret;
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // append places this loader after any loaders already registered for the Music to
        // ByteBuffer pair.
        registry.append(Music.class, ByteBuffer.class, new MusicThumbModelLoader.Factory(context));
    }

    public static class MusicThumbModelLoader implements ModelLoader<Music, ByteBuffer> {
        private final Context context;

        public MusicThumbModelLoader(Context context) {
            this.context = context;
        }

        @Override
        public boolean handles(@NonNull Music model) {
            // Claims every Music model, so no other check runs before buildLoadData.
            return true;
        }

        @Override
        public LoadData<ByteBuffer> buildLoadData(@NonNull Music model, int width, int height, @NonNull Options options) {
            // Cache entries are keyed by the Music object, so its equals and hashCode decide
            // reuse; width and height are ignored and the thumbnail size is fixed in the fetcher.
            return new LoadData<>(new ObjectKey(model), new MusicThumbDataFetcher(model, context));
        }

        public static class Factory implements ModelLoaderFactory<Music, ByteBuffer> {
            private final Context context;

            public Factory(Context context) {
                this.context = context;
            }

            @NonNull
            @Override
            public ModelLoader<Music, ByteBuffer> build(@NonNull MultiModelLoaderFactory multiFactory) {
                // Each build gets a new loader sharing the factory's context.
                return new MusicThumbModelLoader(context);
            }

            @Override
            public void teardown() {

            }
        }

    }

    public static class MusicThumbDataFetcher implements DataFetcher<ByteBuffer> {

        private final Music music;
        private final Context context;

        public MusicThumbDataFetcher(Music music, Context context) {
            this.music = music;
            this.context = context;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super ByteBuffer> callback) {
            Bitmap thumb = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // isBucket picks the album or the track table, with the item id appended to the
                // content URI.
                Uri uri = Uri.withAppendedPath(music.isBucket() ? MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(music.getId()));
                try {
                    // A FileNotFoundException means no art is available: thumb stays null and the
                    // load fails without a stack trace.
                    thumb = context.getContentResolver().loadThumbnail(uri, new Size(96, 96), null);
                } catch (FileNotFoundException ignored) {
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                if (music.isBucket()) {
                    String path = getAlbumThumbPath(context, music.getId());
                    if (path != null) thumb = BitmapFactory.decodeFile(path);
                } else thumb = ImageUtil.getMusicThumb(context, music.getId());
            }
            // Any path that produced no bitmap reports failure to Glide instead of data.
            if (thumb == null) {
                callback.onLoadFailed(new Exception("Thumbnail not found"));
                return;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect; the bitmap is recycled once its
            // bytes are copied, since only the bytes are passed on.
            thumb.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            thumb.recycle();
            callback.onDataReady(ByteBuffer.wrap(byteArray));
        }

        @Override
        public void cleanup() {

        }

        @Override
        public void cancel() {

        }

        @NonNull
        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // Data comes from the device's own media store.
            return DataSource.LOCAL;
        }
    }
}
