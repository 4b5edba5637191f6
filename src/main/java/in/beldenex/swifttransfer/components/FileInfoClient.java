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

public class FileInfoClient extends Thread {
    final private MainActivity activity;
    final private InetAddress inetAddress;
    final private Member member;
    private Socket socket;
    private ReceiveLoader receiveLoader;
    private Sender sender;
    private String lastUuid = "", currentUuid = "";
    private long currentTime = 0, currentLength = 0;
    final private Hashtable<String, FileInfo> dirs = new Hashtable<>();
    final private Hashtable<String, Integer> dirFilesNumber = new Hashtable<>();
    final private Hashtable<String, AtomicLong> dirProgress = new Hashtable<>();
    final private Hashtable<String, Integer> dirProgressPer = new Hashtable<>();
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
            socket.getOutputStream().write(Const.CONNECTION_TYPE_FILE_INFO);

            activity.getSocketService().addFileInfoClient(socket.getInetAddress(), this);
            activity.runOnUiThread(activity::updateMembersList);


            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            sender = new Sender(activity, out);
            sender.start();

            DataInputStream in = new DataInputStream(socket.getInputStream());

            while (!socket.isClosed() && socket.isConnected()) {
                int type = in.readByte();
                switch (type) {
                    // data chunk of the file currently being received
                    case Const.TYPE_CHUNK:
                        if (receiveLoader.length > 0) {
                            int bytes_to_read = receiveLoader.bytesToRead;
                            while (bytes_to_read != 0) {
                                receiveLoader.read = in.read(receiveLoader.buffer, 0, bytes_to_read);
                                if (receiveLoader.read != -1) {
                                    receiveLoader.receivedBytes.put(
                                            Arrays.copyOf(receiveLoader.buffer, receiveLoader.read));
                                    receiveLoader.length -= receiveLoader.read;
                                    bytes_to_read -= receiveLoader.read;
                                    HistoryFragment.speed += receiveLoader.read;
                                } else throw new EOFException();
                            }
                            if (receiveLoader.length < receiveLoader.buffer.length)
                                receiveLoader.bytesToRead = (int) receiveLoader.length;
                        }

                        if (receiveLoader.length <= 0) {
                            Bundle bundle = new Bundle();
                            bundle.putLong(Param.LENGTH, currentLength);
                            bundle.putLong(Param.TIME, System.currentTimeMillis() - currentTime);
                            firebaseAnalytics.logEvent(Event.FILE_RECEIVED, bundle);

                            if (receiveLoader.dir) onDirReceived(receiveLoader.uuid);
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
                        receiveLoader = new ReceiveLoader(activity);
                        byte _type = in.readByte();
                        receiveLoader.uuid = in.readUTF();
                        currentUuid = receiveLoader.uuid;
                        String name = in.readUTF();
                        String extension = in.readUTF();
                        receiveLoader.length = in.readLong();
                        currentLength = receiveLoader.length;
                        currentTime = System.currentTimeMillis();
                        receiveLoader.finalLength = receiveLoader.length;

                        if (_type != Const.TYPE_DIR_FILE) {
                            receiveLoader.file = PathUtil.newFile(activity, _type, name, extension);
                            if (activity.getHistoryAdapter() != null)
                                activity.getHistoryAdapter().setName(receiveLoader.uuid,
                                        receiveLoader.file.getName());
                        } else {
                            FileInfo fileInfo = dirs.get(receiveLoader.uuid);
                            if (fileInfo == null) throw new Exception("dir null");
                            receiveLoader.finalLength = fileInfo.getLength();
                            receiveLoader.dir = true;
                            receiveLoader.saved = dirProgress.get(receiveLoader.uuid);
                            receiveLoader.file = PathUtil.newDirFile(activity, fileInfo.getName(), name, extension);
                        }

                        if (receiveLoader.length == 0) {
                            receiveLoader.file.createNewFile();
                            if (_type != Const.TYPE_DIR_FILE) {
                                if (activity.getHistoryAdapter() != null)
                                    activity.getHistoryAdapter().setProgress(receiveLoader.uuid, 100);
                                activity.removeHistoryBadge();
                            } else onDirReceived(receiveLoader.uuid);

                            Bundle bundle = new Bundle();
                            bundle.putLong(Param.LENGTH, 0);
                            bundle.putLong(Param.TIME, 0);
                            firebaseAnalytics.logEvent(Event.FILE_RECEIVED, bundle);
                            break;
                        }

                        receiveLoader.receivedBytes = new ArrayBlockingQueue<>(Const.NUMBER_BUFFER, true);
                        receiveLoader.buffer = new byte[Const.BUFFER_SIZE];
                        receiveLoader.bytesToRead = Const.BUFFER_SIZE;
                        if (receiveLoader.length < receiveLoader.buffer.length)
                            receiveLoader.bytesToRead = (int) receiveLoader.length;
                        receiveLoader.start();
                        break;

                    // file or directory info announcement
                    case Const.TYPE_INFO:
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
                            File newDir = PathUtil.newFile(activity, Const.TYPE_DIR, fileInfo.getName(), "");
                            if (newDir == null) throw new Exception("File null");
                            newDir.mkdirs();
                            fileInfo.setName(newDir.getName());
                            PathUtil.mkChildDirs(activity, fileInfo.getName(), fileInfo.getDirNames());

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
                        int i = activity.getMembers().indexOf(new Member(inetAddress, 0, ""));
                        if (i != -1) historyItem.remoteDeviceName = activity.getMembers().get(i).getName();
                        historyItem.name = fileInfo.getName() + fileInfo.getExtension();
                        if (fileInfo.getIcon() != null && fileInfo.getIcon().isAvailable())
                            historyItem.icon = fileInfo.getIcon();
                        historyItem.length = PathUtil.bytesToReadable(fileInfo.getLength());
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

    @SuppressWarnings("unchecked")
    static ArrayList<String> readDirNames(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ObjectInputStream ois = Util.objectInputStream(new ByteArrayInputStream(bytes), ArrayList.class, String.class)) {
            Object obj = ois.readObject();
            if (!(obj instanceof ArrayList))
                throw new InvalidClassException("Dir names are not a list");
            return (ArrayList<String>) obj;
        }
    }

    private void onDirReceived(String receiveLoaderUuid) {
        Integer num = dirFilesNumber.get(receiveLoaderUuid);
        if (num == null) return;
        num--;

        if (num == 0) {
            dirs.remove(receiveLoaderUuid);
            dirFilesNumber.remove(receiveLoaderUuid);
            dirProgress.remove(receiveLoaderUuid);
            dirProgressPer.remove(receiveLoaderUuid);
            activity.getHistoryAdapter().setProgress(receiveLoaderUuid, 100);
            activity.removeHistoryBadge();
            if (currentUuid.equals(lastUuid) && SettingsFragment.shouldPlaySounds()) {
                if (mp.isPlaying()) {
                    mp.pause();
                    mp.seekTo(0);
                }
                mp.start();
            }
        } else {
            dirFilesNumber.put(receiveLoaderUuid, num);

            AtomicLong atomicLong = dirProgress.get(receiveLoaderUuid);
            Integer per = dirProgressPer.get(receiveLoaderUuid);
            FileInfo fileInfo = dirs.get(receiveLoaderUuid);
            if (atomicLong != null && fileInfo != null && per != null && fileInfo.getLength() > 0) {
                int newPer = (int) (atomicLong.get() * 100 / fileInfo.getLength());
                if (per != newPer) {
                    dirProgressPer.put(receiveLoaderUuid, newPer);
                    if (activity.getHistoryAdapter() != null)
                        activity.getHistoryAdapter().setProgress(receiveLoaderUuid, newPer);
                }
            }
        }
    }

    public void sendFile(FileInfo fileInfo, Uri uri) {
        if (sender == null) return;
        activity.addHistoryBadge(1);
        sender.send(fileInfo, uri);
    }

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
