/*
 * Keeps the browser's shared list of download tasks and photo-upload items, draws it as a page of
 * collapsible sections, and streams form file uploads to a server in chunks of bounded size.
 * Download tasks live in the static tasks vector, are stored through SettingsStore by saveItems
 * and loadItems, and are started by scheduleDownloads on PageLoader threads that call back into
 * copyStream and onItemFinished. Photo items go through a background worker: enqueueCommand puts
 * them on commandQueue, workerLoop sends them as a binary packet, and parseResponse merges the
 * reply into photoItems and tasks. The worker and the screen share the stateFlags bits through
 * changeFlags. Every change rebuilds the list page from scratch in buildPage, and paintItem draws
 * each row from its packed layout bytes.
 */
package unnamed;

import cn.uc.platform.ZUCContentHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Each constructor sets up one role: the upload helper for a form page (Screen, Document), the
 * list window (Screen, ScreenWindow), or an instance with no window (Screen). tasks, mode,
 * photoItems, stateFlags and nextId are static, so every instance sees the same list and section.
 */
public final class DownloadScreen extends NodeBase implements CommandListener {

    /**
     * Holds downloads (kind 0) and photo items (kind 1) together; the section a task is shown in
     * comes from its kind and state and is not stored. setState moves a task to the end when it
     * finishes, so the earlier finished entries are the older ones, and those are trimmed first.
     */
    public static Vector tasks = new Vector();

    /**
     * Each entry is a String[2] of {upload key, local path}; uploadPart appends entries and
     * uploadAll sends them in order, skipping any entry whose path is null.
     */
    private Vector uploadParts = new Vector();
    /**
     * The form page this helper uploads for; paths that begin with the photo prefix take their
     * bytes from its photos vector by index instead of from a file.
     */
    private Document session = null;
    /**
     * uploadAll and postChunk check isRunning() on this loader between steps, so a cancelled page
     * ends the upload at the next check; progress text also goes to it through setStatus.
     */
    private PageLoader transferThread = null;

    /**
     * Set to 1 by uploadPart once a non-empty path is registered; nothing in this class sets it
     * back.
     */
    private byte uploadPending = 0;
    /**
     * CR LF, the boundary text, CR LF: 20 bytes for the 16-character boundary. uploadAll builds it
     * at its start and releases it at its end.
     */
    private byte[] boundaryBytes = null;

    /**
     * Upper bound, in bytes, for each POST body that uploadAll sends, counting the part header and
     * both boundaries.
     */
    public static int chunkSize = 1000;

    /**
     * Context menus for the focused row, indexed as reset uses them: 0 for a download that is not
     * finished, 1 for a finished download, 2 for a photo item.
     */
    private Menu[] menus = null;

    /**
     * Object[] {task, new name, old path} passed from commandAction to applyRename, which runs
     * later on a Worker thread.
     */
    private Object renameArgs = null;

    // expanded section: 0 none, 1 active downloads, 2 finished downloads, 3 photo uploads
    private static byte mode = 1;

    /**
     * The section that was open before the last toggleMode. When every section is collapsed (mode
     * 0), buildPage puts the focus on that section's header.
     */
    private byte previousMode = 0;

    /**
     * Cached count of finished downloads. paintHeader reads it without recounting, so it is
     * current only after countFinishedDownloads runs from buildPage or setState.
     */
    private static short finishedDownloads = 0;

    /**
     * All three commands have the same label but are separate objects, so commandAction can tell
     * which dialog was confirmed by comparing identity.
     */
    private final Command confirmDeleteCommand = new Command(Strings.get(29), Command.OK, 1);

    private final Command confirmDeleteAllCommand = new Command(Strings.get(29), Command.OK, 1);

    private final Command renameCommand = new Command(Strings.get(29), Command.OK, 1);

    /**
     * Buffer-size policy for copyStream, kept between calls: 0 means time the first read, -1/-2/-3
     * mean allocate 4 KB/64 KB/128 KB on the next pass, and 1/2/3 mean that size is in use. Each
     * call negates it first, so a size chosen in an earlier download is allocated again at once
     * without a new measurement.
     */
    public byte bufferMode = 0;

    /**
     * The form constructor fills these from PageLoader.uploadConfig: serverAddress is "host:port"
     * and uploadUrl is the request path postChunk uses. They stay null when no config is present.
     */
    private static String sessionNumber = null;
    private static String uploadUrl = null;
    private static String serverAddress = null;
    /**
     * Last id given out; new tasks take ++nextId. The value is stored with the list, so ids do not
     * repeat after a restart.
     */
    private static int nextId = 0;

    public static String downloadFolder = "/";
    public static String savedPagesFolder = "/";

    /**
     * Photo commands waiting for the worker. A task stays here until a server result removes it or
     * its retries run out. Size checks and wait/notify synchronize on the vector itself.
     */
    private Vector commandQueue;
    /**
     * Photo items created by addCloudTask that no server result has answered yet; parseResponse
     * keeps them in photoItems until one does.
     */
    private Vector recentTasks;
    /**
     * Photo items as the server last listed them, plus local ones still pending; parseResponse
     * copies them into tasks.
     */
    private static Vector photoItems;
    // bit 1: photo session valid, bit 2: worker running, bit 4: request in flight
    private static byte stateFlags;
    /**
     * Link drawn in the photo section after a result with code 2 clears the session bit.
     */
    private String signInUrl;
    /**
     * sessionToken, syncToken and syncVersion come from the last reply and are sent back in list
     * queries. They are cleared when the worker stops, and syncToken also after a batch fails
     * three times.
     */
    private String sessionToken;
    private String syncToken;
    private int syncVersion;
    /**
     * Optional link that buildPage draws under the photo list when both label and URL are present.
     */
    private String postLabel;
    private String postUrl;
    private Thread workerThread;
    /**
     * Runs a poll task every 20 seconds while photo items are in progress; null when not polling.
     */
    private Timer pollTimer;
    /**
     * Time of the last user action in the photo section; checkIdle stops polling once five minutes
     * have passed since it.
     */
    private long lastActivityTime;

    /**
     * Upload-helper constructor: reads the upload server settings, then, if the page's submission
     * is neither cancelled nor done and the focused node's first byte is not 14, passes this
     * object to the page controller's fillFileFields.
     */
    public DownloadScreen(Screen parent, Document session) {
        super(parent, null);
        screen.extensions();
        if (PageLoader.uploadConfig != null && PageLoader.uploadConfig.length() != 0) {
            // uploadConfig is "|"-separated: field 1 is the session number and field 2 is
            // "host,port,path". For example "x|7|h,80,/u" gives sessionNumber "7", serverAddress
            // "h:80" and uploadUrl "/u".
            String[] parts = StringUtil.split(PageLoader.uploadConfig, "|");
            sessionNumber = parts[1];
            String[] address = StringUtil.split(parts[2], ",");
            String host = address[0];
            String port = address[1];
            uploadUrl = address[2];
            serverAddress = host + ":" + port;
        }
        this.session = session;
        if (this.session != null && !this.session.isCancelled() && !this.session.isDone()) {
            byte[] item;
            if ((item = Document.getNodeData(this.session.matchNode, this.session.matchIndex)) != null && item[0] != 14) {
                this.session.controller.fillFileFields(this);
            }
        }
    }

    public boolean isUploadPending() {
        if (uploadPending == 1) {
            return true;
        }
        return false;
    }

    /**
     * Uploads every registered part in order, each as a series of POSTs of at most chunkSize
     * bytes. The first chunk of a part begins with the boundary and a length-prefixed filename
     * header, and the last ends with the boundary. Each request names the part key, a sequence
     * number and an end flag in its query string. If the loader stops, everything ends; if a chunk
     * fails three attempts, that part ends and the loop moves on to the next part.
     */
    public void uploadAll(PageLoader pageLoader, Document session) {
        transferThread = pageLoader;
        if (!transferThread.isRunning())
            return;

        int uploadCount = uploadParts.size();
        // Built once per call; every chunk budget below is reduced by its length.
        boundaryBytes = createBoundary();

        for (int partIndex = 0; partIndex < uploadCount
                && transferThread.isRunning(); partIndex++) {

            // The key ties every chunk of this part to the reference string that uploadPart
            // returned for it.
            String uploadKey = ((String[]) uploadParts.elementAt(partIndex))[0];

            String filePath = ((String[]) uploadParts.elementAt(partIndex))[1];
            if (filePath == null)
                continue;

            FileConnection file = null;
            InputStream is = null;
            ByteArrayInputStream bais = null;
            byte[] fileBytes = null;
            String tempPath = filePath;
            int uploaded = 0;
            int sequence = 0;
            int fileSize = 0;
            boolean needHeader = true;
            long startTime = 0L;
            // A photo path carries an index into session.photos between the prefix and ".png"; its
            // bytes are read from memory instead of from a file.
            boolean photoFile = filePath.startsWith("photo://UC_Photo_");

            // Progress text is the fixed prefix, an optional [part/total] counter, then sent/size.
            // The buffer is cut back to the prefix before each update.
            StringBuffer sb = new StringBuffer(Strings.get(99));

            try {
                // Each pass sends one chunk; uploaded becomes 1 once the chunk that reaches the
                // end of the data has been prepared.
                while (uploaded != 1 && transferThread.isRunning()) {
                    // What is left for file bytes after room is kept for the closing boundary; on
                    // the first chunk the header and the leading boundary also come out of it.
                    // With chunkSize 1000 and a 20-byte boundary this is 980, and for a
                    // 5-character file name the first chunk carries 980 - 20 - 20 = 940 file bytes
                    // after a 40-byte prefix.
                    int chunkBudget = (chunkSize - boundaryBytes.length);
                    byte[] fileChunk = null;
                    try {

                        if (photoFile) {
                            if (is == null) {
                                tempPath = filePath.substring(8);
                                if (session != null && session.photos != null) {
                                    // The digits between the prefix and ".png" pick the entry in
                                    // session.photos. Without a session or photos vector,
                                    // fileBytes stays null and no stream is opened.
                                    int photoId = Integer.parseInt(filePath.substring(
                                            "photo://UC_Photo_".length(), filePath
                                                    .indexOf(".png")));
                                    fileBytes = (byte[]) session.photos.elementAt(photoId);
                                }

                                if (fileBytes != null) {
                                    bais = new ByteArrayInputStream(fileBytes);
                                    is = new DataInputStream(bais);
                                }

                            }
                        } else {
                            // The file is opened once per part and its stream once, and both are
                            // reused for every chunk, so each read continues where the last chunk
                            // stopped.
                            if (file == null)
                                file = FileConnection.open(tempPath, Connector.READ_WRITE);
                            if (is == null) {
                                is = file.openInput();
                            }
                        }

                        // Only the first chunk of a part carries the header.
                        if (needHeader) {
                            String fileName = tempPath.substring(tempPath
                                    .lastIndexOf('/') + 1,
                                    tempPath.length());

                            // part header: a "filename" field prefixed by its length
                            ByteArrayOutputStream fieldBytes = new ByteArrayOutputStream();
                            DataOutputStream fieldOut = new DataOutputStream(fieldBytes);
                            fieldOut.writeByte(1);
                            fieldOut.writeUTF("filename");
                            fieldOut.writeUTF(fileName);
                            byte[] field = fieldBytes.toByteArray();
                            fieldOut.close();
                            fieldBytes.close();

                            ByteArrayOutputStream headBytes = new ByteArrayOutputStream();
                            DataOutputStream headOut = new DataOutputStream(headBytes);
                            // The length written is the field length plus 2, so it counts its own
                            // two bytes. For a 5-character name the field is 1 + 10 + 7 = 18
                            // bytes, the short holds 20, and the header is 20 bytes long.
                            headOut.writeShort(field.length + 2);
                            headOut.write(field);
                            byte[] header = headBytes.toByteArray();
                            headOut.close();
                            headBytes.close();

                            chunkBudget = chunkBudget - header.length;
                            chunkBudget = chunkBudget - boundaryBytes.length;
                            byte[] partStart = StringUtil.concat(boundaryBytes, header);

                            needHeader = false;

                            // Passed to readChunk as the head, so the prefix and the first file
                            // bytes go out in one body.
                            fileChunk = partStart;
                        }

                        if (!transferThread.isRunning()) {
                            break;
                        }

                        // readChunk returns the head followed by at most chunkBudget bytes from
                        // the stream.
                        byte[] chunk = readChunk(fileChunk, is, chunkBudget);
                        if (chunk != null) {
                            // Counts file bytes only: on the first chunk the prefix length is
                            // subtracted, so fileSize is the position reached in the file.
                            fileSize += chunk.length - (fileChunk == null ? 0 : fileChunk.length);

                            // More data remains while the bytes sent are fewer than the photo
                            // array's length or the file's size; otherwise this is the last chunk
                            // and the closing boundary is added. A file whose size is an exact
                            // multiple of the budget ends on the chunk that reaches that size, so
                            // no empty trailing POST is made.
                            if (photoFile && (fileBytes != null && fileSize < fileBytes.length)
                                    || file != null && fileSize < file.getFileSize()) {
                                uploaded = 0;
                            } else {
                                uploaded = 1;
                                chunk = StringUtil.concat(chunk, boundaryBytes);
                            }
                        }

                        // The end flag tells the server whether this chunk is the last one of the
                        // part.
                        boolean lastChunk = uploaded == 1;
                        // Sequence numbers start at 0 for each part and rise by one per chunk.
                        int currentSequence = sequence++;
                        // For example, the third chunk of a part, when it is also the last, gives
                        // uploadUrl?sn=7&session=<key>&boundary=<boundary>&seq=2&end=1.
                        StringBuffer urlBuilder = new StringBuffer(40);
                        urlBuilder.append(uploadUrl).append('?');
                        urlBuilder.append("sn=").append(sessionNumber).append('&');
                        urlBuilder.append("session=").append(uploadKey).append('&');
                        urlBuilder.append("boundary=").append("-----Ajzlizbchdz").append('&');
                        urlBuilder.append("seq=").append(currentSequence).append('&');
                        if (lastChunk) {
                            urlBuilder.append("end=1");
                        } else {
                            urlBuilder.append("end=0");
                        }

                        String url = urlBuilder.toString();

                        // up to three attempts per chunk
                        boolean success = false;
                        // A retry is skipped once the loader has stopped; a chunk that still fails
                        // after three tries ends this part.
                        if (transferThread.isRunning()) {
                            success = postChunk(url, chunk);

                            if (!success && transferThread.isRunning()) {
                                success = postChunk(url, chunk);
                            }

                            if (!success && transferThread.isRunning()) {
                                success = postChunk(url, chunk);
                            }
                        }

                        if (!success || !transferThread.isRunning())
                            break;
                        int partCount = uploadParts.size();
                        // Progress is reported at most once a second. startTime begins at 0, so
                        // the first chunk that succeeds always reports.
                        if (System.currentTimeMillis() - startTime > 1000L) {
                            sb.setLength(Strings.get(99).length());
                            if (partCount > 1) {
                                sb.append('[').append(partIndex + 1).append('/').append(
                                        partCount).append("] ");
                            }

                            sb.append(StringUtil.formatSize(fileSize)).append('/')
                                    .append(StringUtil.formatSize(photoFile ? fileBytes.length : file.getFileSize()));
                            transferThread.setStatus(sb.toString());
                            startTime = System.currentTimeMillis();
                        }

                    } catch (Exception e) {
                        // Any read, encoding or network exception ends this part; the finally
                        // block closes its streams and the for loop goes on to the next part.
                        break;
                    }
                    // Requests a collection after every chunk, since each chunk allocates several
                    // temporary arrays.
                    DeviceProfile.runGarbageCollector();
                }

            } finally {
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                if (bais != null)
                    try {
                        bais.close();
                    } catch (IOException e) {
                    }
                // The streams are closed before the file, and the file only if it is still open.
                if (file != null && !file.isClosed()) {
                    file.close();
                }
            }
        }

        // Released so the next call builds the boundary again.
        boundaryBytes = null;
        DeviceProfile.runGarbageCollector();
    }

