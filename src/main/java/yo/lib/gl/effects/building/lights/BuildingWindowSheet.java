/*
 * Batches lit building windows into one GL draw. addWindow writes each window as a four-vertex
 * quad into CPU arrays. complete() shuffles which room each run of windows belongs to and copies
 * the arrays into direct buffers. doRender then draws every quad in a single glDrawElements call.
 * Each vertex carries position, RGBA colour and a room index, and the shader gets the room count,
 * the highest lit room index and an offset, so lighting can vary per room through uniforms without
 * touching geometry. All windows must be added before complete(), and rendering does nothing until
 * buffers exist and at least one room is lit.
 */
package yo.lib.gl.effects.building.lights;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Collections;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.pixi.GlSpriteBase;

public class BuildingWindowSheet extends GlSpriteBase {

    /**
     * Floats per vertex are x, y, r, g, b, alpha and room index; doRender's 28-byte stride and its
     * attribute offsets 0, 2 and 6 depend on this layout.
     */
    private static final int VERTEX_LENGTH = 7;
    private static final int QUAD_VERTEX_COUNT = 4;
    private static final int QUAD_INDEX_COUNT = 6;
    /**
     * Capacity is fixed here. Slots never filled by addWindow stay zero, so their six indices are
     * all 0 and form degenerate triangles that draw nothing.
     */
    private int myWindowCount = 0;
    private float[] myVertices;
    private short[] myIndices;
    /**
     * Next slot addWindow writes. It is not checked against myWindowCount, so the caller must add
     * at most the constructor count of windows or the array writes go out of bounds.
     */
    private short myWindowIndex = 0;
    private FloatBuffer myVertexBuffer;
    private ShortBuffer myIndexBuffer;
    /**
     * doRender sends roomLitCount - 1 as uMaxLitRoomIndex, and a value of zero makes it return
     * before drawing.
     */
    public int roomLitCount;
    public int roomIndexOffset;
    /**
     * Serves both as the room index stamped on windows being added and as uRoomCount at render;
     * shuffleRoomIndices permutes indices 0 to currentRoomCount - 1.
     */
    public int currentRoomCount;
    public String name;
    /**
     * Set by complete() so validateGeometry rebuilds the direct buffers once; later calls, such as
     * the one in doInit, then return at once.
     */
    private boolean myIsGeometryInvalid;
    /**
     * The first four entries are colour multipliers and the next four are offsets, sent as
     * uCtMultiply and uCtAdd.
     */
    private float[] myCtVector = ColorUtils.instance.createDefaultColorTransform();

    public BuildingWindowSheet(int count) {
        roomLitCount = 0;
        roomIndexOffset = 0;
        currentRoomCount = 0;
        myIsGeometryInvalid = false;

        myWindowCount = count;
        myVertices = new float[count * QUAD_VERTEX_COUNT * VERTEX_LENGTH];
        myIndices = new short[count * QUAD_INDEX_COUNT];
    }

    private void createProgramAndUpload() {
        // Acquires the window shader with an empty set of extra defines; the geometry is copied to
        // buffers separately in validateGeometry.
        shader = renderer.getShaderManager().acquire(renderer, "shaders/building_window_sheet.glsl", Collections.emptySet());
    }

    // Replaces the room index of each run of consecutive windows with a random permutation of the rooms
    private void shuffleRoomIndices() {
        int roomCount = currentRoomCount;
        int[] rooms = new int[roomCount];
        for (int i = 0; i < roomCount; i++) {
            rooms[i] = i;
        }
        int windowIndex = 0;
        for (int i = 0; i < roomCount; i++) {
            // Picks from the first roomCount - i unused rooms, then moves the last unused entry
            // into the picked slot so it stays selectable. With 3 rooms, picking index 0 at i=0
            // gives room 0 to run 0 and leaves {2,1} for the next picks.
            int nextIndex = (int) Math.floor(Math.random() * (roomCount - i));
            int nextRoomIndex = rooms[nextIndex];
            rooms[nextIndex] = rooms[roomCount - 1 - i];
            int windowCount = myVertices.length / (VERTEX_LENGTH * QUAD_VERTEX_COUNT);
            while (true) {
                // Reads the room index of the window's first vertex. Windows must be stored in
                // runs of ascending room index, so that run i starts where run i-1 ended;
                // windowIndex only moves forward, so runs already rewritten are never read again.
                int roomIndex = (int) (myVertices[windowIndex * VERTEX_LENGTH * QUAD_VERTEX_COUNT + VERTEX_LENGTH - 1]);
                if (roomIndex != i) break;
                for (int k = 0; k < 4; k++) {
                    // Writes the new index into offset 6 of all four vertices, so the whole quad
                    // belongs to one room.
                    myVertices[windowIndex * VERTEX_LENGTH * QUAD_VERTEX_COUNT + VERTEX_LENGTH - 1 + k * VERTEX_LENGTH] = nextRoomIndex;
                }
                windowIndex++;
                if (windowIndex >= windowCount) break;
            }
        }
    }

    private void validateGeometry() {
        if(!myIsGeometryInvalid) {
            return;
        }
        myIsGeometryInvalid = false;
        ByteOrder byteOrder = ByteOrder.nativeOrder();
        // GL reads client-side arrays only through direct buffers in native byte order, so the
        // arrays are copied. position(0) makes GL read from the start.
        myIndexBuffer = ByteBuffer.allocateDirect(myIndices.length * Short.BYTES)
                .order(byteOrder).asShortBuffer();
        myIndexBuffer.put(myIndices);
        ((Buffer) myIndexBuffer).position(0);
        myVertexBuffer = ByteBuffer.allocateDirect(myVertices.length * Float.BYTES)
                .order(byteOrder).asFloatBuffer();
        myVertexBuffer.put(myVertices);
        ((Buffer) myVertexBuffer).position(0);
    }

