package unnamed;

import java.util.Vector;

/** a background thread that processes queued render jobs */
final class RenderWorker extends Thread {

    /**
     * Screen whose refresh is called as rendering progresses.
     */
    private final Screen owner;
    /**
     * Each queued job is an Object[] of length 5: the document, the layout node, a cache key, an
     * int[] with x at index 0 and y at index 1, and a colour array; any other element is skipped.
     */
    Vector jobs;
    /**
     * Monitor the worker waits on while the queue is empty; the size is checked again under it
     * before waiting.
     */
    Object wakeLock;

    RenderWorker(Screen screen) {
        owner = screen;
        this.jobs = new Vector();
        this.wakeLock = new Object();
    }

    /**
     * Loops forever and swallows every Throwable, so one failing job never ends the thread.
     */
    public final void run() {
        do {
            try {
                if (jobs == null || jobs.size() == 0) {
                    try {
                        synchronized (wakeLock) {
                            if (jobs.size() == 0) wakeLock.wait();
                        }
                    } catch (java.lang.InterruptedException e) {
                    }
                }
                // When option bit 262144 is set, event 1 is dispatched for the first queued job's
                // document before any rendering.
                if (Screen.hasOption(262144)) {
                    try {
                        Screen.dispatchEvent(1, (Document)((Object[])jobs.elementAt(0))[0]);
                    } catch (Throwable e) {
                    }
                }
                // Start of the current refresh window, used to throttle refresh calls.
                long t = System.currentTimeMillis();
                // The clip values keep those of the previous job if the size calculation below
                // throws.
                short clipX = -1;
                int clipY = -1, clipW = -1, clipH = -1;
                int i = 0;
                for (; i < this.jobs.size(); i++) {
                    Object[] thisJob;
                    try {
                        if ((thisJob = (Object[])this.jobs.elementAt(i)) == null || thisJob.length != 5) {
                            continue;
                        }
                        Document doc = (Document)thisJob[0];
                        LayoutNode layoutNode = (LayoutNode)thisJob[1];
                        int sx = ((int[])thisJob[3])[0];
                        int screenY = ((int[])thisJob[3])[1];
                        int[] colors = (int[])thisJob[4];
                        // Documents with close flag bit 1 set are skipped but still count as
                        // handled.
                        if (StringUtil.hasBit(doc.closeFlags, 1)) {
                            continue;
                        }
                        boolean overview;
                        try {
                            if (overview = doc.isOverview()) {
                                clipX = doc.areaX;
                                clipY = doc.viewOrigin;
                                clipW = doc.toScaledLength(doc.width);
                                clipH = doc.toUnits(doc.height);
                            } else {
                                clipX = doc.left;
                                clipY = doc.top;
                                clipW = (int)doc.width;
                                clipH = (int)doc.height;
                            }
                        } catch (Exception e) {
                        }
                        // An image is built only when the region matches and its key is not cached
                        // yet, so jobs with the same key build once.
                        if (doc.matchesRegion(layoutNode, sx, clipX, clipY, clipW, clipH, 0)
                                && Screen.getCached(thisJob[2]) == null) {
                            Screen.putCached(thisJob[2], Screen.buildImage(doc, screenY, colors));
                        }
                        // Refreshes at most every 300 ms, plus once after the last job; for
                        // example, jobs done at 100, 250 and 320 ms give a refresh only at 320,
                        // which restarts the window.
                        if (System.currentTimeMillis() - t >= 300) {
                            doc.changeCount++;
                            owner.refresh();
                            t = System.currentTimeMillis();
                        } else if (i == this.jobs.size() - 1) {
                            doc.changeCount++;
                            owner.refresh();
                        }
                    } catch (Throwable e) {
                    }
                }
                synchronized (wakeLock) {  // the jobs looked at; one queued since the loop's last look waits for the next round
                    // Removes exactly as many jobs from the front as the loop visited.
                    while (i-- > 0) {
                        this.jobs.removeElementAt(0);
                    }
                }
            } catch (Throwable e) {
            }
        } while (true);
    }

}