    /**
     * Posts one chunk to serverAddress. It succeeds only when the response carries an upload_rst
     * header equal to "0". Connection, write and response errors count as failure, and uploadAll
     * decides whether to retry.
     */
    private final boolean postChunk(String url, byte[] chunk) {
        boolean result = false;
        HttpConnection httpConn = null;
        OutputStream os = null;
        boolean resend = true;
        boolean resent = false;

        // Runs at most two passes: a second pass happens only when the first response was WML, and
        // resent then blocks any further repeat.
        while (resend && !result) {
            resend = false;

            try {
                // A fresh connection is opened on every pass; the finally block closes the
                // previous one.
                httpConn = PageLoader.open("http://", serverAddress, url);
                // A null connection fails the chunk at once, without a second pass.
                if (httpConn == null)
                    return result;

                httpConn.setRequestMethod(HttpConnection.POST);

                os = httpConn.openOutputStream();
                os.write(chunk);

                // Stopping after the write skips the response, so the chunk is reported as not
                // sent.
                if (!transferThread.isRunning())
                    break;

                os.close();

                // a WAP gateway page comes back once: send the chunk again
                String ctype = httpConn.getHeaderField("Content-Type");
                if (ctype != null) {
                    ctype = ctype.toLowerCase();
                    if (!resent
                            && ctype
                                    .indexOf("text/vnd.wap.wml") >= 0) {
                        resend = true;
                        resent = true;
                    }
                }

                // The server's verdict comes only from this header; the HTTP status code is not
                // checked.
                String header = httpConn.getHeaderField("upload_rst");
                if ("0".equals(header)) {
                    result = true;
                }

            } catch (Throwable e) {
            } finally {
                try {
                    if (httpConn != null)
                        httpConn.close();
                    httpConn = null;
                } catch (Exception e1) {
                    httpConn = null;
                }
                try {
                    if (os != null)
                        os.close();
                } catch (Exception e1) {
                }
                os = null;
            }
        }

        return result;
    }

    /**
     * Returns CR LF, the fixed boundary bytes, CR LF. The same boundary text appears in every
     * upload URL, so the server can split the body.
     */
    private static byte[] createBoundary() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(13);
        out.write(10);
        try {
            out.write("-----Ajzlizbchdz".getBytes());
        } catch (IOException e) {
        }
        out.write(13);
        out.write(10);

