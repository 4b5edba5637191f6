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
    private final Map<InetAddress, FileInfoClient> fileInfoClients;
    private final MainActivity activity;

    public SharedFileSender(SocketService socketService, MainActivity activity) {
        this.activity = activity;
        server = socketService.getServer();
        fileInfoClients = socketService.getFileInfoClients();
    }

    public void sendSharedFiles(ArrayList<FileInfo> fileInfos) {
        for (FileInfo file : fileInfos) {
            HistoryItem historyItem = new HistoryItem("");
            historyItem.upload = true;
            historyItem.icon = file.getIcon();
            historyItem.length = PathUtil.bytesToReadable(file.getLength());
            historyItem.type = file.getType();
            historyItem.name = file.getName() + file.getExtension();
            if (fileInfoClients.size() > 0) {
                for (FileInfoClient fileInfoClient : fileInfoClients.values()) {
                    HistoryItem historyItem2 = historyItem.deepCopy();
                    FileInfo file2 = file.deepCopy();
                    file2.newUuid();
                    historyItem2.id = file2.getUuid();
                    historyItem2.time = System.currentTimeMillis();
                    historyItem2.remoteDeviceName = "";
                    int i = activity.getMembers().indexOf(new Member(fileInfoClient.getSocket().getInetAddress(), 0, ""));
                    if (i != -1) {
                        historyItem2.remoteDeviceName = activity.getMembers().get(i).getName();
                    }
                    activity.getPagesAdapter().getHistoryFragment().addHistoryItem(historyItem2);
                    fileInfoClient.sendFile(file2, activity.getSharedUris().get(file.getUuid()));
                }
            }
            if (server != null) {
                if (server.getFileInfoClients().size() > 0) {
                    for (FileInfoClientHandler fileInfoClient : server.getFileInfoClients().values()) {
                        HistoryItem historyItem2 = historyItem.deepCopy();
                        FileInfo file2 = file.deepCopy();
                        file2.newUuid();
                        historyItem2.id = file2.getUuid();
                        historyItem2.time = System.currentTimeMillis();
                        historyItem2.remoteDeviceName = "";
                        int i = activity.getMembers().indexOf(new Member(fileInfoClient.getSocket().getInetAddress(), 0, ""));
                        if (i != -1) {
                            historyItem2.remoteDeviceName = activity.getMembers().get(i).getName();
                        }
                        activity.getPagesAdapter().getHistoryFragment().addHistoryItem(historyItem2);
                        fileInfoClient.sendFile(file2, activity.getSharedUris().get(file.getUuid()));
                    }
                }
            }
            activity.getSharedUris().remove(file.getUuid());
        }
    }
}
