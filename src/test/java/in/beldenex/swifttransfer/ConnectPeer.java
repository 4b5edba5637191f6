package in.beldenex.swifttransfer;

import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import in.beldenex.swifttransfer.entities.ImageData;
import in.beldenex.swifttransfer.entities.Member;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays another instance of the app over loopback, as far as connecting goes. It listens at
 * 127.0.0.2 (so the app, reaching it there, is seen as 127.0.0.1): a joiner (type byte 1) gets
 * ClientHandler's answers (version, its address, name, picture, then the member list once its name
 * came), a file-info link (type byte 2) is kept. join() speaks Client's side to the app and, once the
 * member list came, opens the link to the host. ended tells that the app dropped the main link.
 * Tests stop the app before closing a peer: an app whose host leaves drops the group and starts a
 * new server (Server's port is static), which would reach into the next test.
 */
final class ConnectPeer implements Closeable {
    static final String ADDRESS = "127.0.0.2";
    final ServerSocket server;
    final List<Socket> links = new CopyOnWriteArrayList<>();
    final String name;
    final int version;
    ImageData picture;
    /** What the app told: its version, its name (host or joiner), the joiner's own address, the list. */
    volatile Integer versionSeen;
    volatile String nameSeen;
    volatile InetAddress ownAddress;
    volatile ArrayList<Member> members;
    volatile boolean ended;
    private volatile Socket main;
    private ObjectOutputStream out;
    private int port;

    /** A peer of the app's own version. */
    ConnectPeer(String name) throws Exception {
        this(name, appVersion());
    }

    ConnectPeer(String name, int version) throws IOException {
        this.name = name;
        this.version = version;
        server = new ServerSocket(0, 50, InetAddress.getByName(ADDRESS));
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    int type = socket.getInputStream().read();
                    if (type == 2) links.add(socket);
                    else if (type == 1) new Thread(() -> talk(socket)).start();
                }
            } catch (IOException closed) {
                // close()
            }
        }).start();
    }

    static int appVersion() throws PackageManager.NameNotFoundException {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionCode;
    }

    /** Joins the app's group at 127.0.0.2:port as Client does. */
    void join(int port) throws IOException {
        this.port = port;
        Socket socket = new Socket(ADDRESS, port);
        socket.getOutputStream().write(1);
        out = new ObjectOutputStream(socket.getOutputStream());
        out.writeShort(0);
        out.writeInt(version);
        out.writeUTF("");
        out.writeInt(server.getLocalPort());
        out.writeShort(1);
        out.writeUTF(name);
        if (picture != null) {
            out.writeShort(3);
            out.writeObject(picture);
        }
        out.flush();
        new Thread(() -> talk(socket)).start();
    }

    @SuppressWarnings("unchecked")
    private void talk(Socket socket) {
        main = socket;
        try {
            if (out == null) out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            while (true) {
                switch (in.readShort()) {
                    case 0: // a joiner's handshake
                        versionSeen = in.readInt();
                        in.readUTF();
                        port = in.readInt();
                        out.writeShort(8);
                        out.writeInt(version);
                        out.writeShort(4);
                        out.writeObject(socket.getInetAddress());
                        out.writeShort(6);
                        out.writeUTF(name);
                        if (picture != null) {
                            out.writeShort(7);
                            out.writeObject(picture);
                        }
                        out.flush();
                        break;
                    case 1: // the joiner's name: the list holds the joiner, the host is left out
                        nameSeen = in.readUTF();
                        out.writeShort(5);
                        out.writeObject(new ArrayList<>(Collections.singletonList(
                                new Member(socket.getInetAddress(), port, nameSeen))));
                        out.flush();
                        break;
                    case 4:
                        ownAddress = (InetAddress) in.readObject();
                        break;
                    case 5:
                        members = (ArrayList<Member>) in.readObject();
                        if (links.isEmpty()) link(port);
                        break;
                    case 6:
                        nameSeen = in.readUTF();
                        break;
                    case 8:
                        versionSeen = in.readInt();
                        break;
                    default: // 3, 7: a picture
                        in.readObject();
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            ended = true;
        }
    }

    private void link(int port) throws IOException {
        Socket link = new Socket(ADDRESS, port);
        link.getOutputStream().write(2);
        links.add(link);
    }

    /** True when the app has closed every link this peer holds. */
    boolean linksClosedByApp() throws IOException {
        for (Socket link : links) {
            link.setSoTimeout(5000);
            if (link.getInputStream().read() != -1) return false;
        }
        return !links.isEmpty();
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        close(main);
        for (Socket link : links) close(link);
    }
}
