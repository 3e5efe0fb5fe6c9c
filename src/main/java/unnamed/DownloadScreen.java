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

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class DownloadScreen extends NodeBase implements CommandListener {

    public static Vector tasks = new Vector();

    private Vector uploadParts = new Vector();
    private Document session = null;
    private PageLoader transferThread = null;

    private byte uploadPending = 0;
    private byte[] boundaryBytes = null;

    public static int chunkSize = 1000;

    private Menu[] menus = null;

    private Object renameArgs = null;

    // expanded section: 0 none, 1 active downloads, 2 finished downloads, 3 photo uploads
    private static byte mode = 1;

    private byte previousMode = 0;

    private static short finishedDownloads = 0;

    private final Command confirmDeleteCommand = new Command(Strings.get(29), Command.OK, 1);

    private final Command confirmDeleteAllCommand = new Command(Strings.get(29), Command.OK, 1);

    private final Command renameCommand = new Command(Strings.get(29), Command.OK, 1);

    public byte bufferMode = 0;

    private static String sessionNumber = null;
    private static String uploadUrl = null;
    private static String serverAddress = null;
    private static int nextId = 0;

    public static String downloadFolder = "/";
    public static String savedPagesFolder = "/";

    private Vector commandQueue;
    private Vector recentTasks;
    private static Vector photoItems;
    // bit 1: photo session valid, bit 2: worker running, bit 4: request in flight
    private static byte stateFlags;
    private String signInUrl;
    private String sessionToken;
    private String syncToken;
    private int syncVersion;
    private String postLabel;
    private String postUrl;
    private Thread workerThread;
    private Timer pollTimer;
    private long lastActivityTime;

    public DownloadScreen(Screen parent, Document session) {
        super(parent, null);
        document.extensions();
        if (PageLoader.uploadConfig != null && PageLoader.uploadConfig.length() != 0) {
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

    public void uploadAll(PageLoader pageLoader, Document session) {
        transferThread = pageLoader;
        if (!transferThread.isRunning())
            return;

        int uploadCount = uploadParts.size();
        boundaryBytes = createBoundary();

        for (int partIndex = 0; partIndex < uploadCount
                && transferThread.isRunning(); partIndex++) {

            String uploadKey = ((String[]) uploadParts.elementAt(partIndex))[0];

            String filePath = ((String[]) uploadParts.elementAt(partIndex))[1];
            if (filePath == null)
                continue;

            FileConnection fconn = null;
            InputStream is = null;
            ByteArrayInputStream bais = null;
            byte[] fileBytes = null;
            String tempPath = filePath;
            int uploaded = 0;
            int sequence = 0;
            int fileSize = 0;
            boolean needHeader = true;
            long startTime = 0L;
            boolean photoFile = filePath.startsWith("photo://UC_Photo_");

            StringBuffer sb = new StringBuffer(Strings.get(99));

            try {
                while (uploaded != 1 && transferThread.isRunning()) {
                    int chunkBudget = (chunkSize - boundaryBytes.length);
                    byte[] fileChunk = null;
                    try {

                        if (photoFile) {
                            if (is == null) {
                                tempPath = filePath.substring(8);
                                if (session != null && session.deferredNodes != null) {
                                    int photoId = Integer.parseInt(filePath.substring(
                                            "photo://UC_Photo_".length(), filePath
                                                    .indexOf(".png")));
                                    fileBytes = (byte[]) session.deferredNodes.elementAt(photoId);
                                }

                                if (fileBytes != null) {
                                    bais = new ByteArrayInputStream(fileBytes);
                                    is = new DataInputStream(bais);
                                }

                            }
                        } else {
                            if (fconn == null)
                                fconn = FileConnection.open(tempPath, 3);
                            if (is == null) {
                                is = fconn.openInput();
                            }
                        }

                        if (needHeader) {
                            String charUtf8 = tempPath.substring(tempPath
                                    .lastIndexOf('/') + 1,
                                    tempPath.length());

                            // part header: a "filename" field prefixed by its length
                            ByteArrayOutputStream fieldBytes = new ByteArrayOutputStream();
                            DataOutputStream fieldOut = new DataOutputStream(fieldBytes);
                            fieldOut.writeByte(1);
                            fieldOut.writeUTF("filename");
                            fieldOut.writeUTF(charUtf8);
                            byte[] field = fieldBytes.toByteArray();
                            fieldOut.close();
                            fieldBytes.close();

                            ByteArrayOutputStream headBytes = new ByteArrayOutputStream();
                            DataOutputStream headOut = new DataOutputStream(headBytes);
                            headOut.writeShort(field.length + 2);
                            headOut.write(field);
                            byte[] sendData = headBytes.toByteArray();
                            headOut.close();
                            headBytes.close();

                            chunkBudget = chunkBudget - sendData.length;
                            chunkBudget = chunkBudget - boundaryBytes.length;
                            byte[] arr = StringUtil.concat(boundaryBytes, sendData);

                            needHeader = false;

                            fileChunk = arr;
                        }

                        if (!transferThread.isRunning()) {
                            break;
                        }

                        byte[] chunk = readChunk(fileChunk, is, chunkBudget);
                        if (chunk != null) {
                            fileSize += chunk.length - (fileChunk == null ? 0 : fileChunk.length);

                            if (photoFile && (fileBytes != null && fileSize < fileBytes.length)
                                    || fconn != null && fileSize < fconn.getFileSize()) {
                                uploaded = 0;
                            } else {
                                uploaded = 1;
                                chunk = StringUtil.concat(chunk, boundaryBytes);
                            }
                        }

                        boolean lastChunk = uploaded == 1;
                        int currentSequence = sequence++;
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
                        if (System.currentTimeMillis() - startTime > 1000L) {
                            sb.setLength(Strings.get(99).length());
                            if (partCount > 1) {
                                sb.append('[').append(partIndex + 1).append('/').append(
                                        partCount).append("] ");
                            }

                            sb.append(StringUtil.formatSize((long) fileSize)).append('/')
                                    .append(StringUtil.formatSize(photoFile ? fileBytes.length : fconn.getFileSize()));
                            String upload_progress = sb.toString();

                            transferThread.setStatus(upload_progress);
                            startTime = System.currentTimeMillis();
                        }

                    } catch (Exception e) {
                        break;
                    }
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
                if (fconn != null && !fconn.isClosed()) {
                    fconn.close();
                }
            }
        }

        boundaryBytes = null;
        DeviceProfile.runGarbageCollector();
    }

    private final boolean postChunk(String url, byte[] chunk) {
        boolean result = false;
        HttpConnection httpConn = null;
        OutputStream os = null;
        boolean need302 = true;
        boolean had302 = false;

        while (need302 && !result) {
            need302 = false;

            try {
                httpConn = PageLoader.open("http://", serverAddress, url);
                if (httpConn == null)
                    return result;

                httpConn.setRequestMethod(HttpConnection.POST);

                os = httpConn.openOutputStream();
                os.write(chunk);

                if (!transferThread.isRunning())
                    break;

                os.close();

                // a WAP gateway page comes back once: send the chunk again
                String ctype = httpConn.getHeaderField("Content-Type");
                if (ctype != null) {
                    ctype = ctype.toLowerCase();
                    if (!had302
                            && ctype
                                    .indexOf("text/vnd.wap.wml") >= 0) {
                        need302 = true;
                        had302 = true;
                    }
                }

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

    private static byte[] createBoundary() {
        ByteArrayOutputStream buildb = new ByteArrayOutputStream();
        buildb.write(13);
        buildb.write(10);
        try {
            buildb.write("-----Ajzlizbchdz".getBytes());
        } catch (IOException e) {
        }
        buildb.write(13);
        buildb.write(10);

        byte[] boundary = buildb.toByteArray();
        try {
            buildb.close();
        } catch (IOException e) {
        }
        return boundary;
    }

    private static byte[] readChunk(byte[] sendData, InputStream is,
            int chunkBudget) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (sendData != null)
            baos.write(sendData);

        byte[] arr = new byte[1024];
        int currentLength = 0, read_counts = 0;

        if (arr.length > chunkBudget)
            arr = new byte[chunkBudget];

        while (-1 != (read_counts = is.read(arr)) && currentLength < chunkBudget) {
            currentLength += read_counts;
            baos.write(arr, 0, read_counts);

            if (currentLength + arr.length > chunkBudget) {
                arr = new byte[chunkBudget - currentLength];
            }

        }
        return baos.toByteArray();
    }

    public DownloadScreen(Screen parent, ScreenWindow ps) {
        super(parent, ps);
        document.extensions();

        owner = new SoftKey(Strings.get(3), (short) -1);
        prev = new SoftKey(Strings.get(546), (short) -1);

        buildMenus();

        menus = new Menu[3];

        menus[0] = new Menu(10, -122, document);
        menus[1] = new Menu(10, -122, document);
        menus[2] = new Menu(10, -122, document);

        menus[0].addItem(Strings.get(547), (byte) 10, null);
        menus[0].addItem(Strings.get(548), (byte) 11, null);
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

        ps.updateCommands(owner, prev);

        loadItems(tasks);
    }

    public DownloadScreen(Screen parent) {
        super(parent, null);
        document.extensions();
    }

    private static void loadItems(Vector drange) {
        ByteArrayInputStream decodedRank = null;
        DataInputStream decodedStream = null;
        try {

            byte[] decodedStorage = null;
            if ((decodedStorage = SettingsStore.loadDownloads()) != null) {
                decodedRank = new ByteArrayInputStream(decodedStorage);
                decodedStream = new DataInputStream(decodedRank);

                drange.removeAllElements();

                int count = decodedStream.readUnsignedByte();
                nextId = decodedStream.readShort();

                for (int i = 0; i < count; i++) {
                    DownloadTask task = new DownloadTask((byte) 0);
                    task.url = decodedStream.readUTF();
                    task.referer = decodedStream.readUTF();
                    task.cookie = decodedStream.readUTF();
                    task.title = decodedStream.readUTF();
                    task.id = decodedStream.readShort();
                    task.flags = decodedStream.readByte();
                    task.state = decodedStream.readByte();
                    task.fileName = decodedStream.readUTF();
                    task.directory = decodedStream.readUTF();
                    task.downloaded = decodedStream.readInt();
                    task.total = decodedStream.readInt();
                    drange.addElement(task);
                }
                for (int i = 0; i < count; i++) {
                    DownloadTask task = (DownloadTask) drange.elementAt(i);

                    int dataLen = decodedStream.readInt();
                    if (dataLen > 0) {
                        task.postData = null;
                        task.postData = new byte[dataLen];
                        decodedStream.readFully(task.postData);
                        task.postContentType = decodedStream.readUTF();
                    }
                }
            }

        } catch (Exception e) {
        } finally {
            try {
                if (decodedStream != null)
                    decodedStream.close();
                if (decodedRank != null)
                    decodedRank.close();
            } catch (Exception e) {
            }
        }
    }

    final public static void saveItems(Vector eqn, boolean saveImmediate) {
        ByteArrayOutputStream dncmp = null;
        DataOutputStream sndcmp = null;

        try {
            if (eqn != null) {
                dncmp = new ByteArrayOutputStream();
                sndcmp = new DataOutputStream(dncmp);

                // photo items are not persisted
                int reqRefCount = 0;
                for (int i = 0; i < eqn.size(); i++)
                    if (((DownloadTask) eqn.elementAt(i)).kind == 1)
                        reqRefCount++;

                sndcmp.writeByte(eqn.size() - reqRefCount);
                sndcmp.writeShort(nextId);

                for (int i = 0; i < eqn.size(); i++) {
                    DownloadTask task = (DownloadTask) eqn.elementAt(i);
                    if (task.kind == 1) {
                        continue;
                    }
                    sndcmp.writeUTF(StringUtil.nullToEmpty(task.url));
                    sndcmp.writeUTF(StringUtil.nullToEmpty(task.referer));
                    sndcmp.writeUTF(StringUtil.nullToEmpty(task.cookie));
                    sndcmp.writeUTF(StringUtil.nullToEmpty(task.title));
                    sndcmp.writeShort(task.id);
                    sndcmp.writeByte(task.flags);
                    sndcmp.writeByte(task.state > 0 ? task.state : 1);
                    sndcmp.writeUTF(StringUtil.nullToEmpty(task.fileName));
                    sndcmp.writeUTF(StringUtil.nullToEmpty(task.directory));
                    sndcmp.writeInt(task.downloaded);
                    sndcmp.writeInt(task.total);
                }

                for (int i = 0; i < eqn.size(); i++) {
                    DownloadTask task = (DownloadTask) eqn.elementAt(i);

                    if (task.kind == 1) {
                        continue;
                    }
                    int dataLen = (task.postData != null && task.postData.length <= 2048) ? task.postData.length
                            : 0;
                    sndcmp.writeInt(dataLen);
                    if (task.postData != null && task.postData.length > 0
                            && task.postData.length <= 2048) {
                        sndcmp.write(task.postData);
                        sndcmp.writeUTF(StringUtil.nullToEmpty(task.postContentType));
                    }
                }

                SettingsStore.saveDownloads(dncmp.toByteArray(), saveImmediate);
            }

        } catch (Exception e) {
        } finally {
            try {
                sndcmp.close();
                dncmp.close();
            } catch (Exception e) {
            }
        }
    }

    public void open(Document document) {
        buildPage(document, 1);
    }

    public void onKey(int id, int args[]) {
        if (style.popup != null && style.popup.state == 1) {
            style.popup.keyPressed(id);
            return;
        }
        if (style.overlay != null && style.overlay.state == 1) {
            style.overlay.keyPressed(id);
            return;
        }
        switch (id) {
        case -8:
            if (!hasSelectedItem()) {
                document.navigateBack();
                return;
            }
            runCommand((byte) 13);
            return;

        case -7:
            onCommand(style.getRightCommand());
            return;

        case -6:
            onCommand(style.getLeftCommand());
            return;

        case 8:
        case 53: {
            boolean result = false;

            Document document = style.getDocument();
            byte[] sds;
            if ((sds = currentItemBytes()) != null) {
                switch (sds[0]) {
                case 55:
                    reset();
                    result = true;
                    break;
                case 56:
                    byte[] header = (byte[]) resolveItem(currentItemBytes());
                    toggleMode(header[0]);
                    result = true;
                    break;

                case 60: {
                    Object iso = resolveItem(sds);
                    Screen.getScreen().extensions().activate(document, sds, iso);
                }
                    break;
                default:
                    break;
                }

            }
            if (!result) {
                break;
            }
            return;
        }
        case 49:
            reset();
            return;

        case 51:
            document.runCommand((byte) 21);
            return;
        default:
            break;
        }

        style.dispatchAction(id, args);
    }

    private byte[] currentItemBytes() {
        Document document = style.getDocument();
        return Document.getNodeData(document.matchNode,
                document.matchIndex);
    }

    private Object resolveItem(byte[] sds) {
        Document document = style.getDocument();
        int reference = LayoutNode.readField(sds,
                ScreenWindow.indexKey, 0);
        Object iso = document.pendingObjects.elementAt(reference);
        return iso;
    }

    public void reset() {
        DownloadTask currentItem = currentItem();
        if (currentItem != null) {

            Document document = style.getDocument();

            if (currentItem.kind == 1) {
                if (StringUtil.hasBit(stateFlags,
                        1)) {
                    style.showMenu(document, -1, -1, menus[2]);
                }
            } else {
                if (currentItem.state == 2) {
                    style.showMenu(document, -1, -1, menus[1]);
                } else {
                    style.showMenu(document, -1, -1, menus[0]);
                }
            }

            refreshView();
        }
    }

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

    private final void buildPage(Document teatro, int action) {

        try {

            countFinishedDownloads();

            mode = (byte) action;

            teatro.setUrl("ext:dws");

            teatro.enableBit(11);
            teatro.enableBit(9);
            teatro.enableBit(15);
            teatro.stateFlags |= 8;

            teatro.setArea(Screen.contentTop,
                    Screen.screenWidth,
                    Screen.contentHeight);

            teatro.setSize(Screen.screenWidth,
                    Screen.contentHeight);
            teatro.setMinSize(Screen.screenWidth, -1);
            teatro.setMode(1);

            teatro.startRecording();

            LayoutNode listPathNode = teatro.cursor;

            int itemsIndex[] = { -1 };

            int rowWidth = Screen.screenWidth - (teatro.left << 1);
            int switchRowHeight = StringUtil.fontHeight(Screen.fontFace)
                    + (StringUtil.fontHeight(Screen.fontFace) >> 1);

            byte modes[] = { 1, 2, 3 };

            for (int i = 0; i < modes.length; i++) {

                LayoutBlock changeRow = new LayoutBlock();
                changeRow.set(60, 115, (byte) 16);
                teatro.appendScript(changeRow);

                ScreenWindow.addRow(teatro, 56, rowWidth,
                        switchRowHeight, new byte[] { modes[i] });

                if (startOffset == -1 && (action == modes[i] || action == 0 && previousMode == modes[i])
                        && itemsIndex[0] == -1) {
                    itemsIndex[0] = teatro.cursor.childCount - 1;
                }

                if (action == modes[i]) {
                    if (tasks != null) {
                        if (modes[i] == 3 && !StringUtil.hasBit(stateFlags, 1)) {
                            // photo session not valid: show the sign-in link
                            if (StringUtil.hasText(signInUrl)) {
                                LayoutBlock block = new LayoutBlock();
                                block.set(0, SettingsStore.colorTable[403], (byte) 17);
                                teatro.appendScript(block);
                                teatro.appendSeparator();
                                teatro.appendString(Strings.get(601));
                                teatro.beginLink("ext:wo:" + signInUrl, null);
                                teatro.appendString(StringUtil.fill(Strings.get(602), "/", Strings.get(80)));
                                teatro.endLink();
                                teatro.closeCurrent();
                            }
                        } else {
                            int listItemCount = tasks.size();
                            int lineWidth = Screen.screenWidth - (teatro.left << 1);
                            int count = 0;
                            DownloadTask task;

                            for (int j = 0; j < listItemCount; j++) {
                                task = (DownloadTask) tasks.elementAt(j);
                                if (task != null) {

                                    if ((task.kind == 0
                                            && ((modes[i] == 1 && task.state != 2)
                                                    || (modes[i] == 2 && task.state == 2)))
                                            || (task.kind == 1 && modes[i] == 3)) {

                                        int wcs;
                                        if (task.state == 2)
                                            wcs = (StringUtil.fontHeight(Screen.fontFace) * 3 + 1) / 2;
                                        else
                                            wcs = (StringUtil.fontHeight(Screen.fontFace) << 1) + 4;

                                        teatro.addTextOp("vertical-align:middle; border-bottom: 1px solid #"
                                                + Integer.toHexString(SettingsStore.colorTable[215]));
                                        ScreenWindow.addRow(teatro, 55, lineWidth,
                                                wcs, new int[] { task.id });
                                        ++count;
                                    }

                                    if (startOffset != -1 && startOffset == teatro.cursor.childCount - 1) {
                                        itemsIndex[0] = startOffset;
                                        startOffset = -1;
                                    }
                                }
                            }

                            if (startOffset != -1 && itemsIndex[0] == -1 && count > 0) {
                                itemsIndex[0] = teatro.cursor.childCount - 1;
                            }

                            if (modes[i] == 3 && StringUtil.hasText(postUrl) && StringUtil.hasText(postLabel)) {

                                teatro.appendLineBreak();
                                teatro.beginLink("ext:wo:" + postUrl, null);
                                teatro.appendString(postLabel);
                                teatro.endLink();

                            }
                        }
                    }
                }
            }

            if (itemsIndex[0] == -1 || itemsIndex[0] >= teatro.cursor.childCount
                    || !Document.isKindC(Document.getNodeData(teatro.cursor, itemsIndex[0])[0])) {
                itemsIndex[0] = 0;
            }

            startOffset = -1;

            document.extensions().decorate(teatro, "lp_download", document);

            teatro.stopRecording();

            teatro.setTitle(Strings.get(374));

            teatro.controller.setFocus(listPathNode, itemsIndex[0], 0);

        } catch (Exception ex) {
        }
    }

    public static final void paintItem(Painter g, Document teatro,
            byte[] tmp, Object obj) {

        switch (tmp[0]) {
        case 55: {
            g.saveState();

            try {
                int x = LayoutNode.unpackHigh12(tmp, 1);
                int y = LayoutNode.unpackLow20(tmp, 1);
                int w = LayoutNode.unpackHigh12(tmp, 5);
                int h = LayoutNode.unpackLow20(tmp, 5) - 1;
                int textY = y + 2;

                int hFirst = h - 4;
                int hSecond = hFirst >> 1;

                DownloadTask task = findTask(((int[]) obj)[0]);
                if (task != null) {
                    int[] ca = SettingsStore.colorTable;

                    boolean isComplete = task.state == 2;

                    String icon = null;
                    String info1 = null;
                    String info3 = null;
                    String name = null;

                    // status text
                    if (task.kind == 0) {
                        switch (task.state) {
                        case -1:
                            icon = Strings.get(551);
                            break;
                        case 0:
                            icon = task.speed + "K/S";
                            break;
                        case 1:
                            icon = Strings.get(153);
                            break;
                        case 2:
                            icon = StringUtil.formatSize((long) task.total);
                            break;
                        default:
                            icon = Strings.get(107);
                            break;
                        }
                    } else if (task.kind == 1) {
                        switch (task.state) {
                        case 4:
                            icon = Strings.get(582);
                            break;
                        case 5:
                            icon = Strings.get(583) + "...";
                            break;
                        case 6:
                            icon = Strings.get(584) + "...";
                            break;
                        case 7:
                            icon = Strings.get(585);
                            break;
                        case 8:
                            icon = Strings.get(586) + "...";
                            break;
                        case 10:
                            icon = Strings.get(588) + "...";
                            break;
                        case 11:
                            icon = Strings.get(589) + "...";
                            break;
                        case 12:
                            icon = Strings.get(590) + "...";
                            break;
                        default:
                            icon = Strings.get(587);
                            break;
                        }
                    }

                    // size text
                    if (task.kind == 0) {
                        if (!isComplete)
                            info1 = StringUtil.formatSize((long) task.downloaded)
                                    + (task.total > 0 ? "/" : "")
                                    + (task.total > 0 ? StringUtil.formatSize((long) task.total) : "")
                                    + ' ';
                    } else if (task.kind == 1) {
                        String size;
                        if (task.total <= 0) {
                            size = Strings.get(604);
                        } else {
                            size = StringUtil.formatSize((long) task.total);
                        }
                        info1 = size + " ";
                    }

                    // remaining time text
                    int rtcursec = task.remaining;
                    if (task.kind == 0) {
                        if (task.state == 0 && Screen.screenWidth >= 240 && task.total > 0) {

                            info3 = new StringBuffer().append(
                                    rtcursec / 3600).append(':').append(
                                    (rtcursec / 60) % 60).append(':').append(
                                    (rtcursec % 3600) % 60).toString();

                        }
                    } else if (task.kind == 1) {
                        if (task.state == 6) {
                            if (rtcursec == 0) {
                                info3 = Strings.get(604) + " ";
                            } else {
                                int time[] = StringUtil.splitDuration(rtcursec);

                                if (time[0] == -1) {
                                    info3 = StringUtil.fill(Strings.get(592), "99",
                                            Strings.get(595));
                                } else if (time[0] > 99) {
                                    info3 = StringUtil.fill(Strings.get(592),
                                            String.valueOf(time[0]), Strings.get(595));
                                } else if (time[1] > 0 && time[1] <= 59) {
                                    info3 = StringUtil.fill(Strings.get(593),
                                            String.valueOf(time[1]), Strings.get(595));
                                } else if (time[2] > 0 && time[2] <= 59) {
                                    info3 = StringUtil.fill(Strings.get(593),
                                            String.valueOf(time[2]), Strings.get(596));
                                } else if (time[3] >= 0 && time[3] <= 59) {
                                    info3 = StringUtil.fill(Strings.get(593),
                                            String.valueOf(time[3]), Strings.get(597));
                                }
                            }
                        } else if (task.state == 4) {
                            if (task.getPhotoState() == 0) {
                                info3 = Strings.get(591) + " ";
                            } else if (task.getPhotoState() == 1) {
                                int time[] = StringUtil
                                        .splitDuration(((int[]) ((Object[]) task.payload)[0])[0]);

                                info3 = time[0] > 0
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

                    long pointer = 0L;

                    if (!isComplete && task.total > 0) {
                        int leftTmp = (task.downloaded >> 2);
                        int rightTmp = (task.total >> 2);
                        if (rightTmp == 0)
                            rightTmp = 1;
                        pointer = (long) w * leftTmp / rightTmp;
                    }

                    int bgColor = ca[213];

                    if (!isComplete) {
                        g.setColor(ca[217]);
                        g.fillRect(x, y, (int) pointer, h);
                    }

                    g.setColor(bgColor);
                    g.fillRect(x + (int) pointer, y, w - (int) pointer, h);

                    int iconImage = task.state + 1;
                    if (task.kind == 1)
                        iconImage = task.getPhotoState() == 0 ? 65 : 66;
                    Image image = SettingsStore.getIcon(iconImage);

                    if (image != null) {
                        int picwidth = image.getWidth() + 2;
                        g.drawImage(image, x + 2,
                                image.getHeight() > h ? y : y
                                        + ((h - image.getHeight()) >> 1), 20);
                        x += picwidth;
                        w -= picwidth;
                    }

                    int statusWidth = StringUtil.stringWidth(StringUtil.fontIndex(g.getFont()), icon);
                    statusWidth += 12;

                    int folderColor = ca[219];

                    if (task.kind == 1) {
                        switch (task.state) {
                        case 4:
                            folderColor = ca[399];
                            break;
                        case 6:
                            folderColor = ca[398];
                            break;
                        case 9:
                            folderColor = ca[401];
                            break;
                        case 10:
                        case 11:
                        case 12:
                            folderColor = ca[400];
                            break;
                        default:
                            break;
                        }
                    }

                    g.setColor(folderColor);

                    g.drawTextAligned(icon, x, textY, w - 12,
                            isComplete ? hFirst : hSecond, 3, 2);

                    g.setColor(ca[219]);

                    if (name != null) {
                        int nameWidth = w - statusWidth - 4;
                        String suffix = "";
                        if (name.length() > 5) {
                            suffix = StringUtil.concat("...", name.substring(name.length() - 5));
                        }
                        g.drawTextWithSuffix(name, x + 4, textY, nameWidth,
                                isComplete ? hFirst : hSecond, 1, 2, suffix, true, 0);
                    }

                    if (!isComplete) {
                        g.drawTextAligned(info1, x + 4, y, w - 4, h, 1, 3);

                        if (StringUtil.hasText(info3)) {
                            int dStartInfo1 = StringUtil.stringWidth(StringUtil.fontIndex(g.getFont()), info1);
                            g.drawTextAligned(info3, x + 4 + dStartInfo1 + 4, textY,
                                    w - dStartInfo1 - 11, hFirst, 3, 3);
                        }
                    }

                }

            } catch (Exception ex) {
                return;
            } finally {
                g.restoreState();
            }
            return;
        }

        case 56:
            paintHeader(g, tmp, obj);
            return;

        case 60:
            Screen.getScreen().extensions().paint(g, teatro, tmp, obj);
            break;

        default:
            break;
        }
    }

    private final static void paintHeader(Painter g, byte[] tmp, Object obj) {

        g.saveState();
        try {
            int x = LayoutNode.unpackHigh12(tmp, 1);
            int y = LayoutNode.unpackLow20(tmp, 1);
            int w = LayoutNode.unpackHigh12(tmp, 5);
            int h = LayoutNode.unpackLow20(tmp, 5);

            byte headerMode = ((byte[]) obj)[0];

            int[] ca = SettingsStore.colorTable;

            g.setColor(ca[197]);
            g.drawLine(x, y, x + w - 1, y);
            g.fillBands(ca, x, y + 1, w, h - 3, true, 198, 4);

            g.setColor(ca[202]);
            g.drawLine(x, y + h - 2, x + w - 1, y + h - 2);
            g.setColor(ca[203]);
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);

            int picIds[] = new int[] { 5, 6, 64 };

            Image picext = SettingsStore.getIcon(picIds[headerMode - 1]);

            int iHeight = picext.getHeight();
            if (iHeight > h)
                iHeight = y;
            else
                iHeight = y + ((h - iHeight) >> 1);

            int iconX = x + 4;

            g.drawImage(picext, iconX, iHeight, 20);

            String wlText[] = new String[] { Strings.get(564),
                    Strings.get(565),
                    Strings.get(581) };
            String title = wlText[headerMode - 1];

            int photoCount = photoItems == null ? 0 : photoItems.size();
            int countsArr[] = new int[] { tasks.size() - finishedDownloads - photoCount, finishedDownloads,
                    photoCount };

            String info = title + "[" + countsArr[headerMode - 1] + "]";

            int textX = iconX + picext.getWidth() + 4;
            g.setColor(ca[196]);
            g.drawTextAligned(info, textX, y, w - (textX - x), h, 1, 2);

            Image btnimage = SettingsStore.getIcon(mode != headerMode ? 36 : 34);

            if (mode == 3 && headerMode == 3 && StringUtil.hasBit(stateFlags, 4)) {
                String rule = Strings.get(603) + "...";
                int width = StringUtil.stringWidth(Screen.fontFace, rule);
                g.setColor(ca[397]);
                g.drawTextAligned(rule, x + w - 8 - btnimage.getWidth() - width, y,
                        width, h, 1, 2);
            }

            g.drawImage(btnimage, x + w - 4, y + (h >> 1), 10);

        } catch (Exception ex) {
            return;
        } finally {
            g.restoreState();
        }
    }

    private static final DownloadTask findTask(int itemid) {

        int CountList = tasks.size();
        for (int i = 0; i < CountList; i++) {
            DownloadTask task = (DownloadTask) tasks.elementAt(i);
            if (task.id == itemid)
                return task;
        }
        return null;
    }

    private void toggleMode(int action) {

        previousMode = mode;

        if (mode == action) {
            mode = 0;
        } else {

            mode = (byte) action;

        }
        scheduleRefresh();

    }

    public void onModeChange(int type) {
        if (type == 2) {
            toggleMode(1);
        }
    }

    public synchronized void onItemFinished(DownloadTask task) {

        try {
            PageLoader.finish(task);

            if (task != null && task.payload != null && StringUtil.hasBit(((PageLoader) task.payload).flags,
                    1)) {
                FileBrowser.deleteFile(task.directory + task.fileName);
            }

            if (task.payload != null) {
                task.payload = null;
            }

            if (task != null && task.total < 0 && task.state == 2 && task.file != null) {
                task.total = (int) task.file.getFileSize();
            }

            if (task.file != null) {
                task.file.close();
                task.file = null;
            }

            if (task.state == 2) {
                if (DeviceProfile.hasContentHandler() && (SettingsStore.openMode == 2
                        || SettingsStore.openMode == 0
                                && (canOpen(task) || FileConnection.extension(task.fileName).equals(".jar")))
                        || !DeviceProfile.hasContentHandler() && canOpen(task)) {
                    document.showDialog((byte) 74, (byte) 2, task);
                } else {
                    document.showMessage(Strings.get(528));
                }
            }
        } catch (Exception e) {

        } finally {
            scheduleDownloads(null);
        }

        if (task.state == 2) {
            document.setAlert(true);
            scheduleRefresh();
        }

    }

    public void showDownloads() {
        showMode(1);
    }

    private final void scheduleRefresh() {
        new Worker(3, this).start();
    }

    public void reloadCurrentMode() {
        Thread.yield();
        saveItems(tasks, false); // the list changed (added, finished, deleted, renamed)
        showMode(mode);
    }

    final synchronized private void showMode(int m) {
        rebuild(m, true);
    }

    private final synchronized void rebuild(int m, boolean bSchedule) {

        Document document = Document.create();

        document.setType((byte) 1);

        if (m == 3 && bSchedule) {
            queueIfIdle();
        }

        if (m != 3) {
            stopPolling();
        }

        buildPage(document, m);

        buildMenus();

        style.renderDocument(document);

        style.restoreDisplay();

    }

    public void onCommand(SoftKey tmp) {

        if (tmp == owner) {
            style.popup.show(style);
            style.restoreDisplay();
            return;
        }
        if (tmp == prev) {
            document.runCommand((byte) 21);
            return;
        }
        style.dispatchCommand(tmp);
    }

    private boolean hasSelectedItem() {

        if (style.getDocument().matchIndex != -1 && currentItem() != null) {
            return true;
        }

        return false;
    }

    public DownloadTask currentItem() {

        if (style.getDocument().matchIndex == -1)
            return null;
        byte[] tmp = currentItemBytes();

        if (!isEnabled())
            return null;

        int index = ((int[]) resolveItem(tmp))[0];
        return findTask(index);
    }

    public void runCommand(byte id) {

        switch (id) {

        case 1: {
            DownloadTask task;
            if ((task = currentItem()) != null) {
                if (task.kind == 0) {
                    DownloadTask item;
                    if ((item = currentItem()) != null) {
                        Form form = new Form(Strings.get(556));
                        if (item.url != null && !item.url.startsWith("ext:")) {
                            form.append(new TextField("URL", item.url,
                                    item.url.length() > 1024 ? item.url.length() : 1024, 0));
                        }
                        if (item.referer != null && !item.referer.startsWith("ext:")) {
                            form.append(new TextField("REF", item.referer,
                                    item.referer.length() > 1024 ? item.referer.length() : 1024, 0));
                        }
                        form.append(new TextField(Strings.get(517), item.directory + item.fileName, 1024, 0));
                        form.append(new TextField(Strings.get(557), StringUtil.formatSize((long) item.total), 1024,
                                0));
                        form.append(new TextField(Strings.get(558), StringUtil.formatSize((long) item.downloaded),
                                1024, 0));
                        form.append(new TextField(Strings.get(560),
                                StringUtil.hasBit(item.flags, 1) ? Strings.get(150) : Strings.get(151), 1024, 0));
                        form.addCommand(document.backCommand);
                        document.display.setCurrent(form);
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
            document.runCommand((byte) 44);
            return;

        case 3: {
            if (hasSelectedItem()) {
                DownloadTask task;
                if ((task = currentItem()) != null && task.state == 2) {
                    String currentName = StringUtil.nullToEmpty(task.fileName);
                    int length = currentName.length();
                    int maxSize = length > 2048 ? length : 2048;
                    TextBox box = new TextBox(StringUtil.nullToEmpty(task.directory), currentName, maxSize, 0);
                    box.addCommand(renameCommand);
                    box.addCommand(document.inputCommand);
                    box.addCommand(document.backCommand);
                    box.setCommandListener(this);
                    document.display.setCurrent(box);
                }
                return;
            }
            break;
        }

        case 4: {
            DownloadTask task = currentItem();
            if (task == null)
                return;
            document.openUrl(Screen.buildUrl("ext:add_dl/",
                    new String[] { task.url, task.referer, task.cookie, task.title, null, null }));
            return;
        }

        case 5:
            lastActivityTime = System.currentTimeMillis();
            enqueueCommand(null, (byte) 4, (byte) 12);
            return;

        case 10: {
            if (hasSelectedItem()) {
                DownloadTask task = currentItem();
                if (task.state != 0 && task.state != -1 || task.payload == null
                        || StringUtil.hasBit(task.flags, 1)
                        || !document.dialogs.ask((byte) -122, (byte) 10, (Object) null)) {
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
            if ("ext:dws".equals(style.getDocument().url) && hasSelectedItem()) {
                DownloadTask task;
                if ((task = currentItem()) != null) {

                    if (task.kind == 1 && task.state != 4) {

                        confirmPhotoDelete(task, false);
                        return;

                    }
                    showConfirm(confirmDeleteCommand);
                }
                return;
            }
            break;
        }

        case 14:
            showConfirm(confirmDeleteAllCommand);
            return;

        case 16:
            document.runCommand((byte) 106);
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
                if ((task = currentItem()) != null && task.state != 0 && task.state != -1) {
                    if (!StringUtil.isEmpty(task.url)) {
                        document.openLink(task.url);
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
            style.navigate(8);
            return;

        case 61:
            toggleMode(2);
            return;

        case 62:
            toggleMode(1);
            return;

        case 63: {
            try {
                DownloadTask task = currentItem();
                String keys[] = { "resource_title", "resource_url",
                        "x_back" };
                String values[] = { task.fileName,
                        Url.encode(task.url), "" };

                Object[] entry = PageController.newRequest(
                        NavTools.urls[3], 1, 0, "UTF-8",
                        null, 0, 0, keys, values,
                        null, null, null);

                Document wooDocument = PageController.sessionForTarget(0);

                document.openDocument((byte) 3, wooDocument, (byte) 4);

                Object[] pair = PageController.newViewContext(
                        document.activeWindow(), 3, wooDocument);

                document.navigate(entry, pair);
                return;
            } catch (Exception e) {
                return;
            }
        }

        case 99: {
            changeFlags(0, 2);
            if (commandQueue != null) {
                synchronized (commandQueue) {
                    commandQueue.notifyAll();
                }
            }
            workerThread = null;
            stopPolling();
            document.navigateBack();
            break;
        }

        default:
            break;
        }
    }

    public void commandAction(Command command, Displayable instance) {

        if (command == document.backCommand) {
            document.display.setCurrent(document);
            document.restoreFocus();
            return;
        }

        if (command == confirmDeleteCommand) {
            List list = (List) instance;

            boolean[] status = new boolean[1];
            list.getSelectedFlags(status);

            document.display.setCurrent(document);
            document.restoreFocus();

            boolean deleteFile = status[0];

            DownloadTask task;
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

            List list = (List) instance;

            boolean[] status = new boolean[1];
            list.getSelectedFlags(status);

            document.display.setCurrent(document);
            document.restoreFocus();
            boolean deleteFile = status[0];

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

            if (StringUtil.isEmpty(newName = ((TextBox) instance).getString())) {
                document.showFailure();
                return;
            }

            document.restoreFocus();
            DownloadTask task = currentItem();
            String orgFullName = task.directory + task.fileName;
            renameArgs = new Object[] { task, newName, orgFullName };
            new Worker(4, this).start();
            document.display.setCurrent(document);
            return;
        }

        document.commandAction(command, instance);
    }

    public void applyRename() {

        DownloadTask task = (DownloadTask) ((Object[]) renameArgs)[0];
        String newName = (String) ((Object[]) renameArgs)[1];
        String orgFullName = (String) ((Object[]) renameArgs)[2];

        if (FileBrowser.renameFile(orgFullName, newName)) {
            task.fileName = newName;
            scheduleRefresh();
            return;
        }
        document.showFailure();
    }

    private void showConfirm(Command command) {

        List cnmd = new List(Strings.get(72),
                Choice.MULTIPLE);
        cnmd.append(Strings.get(553), null);
        cnmd.addCommand(command);
        cnmd.addCommand(document.backCommand);
        cnmd.setCommandListener(this);

        document.display.setCurrent(cnmd);
    }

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

        startOffset = style.getDocument().matchIndex;

        if (task.state == 0)
            restartCurrent();

        tasks.removeElement(task);
        style.getDocument().controller.setFocus(style.getDocument().cursor,
                -1, 2);
    }

    private void retryCurrent() {

        DownloadTask task;

        try {

            if ((task = currentItem()) == null || task.state == 0 || task.state == -1) {
                return;
            }

            int increaser = 0;

            while (increaser++ < 5) {
                if (task != null
                        && (task.state == 1
                                || task.state == 2 || task.state == 3)) {
                    task.downloaded = 0;
                    if (task.state == 2) {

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

    private void toggleTask(DownloadTask task) {
        if (task != null) {
            if (task.state == 0) {

                DownloadTask h_Download = task;
                try {

                    if (h_Download.file != null && !h_Download.file.isClosed()) {
                        h_Download.file.close();
                        h_Download.file = null;
                    }
                    if (h_Download.payload != null) {
                        ((PageLoader) h_Download.payload).cancel();
                    }

                } catch (Exception e) {

                }

            }
            if (task.state == -1) {
                setState(task, (byte) 1);
            }
        }
    }

    private void stopAll() {

        for (int i = 0; i < tasks.size(); i++) {
            DownloadTask task = (DownloadTask) (tasks.elementAt(i));
            toggleTask(task);
        }

        refreshView();
    }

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

    public static void addItem(String param[], String file, Object obj) {

        DownloadTask task = new DownloadTask((byte) 0);
        task.id = ++nextId;

        task.url = StringUtil.nullToEmpty(param[0]);
        task.referer = StringUtil.nullToEmpty(param[1]);
        task.cookie = StringUtil.nullToEmpty(param[2]);
        task.title = StringUtil.nullToEmpty(param[3]);

        task.kind = 0;
        task.fileName = FileConnection.uniqueName(
                file,
                task.title,
                true,
                false, task);
        if (task.file == null)
            task.file = FileConnection.open(
                    (StringUtil.nullToEmpty(file) + task.fileName),
                    3);
        if (task.file == null) { // the folder cannot be written: listed as failed
            task.state = 3;
        } else {
        if (!task.file.exists()) {
            task.file.create();
            task.downloaded = 0;
        }
        task.file.close();
        }
        task.file = null;

        task.directory = StringUtil.nullToEmpty(file);

        if (param[4] != null
                && param[4].indexOf(":lnk") != -1) {
            task.flags = (byte) StringUtil.setFlag(task.flags, 2);
        }
        if (obj instanceof FileItem)
            task.flags = (byte) StringUtil.setFlag(task.flags, 4);

        if (StringUtil.hasText(param[5])
                && StringUtil.equalsIgnoreCase(param[5], "post")
                && StringUtil.hasText(param[6])) {

            task.flags = (byte) StringUtil.setFlag(task.flags, 8);
            task.postData = StringUtil.toBytes(param[6]);
            String postheader;
            if (StringUtil.hasText(postheader = param[7])) {
                String pos = "content-type:";
                int start, end;
                if ((start = (postheader.toLowerCase()).indexOf(pos)) != -1) {
                    end = (postheader.toLowerCase())
                            .indexOf("\r\n", start);
                    task.postContentType = postheader.substring(
                            start + pos.length(),
                            end > start ? end : postheader.length()).trim();
                }
            }
        }

        tasks.addElement(task);
    }

    public void saveAndResume() {

        saveItems(tasks, true);

        scheduleDownloads(null);

        showMode(1);

    }

    private void startTask(DownloadTask task) {

        if (task.state == 0)
            return;

        if (task.file == null)
            task.file = FileConnection.open(
                    (task.directory + task.fileName),
                    3);
        if (!task.file.exists()) {
            task.file.create();
            task.downloaded = 0;
        }

        PageLoader pageLoad = new PageLoader(document, style, this, task);

        task.payload = pageLoad;
        pageLoad.start();
    }

    public void copyStream(InputStream in, OutputStream out, DownloadTask task,
            PageLoader mainThread) {
        try {
            byte[] rawData = null;

            long mills = 0L;

            bufferMode = (byte) -bufferMode;

            long lastTime = System.currentTimeMillis();

            int counter = 0;

            long now = 0L;

            boolean noUpdate = true;

            while (true) {
                // pick the buffer size from the measured throughput
                if (bufferMode <= 0 || rawData == null) {
                    try {
                        if (bufferMode != -2 && bufferMode != 0) {
                            if (bufferMode == -3) {
                                rawData = new byte[128 * 1024];
                                bufferMode = (byte) -bufferMode;
                            }
                        } else {
                            rawData = new byte[64 * 1024];
                            bufferMode = (byte) -bufferMode;
                        }

                    } catch (Throwable e) {
                    }

                    if (rawData == null || bufferMode == -1) {
                        rawData = new byte[4096];
                        bufferMode = 1;
                    }
                    mills = System.currentTimeMillis();
                }

                int length;
                if ((length = in.read(rawData)) == -1 || !mainThread.isRunning())
                    break;

                if (bufferMode == 0) {
                    mills = Math.max(System.currentTimeMillis() - mills, 1L);

                    int u_s = (int) (length / mills);

                    if (u_s < 33)
                        bufferMode = -1;
                    else if (u_s < 65)
                        bufferMode = -2;
                    else
                        bufferMode = -3;
                }

                out.write(rawData, 0, length);

                task.downloaded += length;

                task.sessionBytes += length;

                counter += length;

                long dt;

                if ((dt = (now = System.currentTimeMillis()) - lastTime) > 300L) {

                    task.speed = (counter / (int) dt);

                    lastTime += dt;

                    counter = 0;

                    if (task.total > 0 && task.downloaded > 0 && task.speed > 0)
                        task.remaining = ((task.total - task.downloaded) / (task.speed * 1000));

                    int full_s = ((int) (task.sessionBytes / Math.max(1L, now - task.startTime)));

                    if (task.speed < full_s || task.speed > (full_s + ((rawData.length << 1) >> 10))) {
                        task.speed = full_s;
                    }

                    refreshView();

                    noUpdate = false;
                }
            }
            if (noUpdate) {
                task.speed = ((int) (task.sessionBytes / Math.max(1L, now - task.startTime)));
                refreshView();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    public void refreshView() {
        if (document.modalDepth == 0 && style != null && style.getDocument() != null) {
            style.getDocument().changeCount++;
            style.restoreDisplay();
            style.repaint();
        }
    }

    private final void buildMenus() {
        if (menu == null) {
            menu = new Menu(10, -122, document);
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
            Node debugmenuh = menu.addItem(Strings.get(374), (byte) 0, null);
            menu.addItem(Strings.get(547), (byte) 10, debugmenuh);
            menu.addItem(Strings.get(548), (byte) 11, debugmenuh);
            Node debugmenue = menu.addItem(Strings.get(549), (byte) 0, debugmenuh);
            menu.addItem(Strings.get(568), (byte) 32, debugmenue);
            menu.addItem(Strings.get(266), (byte) 33, debugmenue);
            menu.addItem(Strings.get(563), (byte) 16, debugmenuh);
            menu.addItem(Strings.get(566), (byte) 17, debugmenuh);
            menu.addItem(Strings.get(567), (byte) 18, debugmenuh);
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
            Node debugmenu = menu.addItem(Strings.get(549), (byte) 0, null);
            menu.addItem(Strings.get(568), (byte) 32, debugmenu);
            menu.addItem(Strings.get(266), (byte) 33, debugmenu);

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

    static public long parseFileSize(String tmp) {

        if (tmp == null)
            return 0L;

        long result = -1L;

        try {

            int begin = tmp.indexOf('/');

            if (begin != -1 && begin != tmp.length() - 1) {
                result = Long.parseLong(tmp.substring(begin + 1,
                        tmp.length()));
            }

        } catch (Exception e) {
        }

        return result;

    }

    static public String parseFilename(String tmp) {
        if (StringUtil.isEmpty(tmp))
            return "";
        String result = null;

        String lower;
        int index;
        if ((lower = tmp.toLowerCase()).indexOf("attachment") != -1
                && (index = lower.indexOf("filename=")) != -1) {
            StringBuffer fileName = new StringBuffer((tmp.substring(
                    index + 9, tmp.length())).trim());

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

    static public void renameItem(DownloadTask task, String sourceFileName) {

        if (task != null && !task.fileName.equals(sourceFileName)) {
            int countn = 0;
            while (++countn <= 2) {
                try {
                    String newName;
                    if ((newName = FileConnection.uniqueName(task.directory,
                            sourceFileName, false, true, null)).startsWith("unknow_file_")) {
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

    static public boolean hasActiveTasks() {
        for (int i = 0; i < tasks.size(); i++) {
            if (((DownloadTask) tasks.elementAt(i)).state == 0)
                return true;
        }
        return false;
    }

    public String uploadPart(String tmp) {

        if (tmp != null && tmp.length() > 0)
            uploadPending = 1;

        String key = Long.toString(System.currentTimeMillis()) + uploadParts.size();
        String temp[] = new String[2];
        temp[0] = key;
        temp[1] = tmp;
        uploadParts.addElement(temp);

        String keyVal = key;
        StringBuffer sb = new StringBuffer(20);
        sb.append("file|upload://");
        sb.append(sessionNumber).append(':');
        sb.append(keyVal).append(':');
        sb.append('0');
        return sb.toString();
    }

    public void saveFile(String downloadPath, String resource_title, byte[] png) {

        FileConnection fconn = null;
        OutputStream bw = null;
        try {
            fconn = FileConnection.open(
                    downloadPath + resource_title,
                    3);
            if (!fconn.exists()) {
                fconn.create();
                bw = fconn.openOutput();
                bw.write(png);
                bw.close();
                fconn.close();
                super.document.toast(Strings.get(86));
                super.document.updateStatus();

            } else {
                super.document.toast(Strings.get(521));
            }

        } catch (Exception ex) {

            super.document.reportError();
        } finally {
            StringUtil.closeQuietly(bw);
            if (fconn != null) {
                fconn.close();
            }
        }

    }

    public void saveResponse(String downloadPath, String resource_title, Document document) {
        OutputStream outputStream = null;
        OutputBuffer bufferStream = null;
        FileConnection p = null;
        DataOutputStream stream = null;
        try {
            p = FileConnection.open(
                    downloadPath + resource_title.trim(),
                    3);

            if (!p.exists()) {

                p.create();
                super.document.updateStatus();
                outputStream = p.openOutput();
                bufferStream = new OutputBuffer(outputStream);
                stream = new DataOutputStream(bufferStream);
                document.writeTo(stream);
                bufferStream.commit();

                super.document.toast(Strings.get(544));

            } else
                super.document.toast(Strings.get(521));

        } catch (Exception ex) {

            super.document.reportError();

        } finally {
            try {
                if (stream != null) {
                    stream.close();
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
            if (p != null) {
                p.close();
            }
        }
    }

    public void setState(DownloadTask task, byte status) {

        task.state = status;
        if (status == 2) {
            tasks.removeElement(task);
            tasks.addElement(task);

            // keep at most 50 finished downloads
            short total = countFinishedDownloads();
            if (total > 50) {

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

        int reserveNumber = 2;
        int count = 0;

        int[] executeBuffer = new int[reserveNumber];

        for (int i = 0; i < reserveNumber; i++)
            executeBuffer[i] = -1;

        int availableThreads = 0;

        DownloadTask candidate = null;

        for (int i = 0; i < tasks.size(); i++) {
            candidate = (DownloadTask) tasks.elementAt(i);
            if (candidate.state == 0) {
                ++availableThreads;
            } else if (candidate.state == -1 && (count < reserveNumber)) {
                executeBuffer[count++] = i;
            }

            if (availableThreads >= reserveNumber)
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
            for (int i = 0; i < (reserveNumber - availableThreads); i++) {
                try {
                    if (executeBuffer[i] >= 0
                            && ((candidate = (DownloadTask) tasks
                                    .elementAt(executeBuffer[i])).state == -1)) {

                        startTask((DownloadTask) tasks.elementAt(executeBuffer[i]));

                    }
                } catch (Exception e) {
                    candidate.state = 3;
                }
                candidate = null;
            }
        }
    }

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

    public boolean canOpen(DownloadTask task) {

        if (task == null)
            task = currentItem();

        if (task == null) {
            return false;
        }

        String path = task.fileName;
        return isUctFile(path);
    }

    private static boolean isUctFile(String pathfile) {
        if (pathfile == null) {
            return false;
        }
        String suffix;
        if (StringUtil.hasText(suffix = FileConnection.extension(pathfile)) && suffix.toLowerCase().equals(".uct")) {
            return true;
        }
        return false;
    }

    static public byte[] readFileBytes(String path) {
        byte[] result = null;
        InputStream is = null;
        FileConnection _conn = null;
        try {
            _conn = FileConnection.open(path, 3);
            is = _conn.openInput();

            result = StringUtil.readAll(is, -1, 2048);

        } catch (Exception e) {

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ie) {
                }
            }
            if (_conn != null) {
                _conn.close();
            }
        }
        return result;
    }

    public void openTaskFile(DownloadTask task) {
        if (task == null)
            return;

        String path = task.directory + task.fileName;

        openFile(path, null);

    }

    public void openFile(String path, FileBrowser ipc) {

        if (StringUtil.isEmpty(path))
            return;

        if (isUctFile(path)) {
            int event;
            if (path != null && (event = SettingsStore.saveTheme(readFileBytes(path), path)) >= 0)
                document.themeInstalled(event);
        } else if (FileConnection.extension(path).equals(".uhtml")) {

            if (ipc != null)
                ipc.rememberPath();

            document.openLocal(path);

        } else {

            if (DeviceProfile.hasContentHandler()) {
                if (DeviceProfile.canLaunchChapi())
                    ZUCContentHandler.launchChapi(path);
                else if (DeviceProfile.isS60())
                    ZUCContentHandler.launchS60(path);
            }
        }
    }

    public boolean isEnabled() {
        byte[] bytes;
        if (((bytes = currentItemBytes()) != null && bytes[0] == 55)) {
            return true;
        }
        return false;
    }

    public static boolean hasTaskInSection(int mode) {
        DownloadTask task;
        for (int i = 0; i < tasks.size(); i++) {
            task = (DownloadTask) tasks.elementAt(i);
            if (task != null
                    && ((mode == 1 && task.state != 2)
                    || (mode == 2 && task.state == 2))) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasActiveSession() {
        return StringUtil.hasBit(stateFlags,
                1);
    }

    public void addCloudTask(String shareCode) {

        ensureStarted();
        lastActivityTime = System.currentTimeMillis();

        DownloadTask task = new DownloadTask();

        task.id = ++nextId;

        String tmp = shareCode
                .substring(shareCode
                        .indexOf("ext:dwo_new:")
                        + "ext:dwo_new:"
                                .length());
        String[] datas = StringUtil.split(tmp, "|");
        task.setPhotoId(StringUtil.parseInt(datas[0]));

        task.url = decodeUtf8(datas[1]);

        task.title = datas[2];

        task.total = StringUtil.parseInt(datas[3]);

        task.cookie = decodeUtf8(datas[4]);

        task.referer = decodeUtf8(datas[5]);

        task.kind = 1;

        recentTasks.addElement(task);

        photoItems.addElement(task);
        tasks.insertElementAt(task, 0);

        enqueueCommand(task, (byte) 2, (byte) 8);

    }

    private static String decodeUtf8(String in) {
        try {
            return Url.decode(in,
                    "UTF-8");
        } catch (Exception e) {
        }
        return in;
    }

    private void confirmPhotoDelete(DownloadTask task, boolean fileOnly) {

        lastActivityTime = System.currentTimeMillis();
        if (task == null)
            return;
        ((byte[]) ((Object[]) task.payload)[1])[2] = (byte) (fileOnly ? 1
                : 0);

        enqueueCommand(null, (byte) 3, (byte) 10);
    }

    private void queueIfIdle() {
        ensureStarted();
        if (commandQueue.size() == 0) {
            DownloadTask task = new DownloadTask();
            task.id = ++nextId;
            enqueueCommand(task, (byte) 1, (byte) 5);
        }
    }

    private void enqueueCommand(DownloadTask task, byte param, byte state) {

        if (task == null) {
            task = currentItem();
        }
        if (task == null)
            return;

        ((byte[]) ((Object[]) task.payload)[1])[0] = (byte) param;
        task.state = state;

        synchronized (commandQueue) {
            commandQueue.addElement(task);
            commandQueue.notifyAll();
        }
    }

    // sends queued photo commands in batches of up to ten
    public void workerLoop() {
        while (StringUtil.hasBit(stateFlags, 2)) {
            try {
                int size;
                synchronized (commandQueue) {
                    if (commandQueue.size() == 0) {
                        commandQueue.wait();
                    }
                    size = commandQueue.size();
                }
                if (!StringUtil.hasBit(stateFlags, 2)) {
                    break;
                }
                changeFlags(4, 0);
                byte attempts = 0;
                HttpConnection connection = null;
                OutputStream os = null;
                ResponseStream input = null;
                DataInputStream dis = null;
                int counter = size > 10 ? 10 : size;
                byte[] packet = buildPacket(counter);
                while (attempts < 3) {
                    try {
                        String[] address = Url.splitUrl(NavTools.photoServer);
                        (connection = PageLoader.open("http://", address[0], address[1])).setRequestMethod("POST");
                        connection.setRequestProperty("Accept-Encoding",
                                "gzip;q=1.0,identity;q=0.8");
                        (os = connection.openOutputStream()).write(packet);
                        int responseCode = connection.getResponseCode();
                        String ctype = connection.getHeaderField("Content-Type");
                        if (responseCode != 200
                                || !"application/octet-stream".equals(ctype)) {
                            attempts++;
                            continue;
                        }
                        input = PageLoader.openInput(connection, new int[1]);
                        dis = new DataInputStream(input);
                        parseResponse(dis);
                        break;
                    } catch (Exception e) {
                        attempts++;
                    } finally {
                        StringUtil.closeQuietly(input);
                        StringUtil.closeQuietly((InputStream) dis);
                        StringUtil.closeQuietly(os);
                        StringUtil.closeQuietly(connection);
                    }
                }
                if (attempts >= 3) {
                    for (int i = counter - 1; i >= 0; i--) {
                        DownloadTask task = (DownloadTask) commandQueue.elementAt(i);
                        commandQueue.removeElementAt(i);
                        task.state = 9;
                    }
                    syncToken = null;
                }
                int remaining;
                if ((remaining = commandQueue.size()) > 0) {
                    for (int i = remaining - 1; i >= 0; i--) {
                        if (((DownloadTask) commandQueue.elementAt(i)).getRetries() >= 3) {
                            commandQueue.removeElementAt(i);
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                changeFlags(0, 4);
                if (mode == 3) {
                    Document page;
                    byte[] item;
                    if ((item = (page = style.getDocument()).getCursorBytes()) != null && item[0] != 56) {
                        startOffset = page.matchIndex;
                    }
                    rebuild(3, false);
                }
            }
        }
        syncToken = null;
        sessionToken = null;
        postLabel = null;
        postUrl = null;
        photoItems = null;
        recentTasks = null;
        commandQueue = null;
    }

    private byte[] buildPacket(int counter) {

        try {

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream objId3AddVersion = new DataOutputStream(bo);

            objId3AddVersion.write(StringUtil.toBytes("UCLX"));

            objId3AddVersion.writeByte(1);

            objId3AddVersion.writeByte(1);

            objId3AddVersion.write(new byte[10]);

            byte[] returns = bo.toByteArray();
            StringUtil.closeQuietly(bo);
            StringUtil.closeQuietly(objId3AddVersion);

            bo = new ByteArrayOutputStream();
            objId3AddVersion = new DataOutputStream(bo);

            Node rootPkt = null;

            try {

                DownloadTask task = (DownloadTask) commandQueue.elementAt(0);
                task.setRetries(task.getRetries() + 1);
                Node current = encodeItem(task);
                rootPkt = NavTools.newRoot(current);

                Node next;

                for (int i = 1; i < counter; i++) {
                    task = (DownloadTask) commandQueue.elementAt(i);
                    task.setRetries(task.getRetries() + 1);

                    next = encodeItem(task);
                    current.next = next;
                    current = next;
                }

                PacketCodec.write(objId3AddVersion, rootPkt);
            } catch (IOException e) {
            } finally {

                StringUtil.recycle(rootPkt);
            }

            byte[] ret = StringUtil.encode(bo.toByteArray());
            StringUtil.closeQuietly(bo);
            StringUtil.closeQuietly(objId3AddVersion);

            return StringUtil.concat(returns, ret);

        } catch (Throwable ex) {
            return null;
        }
    }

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

    private void parseResponse(DataInputStream httpStream) {

        ByteArrayOutputStream deCmp = null;
        ByteArrayInputStream bi = null;

        try {
            byte[] header = new byte[4];
            httpStream.read(header);

            if (!new String(header).toUpperCase().equals("UCLX")) {
                return;
            }

            boolean isbcmp = httpStream.readByte() == 1;

            if (httpStream.readByte() != 1) {
                return;
            }
            httpStream.skip(10L);

            if (isbcmp) {
                deCmp = new ByteArrayOutputStream();
                int length;
                while ((length = httpStream.read()) >= 0) {
                    deCmp.write(length);
                }

                byte[] t = deCmp.toByteArray();
                StringUtil.decodeInPlace(t);

                bi = new ByteArrayInputStream(t, 0,
                        t.length - 2);
                httpStream = new DataInputStream(bi);
            }

            Node root = NavTools.newTree();
            PacketCodec.read(httpStream, root);

            Node tmp;
            if ((tmp = PacketCodec.child(root, 0)).type == 0) {
                sessionToken = stringValue(PacketCodec.child(tmp, 1));

                Node current;
                if ((current = PacketCodec.child(tmp, 0)).type == 0
                        || current.type == -1 && StringUtil.isEmpty(sessionToken)) {
                    photoItems.removeAllElements();
                }

                // photo entries
                for (; current != null && current.type == 0; current = current.next) {
                    DownloadTask task = new DownloadTask();
                    task.id = ++nextId;
                    task.kind = 1;

                    Node key;
                    if ((key = PacketCodec.child(current, 0)) != null
                            && key.value != null) {
                        ((Object[]) task.payload)[3] = (String) key.value;

                        Node stateNode = PacketCodec.child(current, 1);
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

                syncToken = stringValue(PacketCodec.child(tmp, 3));

                Node post;
                if ((post = PacketCodec.child(tmp, 2)).type == 0) {
                    postLabel = stringFromBytes(PacketCodec.child(post, 0), postLabel);
                    postUrl = stringFromBytes(PacketCodec.child(post, 1), postUrl);
                } else if (StringUtil.isEmpty(syncToken)) {
                    postLabel = null;
                    postUrl = null;
                }
            }

            // command results
            for (Node key = PacketCodec.child(root, 1); key != null && key.type == 0; key = key.next) {

                int cmdType;
                if ((cmdType = ((Integer) PacketCodec.child(key, 1).value).intValue()) == 2) {
                    removePhotoItems(tasks);
                    photoItems.removeAllElements();
                    changeFlags(0, 1);
                    signInUrl = stringFromBytes(PacketCodec.child(key, 3), signInUrl);
                } else {
                    changeFlags(1, 0);
                }

                String temp = (String) PacketCodec.child(key, 2).value;

                if (cmdType != 1 && cmdType != 3) {
                    removeById(commandQueue, temp);
                } else {
                    DownloadTask task;
                    if ((task = findById(commandQueue, temp)) != null) {
                        if (task.getRetries() >= 2) {
                            removeById(commandQueue, temp);
                        } else {
                            task.setRetries(task.getRetries() + 1);
                        }
                    }
                }

                removeById(recentTasks, temp);

                syncVersion = intValue(PacketCodec.child(key, 4), syncVersion);
            }

            int count;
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

            count = commandQueue.size();
            for (int i = 0; i < count; i++) {
                DownloadTask task = (DownloadTask) commandQueue.elementAt(i);
                DownloadTask listed;
                if (task.getCommand() != 2 && (listed = findByPhotoId(photoItems, task.getPhotoId())) != null) {
                    listed.state = task.state;
                }
            }

            if (StringUtil.hasBit(stateFlags, 1)) {

                removePhotoItems(tasks);

                boolean needsave = false;
                for (int i = 0, st = photoItems.size(); i < st; i++) {
                    DownloadTask task = (DownloadTask) photoItems.elementAt(i);
                    if (task.state != 4 && task.state != 7) {
                        needsave = true;
                    }
                    tasks.addElement(task);
                }

                if (needsave)
                    startPolling(true, true);
                else
                    stopPolling();
            }

        } catch (Exception e) {
        } finally {
            StringUtil.closeQuietly((InputStream) null);
            StringUtil.closeQuietly(bi);
            StringUtil.closeQuietly(deCmp);
        }
    }

    private static void removePhotoItems(Vector pManager) {
        int count = pManager.size();
        if (count > 0) {
            DownloadTask task;
            for (int i = count - 1; i >= 0; i--) {
                task = (DownloadTask) pManager.elementAt(i);

                if (task.kind == 1) {
                    pManager.removeElementAt(i);
                }
            }
        }
    }

    private static String stringFromBytes(Node item, String dft) {
        if (item != null && item.value != null) {
            return StringUtil.bytesToString((byte[]) item.value);
        }
        return dft;
    }

    static private String stringValue(Node item) {
        if (item != null && item.value != null) {
            return (String) item.value;
        }
        return null;
    }

    static private int intValue(Node item, int dft) {
        if (item != null && item.value != null) {
            return ((Integer) item.value).intValue();
        }
        return dft;
    }

    private static DownloadTask findByPhotoId(Vector pManager, String PhotoId) {
        if (StringUtil.isEmpty(PhotoId))
            return null;

        int count = pManager.size();
        DownloadTask task;
        for (int i = 0; i < count; i++) {
            task = (DownloadTask) pManager.elementAt(i);

            if (PhotoId.equals(task.getPhotoId())) {
                return task;
            }
        }

        return null;

    }

    private static DownloadTask findById(Vector pManager, String toFind) {
        if (StringUtil.isEmpty(toFind))
            return null;

        int count = pManager.size();
        DownloadTask task;
        for (int i = 0; i < count; i++) {
            task = (DownloadTask) pManager.elementAt(i);

            if (toFind.equals(String.valueOf(task.id))) {
                return task;

            }
        }

        return null;
    }

    private static boolean removeById(Vector pManager, String index) {
        if (StringUtil.isEmpty(index))
            return false;

        int count = pManager.size();
        DownloadTask task;
        for (int i = 0; i < count; i++) {
            task = (DownloadTask) pManager.elementAt(i);

            if (index.equals(String.valueOf(task.id))) {
                pManager.removeElementAt(i);
                return true;

            }
        }
        return false;
    }

    public void startPolling(boolean delayBarReset, boolean isImmediate) {

        if (mode == 3
                && StringUtil.hasBit(stateFlags, 1)) {

            if (pollTimer == null) {

                if (!delayBarReset) {

                    // only poll while some photo is still in progress
                    boolean invalidBarReset = false;
                    Vector pManager = photoItems;
                    int count = pManager.size();
                    DownloadTask task;
                    for (int i = 0; i < count; i++) {
                        task = (DownloadTask) pManager.elementAt(i);

                        if ((task.state != 4 & task.state != 7)) {
                            invalidBarReset = true;
                            break;
                        }

                    }

                    if (!invalidBarReset) {
                        return;
                    }
                }

                pollTimer = new Timer();

                lastActivityTime = System.currentTimeMillis();
                pollTimer.schedule(new Task(3, this), (isImmediate) ? 20 * 1000 : 0,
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
        stateFlags = (byte) (stateFlags & ~clear | set);
    }

    public void checkIdle() {
        try {
            if (System.currentTimeMillis() - lastActivityTime >= 300000L) {
                stopPolling();
                return;
            }
            if ("ext:dwsave".equals(document.activeWindow().getDocument().url))
                return;

            queueIfIdle();

        } catch (Exception e) {
        }
    }

    public void showCloudDownloads() {
        showMode(3);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
