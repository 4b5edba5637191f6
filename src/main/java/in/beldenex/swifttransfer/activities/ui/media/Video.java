/*
 * Plain data holder for one video or bucket entry: the bucket flag, id, name and bucket_thumb_id
 * are fixed at construction, while the selection flag, size text and modification time are set
 * afterwards.
 */
package in.beldenex.swifttransfer.activities.ui.media;

public class Video {
    private final boolean bucket;
    private final long id;
    private final String name;
    private final long bucket_thumb_id;
    private boolean selected;
    /**
     * Size is held as text, while dateModified stays numeric so entries can be compared by it.
     */
    private String size;
    private long dateModified;

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public Video(boolean bucket, long id, String name, long bucket_thumb_id) {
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
}
