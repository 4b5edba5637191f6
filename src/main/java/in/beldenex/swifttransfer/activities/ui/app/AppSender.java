/*
 * Sends the APK files of chosen apps to every connected peer and records each send in the history
 * page. Peers come from two places: the outgoing clients map taken from the socket service, and
 * the incoming handlers held by its server. For each app it builds one file description and one
 * history template. It then deep-copies both per peer with a fresh UUID, so every transfer has its
 * own id, shared by its history entry and its file info.
 */
package in.beldenex.swifttransfer.activities.ui.app;

import android.content.pm.PackageManager;
import android.net.Uri;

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

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;

public class AppSender {
    private final PackageManager packageManager;
    private final Server server;
    private final Map<InetAddress, FileInfoClient> fileInfoClients;
    private final MainActivity activity;

    public AppSender(SocketService socketService, MainActivity activity) {
        this.activity = activity;
        packageManager = activity.getPackageManager();
        // The server may be null; the handler loop below checks for that before reading it.
        server = socketService.getServer();
        fileInfoClients = socketService.getFileInfoClients();
    }

    public void sendApps(ArrayList<App> apps) {
        File app_file;
        HistoryItem historyItem, historyItemClone;
        FileInfo fileInfo, fileInfoClone;
        for (App app : apps) {

            try {
                // publicSourceDir is the app's base APK path; an app that can no longer be found
                // is skipped without any history entry.
                app_file = new File(packageManager.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).publicSourceDir);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                continue;
            }
            // The thumbnail is built lazily at the adapter's current thumb size and then kept on
            // the App, so later sends reuse it.
            if (app.getImage() == null)
                app.image = ImageUtil.getAppIcon(app.packageName, packageManager, AppsAdapter.appThumbSize, AppsAdapter.appThumbSize);
            ImageData icon = new ImageData(app.getImage());
            fileInfo = new FileInfo();
            // The label and version make the transfer name; with ".apk" added, an app "Notes" at
            // version 2.1 is recorded as "Notes_2.1.apk".
            fileInfo.setName(app.getName() + "_" + app.getVersion());
            fileInfo.setExtension(".apk");
            fileInfo.setType(Const.TYPE_APP);
            fileInfo.setIcon(icon);
            // The size comes from the file on disk; File.length gives 0 if the file is missing.
            fileInfo.setLength(app_file.length());
            historyItem = new HistoryItem("");
            historyItem.upload = true;
            historyItem.icon = icon;
            historyItem.length = PathUtil.bytesToReadable(fileInfo.getLength());
            historyItem.type = fileInfo.getType();
            historyItem.name = fileInfo.getName() + fileInfo.getExtension();

            // Outgoing connections: each client gets its own copies, so the UUID and time differ
            // per recipient.
            if (fileInfoClients.size() > 0)
                for (FileInfoClient client : fileInfoClients.values()) {
                    historyItemClone = historyItem.deepCopy();
                    fileInfoClone = fileInfo.deepCopy();
                    fileInfoClone.newUuid();
                    historyItemClone.id = fileInfoClone.getUuid();
                    historyItemClone.time = System.currentTimeMillis();
                    historyItemClone.remoteDeviceName = "";
                    // The member list is searched with a probe Member holding the socket's
                    // address, port 0 and an empty name; if it is found, that member's name labels
                    // the entry, otherwise the name stays empty.
                    int memberIndex = activity.getMembers().indexOf(new Member(client.getSocket().getInetAddress(), 0, ""));
                    if (memberIndex != -1)
                        historyItemClone.remoteDeviceName = activity.getMembers().get(memberIndex).getName();
                    // The history entry is added before the readability check, so a peer is listed
                    // even when the file cannot be read and nothing is sent.
                    activity.getPagesAdapter().getHistoryFragment().addHistoryItem(historyItemClone);
                    if(app_file.exists() && app_file.canRead()) {
                        client.sendFile(fileInfoClone, Uri.fromFile(app_file));
                    }
                }
            // Incoming connections accepted by the server get the same per-peer treatment. With 2
            // clients and 1 handler, one app yields 3 history entries with 3 distinct UUIDs.
            if (server != null && server.getFileInfoClients().size() > 0)
                for (FileInfoClientHandler thread : server.getFileInfoClients().values()) {
                    historyItemClone = historyItem.deepCopy();
                    fileInfoClone = fileInfo.deepCopy();
                    fileInfoClone.newUuid();
                    historyItemClone.id = fileInfoClone.getUuid();
                    historyItemClone.time = System.currentTimeMillis();
                    historyItemClone.remoteDeviceName = "";
                    int memberIndex = activity.getMembers().indexOf(new Member(thread.getSocket().getInetAddress(), 0, ""));
                    if (memberIndex != -1)
                        historyItemClone.remoteDeviceName = activity.getMembers().get(memberIndex).getName();
                    activity.getPagesAdapter().getHistoryFragment().addHistoryItem(historyItemClone);
                    if(app_file.exists() && app_file.canRead()) {
                        thread.sendFile(fileInfoClone, Uri.fromFile(app_file));
                    }
                }
        }
    }
}
