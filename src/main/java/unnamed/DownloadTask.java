package unnamed;

/**
 * One task of the download manager: a download (kind 0) or a cloud ("photo") item (kind 1).
 * A cloud item keeps its protocol data in payload = {int[2], byte[4], String, String}:
 * int[0] expiry time, int[1] retries; byte[0] command, byte[1] photo state, byte[2] "also delete the file",
 * byte[3] flags; [2] a server string; [3] the photo id. A running download keeps its PageLoader in payload.
 */
public final class DownloadTask {

    public String url;
    public String referer;
    public String cookie;
    public String title;
    public String fileName;
    public String directory;
    public String postContentType;
    public byte[] postData;
    public int id;
    public byte flags;          // 1 resumable, 2 link download, 4 source was a FileItem, 8 POST
    public byte state;          // downloads: -1 queued, 0 running, 1 paused, 2 finished, 3 failed; cloud: 4-12
    public byte kind;           // 0 download, 1 cloud item
    public int downloaded;
    public int total;           // <= 0 = unknown
    public int speed;           // bytes per ms
    public int remaining;       // seconds
    public long sessionBytes;
    public long startTime;
    public Object payload;
    public FileConnection file; // open target file

    /** A download; it starts queued. */
    public DownloadTask(byte kind) {
        this.kind = kind;
        // Only this constructor sets a kind. The cloud constructor leaves kind 0 and state 0 for
        // the caller to set.
        this.state = -1;
    }

    /** A cloud item or a queued cloud command. */
    public DownloadTask() {
        // Index layout: [0] int[2] {expiry, retries}, [1] byte[4] {command, photo state, delete
        // file, flags}, [2] server string, [3] photo id.
        this.payload = new Object[] {new int[2], new byte[4], null, null};
    }

    public int getCommand() {
        // These accessors need the Object[4] made by the no-argument constructor. With a
        // PageLoader in payload, the casts throw ClassCastException.
        return ((byte[]) ((Object[]) this.payload)[1])[0];
    }

    public byte getPhotoState() {
        return ((byte[]) ((Object[]) this.payload)[1])[1];
    }

    public void setPhotoState(byte s) {
        ((byte[]) ((Object[]) this.payload)[1])[1] = s;
    }

    public int getFlags() {
        return ((byte[]) ((Object[]) this.payload)[1])[3];
    }

    public String getPhotoId() {
        return (String) ((Object[]) this.payload)[3];
    }

    public void setPhotoId(int id) {
        ((Object[]) this.payload)[3] = String.valueOf(id);
    }

    public int getRetries() {
        return ((int[]) ((Object[]) this.payload)[0])[1];
    }

    public void setRetries(int n) {
        ((int[]) ((Object[]) this.payload)[0])[1] = n;
    }
}