    public void addWindow(int color, float x, float y, float width, float height) {
        float roomIndex = currentRoomCount;
        // The colour is unpacked from its low three bytes: 0xFF8040 gives r=1, g≈0.502, b≈0.251.
        // The top byte is ignored and alpha is fixed at 1.
        float r = (color >> 16 & 255) / 255f;
        float g = (color >> 8 & 255) / 255f;
        float b = (color & 255) / 255f;
        // The float offset of the quad: window 2 starts at 2*4*7 = 56.
        int k = (int) Math.floor(myWindowIndex * VERTEX_LENGTH * QUAD_VERTEX_COUNT);
        // Corners are written in the order (x,y), (x+w,y), (x,y+h), (x+w,y+h), which the index
        // pattern below relies on.
        myVertices[k + 0] = x;
        myVertices[k + 1] = y;
        myVertices[k + 2] = r;
        myVertices[k + 3] = g;
        myVertices[k + 4] = b;
        myVertices[k + 5] = 1;
        myVertices[k + 6] = roomIndex;
        k += VERTEX_LENGTH;
        myVertices[k + 0] = x + width;
        myVertices[k + 1] = y;
        myVertices[k + 2] = r;
        myVertices[k + 3] = g;
        myVertices[k + 4] = b;
        myVertices[k + 5] = 1;
        myVertices[k + 6] = roomIndex;
        k += VERTEX_LENGTH;
        myVertices[k + 0] = x;
        myVertices[k + 1] = y + height;
        myVertices[k + 2] = r;
        myVertices[k + 3] = g;
        myVertices[k + 4] = b;
        myVertices[k + 5] = 1;
        myVertices[k + 6] = roomIndex;
        k += VERTEX_LENGTH;
        myVertices[k + 0] = x + width;
        myVertices[k + 1] = y + height;
        myVertices[k + 2] = r;
        myVertices[k + 3] = g;
        myVertices[k + 4] = b;
        myVertices[k + 5] = 1;
        myVertices[k + 6] = roomIndex;

        // Two triangles (0,1,2) and (1,3,2) relative to the quad's base index, so window 2 yields
        // 8,9,10,9,11,10. The base is cast to short, so it holds the true value only up to 8192
        // windows.
        short index = (short) (myWindowIndex * 4);
        int k2 = myWindowIndex * QUAD_INDEX_COUNT;
        myIndices[k2 + 0] = (short) (index + 0);
        myIndices[k2 + 1] = (short) (index + 1);
        myIndices[k2 + 2] = (short) (index + 2);
        myIndices[k2 + 3] = (short) (index + 1);
        myIndices[k2 + 4] = (short) (index + 3);
        myIndices[k2 + 5] = (short) (index + 2);

        myWindowIndex++;
    }

    public void complete() {
        // The shuffle must run before the buffers are built, because validateGeometry copies
        // myVertices and GL never sees later edits to the arrays.
        shuffleRoomIndices();
        myIsGeometryInvalid = true;
        validateGeometry();
    }

    @Override
    public void doDispose() {
        // Only the CPU arrays are dropped; the direct buffers built earlier stay referenced.
        myVertices = null;
        myIndices = null;
        super.doDispose();
    }

    @Override
    public void doInit() {
        createProgramAndUpload();
        // Builds buffers only if complete() set the flag and has not already built them.
        validateGeometry();
    }

    @Override
    public void doRender(float[] mvMatrix) {
        if (myVertexBuffer == null || myIndexBuffer == null || roomLitCount == 0) {
            return;
        }

        shader.bind();

        shader.setMatrix3("uMVMatrix", mvMatrix, 1);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glEnableVertexAttribArray(2);
        // Each position() call moves the shared buffer's read position before the pointer is
        // taken: 0 for xy, 2 for rgba, 6 for the room index, all with a 28-byte stride.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 7 * Float.BYTES, ((Buffer) myVertexBuffer).position(0));
        GLES20.glVertexAttribPointer(1, 4, GLES20.GL_FLOAT, false, 7 * Float.BYTES, ((Buffer) myVertexBuffer).position(2));
        GLES20.glVertexAttribPointer(2, 1, GLES20.GL_FLOAT, false, 7 * Float.BYTES, ((Buffer) myVertexBuffer).position(6));

        shader.setFloat("uRoomCount", currentRoomCount);
        shader.setFloat("uMaxLitRoomIndex", roomLitCount - 1);
        shader.setFloat("uRoomIndexOffset", roomIndexOffset);
        
        // The vector is split into its multiply half and its add half, one uniform each.
        shader.setVector4("uCtMultiply", new float[]{myCtVector[0], myCtVector[1], myCtVector[2], myCtVector[3]}, 1);
        shader.setVector4("uCtAdd", new float[]{myCtVector[4], myCtVector[5], myCtVector[6], myCtVector[7]}, 1);

        // The count is the buffer capacity, so all count*6 indices are drawn, unused slots
        // included.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);

        // Turns the attribute arrays enabled above back off after the draw.
        GLES20.glDisableVertexAttribArray(0);
        GLES20.glDisableVertexAttribArray(1);
        GLES20.glDisableVertexAttribArray(2);

    }

    public int getWindowCount() {
        return myWindowCount;
    }

    @Override
    public String toString() {
        String text = super.toString();
        text += ", name=" + name;
        return text;
    }

    /**
     * Copies element by element into the existing array, so v must not be longer than the
     * colour-transform vector; a shorter v leaves the remaining entries unchanged. The new values
     * are used on the next render.
     */
    public void updateAirColorTransform(float[] v) {
        for(int i = 0; i < v.length; i++) {
            myCtVector[i] = v[i];
        }
    }
}
