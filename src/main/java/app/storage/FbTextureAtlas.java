/*
 * Reads a flatbuffers texture atlas as AtlasData. parse switches the buffer to little-endian and
 * points a Root table at the root offset. Each getRegion call then builds a new Region table over
 * the same buffer, and each Region getter reads its string from the buffer on every call.
 */
package app.storage;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.data.Controller;
import data.AtlasData;
import data.RegionData;

/**
 * A texture atlas read from its flatbuffers file (".bin" next to the atlas png). Root table:
 * field 0 = vector of regions; region table: name, left, top, width, height, right, bottom, all
 * strings.
 */
public final class FbTextureAtlas extends Controller implements AtlasData {

    private final Root root;

    private FbTextureAtlas(Root root) {
        super(root);
        this.root = root;
    }

    public static FbTextureAtlas parse(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        Root root = new Root();
        // The int at the buffer's position is the root table's offset from that position, so
        // adding the position gives the table's absolute index.
        root.init(buffer.getInt(buffer.position()) + buffer.position(), buffer);
        return new FbTextureAtlas(root);
    }

    @Override
    public int getSize() {
        return root.regionCount();
    }

    @Override
    public RegionData getRegion(int index) {
        return root.region(index);
    }

    static final class Root extends Table {
        void init(int i, ByteBuffer bb) {
            __reset(i, bb);
        }

        int regionCount() {
            // Vtable offset 4 is field 0. A result of 0 means the vector is absent, which counts
            // as no regions.
            int o = __offset(4);
            return o != 0 ? __vector_len(o) : 0;
        }

        Region region(int j) {
            int o = __offset(4);
            if (o == 0) throw new IndexOutOfBoundsException("no regions");
            Region r = new Region();
            // Each vector element is a 4-byte offset to a region table, which __indirect resolves.
            // j must be below regionCount().
            r.init(__indirect(__vector(o) + j * 4), bb);
            return r;
        }
    }

    static final class Region extends Table implements RegionData {
        void init(int i, ByteBuffer bb) {
            __reset(i, bb);
        }

        private String field(int index) {
            // Field n sits at vtable offset 4 + 2n, so name (0) is at 4 and bottom (6) is at 16.
            // An absent field gives null.
            int o = __offset(4 + index * 2);
            return o != 0 ? __string(o + bb_pos) : null;
        }

        @Override
        public String name() {
            return field(0);
        }

        @Override
        public String getLeft() {
            return field(1);
        }

        @Override
        public String getTop() {
            return field(2);
        }

        @Override
        public String getWidth() {
            return field(3);
        }

        @Override
        public String getHeight() {
            return field(4);
        }

        @Override
        public String getRight() {
            return field(5);
        }

        @Override
        public String getBottom() {
            return field(6);
        }
    }
}
