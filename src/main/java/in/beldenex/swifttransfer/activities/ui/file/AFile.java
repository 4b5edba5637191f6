package in.beldenex.swifttransfer.activities.ui.file;

import java.io.File;

/**
 * A listed file or directory. Equality and hash use the path, so a selection made in one listing
 * still matches the entry for the same path in a later one.
 */
public class AFile {
    private final File file;

    public AFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AFile aFile = (AFile) o;
        return file.getPath().equals(aFile.file.getPath());
    }

    @Override
    public int hashCode() {
        return file.getPath().hashCode();
    }
}
