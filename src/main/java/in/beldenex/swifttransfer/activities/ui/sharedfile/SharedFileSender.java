/*
 * Sends each queued file to each connected peer, on both sides of the connection: peers reached
 * through this device's outgoing file-info clients, and peers whose connections the local server
 * accepted. For every file and every peer it makes a deep copy with a new UUID and records an
 * upload entry in the history fragment under that UUID. It then hands the copy and the file's URI
 * to the peer's sendFile; the URI is looked up by the original UUID. Only after both loops finish
 * for a file is that URI removed from the activity's map.
 */
package in.beldenex.swifttransfer.activities.ui.sharedfile;

import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.activities.ui.history.HistoryItem;
import in.beldenex.swifttransfer.components.FileInfoClient;
import in.beldenex.swifttransfer.components.FileInfoClientHandler;
import in.beldenex.swifttransfer.components.Server;
import in.beldenex.swifttransfer.components.SocketService;
import in.beldenex.swifttransfer.entities.FileInfo;
import in.beldenex.swifttransfer.entities.Member;
import in.beldenex.swifttransfer.utils.PathUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;

public class SharedFileSender {
    private final Server server;
    /**
     * Outgoing file-info connections keyed by remote address, taken from the socket service once
     * at construction.
     */
    private final Map<InetAddress, FileInfoClient> fileInfoClients;
    private final MainActivity activity;

    public SharedFileSender(SocketService socketService, MainActivity activity) {
        this.activity = activity;
        server = socketService.getServer();
        fileInfoClients = socketService.getFileInfoClients();
    }

    public void sendSharedFiles(ArrayList<FileInfo> fileInfos) {
        for (FileInfo file : fileInfos) {
            // Template with the fields shared by all peers; each peer gets its own deepCopy so
            // that id, time and device name can differ per send.
            HistoryItem historyItem = new HistoryItem("");
            historyItem.upload = true;
            historyItem.icon = file.getIcon();
            historyItem.length = PathUtil.bytesToReadable(file.getLength());
            historyItem.type = file.getType();
            historyItem.name = file.getName() + file.getExtension();
            if (fileInfoClients.size() > 0) {
                for (FileInfoClient fileInfoClient : fileInfoClients.values()) {
                    HistoryItem historyItemCopy = historyItem.deepCopy();
                    FileInfo fileCopy = file.deepCopy();
                    // A new UUID per peer keeps the history entries and transfers apart, for
                    // example one file sent to three peers yields three ids; the original UUID is
                    // still used below to find the URI.
                    fileCopy.newUuid();
                    historyItemCopy.id = fileCopy.getUuid();
                    historyItemCopy.time = System.currentTimeMillis();
                    historyItemCopy.remoteDeviceName = "";
                    // indexOf relies on Member.equals, so the probe's port 0 and empty name matter
                    // only if equals compares them; when no member matches, the device name stays
                    // empty.
                    int memberIndex = activity.getMembers().indexOf(new Member(fileInfoClient.getSocket().getInetAddress(), 0, ""));
                    if (memberIndex != -1) {
                        historyItemCopy.remoteDeviceName = activity.getMembers().get(memberIndex).getName();
                    }
                    activity.getPagesAdapter().getHistoryFragment().addHistoryItem(historyItemCopy);
                    fileInfoClient.sendFile(fileCopy, activity.getSharedUris().get(file.getUuid()));
                }
            }
            // When the server reference is null, only the outgoing clients above receive the file.
            if (server != null) {
                if (server.getFileInfoClients().size() > 0) {
                    for (FileInfoClientHandler fileInfoClientHandler : server.getFileInfoClients().values()) {
                        HistoryItem historyItemCopy = historyItem.deepCopy();
                        FileInfo fileCopy = file.deepCopy();
                        fileCopy.newUuid();
                        historyItemCopy.id = fileCopy.getUuid();
                        historyItemCopy.time = System.currentTimeMillis();
                        historyItemCopy.remoteDeviceName = "";
                        int memberIndex = activity.getMembers().indexOf(new Member(fileInfoClientHandler.getSocket().getInetAddress(), 0, ""));
                        if (memberIndex != -1) {
                            historyItemCopy.remoteDeviceName = activity.getMembers().get(memberIndex).getName();
                        }
                        activity.getPagesAdapter().getHistoryFragment().addHistoryItem(historyItemCopy);
                        fileInfoClientHandler.sendFile(fileCopy, activity.getSharedUris().get(file.getUuid()));
                    }
                }
            }
            // Runs whether or not any peer was found, so with no peers the file is sent nowhere
            // and its URI is still discarded.
            activity.getSharedUris().remove(file.getUuid());
        }
    }
}
