/*
 * Exercises SettingsStore against the record stores of the MIDlet that Phone.start() runs, and
 * every test calls that first so it can also run alone. Settings are static fields, so a test sets
 * them, saves, overwrites them in memory and reloads, which proves the values came from storage.
 * Tests then restore the values they changed and save again. Themes are built in memory as .uct
 * bytes by uct() and png(), installed with saveTheme, and checked through the theme-manager page
 * text, colorTable and icon 28.
 */
package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Settings in record store "A" and the .uct themes of SettingsStore, in the running MIDlet. */
public class SettingsTest {

    @Test
    public void changedSettingsSurviveSaveAndReload() throws Exception {
        Phone.start();
        SettingsStore.textLayoutMode = 2;
        SettingsStore.disableJavaScript = 1;
        SettingsStore.directLinks = false;
        SettingsStore.openMode = 2;
        SettingsStore.imageMode = 0;
        assertTrue(SettingsStore.saveSettings());
        // Each field gets a value other than the saved one, so the asserts below pass only if
        // reloadSettings reads the stored values back.
        SettingsStore.textLayoutMode = 0;
        SettingsStore.disableJavaScript = 0;
        SettingsStore.directLinks = true;
        SettingsStore.openMode = 0;
        SettingsStore.imageMode = 3;
        assertTrue(SettingsStore.reloadSettings());
        assertEquals(2, SettingsStore.textLayoutMode);
        assertEquals(1, SettingsStore.disableJavaScript);
        assertFalse(SettingsStore.directLinks);
        assertEquals(2, SettingsStore.openMode);
        assertEquals(0, SettingsStore.imageMode);
        // Writes back the values set before the reload and saves them, so the record no longer
        // carries this test's values.
        SettingsStore.textLayoutMode = SettingsStore.disableJavaScript = SettingsStore.openMode = 0;
        SettingsStore.directLinks = true;
        SettingsStore.imageMode = 3;
        SettingsStore.saveSettings();
    }

    @Test
    public void resetBringsTheDefaultsBack() throws Exception {
        Phone.start();
        // Theme 1 is chosen first so that the reset has a theme and page colour to undo.
        SettingsStore.useTheme(1);
        SettingsStore.textLayoutMode = 1;
        SettingsStore.resetPreferences();
        SettingsStore.reloadSettings();
        assertEquals(0, SettingsStore.textLayoutMode);
        assertEquals(0, SettingsStore.currentTheme);
        assertEquals("the day theme's page colour", 0xFFFFFF, Screen.pageBackground);
    }

    /** Step-1 fault: a record of a longer glyph table stopped the load at its extra keys. */
    @Test
    public void recordOfALongerGlyphTableStillLoads() throws Exception {
        Phone.start();
        // The real table is kept so it can be put back before the reload; only the saved record
        // sees the three extra entries.
        Object[] table = Shortcuts.table;
        Object[] longer = new Object[table.length + 3];
        for (int i = 0; i < longer.length; i++) {
            // Each extra entry is an Integer 1 with a short array of two zeros.
            longer[i] = i < table.length ? table[i] : new Object[] {new Integer(1), new short[] {0, 0}};
        }
        Shortcuts.table = longer;
        // cacheMode is 1 only while saving and is cleared before the reload, so reading 1
        // afterwards means it came from the record.
        SettingsStore.cacheMode = 1;
        SettingsStore.saveSettings();
        Shortcuts.table = table;
        SettingsStore.cacheMode = 0;
        SettingsStore.reloadSettings();
        assertEquals("a setting after the glyph keys", 1, SettingsStore.cacheMode);
        SettingsStore.cacheMode = 0;
        SettingsStore.saveSettings();
    }

    @Test
    public void themeIsInstalledListedUsedAndDeleted() throws Exception {
        Phone.start();
        // Compared at the end to show that deleting the theme brings the count back to where it
        // was.
        int count = SettingsStore.getThemeCount();
        int slot = SettingsStore.saveTheme(uct("Moss", 0x123456), "/c/moss.uct");
        // An installed theme must not take slot 0 or 1, both of which these tests use with
        // useTheme.
        assertTrue(slot >= 2);
        assertTrue(pageText().indexOf("Moss") >= 0);
        // Before the theme is used, icon 28 is 13 pixels wide; the theme's icon is 7 wide, so
        // width tells the two apart.
        assertEquals(13, SettingsStore.getIcon(28).getWidth());
        assertTrue(SettingsStore.useTheme(slot));
        // Index 247 is the only colour that uct() sets to bg; every other entry is 0x333333.
        assertEquals(0x123456, SettingsStore.colorTable[247]);
        assertEquals(0x123456, Screen.pageBackground);
        assertEquals("the theme's icon", 7, SettingsStore.getIcon(28).getWidth());
        assertFalse("the theme in use stays", SettingsStore.deleteTheme(slot));
        SettingsStore.useTheme(0);
        assertEquals(13, SettingsStore.getIcon(28).getWidth());
        // Deleting succeeds once another theme is in use.
        assertTrue(SettingsStore.deleteTheme(slot));
        assertEquals(count, SettingsStore.getThemeCount());
        assertTrue(pageText().indexOf("Moss") < 0);
    }

    @Test
    public void fileThatIsNotAThemeIsRefused() throws Exception {
        Phone.start();
        Display display = Display.getDisplay(WebClient.instance);
        // This refusal returns -2 and shows an Alert whose text is two strings joined by a
        // fullwidth comma, U+FF0C.
        assertEquals("shorter than a theme header", -2, SettingsStore.saveTheme("no".getBytes(), "/c/notes.uct"));
        assertTrue(Phone.shown(Alert.class) instanceof Alert);
        assertEquals(Strings.get(121) + "\uff0c" + Strings.get(64), ((Alert) display.getCurrent()).getString());
        // Puts the main screen back so the Alert does not stay current for later tests.
        display.setCurrent(WebClient.mainScreen);
    }

    /** The texts of the theme-manager page, one string. */
    private static String pageText() {
        Document d = SettingsStore.buildExtManagerPage();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < d.strings.size(); i++) {
            // Each entry of strings is a char array; they are appended in order into one string to
            // search.
            sb.append((char[]) d.strings.elementAt(i));
        }
        return sb.toString();
    }

    /** A .uct theme: header, name, params, preview; body: 404 colours (page colour bg), icon 28 of 7 x 9. */
    private static byte[] uct(String name, int bg) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header layout: three ints, then the name, an empty string and the params, each written
        // with writeUTF, then the preview as a short length followed by its PNG bytes.
        out.writeInt(64700);
        out.writeInt(1);
        out.writeInt(1);
        out.writeUTF(name);
        out.writeUTF("");
        out.writeUTF("skin_css=body{color:#123456}%");
        byte[] preview = png(46, 46, bg);
        out.writeShort(preview.length);
        out.write(preview);
        // Body layout: a short count of 404 int colours, then a byte 29 followed by 28 zero bytes,
        // then a byte 1 and the icon as a short length plus its PNG bytes.
        out.writeShort(404);
        for (int i = 0; i < 404; i++) {
            out.writeInt(i == 247 ? bg : 0x333333);
        }
        out.writeByte(29);
        for (int i = 0; i < 28; i++) {
            out.writeByte(0);
        }
        byte[] icon = png(7, 9, 0x00FF00);
        out.writeByte(1);
        out.writeShort(icon.length);
        out.write(icon);
        return bytes.toByteArray();
    }

    private static byte[] png(int w, int h, int rgb) throws Exception {
        // TYPE_INT_RGB has no alpha, so every pixel is the given colour, fully opaque.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
