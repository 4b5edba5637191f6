package in.beldenex.swifttransfer.activities.ui.media;

import java.util.Objects;

/**
 * One music row: either an album (bucket) with its song count or a single song. Equality, hash
 * and toString use only the bucket flag and the id, so a song stays the same key in the selection
 * table whether or not it is selected, and the thumbnail cache key is stable.
 */
public class Music {
    private final boolean bucket;
    private final long id;
    private final String name;
    private final int songsCount;
    private boolean selected;
    private String title;
    private String size;
    private long dateModified;

    public Music(boolean bucket, long id, String name, int songsCount) {
        this.bucket = bucket;
        this.id = id;
        this.name = name;
        this.songsCount = songsCount;
    }

    public boolean isBucket() {
        return bucket;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSongsCount() {
        return songsCount;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public long getDateModified() {
        return dateModified;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Music music = (Music) o;
        return bucket == music.bucket && id == music.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(bucket, id);
    }

    @Override
    public String toString() {
        return "Music{" +
                "bucket=" + bucket +
                ", id=" + id +
                '}';
    }
}
