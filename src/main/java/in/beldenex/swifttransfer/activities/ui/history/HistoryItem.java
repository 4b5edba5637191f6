package in.beldenex.swifttransfer.activities.ui.history;

import in.beldenex.swifttransfer.entities.ImageData;

import java.util.Objects;

/**
 * Equality and hash use only id, so a bare HistoryItem(id) works as a lookup key with indexOf. The
 * other fields play no part.
 */
public class HistoryItem {
    /**
     * id = unique id of the transfer, used for equality
     * length = readable size, e.g. "1.2 MB"
     * progress = 0-100
     * deletable = set to true once progress reaches 100
     * time = epoch millis, 0 when unknown
     * upload = true for upload
     */
    public String id, name, path, length, remoteDeviceName;
    public int type, progress;
    public boolean deletable, upload;
    public long time;
    public ImageData icon;

    public HistoryItem(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        HistoryItem myHistoryItem = (HistoryItem) obj;
        // id must not be null here, or this line throws NullPointerException.
        return (id.equals(myHistoryItem.id));
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public HistoryItem deepCopy() {
        HistoryItem historyItem = new HistoryItem(id);
        historyItem.id = this.id;
        historyItem.type = this.type;
        historyItem.name = this.name;
        historyItem.path = this.path;
        historyItem.length = this.length;
        historyItem.progress = this.progress;
        historyItem.deletable = this.deletable;
        historyItem.remoteDeviceName = this.remoteDeviceName;
        // The icon gets its own deepCopy so the copy does not share it. Every other field is a
        // String or a primitive.
        historyItem.icon = this.icon == null ? null : this.icon.deepCopy();
        historyItem.upload = this.upload;
        historyItem.time = this.time;
        return historyItem;
    }
}
