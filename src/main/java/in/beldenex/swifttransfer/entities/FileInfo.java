/*
 * Mutable description of one file or directory announced to a peer: its type code, id, name,
 * extension, icon, length, directory names and file count. name and extension start as "" rather
 * than null. The icon can be set directly or decoded from bytes, and decoding leaves it null
 * unless the result is an ImageData. deepCopy returns an instance whose icon and directory list
 * are separate from the original, so changing the copy leaves this one untouched.
 */
package in.beldenex.swifttransfer.entities;

import in.beldenex.swifttransfer.utils.Util;

import java.util.ArrayList;
import java.util.UUID;

/**
 * One file or directory announced to a peer. The icon travels as the serialized ImageData, so
 * setIcon(byte[]) reads back what the sender wrote with Util.objectToBytes.
 */
public class FileInfo {
    /**
     * Byte type code, read back exactly as set.
     */
    private byte type;
    private String uuid;
    private String name = "";
    private String extension = "";
    private ImageData icon;
    private long length;
    private ArrayList<String> dirNames;
    private int fileCount;

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Replaces any id already held with a new random UUID string.
     */
    public void newUuid() {
        this.uuid = UUID.randomUUID().toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public ImageData getIcon() {
        return icon;
    }

    public void setIcon(ImageData icon) {
        this.icon = icon;
    }

    public void setIcon(byte[] bytes) {
        // Util.bytesToObject is given both ImageData.class and byte[].class; any result that is
        // not an ImageData, null included, leaves the icon null.
        Object object = Util.bytesToObject(bytes, ImageData.class, byte[].class);
        this.icon = object instanceof ImageData ? (ImageData) object : null;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public ArrayList<String> getDirNames() {
        return dirNames;
    }

    public void setDirNames(ArrayList<String> dirNames) {
        this.dirNames = dirNames;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    /**
     * A copy that can be changed without touching this object or sharing its list or icon.
     */
    public FileInfo deepCopy() {
        FileInfo fileInfo = new FileInfo();
        fileInfo.type = type;
        fileInfo.uuid = uuid;
        fileInfo.name = name;
        fileInfo.extension = extension;
        // The icon is copied through its own deepCopy, and a null icon stays null.
        fileInfo.icon = icon == null ? null : icon.deepCopy();
        fileInfo.length = length;
        // A new list with the same strings, which are immutable and can be shared; a null list
        // stays null.
        fileInfo.dirNames = dirNames == null ? null : new ArrayList<>(dirNames);
        fileInfo.fileCount = fileCount;
        return fileInfo;
    }
}
