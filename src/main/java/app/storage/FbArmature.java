package app.storage;

import app.natives.NativeNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The root table of a skeleton (armature) flatbuffers file; its fields are read by the skeleton
 * data parser.
 */
public final class FbArmature extends NativeNode {

    public static FbArmature parse(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        FbArmature armature = new FbArmature();
        armature.__reset(buffer.getInt(buffer.position()) + buffer.position(), buffer);
        return armature;
    }
}