        byte[] boundary = out.toByteArray();
        try {
            out.close();
        } catch (IOException e) {
        }
        return boundary;
    }

    /**
     * Copies head first, then reads until chunkBudget stream bytes have been added or the stream
     * ends. The read buffer shrinks as the budget fills: with a budget of 940 the buffer starts at
     * 940 bytes, a read of 600 cuts it to 340, and once the budget is full it becomes empty, so
     * the read in the loop condition takes no more bytes.
     */
    private static byte[] readChunk(byte[] head, InputStream is,
            int chunkBudget) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (head != null)
            baos.write(head);

        byte[] buffer = new byte[1024];
        int currentLength = 0, read = 0;

        if (buffer.length > chunkBudget)
            buffer = new byte[chunkBudget];

        while (-1 != (read = is.read(buffer)) && currentLength < chunkBudget) {
            currentLength += read;
            baos.write(buffer, 0, read);

            if (currentLength + buffer.length > chunkBudget) {
                buffer = new byte[chunkBudget - currentLength];
            }

        }
        return baos.toByteArray();
    }

    /**
     * List-window constructor: sets the two soft keys, builds the options menu for the current
     * mode and the three row context menus, then reloads the shared task list from storage if
     * anything was stored.
     */
    public DownloadScreen(Screen parent, ScreenWindow window) {
        super(parent, window);
        screen.extensions();

        owner = new SoftKey(Strings.get(3), (short) -1);
        prev = new SoftKey(Strings.get(546), (short) -1);

        buildMenus();

        menus = new Menu[3];

        menus[0] = new Menu(10, -122, screen);
        menus[1] = new Menu(10, -122, screen);
        menus[2] = new Menu(10, -122, screen);

        menus[0].addItem(Strings.get(547), (byte) 10, null);
        menus[0].addItem(Strings.get(548), (byte) 11, null);
        // Items added with this node as the parent nest under it; the two items that follow use
        // it.
        Node more = menus[0].addItem(Strings.get(549), (byte) 12, null);
        menus[0].addItem(Strings.get(568), (byte) 32, more);  // as the options menu's More
        menus[0].addItem(Strings.get(266), (byte) 33, more);
        menus[0].addItem(Strings.get(550), (byte) 13, null);

        menus[1].addItem(
                (DeviceProfile.hasContentHandler() ? Strings.get(573)
                        : Strings.get(570)),
                (byte) 34, null);
        menus[1].addItem(Strings.get(500), (byte) 3, null);
        menus[1].addItem(Strings.get(556), (byte) 1, null);
        menus[1].addItem(Strings.get(550), (byte) 13, null);
        menus[1].addItem(Strings.get(578), (byte) 63, null);

        menus[2].addItem(Strings.get(381), (byte) 4, null);
        menus[2].addItem(Strings.get(550), (byte) 13, null);
        menus[2].addItem(Strings.get(600), (byte) 5, null);

        window.updateCommands(owner, prev);

        loadItems(tasks);
    }

    /**
     * Creates an instance with no window and without reading upload settings.
     */
    public DownloadScreen(Screen parent) {
        super(parent, null);
        screen.extensions();
    }

    /**
     * Replaces the contents of list with the stored records. Layout: an unsigned byte count, the
     * short nextId, then count records of four UTF strings, short id, byte flags, byte state, two
     * UTF strings, int downloaded and int total. After those, each record has an int post-data
     * length, followed, when it is positive, by the bytes and a UTF content type. A read error
     * keeps the tasks read so far.
     */
    private static void loadItems(Vector list) {
        ByteArrayInputStream bytes = null;
        DataInputStream in = null;
        try {

            byte[] data = null;
            // When nothing is stored the list is left untouched.
            if ((data = SettingsStore.loadDownloads()) != null) {
                bytes = new ByteArrayInputStream(data);
                in = new DataInputStream(bytes);

                list.removeAllElements();

                int count = in.readUnsignedByte();
                // Restoring nextId keeps new ids above every stored one.
                nextId = in.readShort();

                for (int i = 0; i < count; i++) {
                    // Restored tasks use the (byte) 0 constructor; photo items are never part of
                    // the stored data.
                    DownloadTask task = new DownloadTask((byte) 0);
                    task.url = in.readUTF();
                    task.referer = in.readUTF();
                    task.cookie = in.readUTF();
                    task.title = in.readUTF();
                    task.id = in.readShort();
                    task.flags = in.readByte();
                    task.state = in.readByte();
                    task.fileName = in.readUTF();
                    task.directory = in.readUTF();
                    task.downloaded = in.readInt();
                    task.total = in.readInt();
                    list.addElement(task);
                }
                // The post bodies are read in a second pass, in the same order as the records.
                for (int i = 0; i < count; i++) {
                    DownloadTask task = (DownloadTask) list.elementAt(i);

                    int dataLen = in.readInt();
                    if (dataLen > 0) {
                        task.postData = null;
                        task.postData = new byte[dataLen];
                        in.readFully(task.postData);
                        task.postContentType = in.readUTF();
                    }
                }
            }

        } catch (Exception e) {
        } finally {
            try {
                if (in != null)
                    in.close();
                if (bytes != null)
                    bytes.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes list in the format loadItems reads and hands the bytes to SettingsStore, passing
     * saveImmediate through. Photo items (kind 1) are skipped in both passes and left out of the
     * count.
     */
    final public static void saveItems(Vector list, boolean saveImmediate) {
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;

        try {
            if (list != null) {
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);

                // photo items are not persisted
                int cloudCount = 0;
                for (int i = 0; i < list.size(); i++)
                    if (((DownloadTask) list.elementAt(i)).kind == 1)
                        cloudCount++;

                // The count is written as one byte, to match the readUnsignedByte in loadItems.
                out.writeByte(list.size() - cloudCount);
                out.writeShort(nextId);

                for (int i = 0; i < list.size(); i++) {
                    DownloadTask task = (DownloadTask) list.elementAt(i);
                    if (task.kind == 1) {
                        continue;
                    }
                    out.writeUTF(StringUtil.nullToEmpty(task.url));
                    out.writeUTF(StringUtil.nullToEmpty(task.referer));
                    out.writeUTF(StringUtil.nullToEmpty(task.cookie));
                    out.writeUTF(StringUtil.nullToEmpty(task.title));
                    out.writeShort(task.id);
                    out.writeByte(task.flags);
                    // A task in state 0 or -1 is stored as state 1, so no restored task is in a
                    // state that scheduleDownloads and the painter treat as running or waiting.
                    out.writeByte(task.state > 0 ? task.state : 1);
                    out.writeUTF(StringUtil.nullToEmpty(task.fileName));
                    out.writeUTF(StringUtil.nullToEmpty(task.directory));
                    out.writeInt(task.downloaded);
                    out.writeInt(task.total);
                }

                for (int i = 0; i < list.size(); i++) {
                    DownloadTask task = (DownloadTask) list.elementAt(i);

                    if (task.kind == 1) {
                        continue;
                    }
                    // Post bodies over 2048 bytes are not stored: their length is written as 0,
                    // and loadItems then reads no body or content type for that record.
                    int dataLen = (task.postData != null && task.postData.length <= 2048) ? task.postData.length
                            : 0;
                    out.writeInt(dataLen);
                    if (task.postData != null && task.postData.length > 0
                            && task.postData.length <= 2048) {
                        out.write(task.postData);
                        out.writeUTF(StringUtil.nullToEmpty(task.postContentType));
                    }
                }

                // saveImmediate is passed to SettingsStore unchanged.
                SettingsStore.saveDownloads(bytes.toByteArray(), saveImmediate);
            }

        } catch (Exception e) {
        } finally {
            try {
                out.close();
                bytes.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens the page with the active-downloads section expanded.
     */
    public void open(Document page) {
        buildPage(page, 1);
    }

    /**
     * An open popup or overlay takes every key first. Otherwise the soft keys, fire/5, 1 and 3 are
     * handled here, and any other key goes to the window's default action.
     */
    public void onKey(int key, int keyState[]) {
        if (window.popup != null && window.popup.state == 1) {
            window.popup.keyPressed(key);
            return;
        }
        if (window.overlay != null && window.overlay.state == 1) {
            window.overlay.keyPressed(key);
            return;
        }
        switch (key) {
        // -8 deletes the focused task through command 13, or goes back when no task row is
        // focused.
        case -8:
            if (!hasSelectedItem()) {
                screen.navigateBack();
                return;
            }
            runCommand((byte) 13);
            return;

        case -7:
            onCommand(window.getRightCommand());
            return;

        case -6:
            onCommand(window.getLeftCommand());
            return;

        // Fire or 5 acts on the focused row by its type byte: a task row (55) opens its context
        // menu, a section header (56) opens or closes that section, and an extension row (60) is
        // passed to the screen extension. Rows of type 60 and other types then also fall through
        // to dispatchAction.
        case Canvas.FIRE:
        case Canvas.KEY_NUM5: {
            boolean handled = false;

            Document page = window.getDocument();
            byte[] data;
            if ((data = currentItemBytes()) != null) {
                switch (data[0]) {
                case 55:
                    reset();
                    handled = true;
                    break;
                case 56:
                    // The header's payload is the byte[] {section} that buildPage passed to
                    // addRow.
                    byte[] header = (byte[]) resolveItem(currentItemBytes());
                    toggleMode(header[0]);
                    handled = true;
                    break;

                case 60: {
                    Object row = resolveItem(data);
                    Screen.getScreen().extensions().activate(page, data, row);
                }
                    break;
                default:
                    break;
                }

            }
            if (!handled) {
                break;
            }
            return;
        }
        case Canvas.KEY_NUM1:
            // 1 opens the context menu of the focused task, as fire does on a task row.
            reset();
            return;

        case Canvas.KEY_NUM3:
            // 3 runs screen command 21, the same command the prev soft key runs.
            screen.runCommand((byte) 21);
            return;
        default:
            break;
        }

        window.dispatchAction(key, keyState);
    }

    /**
     * Layout bytes of the focused node in the window's document; null when nothing is focused.
     */
    private byte[] currentItemBytes() {
        Document page = window.getDocument();
        return Document.getNodeData(page.matchNode,
                page.matchIndex);
    }

    /**
     * Reads the row's index field and returns the matching entry of pendingObjects. The casts at
     * the call sites match what buildPage passes to addRow: int[] {task id} for task rows and
     * byte[] {section} for headers.
     */
    private Object resolveItem(byte[] data) {
        Document page = window.getDocument();
        int index = LayoutNode.readField(data,
                ScreenWindow.indexKey, 0);
        return page.pendingObjects.elementAt(index);
    }

    /**
     * Opens the context menu that fits the focused task: photo items get menus[2] only while the
     * photo session is valid, finished downloads get menus[1], and every other download gets
     * menus[0].
     */
    public void reset() {
        DownloadTask currentItem = currentItem();
        if (currentItem != null) {

            Document page = window.getDocument();

            if (currentItem.kind == 1) {
                if (StringUtil.hasBit(stateFlags,
                        1)) {
                    window.showMenu(page, -1, -1, menus[2]);
                }
            } else {
                if (currentItem.state == 2) {
                    window.showMenu(page, -1, -1, menus[1]);
                } else {
                    window.showMenu(page, -1, -1, menus[0]);
                }
            }

            refreshView();
        }
    }

    /**
     * Recounts finished downloads (kind 0, state 2) into the static cache and returns the count.
     */
    static private short countFinishedDownloads() {

        finishedDownloads = 0;

        DownloadTask task;
        for (int i = 0; i < tasks.size(); i++) {
            task = (DownloadTask) tasks.elementAt(i);
            if (task.state == 2 && task.kind == 0) {
                ++finishedDownloads;
            }
        }

        return finishedDownloads;
    }

    /**
     * Records the list page into page: a header row for each of the three sections and, under the
     * expanded one, a row for each matching task, or the sign-in link when the photo session is
     * not valid. It then picks the focused row and installs it. Exceptions are swallowed, leaving
     * a partly built page.
     */
    private final void buildPage(Document page, int section) {

        try {

            countFinishedDownloads();

            // Section 0 collapses everything, so only the three headers are added.
            mode = (byte) section;

            page.setUrl("ext:dws");

            page.enableBit(11);
            page.enableBit(9);
            page.enableBit(15);
            page.stateFlags |= 8;

            page.setArea(Screen.contentTop,
                    Screen.screenWidth,
                    Screen.contentHeight);

            page.setSize(Screen.screenWidth,
                    Screen.contentHeight);
            page.setMinSize(Screen.screenWidth, -1);
            page.setMode(1);

            page.startRecording();

            LayoutNode listNode = page.cursor;

            // A one-element array so the nested loops can set the chosen index; -1 means none
            // chosen yet.
            int focusIndex[] = { -1 };

            int rowWidth = Screen.screenWidth - (page.left << 1);
            // A header row is one and a half font heights tall, for example 24 pixels for a
            // 16-pixel font.
            int switchRowHeight = StringUtil.fontHeight(Screen.fontFace)
                    + (StringUtil.fontHeight(Screen.fontFace) >> 1);

            byte modes[] = { 1, 2, 3 };

            for (int i = 0; i < modes.length; i++) {

                LayoutBlock changeRow = new LayoutBlock();
                changeRow.set(60, 115, (byte) 16);
                page.appendScript(changeRow);

                ScreenWindow.addRow(page, 56, rowWidth,
                        switchRowHeight, new byte[] { modes[i] });

                // A header takes the focus when no row index is pending and its section is the
                // expanded one, or, when all are collapsed, the one collapsed last.
                if (pendingFocus == -1 && (section == modes[i] || section == 0 && previousMode == modes[i])
                        && focusIndex[0] == -1) {
                    focusIndex[0] = page.cursor.childCount - 1;
                }

                if (section == modes[i]) {
                    if (tasks != null) {
                        // Photo section without a valid session (bit 1 clear): the sign-in link is
                        // shown instead of the rows, and only when a sign-in URL is known.
                        if (modes[i] == 3 && !StringUtil.hasBit(stateFlags, 1)) {
                            // photo session not valid: show the sign-in link
                            if (StringUtil.hasText(signInUrl)) {
                                LayoutBlock block = new LayoutBlock();
                                block.set(0, SettingsStore.colorTable[403], (byte) 17);
                                page.appendScript(block);
                                page.appendSeparator();
                                page.appendString(Strings.get(601));
                                page.beginLink("ext:wo:" + signInUrl, null);
                                page.appendString(StringUtil.fill(Strings.get(602), "/", Strings.get(80)));
                                page.endLink();
                                page.closeCurrent();
                            }
                        } else {
                            int listItemCount = tasks.size();
                            int lineWidth = Screen.screenWidth - (page.left << 1);
                            int count = 0;
                            DownloadTask task;

                            for (int j = 0; j < listItemCount; j++) {
                                task = (DownloadTask) tasks.elementAt(j);
                                if (task != null) {

                                    // Section 1 lists downloads that are not finished, section 2
                                    // finished downloads, and section 3 photo items in any state.
                                    if ((task.kind == 0
                                            && ((modes[i] == 1 && task.state != 2)
                                                    || (modes[i] == 2 && task.state == 2)))
                                            || (task.kind == 1 && modes[i] == 3)) {

                                        int rowHeight;
                                        // A finished row holds one text line, 1.5 font heights (24
                                        // pixels for a 16-pixel font); other rows hold two lines
                                        // plus 4 pixels (36).
                                        if (task.state == 2)
                                            rowHeight = (StringUtil.fontHeight(Screen.fontFace) * 3 + 1) / 2;
                                        else
                                            rowHeight = (StringUtil.fontHeight(Screen.fontFace) << 1) + 4;

                                        page.addTextOp("vertical-align:middle; border-bottom: 1px solid #"
                                                + Integer.toHexString(SettingsStore.colorTable[215]));
                                        ScreenWindow.addRow(page, 55, lineWidth,
                                                rowHeight, new int[] { task.id });
                                        ++count;
                                    }

                                    // pendingFocus is set before a rebuild, for example after a
                                    // delete; the row added at that child index takes the focus.
                                    if (pendingFocus != -1 && pendingFocus == page.cursor.childCount - 1) {
                                        focusIndex[0] = pendingFocus;
                                        pendingFocus = -1;
                                    }
                                }
                            }

                            // When the pending index was not reached, the last row of this section
                            // takes the focus instead.
                            if (pendingFocus != -1 && focusIndex[0] == -1 && count > 0) {
                                focusIndex[0] = page.cursor.childCount - 1;
                            }

                            // The optional post link from the server is drawn under the photo
                            // rows.
                            if (modes[i] == 3 && StringUtil.hasText(postUrl) && StringUtil.hasText(postLabel)) {

                                page.appendLineBreak();
                                page.beginLink("ext:wo:" + postUrl, null);
                                page.appendString(postLabel);
                                page.endLink();

                            }
                        }
                    }
                }
            }

            // The chosen index must exist and its node kind must pass Document.isKindC; otherwise
            // the focus goes back to the first row.
            if (focusIndex[0] == -1 || focusIndex[0] >= page.cursor.childCount
                    || !Document.isKindC(Document.getNodeData(page.cursor, focusIndex[0])[0])) {
                focusIndex[0] = 0;
            }

            // Cleared in every case, so an old index cannot move the focus on a later rebuild.
            pendingFocus = -1;

            screen.extensions().decorate(page, "lp_download", screen);

            page.stopRecording();

            page.setTitle(Strings.get(374));

            page.controller.setFocus(listNode, focusIndex[0], 0);

        } catch (Exception ex) {
        }
    }

    /**
     * Draws one row from its layout bytes; position and size are unpacked with
     * unpackHigh12/unpackLow20 from offsets 1 and 5. A task row gets a progress fill behind an
     * icon, a status on the right, the name on the left and, while unfinished, a size and optional
     * time line. Header rows go to paintHeader and extension rows to the screen extension.
     */
    public static final void paintItem(Painter g, Document page,
            byte[] data, Object item) {

        switch (data[0]) {
        case 55: {
            g.saveState();

            try {
                int x = LayoutNode.unpackHigh12(data, 1);
                int y = LayoutNode.unpackLow20(data, 1);
                int w = LayoutNode.unpackHigh12(data, 5);
                int h = LayoutNode.unpackLow20(data, 5) - 1;
                int textY = y + 2;

                // hFirst is the text height inside 2-pixel margins; hSecond is half of it, the
                // height of each line on a two-line row.
                int hFirst = h - 4;
                int hSecond = hFirst >> 1;

                // A row stores only the task id, so a task removed since the page was built draws
                // nothing.
                DownloadTask task = findTask(((int[]) item)[0]);
                if (task != null) {
                    int[] colors = SettingsStore.colorTable;

                    boolean isComplete = task.state == 2;

                    String status = null;
                    String sizeText = null;
                    String timeText = null;
                    String name = null;

                    // status text
                    if (task.kind == 0) {
                        // Download states: -1 is waiting to be scheduled, 0 is running and shows
                        // the speed, 1 is set when a waiting task is stopped, and 2 is finished
                        // and shows the total size. Any other value, 3 included, shows a generic
                        // text.
                        switch (task.state) {
                        case -1:
                            status = Strings.get(551);
                            break;
                        case 0:
                            status = task.speed + "K/S";
                            break;
                        case 1:
                            status = Strings.get(153);
                            break;
                        case 2:
                            status = StringUtil.formatSize(task.total);
                            break;
                        default:
                            status = Strings.get(107);
                            break;
                        }
                    } else if (task.kind == 1) {
                        // Photo states are the server's value plus 4 (see parseResponse), or the
                        // values enqueueCommand sets while a command is queued (8, 10 or 12).
                        switch (task.state) {
                        case 4:
                            status = Strings.get(582);
                            break;
                        case 5:
                            status = Strings.get(583) + "...";
                            break;
                        case 6:
                            status = Strings.get(584) + "...";
                            break;
                        case 7:
                            status = Strings.get(585);
                            break;
                        case 8:
                            status = Strings.get(586) + "...";
                            break;
                        case 10:
                            status = Strings.get(588) + "...";
                            break;
                        case 11:
                            status = Strings.get(589) + "...";
                            break;
                        case 12:
                            status = Strings.get(590) + "...";
                            break;
                        default:
                            status = Strings.get(587);
                            break;
                        }
                    }

                    // size text
                    if (task.kind == 0) {
                        // Shows downloaded/total and a space, or only the downloaded size when
                        // total is not positive.
                        if (!isComplete)
                            sizeText = StringUtil.formatSize(task.downloaded)
                                    + (task.total > 0 ? "/" : "")
                                    + (task.total > 0 ? StringUtil.formatSize(task.total) : "")
                                    + ' ';
                    } else if (task.kind == 1) {
                        String size;
                        // A photo of unknown size shows a placeholder text.
                        if (task.total <= 0) {
                            size = Strings.get(604);
                        } else {
                            size = StringUtil.formatSize(task.total);
                        }
                        sizeText = size + " ";
                    }

                    // remaining time text
                    int seconds = task.remaining;
                    if (task.kind == 0) {
                        // Shown only for a running download with a known total on screens at least
                        // 240 pixels wide. The time is written h:m:s without zero padding: 3725
                        // seconds gives 1:2:5.
                        if (task.state == 0 && Screen.screenWidth >= 240 && task.total > 0) {

                            timeText = new StringBuffer().append(
                                    seconds / 3600).append(':').append(
                                    (seconds / 60) % 60).append(':').append(
                                    (seconds % 3600) % 60).toString();

                        }
                    } else if (task.kind == 1) {
                        if (task.state == 6) {
                            if (seconds == 0) {
                                timeText = Strings.get(604) + " ";
                            } else {
                                // The template depends on the parts splitDuration returns: -1 in
                                // part 0 shows 99, part 0 above 99 shows that value, and otherwise
                                // the first of parts 1, 2 and 3 within range is used. If none
                                // fits, timeText stays null and no time is drawn.
                                int time[] = StringUtil.splitDuration(seconds);

                                if (time[0] == -1) {
                                    timeText = StringUtil.fill(Strings.get(592), "99",
                                            Strings.get(595));
                                } else if (time[0] > 99) {
                                    timeText = StringUtil.fill(Strings.get(592),
                                            String.valueOf(time[0]), Strings.get(595));
                                } else if (time[1] > 0 && time[1] <= 59) {
                                    timeText = StringUtil.fill(Strings.get(593),
                                            String.valueOf(time[1]), Strings.get(595));
                                } else if (time[2] > 0 && time[2] <= 59) {
                                    timeText = StringUtil.fill(Strings.get(593),
                                            String.valueOf(time[2]), Strings.get(596));
                                } else if (time[3] >= 0 && time[3] <= 59) {
                                    timeText = StringUtil.fill(Strings.get(593),
                                            String.valueOf(time[3]), Strings.get(597));
                                }
                            }
                        } else if (task.state == 4) {
                            // Photo state 0 shows a fixed text; state 1 shows the time held in
                            // payload[0][0], using part 0 or part 1 of its split, or a
                            // placeholder.
                            if (task.getPhotoState() == 0) {
                                timeText = Strings.get(591) + " ";
                            } else if (task.getPhotoState() == 1) {
                                int time[] = StringUtil
                                        .splitDuration(((int[]) ((Object[]) task.payload)[0])[0]);

                                timeText = time[0] > 0
                                        ? StringUtil.fill(Strings.get(598), String.valueOf(time[0]),
                                                Strings.get(594))
                                        : time[1] > 0
                                                ? StringUtil.fill(Strings.get(598), String.valueOf(time[1]),
                                                        Strings.get(595))
                                                : Strings.get(604);
                            }
                        }
                    }

                    if (task.kind == 0)
                        name = task.fileName;
                    else if (task.kind == 1)
                        name = task.title;

                    // Width of the progress fill. Both counts are divided by 4, the product is
                    // taken as a long, and the divisor is at least 1. For w 200, downloaded 50000
                    // and total 200000: 200 * 12500 / 50000 = 50 pixels.
                    long barWidth = 0L;

                    if (!isComplete && task.total > 0) {
                        int doneScaled = (task.downloaded >> 2);
                        int totalScaled = (task.total >> 2);
                        if (totalScaled == 0)
                            totalScaled = 1;
                        barWidth = (long) w * doneScaled / totalScaled;
                    }

                    int bgColor = colors[213];

                    // Finished rows get no fill; the background covers the whole row.
                    if (!isComplete) {
                        g.setColor(colors[217]);
                        g.fillRect(x, y, (int) barWidth, h);
                    }

                    g.setColor(bgColor);
                    g.fillRect(x + (int) barWidth, y, w - (int) barWidth, h);

                    // Download icons are numbered state + 1, so state -1 uses icon 0 and state 3
                    // icon 4; photo items use 65 or 66 by photo state.
                    int iconId = task.state + 1;
                    if (task.kind == 1)
                        iconId = task.getPhotoState() == 0 ? 65 : 66;
                    Image image = SettingsStore.getIcon(iconId);

                    if (image != null) {
                        int iconWidth = image.getWidth() + 2;
                        g.drawImage(image, x + 2,
                                image.getHeight() > h ? y : y
                                        + ((h - image.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
                        // The text area starts after the icon and a 2-pixel gap.
                        x += iconWidth;
                        w -= iconWidth;
                    }

                    // The status width plus 12 is kept clear of the name so the two do not
                    // overlap.
                    int statusWidth = StringUtil.stringWidth(StringUtil.fontIndex(g.getFont()), status);
                    statusWidth += 12;

                    int statusColor = colors[219];

                    // Photo rows color the status by state: 4, 6 and 9 each have their own color,
                    // and 10 to 12 share one; other states keep the normal text color.
                    if (task.kind == 1) {
                        switch (task.state) {
                        case 4:
                            statusColor = colors[399];
                            break;
                        case 6:
                            statusColor = colors[398];
                            break;
                        case 9:
                            statusColor = colors[401];
                            break;
                        case 10:
                        case 11:
                        case 12:
                            statusColor = colors[400];
                            break;
                        default:
                            break;
                        }
                    }

                    g.setColor(statusColor);

                    // A finished row uses the full text height, so its status and name share one
                    // centred line.
                    g.drawTextAligned(status, x, textY, w - 12,
                            isComplete ? hFirst : hSecond, 3, 2);

                    g.setColor(colors[219]);

                    if (name != null) {
                        int nameWidth = w - statusWidth - 4;
                        String suffix = "";
                        // For names longer than five characters the suffix is "..." plus the last
                        // five characters, for example "...o.jpg" for "holiday_photo.jpg".
                        if (name.length() > 5) {
                            suffix = StringUtil.concat("...", name.substring(name.length() - 5));
                        }
                        g.drawTextWithSuffix(name, x + 4, textY, nameWidth,
                                isComplete ? hFirst : hSecond, 1, 2, suffix, true, 0);
                    }

                    if (!isComplete) {
                        g.drawTextAligned(sizeText, x + 4, y, w - 4, h, 1, 3);

                        if (StringUtil.hasText(timeText)) {
                            // The time text starts after the size text and a 4-pixel gap.
                            int sizeWidth = StringUtil.stringWidth(StringUtil.fontIndex(g.getFont()), sizeText);
                            g.drawTextAligned(timeText, x + 4 + sizeWidth + 4, textY,
                                    w - sizeWidth - 11, hFirst, 3, 3);
                        }
                    }

                }

            } catch (Exception ex) {
                // A malformed row or payload stops drawing this row only; the finally block still
                // restores the painter state.
                return;
            } finally {
                g.restoreState();
            }
            return;
        }

        case 56:
            paintHeader(g, data, item);
            return;

        case 60:
            Screen.getScreen().extensions().paint(g, page, data, item);
            break;

        default:
            break;
        }
    }

    /**
     * Draws a section header: a banded background between rule lines, the section icon, the title
     * with its item count in brackets, a busy note while a photo request is in flight, and an
     * open/closed icon at the right edge.
     */
    private final static void paintHeader(Painter g, byte[] data, Object item) {

        g.saveState();
        try {
            int x = LayoutNode.unpackHigh12(data, 1);
            int y = LayoutNode.unpackLow20(data, 1);
            int w = LayoutNode.unpackHigh12(data, 5);
            int h = LayoutNode.unpackLow20(data, 5);

            byte headerMode = ((byte[]) item)[0];

            int[] colors = SettingsStore.colorTable;

            g.setColor(colors[197]);
            g.drawLine(x, y, x + w - 1, y);
            g.fillBands(colors, x, y + 1, w, h - 3, true, 198, 4);

            g.setColor(colors[202]);
            g.drawLine(x, y + h - 2, x + w - 1, y + h - 2);
            g.setColor(colors[203]);
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);

            int iconIds[] = new int[] { 5, 6, 64 };

            // headerMode is 1, 2 or 3 and indexes the three-entry tables directly.
            Image icon = SettingsStore.getIcon(iconIds[headerMode - 1]);

            int iconY = icon.getHeight();
            if (iconY > h)
                iconY = y;
            else
                iconY = y + ((h - iconY) >> 1);

            int iconX = x + 4;

            g.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);

            String titles[] = new String[] { Strings.get(564),
                    Strings.get(565),
                    Strings.get(581) };
            String title = titles[headerMode - 1];

            int photoCount = photoItems == null ? 0 : photoItems.size();
            // Counts per section, with the unfinished count taken as all tasks minus finished
            // downloads minus photo items. For 10 tasks with 3 finished downloads and 2 photos the
            // headers read [5], [3] and [2].
            int counts[] = new int[] { tasks.size() - finishedDownloads - photoCount, finishedDownloads,
                    photoCount };

            String info = title + "[" + counts[headerMode - 1] + "]";

            int textX = iconX + icon.getWidth() + 4;
            g.setColor(colors[196]);
            g.drawTextAligned(info, textX, y, w - (textX - x), h, 1, 2);

            // Icon 34 marks the expanded section and 36 the others.
            Image toggleIcon = SettingsStore.getIcon(mode != headerMode ? 36 : 34);

            // Shown only on the expanded photo header while bit 4 of stateFlags is set, placed
            // just left of the toggle icon.
            if (mode == 3 && headerMode == 3 && StringUtil.hasBit(stateFlags, 4)) {
                String busyText = Strings.get(603) + "...";
                int width = StringUtil.stringWidth(Screen.fontFace, busyText);
                g.setColor(colors[397]);
                g.drawTextAligned(busyText, x + w - 8 - toggleIcon.getWidth() - width, y,
                        width, h, 1, 2);
            }

            g.drawImage(toggleIcon, x + w - 4, y + (h >> 1), Graphics.VCENTER | Graphics.RIGHT);

        } catch (Exception ex) {
            return;
        } finally {
            g.restoreState();
        }
    }

    /**
     * Linear search by id over the shared list; null when no task has that id.
     */
    private static final DownloadTask findTask(int id) {

        int count = tasks.size();
        for (int i = 0; i < count; i++) {
            DownloadTask task = (DownloadTask) tasks.elementAt(i);
            if (task.id == id)
                return task;
        }
        return null;
    }

    /**
     * Opens section, or closes it to mode 0 if it is already open, remembering the old mode for
     * the focus; the rebuild is started through scheduleRefresh.
     */
    private void toggleMode(int section) {

        previousMode = mode;

        if (mode == section) {
            mode = 0;
        } else {

            mode = (byte) section;

        }
        scheduleRefresh();

    }

    /**
     * Type 2 toggles the active-downloads section; other types are ignored.
     */
    public void onModeChange(int type) {
        if (type == 2) {
            toggleMode(1);
        }
    }

    /**
     * Called when a task's loader ends. Releases the loader, deletes the file if removeTask
     * flagged the loader, fills in an unknown total from the file size and closes the file. For a
     * finished task it then offers to open the file or shows a saved message. Waiting tasks are
     * started in the freed slot, and a finished task also raises the alert and refreshes the list.
     */
    public synchronized void onItemFinished(DownloadTask task) {

        try {
            PageLoader.finish(task);

            // Loader flag bit 1 is set by removeTask when a running task is deleted together with
            // its file.
            if (task != null && task.payload != null && StringUtil.hasBit(((PageLoader) task.payload).flags,
                    1)) {
                FileBrowser.deleteFile(task.directory + task.fileName);
            }

            if (task.payload != null) {
                task.payload = null;
            }

            // A negative total, such as the -1 parseFileSize returns when no size is given, is
            // replaced by the finished file's size.
            if (task != null && task.total < 0 && task.state == 2 && task.file != null) {
                task.total = (int) task.file.getFileSize();
            }

            if (task.file != null) {
                task.file.close();
                task.file = null;
            }

            if (task.state == 2) {
                // The open prompt appears when a content handler exists and the open mode is 2, or
                // when the mode is 0 and the file is a theme (.uct) or a .jar. Without a content
                // handler only theme files get the prompt.
                if (DeviceProfile.hasContentHandler() && (SettingsStore.openMode == 2
                        || SettingsStore.openMode == 0
                                && (canOpen(task) || FileConnection.extension(task.fileName).equals(".jar")))
                        || !DeviceProfile.hasContentHandler() && canOpen(task)) {
                    screen.showDialog((byte) 74, (byte) 2, task);
                } else {
                    screen.showMessage(Strings.get(528));
                }
            }
        } catch (Exception e) {

        } finally {
            // Runs even after an exception, so a freed slot is always refilled.
            scheduleDownloads(null);
        }

        if (task.state == 2) {
            screen.setAlert(true);
            scheduleRefresh();
        }

    }

    public void showDownloads() {
        showMode(1);
    }

    private final void scheduleRefresh() {
        new Worker(3, this).start();
    }

    /**
     * Yields once so other threads can run before the list is saved and redrawn.
     */
    public void reloadCurrentMode() {
        Thread.yield();
        saveItems(tasks, false); // the list changed (added, finished, deleted, renamed)
        showMode(mode);
    }

    final synchronized private void showMode(int section) {
        rebuild(section, true);
    }

    /**
     * Builds a fresh document for section and shows it. Opening the photo section with query set
     * asks the server for the list, and any other section stops the poll timer. buildMenus runs
     * after buildPage because it reads the mode that buildPage has just set.
     */
    private final synchronized void rebuild(int section, boolean query) {

        Document page = Document.create();

        page.setType((byte) 1);

        if (section == 3 && query) {
            queueIfIdle();
        }

        if (section != 3) {
            stopPolling();
        }

        buildPage(page, section);

        buildMenus();

        window.renderDocument(page);

        window.restoreDisplay();

    }

    /**
     * owner opens the popup, prev runs screen command 21, and any other soft key goes to the
     * window.
     */
    public void onCommand(SoftKey command) {

        if (command == owner) {
            window.popup.show(window);
            window.restoreDisplay();
            return;
        }
        if (command == prev) {
            screen.runCommand((byte) 21);
            return;
        }
        window.dispatchCommand(command);
    }

    private boolean hasSelectedItem() {

        // A task row must be focused and its id must still name a task.
        if (window.getDocument().matchIndex != -1 && currentItem() != null) {
            return true;
        }

        return false;
    }

    /**
     * Maps the focused row back to its task: null when nothing is focused or the focused row is
     * not a task row (type 55).
     */
    public DownloadTask currentItem() {

        if (window.getDocument().matchIndex == -1)
            return null;
        byte[] data = currentItemBytes();

        // isEnabled reads the focused row's type again; only task rows carry a task id.
        if (!isEnabled())
            return null;

        int index = ((int[]) resolveItem(data))[0];
        return findTask(index);
    }

    /**
     * Runs the menu commands whose codes are given to addItem in buildMenus and the constructor.
     * Commands that need a focused task do nothing when none is focused.
     */
    public void runCommand(byte code) {

        switch (code) {

        // Details: a form of text fields for a download. Internal ext: URLs are left out, and each
        // field's maximum size is 1024 or the text's length if that is longer, so the value always
        // fits.
        case 1: {
            DownloadTask task;
            if ((task = currentItem()) != null) {
                if (task.kind == 0) {
                    DownloadTask item;
                    if ((item = currentItem()) != null) {
                        Form form = new Form(Strings.get(556));
                        if (item.url != null && !item.url.startsWith("ext:")) {
                            form.append(new TextField("URL", item.url,
                                    item.url.length() > 1024 ? item.url.length() : 1024, TextField.ANY));
                        }
                        if (item.referer != null && !item.referer.startsWith("ext:")) {
                            form.append(new TextField("REF", item.referer,
                                    item.referer.length() > 1024 ? item.referer.length() : 1024, TextField.ANY));
                        }
                        form.append(new TextField(Strings.get(517), item.directory + item.fileName, 1024, TextField.ANY));
                        form.append(new TextField(Strings.get(557), StringUtil.formatSize(item.total), 1024,
                                TextField.ANY));
                        form.append(new TextField(Strings.get(558), StringUtil.formatSize(item.downloaded),
                                1024, TextField.ANY));
                        form.append(new TextField(Strings.get(560),
                                StringUtil.hasBit(item.flags, 1) ? Strings.get(150) : Strings.get(151), 1024, TextField.ANY));
                        form.addCommand(screen.backCommand);
                        screen.display.setCurrent(form);
                        form.setCommandListener(this);
                    }
                    return;
                }
                if (task.kind == 1) {
                    return;
                }
            }
            break;
        }

        case 2:
            screen.runCommand((byte) 44);
            return;

        // Rename is offered only for finished tasks. The box is titled with the directory and
        // allows at least 2048 characters.
        case 3: {
            if (hasSelectedItem()) {
                DownloadTask task;
                if ((task = currentItem()) != null && task.state == 2) {
                    String currentName = StringUtil.nullToEmpty(task.fileName);
                    int length = currentName.length();
                    int maxSize = length > 2048 ? length : 2048;
                    TextBox box = new TextBox(StringUtil.nullToEmpty(task.directory), currentName, maxSize, TextField.ANY);
                    box.addCommand(renameCommand);
                    box.addCommand(screen.inputCommand);
                    box.addCommand(screen.backCommand);
                    box.setCommandListener(this);
                    screen.display.setCurrent(box);
                }
                return;
            }
            break;
        }

        // Reopens the task's URL through the ext:add_dl/ link with its referer, cookie and title,
        // so a new download is added.
        case 4: {
            DownloadTask task = currentItem();
            if (task == null)
                return;
            screen.openUrl(Screen.buildUrl("ext:add_dl/",
                    new String[] { task.url, task.referer, task.cookie, task.title, null, null }));
            return;
        }

        // Marks activity and queues command 4 (encoded as a refresh) for the focused item, with
        // displayed state 12.
        case 5:
            lastActivityTime = System.currentTimeMillis();
            enqueueCommand(null, (byte) 4, (byte) 12);
            return;

        // Calls restartCurrent unless the task is running or waiting, has a loader, has flag bit 1
        // clear, and the dialog's ask returns true; in that case nothing happens here.
        case 10: {
            if (hasSelectedItem()) {
                DownloadTask task = currentItem();
                if (task.state != 0 && task.state != -1 || task.payload == null
                        || StringUtil.hasBit(task.flags, 1)
                        || !screen.dialogs.ask((byte) -122, (byte) 10, null)) {
                    restartCurrent();
                    return;
                }
            }
            break;
        }

        case 11: {
            if (hasSelectedItem()) {
                try {

                    DownloadTask task;

                    // A task in state 1 or 3 goes back to waiting (-1) and is offered to the
                    // scheduler at once.
                    if ((task = currentItem()) != null && (task.state == 1 || task.state == 3)) {
                        setState(task, (byte) -1);
                        scheduleDownloads(task);
                    }
                    return;

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            break;
        }

        case 13: {
            // Works only while the list page is the window's document.
            if ("ext:dws".equals(window.getDocument().url) && hasSelectedItem()) {
                DownloadTask task;
                if ((task = currentItem()) != null) {

                    // Photo items not in state 4 are deleted without the confirmation list, with
                    // the file flag false.
                    if (task.kind == 1 && task.state != 4) {

                        confirmPhotoDelete(task, false);
                        return;

                    }
                    // The deletion itself happens in commandAction when confirmDeleteCommand
                    // arrives.
                    showConfirm(confirmDeleteCommand);
                }
                return;
            }
            break;
        }

        case 14:
            // Asks before deleting every finished task.
            showConfirm(confirmDeleteAllCommand);
            return;

        case 16:
            screen.runCommand((byte) 106);
            return;

        case 17:
            requeueActive();
            return;

        case 18:
            stopAll();
            return;

        case 32:
            if (hasSelectedItem()) {
                retryCurrent();
                return;
            }
            break;

        case 33: {
            if (hasSelectedItem()) {
                DownloadTask task;
                // Opens the task's URL in the browser, except while the task is running or
                // waiting.
                if ((task = currentItem()) != null && task.state != 0 && task.state != -1) {
                    if (!StringUtil.isEmpty(task.url)) {
                        screen.openLink(task.url);
                    }
                    return;
                }
                return;
            }
            break;
        }

        case 34:
            openTaskFile(currentItem());
            return;

        case 50:
            window.navigate(8);
            return;

        case 61:
            toggleMode(2);
            return;

        case 62:
            toggleMode(1);
            return;

        // Opens a share page: the file name and URL-encoded link, with an empty x_back, are sent
        // to NavTools.urls[3] in a new document. Any failure, such as having no focused task, is
        // ignored.
        case 63: {
            try {
                DownloadTask task = currentItem();
                String keys[] = { "resource_title", "resource_url",
                        "x_back" };
                String values[] = { task.fileName,
                        Url.encode(task.url), "" };

                Object[] request = PageController.newRequest(
                        NavTools.urls[3], 1, 0, "UTF-8",
                        null, 0, 0, keys, values,
                        null, null, null);

                Document sharePage = PageController.sessionForTarget(0);

                screen.openDocument((byte) 3, sharePage, (byte) 4);

                Object[] context = PageController.newViewContext(
                        screen.activeWindow(), 3, sharePage);

                screen.navigate(request, context);
                return;
            } catch (Exception e) {
                return;
            }
        }

        // Exit: clearing bit 2 and waking the queue makes workerLoop leave its loop and clear the
        // photo session data. Polling then stops and the screen goes back.
        case 99: {
            changeFlags(0, 2);
            if (commandQueue != null) {
                synchronized (commandQueue) {
                    commandQueue.notifyAll();
                }
            }
            workerThread = null;
            stopPolling();
            screen.navigateBack();
            break;
        }

        default:
            break;
        }
    }

    /**
     * Handles commands from the screens this class shows. Back returns to the main screen; the two
     * delete confirmations and the rename box are handled here; anything else goes to the screen.
     */
    public void commandAction(Command command, Displayable displayable) {

        if (command == screen.backCommand) {
            screen.display.setCurrent(screen);
            screen.restoreFocus();
            return;
        }

        if (command == confirmDeleteCommand) {
            List list = (List) displayable;

            // The confirmation list has one entry; when it is selected, the files are deleted too.
            boolean[] selected = new boolean[1];
            list.getSelectedFlags(selected);

            screen.display.setCurrent(screen);
            screen.restoreFocus();

            boolean deleteFile = selected[0];

            DownloadTask task;
            // currentItem is read after the focus is restored, so the focused row must still be
            // the task the dialog was opened for.
            if ((task = currentItem()).kind == 0) {
                removeTask(task, deleteFile);

                scheduleRefresh();
                return;
            }
            if (task.kind == 1) {

                confirmPhotoDelete(task, deleteFile);

            }

            return;
        }

        if (command == confirmDeleteAllCommand) {

            List list = (List) displayable;

            boolean[] selected = new boolean[1];
            list.getSelectedFlags(selected);

            screen.display.setCurrent(screen);
            screen.restoreFocus();
            boolean deleteFile = selected[0];

            // Walks backward so removals do not shift entries not yet visited; only finished tasks
            // are removed.
            int size = tasks.size() - 1;

            for (int i = size; i >= 0; i--) {
                DownloadTask task = (DownloadTask) tasks.elementAt(i);
                if (task.state == 2) {
                    removeTask(task, deleteFile);
                }
            }

            SettingsStore.deleteStore(SettingsStore.storeNames[4]);

            scheduleRefresh();
            return;
        }

        if (command == renameCommand) {
            String newName;

            // An empty name is refused before any file is touched.
            if (StringUtil.isEmpty(newName = ((TextBox) displayable).getString())) {
                screen.showFailure();
                return;
            }

            screen.restoreFocus();
            DownloadTask task = currentItem();
            String oldPath = task.directory + task.fileName;
            // The old path is taken now, before the Worker runs applyRename.
            renameArgs = new Object[] { task, newName, oldPath };
            new Worker(4, this).start();
            screen.display.setCurrent(screen);
            return;
        }

        screen.commandAction(command, displayable);
    }

    /**
     * Renames the file; the task's name changes, and the list is rebuilt, only when FileBrowser
     * reports success. renameArgs must have been filled by commandAction first.
     */
    public void applyRename() {

        DownloadTask task = (DownloadTask) ((Object[]) renameArgs)[0];
        String newName = (String) ((Object[]) renameArgs)[1];
        String oldPath = (String) ((Object[]) renameArgs)[2];

        if (FileBrowser.renameFile(oldPath, newName)) {
            task.fileName = newName;
            scheduleRefresh();
            return;
        }
        screen.showFailure();
    }

    /**
     * Shows a one-item multiple-choice list whose single checkbox decides whether files are
     * deleted too; command is the confirmation to attach.
     */
    private void showConfirm(Command command) {

        List list = new List(Strings.get(72),
                Choice.MULTIPLE);
        list.append(Strings.get(553), null);
        list.addCommand(command);
        list.addCommand(screen.backCommand);
        list.setCommandListener(this);

        screen.display.setCurrent(list);
    }

    /**
     * Removes a task from the shared list and can delete its file. A running task is first stopped
     * through restartCurrent, which acts on the focused row, so a running task must be the focused
     * one.
     */
    private void removeTask(DownloadTask task, boolean deleteFile) {

        if (task == null)
            return;

        if (deleteFile) {
            if (task.state == 0) {
                // the loader deletes the file once it stops
                ((PageLoader) task.payload).flags = 1;

            } else {
                FileBrowser.deleteFile(task.directory + task.fileName);
            }

        }

        // Keeps the focus at the same index after the rebuild, so it lands on the row that
        // follows.
        pendingFocus = window.getDocument().matchIndex;

        if (task.state == 0)
            restartCurrent();

        tasks.removeElement(task);
        window.getDocument().controller.setFocus(window.getDocument().cursor,
                -1, 2);
    }

    /**
     * Restarts the focused download from byte 0. Running or waiting tasks are left alone. For any
     * other task it checks up to five times, 200 ms apart, whether the state is 1, 2 or 3, and
     * gives up silently otherwise.
     */
    private void retryCurrent() {

        DownloadTask task;

        try {

            if ((task = currentItem()) == null || task.state == 0 || task.state == -1) {
                return;
            }

            int tries = 0;

            while (tries++ < 5) {
                if (task != null
                        && (task.state == 1
                                || task.state == 2 || task.state == 3)) {
                    task.downloaded = 0;
                    if (task.state == 2) {

                        // A finished task is moved to the end of the list, as a new task would be,
                        // and the active section is shown because it now belongs there.
                        setState(task, (byte) -1);
                        tasks.removeElement(task);
                        tasks.addElement(task);

                        showMode(1);

                    } else
                        setState(task, (byte) -1);

                    scheduleDownloads(task);
                    refreshView();

                    return;
                }
                StringUtil.sleep(200L);
            }
            return;

        } catch (Exception e) {
            return;
        }

    }

    private void restartCurrent() {
        toggleTask(currentItem());
    }

    /**
     * Stops a running task by closing its file and cancelling its loader; its state is not changed
     * here. A waiting task becomes stopped (1). Other states are untouched.
     */
    private void toggleTask(DownloadTask task) {
        if (task != null) {
            if (task.state == 0) {

                try {

                    // The file is closed before the loader is cancelled, and errors from either
                    // are ignored.
                    if (task.file != null && !task.file.isClosed()) {
                        task.file.close();
                        task.file = null;
                    }
                    if (task.payload != null) {
                        ((PageLoader) task.payload).cancel();
                    }

                } catch (Exception e) {

                }

            }
            if (task.state == -1) {
                setState(task, (byte) 1);
            }
        }
    }

    /**
     * Applies toggleTask to every task: running ones are cancelled and waiting ones stopped.
     */
    private void stopAll() {

        for (int i = 0; i < tasks.size(); i++) {
            DownloadTask task = (DownloadTask) (tasks.elementAt(i));
            toggleTask(task);
        }

        refreshView();
    }

    /**
     * Puts every stopped or failed task back to waiting and offers each one to the scheduler, 200
     * ms apart. Iterates over a copy because the shared list can change while this loop sleeps.
     */
    private void requeueActive() {

        DownloadTask[] all = new DownloadTask[tasks.size()];
        tasks.copyInto(all);
        for (int i = 0; i < all.length; i++) {
            DownloadTask task = all[i];
            if (task.state == 1 || task.state == 3) {

                task.state = -1;
                scheduleDownloads(task);
                StringUtil.sleep(200L);
            }
        }

        refreshView();
    }

    /**
     * Creates a download from params: 0 url, 1 referer, 2 cookie, 3 title, 4 link options, 5
     * method, 6 body, 7 request headers. The file name is made unique in folder and the file is
     * created empty. A POST with a body keeps that body and the content type found in the headers.
     * params must have at least 8 entries.
     */
    public static void addItem(String params[], String folder, Object source) {

        DownloadTask task = new DownloadTask((byte) 0);
        task.id = ++nextId;

        task.url = StringUtil.nullToEmpty(params[0]);
        task.referer = StringUtil.nullToEmpty(params[1]);
        task.cookie = StringUtil.nullToEmpty(params[2]);
        task.title = StringUtil.nullToEmpty(params[3]);

        task.kind = 0;
        // uniqueName is passed the task, so task.file is checked afterwards and opened here only
        // if still null.
        task.fileName = FileConnection.uniqueName(
                folder,
                task.title,
                true,
                false, task);
        if (task.file == null)
            task.file = FileConnection.open(
                    (StringUtil.nullToEmpty(folder) + task.fileName),
                    Connector.READ_WRITE);
        if (task.file == null) { // the folder cannot be written: listed as failed
            task.state = 3;
        } else {
        if (!task.file.exists()) {
            task.file.create();
            task.downloaded = 0;
        }
        task.file.close();
        }
        // The file is closed again; startTask reopens it when the download begins.
        task.file = null;

        task.directory = StringUtil.nullToEmpty(folder);

        // ":lnk" in params[4] sets flag 2, a FileItem source sets flag 4, and a POST with a body
        // sets flag 8.
        if (params[4] != null
                && params[4].indexOf(":lnk") != -1) {
            task.flags = (byte) StringUtil.setFlag(task.flags, 2);
        }
        if (source instanceof FileItem)
            task.flags = (byte) StringUtil.setFlag(task.flags, 4);

        if (StringUtil.hasText(params[5])
                && StringUtil.equalsIgnoreCase(params[5], "post")
                && StringUtil.hasText(params[6])) {

            task.flags = (byte) StringUtil.setFlag(task.flags, 8);
            task.postData = StringUtil.toBytes(params[6]);
            String headers;
            if (StringUtil.hasText(headers = params[7])) {
                String key = "content-type:";
                int start, end;
                if ((start = (headers.toLowerCase()).indexOf(key)) != -1) {
                    end = (headers.toLowerCase())
                            .indexOf("\r\n", start);
                    task.postContentType = headers.substring(
                            start + key.length(),
                            end > start ? end : headers.length()).trim();
                }
            }
        }

        tasks.addElement(task);
    }

    /**
     * Stores the list at once, starts whatever is waiting and shows the active section.
     */
    public void saveAndResume() {

        saveItems(tasks, true);

        scheduleDownloads(null);

        showMode(1);

    }

    /**
     * Opens or creates the task's file, resetting downloaded to 0 for a new file, and starts a
     * PageLoader kept in payload so toggleTask can cancel it. Exceptions reach scheduleDownloads,
     * which marks the task failed.
     */
    private void startTask(DownloadTask task) {

        if (task.state == 0)
            return;

        if (task.file == null)
            task.file = FileConnection.open(
                    (task.directory + task.fileName),
                    Connector.READ_WRITE);
        if (!task.file.exists()) {
            task.file.create();
            task.downloaded = 0;
        }

        PageLoader loader = new PageLoader(screen, window, this, task);

        task.payload = loader;
        loader.start();
    }

    /**
     * Copies the response body into the file and keeps speed and remaining time current. Stops at
     * the end of the stream or when the loader stops. Any error, checked or not, is rethrown
     * unchanged through sneakyThrow.
     */
    public void copyStream(InputStream in, OutputStream out, DownloadTask task,
            PageLoader loader) {
        try {
            byte[] buffer = null;

            long readStart = 0L;

            // Negated so a size settled in an earlier call is allocated again on the first pass;
            // at 0 the first read is timed.
            bufferMode = (byte) -bufferMode;

            long lastTime = System.currentTimeMillis();

            int counter = 0;

            long now = 0L;

            boolean noUpdate = true;

            while (true) {
                // pick the buffer size from the measured throughput
                if (bufferMode <= 0 || buffer == null) {
                    try {
                        // Mode 0 or -2 allocates 64 KB, -3 allocates 128 KB, and -1 leaves the
                        // buffer to the 4 KB fallback below. A failed allocation is caught and
                        // also falls back to 4 KB with mode 1.
                        if (bufferMode != -2 && bufferMode != 0) {
                            if (bufferMode == -3) {
                                buffer = new byte[128 * 1024];
                                bufferMode = (byte) -bufferMode;
                            }
                        } else {
                            buffer = new byte[64 * 1024];
                            bufferMode = (byte) -bufferMode;
                        }

                    } catch (Throwable e) {
                    }

                    if (buffer == null || bufferMode == -1) {
                        buffer = new byte[4096];
                        bufferMode = 1;
                    }
                    readStart = System.currentTimeMillis();
                }

                int length;
                if ((length = in.read(buffer)) == -1 || !loader.isRunning())
                    break;

                // Only the first read at mode 0 is timed: under 33 bytes per millisecond chooses 4
                // KB, under 65 chooses 64 KB, and anything faster chooses 128 KB. For example,
                // 40000 bytes in 500 ms is 80, so the next pass allocates 128 KB.
                if (bufferMode == 0) {
                    readStart = Math.max(System.currentTimeMillis() - readStart, 1L);

                    int rate = (int) (length / readStart);

                    if (rate < 33)
                        bufferMode = -1;
                    else if (rate < 65)
                        bufferMode = -2;
                    else
                        bufferMode = -3;
                }

                out.write(buffer, 0, length);

                // downloaded is the file position, kept across sessions; sessionBytes counts only
                // this session and feeds the average speed.
                task.downloaded += length;

                task.sessionBytes += length;

                counter += length;

                long dt;

                // Every 300 ms or more, speed is set to bytes per millisecond over that window,
                // which the painter shows as K/S. Remaining seconds are bytes left divided by
                // speed times 1000: 600000 bytes at 20 gives 30.
                if ((dt = (now = System.currentTimeMillis()) - lastTime) > 300L) {

                    task.speed = (counter / (int) dt);

                    lastTime += dt;

                    counter = 0;

                    if (task.total > 0 && task.downloaded > 0 && task.speed > 0)
                        task.remaining = ((task.total - task.downloaded) / (task.speed * 1000));

                    int averageSpeed = ((int) (task.sessionBytes / Math.max(1L, now - task.startTime)));

                    // The window speed is replaced by the session average when it is below the
                    // average or more than (buffer size in KB) times 2 above it; with a 64 KB
                    // buffer that margin is 128.
                    if (task.speed < averageSpeed || task.speed > (averageSpeed + ((buffer.length << 1) >> 10))) {
                        task.speed = averageSpeed;
                    }

                    refreshView();

                    noUpdate = false;
                }
            }
            // A download shorter than one update window still gets an average speed and a redraw.
            if (noUpdate) {
                task.speed = ((int) (task.sessionBytes / Math.max(1L, now - task.startTime)));
                refreshView();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    /**
     * Redraws only when no modal screen is up and the window shows a document; incrementing
     * changeCount marks the document as changed.
     */
    public void refreshView() {
        if (screen.modalDepth == 0 && window != null && window.getDocument() != null) {
            window.getDocument().changeCount++;
            window.restoreDisplay();
            window.repaint();
        }
    }

    /**
     * Rebuilds the options menu for the current mode; each mode adds its own commands, and every
     * menu ends with the exit item (99).
     */
    private final void buildMenus() {
        if (menu == null) {
            menu = new Menu(10, -122, screen);
        } else {
            menu.dispose();
        }

        switch (mode) {

        case 0:

            menu.addItem(Strings.get(4), (byte) 50, null);
            menu.addItem(Strings.get(563), (byte) 16, null);
            menu.addItem(Strings.get(372), (byte) 2, null);
            break;

        case 1: {
            Node downloadsMenu = menu.addItem(Strings.get(374), (byte) 0, null);
            menu.addItem(Strings.get(547), (byte) 10, downloadsMenu);
            menu.addItem(Strings.get(548), (byte) 11, downloadsMenu);
            Node moreMenu = menu.addItem(Strings.get(549), (byte) 0, downloadsMenu);
            menu.addItem(Strings.get(568), (byte) 32, moreMenu);
            menu.addItem(Strings.get(266), (byte) 33, moreMenu);
            menu.addItem(Strings.get(563), (byte) 16, downloadsMenu);
            menu.addItem(Strings.get(566), (byte) 17, downloadsMenu);
            menu.addItem(Strings.get(567), (byte) 18, downloadsMenu);
            menu.addItem(Strings.get(550), (byte) 13, null);
            menu.addItem(Strings.get(372), (byte) 2, null);
            menu.addItem(Strings.get(556), (byte) 1, null);
        }
            break;

        case 2: {
            if (DeviceProfile.hasContentHandler())
                menu.addItem(Strings.get(573), (byte) 34, null);
            else {
                menu.addItem(Strings.get(570), (byte) 34, null);
            }

            menu.addItem(Strings.get(500), (byte) 3, null);
            menu.addItem(Strings.get(550), (byte) 13, null);
            Node moreMenu = menu.addItem(Strings.get(549), (byte) 0, null);
            menu.addItem(Strings.get(568), (byte) 32, moreMenu);
            menu.addItem(Strings.get(266), (byte) 33, moreMenu);

            menu.addItem(Strings.get(556), (byte) 1, null);
            menu.addItem(Strings.get(372), (byte) 2, null);
            menu.addItem(Strings.get(19), (byte) 14, null);
        }
            break;

        case 3:
            menu.addItem(Strings.get(381), (byte) 4, null);
            menu.addItem(Strings.get(550), (byte) 13, null);
            menu.addItem(Strings.get(600), (byte) 5, null);

            break;
        default:
            break;
        }

        menu.addItem(Strings.get(512), (byte) 99, null);
    }

    /**
     * Returns the total after the slash of a Content-Range value: "bytes 0-99/1234" gives 1234.
     * Null gives 0; no slash, a trailing slash or a non-number such as "*" gives -1.
     */
    static public long parseFileSize(String contentRange) {

        if (contentRange == null)
            return 0L;

        long result = -1L;

        try {

            int slash = contentRange.indexOf('/');

            if (slash != -1 && slash != contentRange.length() - 1) {
                result = Long.parseLong(contentRange.substring(slash + 1,
                        contentRange.length()));
            }

        } catch (Exception e) {
        }

        return result;

    }

    /**
     * Takes the file name from a Content-Disposition value that mentions attachment: the text
     * after filename=, trimmed, with one quote removed at each end and any path up to the last /
     * or \ dropped. 'attachment; filename="dir/a.txt"' gives "a.txt". Empty input gives ""; a
     * value without attachment or filename= gives null, as do "." and "..".
     */
    static public String parseFilename(String disposition) {
        if (StringUtil.isEmpty(disposition))
            return "";
        String result = null;

        String lower;
        int index;
        if ((lower = disposition.toLowerCase()).indexOf("attachment") != -1
                && (index = lower.indexOf("filename=")) != -1) {
            StringBuffer fileName = new StringBuffer((disposition.substring(
                    index + 9, disposition.length())).trim());

            if (fileName.length() > 0 && (fileName.charAt(0) == '"'
                    || fileName.charAt(0) == '\''))
                fileName.deleteCharAt(0);

            if (fileName.length() > 0 && (fileName.charAt(fileName.length() - 1) == '"'
                    || fileName.charAt(fileName.length() - 1) == '\''))
                fileName.deleteCharAt(fileName.length() - 1);

            result = fileName.toString();

            int separator = Math.max(result.lastIndexOf('/'), result.lastIndexOf('\\'));
            if (separator != -1) {
                result = result.substring(separator + 1);
            }
            if (result.equals(".") || result.equals("..")) {
                result = null;
            }

            fileName.setLength(0);
        }
        return result;
    }

    /**
     * Renames a task's file to a unique form of the server's name unless it already has that name.
     * Leaves it unchanged when uniqueName returns a name beginning "unknow_file_". The task's name
     * changes only when an open file was renamed, and every path returns during the first pass of
     * the loop.
     */
    static public void renameItem(DownloadTask task, String serverName) {

        if (task != null && !task.fileName.equals(serverName)) {
            int attempt = 0;
            while (++attempt <= 2) {
                try {
                    String newName;
                    if ((newName = FileConnection.uniqueName(task.directory,
                            serverName, false, true, null)).startsWith("unknow_file_")) {
                        return;
                    }

                    if (task.file != null) {
                        task.file.rename(newName);

                    task.fileName = newName;
                    if (!task.file.exists()) {
                        task.file.create();
                    }
                    }
                    return;

                } catch (Exception e) {
                    return; // the file keeps its name: nothing of the user's is deleted
                }
            }
        }
    }

    /**
     * True while any task is in state 0.
     */
    static public boolean hasActiveTasks() {
        for (int i = 0; i < tasks.size(); i++) {
            if (((DownloadTask) tasks.elementAt(i)).state == 0)
                return true;
        }
        return false;
    }

    public String uploadPart(String path) {

        // A null or empty path is still recorded, but uploadAll skips it only when it is null.
        if (path != null && path.length() > 0)
            uploadPending = 1;

        String key = Long.toString(System.currentTimeMillis()) + uploadParts.size();
        String part[] = new String[2];
        part[0] = key;
        part[1] = path;
        uploadParts.addElement(part);

        StringBuffer sb = new StringBuffer(20);
        sb.append("file|upload://");
        sb.append(sessionNumber).append(':');
        sb.append(key).append(':');
        sb.append('0');
        return sb.toString();
    }

    /**
     * Writes data to a new file; an existing file is never overwritten, and a message says so.
     * Errors are reported through the screen, and the file is closed in every case.
     */
    public void saveFile(String downloadPath, String fileName, byte[] data) {

        FileConnection file = null;
        OutputStream out = null;
        try {
            file = FileConnection.open(
                    downloadPath + fileName,
                    Connector.READ_WRITE);
            if (!file.exists()) {
                file.create();
                out = file.openOutput();
                out.write(data);
                out.close();
                file.close();
                super.screen.toast(Strings.get(86));
                super.screen.updateStatus();

            } else {
                super.screen.toast(Strings.get(521));
            }

        } catch (Exception ex) {

            super.screen.reportError();
        } finally {
            StringUtil.closeQuietly(out);
            if (file != null) {
                file.close();
            }
        }

    }

    /**
     * Writes page into a new file through an OutputBuffer that is committed after writing; an
     * existing file is left alone. The streams and the file are closed in the reverse order they
     * were opened.
     */
    public void saveResponse(String downloadPath, String fileName, Document page) {
        OutputStream outputStream = null;
        OutputBuffer bufferStream = null;
        FileConnection file = null;
        DataOutputStream dataOut = null;
        try {
            file = FileConnection.open(
                    downloadPath + fileName.trim(),
                    Connector.READ_WRITE);

            if (!file.exists()) {

                file.create();
                super.screen.updateStatus();
                outputStream = file.openOutput();
                bufferStream = new OutputBuffer(outputStream);
                dataOut = new DataOutputStream(bufferStream);
                page.writeTo(dataOut);
                bufferStream.commit();

                super.screen.toast(Strings.get(544));

            } else
                super.screen.toast(Strings.get(521));

        } catch (Exception ex) {

            super.screen.reportError();

        } finally {
            try {
                if (dataOut != null) {
                    dataOut.close();
                }
            } catch (IOException ie) {
            }
            try {
                if (bufferStream != null) {
                    bufferStream.close();
                }
            } catch (IOException ie) {
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ie) {
            }
            if (file != null) {
                file.close();
            }
        }
    }

    /**
     * Sets a task's state, then stores the list and redraws. A finished task moves to the end of
     * the list, and when more than 50 finished tasks exist, the earliest ones in list order are
     * removed until 50 remain.
     */
    public void setState(DownloadTask task, byte status) {

        task.state = status;
        if (status == 2) {
            tasks.removeElement(task);
            tasks.addElement(task);

            // keep at most 50 finished downloads
            short total = countFinishedDownloads();
            if (total > 50) {

                // i steps back after each removal, so the element that moved into index i is
                // checked too; with 52 finished tasks the first two finished ones go.
                for (int i = 0; total > 50 && i < tasks.size(); i++) {
                    DownloadTask h = (DownloadTask) tasks.elementAt(i);

                    if (h.state == 2) {
                        tasks.removeElementAt(i);

                        --total;

                        --i;
                    }
                }
            }

        }
        saveItems(tasks, false);
        refreshView();
    }

    // runs at most two downloads at once
    private synchronized void scheduleDownloads(DownloadTask task) {

        // Counts running tasks and notes the first two waiting ones, returning as soon as two are
        // running. Given a task, it starts that task only if it is waiting; given null, it fills
        // the free slots from the noted tasks. For states [0, -1, -1, 1] one slot is free, so the
        // task at index 1 starts. A start that throws marks its task failed (3).
        int maxRunning = 2;
        int count = 0;

        int[] queued = new int[maxRunning];

        for (int i = 0; i < maxRunning; i++)
            queued[i] = -1;

        int running = 0;

        DownloadTask candidate = null;

        for (int i = 0; i < tasks.size(); i++) {
            candidate = (DownloadTask) tasks.elementAt(i);
            if (candidate.state == 0) {
                ++running;
            } else if (candidate.state == -1 && (count < maxRunning)) {
                queued[count++] = i;
            }

            if (running >= maxRunning)
                return;
        }

        if (task != null) {

            if (task.state == -1) {
                try {
                    startTask(task);
                } catch (Exception e) {
                    task.state = 3;
                }
            }
        } else {
            for (int i = 0; i < (maxRunning - running); i++) {
                try {
                    // The state is checked again because it can change between the scan and the
                    // start.
                    if (queued[i] >= 0
                            && ((candidate = (DownloadTask) tasks
                                    .elementAt(queued[i])).state == -1)) {

                        startTask((DownloadTask) tasks.elementAt(queued[i]));

                    }
                } catch (Exception e) {
                    candidate.state = 3;
                }
                candidate = null;
            }
        }
    }

    /**
     * Returns only the file name, without its directory, or "" for null.
     */
    static public String itemPath(DownloadTask task) {
        if (task == null)
            return "";
        return task.fileName;
    }

    public String currentItemPath() {
        DownloadTask task;
        if ((task = currentItem()) == null)
            return "";
        return task.fileName;
    }

    /**
     * Falls back to the focused task when none is given; true only for theme (.uct) files.
     */
    public boolean canOpen(DownloadTask task) {

        if (task == null)
            task = currentItem();

        if (task == null) {
            return false;
        }

        return isUctFile(task.fileName);
    }

    /**
     * Compares the extension from FileConnection.extension without regard to case.
     */
    private static boolean isUctFile(String path) {
        if (path == null) {
            return false;
        }
        String suffix;
        if (StringUtil.hasText(suffix = FileConnection.extension(path)) && suffix.toLowerCase().equals(".uct")) {
            return true;
        }
        return false;
    }

    /**
     * Reads a whole file, or returns null if opening or reading fails; the stream and the file are
     * closed either way.
     */
    static public byte[] readFileBytes(String path) {
        byte[] result = null;
        InputStream is = null;
        FileConnection file = null;
        try {
            file = FileConnection.open(path, Connector.READ_WRITE);
            is = file.openInput();

            result = StringUtil.readAll(is, -1, 2048);

        } catch (Exception e) {

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ie) {
                }
            }
            if (file != null) {
                file.close();
            }
        }
        return result;
    }

    public void openTaskFile(DownloadTask task) {
        if (task == null)
            return;

        openFile(task.directory + task.fileName, null);

    }

    /**
     * A .uct file is installed as a theme, and the screen is told when saveTheme returns an event
     * of 0 or more. A .uhtml page opens in the browser after the file browser records its path.
     * Anything else goes to the platform content handler when the device has one, and otherwise
     * nothing happens.
     */
    public void openFile(String path, FileBrowser browser) {

        if (StringUtil.isEmpty(path))
            return;

        if (isUctFile(path)) {
            int event;
            if (path != null && (event = SettingsStore.saveTheme(readFileBytes(path), path)) >= 0)
                screen.themeInstalled(event);
        } else if (FileConnection.extension(path).equals(".uhtml")) {

            if (browser != null)
                browser.rememberPath();

            screen.openLocal(path);

        } else {

            if (DeviceProfile.hasContentHandler()) {
                if (DeviceProfile.canLaunchChapi())
                    ZUCContentHandler.launchChapi(path);
                else if (DeviceProfile.isS60())
                    ZUCContentHandler.launchS60(path);
            }
        }
    }

    /**
     * True when the focused row is a task row (type 55).
     */
    public boolean isEnabled() {
        byte[] bytes;
        if (((bytes = currentItemBytes()) != null && bytes[0] == 55)) {
            return true;
        }
        return false;
    }

    /**
     * Section 1 matches any task that is not finished and section 2 any finished one. Kind is not
     * checked, so photo items count toward section 1 unless in state 2.
     */
    public static boolean hasTaskInSection(int section) {
        DownloadTask task;
        for (int i = 0; i < tasks.size(); i++) {
            task = (DownloadTask) tasks.elementAt(i);
            if (task != null
                    && ((section == 1 && task.state != 2)
                    || (section == 2 && task.state == 2))) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasActiveSession() {
        return StringUtil.hasBit(stateFlags,
                1);
    }

    /**
     * Adds a photo item from a link "ext:dwo_new:" followed by six "|"-separated fields: photo id,
     * URL, title, size, cookie, referer. URL, cookie and referer are URL-decoded. The item goes
     * first in tasks and into photoItems and recentTasks, and is queued as command 2 with state 8.
     */
    public void addCloudTask(String link) {

        // Creates the queues and the worker before anything is added to them.
        ensureStarted();
        lastActivityTime = System.currentTimeMillis();

        DownloadTask task = new DownloadTask();

        task.id = ++nextId;

        String rest = link
                .substring(link
                        .indexOf("ext:dwo_new:")
                        + "ext:dwo_new:"
                                .length());
        String[] fields = StringUtil.split(rest, "|");
        task.setPhotoId(StringUtil.parseInt(fields[0]));

        task.url = decodeUtf8(fields[1]);

        task.title = fields[2];

        task.total = StringUtil.parseInt(fields[3]);

        task.cookie = decodeUtf8(fields[4]);

        task.referer = decodeUtf8(fields[5]);

        task.kind = 1;

        recentTasks.addElement(task);

        photoItems.addElement(task);
        tasks.insertElementAt(task, 0);

        enqueueCommand(task, (byte) 2, (byte) 8);

    }

    /**
     * Returns the input unchanged when it cannot be decoded as UTF-8.
     */
    private static String decodeUtf8(String in) {
        try {
            return Url.decode(in,
                    "UTF-8");
        } catch (Exception e) {
        }
        return in;
    }

    /**
     * Stores the delete-file choice in byte 2 of the given task's command bytes, then queues
     * command 3 for the focused item with state 10.
     */
    private void confirmPhotoDelete(DownloadTask task, boolean alsoDeleteFile) {

        lastActivityTime = System.currentTimeMillis();
        if (task == null)
            return;
        ((byte[]) ((Object[]) task.payload)[1])[2] = (byte) (alsoDeleteFile ? 1
                : 0);

        enqueueCommand(null, (byte) 3, (byte) 10);
    }

    /**
     * Queues a list query (command 1, state 5) on a new task only when nothing is queued, so
     * repeated polls do not pile up.
     */
    private void queueIfIdle() {
        ensureStarted();
        if (commandQueue.size() == 0) {
            DownloadTask task = new DownloadTask();
            task.id = ++nextId;
            enqueueCommand(task, (byte) 1, (byte) 5);
        }
    }

    /**
     * Writes command into byte 0 of the task's command bytes, sets its displayed state and wakes
     * the worker. With no task given the focused one is used; with none focused nothing is queued.
     */
    private void enqueueCommand(DownloadTask task, byte command, byte state) {

        if (task == null) {
            task = currentItem();
        }
        if (task == null)
            return;

        ((byte[]) ((Object[]) task.payload)[1])[0] = command;
        task.state = state;

        synchronized (commandQueue) {
            commandQueue.addElement(task);
            commandQueue.notifyAll();
        }
    }

    // sends queued photo commands in batches of up to ten
    public void workerLoop() {
        // Runs while bit 2 of stateFlags is set. Each pass waits for work, sends up to ten queued
        // commands with three attempts, and on success lets parseResponse remove the answered
        // ones. After three failures the batch is dropped and marked state 9, and any entry whose
        // retry count reached 3 is dropped as well. The photo page is rebuilt after every pass
        // while it is shown.
        while (StringUtil.hasBit(stateFlags, 2)) {
            try {
                int size;
                synchronized (commandQueue) {
                    if (commandQueue.size() == 0) {
                        // enqueueCommand and the exit command wake this wait; exit clears bit 2
                        // first, so the check below ends the loop.
                        commandQueue.wait();
                    }
                    size = commandQueue.size();
                }
                if (!StringUtil.hasBit(stateFlags, 2)) {
                    break;
                }
                // Bit 4 marks a request in flight, which paintHeader shows as busy text.
                changeFlags(4, 0);
                byte attempts = 0;
                HttpConnection connection = null;
                OutputStream os = null;
                ResponseStream input = null;
                DataInputStream dis = null;
                int batch = size > 10 ? 10 : size;
                // Built once and sent unchanged on each attempt; buildPacket also raises the retry
                // count of every task in the batch.
                byte[] packet = buildPacket(batch);
                while (attempts < 3) {
                    try {
                        String[] address = Url.splitUrl(NavTools.photoServer);
                        (connection = PageLoader.open("http://", address[0], address[1])).setRequestMethod("POST");
                        connection.setRequestProperty("Accept-Encoding",
                                "gzip;q=1.0,identity;q=0.8");
                        (os = connection.openOutputStream()).write(packet);
                        int responseCode = connection.getResponseCode();
                        String ctype = connection.getHeaderField("Content-Type");
                        // Any reply other than 200 with a binary body counts as a failed attempt.
                        if (responseCode != HttpConnection.HTTP_OK
                                || !"application/octet-stream".equals(ctype)) {
                            attempts++;
                            continue;
                        }
                        // The reply stream comes from PageLoader.openInput, which accepts the
                        // encodings offered in Accept-Encoding.
                        input = PageLoader.openInput(connection, new int[1]);
                        dis = new DataInputStream(input);
                        parseResponse(dis);
                        break;
                    } catch (Exception e) {
                        attempts++;
                    } finally {
                        StringUtil.closeQuietly(input);
                        StringUtil.closeQuietly(dis);
                        StringUtil.closeQuietly(os);
                        StringUtil.closeQuietly(connection);
                    }
                }
                if (attempts >= 3) {
                    // The first entries of the queue are the ones just sent; removing from the end
                    // keeps the lower indices valid.
                    for (int i = batch - 1; i >= 0; i--) {
                        DownloadTask task = (DownloadTask) commandQueue.elementAt(i);
                        commandQueue.removeElementAt(i);
                        task.state = 9;
                    }
                    // Clearing the sync token means the next query is sent without one.
                    syncToken = null;
                }
                int remaining;
                if ((remaining = commandQueue.size()) > 0) {
                    for (int i = remaining - 1; i >= 0; i--) {
                        // Commands sent three times are dropped even when no result for them came
                        // back.
                        if (((DownloadTask) commandQueue.elementAt(i)).getRetries() >= 3) {
                            commandQueue.removeElementAt(i);
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                // Runs after every pass, even one that threw, so the busy mark does not stay set.
                changeFlags(0, 4);
                if (mode == 3) {
                    Document page;
                    byte[] item;
                    // The focus stays on the same row index unless it was on a header.
                    if ((item = (page = window.getDocument()).getCursorBytes()) != null && item[0] != 56) {
                        pendingFocus = page.matchIndex;
                    }
                    rebuild(3, false);
                }
            }
        }
        // Leaving the loop clears the photo session, so ensureStarted creates new queues next
        // time.
        syncToken = null;
        sessionToken = null;
        postLabel = null;
        postUrl = null;
        photoItems = null;
        recentTasks = null;
        commandQueue = null;
    }

    /**
     * Builds the request: a 16-byte header of the 4-byte marker, byte 1 (the body is encoded),
     * byte 1 (the value parseResponse requires) and ten zero bytes, followed by the encoded tree
     * of the first count queued commands linked through next. Returns null if anything throws.
     */
    private byte[] buildPacket(int count) {

        try {

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);

            out.write(StringUtil.toBytes("UCLX"));

            out.writeByte(1);

            out.writeByte(1);

            out.write(new byte[10]);

            byte[] header = bo.toByteArray();
            StringUtil.closeQuietly(bo);
            StringUtil.closeQuietly(out);

            bo = new ByteArrayOutputStream();
            out = new DataOutputStream(bo);

            Node root = null;

            try {

                DownloadTask task = (DownloadTask) commandQueue.elementAt(0);
                // Each send counts as a retry, so a command sent three times is dropped by
                // workerLoop.
                task.setRetries(task.getRetries() + 1);
                Node current = encodeItem(task);
                root = NavTools.newRoot(current);

                Node next;

                for (int i = 1; i < count; i++) {
                    task = (DownloadTask) commandQueue.elementAt(i);
                    task.setRetries(task.getRetries() + 1);

                    next = encodeItem(task);
                    current.next = next;
                    current = next;
                }

                PacketCodec.write(out, root);
            } catch (IOException e) {
            } finally {

                // The tree is recycled whether or not writing succeeded.
                StringUtil.recycle(root);
            }

            // Only the body is encoded; the header stays plain so the marker can be read directly.
            byte[] body = StringUtil.encode(bo.toByteArray());
            StringUtil.closeQuietly(bo);
            StringUtil.closeQuietly(out);

            return StringUtil.concat(header, body);

        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Maps the queued command byte to its NavTools builder: 1 list query with the tokens and sync
     * version, 2 upload of a new photo item, 3 delete with the file flag, 4 refresh, 5 retry. Any
     * other value gives null.
     */
    private Node encodeItem(DownloadTask task) {

        Node cmd = null;

        if (task != null) {
            switch ((byte) task.getCommand()) {
            case 1:
                cmd = NavTools.queryCommand(
                        String.valueOf(task.id), syncToken,
                        sessionToken, syncVersion);

                break;
            case 2:

                cmd = NavTools.uploadCommand(String.valueOf(task.id),
                        StringUtil.toBytes(task.url),
                        StringUtil.toBytes(task.cookie),
                        StringUtil.toBytes(task.referer),
                        StringUtil.toBytes(task.title), task.total,
                        task.getPhotoState());

                break;
            case 3:
                cmd = NavTools.deleteCommand(String.valueOf(task.id),
                        task.getPhotoId(), ((byte[]) ((Object[]) task.payload)[1])[2]);

                break;
            case 4:
                cmd = NavTools.refreshCommand(String.valueOf(task.id),
                        task.getPhotoId());
                break;
            case 5:
                cmd = NavTools.retryCommand(String.valueOf(task.id),
                        task.getPhotoId());
                break;
            default:
                break;
            }
        }

        return cmd;
    }

    /**
     * Reads a reply framed as buildPacket frames requests and merges it into the photo state.
     * Child 0 of the tree, when present, is the photo list with the tokens and the optional post
     * link; child 1 is a chain of command results. The results decide session validity and which
     * queued commands are done or retried. The last step copies photoItems into tasks and starts
     * or stops polling. An error keeps whatever was merged so far.
     */
    private void parseResponse(DataInputStream httpStream) {

        ByteArrayOutputStream bodyBytes = null;
        ByteArrayInputStream bi = null;

        try {
            byte[] header = new byte[4];
            httpStream.read(header);

            // The marker is compared without regard to case; a wrong marker, or a second byte
            // other than 1, makes the reply be ignored.
            if (!new String(header).toUpperCase().equals("UCLX")) {
                return;
            }

            // When the flag byte is 1, the rest of the stream is read, decoded in place, and its
            // last two bytes dropped before parsing.
            boolean encoded = httpStream.readByte() == 1;

            if (httpStream.readByte() != 1) {
                return;
            }
            httpStream.skip(10L);

            if (encoded) {
                bodyBytes = new ByteArrayOutputStream();
                int b;
                while ((b = httpStream.read()) >= 0) {
                    bodyBytes.write(b);
                }

                byte[] body = bodyBytes.toByteArray();
                StringUtil.decodeInPlace(body);

                bi = new ByteArrayInputStream(body, 0,
                        body.length - 2);
                httpStream = new DataInputStream(bi);
            }

            Node root = NavTools.newTree();
            PacketCodec.read(httpStream, root);

            Node list;
            // Type 0 marks a present node; any other type means the part is absent.
            if ((list = PacketCodec.child(root, 0)).type == 0) {
                sessionToken = stringValue(PacketCodec.child(list, 1));

                Node current;
                if ((current = PacketCodec.child(list, 0)).type == 0
                        || current.type == -1 && StringUtil.isEmpty(sessionToken)) {
                    photoItems.removeAllElements();
                }

                // photo entries
                for (; current != null && current.type == 0; current = current.next) {
                    DownloadTask task = new DownloadTask();
                    task.id = ++nextId;
                    task.kind = 1;

                    Node idNode;
                    // Entries without an id are skipped.
                    if ((idNode = PacketCodec.child(current, 0)) != null
                            && idNode.value != null) {
                        ((Object[]) task.payload)[3] = (String) idNode.value;

                        Node stateNode = PacketCodec.child(current, 1);
                        // Server states start at 0 and are stored plus 4, so server state 0
                        // becomes 4 and 3 becomes 7; a missing state gives 4.
                        task.state = stateNode != null && stateNode.value != null
                                ? (byte) (((Integer) stateNode.value).intValue() + 4)
                                : (byte) 4;

                        Node flagNode;
                        if ((flagNode = PacketCodec.child(current, 2)) != null && flagNode.value != null) {
                            ((byte[]) ((Object[]) task.payload)[1])[3] = ((Integer) flagNode.value).byteValue();
                        }

                        ((Object[]) task.payload)[2] = stringFromBytes(PacketCodec.child(current, 3), null);
                        task.url = stringFromBytes(PacketCodec.child(current, 4), null);
                        task.cookie = stringFromBytes(PacketCodec.child(current, 5), null);
                        task.referer = stringFromBytes(PacketCodec.child(current, 6), null);
                        task.title = stringFromBytes(PacketCodec.child(current, 7), null);
                        task.total = intValue(PacketCodec.child(current, 8), 0);
                        task.startTime = intValue(PacketCodec.child(current, 9), 0);
                        task.remaining = intValue(PacketCodec.child(current, 10), 0);
                        task.setPhotoState((byte) intValue(PacketCodec.child(current, 11), task.getPhotoState()));
                        ((int[]) ((Object[]) task.payload)[0])[0] = intValue(PacketCodec.child(current, 12), 0);

                        photoItems.addElement(task);
                    }
                }

                syncToken = stringValue(PacketCodec.child(list, 3));

                Node post;
                // A post node replaces each link field only where it is given; without one, both
                // are cleared only when no sync token came back.
                if ((post = PacketCodec.child(list, 2)).type == 0) {
                    postLabel = stringFromBytes(PacketCodec.child(post, 0), postLabel);
                    postUrl = stringFromBytes(PacketCodec.child(post, 1), postUrl);
                } else if (StringUtil.isEmpty(syncToken)) {
                    postLabel = null;
                    postUrl = null;
                }
            }

            // command results
            for (Node result = PacketCodec.child(root, 1); result != null && result.type == 0; result = result.next) {

                int resultCode;
                // Code 2 removes photo items everywhere, clears bit 1 and keeps the sign-in link
                // for buildPage; any other code sets bit 1.
                if ((resultCode = ((Integer) PacketCodec.child(result, 1).value).intValue()) == 2) {
                    removePhotoItems(tasks);
                    photoItems.removeAllElements();
                    changeFlags(0, 1);
                    signInUrl = stringFromBytes(PacketCodec.child(result, 3), signInUrl);
                } else {
                    changeFlags(1, 0);
                }

                String requestId = (String) PacketCodec.child(result, 2).value;

                // A command with code 1 or 3 is kept for another try until its retry count reaches
                // 2; other codes finish it. Either way it leaves recentTasks.
                if (resultCode != 1 && resultCode != 3) {
                    removeById(commandQueue, requestId);
                } else {
                    DownloadTask task;
                    if ((task = findById(commandQueue, requestId)) != null) {
                        if (task.getRetries() >= 2) {
                            removeById(commandQueue, requestId);
                        } else {
                            task.setRetries(task.getRetries() + 1);
                        }
                    }
                }

                removeById(recentTasks, requestId);

                // The sync version from the last result is kept for the next query.
                syncVersion = intValue(PacketCodec.child(result, 4), syncVersion);
            }

            int count;
            // Local items that have not been answered stay visible: unless marked failed (9), they
            // go back to the front of photoItems while the session is valid.
            if ((count = recentTasks.size()) > 0) {
                for (int i = count - 1; i >= 0; i--) {
                    DownloadTask task;
                    if ((task = (DownloadTask) recentTasks.elementAt(i)).state == 9) {
                        recentTasks.removeElementAt(i);
                    } else if (StringUtil.hasBit(stateFlags, 1) && photoItems.indexOf(task) < 0) {
                        photoItems.insertElementAt(task, 0);
                    }
                }
            }

            // A queued command other than an upload shows its pending state on the listed item
            // with the same photo id.
            count = commandQueue.size();
            for (int i = 0; i < count; i++) {
                DownloadTask task = (DownloadTask) commandQueue.elementAt(i);
                DownloadTask listed;
                if (task.getCommand() != 2 && (listed = findByPhotoId(photoItems, task.getPhotoId())) != null) {
                    listed.state = task.state;
                }
            }

            // Photo items in tasks are replaced by photoItems in their current order, after the
            // downloads. Polling goes on while any item is in a state other than 4 or 7.
            if (StringUtil.hasBit(stateFlags, 1)) {

                removePhotoItems(tasks);

                boolean inProgress = false;
                for (int i = 0, st = photoItems.size(); i < st; i++) {
                    DownloadTask task = (DownloadTask) photoItems.elementAt(i);
                    if (task.state != 4 && task.state != 7) {
                        inProgress = true;
                    }
                    tasks.addElement(task);
                }

                if (inProgress)
                    startPolling(true, true);
                else
                    stopPolling();
            }

        } catch (Exception e) {
        } finally {
            StringUtil.closeQuietly((InputStream) null);
            StringUtil.closeQuietly(bi);
            StringUtil.closeQuietly(bodyBytes);
        }
    }

    /**
     * Removes every photo item, walking backward so indices stay valid.
     */
    private static void removePhotoItems(Vector list) {
        int count = list.size();
        if (count > 0) {
            DownloadTask task;
            for (int i = count - 1; i >= 0; i--) {
                task = (DownloadTask) list.elementAt(i);

                if (task.kind == 1) {
                    list.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Decodes a node's byte value to a string, or returns fallback when the node or its value is
     * missing.
     */
    private static String stringFromBytes(Node item, String fallback) {
        if (item != null && item.value != null) {
            return StringUtil.bytesToString((byte[]) item.value);
        }
        return fallback;
    }

    /**
     * Returns a node's String value, or null when the node or its value is missing.
     */
    static private String stringValue(Node item) {
        if (item != null && item.value != null) {
            return (String) item.value;
        }
        return null;
    }

    /**
     * Returns a node's Integer value, or fallback when the node or its value is missing.
     */
    static private int intValue(Node item, int fallback) {
        if (item != null && item.value != null) {
            return ((Integer) item.value).intValue();
        }
        return fallback;
    }

    /**
     * Null for an empty id; otherwise the first task in list whose photo id equals it.
     */
    private static DownloadTask findByPhotoId(Vector list, String photoId) {
        if (StringUtil.isEmpty(photoId))
            return null;

        int count = list.size();
        DownloadTask task;
        for (int i = 0; i < count; i++) {
            task = (DownloadTask) list.elementAt(i);

            if (photoId.equals(task.getPhotoId())) {
                return task;
            }
        }

        return null;

    }

    /**
     * Compares with the decimal form of task.id, the same text encodeItem sends as the command id.
     */
    private static DownloadTask findById(Vector list, String id) {
        if (StringUtil.isEmpty(id))
            return null;

        int count = list.size();
        DownloadTask task;
        for (int i = 0; i < count; i++) {
            task = (DownloadTask) list.elementAt(i);

            if (id.equals(String.valueOf(task.id))) {
                return task;

            }
        }

        return null;
    }

    /**
     * Removes only the first match and reports whether one was found.
     */
    private static boolean removeById(Vector list, String id) {
        if (StringUtil.isEmpty(id))
            return false;

        int count = list.size();
        DownloadTask task;
        for (int i = 0; i < count; i++) {
            task = (DownloadTask) list.elementAt(i);

            if (id.equals(String.valueOf(task.id))) {
                list.removeElementAt(i);
                return true;

            }
        }
        return false;
    }

    /**
     * Starts the 20-second poll only on the photo section with a valid session and no timer
     * already running. With always false it first requires an item in a state other than 4 or 7.
     * With delayed set, the first run waits one period.
     */
    public void startPolling(boolean always, boolean delayed) {

        if (mode == 3
                && StringUtil.hasBit(stateFlags, 1)) {

            if (pollTimer == null) {

                if (!always) {

                    // only poll while some photo is still in progress
                    boolean inProgress = false;
                    Vector list = photoItems;
                    int count = list.size();
                    DownloadTask task;
                    for (int i = 0; i < count; i++) {
                        task = (DownloadTask) list.elementAt(i);

                        if ((task.state != 4 & task.state != 7)) {
                            inProgress = true;
                            break;
                        }

                    }

                    if (!inProgress) {
                        return;
                    }
                }

                pollTimer = new Timer();

                lastActivityTime = System.currentTimeMillis();
                // The period is 20 * 1000 ms; lastActivityTime is reset so that checkIdle counts
                // five minutes from now.
                pollTimer.schedule(new Task(3, this), (delayed) ? 20 * 1000 : 0,
                        20 * 1000);

            }

        }
    }

    public void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }

    }

    /**
     * Creates the three photo vectors on first use and starts a new worker if none is alive,
     * setting bit 2 first so that workerLoop does not exit at once.
     */
    private void ensureStarted() {
        if (commandQueue == null) {
            commandQueue = new Vector();
            recentTasks = new Vector();
            photoItems = new Vector();
        }

        if (workerThread == null || !workerThread.isAlive()) {
            changeFlags(2, 0);
            workerThread = new Worker(23, this);
            workerThread.start();
        }
    }

    /** Sets the bits set of stateFlags and clears the bits clear: the worker and the screen change them at once. */
    private static synchronized void changeFlags(int set, int clear) {
        // clear is applied before set, so a bit named in both ends up set: flags 0b011 with set 4
        // and clear 2 give 0b101.
        stateFlags = (byte) (stateFlags & ~clear | set);
    }

    /**
     * After 300000 ms (five minutes) without photo activity the poll stops. While the save page is
     * active nothing is queued; otherwise a list query is queued if the queue is empty.
     * Exceptions, such as having no active window, are ignored.
     */
    public void checkIdle() {
        try {
            if (System.currentTimeMillis() - lastActivityTime >= 300000L) {
                stopPolling();
                return;
            }
            if ("ext:dwsave".equals(screen.activeWindow().getDocument().url))
                return;

            queueIfIdle();

        } catch (Exception e) {
        }
    }

    public void showCloudDownloads() {
        showMode(3);
    }

    /**
     * Throws any Throwable without declaring it: the cast to the type parameter is erased at run
     * time, so checked exceptions pass through unchanged. copyStream uses it so IOExceptions leave
     * without a throws clause, and the return type lets the caller write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
