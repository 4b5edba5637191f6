/*
 * Sends a selected set of files and directories to every connected peer and records one upload
 * history row per peer for each item. sendFiles handles each selected entry on its own. A readable
 * file becomes one FileInfo that is sent with its Uri. A readable directory is first walked by
 * findChildFiles, which fills the length, fileCount, filesToSend, dirName and dirNames fields, and
 * then goes out as one directory FileInfo plus a child FileInfo and Uri per file. Peers are
 * reached through the socket service's clients and, when a server exists, through its client
 * handlers, and both groups get the same steps.
 */
package in.beldenex.swifttransfer.activities.ui.file;

import android.net.Uri;

import androidx.core.content.ContextCompat;

import in.beldenex.swifttransfer.Const;
import in.beldenex.swifttransfer.R;
import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.activities.ui.history.HistoryItem;
import in.beldenex.swifttransfer.components.FileInfoClient;
import in.beldenex.swifttransfer.components.FileInfoClientHandler;
import in.beldenex.swifttransfer.components.Server;
import in.beldenex.swifttransfer.components.SocketService;
import in.beldenex.swifttransfer.entities.FileInfo;
import in.beldenex.swifttransfer.entities.ImageData;
import in.beldenex.swifttransfer.entities.Member;
import in.beldenex.swifttransfer.utils.PathUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class FileSender {
    private final Server server;
    private final Map<InetAddress, FileInfoClient> fileInfoClients;
    private final MainActivity activity;
    private final ImageData imageData;
    private final ImageData dirImageData;
    /**
     * Scratch state for one directory walk: sendFiles resets these before each findChildFiles call
     * and reads them right after it, so they only hold meaning between those two steps.
     */
    private long length;
    private int fileCount;
    private ArrayList<File> filesToSend;
    private String dirName;
    private ArrayList<String> dirNames;

    public FileSender(SocketService socketService, MainActivity activity) {
        this.activity = activity;
        server = socketService.getServer();
        fileInfoClients = socketService.getFileInfoClients();

        // One file icon and one folder icon are built here, and the same ImageData objects are
        // attached to every FileInfo and history row this sender creates.
        imageData = new ImageData(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_insert_drive_file_primary_24));
        imageData.getDrawable(activity);
        dirImageData = new ImageData(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_folder_accent_24));
        dirImageData.getDrawable(activity);
    }

    /**
     * An entry that is neither a readable file nor a readable directory is skipped without notice,
     * and an empty set sends nothing.
     */
    public void sendFiles(Set<AFile> selected){
        for (AFile file: selected) {
            if(file.getFile().isFile() && file.getFile().canRead()){
                String[] nameAndExtension = PathUtil.getNameAndExtension(file.getFile().getName());
                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(nameAndExtension[0]);
                fileInfo.setExtension(nameAndExtension[1]);
                fileInfo.setType(Const.TYPE_FILE);
                fileInfo.setIcon(imageData);
                fileInfo.setLength(file.getFile().length());

                // The prototype holds the fields shared by every peer, and each peer below gets a
                // deepCopy so its id, time and remote name can differ. length is the readable
                // string from bytesToReadable, and name joins the name and extension exactly as
                // PathUtil returned them.
                HistoryItem prototypeHistoryItem = new HistoryItem("");
                prototypeHistoryItem.upload = true;
                prototypeHistoryItem.icon = imageData;
                prototypeHistoryItem.length = PathUtil.bytesToReadable(fileInfo.getLength());
                prototypeHistoryItem.type = fileInfo.getType();
                prototypeHistoryItem.name = fileInfo.getName() + fileInfo.getExtension();

                // Each peer gets its own FileInfo copy with a fresh uuid, and the history row
                // takes that uuid as its id, so one file sent to three peers yields three rows
                // with three ids.
                if (fileInfoClients.size() > 0) {
                    for (FileInfoClient fileInfoClient : fileInfoClients.values()) {
                        HistoryItem historyItem = prototypeHistoryItem.deepCopy();
                        FileInfo fileInfoCopy = fileInfo.deepCopy();
                        fileInfoCopy.newUuid();
                        historyItem.id = fileInfoCopy.getUuid();
                        historyItem.time = System.currentTimeMillis();
                        historyItem.remoteDeviceName = "";
                        // The peer's display name is found by passing indexOf a Member built from
                        // the socket's address, 0 and an empty name, so the match depends on
                        // Member.equals; on -1 the name stays empty.
                        int memberIndex = activity.getMembers().indexOf(new Member(fileInfoClient.getSocket().getInetAddress(), 0, ""));
                        if (memberIndex != -1) historyItem.remoteDeviceName = activity.getMembers().get(memberIndex).getName();

                        // The row is recorded before sending, and it is recorded even when the
                        // file has since disappeared or become unreadable and the send below is
                        // skipped.
                        activity.getPagesAdapter().getHistoryFragment().addHistoryItem(historyItem);
                        if(file.getFile().exists() && file.getFile().canRead()) fileInfoClient.sendFile(fileInfoCopy, Uri.fromFile(file.getFile()));
                    }
                }

                // server can be null, so the handler loop runs only when a server exists and has
                // at least one handler.
                if (server != null && server.getFileInfoClients().size() > 0) {
                    for (FileInfoClientHandler fileInfoClientHandler : server.getFileInfoClients().values()) {

                        HistoryItem historyItem = prototypeHistoryItem.deepCopy();
                        FileInfo fileInfoCopy = fileInfo.deepCopy();
                        fileInfoCopy.newUuid();
                        historyItem.id = fileInfoCopy.getUuid();
                        historyItem.time = System.currentTimeMillis();
                        historyItem.remoteDeviceName = "";
                        int memberIndex = activity.getMembers().indexOf(new Member(fileInfoClientHandler.getSocket().getInetAddress(), 0, ""));
                        if (memberIndex != -1) historyItem.remoteDeviceName = activity.getMembers().get(memberIndex).getName();

                        activity.getPagesAdapter().getHistoryFragment().addHistoryItem(historyItem);
                        if(file.getFile().exists() && file.getFile().canRead()) fileInfoClientHandler.sendFile(fileInfoCopy, Uri.fromFile(file.getFile()));
                    }
                }
            }else if(file.getFile().isDirectory() && file.getFile().canRead()){
                // Resetting these before the walk keeps totals from an earlier directory in the
                // same call from carrying over.
                dirName = file.getFile().getAbsolutePath();
                dirNames = new ArrayList<>();
                fileCount = 0;
                filesToSend = new ArrayList<>();
                length = 0;

                // findChildFiles visits the root before anything else, so the root's own relative
                // path sits at index 0 of dirNames; files are collected in whatever order
                // listFiles returns them.
                findChildFiles(file.getFile());
                // drop the empty entry added for the root directory itself
                dirNames.remove(0);

                FileInfo dir = new FileInfo();
                // Each peer's copy gets its own uuid, which its history row and every child
                // FileInfo reuse.
                dir.newUuid();
                dir.setName(file.getFile().getName());
                dir.setExtension("");
                dir.setType(Const.TYPE_DIR);
                dir.setIcon(dirImageData);
                // Totals come from the walk. For example, a root holding a.txt of 100 bytes and
                // sub/b.txt of 300 bytes gives length 400, fileCount 2 and dirNames ["/sub"].
                dir.setLength(length);
                dir.setDirNames(dirNames);
                dir.setFileCount(fileCount);

                HistoryItem prototypeHistoryItem = new HistoryItem("");
                prototypeHistoryItem.upload = true;
                prototypeHistoryItem.icon = dirImageData;
                prototypeHistoryItem.length = PathUtil.bytesToReadable(dir.getLength());
                prototypeHistoryItem.type = dir.getType();
                prototypeHistoryItem.name = dir.getName();


                if (fileInfoClients.size() > 0) {

                    for (FileInfoClient fileInfoClient : fileInfoClients.values()) {


                        HistoryItem historyItem = prototypeHistoryItem.deepCopy();

                        FileInfo dirCopy = dir.deepCopy();
                        dirCopy.newUuid();

                        historyItem.id = dirCopy.getUuid();
                        historyItem.time = System.currentTimeMillis();
                        historyItem.remoteDeviceName = "";
                        int memberIndex = activity.getMembers().indexOf(new Member(fileInfoClient.getSocket().getInetAddress(), 0, ""));
                        if (memberIndex != -1) historyItem.remoteDeviceName = activity.getMembers().get(memberIndex).getName();

                        activity.getPagesAdapter().getHistoryFragment().addHistoryItem(historyItem);


                        // The child lists are rebuilt for each peer because every child FileInfo
                        // carries that peer's dirCopy uuid.
                        ArrayList<FileInfo> files = new ArrayList<>();
                        ArrayList<Uri> uris = new ArrayList<>();
                        for (File f : filesToSend) {
                            // Pattern.quote makes replaceFirst treat the root path literally, so
                            // dots or brackets in it are not read as regex syntax. For example,
                            // /sdcard/Photos/trip/a.jpg under /sdcard/Photos becomes /trip/a.jpg
                            // before it is split into name and extension.
                            String path = f.getAbsolutePath().replaceFirst(Pattern.quote(dirName), "");
                            String[] nameAndExtension = PathUtil.getNameAndExtension(path);

                            FileInfo childFileInfo = new FileInfo();
                            childFileInfo.setUuid(dirCopy.getUuid());
                            childFileInfo.setName(nameAndExtension[0]);
                            childFileInfo.setExtension(nameAndExtension[1]);
                            childFileInfo.setType(Const.TYPE_DIR_FILE);
                            childFileInfo.setLength(f.length());

                            // Only children that still exist and are readable are sent. files and
                            // uris are appended together, so entry i of one list matches entry i
                            // of the other, while dirCopy's length and fileCount still come from
                            // the walk.
                            if(f.exists() && f.canRead()){
                                uris.add(Uri.fromFile(f));
                                files.add(childFileInfo);
                            }
                        }
                        fileInfoClient.sendDir(dirCopy, files, uris);
                    }
                }

                // Same steps for the server's handlers, each with its own dirCopy uuid and its own
                // child lists.
                if (server != null && server.getFileInfoClients().size() > 0) {

                    for (FileInfoClientHandler fileInfoClientHandler : server.getFileInfoClients().values()) {

                        HistoryItem historyItem = prototypeHistoryItem.deepCopy();

                        FileInfo dirCopy = dir.deepCopy();
                        dirCopy.newUuid();

                        historyItem.id = dirCopy.getUuid();
                        historyItem.time = System.currentTimeMillis();
                        historyItem.remoteDeviceName = "";
                        int memberIndex = activity.getMembers().indexOf(new Member(fileInfoClientHandler.getSocket().getInetAddress(), 0, ""));
                        if (memberIndex != -1) historyItem.remoteDeviceName = activity.getMembers().get(memberIndex).getName();

                        activity.getPagesAdapter().getHistoryFragment().addHistoryItem(historyItem);

                        ArrayList<FileInfo> files = new ArrayList<>();
                        ArrayList<Uri> uris = new ArrayList<>();
                        for (File f : filesToSend) {
                            String path = f.getAbsolutePath().replaceFirst(Pattern.quote(dirName), "");
                            String[] nameAndExtension = PathUtil.getNameAndExtension(path);

                            FileInfo childFileInfo = new FileInfo();
                            childFileInfo.setUuid(dirCopy.getUuid());
                            childFileInfo.setName(nameAndExtension[0]);
                            childFileInfo.setExtension(nameAndExtension[1]);
                            childFileInfo.setType(Const.TYPE_DIR_FILE);
                            childFileInfo.setLength(f.length());

                            if(f.exists() && f.canRead()){
                                uris.add(Uri.fromFile(f));
                                files.add(childFileInfo);
                            }
                        }
                        fileInfoClientHandler.sendDir(dirCopy, files, uris);
                    }
                }
            }
        }
    }

    /**
     * Depth-first walk. A readable file under dirName adds its size to length, raises fileCount
     * and joins filesToSend. A directory records its path relative to dirName (the root gives an
     * empty string) and then recurses into its children.
     */
    private void findChildFiles(File f) {
        if (f.isFile()) {
            String path = f.getAbsolutePath();
            // A file whose absolute path does not begin with dirName, or that cannot be read, is
            // left out of every total.
            if (path.startsWith(dirName) && f.canRead()) {
                length += f.length();
                fileCount++;
                filesToSend.add(f);
            }
        } else if (f.isDirectory()) {
            String path = f.getAbsolutePath();
            if (path.startsWith(dirName))
                dirNames.add(path.replaceFirst(Pattern.quote(dirName), ""));

            File[] children = f.listFiles();
            // listFiles returns null when the directory cannot be listed; that branch is dropped,
            // though its relative path was already added to dirNames.
            if (children == null) return;
            for (File child : children)
                findChildFiles(child);
        }
    }
}
