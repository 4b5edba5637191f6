/*
 * Sends a set of videos to every connected peer, whether reached through the outgoing clients in
 * fileInfoClients or through the handlers held by the local server. For each video it builds a
 * MediaStore URI, reads the file's length through a file descriptor, and fills one FileInfo and
 * one HistoryItem template from the name, extension and thumbnail. Each peer then gets deep copies
 * carrying a fresh UUID shared by the file info and the history entry. The entry is added to the
 * history page, named after the peer when it is found in the member list, and the file is sent by
 * URI.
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
import java.util.Map;
import java.util.Set;

public class VideoSender {

    private final MainActivity activity;
    private final Server server;
    private final Map<InetAddress, FileInfoClient> fileInfoClients;

    /**
     * Reads the server and the client map from the socket service once, at construction; the
     * server may be null, which sendVideos checks.
     */
    public VideoSender(SocketService socketService, MainActivity activity) {
        this.activity = activity;
        this.server = socketService.getServer();
        this.fileInfoClients = socketService.getFileInfoClients();
    }

    public void sendVideos(Set<Video> videos) {
        ContentResolver cr = activity.getContentResolver();

        for (Video video : videos) {
            Uri uri = Uri.withAppendedPath(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(video.getId())
            );

            // From Android Q on, setRequireOriginal asks MediaStore for the original content
            // rather than a redacted copy; if that call throws, the video is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    uri = MediaStore.setRequireOriginal(uri);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }

            final long length;

            // The descriptor is opened only to read its size and is closed at once; a missing file
            // or a null descriptor skips the video, while a failure to close is only logged.
            try {
                ParcelFileDescriptor fileDescriptor = cr.openFileDescriptor(uri, "r");
                if (fileDescriptor == null) continue;
                length = fileDescriptor.getStatSize();
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                continue;
            }

            // Zero or negative sizes are skipped, for example -1 when the size is unknown, so no
            // empty transfer is announced.
            if (length <= 0)
                continue;

            // Name and extension are split so the peer receives them separately; the history entry
            // joins them back by plain concatenation.
            String[] nameExt = PathUtil.getNameAndExtension(video.getName());
            ImageData imageData = new ImageData(ImageUtil.getVideoThumb(activity, video.getId()));

            FileInfo fileInfo = new FileInfo();
            fileInfo.setName(nameExt[0]);
            fileInfo.setExtension(nameExt[1]);
            fileInfo.setType(Const.TYPE_VIDEO);
            fileInfo.setIcon(imageData);
            fileInfo.setLength(length);

            // Template history entry marked as an upload; each recipient gets its own deep copy
            // below.
            HistoryItem item = new HistoryItem("");
            item.upload = true;
            item.icon = imageData;
            item.length = PathUtil.bytesToReadable(fileInfo.getLength());
            item.type = fileInfo.getType();
            item.name = fileInfo.getName() + fileInfo.getExtension();

            if (fileInfoClients.size() > 0) {
                for (FileInfoClient fileInfoClient : fileInfoClients.values()) {
                    // Each recipient gets independent copies with their own UUID, which also
                    // becomes the history id and ties the entry to this one transfer, plus their
                    // own timestamp.
                    HistoryItem historyItemCopy = item.deepCopy();
                    FileInfo fileInfoCopy = fileInfo.deepCopy();
                    fileInfoCopy.newUuid();
                    historyItemCopy.id = fileInfoCopy.getUuid();
                    historyItemCopy.time = System.currentTimeMillis();

                    historyItemCopy.remoteDeviceName = "";
                    // Finds the peer using a Member built from its address alone, so the match
                    // depends on Member.equals; a peer that is not found keeps the empty device
                    // name.
                    int index = activity.getMembers().indexOf(new Member(fileInfoClient.getSocket().getInetAddress(), 0, ""));
                    if (index != -1) {
                        historyItemCopy.remoteDeviceName = activity.getMembers().get(index).getName();
                    }

                    activity.getPagesAdapter().getHistoryFragment().addHistoryItem(historyItemCopy);

                    fileInfoClient.sendFile(fileInfoCopy, uri);
                }
            }

            // Peers connected to this device's server get the same treatment; the null check lets
            // this run when the socket service has no server.
            if (server != null && server.getFileInfoClients().size() > 0) {
                for (FileInfoClientHandler fileInfoClientHandler : server.getFileInfoClients().values()) {
                    HistoryItem historyItemCopy = item.deepCopy();
                    FileInfo fileInfoCopy = fileInfo.deepCopy();
                    fileInfoCopy.newUuid();
                    historyItemCopy.id = fileInfoCopy.getUuid();
                    historyItemCopy.time = System.currentTimeMillis();

                    historyItemCopy.remoteDeviceName = "";
                    int index = activity.getMembers().indexOf(new Member(fileInfoClientHandler.getSocket().getInetAddress(), 0, ""));
                    if (index != -1) {
                        historyItemCopy.remoteDeviceName = activity.getMembers().get(index).getName();
                    }

                    activity.getPagesAdapter().getHistoryFragment().addHistoryItem(historyItemCopy);

                    fileInfoClientHandler.sendFile(fileInfoCopy, uri);
                }
            }
        }
    }
}
