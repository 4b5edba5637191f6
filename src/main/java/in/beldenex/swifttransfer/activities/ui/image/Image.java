package in.beldenex.swifttransfer.activities.ui.image;

import java.util.Objects;

/**
 * One image row: either a bucket or a single image. Identity fields are fixed, while the
 * selection, the readable size text and the modified date can change after construction.
 * Equality and hash use only the bucket flag and the id, so an image stays the same key in the
 * selection table whether or not it is selected.
 */
public class Image {
    private final boolean bucket;
    private final long id;
    private final String name;
    private final long bucket_thumb_id;
    private boolean selected;
    private String size;
    private long dateModified;

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public Image(boolean bucket, long id, String name, long bucket_thumb_id) {
        this.bucket = bucket;
        this.id = id;
        this.name = name;
        this.bucket_thumb_id = bucket_thumb_id;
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

    public long getBucket_thumb_id() {
        return bucket_thumb_id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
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
        Image image = (Image) o;
        return bucket == image.bucket && id == image.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(bucket, id);
    }
}
