/*
 * Writes a two-node display tree into a FlatBuffer by hand, a root holding one child that has a
 * region, and checks what MpFbDisplayObject.parse reads back from each field slot. Fields left
 * unset read as null, and the holder finds the child by its name.
 */
package rs.lib.mp.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.flatbuffers.FlatBufferBuilder;

import org.junit.Test;

import java.nio.ByteBuffer;

public class MpFbDisplayObjectTest {
    private static int region(FlatBufferBuilder b, String l, String t, String w, String h) {
        // All strings are created before startTable, because FlatBuffers does not allow building
        // other objects while a table is open.
        int[] s = {b.createString(l), b.createString(t), b.createString(w), b.createString(h)};
        b.startTable(4);
        // The four strings fill slots 0 to 3 in order; the test below reads the third one, the
        // width, back through getSubtitle.
        for (int i = 0; i < 4; i++) b.addOffset(i, s[i], 0);
        return b.endTable();
    }

    @Test
    public void treeIsReadFromFlatbuffer() {
        FlatBufferBuilder b = new FlatBufferBuilder();
        int leafType = b.createString("image");
        int leafName = b.createString("tree");
        int leafX = b.createString("12");
        int leafNamed = b.createString("true");
        int leafRegion = region(b, "1", "2", "30", "40");
        // The slots used here are 0 type, 1 name, 2 x, 8 named, 9 region and 11 children; no y is
        // written, so getY reads null.
        b.startTable(12);
        b.addOffset(0, leafType, 0);
        b.addOffset(1, leafName, 0);
        b.addOffset(2, leafX, 0);
        b.addOffset(8, leafNamed, 0);
        b.addOffset(9, leafRegion, 0);
        int leaf = b.endTable();
        int children = b.createVectorOfTables(new int[]{leaf});
        int rootName = b.createString("root");
        b.startTable(12);
        b.addOffset(1, rootName, 0);
        b.addOffset(11, children, 0);
        int root = b.endTable();
        b.finish(root);
        ByteBuffer bytes = ByteBuffer.wrap(b.sizedByteArray());

        MpFbDisplayObject tree = MpFbDisplayObject.parse(bytes);
        assertEquals("root", tree.getName());
        assertNull(tree.getType());
        assertEquals(1, tree.getChildCount());
        MpFbDisplayObject child = tree.getChild(0);
        assertEquals("image", child.getType());
        assertEquals("12", child.getX());
        assertNull(child.getY());
        assertEquals("true", child.getNamed());
        assertNotNull(child.getRegion());
        assertEquals(30f, Float.parseFloat(child.getRegion().getSubtitle()), 0f);
        assertEquals(child, new MpFbDisplayObjectHolder(tree).findDob("tree"));
    }
}
