/*
 * Streams queued files to one peer over a shared DataOutputStream as a sequence of records: an
 * info record for each queued item, then a new-file header and chunk records for each file. `send`
 * adds an info entry plus matching content entries and Uris. The `run` loop always writes pending
 * info records first, then forwards one chunk of the current file, or else starts the next file.
 * An inner loader thread reads the file's Uri into a bounded chunk queue and ends it with an empty
 * array. Directory files share one byte counter per directory uuid, so progress and completion are
 * reported for the whole directory.
 */
package in.beldenex.swifttransfer.components;

import android.content.ContentResolver;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import in.beldenex.swifttransfer.Const;
import in.beldenex.swifttransfer.Const.Event;
import in.beldenex.swifttransfer.Const.Param;
import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.activities.SettingsFragment;
import in.beldenex.swifttransfer.activities.ui.history.HistoryFragment;
import in.beldenex.swifttransfer.entities.FileInfo;
import in.beldenex.swifttransfer.utils.Util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

class Sender extends Thread {
    private final DataOutputStream outputStream;
    /**
     * Holds info records still to be written, at most 10; `send` blocks while it is full.
     */
    private final ArrayBlockingQueue<FileInfo> fileInfoQueue;
    /**
     * Files whose content is still to be sent, kept in step with `uriQueue`; the head of each
     * queue is the file being sent.
     */
    private final ConcurrentLinkedQueue<FileInfo> filesToSend;
    private final ConcurrentLinkedQueue<Uri> uriQueue;
    private final ContentResolver contentResolver;
    private final MainActivity activity;
    private final FirebaseAnalytics firebaseAnalytics;
    private final MediaPlayer mp;
    /**
     * Written by the loader thread with the size of its last read.
     */
    int read;
    /**
     * True once an info record has been written and its file has not finished; while true the loop
     * does not block waiting for new info records.
     */
    private boolean pending;
    private ScheduledExecutorService scheduledExecutorServiceProgress;
    /**
     * Chunks passed from the loader thread to this thread; it exists only while a file is being
     * sent.
     */
    private ArrayBlockingQueue<byte[]> bytesToSend;
    private boolean sending;
    private FileInfo currentFileInfo;
    private long currentTime;
    private final Hashtable<String, FileInfo> dirs;
    private final Hashtable<String, Integer> dirFilesNumber;
    /**
     * Bytes sent so far for each directory, summed over all of its files.
     */
    private final Hashtable<String, AtomicLong> dirProgress;
    /**
     * Last percentage reported for each directory, so an unchanged value is not reported again.
     */
    private final Hashtable<String, Integer> dirProgressPer;
    private SendLoader sendLoader;
    /**
     * Byte counter of the current file, or its directory's shared counter when the file belongs to
     * a directory.
     */
    private AtomicLong saved;

    public Sender(MainActivity activity, DataOutputStream outputStream) {
        super();
        pending = false;
        fileInfoQueue = new ArrayBlockingQueue<>(10, true);
        filesToSend = new ConcurrentLinkedQueue<>();
        uriQueue = new ConcurrentLinkedQueue<>();
        scheduledExecutorServiceProgress = null;
        bytesToSend = null;
        sending = false;
        currentFileInfo = null;
        currentTime = 0;
        dirs = new Hashtable<>();
        dirFilesNumber = new Hashtable<>();
        dirProgress = new Hashtable<>();
        dirProgressPer = new Hashtable<>();

        this.activity = activity;
        this.outputStream = outputStream;
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        this.contentResolver = activity.getContentResolver();
        mp = MediaPlayer.create(activity, R.raw.success);
        SettingsFragment.init(activity);
    }

