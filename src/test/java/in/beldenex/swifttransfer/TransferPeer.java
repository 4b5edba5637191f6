package in.beldenex.swifttransfer;

import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.components.Server;
import in.beldenex.swifttransfer.entities.FileInfo;
import in.beldenex.swifttransfer.entities.Member;
import in.beldenex.swifttransfer.utils.ImageUtil;
import in.beldenex.swifttransfer.utils.PathUtil;
import in.beldenex.swifttransfer.utils.Util;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The other device's end of a file-info link, written from the app's FileInfoClientHandler (and
 * its twin FileInfoClient) for reading and from Sender for writing: 6 announces a file or folder,
 * 7 opens one file, each 8 is followed by min(32768, bytes left) bytes of it.
 */
final class TransferPeer implements Closeable {
    static final InetAddress ADDRESS = address("127.0.0.2");
    final List<FileInfo> announced = new CopyOnWriteArrayList<>();
    /** Saved files by path: "name.ext", or "folder/sub/name.ext" for a folder's files. */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The link is closed. */
    volatile boolean ended;
    private final Socket socket;
    private final Closeable[] others;
    private final DataOutputStream out;

    private TransferPeer(Socket socket, Closeable... others) throws IOException {
        this.socket = socket;
        this.others = others;
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                receive(in);
            } catch (IOException e) {
                ended = true;
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * A joiner's file link to the app hosting, as its FileInfoClient opens it (first byte 2, from
     * the joiner's address, e.g. 127.0.0.2). The app then knows the joiner as a member and shows the member list, as the host's
     * Server and ClientHandler do once a joiner is in.
     */
    static TransferPeer joiner(MainActivity activity, String host, String name) throws IOException {
        InetAddress address = address(host);
        Socket socket = new Socket();
        socket.bind(new InetSocketAddress(address, 0));
        socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), Server.getPort()));
        socket.getOutputStream().write(2);
        AppHost.idleUntil(() -> activity.getSocketService().getServer().getFileInfoClients().containsKey(address));
        activity.addMember(new Member(address, 0, name));
        activity.runOnUiThread(activity::showMembersList);
        AppHost.idle();
        return new TransferPeer(socket);
    }

    /**
     * A host at 127.0.0.2 that the app joins (SocketService.startClient, as the Join button does).
     * It answers the join as ClientHandler does (own address, name, member list), and the app's
     * Client then links its FileInfoClient to it.
     */
    static TransferPeer host(MainActivity activity, String name) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, ADDRESS);
        activity.getSocketService().startClient(ADDRESS.getHostAddress(), String.valueOf(server.getLocalPort()));
        Socket control = server.accept();
        if (control.getInputStream().read() != 1) throw new IOException("not a join");
        ObjectOutputStream objects = new ObjectOutputStream(control.getOutputStream());
        ObjectInputStream handshake = new ObjectInputStream(control.getInputStream());
        handshake.readShort();
        handshake.readInt();
        handshake.readUTF();
        handshake.readInt();
        objects.writeShort(4);
        objects.writeObject(InetAddress.getLoopbackAddress());
        objects.writeShort(6);
        objects.writeUTF(name);
        objects.writeShort(5);
        objects.writeObject(new ArrayList<Member>());
        objects.flush();
        AppHost.idleUntil(() -> activity.getSocketService().getFileInfoClients().containsKey(ADDRESS));
        Socket link = server.accept();
        if (link.getInputStream().read() != 2) throw new IOException("not a file link");
        return new TransferPeer(link, control, server);
    }

    private void receive(DataInputStream in) throws IOException {
        Map<String, String> folders = new ConcurrentHashMap<>();
        String path = null;
        long left = 0;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (true) {
            byte kind = in.readByte();
            if (kind == Const.TYPE_INFO) {
                FileInfo info = new FileInfo();
                info.setType(in.readByte());
                info.setUuid(in.readUTF());
                info.setName(in.readUTF());
                info.setExtension(in.readUTF());
                byte[] icon = new byte[in.readInt()];
                in.readFully(icon);
                if (icon.length > 0) info.setIcon(icon);
                info.setLength(in.readLong());
                if (info.getType() == Const.TYPE_DIR) {
                    byte[] names = new byte[in.readInt()];
                    in.readFully(names);
                    //noinspection unchecked
                    info.setDirNames((ArrayList<String>) Util.bytesToObject(names, ArrayList.class));
                    info.setFileCount(in.readInt());
                    folders.put(info.getUuid(), info.getName());
                }
                announced.add(info);
            } else if (kind == Const.TYPE_NEW) {
                byte type = in.readByte();
                String uuid = in.readUTF();
                path = (type == Const.TYPE_DIR_FILE ? folders.get(uuid) : "") + in.readUTF() + in.readUTF();
                left = in.readLong();
                data.reset();
                if (left == 0) files.put(path, new byte[0]);
            } else if (kind == Const.TYPE_CHUNK) {
                byte[] chunk = new byte[(int) Math.min(32768, left)];
                in.readFully(chunk);
                data.write(chunk);
                left -= chunk.length;
                if (left == 0) files.put(path, data.toByteArray());
            }
        }
    }

    /** Announces a file or folder as Sender.sendFileInfo does. */
    void announce(FileInfo info) throws IOException {
        out.writeByte(Const.TYPE_INFO);
        out.writeByte(info.getType());
        out.writeUTF(info.getUuid());
        out.writeUTF(info.getName());
        out.writeUTF(info.getExtension());
        byte[] icon = info.getIcon() == null ? new byte[0] : Util.objectToBytes(info.getIcon());
        out.writeInt(icon.length);
        out.write(icon);
        out.writeLong(info.getLength());
        if (info.getType() == Const.TYPE_DIR) {
            byte[] names = Util.objectToBytes(info.getDirNames());
            out.writeInt(names.length);
            out.write(names);
            out.writeInt(info.getFileCount());
        }
        out.flush();
    }

    /** Opens one file as Sender does: its type (10 inside a folder), the uuid, name, extension, length. */
    void open(byte type, String uuid, String name, String extension, long length) throws IOException {
        out.writeByte(Const.TYPE_NEW);
        out.writeByte(type);
        out.writeUTF(uuid);
        out.writeUTF(name);
        out.writeUTF(extension);
        out.writeLong(length);
        out.flush();
    }

    /** Writes bytes from..to of the open file in Sender's chunks; from is a multiple of 32768. */
    void write(byte[] bytes, int from, int to) throws IOException {
        for (int i = from; i < to; i += 32768) {
            out.writeByte(Const.TYPE_CHUNK);
            out.write(bytes, i, Math.min(32768, to - i));
        }
        out.flush();
    }

    /** What the app's senders announce: a new uuid, and the icon of the type as every sender sets one. */
    static FileInfo info(byte type, String name, String extension, long length) {
        FileInfo info = new FileInfo();
        info.newUuid();
        info.setType(type);
        info.setName(name);
        info.setExtension(extension);
        info.setLength(length);
        info.setIcon(ImageUtil.getImageData(RuntimeEnvironment.getApplication(), type));
        return info;
    }

    /** One whole file, as Sender sends it. */
    void send(byte type, String name, String extension, byte[] bytes) throws IOException {
        FileInfo info = info(type, name, extension, bytes.length);
        announce(info);
        open(type, info.getUuid(), name, extension, bytes.length);
        write(bytes, 0, bytes.length);
    }

    /** A folder as FileSender and Sender send it: announced with its subfolders, then each file (10) under its uuid. */
    void sendDir(String name, List<String> dirNames, Map<String, byte[]> contents) throws IOException {
        FileInfo dir = info(Const.TYPE_DIR, name, "", contents.values().stream().mapToLong(b -> b.length).sum());
        dir.setDirNames(new ArrayList<>(dirNames));
        dir.setFileCount(contents.size());
        announce(dir);
        for (Map.Entry<String, byte[]> file : contents.entrySet()) {
            String[] split = PathUtil.getNameAndExtension(file.getKey());
            open(Const.TYPE_DIR_FILE, dir.getUuid(), split[0], split[1], file.getValue().length);
            write(file.getValue(), 0, file.getValue().length);
        }
    }

    /** Drops the file link alone, e.g. in the middle of a chunk, as a peer that goes away does. */
    void dropLink() throws IOException {
        socket.close();
    }

    @Override
    public void close() throws IOException {
        socket.close();
        for (Closeable other : others) other.close();
    }

    private static InetAddress address(String host) {
        try {
            return InetAddress.getByName(host);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
