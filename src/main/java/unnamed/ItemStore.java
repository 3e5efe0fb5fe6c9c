package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * A small log of the URLs opened from navigation cells, most recent first, kept in record store "V".
 * Entry: Object[] {String url, Byte position (cell slot + 1), Byte kind (0 collected, 1 pinned)}.
 */
public final class ItemStore {

    private static final String STORE = "V";
    private static final int MAX = 20;
    private static Vector items;

    /** The entry for url opened from a cell of this kind, or null. */
    public static synchronized Object find(String url, int kind) {
        load();
        for (int i = 0; i < items.size(); i++) {
            Object[] e = (Object[]) items.elementAt(i);
            if (((Byte) e[2]).byteValue() == kind && e[0].equals(url)) {
                return e;
            }
        }
        return null;
    }

    /** Records that url was opened from cell `position` of this kind, and saves the log. */
    public static synchronized void update(String url, byte position, byte kind) {
        if (url == null) {
            return;  // an empty cell
        }
        load();
        for (int i = items.size() - 1; i >= 0; i--) {
            if (((Object[]) items.elementAt(i))[0].equals(url)) {
                items.removeElementAt(i);
            }
        }
        items.insertElementAt(new Object[] {url, new Byte(position), new Byte(kind)}, 0);
        if (items.size() > MAX) {
            items.setSize(MAX);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(items.size());
            for (int i = 0; i < items.size(); i++) {
                Object[] e = (Object[]) items.elementAt(i);
                out.writeUTF((String) e[0]);
                out.writeByte(((Byte) e[1]).byteValue());
                out.writeByte(((Byte) e[2]).byteValue());
            }
            out.close();
            SettingsStore.writeStoreDefault(STORE, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    private static void load() {
        if (items != null) {
            return;
        }
        items = new Vector();
        byte[] data = SettingsStore.readStore(STORE);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int n = in.readByte(); n > 0; n--) {
                items.addElement(new Object[] {in.readUTF(), new Byte(in.readByte()), new Byte(in.readByte())});
            }
            in.close();
        } catch (Exception e) {
        }
    }
}
