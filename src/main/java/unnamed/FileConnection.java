package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The phone's file API behind one facade, chosen by DeviceProfile.fileApiType: only JSR-75 (type 0) is
 * implemented, the other types (Motorola, Siemens) behave as "no file API". Paths are "/E:/dir/file",
 * without "file://"; directories end with '/'.
 */
public class FileConnection {

    /** The JSR-75 connection; null for the root connection of open(null, -1). */
    private javax.microedition.io.file.FileConnection conn;
    private int mode;

    /** Opens path with a Connector mode (3 = read/write); open(null, -1) gives the connection for listRoots(). Null on failure or without a file API. */
    public static FileConnection open(String path, int mode) {
        // Any file API type other than 0 gives null, the same result as a failed open.
        if (DeviceProfile.fileApiType != 0) {
            return null;
        }
        FileConnection fc = new FileConnection();
        fc.mode = mode;
        if (path == null) {
            // With a null path, conn stays null: only listRoots works, and isClosed reports true.
            return fc;
        }
        try {
            // Throwable also catches errors such as a SecurityException when permission is denied
            // or a missing JSR-75 class.
            fc.conn = (javax.microedition.io.file.FileConnection) Connector.open("file://" + path, mode);
            return fc;
        } catch (Throwable e) {
            return null;
        }
    }

    /** The extension of path's last segment with its dot (".uct"), or "" if it has none. */
    public static String extension(String path) {
        int dot = path.lastIndexOf('.');
        // A dot at or before the last '/' belongs to a directory name, so "/E:/a.b/file" gives "".
        // With no dot at all, -1 <= -1 also gives "". "x." gives ".".
        if (dot <= path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(dot);
    }

    /** A name made up for a download whose name is unknown. */
    public static String defaultFileName() {
        return "unknow_file_" + System.currentTimeMillis();
    }

    /**
     * A usable file name in directory dir for wanted: characters that file systems refuse become '_'.
     * numbered: if the name is taken, "name(1).ext", "name(2).ext", ... are tried (a new download).
     * strict: if the name is still taken, the result is a made-up "unknow_file_..." name, which the caller
     * takes as "no name" (renaming a download to the server's name keeps the old name then).
     * An empty or unusable wanted name always gives the made-up name.
     * With task, the connection to the name found is left open in task.file for the caller to create the file.
     */
    public static String uniqueName(String dir, String wanted, boolean numbered, boolean strict, DownloadTask task) {
        if (dir == null) {
            dir = "";
        }
        String name = cleanName(wanted);
        if (name.length() == 0) {
            return fallbackName(dir, task);
        }
        int dot = name.lastIndexOf('.');
        // cleanName strips leading dots, so dot is never 0 here. "a.tar.gz" splits into "a.tar"
        // and ".gz", and the next candidate is "a.tar(1).gz".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // At most the name itself and "(1)" to "(99)" are tried before the made-up name is used.
        for (int i = 0; i < 100; i++) {
            String candidate = i == 0 ? name : base + "(" + i + ")" + ext;
            FileConnection fc = open(dir + candidate, Connector.READ_WRITE);
            if (fc == null) {
                // A failed open is not retried with another candidate.
                return fallbackName(dir, task);
            }
            if (!fc.exists()) {
                keep(fc, task);
                return candidate;
            }
            fc.close();
            if (!numbered) {
                if (strict) {
                    break;
                }
                // When neither numbered nor strict is set, the taken name is returned as it is and
                // task.file is left unchanged.
                return name;
            }
        }
        // This is reached after a strict clash or after 100 taken names.
        return fallbackName(dir, task);
    }

    private static String fallbackName(String dir, DownloadTask task) {
        String name = defaultFileName();
        if (task != null) {
            // task.file ends up null if even the made-up name cannot be opened.
            keep(open(dir + name, Connector.READ_WRITE), task);
        }
        return name;
    }

    private static void keep(FileConnection fc, DownloadTask task) {
        if (task != null) {
            task.file = fc;
        } else if (fc != null) {
            fc.close();
        }
    }

    /** wanted without the characters file systems refuse and without surrounding blanks and dots. */
    private static String cleanName(String wanted) {
        if (wanted == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(wanted.length());
        for (int i = 0; i < wanted.length(); i++) {
            char c = wanted.charAt(i);
            // Control characters and \ / : * ? " < > | become '_', so "a:b?.txt" becomes
            // "a_b_.txt".
            sb.append(c < ' ' || "\\/:*?\"<>|".indexOf(c) != -1 ? '_' : c);
        }
        String name = sb.toString().trim();
        while (name.startsWith(".")) {
            name = name.substring(1);
        }
        while (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }
        // Removing dots can expose blanks, so the name is trimmed again: " . x ." becomes "x", and
        // ".." becomes "", which leads to the made-up name.
        return name.trim();
    }

    /** The names in this directory; subdirectories end with '/'. */
    public String[] listEntries() throws IOException {
        return toArray(conn.list());
    }

    /** The roots of the file system, as "C:/", "E:/". */
    public String[] listRoots() {
        return toArray(FileSystemRegistry.listRoots());
    }

    private static String[] toArray(Enumeration e) {
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        String[] names = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    public boolean isClosed() {
        // The root connection, which has no conn, counts as closed.
        return conn == null || !conn.isOpen();
    }

    public void close() {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (IOException e) {
        }
    }

    public boolean exists() {
        return conn.exists();
    }

    public boolean isDirectory() {
        return conn.isDirectory();
    }

    /** Creates the file; a failure shows later, when it is opened for output. */
    public void create() {
        try {
            conn.create();
        } catch (IOException e) {
        }
    }

    /**
     * Renames to newName, a name without a path; the connection then refers to the renamed file (it is opened anew:
     * MicroEmulator's connection keeps pointing at the old name). As JSR-75 says, an existing newName is an
     * IOException (MicroEmulator's rename would replace it).
     */
    public void rename(String newName) throws IOException {
        String dir = conn.getPath();
        // Existence is checked first so that an existing newName always fails, whatever the
        // implementation's rename does.
        FileConnection target = open(dir + newName, Connector.READ);
        boolean taken = target != null && target.exists();
        if (target != null) {
            target.close();
        }
        if (taken) {
            throw new IOException(newName);
        }
        conn.rename(newName);
        try {
            javax.microedition.io.file.FileConnection renamed =
                    (javax.microedition.io.file.FileConnection) Connector.open("file://" + dir + newName, mode);
            conn.close();
            conn = renamed;
        } catch (Exception e) {
        }
    }

    public void delete() throws IOException {
        conn.delete();
    }

    /** The file's size in bytes, or -1 if it cannot be read. */
    public long getFileSize() {
        try {
            return conn.fileSize();
        } catch (IOException e) {
            return -1L;
        }
    }

    /** The size of the directory with its subdirectories. */
    public long getFolderSize() throws IOException {
        // true counts the subdirectories too.
        return conn.directorySize(true);
    }

    public long getLastModified() {
        return conn.lastModified();
    }

    public boolean canRead() {
        return conn.canRead();
    }

    public boolean canWrite() {
        return conn.canWrite();
    }

    public boolean isHidden() {
        return conn.isHidden();
    }

    public InputStream openInput() throws IOException {
        return conn.openInputStream();
    }

    public OutputStream openOutput() throws IOException {
        return conn.openOutputStream();
    }

    /** Output from byte offset on: the file is cut to offset and written after it (a resumed download; 0 = anew). */
    public OutputStream openOutput(long offset) throws IOException {
        return conn.openOutputStream(offset);
    }
}
