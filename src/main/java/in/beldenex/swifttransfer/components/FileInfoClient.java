/*
 * Connects to one peer member over TCP, marks the connection as a file-info channel, then decodes
 * typed messages on its own thread: info announcements, new-file headers and data chunks. Chunk
 * bytes are copied into the current ReceiveLoader's bounded queue, and an empty array is queued
 * after the last byte of a file; outgoing files and directories go through a Sender thread that
 * writes to the same socket. Directory transfers are tracked across messages by uuid in four
 * tables: the announced FileInfo, files still expected, an AtomicLong handed to each loader as its
 * saved counter, and the last percent shown. When the connection fails or closes, the helper
 * threads are interrupted, the socket is closed and the client unregisters itself.
 */
package in.beldenex.swifttransfer.components;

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
import in.beldenex.swifttransfer.activities.ui.history.HistoryItem;
import in.beldenex.swifttransfer.entities.FileInfo;
import in.beldenex.swifttransfer.entities.Member;
import in.beldenex.swifttransfer.utils.PathUtil;
import in.beldenex.swifttransfer.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One instance serves one remote member; sendFile and sendDir do nothing until run has created the
 * sender.
 */
public class FileInfoClient extends Thread {
    final private MainActivity activity;
    final private InetAddress inetAddress;
    final private Member member;
    private Socket socket;
    private ReceiveLoader receiveLoader;
    private Sender sender;
    /**
     * lastUuid is the uuid of the most recent TYPE_INFO announcement and currentUuid that of the
     * file now being received; the success sound plays only when they match, so only the last
     * announced item rings.
     */
    private String lastUuid = "", currentUuid = "";
    /**
     * Start time and declared length of the current file, reported in the FILE_RECEIVED analytics
     * event.
     */
    private long currentTime = 0, currentLength = 0;
    /**
     * Entries in these four tables are added only for directories announced with at least one
     * file, and all four are removed together when that directory's last file arrives.
     */
    final private Hashtable<String, FileInfo> dirs = new Hashtable<>();
    final private Hashtable<String, Integer> dirFilesNumber = new Hashtable<>();
    final private Hashtable<String, AtomicLong> dirProgress = new Hashtable<>();
    final private Hashtable<String, Integer> dirProgressPer = new Hashtable<>();
    /**
     * Created once per client and released in run's finally block, so the player cannot be used
     * after run ends.
     */
    final private MediaPlayer mp;
    final private FirebaseAnalytics firebaseAnalytics;

