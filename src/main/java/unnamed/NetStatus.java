package unnamed;

/**
 * The two questions NavCache asks. isConnected's name comes from its caller; it is not backed by a real network state,
 * which nothing in the project records.
 */
public final class NetStatus {

    /** Chooses the wording of the one-time tip on opening a collected cell: false gives tip 158. */
    public static boolean isConnected() {
        // Constant, so NavCache always takes the tip 158 wording.
        return false;
    }

    /** True when the navigation-cell frame image (icon 46) is there to draw; else NavCache draws a plain frame. */
    public static boolean hasCellFrame() {
        // Looked up on each call; the result is not kept.
        return SettingsStore.getIcon(46) != null;
    }
}
