/*
 * Keeps the application's settings and several data blobs in MIDP record stores, and manages the
 * colour themes that restyle the interface. The settings are public static fields:
 * buildSettingsBytes writes them in a fixed order into store storeNames[0], and loadSettings reads
 * them back in that same order. Most stores hold a single record through writeStore and readStore,
 * while storeNames[2] holds one record per key of a Hashtable of CacheEntry objects. Themes occupy
 * five slots: 0 and 1 come from bundled resources and 2 to 4 from stores, all described by the
 * lazily built themeTable. Applying a theme fills colorTable and themeRecords, which getIcon turns
 * into cached images. Many methods swallow exceptions and report failure as false, null or a
 * negative code.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds no instance state: every member is static and the constructor is private.
 */
public final class SettingsStore {
    /**
     * Positions are fixed. 0 holds the settings, 1 and 4 go through saveBookmarks and
     * saveDownloads, and 3 and 5 through the second- and fourth-blob methods. 2 is the per-key
     * table store that writeStore and readStore refuse, 6 to 8 back theme slots 2 to 4 (slot plus
     * 4), and 19 is used by loadCkBlob and saveCkBlob. cleanUnknownStores deletes every record
     * store whose name is missing here, so a new store needs its name added to this list.
     */
    public static final String[] storeNames = {"A", "B", "G", "D", "E", "F", "t0", "t1", "t2", "N", "M", "GL", "GI", "GI2", "GI3", "GD", "TMP", "NAV", "P", "CK", "V", "RBS"};
    public static byte mode = 0;
    public static byte imageMode = 3;             // images: 0 off (Text layout / Text only), else on
    public static byte difficulty = 3;
    public static byte level = 0;
    public static byte volume = 1;
    public static byte language = 4;
    public static byte gridSize = 0;
    public static byte selectedTheme = -1;
    public static byte fontSize = 1;
    public static byte hintLevel = 0;
    public static byte flags = 1;
    public static byte vibrate = 1;
    public static boolean musicOn = true;
    public static boolean autoSave = false;
    public static byte currentTheme = 0;
    public static byte lives = 0;
    public static byte coins = 0;
    public static byte lastPage = -1;
    public static byte tries = 0;
    public static byte skin = 1;
    public static boolean sfxOn = true;
    public static boolean tipsOn = true;
    public static byte rank = 0;
    public static byte stage = 1;
    public static byte bonus = 0;
    public static boolean networkOn = true;
    public static boolean notifyOn = true;
    public static byte cursor = 0;
    public static String userName = "";
    public static String userEmail = "";
    /**
     * lastSyncTime, syncInterval, menuEnabled and maxRecords are not written by
     * buildSettingsBytes, so loadSettings never restores them.
     */
    public static long lastSyncTime = 0;
    public static long syncInterval = 86400000;
    public static boolean showHelp = true;
    public static boolean debugMode = false;
    public static boolean[] menuEnabled = {true, true, true, false, false, false};
    public static short maxRecords = 30;
    public static byte sensitivity = 0;
    public static byte timeout = 0;
    public static boolean animOn = true;
    public static boolean shakeOn = true;
    public static boolean autoRotate = true;
    public static byte navRows = -2;
    public static byte saveCount = 0;
    public static byte menuGrid = 0;
    /**
     * Third header string of the theme last applied with its header; extractParam searches this
     * text.
     */
    private static String headerText = null;
    public static byte themeColorIndex = 0;
    // settings read by Menu, PageController and DownloadScreen, kept by buildSettingsBytes / loadSettings
    public static byte advancedMode = 0; // != 0 enables the advanced page commands (Menu.updateItemState)
    public static byte textLayoutMode = 0; // 0, 1 or 2; Menu commands 58, 57, 56 choose them
    public static byte disableJavaScript = 0; // 1 = scripts off; Menu command 68 turns them off, 67 on
    public static byte cacheMode = 0; // passwords: 0 ask before remembering, 1 remember silently, 2 never (PageController.submitForm, saveCache)
    public static boolean directLinks = true; // false: links of directly loaded pages go through the proxy (PageController.resolveLoadMode)
    public static byte openMode = 0; // finished download: 0 offer to open known types and .jar, 2 always offer (DownloadScreen.onItemFinished)
    /**
     * Five rows, one per theme slot, built lazily by initThemes, which describes the four columns.
     */
    private static Object[][] themeTable;
    /**
     * The single Document that buildExtManagerPage reuses across calls.
     */
    private static Document extPage;
    public static String themesUrl;
    /**
     * Number of occupied theme slots, bundled ones included; insertTheme and deleteTheme keep it
     * in step with themeTable.
     */
    private static int themeCount;
    /**
     * The current theme's 404 colours: readColorTable fills them and setThemeColor reads entry
     * 247.
     */
    public static int[] colorTable = new int[404];
    /**
     * Icon bytes of the current theme indexed by icon number. readThemeRecords replaces the whole
     * array, and an empty array marks an icon for which getIcon found no image.
     */
    private static byte[][] themeRecords = new byte[67][];
    /**
     * Class used to locate the bundled theme resources; it is looked up once and then reused.
     */
    private static Class objectClass;

    static { // "download more themes": the vendor's theme page, on the portal's stand-in (webclient.portal)
        // Screen.portal is read once, when the class initialises, so a later change to it does not
        // update themesUrl.
        themesUrl = StringUtil.concat("http://", Screen.portal == null ? "portal.example" : Screen.portal, "/themes.html");
    }

    private SettingsStore() {
    }

    /**
     * ORs bit i into flags and returns the new value; for example, flags 1 with i 2 gives 1 | 4 =
     * 5. The result is narrowed to a byte, so i of 7 yields a negative value and i of 8 or more
     * leaves flags unchanged.
     */
    public static final byte setFlag(int i) {
        byte value = (byte) (flags | (1 << i));
        flags = value;
        return value;
    }

    /**
     * Clears the bits of the mask 1 << i through StringUtil.clearBits, then narrows the result
     * back to a byte.
     */
    public static final void clearFlag(int i) {
        flags = (byte) StringUtil.clearBits(flags, 1 << i);
    }

    /**
     * Both tests pass the flags byte to StringUtil.hasBit with 1 or 2; resetPreferences restores
     * flags to 1.
     */
    public static final boolean tracksNumberedLinks() {
        return StringUtil.hasBit(flags, 1);
    }

    public static final boolean isFlagSet2() {
        return StringUtil.hasBit(flags, 2);
    }

    /**
     * Builds the settings bytes and replaces the whole settings store. The replace flag makes
     * writeStore delete the store first, so a failed delete, too little room for the default
     * reserve or a null byte array from buildSettingsBytes all return false.
     */
    public static synchronized boolean saveSettings() {
        return writeStore(storeNames[0], buildSettingsBytes(), true, -1);
    }

