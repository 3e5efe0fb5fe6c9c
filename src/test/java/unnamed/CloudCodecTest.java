/*
 * Checks the packet codec and the cloud commands by building command trees with NavTools, writing
 * and reading them with PacketCodec, and comparing the printed form of each tree. A second test
 * posts each command over HTTP to a local cloud server started once for the class, together with a
 * small web server that serves a 50000-byte file for the cloud to fetch. The tests follow one
 * session: unsigned first, then a query, an upload polled until done, a renew, a delete, and a
 * fetch that fails.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.CloudServer;

/**
 * The UCLX packet codec (PacketCodec, NavTools' builders) and each command against the replacement cloud server,
 * with the packets framed and parsed as DownloadScreen.buildPacket/parseResponse do.
 */
public class CloudCodecTest {

    private static CloudServer cloud;
    private static HttpServer web;
    /**
     * Filled in servers with i*7 cut to a byte, so the cloud's copy can be compared byte by byte.
     */
    private static final byte[] FILE = new byte[50000];

    @BeforeClass
    public static void servers() throws Exception {
        cloud = new CloudServer();
        // The cloud's address comes from this property; port 0 lets the system pick one.
        System.setProperty("webclient.cloud", "127.0.0.1:" + cloud.start(0) + "/uclx");
        for (int i = 0; i < FILE.length; i++) {
            FILE[i] = (byte) (i * 7);
        }
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/f.bin", x -> {
            x.sendResponseHeaders(200, FILE.length);
            x.getResponseBody().write(FILE);
            x.close();
        });
        web.start();
    }

    @AfterClass
    public static void stop() {
        cloud.stop();
        web.stop(0);
    }

    @Test
    public void codecRoundTrip() throws Exception {
        Node q = NavTools.queryCommand("1", "7", null, 3);
        Node req = NavTools.newRoot(q);
        // Commands are chained through next under one root, so the whole request makes a single
        // round trip.
        q.next = NavTools.uploadCommand("2", StringUtil.toBytes("http://a/b"), null, StringUtil.toBytes("http://a/"),
                StringUtil.toBytes("b \u4E2D"), 12, 0);
        q.next.next = NavTools.deleteCommand("3", "p1", (byte) 1);
        q.next.next.next = NavTools.refreshCommand("4", "p1");
        q.next.next.next.next = NavTools.retryCommand("5", "p2");
        // Trees are compared by their printed form, since Node is not compared by value here.
        assertEquals(dump(req), dump(readBack(req, new Node())));

        // An item here is id, then two numbers, a name, a URL and an absent last field.
        Node item = leaves(new Object[] {"p1", 0, 1, StringUtil.toBytes("b"), StringUtil.toBytes("http://x/b"), null});
        item.next = leaves(new Object[] {"p2", 2, 1});
        Node result = leaves(new Object[] {1, 0, "1", null, 5});
        result.next = leaves(new Object[] {3, 2, "3", StringUtil.toBytes("http://x/signin"), 5});
        Node list = leaves(new Object[] {item, "tok", leaves(new Object[] {StringUtil.toBytes("New"), null}), "5"});
        Node resp = leaves(new Object[] {list, result});
        assertEquals(dump(resp), dump(readBack(resp, new Node())));
        // fields missing on the wire come back absent, never null, where parseResponse dereferences them
        Node empty = readBack(leaves(new Object[] {null, null}), NavTools.newTree());
        assertEquals(-1, PacketCodec.child(empty, 0).type);
        // Asking for a child of an absent field also gives a node of type -1.
        assertEquals(-1, PacketCodec.child(PacketCodec.child(empty, 0), 2).type);
        assertEquals(-1, PacketCodec.child(empty, 1).type);
    }

    @Test
    public void commandsAgainstTheServer() throws Exception {
        // no session yet: the phone is not signed in, and is given the sign-in link
        Node r = post(NavTools.refreshCommand("1", "nothing"));
        assertEquals(-1, PacketCodec.child(r, 0).type);
        // The result code is 2 and the list is absent; field 3 of the result is the sign-in link.
        assertEquals(2, code(r));
        String signIn = text(PacketCodec.child(PacketCodec.child(r, 1), 3));
        assertTrue(signIn.endsWith("/uclx/signin"));

        // the first query signs in: a session token and an empty list
        r = post(NavTools.queryCommand("2", null, null, 0));
        assertEquals(0, code(r));
        Node list = PacketCodec.child(r, 0);
        // The session token in field 1 of the list must be sent with later queries.
        String session = (String) PacketCodec.child(list, 1).value;
        assertNotNull(session);
        // An empty list has an item whose id is null.
        assertEquals(null, PacketCodec.child(PacketCodec.child(list, 0), 0).value);
        assertTrue(text(PacketCodec.child(PacketCodec.child(list, 2), 1)).endsWith("/uclx/new"));

        // submit a URL; the server fetches it and reports it done
        String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/f.bin";
        r = post(NavTools.uploadCommand("3", StringUtil.toBytes(url), null, null, StringUtil.toBytes("f.bin"), 0, 0));
        assertEquals(0, code(r));
        Node it = null;
        // The fetch runs on the server, so the list is queried every 50 ms, up to 5 seconds, until
        // the item's state in field 1 is 0.
        for (int i = 0; i < 100 && (it == null || num(it, 1) != 0); i++) {
            Thread.sleep(50);
            it = PacketCodec.child(PacketCodec.child(post(NavTools.queryCommand("4", null, session, 0)), 0), 0);
        }
        assertEquals(0, num(it, 1));
        assertEquals("f.bin", text(PacketCodec.child(it, 7)));
        assertEquals(FILE.length, num(it, 8));
        // Field 4 is the URL of the cloud's copy; its bytes must match the file served.
        assertArrayEquals(FILE, get(text(PacketCodec.child(it, 4))));
        String id = (String) PacketCodec.child(it, 0).value;

        // renew restarts its time; delete drops it
        r = post(NavTools.refreshCommand("5", id));
        assertEquals(0, code(r));
        // After the renew, the time left in field 12 is within 10 seconds of 3 days (259200
        // seconds).
        assertTrue(num(PacketCodec.child(PacketCodec.child(r, 0), 0), 12) > 3 * 86400 - 10);
        r = post(NavTools.deleteCommand("6", id, (byte) 1));
        assertEquals(0, code(r));
        // The list after the delete is empty, shown by a null item id.
        assertEquals(null, PacketCodec.child(PacketCodec.child(PacketCodec.child(r, 0), 0), 0).value);

        // a URL that cannot be fetched ends failed
        post(NavTools.uploadCommand("7", StringUtil.toBytes(url.replace("f.bin", "none")), null, null, null, 0, 0));
        // Polling reuses the done item, whose state 0 starts the loop; it ends when the failed
        // fetch reaches state 3.
        for (int i = 0; i < 100 && num(it, 1) != 3; i++) {
            Thread.sleep(50);
            it = PacketCodec.child(PacketCodec.child(post(NavTools.queryCommand("8", null, session, 0)), 0), 0);
        }
        assertEquals(3, num(it, 1));
    }

    /** Sends one command framed as DownloadScreen.buildPacket does; returns the response tree as parseResponse reads it. */
    private static Node post(Node command) throws Exception {
        ByteArrayOutputStream tree = new ByteArrayOutputStream();
        PacketCodec.write(new DataOutputStream(tree), NavTools.newRoot(command));
        String[] address = Url.splitUrl(NavTools.photoServer);
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + address[0] + address[1]).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // A 16-byte head starting with "UCLX" goes before the encoded tree.
        c.getOutputStream().write(StringUtil.concat(new byte[] {'U', 'C', 'L', 'X', 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                StringUtil.encode(tree.toByteArray())));
        assertEquals(200, c.getResponseCode());
        assertEquals("application/octet-stream", c.getContentType());
        DataInputStream in = new DataInputStream(c.getInputStream());
        byte[] head = new byte[16];
        in.readFully(head);
        assertEquals("UCLX", new String(head, 0, 4));
        byte[] body = readAll(in);
        // The body is decoded in place; its last 2 bytes are left out of the parse.
        StringUtil.decodeInPlace(body);
        Node root = NavTools.newTree();
        PacketCodec.read(new DataInputStream(new ByteArrayInputStream(body, 0, body.length - 2)), root);
        return root;
    }

    private static Node readBack(Node tree, Node into) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        PacketCodec.write(new DataOutputStream(bo), tree);
        PacketCodec.read(new DataInputStream(new ByteArrayInputStream(bo.toByteArray())), into);
        return into;
    }

    /** A node whose fields are the given Nodes, or leaves of the values (null: absent). */
    private static Node leaves(Object[] fields) {
        Node n = new Node();
        n.children = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Node f = fields[i] instanceof Node ? (Node) fields[i] : new Node();
            if (f != fields[i]) {
                f.value = fields[i];
                f.type = fields[i] == null ? -1 : 0;
            }
            n.children[i] = f;
        }
        return n;
    }

    /**
     * Prints each node as type:value, then its children in brackets, then ">", along the next
     * chain; "b" and "i" prefixes keep a string "5" apart from a byte array or an Integer 5.
     */
    private static String dump(Node n) {
        StringBuffer sb = new StringBuffer();
        for (; n != null; n = n.next) {
            sb.append(n.type).append(':').append(n.value instanceof byte[] ? "b" + StringUtil.bytesToString((byte[]) n.value)
                    : n.value instanceof Integer ? "i" + n.value : n.value).append('(');
            for (int i = 0; n.children != null && i < n.children.length; i++) {
                sb.append(dump((Node) n.children[i])).append(',');
            }
            sb.append(")>");
        }
        return sb.toString();
    }

    private static int code(Node root) {
        // The result code is field 1 of the root's child 1.
        return num(PacketCodec.child(root, 1), 1);
    }

    private static int num(Node n, int field) {
        // Unboxes a number field; an absent field fails here, since its value is null.
        return ((Integer) PacketCodec.child(n, field).value).intValue();
    }

    private static String text(Node n) {
        return StringUtil.bytesToString((byte[]) n.value);
    }

    private static byte[] get(String url) throws Exception {
        return readAll(new URL(url).openStream());
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1.
        for (int b; (b = in.read()) >= 0;) {
            bo.write(b);
        }
        return bo.toByteArray();
    }
}
