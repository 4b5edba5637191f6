/*
 * Sends a set of MediaStore images to every connected peer, both through the outgoing clients held
 * by the socket service and through the handlers of its server. For each image it builds the
 * content URI, reads the file size, and fills one template FileInfo and one template HistoryItem.
 * Each recipient then gets deep copies with a fresh UUID, a history entry added to the history
 * page, and a sendFile call with the same URI.
 */
package in.beldenex.swifttransfer.activities.ui.image;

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

public class ImageSender {

    private final MainActivity activity;
    private final Server server;
    /**
     * Outgoing connections keyed by peer address, iterated for every image.
     */
    private final Map<InetAddress, FileInfoClient> fileInfoClients;

    public ImageSender(SocketService socketService, MainActivity activity) {
        this.activity = activity;
        server = socketService.getServer();
        fileInfoClients = socketService.getFileInfoClients();
    }

    /**
     * Images that can't be resolved or opened, or that report no size, are skipped, so the rest of
     * the set is still sent.
     */
    public void sendImages(Set<Image> images) {
        ContentResolver contentResolver = activity.getContentResolver();

        for (Image image : images) {
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(image.getId()));

            // From Android Q, setRequireOriginal requests the unredacted file, including location
            // metadata; if that call throws, the image is skipped rather than sent redacted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    uri = MediaStore.setRequireOriginal(uri);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }

            ParcelFileDescriptor parcelFileDescriptor;

            try {
                // The descriptor is opened only to read the size and is closed right after; the
                // URI, not the descriptor, is passed to the senders.
                parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r");
                if (parcelFileDescriptor == null) {
                    continue;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                continue;
            }

            long size = parcelFileDescriptor.getStatSize();

            try {
                parcelFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // getStatSize returns -1 when the size is unknown; such files and empty ones are
            // skipped.
            if (size <= 0) {
                continue;
            }

            // Name and extension are stored separately in the transfer metadata, while the history
            // name joins them as PathUtil returned them.
            String[] nameExtension = PathUtil.getNameAndExtension(image.getName());
            ImageData imageData = new ImageData(ImageUtil.getImageThumb(activity, image.getId()));
            FileInfo templateFileInfo = new FileInfo();

            templateFileInfo.setName(nameExtension[0]);
            templateFileInfo.setExtension(nameExtension[1]);
            templateFileInfo.setType(Const.TYPE_IMAGE);
            templateFileInfo.setIcon(imageData);
            templateFileInfo.setLength(size);

            // Fields shared by all recipients are filled once per image; the id, time and device
            // name are set on the copies below.
            HistoryItem templateHistoryItem = new HistoryItem("");
            templateHistoryItem.upload = true;
            templateHistoryItem.icon = imageData;
            templateHistoryItem.length = PathUtil.bytesToReadable(templateFileInfo.getLength());
            templateHistoryItem.type = templateFileInfo.getType();
            templateHistoryItem.name = templateFileInfo.getName() + templateFileInfo.getExtension();

            if (fileInfoClients.size() > 0) {
                for (FileInfoClient fileInfoClient : fileInfoClients.values()) {
                    // Deep copies keep each recipient's UUID and history entry separate, and the
                    // history id is set to the transfer's UUID.
                    HistoryItem historyItem = templateHistoryItem.deepCopy();
                    FileInfo fileInfo = templateFileInfo.deepCopy();

                    fileInfo.newUuid();
                    historyItem.id = fileInfo.getUuid();

                    historyItem.time = System.currentTimeMillis();
                    historyItem.remoteDeviceName = "";

                    // The device name stays empty unless the members list holds an entry that
                    // Member.equals matches to this probe built from the socket's address.
                    int memberPosition = activity.getMembers().indexOf(
                            new Member(fileInfoClient.getSocket().getInetAddress(), 0, "")
                    );

                    if (memberPosition != -1) {
                        historyItem.remoteDeviceName = activity.getMembers().get(memberPosition).getName();
                    }
                    activity.getPagesAdapter().getHistoryFragment().addHistoryItem(historyItem);

                    fileInfoClient.sendFile(fileInfo, uri);
                }
            }

            // Repeats the same steps for connections accepted by the local server, when one
            // exists.
            if (server != null && server.getFileInfoClients().size() > 0) {
                for (FileInfoClientHandler fileInfoClientHandler : server.getFileInfoClients().values()) {
                    HistoryItem historyItem = templateHistoryItem.deepCopy();
                    FileInfo fileInfo = templateFileInfo.deepCopy();

                    fileInfo.newUuid();
                    historyItem.id = fileInfo.getUuid();

                    historyItem.time = System.currentTimeMillis();
                    historyItem.remoteDeviceName = "";

                    int memberPosition = activity.getMembers().indexOf(
                            new Member(fileInfoClientHandler.getSocket().getInetAddress(), 0, "")
                    );

                    if (memberPosition != -1) {
                        historyItem.remoteDeviceName = activity.getMembers().get(memberPosition).getName();
                    }
                    activity.getPagesAdapter().getHistoryFragment().addHistoryItem(historyItem);

                    fileInfoClientHandler.sendFile(fileInfo, uri);
                }
            }
        }
    }
}
