/*
 * Sends a set of selected songs to every connected peer: both the peers this device connected to
 * (fileInfoClients) and the peers that connected to its server. For each song it builds a
 * MediaStore URI and opens it once, only to learn the byte length. It then builds one FileInfo and
 * one HistoryItem, and gives each peer its own deep copies with a fresh UUID. Each copy is added
 * to the history list before the file is handed to that peer's sendFile with the same URI.
 */
package in.beldenex.swifttransfer.activities.ui.media;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import in.beldenex.swifttransfer.Const;
import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.activities.ui.history.HistoryItem;
import in.beldenex.swifttransfer.components.FileInfoClient;
import in.beldenex.swifttransfer.components.FileInfoClientHandler;
import in.beldenex.swifttransfer.components.Server;
import in.beldenex.swifttransfer.components.SocketService;
import in.beldenex.swifttransfer.entities.FileInfo;
import in.beldenex.swifttransfer.entities.ImageData;
import in.beldenex.swifttransfer.entities.Member;
import in.beldenex.swifttransfer.utils.ImageUtil;
import in.beldenex.swifttransfer.utils.PathUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import static android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

public class MusicSender {
    private final MainActivity activity;
    private final Server server;
    /**
     * Outgoing connections by peer address, taken from the SocketService at construction; the
     * server's map of incoming handlers is read again on each send.
     */
    private final Map<InetAddress, FileInfoClient> fileInfoClients;

    public MusicSender(SocketService socketService , MainActivity activity){
        this.activity = activity;
        this.server = socketService.getServer();
        this.fileInfoClients = socketService.getFileInfoClients();
    }

    public void sendMusic(Set<Music> music){
        ContentResolver contentResolver = activity.getContentResolver();
        for(Music song: music){
            Uri musicUri = Uri.withAppendedPath(EXTERNAL_CONTENT_URI, String.valueOf(song.getId()));
            // On Android Q and later the URI is marked to ask for the original file content; if
            // that call throws, the song is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) try {
                musicUri = MediaStore.setRequireOriginal(musicUri);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            long fileSize;
            ParcelFileDescriptor pfd;
            try {
                // The descriptor is opened only to read getStatSize and is closed right after; a
                // null descriptor or a missing file skips the song.
                pfd = contentResolver.openFileDescriptor(musicUri, "r");

                if (pfd != null) fileSize = pfd.getStatSize();
                else continue;
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                continue;
            }

            try {
                pfd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // getStatSize returns a negative value when the size is unknown; such songs and empty
            // files are not sent.
            if (fileSize <= 0) continue;

            // The display name is split into name and extension, which FileInfo keeps in separate
            // fields; the history entry joins them back together.
            String[] nameSplit = PathUtil.getNameAndExtension(song.getName());
            ImageData imageData = new ImageData(ImageUtil.getMusicThumb(activity, song.getId()));

            FileInfo fileInfo = new FileInfo();
            fileInfo.setName(nameSplit[0]);
            fileInfo.setExtension(nameSplit[1]);
            fileInfo.setType(Const.TYPE_MUSIC);
            fileInfo.setIcon(imageData);
            fileInfo.setLength(fileSize);

            // Template entry; only its copies are added to history, each given its own id, time
            // and device name per peer.
            HistoryItem historyItem = new HistoryItem("");
            historyItem.upload = true;
            historyItem.icon = imageData;
            historyItem.length = PathUtil.bytesToReadable(fileInfo.getLength());
            historyItem.type = fileInfo.getType();
            historyItem.name = fileInfo.getName() + fileInfo.getExtension();

            if (fileInfoClients.size() > 0) {
                Iterator<FileInfoClient> fileInfoClientIterator = fileInfoClients.values().iterator();

                while (fileInfoClientIterator.hasNext()) {
                    FileInfoClient fileInfoClient = fileInfoClientIterator.next();
                    // Deep copies with a new UUID give every peer a transfer of its own, and the
                    // history entry takes that UUID as its id so the two can be matched.
                    HistoryItem historyItemCopy = historyItem.deepCopy();
                    FileInfo fileInfoCopy = fileInfo.deepCopy();
                    fileInfoCopy.newUuid();
                    historyItemCopy.id = fileInfoCopy.getUuid();
                    historyItemCopy.time = System.currentTimeMillis();
                    historyItemCopy.remoteDeviceName = "";
                    // The peer's name is found by looking up, in the member list, a probe Member
                    // built from the socket's address; with no match the name stays empty.
                    int memberPosition = activity.getMembers().indexOf(new Member(fileInfoClient.getSocket().getInetAddress(), 0, ""));
                    if (memberPosition != -1) historyItemCopy.remoteDeviceName = activity.getMembers().get(memberPosition).getName();

                    activity.getPagesAdapter().getHistoryFragment().addHistoryItem(historyItemCopy);
                    fileInfoClient.sendFile(fileInfoCopy, musicUri);
                }
            }

            // server may be null, in which case only outgoing connections receive the song.
            if (server != null && server.getFileInfoClients().size() > 0) {
                Iterator<FileInfoClientHandler> fileInfoClientHandlerIterator = server.getFileInfoClients().values().iterator();

                while(fileInfoClientHandlerIterator.hasNext()) {
                    FileInfoClientHandler fileInfoClientHandler = fileInfoClientHandlerIterator.next();
                    HistoryItem historyItemCopy = historyItem.deepCopy();
                    FileInfo fileInfoCopy = fileInfo.deepCopy();
                    fileInfoCopy.newUuid();
                    historyItemCopy.id = fileInfoCopy.getUuid();
                    historyItemCopy.time = System.currentTimeMillis();
                    historyItemCopy.remoteDeviceName = "";
                    int memberPosition = activity.getMembers().indexOf(new Member(fileInfoClientHandler.getSocket().getInetAddress(), 0, ""));
                    if (memberPosition != -1) historyItemCopy.remoteDeviceName = activity.getMembers().get(memberPosition).getName();

                    activity.getPagesAdapter().getHistoryFragment().addHistoryItem(historyItemCopy);
                    fileInfoClientHandler.sendFile(fileInfoCopy, musicUri);
                }
            }
        }
    }
}
