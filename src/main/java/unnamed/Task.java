package unnamed;

import java.util.TimerTask;

/** a timer task that runs one job on its target */
public final class Task extends TimerTask {

    private final int job;
    private final Object target;

    public Task(int job, Object target) {
        this.job = job;
        this.target = target;
    }

    public final void run() {
        switch (job) {
        case 3: // auto-save check of the download manager
            ((DownloadScreen) target).checkIdle();
            break;
        default:
            break;
        }
    }
}
