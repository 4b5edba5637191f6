/*
 * Bound Android service that holds the peer-to-peer transfer sockets: one Server, an optional
 * Client connected to another device, and a map of outbound FileInfoClient connections keyed by
 * peer address. onCreate takes a timed partial wake lock, and binding puts the service in the
 * foreground with a notification before returning a binder that exposes this instance. setActivity
 * must be called before any connect, disconnect or send method, because those methods read
 * members, helpers and the UI thread from the activity. Every disconnect overload ends in
 * disconnect(boolean, boolean), and each send method hands this service and the activity to a
 * fresh sender for that content type.
 */
package in.beldenex.swifttransfer.components;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import in.beldenex.swifttransfer.Const;
import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.activities.ui.app.App;
import in.beldenex.swifttransfer.activities.ui.app.AppSender;
import in.beldenex.swifttransfer.activities.ui.file.AFile;
import in.beldenex.swifttransfer.activities.ui.file.FileSender;
import in.beldenex.swifttransfer.activities.ui.image.Image;
import in.beldenex.swifttransfer.activities.ui.image.ImageSender;
import in.beldenex.swifttransfer.activities.ui.media.Music;
import in.beldenex.swifttransfer.activities.ui.media.MusicSender;
import in.beldenex.swifttransfer.activities.ui.media.Video;
import in.beldenex.swifttransfer.activities.ui.media.VideoSender;
import in.beldenex.swifttransfer.activities.ui.sharedfile.SharedFileSender;
import in.beldenex.swifttransfer.entities.FileInfo;
import in.beldenex.swifttransfer.entities.Member;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class SocketService extends Service {

    /**
     * Returned from every onBind; callers use SocketBinder.getService to reach this instance
     * directly.
     */
    private final IBinder binder = new SocketBinder();
    NotificationCompat.Builder builder;
    final int NOTIFICATION_ID = 1;
    private PowerManager.WakeLock wakeLock;
    private MainActivity activity;

    /**
     * Holds only connections this device opened outward; the server keeps its own map of inbound
     * ones, and both maps are checked before opening or registering a connection so a peer is not
     * connected twice.
     */
    private final Map<InetAddress, FileInfoClient> fileInfoClients;
    private Server server;
    private Client client;

    public SocketService() {
        fileInfoClients = new Hashtable<>();
    }

    public Map<InetAddress, FileInfoClient> getFileInfoClients() {
        return fileInfoClients;
    }

    public Server getServer() {
        return server;
    }

    public Client getClient() {
        return client;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SwiftTransfer::WakeLock");
            // Keep the CPU awake for up to one hour
            wakeLock.acquire(60 * 60 * 1000L);
        }
    }

    /**
     * Must be set before disconnect, startServer, startClient, addConnections,
     * removeFileInfoClient or any send method, since they all dereference the activity.
     */
    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Create a notification for the foreground service
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        builder = new NotificationCompat.Builder(this, Const.SERVICE_CHANNEL_ID)
                .setContentTitle(getString(R.string._notification_title))
                .setContentText(getString(R.string._notification_message))
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentIntent(pendingIntent)
                .setTicker(getText(R.string._ticker_text));

        // Start the service in the foreground
        startForeground(NOTIFICATION_ID, builder.build());

        // Each bind rebuilds the notification and calls startForeground again with the same id,
        // which replaces the existing notification rather than adding a second one.
        return binder;
    }

    @Override
    public void onDestroy() {
        if (wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception ignore) {
            }
        }
        // disconnect(true) becomes disconnect(true, false), so the server is stopped and not
        // restarted while the service goes away.
        disconnect(true);
        super.onDestroy();
    }

    public class SocketBinder extends Binder {
        public SocketService getService() {
            return SocketService.this;
        }
    }

    /**
     * Drops a single peer: closes this device's outbound connection to it, removes it from the
     * server's client and file-info maps, then pushes the shortened member list to the remaining
     * peers.
     */
    public void disconnect(InetAddress address) {
        removeFileInfoClient(address);
        if (server != null) {
            server.removeClient(address);
            server.removeFileInfoClient(address);
            server.sendMembersList();
        }
    }

    /**
     * Full reset that stops the server and starts a new one.
     */
    public void disconnect() {
        disconnect(true, true);
    }

    /**
     * The server is always stopped; the argument only controls the restart, inverted. For example,
     * disconnect(true) gives (true, false), no restart, and disconnect(false) gives (true, true),
     * a fresh server.
     */
    public void disconnect(boolean stopServer) {
        disconnect(true, !stopServer);
    }

    /**
     * The shouldDisconnect flags are cleared first, then the server is replaced or removed, the
     * client and all outbound file-info sockets are closed, the member list is emptied and hidden
     * on the UI thread, and the Wi-Fi Direct group is left if a helper exists.
     */
    public void disconnect(boolean stopServer, boolean restart) {
        if (server != null) {
            server.shouldDisconnect = false;
        }
        if (client != null) {
            client.shouldDisconnect = false;
        }
        if (stopServer) {
            stopServer();
        }
        if (restart) {
            startServer();
        }
        stopClient();
        stopFileInfoClients();
        activity.setMembers(new ArrayList<>());
        activity.runOnUiThread(() -> activity.hideMembersList());
        if (activity.getWiFiDirectHelper() != null)
            activity.getWiFiDirectHelper().disconnect();
    }

    public void startServer() {
        // A new Server replaces any previous reference; callers that want a clean restart go
        // through disconnect so the old one is stopped first.
        server = new Server(activity, true);
        server.start();
    }

    public void stopServer() {
        if (server != null) {
            server.stopServer();
        }
        // After this, getServer returns null and disconnect(InetAddress) skips its server steps.
        server = null;
    }

    public void startClient(String address, String port) {
        client = new Client(address, activity);
        // A port string that is not a number throws NumberFormatException here, before the client
        // thread is started.
        client.setPort(Integer.parseInt(port));
        client.start();
    }

    public void stopClient() {
        // The client reference is cleared only when it has a socket to close; if the socket is not
        // yet set, the reference stays.
        if ((client != null) && (client.getSocket() != null)) {
            try {
                client.getSocket().close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                client = null;
            }
        }
    }

    public void stopFileInfoClients() {
        // Create a copy of the fileInfoClients map to avoid ConcurrentModificationException
        ArrayList<FileInfoClient> fileInfoClientsCopy = new ArrayList<>(fileInfoClients.values());

        for (FileInfoClient fileInfoClient : fileInfoClientsCopy) {
            if (fileInfoClient.getSocket() != null) {
                try {
                    fileInfoClient.getSocket().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Cleared only after every socket in the snapshot has been closed.
        fileInfoClients.clear();
    }

    /**
     * Opens a FileInfoClient to each member except this device (matched against the client's own
     * address) and any peer already connected through either map; needs client and server to be
     * non-null. The map entry is added through addFileInfoClient, not here.
     */
    public void addConnections() {
        for (Member member : activity.getMembers()) {
            if (member.getInetAddress().equals(client.getOwnInetAddress()))
                continue;
            if (fileInfoClients.containsKey(member.getInetAddress()))
                continue;
            if (server.getFileInfoClients().containsKey(member.getInetAddress()))
                continue;
            new FileInfoClient(member, activity).start();
        }
    }

    /**
     * The first registration for an address wins; later duplicates, or an address the server
     * already serves inbound, are ignored.
     */
    public void addFileInfoClient(InetAddress inetAddress, FileInfoClient fileInfoClient) {
        if (fileInfoClients.containsKey(inetAddress)) {
            return;
        }
        if (server.getFileInfoClients().containsKey(inetAddress))
            return;
        fileInfoClients.put(inetAddress, fileInfoClient);
    }

    public void removeFileInfoClient(InetAddress address) {
        if (fileInfoClients.containsKey(address)) {
            try {
                FileInfoClient fileInfoClient = fileInfoClients.get(address);
                if (fileInfoClient != null && fileInfoClient.getSocket() != null)
                    fileInfoClient.getSocket().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fileInfoClients.remove(address);
        }
        // Runs even when the address was not in the map, so the visible member list is refreshed
        // on every call.
        activity.runOnUiThread(() -> activity.updateMembersList());
    }

    public void sendApps(ArrayList<App> apps) {
        new AppSender(this, activity).sendApps(apps);
    }

    public void sendImages(Set<Image> images) {
        new ImageSender(this, activity).sendImages(images);
    }

    public void sendVideos(Set<Video> videos) {
        new VideoSender(this, activity).sendVideos(videos);
    }

    public void sendMusic(Set<Music> music) {
        new MusicSender(this, activity).sendMusic(music);
    }

    public void sendFiles(Set<AFile> files) {
        new FileSender(this, activity).sendFiles(files);
    }

    public void sendSharedFiles(ArrayList<FileInfo> fileInfos) {
        new SharedFileSender(this, activity).sendSharedFiles(fileInfos);
    }
}
