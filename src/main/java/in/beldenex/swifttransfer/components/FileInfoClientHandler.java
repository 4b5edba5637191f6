/*
 * Runs one receiving thread per connected socket. Each loop reads a type byte and its message, and
 * turns announcements (TYPE_INFO), file headers (TYPE_NEW) and content chunks (TYPE_CHUNK) into
 * history entries, directories and files on disk. Content bytes are not written here: each header
 * creates a ReceiveLoader thread, and chunks reach it through its blocking queue, ending with an
 * empty array. Directory transfers are tracked in four tables keyed by the directory uuid, which
 * onDirFileReceived counts down as each contained file completes. Outgoing transfers go through a
 * Sender thread that writes to the socket's output stream.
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

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class FileInfoClientHandler extends Thread {
    private final MainActivity activity;
    private final Socket socket;
    private final Server server;
    private DataInputStream inputStream;
    private ReceiveLoader receiveLoader;
    private Sender sender;
    /**
     * Holds the uuid of the most recent TYPE_INFO announcement. It is compared with currentUuid so
     * the success sound plays only when the transfer that finishes is the last one announced.
     */
    private String lastUuid = "";
    private String currentUuid = "";
    /**
     * The start time and length of the current file, taken from its header and used for the
     * analytics event once its chunks end.
     */
    private long currentTime = 0;
    private long currentLength = 0;
    private final MediaPlayer mp;

    /**
     * These four tables are keyed by directory uuid, filled together in TYPE_INFO and emptied
     * together in onDirFileReceived. They hold the announced FileInfo, the files still expected,
     * the bytes saved across all its files (shared with each ReceiveLoader), and the last percent
     * shown.
     */
    private final Hashtable<String, FileInfo> dirs = new Hashtable<>();
    private final Hashtable<String, Integer> dirFilesNumber = new Hashtable<>();
    private final Hashtable<String, AtomicLong> dirProgress = new Hashtable<>();
    private final Hashtable<String, Integer> dirProgressPer = new Hashtable<>();
    private final FirebaseAnalytics firebaseAnalytics;

    /**
     * Opens both streams and starts the Sender at once. If opening fails, the streams stay null,
     * no Sender starts, run returns immediately, and sendFile and sendDir do nothing.
     */
    FileInfoClientHandler(MainActivity activity, Socket socket, Server server) {
        this.activity = activity;
        this.socket = socket;
        try {
            this.outputStream = new DataOutputStream(socket.getOutputStream());
            this.inputStream = new DataInputStream(socket.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.server = server;
        if (outputStream != null) {
            sender = new Sender(activity, outputStream);
            sender.start();
        }
        mp = MediaPlayer.create(activity, R.raw.success);
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    private DataOutputStream outputStream;

    public Socket getSocket() {
        return socket;
    }

    @Override
    public void run() {
        if (outputStream == null || inputStream == null) return;
        try {
            // Each iteration handles one message. Any read failure or thrown exception leaves the
            // loop for the cleanup in finally.
            while (!socket.isClosed() && socket.isConnected()) {
                byte messageType = inputStream.readByte();
                switch (messageType) {
                    case Const.TYPE_INFO: {
                        //FileInfo
                        FileInfo fileInfo = new FileInfo();
                        fileInfo.setType(inputStream.readByte());
                        fileInfo.setUuid(inputStream.readUTF());
                        lastUuid = fileInfo.getUuid();
                        fileInfo.setName(inputStream.readUTF());
                        fileInfo.setExtension(inputStream.readUTF());
                        // A length of zero or less means no icon bytes follow.
                        int iconLength = inputStream.readInt();
                        if (iconLength > 0) {
                            byte[] icon = new byte[iconLength];
                            inputStream.readFully(icon);
                            fileInfo.setIcon(icon);
                        }
                        fileInfo.setLength(inputStream.readLong());
                        // A directory also carries a block of encoded subdirectory names and the
                        // number of files that will follow as TYPE_DIR_FILE headers.
                        if (fileInfo.getType() == Const.TYPE_DIR) {
                            int dirNamesLength = inputStream.readInt();
                            byte[] dirNameBytes = new byte[dirNamesLength];
                            inputStream.readFully(dirNameBytes);
                            fileInfo.setDirNames(FileInfoClient.readDirNames(dirNameBytes));
                            fileInfo.setFileCount(inputStream.readInt());
                            //create parent dir
                            File newDir = PathUtil.newFile(activity, Const.TYPE_DIR, fileInfo.getName(), "");
                            if (newDir == null) throw new Exception("File null");
                            newDir.mkdirs();
                            // The name is replaced by the name of the directory actually created.
                            // The FileInfo is stored after this, so later dir-file headers and the
                            // history entry use that name.
                            fileInfo.setName(newDir.getName());
                            //create child dirs
                            PathUtil.mkChildDirs(activity, fileInfo.getName(), fileInfo.getDirNames());

                            if (fileInfo.getFileCount() > 0) {
                                //track the dir only when files are still to come
                                dirs.put(fileInfo.getUuid(), fileInfo);
                                dirFilesNumber.put(fileInfo.getUuid(), fileInfo.getFileCount());
                                dirProgress.put(fileInfo.getUuid(), new AtomicLong());
                                dirProgressPer.put(fileInfo.getUuid(), 0);
                            }
                        }
                        //add history
                        HistoryItem historyItem = new HistoryItem(fileInfo.getUuid());
                        historyItem.time = System.currentTimeMillis();
                        historyItem.upload = false;
                        historyItem.type = fileInfo.getType();
                        historyItem.remoteDeviceName = "";
                        // Looks up the sender among the activity's members with a Member built
                        // from the socket address. If it is not found (-1), the device name stays
                        // empty.
                        int memberIndex = this.activity.getMembers().indexOf(new Member(socket.getInetAddress(), 0, ""));
                        if (memberIndex != -1) {
                            historyItem.remoteDeviceName = this.activity.getMembers().get(memberIndex).getName();
                        }
                        historyItem.name = fileInfo.getName() + fileInfo.getExtension();
                        if (fileInfo.getIcon() != null && fileInfo.getIcon().isAvailable())
                            historyItem.icon = fileInfo.getIcon();
                        historyItem.length = PathUtil.bytesToReadable(fileInfo.getLength());
                        // An empty directory is finished at announcement, so it gets 100% and no
                        // badge. Every other entry adds a badge that is removed once its content
                        // completes.
                        if (fileInfo.getType() == Const.TYPE_DIR && fileInfo.getFileCount() == 0) {
                            historyItem.progress = 100;
                        } else {
                            activity.addHistoryBadge(1);
                        }
                        activity.getPagesAdapter().getHistoryFragment().addHistoryItem(historyItem);
                        break;
                    }
                    case Const.TYPE_NEW: {
                        //FileHeader
                        receiveLoader = new ReceiveLoader(activity);
                        byte fileType = inputStream.readByte();
                        receiveLoader.uuid = inputStream.readUTF();
                        currentUuid = receiveLoader.uuid;
                        String name = inputStream.readUTF();
                        String ext = inputStream.readUTF();
                        receiveLoader.length = inputStream.readLong();
                        currentLength = receiveLoader.length;
                        currentTime = System.currentTimeMillis();
                        receiveLoader.finalLength = receiveLoader.length;
                        if (fileType != Const.TYPE_DIR_FILE) {
                            receiveLoader.file = PathUtil.newFile(activity, fileType, name, ext);
                            if (activity.getHistoryAdapter() != null) {
                                // For a plain file, the history entry takes the name of the file
                                // actually created.
                                activity.getHistoryAdapter().setName(receiveLoader.uuid, receiveLoader.file.getName());
                            }
                        } else {
                            // A dir file needs an earlier TYPE_INFO for a directory with files.
                            // Progress uses the directory's total length and shared counter, so
                            // all its files add to one percentage.
                            FileInfo fileInfo = dirs.get(receiveLoader.uuid);
                            if (fileInfo == null) throw new Exception("dir null");
                            receiveLoader.finalLength = fileInfo.getLength();
                            receiveLoader.dir = true;
                            receiveLoader.saved = dirProgress.get(receiveLoader.uuid);
                            //create dir file
                            String dirName = fileInfo.getName();
                            receiveLoader.file = PathUtil.newDirFile(activity, dirName, name, ext);
                        }
                        // A zero-length file is created and completed here. Its loader thread is
                        // never started, and the progress, badge or directory count is handled
                        // directly.
                        if (receiveLoader.length == 0) {
                            receiveLoader.file.createNewFile();
                            if (fileType != Const.TYPE_DIR_FILE) {
                                if (activity.getHistoryAdapter() != null)
                                    activity.getHistoryAdapter().setProgress(receiveLoader.uuid, 100);
                                activity.removeHistoryBadge();
                            } else {
                                onDirFileReceived(receiveLoader.uuid);
                            }
                            //send analytics
                            Bundle bundle = new Bundle();
                            bundle.putLong(Param.LENGTH, 0);
                            bundle.putLong(Param.TIME, 0);
                            firebaseAnalytics.logEvent(Event.FILE_RECEIVED, bundle);
                        } else {
                            //create new stream
                            receiveLoader.receivedBytes = new ArrayBlockingQueue<>(Const.NUMBER_BUFFER, true);
                            receiveLoader.buffer = new byte[Const.BUFFER_SIZE];
                            receiveLoader.bytesToRead = Const.BUFFER_SIZE;
                            // The first chunk is a full buffer, or the whole file if it is
                            // smaller.
                            if (receiveLoader.length < Const.BUFFER_SIZE)
                                receiveLoader.bytesToRead = (int) receiveLoader.length;
                            receiveLoader.start();
                        }
                        break;
                    }
                    case Const.TYPE_CHUNK: {
                        //FileContent
                        if (receiveLoader.length > 0) {
                            // Each TYPE_CHUNK message carries bytesToRead bytes. read may return
                            // fewer, so the loop repeats and queues a copy of each piece, because
                            // buffer is reused by the next read.
                            int bytesToRead = receiveLoader.bytesToRead;
                            while (bytesToRead != 0) {
                                if ((receiveLoader.read = inputStream.read(receiveLoader.buffer, 0, bytesToRead)) != -1) {
                                    receiveLoader.receivedBytes.put(Arrays.copyOf(receiveLoader.buffer, receiveLoader.read));
                                    receiveLoader.length -= receiveLoader.read;
                                    bytesToRead -= receiveLoader.read;
                                    // Adds to the shared byte counter in HistoryFragment that
                                    // backs the speed display.
                                    HistoryFragment.speed += receiveLoader.read;
                                } else throw new EOFException();
                            }
                            // For example, with BUFFER_SIZE 1000 and length 2500, the first two
                            // chunks read 1000 each and leave 500. That becomes the size of the
                            // third chunk, after which length is 0.
                            if (receiveLoader.length < Const.BUFFER_SIZE) {
                                receiveLoader.bytesToRead = (int) receiveLoader.length;
                            }
                        }
                        //Finish content read
                        if (receiveLoader.length <= 0) {
                            //send stat
                            Bundle bundle = new Bundle();
                            // Completion is handled in the same message as the last bytes, so no
                            // further message is awaited.
                            bundle.putLong(Param.LENGTH, currentLength);
                            bundle.putLong(Param.TIME, System.currentTimeMillis() - currentTime);
                            firebaseAnalytics.logEvent(Event.FILE_RECEIVED, bundle);
                            if (receiveLoader.dir) {
                                onDirFileReceived(receiveLoader.uuid);
                            } else {
                                // The sound plays only for a plain file that is the latest
                                // announced transfer; directories play it in onDirFileReceived.
                                if (currentUuid.equals(lastUuid) && SettingsFragment.shouldPlaySounds()) {
                                    if (mp.isPlaying()) {
                                        mp.pause();
                                        mp.seekTo(0);
                                    }
                                    mp.start();
                                }
                            }
                            // Integer division gives a 33 ms pause, and only for files shorter
                            // than FILE_MIN_LENGTH.
                            if (currentLength < Const.FILE_MIN_LENGTH) Thread.sleep(2000 / 60);
                            // The empty array stops the loader. It is queued after all data, so
                            // every byte is written first.
                            receiveLoader.receivedBytes.put(new byte[0]);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Interrupting wakes a loader blocked on take() when the connection ends mid-file, so
            // its finally block still closes the file.
            if (receiveLoader != null) receiveLoader.interrupt();
            if (sender != null) sender.interrupt();
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The server registration is removed only when the socket has an address to look it up
            // by.
            if (socket.getInetAddress() != null)
                this.server.removeFileInfoClient(socket.getInetAddress());
            this.activity.runOnUiThread(this.activity::updateMembersList);
            mp.release();
        }
    }

    /**
     * Counts down the files left in a directory. It returns when the uuid is not tracked, as for
     * an empty directory or an unknown uuid.
     */
    private void onDirFileReceived(String dirUuid) {
        Integer filesLeft = dirFilesNumber.get(dirUuid);
        if (filesLeft == null) return;
        filesLeft--;
        // The last file finishes the directory: its table entries go, the entry shows 100%, the
        // badge is removed and the sound may play.
        if (filesLeft == 0) {
            dirs.remove(dirUuid);
            dirFilesNumber.remove(dirUuid);
            dirProgress.remove(dirUuid);
            dirProgressPer.remove(dirUuid);
            //dir
            activity.getHistoryAdapter().setProgress(dirUuid, 100);
            activity.removeHistoryBadge();
            if (currentUuid.equals(lastUuid) && SettingsFragment.shouldPlaySounds()) {
                if (mp.isPlaying()) {
                    mp.pause();
                    mp.seekTo(0);
                }
                mp.start();
            }
        } else dirFilesNumber.put(dirUuid, filesLeft);
        //update history item progress
        AtomicLong saved = dirProgress.get(dirUuid);
        Integer progressPer = dirProgressPer.get(dirUuid);
        FileInfo fileInfo = dirs.get(dirUuid);
        if (saved != null && fileInfo != null && progressPer != null && fileInfo.getLength() > 0) {
            int percent = (int) (saved.get() * 100L / fileInfo.getLength());
            if (progressPer != percent) {
                dirProgressPer.put(dirUuid, percent);
                if (activity.getHistoryAdapter() != null) {
                    activity.getHistoryAdapter().setProgress(dirUuid, percent);
                }
            }
        }
    }

    /**
     * Adds the badge before queuing on the Sender. It does nothing when stream setup failed.
     */
    public void sendFile(FileInfo info, Uri uri) {
        if (sender == null) return;
        activity.addHistoryBadge(1);
        sender.send(info, uri);
    }

    /**
     * Queues the parent and its children on the Sender, then logs the file count and total length.
     */
    public void sendDir(FileInfo parent, ArrayList<FileInfo> children, ArrayList<Uri> uris) {
        if (sender == null) return;
        activity.addHistoryBadge(1);
        sender.send(parent, children, uris);
        //send stat
        Bundle bundle = new Bundle();
        bundle.putInt(Param.FILES_COUNT, parent.getFileCount());
        bundle.putLong(Param.LENGTH, parent.getLength());
        firebaseAnalytics.logEvent(Event.SEND_DIR, bundle);
    }

    @Override
    public String toString() {
        // Returns an empty string when there is no socket.
        if (socket == null) return "";
        return "ClientHandler{" +
                "socket=" + socket.getInetAddress() +
                '}';
    }
}
