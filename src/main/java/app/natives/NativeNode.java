package app.natives;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * One table of a flatbuffers file read in place ("native" data): its fields are numbered from 0 in
 * the order of the schema, and each reader picks them by number. Absent fields give the default.
 */
public class NativeNode extends Table {

    /**
     * Points this node at the table that starts at pos in bb.
     */
    public NativeNode init(int pos, ByteBuffer bb) {
        __reset(pos, bb);
        return this;
    }

    private int fieldOffset(int field) {
        return __offset(4 + field * 2);
    }

    public boolean has(int field) {
        return fieldOffset(field) != 0;
    }

    public String getString(int field) {
        int o = fieldOffset(field);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public int getInt(int field, int defaultValue) {
        int o = fieldOffset(field);
        return o != 0 ? bb.getInt(o + bb_pos) : defaultValue;
    }

    public float getFloat(int field, float defaultValue) {
        int o = fieldOffset(field);
        return o != 0 ? bb.getFloat(o + bb_pos) : defaultValue;
    }

    public boolean getBoolean(int field, boolean defaultValue) {
        int o = fieldOffset(field);
        return o != 0 ? bb.get(o + bb_pos) != 0 : defaultValue;
    }

    /**
     * The child table in the field, null when absent.
     */
    public NativeNode getNode(int field) {
        int o = fieldOffset(field);
        if (o == 0) return null;
        return new NativeNode().init(__indirect(o + bb_pos), bb);
    }

    public int getNodeCount(int field) {
        int o = fieldOffset(field);
        return o != 0 ? __vector_len(o) : 0;
    }

    /**
     * Table j of the vector of tables in the field.
     */
    public NativeNode getNodeAt(int field, int j) {
        int o = fieldOffset(field);
        return new NativeNode().init(__indirect(__vector(o) + j * 4), bb);
    }
}
