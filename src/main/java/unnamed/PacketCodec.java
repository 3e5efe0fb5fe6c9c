package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Codec of the packet trees (Node) of the cloud-download protocol and of the navigation export. A packet node keeps
 * its fields, in order, in Node.children; repeated items are linked through Node.next.
 * Wire form of a node: a tag byte, -1 for an absent node (nothing follows), else the value kind (0 none, 1 String,
 * 2 Integer, 3 byte[]) plus 4 when a next node follows; the value (writeUTF, writeInt, or an int length and the
 * bytes); a short field count and the fields; then the next node, if any.
 */
public final class PacketCodec {

    public static void write(DataOutputStream out, Node n) throws IOException {
        // Walks the next-list and stops at null or at an absent node; either is written as the -1
        // tag after the loop.
        for (; n != null && n.type != -1; n = n.next) {
            Object v = n.value;
            int kind = v instanceof String ? 1 : v instanceof Integer ? 2 : v instanceof byte[] ? 3 : 0;
            // Bit 4 is set whenever next is non-null, even if next is absent; the reader then gets
            // a -1 tag for it and leaves it absent.
            out.writeByte(kind | (n.next != null ? 4 : 0));
            if (kind == 1) {
                // writeUTF takes at most 65535 encoded bytes; a longer string throws.
                out.writeUTF((String) v);
            } else if (kind == 2) {
                out.writeInt(((Integer) v).intValue());
            } else if (kind == 3) {
                out.writeInt(((byte[]) v).length);
                out.write((byte[]) v);
            }
            int count = n.children == null ? 0 : n.children.length;
            out.writeShort(count);
            for (int i = 0; i < count; i++) {
                write(out, (Node) n.children[i]);
            }
            if (n.next == null) {
                // Last node: no trailing -1 is written, since the cleared bit 4 already ends the
                // list.
                return;
            }
        }
        out.writeByte(-1);
    }

    /**
     * Reads a tree into root. The fields root already holds (NavTools.newTree) are the shape expected: those the
     * input lacks stay absent (type -1), and each node of a next-list gets the same expected shape.
     */
    public static void read(DataInputStream in, Node root) {
        try {
            // Any failure ends reading; the nodes filled so far keep their values.
            fill(in, root);
        } catch (Exception e) {
            // a truncated or malformed tree: what was not read stays absent
        }
    }

    private static void fill(DataInputStream in, Node n) throws IOException {
        while (true) {
            int tag = in.readByte();
            if (tag == -1) {
                return;
            }
            n.type = 0;
            // The next node is shaped before this node's fields are read, so it gets the expected
            // shape, not what arrives.
            Node following = (tag & 4) != 0 ? shape(n) : null;
            int kind = tag & 3;
            if (kind == 1) {
                n.value = in.readUTF();
            } else if (kind == 2) {
                n.value = new Integer(in.readInt());
            } else if (kind == 3) {
                // The length comes from the input; a negative one throws and ends reading.
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                n.value = b;
            }
            int count = in.readUnsignedShort();
            Object[] old = n.children;
            // Children only grow. Expected fields past count stay absent, and existing ones keep
            // their nested shape.
            if (count > 0 && (old == null || old.length < count)) {
                n.children = new Object[count];
                for (int i = 0; i < count; i++) {
                    n.children[i] = old != null && i < old.length ? old[i] : new Node();
                }
            }
            for (int i = 0; i < count; i++) {
                Node field = (Node) n.children[i];
                // Reset to absent first, so a field whose tag is -1 ends up absent.
                field.type = -1;
                fill(in, field);
            }
            if (following == null) {
                return;
            }
            // Links the pre-shaped node and reads into it on the next pass.
            n = n.next = following;
        }
    }

    /** An absent node with the fields of template (null: none), all absent. */
    static Node shape(Node template) {
        Node n = new Node();
        n.type = -1;
        Object[] f = template == null ? null : template.children;
        if (f != null) {
            n.children = new Object[f.length];
            for (int i = 0; i < f.length; i++) {
                n.children[i] = shape((Node) f[i]);
            }
        }
        return n;
    }

    /** Field `index` of a packet node, or null. */
    public static Node child(Node parent, int index) {
        if (parent == null || parent.children == null || index < 0 || index >= parent.children.length) {
            return null;
        }
        return (Node) parent.children[index];
    }
}
