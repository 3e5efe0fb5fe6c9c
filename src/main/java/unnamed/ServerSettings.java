package unnamed;

/** Switches delivered by the server; the defaults hold until a server sets them. */
public final class ServerSettings {

    public static int serviceMode = 0;                          // 1 = share service on (PushService; kept with the settings)
    public static String[] safeServerUrls = {"", "", ""};      // [2] is tested by StringUtil.isSafeServer
}