    @Override
    public void run() {
        try {
            // Each pass does one step, in this priority: write one queued info record, forward one
            // chunk, start the next file, or else wait for new info.
            while (!isInterrupted()) {
                if (!fileInfoQueue.isEmpty()) {
                    sendFileInfo(fileInfoQueue.poll());
                } else if (sending) {
                    // Blocks until the loader has read the next chunk; an empty array marks the
                    // end of the file.
                    byte[] bytes = bytesToSend.take();
                    if (bytes.length > 0) {
                        outputStream.writeByte(Const.TYPE_CHUNK);
                        outputStream.write(bytes);
                        outputStream.flush();
                        saved.addAndGet(bytes.length);
                        // Also adds to the shared speed counter shown by the history screen.
                        HistoryFragment.speed += bytes.length;
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putLong(Param.LENGTH, currentFileInfo.getLength());
                        bundle.putLong(Param.TIME, System.currentTimeMillis() - currentTime);
                        firebaseAnalytics.logEvent(Event.FILE_SENT, bundle);
                        // The finished file is still at the head of the queue; it is only peeked
                        // here to check its type and is removed further down.
                        FileInfo fileInfo = filesToSend.peek();
                        if (scheduledExecutorServiceProgress != null) {
                            scheduledExecutorServiceProgress.shutdown();
                            scheduledExecutorServiceProgress = null;
                        }
                        bytesToSend.clear();
                        bytesToSend = null;
                        sending = false;
                        saved = null;
                        if (fileInfo == null) {
                            // With no head entry left, the thread ends and the finally block
                            // releases everything.
                            interrupt();
                            return;
                        }
                        if (fileInfo.getType() != Const.TYPE_DIR_FILE) {
                            activity.removeHistoryBadge();
                            if (activity.getHistoryAdapter() != null) {
                                activity.getHistoryAdapter().setProgress(currentFileInfo.getUuid(), 100);
                            }
                        } else onDirFileSent(fileInfo.getUuid());
                        filesToSend.poll();
                        uriQueue.poll();
                        // Lets the loop block for the next info record again once nothing else is
                        // queued.
                        pending = false;
                    }
                } else if (!filesToSend.isEmpty() && !uriQueue.isEmpty()) {
                    // A new loader is made for each file, because a thread can be started only
                    // once.
                    sendLoader = new SendLoader();
                    currentFileInfo = filesToSend.peek();
                    Uri contentUri = uriQueue.peek();
                    if (contentUri == null) {
                        interrupt();
                        return;
                    }
                    sendLoader.currentInputStream = contentResolver.openInputStream(contentUri);
                    currentTime = System.currentTimeMillis();
                    // The header gives the receiver the type, uuid, name, extension and length
                    // before any chunk of this file arrives.
                    outputStream.writeByte(Const.TYPE_NEW);
                    outputStream.writeByte(currentFileInfo.getType());
                    outputStream.writeUTF(currentFileInfo.getUuid());
                    outputStream.writeUTF(currentFileInfo.getName());
                    outputStream.writeUTF(currentFileInfo.getExtension());
                    outputStream.writeLong(currentFileInfo.getLength());
                    outputStream.flush();
                    // A zero-length file is just the header with no chunks. It is completed at
                    // once and logged with length and time 0, and no loader is started.
                    if (currentFileInfo.getLength() == 0) {
                        if (sendLoader.currentInputStream != null) sendLoader.currentInputStream.close();
                        if (currentFileInfo.getType() == Const.TYPE_DIR_FILE) onDirFileSent(currentFileInfo.getUuid());
                        else {
                            activity.getHistoryAdapter().setProgress(currentFileInfo.getUuid(), 100);
                            activity.removeHistoryBadge();
                        }
                        filesToSend.poll();
                        uriQueue.poll();
                        pending = false;
                        Bundle bundle = new Bundle();
                        bundle.putLong(Param.LENGTH, 0);
                        bundle.putLong(Param.TIME, 0);
                        firebaseAnalytics.logEvent(Event.FILE_SENT, bundle);
                        continue;
                    }
                    // The bounded queue limits how far the loader can read ahead, to NUMBER_BUFFER
                    // chunks.
                    bytesToSend = new ArrayBlockingQueue<>(Const.NUMBER_BUFFER, true);
                    sending = true;

                    // Started only after the chunk queue exists and `sending` is set, so the
                    // loader's first put finds the queue.
                    sendLoader.start();
                    long size;

                    // A plain file gets a fresh counter measured against its own length. A
                    // directory file adds to its directory's counter, measured against the
                    // directory's total length.
                    if (currentFileInfo.getType() != Const.TYPE_DIR_FILE) {
                        saved = new AtomicLong();
                        size = currentFileInfo.getLength();
                    } else {
                        saved = dirProgress.get(currentFileInfo.getUuid());
                        FileInfo fileInfo = dirs.get(currentFileInfo.getUuid());
                        if (fileInfo == null) {
                            interrupt();
                            return;
                        }
                        size = fileInfo.getLength();
                    }

                    // Small files inside a directory get no periodic progress updates
                    if (currentFileInfo.getType() == Const.TYPE_DIR_FILE && currentFileInfo.getLength() < Const.FILE_MIN_LENGTH)
                        continue;

                    // Progress is reported once a second, starting after the first second, until
                    // the file ends and the executor is shut down.
                    this.scheduledExecutorServiceProgress = Executors.newSingleThreadScheduledExecutor();
                    scheduledExecutorServiceProgress.scheduleWithFixedDelay(() -> {
                        // Example: 250 of 1000 bytes sent gives 250 * 100 / 1000 = 25 percent.
                        int percent = (int) (saved.get() * 100 / size);
                        if (percent >= 0 && percent <= 100 && activity.getHistoryAdapter() != null)
                            activity.getHistoryAdapter().setProgress(currentFileInfo.getUuid(), percent);
                    }, 1000, 1000, TimeUnit.MILLISECONDS);
                } else if (!pending) {
                    // Reached when no info record is pending and nothing is queued, including on
                    // the very first pass; the sound is rewound if it is already playing.
                    if (SettingsFragment.shouldPlaySounds()) {
                        if (mp.isPlaying()) {
                            mp.pause();
                            mp.seekTo(0);
                        }
                        mp.start();
                    }
                    // Blocks here until `send` queues the next info record.
                    sendFileInfo(fileInfoQueue.take());
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (scheduledExecutorServiceProgress != null) scheduledExecutorServiceProgress.shutdown();
            bytesToSend = null;
            fileInfoQueue.clear();
            filesToSend.clear();
            uriQueue.clear();
            if (sendLoader != null) {
                sendLoader.interrupt();
                sendLoader = null;
            }
            mp.release();
            // Leaves the thread marked as interrupted, so any later `send` call is ignored.
            interrupt();
        }
    }

    /**
     * Counts down the remaining files of a directory. On the last file it drops all four tracking
     * entries and shows 100 percent. Otherwise it recomputes the directory's percentage from the
     * shared counter, for example 1000 of 4000 bytes gives 25, and reports it only if it changed.
     */
    private void onDirFileSent(String uuid) {
        Integer filesLeft = dirFilesNumber.get(uuid);
        if (filesLeft == null) return;
        filesLeft--;
        if (filesLeft == 0) {
            dirs.remove(uuid);
            dirFilesNumber.remove(uuid);
            dirProgress.remove(uuid);
            dirProgressPer.remove(uuid);
            activity.getHistoryAdapter().setProgress(uuid, 100);
            activity.removeHistoryBadge();
        } else {
            dirFilesNumber.put(uuid, filesLeft);
            AtomicLong dirSent = dirProgress.get(uuid);
            Integer progressPer = dirProgressPer.get(uuid);
            FileInfo fileInfo = dirs.get(uuid);
            if (dirSent != null && fileInfo != null && progressPer != null && fileInfo.getLength() > 0) {
                int percent = (int) (dirSent.get() * 100 / fileInfo.getLength());
                if (progressPer != percent) {
                    dirProgressPer.put(uuid, percent);
                    if (activity.getHistoryAdapter() != null)
                        activity.getHistoryAdapter().setProgress(uuid, percent);
                }
            }
        }
    }

    /**
     * Writes one info record: marker, type, uuid, name, extension, a length-prefixed icon (length
     * 0 when there is no icon or it can't be serialized), and the length. A directory also gets
     * length-prefixed serialized names and a file count. A directory with files is registered for
     * progress tracking; an empty one is shown as complete at once. `pending` is set only if every
     * write succeeds.
     */
    private void sendFileInfo(FileInfo fileInfo) {
        if (!isInterrupted())
            try {
                outputStream.writeByte(Const.TYPE_INFO);
                outputStream.writeByte(fileInfo.getType());
                outputStream.writeUTF(fileInfo.getUuid());
                outputStream.writeUTF(fileInfo.getName());
                outputStream.writeUTF(fileInfo.getExtension());
                if (fileInfo.getIcon() == null) outputStream.writeInt(0);
                else {
                    byte[] data = Util.objectToBytes(fileInfo.getIcon());
                    if (data == null) outputStream.writeInt(0);
                    else {
                        outputStream.writeInt(data.length);
                        outputStream.write(data);
                    }
                }
                outputStream.writeLong(fileInfo.getLength());
                if (fileInfo.getType() == Const.TYPE_DIR) {
                    byte[] data = Util.objectToBytes(fileInfo.getDirNames());
                    if (data == null) outputStream.writeInt(0);
                    else {
                        outputStream.writeInt(data.length);
                        outputStream.write(data);
                    }
                    outputStream.writeInt(fileInfo.getFileCount());
                    if (fileInfo.getFileCount() > 0) {
                        dirs.put(fileInfo.getUuid(), fileInfo);
                        dirFilesNumber.put(fileInfo.getUuid(), fileInfo.getFileCount());
                        dirProgress.put(fileInfo.getUuid(), new AtomicLong());
                        dirProgressPer.put(fileInfo.getUuid(), 0);
                    } else {
                        activity.getHistoryAdapter().setProgress(fileInfo.getUuid(), 100);
                        activity.removeHistoryBadge();
                    }
                }
                outputStream.flush();
                pending = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    /**
     * The info record is queued before the file, so the loop always sees it first. If the thread
     * is interrupted while waiting in `put`, the info is dropped but the file is still queued.
     */
    protected void send(FileInfo fileInfo, Uri uri) {
        if (!isInterrupted()) {
            try {
                fileInfoQueue.put(fileInfo);
            } catch (InterruptedException ignored) {
            }
            filesToSend.add(fileInfo);
            uriQueue.add(uri);
        }
    }

    /**
     * One info record for a directory, then all of its files. `fileInfos` and `uris` must line up
     * item for item, since the loop pairs the heads of the two queues.
     */
    protected void send(FileInfo fileInfo, ArrayList<FileInfo> fileInfos, ArrayList<Uri> uris) {
        if (!isInterrupted()) {
            try {
                fileInfoQueue.put(fileInfo);
            } catch (InterruptedException ignored) {
            }
            filesToSend.addAll(fileInfos);
            uriQueue.addAll(uris);
        }
    }

    private class SendLoader extends Thread {
        private InputStream currentInputStream;

        @Override
        public void run() {
            try {
                byte[] buffer = new byte[Const.BUFFER_SIZE];
                // Each chunk is copied to exactly `read` bytes, so a short last read is not padded
                // with leftover data from the buffer.
                while ((read = currentInputStream.read(buffer)) != -1)
                    bytesToSend.put(Arrays.copyOf(buffer, read));
                bytesToSend.put(new byte[0]);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // The rest of the file can't be sent: closing the link ends both sides' wait for it.
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            } finally {
                try {
                    currentInputStream.close();
                    currentInputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
