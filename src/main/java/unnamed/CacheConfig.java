package unnamed;

/** cache limits, and a window's cancellable page load */
public final class CacheConfig {

    /** failed attempts, cleared when the settings are reset */
    public static int retryCount = 0;

    /** page cache limits in bytes and items (DeviceProfile raises them on larger devices) */
    public static int maxCacheSize = 40 << 10;
    public static int maxCacheItems = 40;

    public final boolean isLoading() {
        // step 3: true while the window's page load is running
        return false;
    }

    public final void cancel(boolean hard) {
        // step 3: stop the window's page load
    }

    public final void open(boolean online) {
        // step 3: start the window's page load again
    }
}
