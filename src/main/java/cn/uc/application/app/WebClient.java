package cn.uc.application.app;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.BookmarkPage;
import unnamed.DeviceProfile;
import unnamed.NavCache;
import unnamed.NavTools;
import unnamed.Screen;
import unnamed.SettingsStore;
import unnamed.StatusCanvas;
import unnamed.Strings;

/**
 * The MIDlet: loads the string table, settings, theme and stores, creates the main Screen and shows the
 * start-up screen in the mode the start-page setting gives.
 */
public class WebClient extends MIDlet {

    public static WebClient instance;
    public static Screen mainScreen;
    public static Cache cache;
    public static Launcher launcher;

    public Display display;
    /** Set by the start-up screen when it ends. */
    public boolean started;

    /** The persistent cache (record store "G"). */
    public static class Cache {
        /** Frees record-store space: the cache store goes when it holds more than maxBytes. */
        public void trim(int maxBytes) {
            try {
                RecordStore store = SettingsStore.openStore(SettingsStore.storeNames[2]);
                // getSize is the store's size in bytes. Any record-store failure leaves the cache
                // untouched.
                int size = store.getSize();
                SettingsStore.closeStore(store);
                if (size > maxBytes) {
                    SettingsStore.clearStoreG();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Runs the start-up of the main Screen behind the start-up screen. */
    public static class Launcher implements Runnable {
        public StatusCanvas statusScreen;

        public void run() {
            // In mode 0 this runs on its own thread, started at the end of startApp.
            WebClient.mainScreen.initialize();
        }
    }

    protected void startApp() {
        // startApp runs again when the MIDlet resumes after pauseApp, so this check keeps the
        // one-time setup below from running twice.
        if (instance == this) {
            // resume
            if (started) {
                // Until the start-up screen sets started, a resume leaves the display alone and
                // the start-up screen stays current.
                display.setCurrent(mainScreen);
            }
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        DeviceProfile.getInstance();
        Strings.load(getClass().getResourceAsStream("/s.bin"));
        SettingsStore.cleanUnknownStores();
        SettingsStore.reloadSettings();
        // A negative result keeps the stored theme as it is.
        int theme = SettingsStore.resolveTheme(SettingsStore.currentTheme);
        if (theme >= 0) {
            SettingsStore.currentTheme = (byte) theme;
        }
        SettingsStore.setThemeColor(SettingsStore.themeColorIndex);
        BookmarkPage.reload();
        cache = new Cache();
        mainScreen = new Screen();
        // NavCache's instance needs the Screen (its tools, the screen size)
        NavCache.getInstance().load();
        launcher = new Launcher();
        // no start page: 0 (the start-up ends with Screen.initialize); a server whose settings are stored: 1 (its start
        // page loads); a first start against it: 3 (the update check). 1 and 3 need the main window first.
        int mode = Screen.portal == null ? 0 : NavTools.lastServerVersion.length() > 0 ? 1 : 3;
        // Modes 1 and 3 build the main window here, on this thread, before the start-up screen is
        // shown.
        if (mode != 0) {
            mainScreen.initialize();
        }
        launcher.statusScreen = new StatusCanvas(this, mode);
        display.setCurrent(launcher.statusScreen);
        if (mode == 0 && !DeviceProfile.isSamsungS8000()) {
            // otherwise the start-up screen's first paint runs Screen.initialize()
            new Thread(launcher).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SettingsStore.saveSettings();
    }

    /** Shows text in an alert over the current screen. */
    public void showMessage(String text) {
        Displayable next = display.getCurrent();
        // MIDP rejects an Alert or null as the screen to show after an Alert, so the main screen
        // is used instead.
        if (next == null || next instanceof Alert) {
            next = mainScreen;
        }
        display.setCurrent(new Alert(null, text, null, AlertType.INFO), next);
    }
}
