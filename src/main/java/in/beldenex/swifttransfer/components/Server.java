/*
 * Accepts peer connections on a free port chosen by the system, and passes that port to the
 * activity and its service discovery helper. The first byte of each connection picks its handler.
 * Default connections are accepted only while this device is group owner, optionally after the
 * user approves, and are then kept in `clients` by address. File-info connections are kept in
 * `fileInfoClients`. `stopServer` closes the socket, so the blocked `accept` throws and `run` ends
 * through its error path.
 */
package in.beldenex.swifttransfer.components;

import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import in.beldenex.swifttransfer.Const;
import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.entities.ImageData;
import in.beldenex.swifttransfer.entities.Member;
import in.beldenex.swifttransfer.utils.DoorKeeper;
import in.beldenex.swifttransfer.utils.PathUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Server extends Thread {
    /**
     * Static, so `getPort` returns the port of the latest server started without needing an
     * instance.
     */
    private static int port;
    private final MainActivity activity;
    private final Map<InetAddress, ClientHandler> clients;
    private final Map<InetAddress, FileInfoClientHandler> fileInfoClients;
    private final SharedPreferences sharedPreferences;
    /**
     * Decides whether a failure or stop of the accept loop also disconnects the socket service.
     */
    public boolean shouldDisconnect;
    private ServerSocket serverSocket;
    private boolean listen;
    private boolean isGroupOwner;

    Server(MainActivity activity, boolean isGroupOwner) {
        super();

        clients = new HashMap<>();
        fileInfoClients = new HashMap<>();
        shouldDisconnect = true;
        listen = true;

        this.activity = activity;
        this.isGroupOwner = isGroupOwner;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public static int getPort() {
        return port;
    }

    public boolean isGroupOwner() {
        return isGroupOwner;
    }

    public void setGroupOwner(boolean isGroupOwner) {
        this.isGroupOwner = isGroupOwner;
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    public Map<InetAddress, ClientHandler> getClients() {
        return clients;
    }

    /**
     * Closing the server socket wakes a blocked `accept` with an IOException; `listen` alone is
     * only checked between connections.
     */
    public void stopServer() {
        listen = false;
        try {
            if (serverSocket != null) serverSocket.close();
            // Client sockets are closed from a snapshot of the handlers, not by iterating the live
            // map.
            ArrayList<ClientHandler> list = new ArrayList<>(clients.values());
            for (ClientHandler client : list) client.getSocket().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            // Port 0 lets the system pick any free port.
            serverSocket = new ServerSocket(0);
            port = serverSocket.getLocalPort();
            activity.setPort(port);
            activity.getNsdHelper().reregister();
            activity.getNsdHelper().rediscover();

            while (listen) {
                Socket socket = serverSocket.accept();
                // First byte tells the connection kind: 1 = client, 2 = file info client
                int type = socket.getInputStream().read();
                switch (type) {
                    case Const.CONNECTION_TYPE_DEFAULT:
                        if (isGroupOwner) {
                            // The group owner adds itself to the members list, named by the "name"
                            // preference or the device model, with its own picture.
                            Member member = new Member(serverSocket.getInetAddress(), getPort(), PreferenceManager.getDefaultSharedPreferences(activity).getString("name", Build.MODEL));
                            if (!activity.getMembers().contains(member)) {
                                member.setImageData(new ImageData(PathUtil.getDpPath(activity)));
                                activity.addMember(member);
                                activity.runOnUiThread(() -> {
                                    activity.removeStartFragments();
                                    activity.showMembersList();
                                });
                            }
                            // With "askBeforeConnect" on, the handler starts only once the user
                            // accepts in the dialog on the UI thread. The accept loop does not
                            // wait for that answer.
                            if (sharedPreferences.getBoolean("askBeforeConnect", false))
                                activity.runOnUiThread(() -> new DoorKeeper(activity, socket.getInetAddress().getHostAddress(), () -> {
                                    ClientHandler clientHandler = new ClientHandler(activity, socket, this);
                                    clientHandler.start();
                                    addClient(socket.getInetAddress(), clientHandler);
                                }).show());
                            else {
                                ClientHandler clientHandler = new ClientHandler(activity, socket, this);
                                clientHandler.start();
                                addClient(socket.getInetAddress(), clientHandler);
                            }
                        } else socket.close();
                        break;
                    case Const.CONNECTION_TYPE_FILE_INFO:
                        FileInfoClientHandler fileInfoClientHandler = new FileInfoClientHandler(activity, socket, this);
                        fileInfoClientHandler.start();
                        // Keyed by address, so a second connection from the same address replaces
                        // the earlier handler in the map.
                        fileInfoClients.put(socket.getInetAddress(), fileInfoClientHandler);
                        activity.runOnUiThread(activity::updateMembersList);
                        break;
                    default:
                        socket.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (activity.getConnectFragment() != null)
                activity.runOnUiThread(() -> activity.getConnectFragment().setStatusErrorServer(e.getLocalizedMessage()));
            // `stopServer` also lands here, so it triggers a disconnect unless `shouldDisconnect`
            // was cleared first.
            if (shouldDisconnect) activity.getSocketService().disconnect(false, true);
        }
    }

    public void sendMembersList() {
        for (ClientHandler clientHandler : clients.values()) {
            // Each client gets its own copy of the list, with the first entry matching this
            // server's address (the owner's own entry) removed.
            ArrayList<Member> members = (ArrayList<Member>) activity.getMembers().clone();
            for (Member member : members)
                if (member.getInetAddress().equals(serverSocket.getInetAddress())) {
                    members.remove(member);
                    break;
                }
            clientHandler.sendObject(Const.CMD_CLIENT_MEMBERS, members);
        }
    }

    void addClient(InetAddress address, ClientHandler clientHandler) {
        clients.put(address, clientHandler);
    }

    /**
     * Closes and forgets the client if it is known. The UI removal and the member list broadcast
     * to the remaining clients happen even when the address was not in the map.
     */
    void removeClient(InetAddress address) {
        if (clients.containsKey(address)) {
            try {
                ClientHandler clientHandler = clients.get(address);
                if (clientHandler != null && clientHandler.getSocket() != null)
                    clientHandler.getSocket().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            clients.remove(address);
        }
        activity.runOnUiThread(() -> activity.removeMember(address));
        sendMembersList();
    }

    /**
     * Closes and forgets the file-info connection if present, then refreshes the members list on
     * the UI thread in any case.
     */
    void removeFileInfoClient(InetAddress address) {
        if (fileInfoClients.containsKey(address)) {
            try {
                FileInfoClientHandler fileInfoClientHandler = fileInfoClients.get(address);
                if (fileInfoClientHandler != null && fileInfoClientHandler.getSocket() != null)
                    fileInfoClientHandler.getSocket().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fileInfoClients.remove(address);
        }
        activity.runOnUiThread(activity::updateMembersList);
    }

    public Map<InetAddress, FileInfoClientHandler> getFileInfoClients() {
        return fileInfoClients;
    }
}