    FileInfoClient(Member member, MainActivity activity) {
        this.member = member;
        inetAddress = member.getInetAddress();
        this.activity = activity;

        mp = MediaPlayer.create(activity, R.raw.success);
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    public Socket getSocket() {
        return socket;
    }

    @Override
    public void run() {
        try {
            if (activity.getSocketService().getClient() != null)
                activity.getSocketService().getClient().rejectFileInfoClients();
            activity.runOnUiThread(activity::updateMembersList);

            socket = new Socket();
            socket.connect(new InetSocketAddress(inetAddress, member.getPort()));
            // The sender is created only after this type byte is written, so its output always
            // follows it on the stream.
            socket.getOutputStream().write(Const.CONNECTION_TYPE_FILE_INFO);

            // Registered under the socket's remote address, which is inetAddress, the same key
            // used to remove it in finally.
            activity.getSocketService().addFileInfoClient(socket.getInetAddress(), this);
            activity.runOnUiThread(activity::updateMembersList);


            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            sender = new Sender(activity, out);
            sender.start();

            DataInputStream in = new DataInputStream(socket.getInputStream());

            // Each message starts with one type byte; readByte throws EOFException when the peer
            // closes, and that ends the loop through the catch block. Unknown types consume only
            // that byte.
            while (!socket.isClosed() && socket.isConnected()) {
                int type = in.readByte();
                switch (type) {
                    // data chunk of the file currently being received
                    case Const.TYPE_CHUNK:
                        // A chunk carries exactly bytesToRead bytes, a full buffer or the smaller
                        // remainder. Example: a file of two and a half buffers arrives as two
                        // full-buffer chunks, then bytesToRead drops to the half-buffer remainder
                        // for the third.
                        if (receiveLoader.length > 0) {
                            int bytesToRead = receiveLoader.bytesToRead;
                            while (bytesToRead != 0) {
                                // read may return fewer bytes than asked, hence the inner loop;
                                // each piece is copied because the buffer is reused, and put
                                // blocks while the queue is full, pacing this reader to the
                                // loader.
                                receiveLoader.read = in.read(receiveLoader.buffer, 0, bytesToRead);
                                if (receiveLoader.read != -1) {
                                    receiveLoader.receivedBytes.put(
                                            Arrays.copyOf(receiveLoader.buffer, receiveLoader.read));
                                    receiveLoader.length -= receiveLoader.read;
                                    bytesToRead -= receiveLoader.read;
                                    // Adds the raw byte count to a static counter on
                                    // HistoryFragment.
                                    HistoryFragment.speed += receiveLoader.read;
                                } else throw new EOFException();
                            }
                            // Shrinks the next read so a chunk never consumes bytes belonging to
                            // the following message.
                            if (receiveLoader.length < receiveLoader.buffer.length)
                                receiveLoader.bytesToRead = (int) receiveLoader.length;
                        }

                        if (receiveLoader.length <= 0) {
                            Bundle bundle = new Bundle();
                            bundle.putLong(Param.LENGTH, currentLength);
                            bundle.putLong(Param.TIME, System.currentTimeMillis() - currentTime);
                            firebaseAnalytics.logEvent(Event.FILE_RECEIVED, bundle);

                            // A directory file counts toward its directory, whose sound plays in
                            // onDirFileReceived; a standalone file rings here.
                            if (receiveLoader.dir) onDirFileReceived(receiveLoader.uuid);
                            else if (currentUuid.equals(lastUuid) && SettingsFragment.shouldPlaySounds()) {
                                if (mp.isPlaying()) {
                                    mp.pause();
                                    mp.seekTo(0);
                                }
                                mp.start();
                            }
                            if (currentLength < Const.FILE_MIN_LENGTH)
                                sleep(33);
                            // empty array marks the end of the file for the loader
                            receiveLoader.receivedBytes.put(new byte[0]);
                        }

                        break;

                    // start of a new file transfer
                    case Const.TYPE_NEW:
                        // Header fields are read in a fixed order: file type, uuid, name,
                        // extension, length. finalLength starts as this file's length; for a
                        // directory file it becomes the directory's total, and saved becomes the
                        // directory's shared counter.
                        receiveLoader = new ReceiveLoader(activity);
                        byte fileType = in.readByte();
                        receiveLoader.uuid = in.readUTF();
                        currentUuid = receiveLoader.uuid;
                        String name = in.readUTF();
                        String extension = in.readUTF();
                        receiveLoader.length = in.readLong();
                        currentLength = receiveLoader.length;
                        currentTime = System.currentTimeMillis();
                        receiveLoader.finalLength = receiveLoader.length;

                        if (fileType != Const.TYPE_DIR_FILE) {
                            receiveLoader.file = PathUtil.newFile(activity, fileType, name, extension);
                            if (activity.getHistoryAdapter() != null)
                                activity.getHistoryAdapter().setName(receiveLoader.uuid,
                                        receiveLoader.file.getName());
                        } else {
                            FileInfo fileInfo = dirs.get(receiveLoader.uuid);
                            // A directory file must follow a TYPE_INFO for its directory with a
                            // nonzero file count; otherwise this exception ends the connection.
                            if (fileInfo == null) throw new Exception("dir null");
                            receiveLoader.finalLength = fileInfo.getLength();
                            receiveLoader.dir = true;
                            receiveLoader.saved = dirProgress.get(receiveLoader.uuid);
                            receiveLoader.file = PathUtil.newDirFile(activity, fileInfo.getName(), name, extension);
                        }

                        // An empty file gets no loader thread: it is created empty, marked done or
                        // counted toward its directory, logged with zero length and time, and
                        // break skips the queue setup below.
                        if (receiveLoader.length == 0) {
                            receiveLoader.file.createNewFile();
                            if (fileType != Const.TYPE_DIR_FILE) {
                                if (activity.getHistoryAdapter() != null)
                                    activity.getHistoryAdapter().setProgress(receiveLoader.uuid, 100);
                                activity.removeHistoryBadge();
                            } else onDirFileReceived(receiveLoader.uuid);

                            Bundle bundle = new Bundle();
                            bundle.putLong(Param.LENGTH, 0);
                            bundle.putLong(Param.TIME, 0);
                            firebaseAnalytics.logEvent(Event.FILE_RECEIVED, bundle);
                            break;
                        }

                        // bytesToRead becomes the smaller of the buffer size and the file length,
                        // so a file shorter than one buffer is read as a single chunk of its own
                        // length.
                        receiveLoader.receivedBytes = new ArrayBlockingQueue<>(Const.NUMBER_BUFFER, true);
                        receiveLoader.buffer = new byte[Const.BUFFER_SIZE];
                        receiveLoader.bytesToRead = Const.BUFFER_SIZE;
                        if (receiveLoader.length < receiveLoader.buffer.length)
                            receiveLoader.bytesToRead = (int) receiveLoader.length;
                        receiveLoader.start();
                        break;

                    // file or directory info announcement
                    case Const.TYPE_INFO:
                        // An announcement carries type, uuid, name, extension, an icon size
                        // followed by that many icon bytes (none when the size is zero or
                        // negative), and the length; a directory adds a serialized name list and a
                        // file count.
                        FileInfo fileInfo = new FileInfo();
                        fileInfo.setType(in.readByte());
                        fileInfo.setUuid(in.readUTF());

                        lastUuid = fileInfo.getUuid();

                        fileInfo.setName(in.readUTF());
                        fileInfo.setExtension(in.readUTF());
                        int iconSize = in.readInt();
                        if (iconSize > 0) {
                            byte[] bytes = new byte[iconSize];
                            in.readFully(bytes);
                            fileInfo.setIcon(bytes);
                        }
                        fileInfo.setLength(in.readLong());

                        if (fileInfo.getType() == Const.TYPE_DIR) {
                            int dirBytesSize = in.readInt();
                            byte[] dirNameBytes = new byte[dirBytesSize];
                            in.readFully(dirNameBytes);
                            fileInfo.setDirNames(readDirNames(dirNameBytes));
                            fileInfo.setFileCount(in.readInt());
                            // The name of the folder PathUtil actually created replaces the
                            // announced one, so child folders and later directory files use that
                            // folder.
                            File newDir = PathUtil.newFile(activity, Const.TYPE_DIR, fileInfo.getName(), "");
                            if (newDir == null) throw new Exception("File null");
                            newDir.mkdirs();
                            fileInfo.setName(newDir.getName());
                            PathUtil.mkChildDirs(activity, fileInfo.getName(), fileInfo.getDirNames());

                            // Empty directories are not tracked and are shown at 100% at once
                            // below.
                            if (fileInfo.getFileCount() > 0) {
                                dirs.put(fileInfo.getUuid(), fileInfo);
                                dirFilesNumber.put(fileInfo.getUuid(), fileInfo.getFileCount());
                                dirProgress.put(fileInfo.getUuid(), new AtomicLong());
                                dirProgressPer.put(fileInfo.getUuid(), 0);
                            }
                        }

                        HistoryItem historyItem = new HistoryItem(fileInfo.getUuid());
                        historyItem.time = System.currentTimeMillis();
                        historyItem.upload = false;
                        historyItem.type = fileInfo.getType();
                        historyItem.remoteDeviceName = "";
                        // Looks the member up with a probe Member built from the address, port 0
                        // and an empty name; when none is found the device name stays empty.
                        int memberIndex = activity.getMembers().indexOf(new Member(inetAddress, 0, ""));
                        if (memberIndex != -1) historyItem.remoteDeviceName = activity.getMembers().get(memberIndex).getName();
                        historyItem.name = fileInfo.getName() + fileInfo.getExtension();
                        if (fileInfo.getIcon() != null && fileInfo.getIcon().isAvailable())
                            historyItem.icon = fileInfo.getIcon();
                        historyItem.length = PathUtil.bytesToReadable(fileInfo.getLength());
                        // Every item still pending adds a badge, removed when its file or
                        // directory completes.
                        if (fileInfo.getType() == Const.TYPE_DIR && fileInfo.getFileCount() == 0)
                            historyItem.progress = 100;
                        else activity.addHistoryBadge(1);
                        activity.getPagesAdapter().getHistoryFragment().addHistoryItem(historyItem);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit path; the interrupts stop the loader and sender threads tied to
            // this socket.
            if (receiveLoader != null) receiveLoader.interrupt();
            if (sender != null) sender.interrupt();
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            activity.getSocketService().removeFileInfoClient(inetAddress);
            activity.runOnUiThread(activity::updateMembersList);
            mp.release();
        }
    }

    /**
     * Deserializes the directory name list through Util.objectInputStream, given ArrayList and
     * String as the classes. Throws InvalidClassException when the top-level object is not an
     * ArrayList; element types are not checked here.
     */
    @SuppressWarnings("unchecked")
    static ArrayList<String> readDirNames(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ObjectInputStream ois = Util.objectInputStream(new ByteArrayInputStream(bytes), ArrayList.class, String.class)) {
            Object dirNames = ois.readObject();
            if (!(dirNames instanceof ArrayList))
                throw new InvalidClassException("Dir names are not a list");
            return (ArrayList<String>) dirNames;
        }
    }

    /**
     * Called once per completed file of a directory; a uuid missing from the count table is
     * ignored. When the count reaches zero, all tracking for the directory is dropped, progress is
     * set to 100, the badge removed and the sound may play. Otherwise progress is saved*100/total,
     * pushed only when the integer changes. Example: 512 bytes saved of 2048 gives 25.
     */
    private void onDirFileReceived(String dirUuid) {
        Integer filesLeft = dirFilesNumber.get(dirUuid);
        if (filesLeft == null) return;
        // Decrements an unboxed local copy, so the new count must be stored back in the table.
        filesLeft--;

        if (filesLeft == 0) {
            dirs.remove(dirUuid);
            dirFilesNumber.remove(dirUuid);
            dirProgress.remove(dirUuid);
            dirProgressPer.remove(dirUuid);
            activity.getHistoryAdapter().setProgress(dirUuid, 100);
            activity.removeHistoryBadge();
            if (currentUuid.equals(lastUuid) && SettingsFragment.shouldPlaySounds()) {
                if (mp.isPlaying()) {
                    mp.pause();
                    mp.seekTo(0);
                }
                mp.start();
            }
        } else {
            dirFilesNumber.put(dirUuid, filesLeft);

            AtomicLong saved = dirProgress.get(dirUuid);
            Integer progressPer = dirProgressPer.get(dirUuid);
            FileInfo fileInfo = dirs.get(dirUuid);
            if (saved != null && fileInfo != null && progressPer != null && fileInfo.getLength() > 0) {
                int percent = (int) (saved.get() * 100 / fileInfo.getLength());
                if (progressPer != percent) {
                    dirProgressPer.put(dirUuid, percent);
                    if (activity.getHistoryAdapter() != null)
                        activity.getHistoryAdapter().setProgress(dirUuid, percent);
                }
            }
        }
    }

    /**
     * Ignored until run has created the sender; otherwise adds a pending badge and queues the
     * file.
     */
    public void sendFile(FileInfo fileInfo, Uri uri) {
        if (sender == null) return;
        activity.addHistoryBadge(1);
        sender.send(fileInfo, uri);
    }

    /**
     * Also logs a SEND_DIR event with the directory's file count and total length.
     */
    public void sendDir(FileInfo fileInfo, ArrayList<FileInfo> fileInfos, ArrayList<Uri> uris) {
        if (sender == null) return;
        activity.addHistoryBadge(1);
        sender.send(fileInfo, fileInfos, uris);

        Bundle bundle = new Bundle();
        bundle.putInt(Param.FILES_COUNT, fileInfo.getFileCount());
        bundle.putLong(Param.LENGTH, fileInfo.getLength());
        firebaseAnalytics.logEvent(Event.SEND_DIR, bundle);
    }

    @Override
    public String toString() {
        return "FileInfoClient{" +
                "inetAddress=" + inetAddress +
                '}';
    }

}
