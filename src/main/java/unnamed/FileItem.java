package unnamed;

/** Marks a download source that is a local file (DownloadScreen tests `instanceof FileItem`). */
public final class FileItem {
}
