package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Codec of the packet trees (Node) of the cloud-download protocol and of the navigation export. A packet node keeps
 * its fields, in order, in Node.children; repeated items are linked through Node.next.
 */
public final class FrameListener {

    public static void write(DataOutputStream out, Node root) throws IOException {
        // step 10: serialise the tree (the server's wire format)
    }

    public static void read(DataInputStream in, Node root) {
        // step 10: parse a response into root (absent fields get type -1)
    }

    /** Field `index` of a packet node, or null. */
    public static Node child(Node parent, int index) {
        if (parent == null || parent.children == null || index < 0 || index >= parent.children.length) {
            return null;
        }
        return (Node) parent.children[index];
    }
}
