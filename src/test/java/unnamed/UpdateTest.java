package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.Test;

/** A first start against a start-page server (StatusCanvas mode 3): the update check asks its /push. */
public class UpdateTest {

    /** A start-page server on 127.0.0.1 whose /push answers push (null: 500); its address is the portal setting. */
    static Vector serve(final String push) throws Exception {
        // A Vector, as the server's thread adds to it while the test reads it.
        final Vector hits = new Vector();
        // Port 0 lets the system pick a free port. The real one is read back for the portal
        // setting.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        server.createContext("/", x -> {
            hits.addElement(x.getRequestURI().toString());
            boolean check = x.getRequestURI().getPath().equals("/push");
            // With push null, String.valueOf gives the text "null", sent with status 500.
            byte[] body = (check ? String.valueOf(push) : "<title>Start</title><p>The start page</p>").getBytes("UTF-8");
            x.sendResponseHeaders(check && push == null ? 500 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        // Set before Phone.start, so the start being tested talks to this server.
        System.setProperty("webclient.portal", "127.0.0.1:" + server.getAddress().getPort());
        return hits;
    }

    @Test
    public void theCheckAppliesAndKeepsTheServersSettings() throws Exception {
        // The check's answer: one key=value setting per line.
        Vector hits = serve("version=7\ncsi=http://127.0.0.1/ad?\nmaxad=2\nservice=1\n");
        Phone.start();
        assertSame("the main screen follows the check", WebClient.mainScreen, Phone.current());
        // The first request is the check. v= is empty because no server version is kept yet.
        assertEquals("/push?id=-1&v=", hits.elementAt(0));
        assertEquals("http://127.0.0.1/ad?", NavTools.csiPrefix);
        assertEquals(2, NavTools.csiMaxAd);
        assertEquals("Share in the downloads is on", 1, ServerSettings.serviceMode);
        assertFalse("the main screen as it was: no start page", hits.contains("/"));
        // Clears the values in memory, so reloadSettings must bring back what the check stored.
        NavTools.lastServerVersion = "";
        ServerSettings.serviceMode = 0;
        SettingsStore.reloadSettings();
        assertEquals(1, ServerSettings.serviceMode);
        assertEquals("the version is kept: the next start loads the start page (mode 1)", "7", NavTools.lastServerVersion);
    }
}
