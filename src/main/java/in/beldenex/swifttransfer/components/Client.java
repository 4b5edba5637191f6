/*
 * Client thread that joins another device's server and keeps the member list in step with it. run
 * connects to host on the port set earlier through setPort and writes a one-byte connection type.
 * It then sends the auth message (version code, an empty string and this device's own server
 * port), its name and, if available, its picture. After that it loops reading short command codes
 * through which the server reports this device's address, its own name, picture and version, and
 * the member list. Each member list either opens file-info connections or only refreshes the UI,
 * depending on acceptFileInfoClient. When the loop ends or fails, the finally block disconnects
 * the socket service unless shouldDisconnect was cleared.
 */
package in.beldenex.swifttransfer.components;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.preference.PreferenceManager;

import in.beldenex.swifttransfer.Const;
import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.entities.ImageData;
import in.beldenex.swifttransfer.entities.Member;
import in.beldenex.swifttransfer.utils.PathUtil;
import in.beldenex.swifttransfer.utils.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class Client extends Thread {
    /**
     * When another thread clears this, the thread can end without the finally block tearing down
     * the whole socket service.
     */
    public boolean shouldDisconnect = true;
    private final String host;
    private final MainActivity activity;
    private Socket socket;
    /**
     * Zero until setPort is called; run reads it once when connecting, so setPort must come before
     * start.
     */
    private int port = 0;
    private InetAddress ownInetAddress;
    /**
     * After rejectFileInfoClients sets this to false, later member lists only refresh the UI
     * instead of calling addConnections.
     */
    private boolean acceptFileInfoClient = true;

    Client(String host, MainActivity activity) {
        this.host = host;
        this.activity = activity;
    }

    public Socket getSocket() {
        return socket;
    }

    public void rejectFileInfoClients() {
        this.acceptFileInfoClient = false;
    }

    @Override
    public void run() {
        ObjectOutputStream objectOutputStream;
        ObjectInputStream objectInputStream;
        try {
            InetAddress inetAddress = InetAddress.getByName(host);
            socket = new Socket();
            socket.connect(new InetSocketAddress(inetAddress, port));

            // Stands for the server itself; its name starts as the host address, is replaced when
            // CMD_CLIENT_NAME arrives, and the member is put at the head of every member list
            // received.
            final Member serverMember = new Member(socket.getInetAddress(), port, this.socket.getInetAddress().getHostAddress());
            // Written as a raw byte ahead of the object stream header, so it is the first byte the
            // server reads on this connection.
            socket.getOutputStream().write(Const.CONNECTION_TYPE_DEFAULT);
            objectOutputStream = new ObjectOutputStream(socket.getOutputStream());
            // The classes passed match the objects read below: addresses, member lists with their
            // members, and picture data.
            objectInputStream = Util.objectInputStream(socket.getInputStream(), InetAddress.class, Inet4Address.class,
                    Inet6Address.class, ArrayList.class, Member.class, ImageData.class, byte[].class);
            // handshake: version code, empty string, own server port
            objectOutputStream.writeShort(Const.CMD_SERVER_AUTH);
            // Stays 0 if the package lookup fails; any nonzero server version code then triggers
            // the version-conflict dialog below.
            int versionCode = 0;
            try {
                versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            objectOutputStream.writeInt(versionCode);
            objectOutputStream.writeUTF("");
            objectOutputStream.writeInt(Server.getPort());
            objectOutputStream.flush();
            // The UI switches to the member list as soon as the handshake is flushed, before any
            // reply has arrived.
            activity.runOnUiThread(() -> {
                activity.removeStartFragments();
                activity.showMembersList();
            });

            String name = PreferenceManager.getDefaultSharedPreferences(activity).getString("name", Build.MODEL);
            objectOutputStream.writeShort(Const.CMD_SERVER_NAME);
            objectOutputStream.writeUTF(name);
            objectOutputStream.flush();

            final ImageData data = new ImageData(PathUtil.getDpPath(activity));
            if (data.isAvailable()) {
                objectOutputStream.writeShort(Const.CMD_SERVER_DP);
                objectOutputStream.writeObject(data);
            }

            // A single flush covers both branches, with or without the picture.
            objectOutputStream.flush();

            // isConnected stays true once connected even after the peer closes, so in practice the
            // loop ends when readShort throws at end of stream and control reaches the catch
            // block; a code with no matching case consumes only its two bytes.
            while (!socket.isClosed() && socket.isConnected()) {
                switch (objectInputStream.readShort()) {
                    case Const.CMD_CLIENT_ADDRESS:
                        // own address as seen by the server
                        ownInetAddress = (InetAddress) objectInputStream.readObject();
                        break;
                    case Const.CMD_CLIENT_NAME:
                        // server's name
                        serverMember.setName(objectInputStream.readUTF());
                        break;
                    case Const.CMD_CLIENT_MEMBERS:
                        // list of members
                        if (ownInetAddress != null) {
                            try {
                                ArrayList<Member> members = (ArrayList<Member>) objectInputStream.readObject();
                                // Inserted at index 0 so the server heads the list passed to
                                // setMembers.
                                members.add(0, serverMember);
                                activity.setMembers(members);
                                if (acceptFileInfoClient) {
                                    // addConnections is posted to the UI thread.
                                    activity.runOnUiThread(() -> activity.getSocketService().addConnections());
                                } else {
                                    activity.runOnUiThread(activity::updateMembersList);
                                }
                            } catch (ClassNotFoundException | IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case Const.CMD_CLIENT_DP:
                        // server's picture
                        ImageData imageData = (ImageData) objectInputStream.readObject();
                        if (imageData.isAvailable()) {
                            serverMember.setImageData(imageData);
                        }
                        break;
                    case Const.CMD_CLIENT_VERSION:
                        // server's version code
                        int serverVersionCode = objectInputStream.readInt();
                        // A mismatch only shows the dialog; the connection and the loop carry on.
                        if (versionCode != serverVersionCode) {
                            activity.runOnUiThread(activity::showVersionConflictDialog);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            // The error text reaches the UI only when a connect fragment exists; the exception is
            // still printed either way.
            if (activity.getConnectFragment() != null) {
                activity.runOnUiThread(() -> activity.getConnectFragment().setStatusErrorClient(activity.getString(R.string._error_connecting, e.getLocalizedMessage())));
            }
            e.printStackTrace();
        } finally {
            if (shouldDisconnect) {
                activity.getSocketService().disconnect();
            }
        }
    }

    /**
     * Null until the server has sent CMD_CLIENT_ADDRESS.
     */
    public InetAddress getOwnInetAddress() {
        return ownInetAddress;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
