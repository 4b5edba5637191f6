/*
 * Server-side thread for one accepted connection, answering the handshake that the client sends.
 * The streams are created in the constructor, and if that fails run only closes the socket. The
 * loop reads short command codes. Auth reports a version mismatch to analytics and the UI and
 * registers the peer under its address and advertised server port. It then replies with the
 * version, the peer's address as seen here, the name and the picture. Name and picture updates are
 * stored on the UI thread and then pushed to every client through server.sendMembersList. An
 * unknown code or a failed read ends the loop, after which the socket is closed and the peer is
 * removed from both the server and the socket service.
 */
package in.beldenex.swifttransfer.components;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import in.beldenex.swifttransfer.Const;
import in.beldenex.swifttransfer.Const.Event;
import in.beldenex.swifttransfer.Const.Param;
import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.entities.ImageData;
import in.beldenex.swifttransfer.utils.PathUtil;
import in.beldenex.swifttransfer.utils.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class ClientHandler extends Thread {
    /**
     * Set by the default branch and checked on each pass of the loop.
     */
    public boolean error = false;
    private final Socket socket;
    private final Server server;
    private final MainActivity activity;
    private ObjectOutputStream outputStream;
    private ObjectInputStream inputStream;

    public Socket getSocket() {
        return socket;
    }

    ClientHandler(MainActivity activity, Socket socket, Server server) {
        this.activity = activity;
        this.socket = socket;
        try {
            // The output stream is built first because its constructor writes the stream header,
            // while the ObjectInputStream constructor blocks until the peer's header arrives; the
            // client also builds its output stream first, so neither side waits forever.
            outputStream = new ObjectOutputStream(socket.getOutputStream());
            inputStream = Util.objectInputStream(socket.getInputStream(), ImageData.class, byte[].class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.server = server;
    }

    @Override
    public void run() {
        if (outputStream == null || inputStream == null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        try {
            while (!error) {
                if (socket.isClosed() || !socket.isConnected()) break;
                short messageCode;
                try {
                    messageCode = inputStream.readShort();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed read becomes -1, which reaches the default branch and ends the
                    // loop.
                    messageCode = -1;
                }
                switch (messageCode) {
                    case Const.CMD_SERVER_AUTH:
                        // handshake: client's version code, unused string, client's server port
                        final int versionCode = inputStream.readInt();
                        int currentVersionCode = 0;
                        try {
                            currentVersionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // The version codes are logged with FROM as the local code and TO as the
                        // peer's code; the dialog is shown but the handshake still continues.
                        if (currentVersionCode != versionCode) {
                            final Bundle bundle = new Bundle();
                            bundle.putInt(Param.FROM, currentVersionCode);
                            bundle.putInt(Param.TO, versionCode);
                            FirebaseAnalytics.getInstance(activity).logEvent(Event.VERSION_CONFLICT, bundle);
                            activity.runOnUiThread(activity::showVersionConflictDialog);
                        }
                        // The client writes an empty string here; it is read and discarded to keep
                        // the stream aligned.
                        inputStream.readUTF();
                        int port = inputStream.readInt();
                        // port is the peer's own server port as sent in the handshake, not the
                        // port of this socket.
                        activity.addMember(socket.getInetAddress(), port);
                        outputStream.writeShort(Const.CMD_CLIENT_VERSION);
                        outputStream.writeInt(currentVersionCode);
                        // The peer's address as this side sees it, which the client stores as its
                        // own address.
                        sendObject(Const.CMD_CLIENT_ADDRESS, socket.getInetAddress());
                        final String name = PreferenceManager.getDefaultSharedPreferences(activity).getString("name", Build.MODEL);
                        outputStream.writeShort(Const.CMD_CLIENT_NAME);
                        outputStream.writeUTF(name);
                        // The text fields are flushed here; sendObject flushes the picture itself.
                        outputStream.flush();
                        final ImageData data = new ImageData(PathUtil.getDpPath(activity));
                        if (data.isAvailable()) {
                            sendObject(Const.CMD_CLIENT_DP, data);
                        }
                        break;
                    case Const.CMD_SERVER_NAME:
                        // client's name
                        final String newName = inputStream.readUTF();
                        activity.runOnUiThread(() -> {
                            activity.setName(socket.getInetAddress(), newName);
                            activity.updateMembersList();
                            // Runs inside the UI runnable after the name is stored, so the
                            // broadcast carries the new name while its network writes move back
                            // off the UI thread.
                            AsyncTask.execute(server::sendMembersList);
                        });
                        break;
                    case Const.CMD_SERVER_DP:
                        // client's picture
                        final ImageData imageData = (ImageData) inputStream.readObject();
                        if (imageData.isAvailable()) {
                            activity.runOnUiThread(() -> {
                                activity.setDp(socket.getInetAddress(), imageData);
                                activity.updateMembersList();
                                AsyncTask.execute(server::sendMembersList);
                            });
                        }
                        break;
                    default:
                        error = true;
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // getInetAddress still returns the remote address after close, so the peer is removed
            // even though the socket is already closed.
            if (socket.getInetAddress() != null) {
                server.removeClient(socket.getInetAddress());
                activity.getSocketService().disconnect(socket.getInetAddress());
            }
        }
    }

    void sendObject(short code, Object object) {
        if (outputStream != null) {
            try {
                outputStream.writeShort(code);
                outputStream.writeObject(object);
                outputStream.flush();
                // reset clears the stream's table of already-written objects, so a later write of
                // a changed object is sent in full rather than as a back-reference to the first
                // copy, and the table does not keep growing.
                outputStream.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        // socket is final and set in the constructor, so it is null only if null was passed in.
        if (socket == null) return "";
        return "ClientHandler{" +
                "socket=" + socket.getInetAddress() +
                '}';
    }
}