    /**
     * Reads the newest record field by field, in exactly the order buildSettingsBytes writes. A
     * change on one side must be made on the other, and new fields belong at the end so older
     * records still load. Shortcuts.init runs first because the key loop writes into
     * Shortcuts.table. A read error is swallowed and leaves the remaining fields as they were.
     */
    private static synchronized boolean loadSettings() {
        byte[] data = readStore(storeNames[0]);
        boolean loaded = false;
        if (Shortcuts.table == null) {
            Shortcuts.init();
        }
        if (data != null) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                Screen.appId = dataInputStream.readUTF();
                Screen.appVersion = dataInputStream.readUTF();
                mode = dataInputStream.readByte();
                imageMode = dataInputStream.readByte();
                level = dataInputStream.readByte();
                language = dataInputStream.readByte();
                gridSize = dataInputStream.readByte();
                flags = dataInputStream.readByte();
                currentTheme = dataInputStream.readByte();
                lives = dataInputStream.readByte();
                coins = dataInputStream.readByte();
                lastPage = dataInputStream.readByte();
                tries = dataInputStream.readByte();
                skin = dataInputStream.readByte();
                rank = dataInputStream.readByte();
                stage = dataInputStream.readByte();
                bonus = dataInputStream.readByte();
                cursor = dataInputStream.readByte();
                vibrate = dataInputStream.readByte();
                fontSize = dataInputStream.readByte();
                musicOn = dataInputStream.readBoolean();
                autoSave = dataInputStream.readBoolean();
                sfxOn = dataInputStream.readBoolean();
                tipsOn = dataInputStream.readBoolean();
                // The stored count may differ from the current table. With 10 saved and 8 present,
                // keys 0 to 7 are restored and the last two are read and dropped; with fewer
                // saved, the remaining entries keep their current values.
                int glyphCount = dataInputStream.readInt();
                for (int i = 0; i < glyphCount; i++) {
                    if (i >= Shortcuts.table.length) { // a record of a longer table: its extra keys are skipped
                        dataInputStream.readShort();
                        continue;
                    }
                    ((short[]) ((Object[]) Shortcuts.table[i])[1])[1] = dataInputStream.readShort();
                }
                // The result turns true as soon as the shortcut keys are read, so a record that
                // ends within the later fields still counts as loaded.
                loaded = true;
                DownloadScreen.downloadFolder = dataInputStream.readUTF();
                Screen.appHost = dataInputStream.readUTF();
                DownloadScreen.savedPagesFolder = dataInputStream.readUTF();
                networkOn = dataInputStream.readBoolean();
                NavTools.downloadMode = dataInputStream.readByte();
                sensitivity = dataInputStream.readByte();
                timeout = dataInputStream.readByte();
                difficulty = dataInputStream.readByte();
                volume = dataInputStream.readByte();
                notifyOn = dataInputStream.readBoolean();
                NavTools.lastServerVersion = dataInputStream.readUTF();
                animOn = dataInputStream.readBoolean();
                shakeOn = dataInputStream.readBoolean();
                hintLevel = dataInputStream.readByte();
                selectedTheme = dataInputStream.readByte();
                autoRotate = dataInputStream.readBoolean();
                navRows = dataInputStream.readByte();
                userName = dataInputStream.readUTF();
                userEmail = dataInputStream.readUTF();
                saveCount = dataInputStream.readByte();
                // A byte of 1 adds capability 18 to the device profile; 0 leaves the profile
                // unchanged.
                if (1 == dataInputStream.readByte()) {
                    DeviceProfile.getInstance().addCapability(18);
                }
                menuGrid = dataInputStream.readByte();
                showHelp = dataInputStream.readBoolean();
                debugMode = dataInputStream.readBoolean();
                themeColorIndex = dataInputStream.readByte();
                // the settings below: a record written without them ends here (EOF) and leaves their defaults
                advancedMode = dataInputStream.readByte();
                textLayoutMode = dataInputStream.readByte();
                disableJavaScript = dataInputStream.readByte();
                cacheMode = dataInputStream.readByte();
                directLinks = dataInputStream.readBoolean();
                openMode = dataInputStream.readByte();
                ServerSettings.serviceMode = dataInputStream.readByte();
            } catch (Exception e) {
            } finally {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                }
                try {
                    byteArrayInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return loaded;
    }

