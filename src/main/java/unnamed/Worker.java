package unnamed;

/** a background thread that runs one job on its target */
public final class Worker extends Thread {

    private final int job;
    private final Object target;

    public Worker(int job, Object target) {
        this.job = job;
        this.target = target;
    }

    /**
     * The job number chooses both the method called and the type target is cast to; a target of
     * another type throws ClassCastException on this thread, and an unlisted number does nothing.
     */
    public final void run() {
        switch (job) {
        case 3: // refresh the download list
            ((DownloadScreen) target).reloadCurrentMode();
            break;
        case 4: // rename a download
            ((DownloadScreen) target).applyRename();
            break;
        case 5: // paste into the current folder
            ((FileBrowser) target).paste();
            break;
        case 6:
            ((FileBrowser) target).commitRename();
            break;
        case 7:
            ((FileBrowser) target).deleteCurrent();
            break;
        case 14:
            ((PhotoCaptureCanvas) target).startCamera();
            break;
        case 15:
            ((PhotoCaptureCanvas) target).takeSnapshot();
            break;
        case 19: // scroll while a selection is dragged
            // This job ignores target and works on the shared TextSelection.
            TextSelection.getInstance().runScrollLoop();
            break;
        case 20: { // {FileBrowser, Document, path}: list a folder
            // Only this job takes an array, in the order FileBrowser, Document, path.
            Object[] args = (Object[]) target;
            ((FileBrowser) args[0]).showDirectory((Document) args[1], (String) args[2]);
            break;
        }
        case 23: // download manager loop
            ((DownloadScreen) target).workerLoop();
            break;
        default:
            break;
        }
    }
}
