/*
 * Writes one incoming file to disk on its own thread. The handler's reader thread fills
 * receivedBytes with chunks and then an empty array to end; this thread writes each chunk and adds
 * its size to saved. A scheduled task reports saved as a percent of finalLength each second. The
 * finally block closes the file, has the media scanner index it, and sets the final progress.
 */
package in.beldenex.swifttransfer.components;

import android.media.MediaScannerConnection;

import in.beldenex.swifttransfer.Const;
import in.beldenex.swifttransfer.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

class ReceiveLoader extends Thread {
    private final MainActivity activity;
    ArrayBlockingQueue<byte[]> receivedBytes = null;
    String uuid;
    long length = 0;
    long finalLength = 0;
    File file;
    boolean dir = false;
    AtomicLong saved;
    private boolean updateProgress;
    ScheduledExecutorService scheduledExecutorServiceProgress = null;
    /**
     * These are set by the handler before start(). buffer, read and bytesToRead are only the
     * handler's scratch space for socket reads.
     */
    byte[] buffer;
    int read;
    int bytesToRead;

    ReceiveLoader(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // For a directory file, saved is the directory's shared counter, so the percent spans all
        // its files.
        if (!dir)
            saved = new AtomicLong();
        //Periodic progress updates, skipped for small files inside a directory
        if (!(dir && length < Const.FILE_MIN_LENGTH)) {
            scheduledExecutorServiceProgress = Executors.newSingleThreadScheduledExecutor();
            scheduledExecutorServiceProgress.scheduleWithFixedDelay(() -> {
                int percent = (int) (saved.get() * 100L / finalLength);
                if (activity.getHistoryAdapter() != null) {
                    activity.getHistoryAdapter().setProgress(uuid, percent);
                }
            }, 1000, 1000, TimeUnit.MILLISECONDS);
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // take blocks until the handler queues data; an empty chunk ends the loop.
            byte[] chunk = receivedBytes.take();
            while (chunk.length > 0) {
                outputStream.write(chunk);
                saved.addAndGet(chunk.length);
                chunk = receivedBytes.take();
            }
            receivedBytes.clear();
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (scheduledExecutorServiceProgress != null) {
                scheduledExecutorServiceProgress.shutdown();
                scheduledExecutorServiceProgress = null;
            }
            MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, new String[]{"*/*"}, null);
            if (!dir) {
                // After a normal finish the handler has counted length down to 0, so this reports
                // 100.
                int percent = length == 0 ? 100 : (int) (saved.get() * 100L / length);
                if (activity.getHistoryAdapter() != null)
                    activity.getHistoryAdapter().setProgress(uuid, percent);
                // The history badge is removed here for plain files; a directory's badge is
                // removed by the handler when its last file completes.
                activity.removeHistoryBadge();
            } else if (updateProgress) {
                int percent = (int) (saved.get() * 100L / finalLength);
                if (activity.getHistoryAdapter() != null)
                    activity.getHistoryAdapter().setProgress(uuid, percent);
            }
            /* release memory */
            receivedBytes = null;
            uuid = null;
            file = null;
            length = 0;
            buffer = null;
            read = 0;
            bytesToRead = 0;
            interrupt();
        }
    }

    @Override
    public String toString() {
        return "ReceiveLoader{" +
                "uuid='" + uuid + '\'' +
                ", file=" + file +
                ", length=" + length +
                '}';
    }
}