    /**
     * Returns null if any write throws, for example when one of the strings is null, since
     * DataOutputStream.writeUTF rejects null; saveSettings then stores nothing and returns false.
     */
    private static byte[] buildSettingsBytes() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(200);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        byte[] data = null;
        try {
            dataOutputStream.writeUTF(Screen.appId);
            dataOutputStream.writeUTF(Screen.appVersion);
            dataOutputStream.writeByte(mode);
            dataOutputStream.writeByte(imageMode);
            dataOutputStream.writeByte(level);
            dataOutputStream.writeByte(language);
            dataOutputStream.writeByte(gridSize);
            dataOutputStream.writeByte(flags);
            dataOutputStream.writeByte(currentTheme);
            dataOutputStream.writeByte(lives);
            dataOutputStream.writeByte(coins);
            dataOutputStream.writeByte(lastPage);
            dataOutputStream.writeByte(tries);
            dataOutputStream.writeByte(skin);
            dataOutputStream.writeByte(rank);
            dataOutputStream.writeByte(stage);
            dataOutputStream.writeByte(bonus);
            dataOutputStream.writeByte(cursor);
            dataOutputStream.writeByte(vibrate);
            dataOutputStream.writeByte(fontSize);
            dataOutputStream.writeBoolean(musicOn);
            dataOutputStream.writeBoolean(autoSave);
            dataOutputStream.writeBoolean(sfxOn);
            dataOutputStream.writeBoolean(tipsOn);
            // The count goes before the keys so that loadSettings knows how many shorts follow,
            // even when the table length changes between versions of the data.
            int length = Shortcuts.table.length;
            dataOutputStream.writeInt(length);
            for (int i = 0; i < length; i++) {
                dataOutputStream.writeShort(((short[]) ((Object[]) Shortcuts.table[i])[1])[1]);
            }
            dataOutputStream.writeUTF(DownloadScreen.downloadFolder);
            dataOutputStream.writeUTF(Screen.appHost);
            dataOutputStream.writeUTF(DownloadScreen.savedPagesFolder);
            dataOutputStream.writeBoolean(networkOn);
            dataOutputStream.writeByte(NavTools.downloadMode);
            dataOutputStream.writeByte(sensitivity);
            dataOutputStream.writeByte(timeout);
            dataOutputStream.writeByte(difficulty);
            dataOutputStream.writeByte(volume);
            dataOutputStream.writeBoolean(notifyOn);
            dataOutputStream.writeUTF(NavTools.lastServerVersion);
            dataOutputStream.writeBoolean(animOn);
            dataOutputStream.writeBoolean(shakeOn);
            dataOutputStream.writeByte(hintLevel);
            dataOutputStream.writeByte(selectedTheme);
            dataOutputStream.writeBoolean(autoRotate);
            dataOutputStream.writeByte(navRows);
            dataOutputStream.writeUTF(userName);
            dataOutputStream.writeUTF(userEmail);
            dataOutputStream.writeByte(saveCount);
            // Only a one-byte flag from DeviceProfile.hasImei is saved here; loadSettings maps a 1
            // back to capability 18.
            dataOutputStream.writeByte(DeviceProfile.hasImei() ? (byte) 1 : (byte) 0);
            // write(int) emits the low eight bits, the same single byte writeByte would write, so
            // the reader's readByte stays aligned.
            dataOutputStream.write(menuGrid);
            dataOutputStream.writeBoolean(showHelp);
            dataOutputStream.writeBoolean(debugMode);
            dataOutputStream.writeByte(themeColorIndex);
            dataOutputStream.writeByte(advancedMode);
            dataOutputStream.writeByte(textLayoutMode);
            dataOutputStream.writeByte(disableJavaScript);
            dataOutputStream.writeByte(cacheMode);
            dataOutputStream.writeBoolean(directLinks);
            dataOutputStream.writeByte(openMode);
            dataOutputStream.writeByte(ServerSettings.serviceMode);
            data = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
        } finally {
            try {
                dataOutputStream.close();
            } catch (IOException e) {
            }
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
            }
        }
        return data;
    }

    /**
     * Zeroes CacheConfig.retryCount before saving; that counter is not itself part of the settings
     * record.
     */
    public static synchronized boolean resetAndSave() {
        CacheConfig.retryCount = 0;
        return saveSettings();
    }

    /**
     * saveSettingsAgain, saveSettingsQuiet and persistSettings only delegate to saveSettings.
     * reloadSettings and loadSettingsQuiet delegate to loadSettings and return true once the
     * shortcut keys were read.
     */
    public static synchronized boolean saveSettingsAgain() {
        return saveSettings();
    }

    public static synchronized boolean reloadSettings() {
        return loadSettings();
    }

    public static synchronized boolean saveSettingsQuiet() {
        return saveSettings();
    }

    public static synchronized boolean loadSettingsQuiet() {
        return loadSettings();
    }

    public static synchronized boolean persistSettings() {
        return saveSettings();
    }

    /**
     * Bookmarks always replace the previous record. The second-blob, downloads and fourth-blob
     * savers below let the caller choose: with replace false, the record with the highest id is
     * overwritten instead of the store being deleted first.
     */
    public static synchronized boolean saveBookmarks(byte[] data) {
        return writeStore(storeNames[1], data, true, -1);
    }

    public static synchronized byte[] loadBookmarks() {
        return readStore(storeNames[1]);
    }

    public static synchronized boolean saveSecondBlob(byte[] data, boolean replace) {
        return writeStore(storeNames[3], data, replace, -1);
    }

    public static synchronized byte[] loadSecondBlob() {
        return readStore(storeNames[3]);
    }

    public static synchronized boolean saveDownloads(byte[] data, boolean replace) {
        return writeStore(storeNames[4], data, replace, -1);
    }

    public static synchronized byte[] loadDownloads() {
        return readStore(storeNames[4]);
    }

    public static synchronized boolean saveFourthBlob(byte[] data, boolean replace) {
        return writeStore(storeNames[5], data, replace, -1);
    }

    public static synchronized byte[] loadFourthBlob() {
        return readStore(storeNames[5]);
    }

    /**
     * The settings are written twice: once inside resetPreferences through useTheme, then again
     * here after NavTools.resetServerSettings has run.
     */
    public static synchronized void resetAndClear() {
        resetToDefaults();
        saveSettings();
    }

    /**
     * Restores the user-facing preferences but leaves networkOn, tipsOn, skin, bonus,
     * selectedTheme, the download folders and the application identity strings untouched. Its last
     * step applies theme 0 through useTheme, which also saves the settings.
     */
    public static synchronized void resetPreferences() {
        mode = 0;
        language = 4;
        imageMode = 3;
        difficulty = 3;
        lives = 0;
        coins = 0;
        autoSave = false;
        timeout = 0;
        stage = 1;
        menuGrid = 0;
        // navRows 2 drops to 1 and NavCache recounts its visible entries; every other value,
        // including the initial -2, is kept.
        if (navRows == 2) {
            navRows = 1;
            NavCache.getInstance().updateVisibleCount(true);
        }
        // Sets themeColorIndex to 0 now. useTheme at the end calls setThemeColor again with that
        // index, once theme 0's colour table is loaded.
        setThemeColor(0);
        level = 0;
        volume = 1;
        tries = 0;
        cursor = 0;
        userName = "";
        userEmail = "";
        fontSize = 1;
        flags = 1;
        hintLevel = 1;
        rank = 0;
        vibrate = 1;
        // Points at the last index of Screen.pages; with three pages the value is 2.
        lastPage = (byte) (Screen.pages.length - 1);
        musicOn = true;
        sfxOn = true;
        notifyOn = true;
        saveCount = 0;
        animOn = true;
        shakeOn = true;
        autoRotate = true;
        currentTheme = 0;
        sensitivity = 0;
        CacheConfig.retryCount = 0;
        showHelp = true;
        debugMode = false;
        advancedMode = 0;
        textLayoutMode = 0;
        disableJavaScript = 0;
        cacheMode = 0;
        directLinks = true;
        openMode = 0;
        StringUtil.reset();
        Shortcuts.reset();
        useTheme(currentTheme); // the colour table and icons of theme 0; the defaults are saved
    }

    /**
     * The full reset behind resetAndClear: it also blanks the identity strings and restores fields
     * that resetPreferences keeps. NavTools.resetServerSettings runs only after the preferences,
     * and their save, are done.
     */
    private static synchronized void resetToDefaults() {
        Screen.appId = "";
        Screen.appVersion = "";
        Screen.appHost = "";
        Screen.appPath = "";
        Screen.appSuffix = "";
        NavTools.downloadMode = 0;
        tipsOn = true;
        skin = 1;
        bonus = 0;
        selectedTheme = -1;
        resetPreferences();
        NavTools.resetServerSettings();
    }

    /**
     * Deletes the per-key table store through deleteStore, which, unlike writeStore and readStore,
     * does not refuse storeNames[2].
     */
    public static synchronized boolean clearStoreG() {
        return deleteStore(storeNames[2]);
    }

    /**
     * Returns the free bytes reported for the named store, or -1 when opening fails; openStore
     * creates the store if it is missing. The finally block still closes the store, and a failing
     * close propagates as RecordStoreException.
     */
    public static synchronized int getStoreFreeSize(String name) throws RecordStoreException {
        int sizeAvailable = -1;
        RecordStore store = null;
        try {
            if ((store = openStore(name)) != null) {
                sizeAvailable = store.getSizeAvailable();
            }
        } catch (Exception e) {
            return sizeAvailable;
        } finally {
            if (store != null) {
                closeStore(store);
            }
        }
        return sizeAvailable;
    }

    /**
     * Returns -1 on any failure. Counting a store that does not exist creates it empty and returns
     * 0, because openStore creates missing stores.
     */
    public static synchronized int getRecordCount(String name) {
        int numRecords = -1;
        RecordStore store = null;
        try {
            if ((store = openStore(name)) != null) {
                numRecords = store.getNumRecords();
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    closeStore(store);
                } catch (RecordStoreException e) {
                } catch (IllegalArgumentException e) {
                }
            }
        }
        return numRecords;
    }

    /**
     * Only storeNames[2] is rejected. A null name also passes, so callers rely on openStore to
     * reject null.
     */
    private static boolean isNotStoreG(String name) {
        if (!storeNames[2].equals(name)) {
            return true;
        }
        return false;
    }

    /**
     * Opens with createIfNecessary set, private authorisation and no write access for other
     * suites, so merely naming a store brings it into existence. Any failure is rethrown as a
     * plain Exception whose message carries the store name and the original exception text.
     */
    public static synchronized RecordStore openStore(String name) throws Exception {
        if (name == null) {
            throw new IllegalArgumentException("openRMSStore(null)");
        }
        RecordStore store = null;
        String failure = null;
        try {
            store = RecordStore.openRecordStore(name, true, RecordStore.AUTHMODE_PRIVATE, false);
        } catch (Exception e) {
            failure = e.toString();
        }
        if (failure != null) {
            throw new Exception(new StringBuffer().append("openRecordStore[table:").append(name).append("] fail>>").append(failure).toString());
        }
        return store;
    }

    /**
     * Null is rejected with IllegalArgumentException, which is why callers catch it alongside
     * RecordStoreException.
     */
    public static synchronized void closeStore(RecordStore store) throws RecordStoreException {
        if (store == null) {
            throw new IllegalArgumentException("closeRMS(null)");
        }
        store.closeRecordStore();
    }

    /** A negative reserve means the default reserve of 3072 bytes. */
    private static synchronized boolean hasRoom(RecordStore store, int size, int reserve) throws RecordStoreException {
        if (store == null) {
            throw new IllegalArgumentException("checkRMSAvailableSize(aRS=null)");
        }
        if (reserve < 0) {
            reserve = 3072;
        }
        if (store.getSizeAvailable() <= size + reserve) {
            return false;
        }
        return true;
    }

    private static synchronized byte[] readRecord(RecordStore store, int recordId) throws RecordStoreException {
        return store.getRecord(recordId);
    }

    /**
     * A null array throws NullPointerException at data.length; the calling methods catch it.
     */
    private static synchronized int addRecord(RecordStore store, byte[] data) throws RecordStoreException {
        return store.addRecord(data, 0, data.length);
    }

    private static synchronized void replaceRecord(RecordStore store, byte[] data, int recordId) throws RecordStoreException {
        store.setRecord(recordId, data, 0, data.length);
    }

    /**
     * Deletes every record, closes the store and then deletes it, returning true only when
     * RecordStore.deleteRecordStore succeeds. MIDP refuses to delete a store that is still open,
     * hence the close first. Because openStore creates missing stores, a name with no store is
     * created, deleted and still reports true.
     */
    public static synchronized boolean deleteStore(String name) {
        if (name == null) {
            return false;
        }
        RecordStore store = null;
        try {
            RecordEnumeration records;
            if ((store = openStore(name)) != null && (records = store.enumerateRecords(null, null, false)) != null) {
                int numRecords = records.numRecords();
                for (int i = 0; i < numRecords; i++) {
                    store.deleteRecord(records.nextRecordId());
                }
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    closeStore(store);
                } catch (Exception e) {
                }
            }
        }
        try {
            RecordStore.deleteRecordStore(name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Keeps a single record per store: adds it to an empty store, otherwise overwrites the highest record id. */
    private static synchronized boolean writeStore(String name, byte[] data, boolean replace, int reserve) {
        if (isNotStoreG(name) && data != null) {
            boolean written = false;
            boolean deleted = false;
            if (replace) {
                deleted = deleteStore(name);
            }
            // Either no replacement was asked for, or the store was deleted. A failed delete
            // therefore returns false without touching the old record.
            if (!replace || replace && deleted) {
                RecordStore store = null;
                try {
                    if ((store = openStore(name)) != null && hasRoom(store, data.length, reserve)) {
                        RecordEnumeration records;
                        if ((records = store.enumerateRecords(null, null, false)) != null) {
                            int numRecords;
                            if ((numRecords = records.numRecords()) == 0) {
                                addRecord(store, data);
                            } else {
                                // Record ids start at 1, so a running maximum that starts at 0 is
                                // enough; for example, ids 3 and 7 give 7.
                                int lastId = 0;
                                for (int i = 0; i < numRecords; i++) {
                                    lastId = Math.max(lastId, records.nextRecordId());
                                }
                                replaceRecord(store, data, lastId);
                            }
                        }
                        written = true;
                    }
                } catch (Exception e) {
                } finally {
                    if (store != null) {
                        try {
                            closeStore(store);
                        } catch (RecordStoreException e) {
                        } catch (IllegalArgumentException e) {
                        }
                    }
                }
            }
            return written;
        }
        return false;
    }

    /**
     * Public entry for any store name: it always replaces and uses the default reserve, and it
     * still refuses storeNames[2].
     */
    public static boolean writeStoreDefault(String name, byte[] data) {
        return writeStore(name, data, true, -1);
    }

    /**
     * Returns the record with the highest id, or null for storeNames[2], an empty store or any
     * failure. Reading a store that does not exist leaves an empty one behind, because openStore
     * creates it.
     */
    public static synchronized byte[] readStore(String name) {
        if (!isNotStoreG(name)) {
            return null;
        }
        byte[] data = null;
        RecordStore store = null;
        try {
            RecordEnumeration records;
            if ((store = openStore(name)) != null && (records = store.enumerateRecords(null, null, false)) != null) {
                int numRecords = records.numRecords();
                int lastId = -1;
                for (int i = 0; i < numRecords; i++) {
                    lastId = Math.max(lastId, records.nextRecordId());
                }
                if (lastId != -1) {
                    data = readRecord(store, lastId);
                }
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    closeStore(store);
                } catch (RecordStoreException e) {
                } catch (IllegalArgumentException e) {
                }
            }
        }
        return data;
    }

    /**
     * Probes free space through whichever store RecordStore.listRecordStores names first, and
     * returns 0 when there are no stores or anything fails.
     */
    public static final int getFirstStoreFreeSize() {
        RecordStore store = null;
        try {
            String[] listRecordStores = RecordStore.listRecordStores();
            if (listRecordStores == null || listRecordStores.length <= 0) {
                return 0;
            }
            store = openStore(listRecordStores[0]);
            return store.getSizeAvailable();
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                closeStore(store);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Saves a whole Hashtable of String keys to CacheEntry values into storeNames[2], one record
     * per key.
     */
    public static synchronized boolean saveTable(Hashtable table) {
        return writeTable(storeNames[2], table);
    }

    /**
     * An empty or null table returns false before anything is deleted, so the stored records stay.
     * Otherwise the store is always deleted first, and only the lengths of byte[] payloads are
     * summed for the room check, which uses the default reserve.
     */
    private static synchronized boolean writeTable(String name, Hashtable table) {
        if (!isNotStoreG(name) && table != null && table.size() != 0) {
            boolean written = false;
            if (deleteStore(name)) {
                RecordStore store = null;
                try {
                    if ((store = openStore(name)) != null) {
                        int totalSize = 0;
                        Enumeration elements = table.elements();
                        if (elements != null) {
                            while (elements.hasMoreElements()) {
                                CacheEntry entry = (CacheEntry) elements.nextElement();
                                if (entry.payload instanceof byte[]) {
                                    totalSize += ((byte[]) entry.payload).length;
                                }
                            }
                        }
                        Enumeration keys;
                        // Records are added in the Hashtable's key order, which is unspecified.
                        // Readers therefore match on the key stored inside each record, never on
                        // record ids.
                        if (hasRoom(store, totalSize, -1) && (keys = table.keys()) != null) {
                            while (keys.hasMoreElements()) {
                                String key = (String) keys.nextElement();
                                addRecord(store, serializeRecord((CacheEntry) table.get(key), key));
                            }
                            written = true;
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (store != null) {
                        try {
                            closeStore(store);
                        } catch (RecordStoreException e) {
                        } catch (IllegalArgumentException e) {
                        }
                    }
                }
            }
            return written;
        }
        return false;
    }

    /**
     * Builds the record layout that deserializeRecord reads in the same order. Key, title, url and
     * meta[0] are UTF strings, meta[1] a long and count an int, followed by kind, flagged and
     * priority. Last come an int length and the payload bytes. Any exception, such as a null
     * string, returns null.
     */
    private static byte[] serializeRecord(CacheEntry entry, String key) {
        byte[] data = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(key);
            dataOutputStream.writeUTF(entry.title);
            dataOutputStream.writeUTF(entry.url);
            dataOutputStream.writeUTF((String) entry.meta[0]);
            dataOutputStream.writeLong(((Long) entry.meta[1]).longValue());
            dataOutputStream.writeInt(entry.count);
            dataOutputStream.writeByte(entry.kind);
            dataOutputStream.writeBoolean(entry.flagged);
            dataOutputStream.writeByte(entry.priority);
            // Only a byte[] payload of an entry whose kind is not 1 is written. Otherwise the
            // in-memory entry loses its payload, and a single zero byte is written so the length
            // field is never zero.
            byte[] payload = (entry.payload == null || !(entry.payload instanceof byte[]) || entry.kind == 1) ? null : (byte[]) entry.payload;
            if (payload == null) {
                entry.payload = null;
                payload = new byte[1];
            }
            dataOutputStream.writeInt(payload.length);
            dataOutputStream.write(payload, 0, payload.length);
            data = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
        } finally {
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (IOException e) {
                }
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return data;
    }

    public static synchronized CacheEntry readRecordByKey(String key) {
        return findRecord(storeNames[2], key);
    }

    /**
     * Scans every record and fully decodes the ones whose first field from StringUtil.decodeFields
     * equals the key. The loop does not stop at a match, so with duplicates the last one
     * enumerated wins. An empty key, a miss or a failure returns null.
     */
    private static synchronized CacheEntry findRecord(String name, String key) {
        if (!isNotStoreG(name) && !StringUtil.isEmpty(key)) {
            CacheEntry entry = null;
            RecordStore store = null;
            try {
                RecordEnumeration records;
                if ((store = openStore(name)) != null && (records = store.enumerateRecords(null, null, false)) != null) {
                    while (records.hasNextElement()) {
                        byte[] record = records.nextRecord();
                        if (key.equals((String) StringUtil.decodeFields(record)[0])) {
                            entry = deserializeRecord(record, null);
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                if (store != null) {
                    try {
                        closeStore(store);
                    } catch (RecordStoreException e) {
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
            return entry;
        }
        return null;
    }

    /**
     * Merges the stored records into the given table; deserializeRecord decides how existing keys
     * are treated.
     */
    public static synchronized boolean loadTable(Hashtable table) {
        return loadTableFrom(storeNames[2], table);
    }

    /**
     * Returns true once every record has been enumerated, even if some failed to decode, because
     * deserializeRecord swallows its own errors.
     */
    private static synchronized boolean loadTableFrom(String name, Hashtable table) {
        if (!isNotStoreG(name) && table != null) {
            RecordStore store = null;
            boolean loaded = false;
            try {
                RecordEnumeration records;
                if ((store = openStore(name)) != null && (records = store.enumerateRecords(null, null, false)) != null) {
                    while (records.hasNextElement()) {
                        deserializeRecord(records.nextRecord(), table);
                    }
                    loaded = true;
                }
            } catch (Exception e) {
            } finally {
                if (store != null) {
                    try {
                        closeStore(store);
                    } catch (RecordStoreException e) {
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
            return loaded;
        }
        return false;
    }

    /** With a table, an entry already held under the record's key only gets the new payload. */
    private static CacheEntry deserializeRecord(byte[] data, Hashtable table) {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        CacheEntry entry = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(data);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            String key = dataInputStream.readUTF();
            String title = dataInputStream.readUTF();
            String url = dataInputStream.readUTF();
            String metaText = dataInputStream.readUTF();
            long metaTime = dataInputStream.readLong();
            int count = dataInputStream.readInt();
            byte kind = dataInputStream.readByte();
            boolean flagged = dataInputStream.readBoolean();
            byte priority = dataInputStream.readByte();
            // A one-byte placeholder payload comes back as a one-byte array, not as null.
            byte[] payload = new byte[dataInputStream.readInt()];
            dataInputStream.read(payload);
            // For a key already present, the in-memory title, url, meta, count, kind, flagged and
            // priority win over the stored ones.
            if (table != null && table.containsKey(key)) {
                entry = (CacheEntry) table.get(key);
                entry.payload = payload;
            } else {
                entry = new CacheEntry();
                entry.title = title;
                entry.url = url;
                entry.meta = new Object[]{metaText, new Long(metaTime)};
                entry.count = count;
                entry.kind = kind;
                entry.flagged = flagged;
                entry.priority = priority;
                entry.payload = payload;
                if (table != null) {
                    table.put(key, entry);
                }
            }
        } catch (Exception e) {
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                }
            }
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return entry;
    }

    /**
     * Deletes every record store of the suite whose name is not in storeNames; for example, a
     * store named t3 would be removed while t2 stays. Any error ends the sweep silently.
     */
    public static void cleanUnknownStores() {
        try {
            String[] listRecordStores = RecordStore.listRecordStores();
            if (listRecordStores != null) {
                for (int i = 0; i < listRecordStores.length; i++) {
                    int j = 0;
                    while (true) {
                        if (j < storeNames.length) {
                            if (listRecordStores[i].equals(storeNames[j])) {
                                break;
                            }
                            j++;
                        } else {
                            deleteStore(listRecordStores[i]);
                            break;
                        }
                    }
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Renders the theme manager into the one reused Document: the first call creates it, and later
     * calls close and reset it before recording again. The page links to themesUrl at the top and
     * bottom and lists a table row for each named theme slot, with use and delete links whose
     * targets carry the slot number. An exception ends recording early, and the partly built page
     * is still returned.
     */
    public static Document buildExtManagerPage() {
        try {
            if (extPage == null) {
                extPage = Document.create();
                extPage.disablePointer();
                extPage.setMode(1);
                extPage.enableBit(9);
            } else {
                extPage.closeStoreWith(true);
                extPage.reset();
                extPage.disablePointer();
                extPage.enableBit(9);
            }
            extPage.startRecordingOpt(true);
            extPage.url = "ext_manager_page";
            extPage.setTitle(Strings.get(56));
            extPage.beginLink(themesUrl, null);
            extPage.addTextOp(Document.userAgent);
            extPage.appendChars(Strings.get(58).toCharArray());
            extPage.endLink();
            // Opening this page is one of the points where the lazy theme table first reads all
            // five slots.
            if (themeTable == null) {
                initThemes();
            }
            int shown = 0;
            extPage.appendTable(1);
            boolean hasPartial = false;
            for (int i = 0; i < themeTable.length; i++) {
                if (!StringUtil.isEmpty((String) themeTable[i][1])) {
                    shown++;
                    // The first, third and further odd visible rows get the shaded style, so
                    // stripes alternate regardless of empty slots; with slots 0, 1 and 3 named,
                    // slots 0 and 3 are shaded.
                    if ((shown & 1) == 1) {
                        extPage.addTextOp("background-color:#e7f5ff;border-bottom-color:#cde9fd;border-top-color:#cde9fd;border-style:1px 0;border-width:1px 0;");
                    }
                    extPage.appendRow();
                    extPage.appendCell();
                    // The preview is keyed img plus the slot number and drawn at 46 by 46 from the
                    // bytes extractThemePreview found; a null preview is passed on as it is.
                    extPage.appendTaggedFull(StringUtil.toBytes(new StringBuffer().append("img").append(i).toString()), null, (byte[]) themeTable[i][3], 46, 46, 2);
                    extPage.closeCurrent();
                    extPage.appendCell();
                    extPage.appendChars(((String) themeTable[i][1]).toCharArray());
                    // A second flag of 0 marks a slot whose stored bytes do not begin with the int
                    // 64700, such as the fallback text insertTheme may store. Such rows get a red
                    // asterisk and trigger the note at the end.
                    if (((byte[]) themeTable[i][2])[1] == 0) {
                        extPage.addTextOp("color:#F00");
                        extPage.appendChars(new char[]{'*'});
                        hasPartial = true;
                    }
                    extPage.appendLineBreak();
                    // The order of these tests matters. An invalid theme shows only the grey text
                    // even when it is current, the current theme shows its own grey text, and only
                    // a valid theme that is not current gets the use link.
                    byte valid = ((byte[]) themeTable[i][2])[0];
                    if (valid == 0) {
                        extPage.addTextOp("color:#959595");
                        extPage.appendChars(Strings.get(350).toCharArray());
                    } else if (i == currentTheme) {
                        extPage.addTextOp("color:#959595");
                        extPage.appendChars(Strings.get(70).toCharArray());
                    } else if (valid == 1) {
                        extPage.beginLink(new StringBuffer().append("ext:use_theme:").append(i).toString(), null);
                        extPage.addTextOp(Document.userAgent);
                        extPage.appendChars(Strings.get(57).toCharArray());
                        extPage.endLink();
                    }
                    // Bundled slots 0 and 1, and the theme in use, never get a delete link,
                    // matching the checks in deleteTheme.
                    if (i >= 2 && i != currentTheme) {
                        extPage.appendChars(new char[]{' '}); // apart from "Use"
                        extPage.beginLink(new StringBuffer().append("ext:delete_theme:").append(i).toString(), null);
                        extPage.addTextOp(Document.userAgent);
                        extPage.appendChars(Strings.get(18).toCharArray());
                        extPage.endLink();
                    }
                    extPage.closeCurrent();
                    extPage.closeCurrent();
                }
            }
            extPage.closeCurrent();
            extPage.beginLink(themesUrl, null);
            extPage.addTextOp(Document.userAgent);
            extPage.appendChars(Strings.get(58).toCharArray());
            extPage.endLink();
            // The note about the asterisks is added once, and only when at least one listed theme
            // carried one.
            if (hasPartial) {
                extPage.appendLineBreak();
                extPage.addTextOp("background-color:#fdf3d6");
                extPage.finishNode();
                extPage.addTextOp("color:#000");
                extPage.appendChars(Strings.get(365).toCharArray());
                extPage.closeCurrent();
            }
            extPage.finishRecording(true);
        } catch (Exception e) {
        }
        return extPage;
    }

    /**
     * Deletes the slot's store and clears its name, flags and preview, but keeps column 0, the
     * store name, so insertTheme can reuse the slot. The getThemeCount call also ensures
     * themeTable exists before it is indexed.
     */
    public static boolean deleteTheme(int i) {
        if (i < 2 || i > 4 || i == currentTheme || getThemeCount() == 0) { // 0, 1 are bundled; i + 4 < 6 would be store "E"
            return false;
        }
        try {
            if (!deleteStore(storeNames[i + 4])) {
                return false;
            }
            themeCount--;
            themeTable[i][1] = null;
            themeTable[i][2] = null;
            themeTable[i][3] = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Falls back to theme 0 when the requested theme cannot be applied. */
    public static int resolveTheme(int i) {
        if (i < 0 || i > 4) {
            return -1;
        }
        int result = applyTheme(decompressIfNeeded(loadThemeFile(i)), true);
        if (result == 1) {
            return i;
        }
        if (i != 0) {
            return resolveTheme(0);
        }
        return result;
    }

    /**
     * Uses theme i (ext:use_theme:N; night mode 73 = 1, day mode 72 = 0): its colour table, icons and page colour,
     * saved with the settings. False if it could not be applied and theme 0 took its place.
     */
    public static boolean useTheme(int i) {
        // currentTheme changes only when some theme could be applied; a result of -1 or lower
        // keeps the old value.
        int used = resolveTheme(i);
        if (used >= 0) {
            currentTheme = (byte) used;
        }
        // Runs after the theme because the background for index 0 and for night mode comes from
        // the new colour table.
        setThemeColor(themeColorIndex);
        for (int n = 0; n < themeRecords.length; n++) { // the icons of the theme before
            Screen.putCached(StringUtil.concat("ext:li:", String.valueOf(n)), null);
        }
        // This save persists currentTheme even when the fallback theme 0 was used, so the next
        // start also shows theme 0.
        saveSettings();
        return used == i;
    }

    /**
     * Validates and stores a downloaded theme, returning its slot (2 to 4) on success. It returns
     * -1 for no data, a nameless theme or a failed store, -2 for data isValidTheme rejects, and -3
     * when five themes already exist. The checks run in that order. Every negative result shows
     * Strings.get(121) through WebClient, with a reason appended for -2, -3 and a failed store.
     */
    public static int saveTheme(byte[] data, String fallback) {
        String reason = "";
        int result;
        if (data == null) {
            result = -1;
        } else if (!isValidTheme(data)) {
            reason = new StringBuffer().append("\uff0c").append(Strings.get(64)).toString();
            result = -2;
        } else if (getThemeCount() >= 5) {
            reason = new StringBuffer().append("\uff0c").append(Strings.get(59)).toString();
            result = -3;
        } else if (StringUtil.isEmpty(readThemeName(data))) {
            result = -1;
        } else if ((result = insertTheme(data, fallback)) == -1) {
            reason = new StringBuffer().append("\uff0c").append(Strings.get(364)).toString();
        }
        if (result < 0) {
            WebClient.instance.showMessage(new StringBuffer().append(Strings.get(121)).append(reason).toString());
        }
        return result;
    }

    /** Stores the theme in the first free slot; if it does not fit, the fallback text is stored instead. */
    private static int insertTheme(byte[] data, String fallback) {
        byte slot = -1;
        try {
            if (themeTable == null) {
                initThemes();
            }
            for (byte i = 2; i < themeTable.length; i++) {
                if (StringUtil.isEmpty((String) themeTable[i][1])) {
                    slot = i;
                    break;
                }
            }
            // No free slot among 2 to 4 returns -1, which saveTheme reports as a failed store.
            if (slot == -1) {
                return slot;
            }
            int storedFull = 1;
            if (!writeStore((String) themeTable[slot][0], data, false, 20480)) {
                if (!writeStore((String) themeTable[slot][0], StringUtil.toBytes(fallback), false, 10240)) {
                    return -1;
                }
                storedFull = 0;
            }
            themeCount++;
            themeTable[slot][1] = readThemeName(data);
            themeTable[slot][2] = new byte[]{isValidTheme(data) ? (byte) 1 : (byte) 0, (byte) storedFull};
            themeTable[slot][3] = extractThemePreview(data);
            return slot;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Column 0 holds the store name (slots 2 to 4 only), 1 the display name, 2 a pair of validity
     * and stored-as-is flags, and 3 the preview bytes. Slots whose file is missing or at most 4
     * bytes long stay blank and uncounted. themeCount is only ever added to here, so this must run
     * once; the null checks in the callers ensure that.
     */
    private static void initThemes() {
        themeTable = new Object[5][4];
        for (int i = 0; i < themeTable.length; i++) {
            byte[] file = loadThemeFile(i);
            if (i >= 2) {
                themeTable[i][0] = storeNames[i + 4];
            }
            // Data that decompressIfNeeded cannot resolve still occupies its slot, named by
            // Strings.get(384) and marked invalid, so the manager page still lists it.
            if (file != null && file.length > 4) {
                boolean uncompressed = StringUtil.readInt(file, 0) == 64700;
                byte[] decompressed = decompressIfNeeded(file);
                if (decompressed == null) {
                    themeCount++;
                    themeTable[i][1] = Strings.get(384);
                    themeTable[i][2] = new byte[]{0, uncompressed ? (byte) 1 : (byte) 0};
                    themeTable[i][3] = null;
                } else {
                    themeCount++;
                    themeTable[i][1] = readThemeName(decompressed);
                    themeTable[i][2] = new byte[]{isValidTheme(decompressed) ? (byte) 1 : (byte) 0, uncompressed ? (byte) 1 : (byte) 0};
                    themeTable[i][3] = extractThemePreview(decompressed);
                }
            }
        }
    }

    /** Themes 0 and 1 are bundled resources, the others live in record stores. */
    private static byte[] loadThemeFile(int i) {
        if (i < 2) {
            try {
                String path = StringUtil.concat("/", new StringBuffer().append(i).append(".uct").toString());
                Class cls = objectClass;
                if (cls == null) {
                    cls = loadClass("java.lang.Object");
                    objectClass = cls;
                }
                return StringUtil.readResource(path, cls);
            } catch (Exception e) {
                return null;
            }
        }
        return readStore(storeNames[i + 4]);
    }

    /**
     * Returns the data unchanged when it is null, at most 4 bytes long or starts with the int
     * 64700. Otherwise the bytes are turned into a string, and whatever
     * DownloadScreen.readFileBytes returns for that string, possibly null, is used.
     */
    private static byte[] decompressIfNeeded(byte[] data) {
        return (data == null || data.length <= 4 || StringUtil.readInt(data, 0) == 64700) ? data : DownloadScreen.readFileBytes(StringUtil.bytesToString(data));
    }

    /**
     * Builds the theme table on first use, so the count reflects the stored slots.
     */
    public static int getThemeCount() {
        if (themeTable == null) {
            initThemes();
        }
        return themeCount;
    }

    /**
     * Returns the image for icon index i, 0 to 66, cached in Screen under ext:li: plus i. An icon
     * supplied by the current theme is decoded from its bytes. Otherwise StringUtil.loadImage is
     * tried with the number as its name, except for indexes 39 to 44, which only a theme can
     * supply. A miss is remembered as an empty array, so later calls neither load nor decode and
     * simply return null.
     */
    public static final Image getIcon(int i) {
        String key = StringUtil.concat("ext:li:", String.valueOf(i));
        Image image = Screen.getCached(key);
        if (image == null) {
            if (themeRecords[i] == null) {
                if (i < 39 || i > 44) {
                    image = StringUtil.loadImage(String.valueOf(i));
                }
                if (image == null) {
                    themeRecords[i] = new byte[0];
                }
            } else if (themeRecords[i].length != 0) {
                image = StringUtil.createImage(themeRecords[i], themeRecords[i].length);
            }
            Screen.putCached(key, image);
        }
        return image;
    }

    /** Skips the theme header and returns its third string. */
    private static final String readHeaderName(DataInputStream dataInputStream) throws IOException {
        dataInputStream.readInt();
        dataInputStream.readInt();
        dataInputStream.readInt();
        dataInputStream.readUTF();
        dataInputStream.readUTF();
        String name = dataInputStream.readUTF();
        dataInputStream.skip(dataInputStream.readShort());
        return name;
    }

    /**
     * A table of fewer than 404 entries is laid over theme 0's colours. Theme 0 is applied without
     * its header first, then the first count entries are overwritten and entries 389 to 396 are
     * set to entry 17. For example, a count of 300 keeps entries 300 to 403 from theme 0 before
     * entry 17 is copied into 389 to 396. Entries past 404 are read and dropped so the stream
     * stays aligned.
     */
    private static final void readColorTable(DataInputStream dataInputStream) throws IOException {
        short count = dataInputStream.readShort();
        if (count < colorTable.length) {
            applyTheme(loadThemeFile(0), false);
        }
        int[] colors = new int[colorTable.length];
        for (int i = 0; i < count; i++) {
            int color = dataInputStream.readInt();
            if (i < colorTable.length) {
                colors[i] = color;
            }
        }
        System.arraycopy(colors, 0, colorTable, 0, Math.max(0, Math.min(count, colorTable.length)));
        if (count < colorTable.length) {
            for (int i = 0; i < 8; i++) {
                colorTable[i + 389] = colorTable[17];
            }
        }
    }

    /**
     * Reads a count byte, then for each entry a presence byte (0 or 1; any other value fails) and,
     * if present, a short length followed by that many bytes. An index at or beyond the 67 slots
     * ends the loop after its bytes are read. themeRecords is swapped only after every entry
     * parses, so a -3 return keeps the previous icons, and absent entries stay null, letting
     * getIcon fall back to its own images.
     */
    private static final int readThemeRecords(DataInputStream dataInputStream) throws IOException {
        int count = dataInputStream.readByte();
        int length = themeRecords.length;
        byte[][] records = new byte[length][];
        for (int i = 0; i < count; i++) {
            byte present = dataInputStream.readByte();
            if (present > 1 || present < 0) {
                return -3;
            }
            if (present == 1) {
                short recordLength = dataInputStream.readShort();
                if (recordLength < 0) {
                    return -3;
                }
                byte[] record = new byte[recordLength];
                dataInputStream.readFully(record);
                if (i >= length) {
                    break;
                }
                records[i] = record;
            }
        }
        themeRecords = records;
        return 1;
    }

    /**
     * With withHeader, the header text is kept for extractParam and the colour table and icon
     * records are read. Without it, only colorTable changes, which readColorTable uses to lay
     * theme 0 under a shorter table. Returns 1 on success, -1 for null, empty or invalid data, -2
     * if anything throws and -3 for malformed icon records.
     */
    private static int applyTheme(byte[] data, boolean withHeader) {
        if (data != null && data.length > 0 && isValidTheme(data)) {
            DataInputStream dataInputStream = null;
            ByteArrayInputStream byteArrayInputStream = null;
            DecodingStream decodingStream = null;
            try {
                byteArrayInputStream = new ByteArrayInputStream(data);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                if (withHeader) {
                    headerText = readHeaderName(dataInputStream);
                } else {
                    readHeaderName(dataInputStream);
                }
                // Dropping the header reader first means the finally block closes only the reader
                // built on the decoder.
                dataInputStream = null;
                // The decoder wraps the same byte stream, so everything after the header is read
                // starting exactly where readHeaderName stopped.
                decodingStream = new DecodingStream(byteArrayInputStream);
                decodingStream.limit = Integer.MAX_VALUE;
                readColorTable(dataInputStream = new DataInputStream(decodingStream));
                if (withHeader && readThemeRecords(dataInputStream) == -3) {
                    return -3;
                }
                return 1;
            } catch (Throwable th) {
                return -2;
            } finally {
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                    } catch (Exception e) {
                    }
                }
                if (byteArrayInputStream != null) {
                    try {
                        byteArrayInputStream.close();
                    } catch (Exception e) {
                    }
                }
                if (decodingStream != null) {
                    try {
                        decodingStream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return -1;
    }

    /**
     * This check gates applyTheme and saveTheme and sets the validity flag in themeTable; data
     * shorter than 12 bytes fails before any int is read.
     */
    private static final boolean isValidTheme(byte[] data) {
        if (data.length >= 12 && StringUtil.readInt(data, 0) == 64700 && StringUtil.readInt(data, 4) == 1 && StringUtil.readInt(data, 8) == 1) {
            return true;
        }
        return false;
    }

    /**
     * The display name is the first string after the 12-byte header. A read failure yields null,
     * which saveTheme treats like an empty name.
     */
    private static final String readThemeName(byte[] data) {
        try {
            return StringUtil.readString(data, 12);
        } catch (Exception e) {
            return null;
        }
    }

    /** The preview follows three length-prefixed strings after the 12-byte header. */
    private static byte[] extractThemePreview(byte[] data) {
        int offset = 12;
        for (int i = 0; i < 3; i++) {
            if (offset < 0 || offset + 2 > data.length) {
                return null;
            }
            offset += StringUtil.readLength(data, offset) + 2;
        }
        if (offset < 0 || offset + 2 > data.length) {
            return null;
        }
        int length = StringUtil.readLength(data, offset);
        if (length < 0 || length > data.length - offset - 2) {
            return null;
        }
        byte[] preview = new byte[length];
        System.arraycopy(data, offset + 2, preview, 0, preview.length);
        return preview;
    }

    /**
     * Night mode means that theme slot 1 is the current theme.
     */
    public static final boolean isNightMode() {
        if (currentTheme == 1) {
            return true;
        }
        return false;
    }

    /**
     * Index 0 and night mode use colour 247 of the current colour table; indexes 1 to 8 pick from
     * the fixed list, so 3 gives its third entry. Values outside 0 to 8 become 0. The index is
     * stored even in night mode, so it applies again once another theme is in use and this method
     * runs.
     */
    public static void setThemeColor(int i) {
        int[] colors = {15658734, 11184810, 13565902, 16508354, 16771071, 16777166, 14872831, 13099263};
        if (i < 0 || i > colors.length) {
            i = 0;
        }
        themeColorIndex = (byte) i;
        if (isNightMode() || i == 0) {
            Screen.pageBackground = colorTable[247];
        } else {
            Screen.pageBackground = colors[i - 1];
        }
    }

    /** Reads the value written after the key and terminated by '%' in the theme header. */
    public static String extractParam(String key) {
        String value = null;
        try {
            int start;
            int end;
            if (StringUtil.hasText(headerText) && (start = headerText.indexOf(key)) != -1 && (end = headerText.indexOf("%", start)) != -1) {
                value = headerText.substring(start + key.length() + 1, end);
            }
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * storeNames[19] holds a single-record blob that saveCkBlob replaces as a whole.
     */
    public static final byte[] loadCkBlob() {
        return readStore(storeNames[19]);
    }

    public static boolean saveCkBlob(byte[] data) {
        return writeStore(storeNames[19], data, true, -1);
    }

    /**
     * High-end platforms report the level setting as a decimal string, so level 2 gives 2; all
     * other platforms report 99.
     */
    public static String getDeviceCode() {
        if (DeviceProfile.isHighEndPlatform()) {
            return String.valueOf((int) level);
        }
        return "99";
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, which
     * loadThemeFile's catch of Exception does not intercept.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
