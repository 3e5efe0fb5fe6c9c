package unnamed;

/** cache limits, and (as ScreenWindow.loadConfig) a window's cancellable page load */
public final class CacheConfig {

    /** failed attempts, cleared when the settings are reset */
    public static int retryCount = 0;

    /** page cache limits in bytes and items (DeviceProfile raises them on larger devices) */
    public static int maxCacheSize = 40 << 10;
    public static int maxCacheItems = 40;

    /** the window's latest page load */
    final PageLoader loader;

    CacheConfig(PageLoader loader) {
        this.loader = loader;
    }

    /** True while the page loads (until its images are in). */
    public final boolean isLoading() {
        return loader.active && loader.phase != 0;
    }

    /** Stops the load (hard or not: a load has nothing to keep). */
    public final void cancel(boolean hard) {
        loader.cancel();
    }

    /** Online: loads the page again (a start-up screen follows the new load); offline: the window keeps its page and a start-up screen ends. */
    public final void open(boolean online) {
        if (online) {
            Screen.getScreen().start(loader.window, loader.request, null, loader.replace, loader.startUp);
        } else if (loader.startUp != null) {
            loader.startUp.canAct = false;
            loader.startUp.setState(99);
        }
    }
}
