package in.beldenex.swifttransfer.components;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.entities.ImageData;
import in.beldenex.swifttransfer.utils.PathUtil;
import in.beldenex.swifttransfer.utils.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class ClientHandler extends Thread {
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
                    messageCode = -1;
                }
                switch (messageCode) {
                    case 0:
                        // handshake: client's version code, unused string, client's server port
                        final int versionCode = inputStream.readInt();
                        int currentVersionCode = 0;
                        try {
                            currentVersionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (currentVersionCode != versionCode) {
                            final Bundle bundle = new Bundle();
                            bundle.putInt("from", currentVersionCode);
                            bundle.putInt("to", versionCode);
                            FirebaseAnalytics.getInstance(activity).logEvent("version_conflict", bundle);
                            activity.runOnUiThread(activity::showVersionConflictDialog);
                        }
                        inputStream.readUTF();
                        int port = inputStream.readInt();
                        activity.addMember(socket.getInetAddress(), port);
                        outputStream.writeShort(8);
                        outputStream.writeInt(currentVersionCode);
                        sendObject((short) 4, socket.getInetAddress());
                        final String name = PreferenceManager.getDefaultSharedPreferences(activity).getString("name", Build.MODEL);
                        outputStream.writeShort(6);
                        outputStream.writeUTF(name);
                        outputStream.flush();
                        final ImageData data = new ImageData(PathUtil.getDpPath(activity));
                        if (data.isAvailable()) {
                            sendObject((short) 7, data);
                        }
                        break;
                    case 1:
                        // client's name
                        final String newName = inputStream.readUTF();
                        activity.runOnUiThread(() -> {
                            activity.setName(socket.getInetAddress(), newName);
                            activity.updateMembersList();
                            AsyncTask.execute(server::sendMembersList);
                        });
                        break;
                    case 3:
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
                outputStream.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        if (socket == null) return "";
        return "ClientHandler{" +
                "socket=" + socket.getInetAddress() +
                '}';
    }
}
