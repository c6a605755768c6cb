/*
 * Draws many small animated wave sprites, scattered in perspective over a floor between a front
 * plane and a back plane, in one indexed draw call. Setters record which part of the geometry is
 * stale and schedule the validate task. When that task runs while the sheet is enabled and
 * visible, it either rebuilds every quad with new random positions and start times or only resizes
 * the existing quads, then copies the vertices into a direct buffer. doInit must run first to load
 * the shader and trigger the first build. doRender draws nothing while either buffer is null or
 * the texture is not loaded; otherwise it sends per-vertex position, texture coordinate and start
 * time, plus time, frame and color uniforms.
 */
package yo.lib.gl.effects.water.animated;

import android.opengl.GLES20;

import app.config2.Task2;
import app.config2.Log2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Collections;

import rs.lib.android.pixi.GlTexture;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.pixi.GlSpriteBase;
import rs.lib.thread.ScheduledTask;

/**
 * Sheet of animated wave sprites scattered in perspective between a front and a back plane.
 */
public class WaveSheet extends GlSpriteBase {
    /**
     * Two triangles per quad, sharing the edge between its second and third vertex.
     */
    private final static int INDEX_COUNT_PER_QUAD = 6;
    /**
     * Sent to the shader as uFrameCount; the texture is read as frames of FRAME_WIDTH by
     * FRAME_HEIGHT pixels.
     */
    private final static int FRAME_COUNT = 40;
    private final static int QUAD_VERTEX_COUNT = 4;
    private final static int VERTEX_LENGTH = 2 + 2 + 2; // x, y, texture u, v, start time and scale
    /**
     * Frame size in texture pixels; divided by the texture size it gives the quad's u and v span,
     * so a texture 1600 px wide yields a u span of 0.025.
     */
    private final static float FRAME_WIDTH = 40;
    private final static float FRAME_HEIGHT = 8;
    //public fields that you can set
    public float[] ctVector = ColorUtils.createCtVector();
    /**
     * Also scales the random start times: a full rebuild gives each quad a start in [0, 1000 *
     * periodMs).
     */
    public float periodMs = 1000;
    /**
     * Half of it is subtracted from every quad's x during a rebuild, and the whole value is sent
     * as uWaveShiftXDiameter.
     */
    public float waveShiftXDiameter = 120;
    //texture
    private final GlTexture myTexture;
    // is not final to let buffers free memory when wave sheet is disabled or invalidated
    private FloatBuffer myVertexBuffer;
    private ShortBuffer myIndexBuffer;
    private float[] myVertices; //to update vertexCoordinates without updating all sheet
    /**
     * Red, green and blue come from ctVectorUpdated; alpha stays 1.
     */
    private float[] myColorVector = new float[]{1,1,1,1};
    /**
     * Set to the frame size by each full rebuild and used by resizing to stretch every quad.
     */
    private float myTextureWidth;
    private float myTextureHeight;
    private float myFocalLength = 50;
    private float myEyeY = 80;
    private float myFrontScreenWidth = 100;
    /**
     * Front and back widths are derived again by every full rebuild from the front screen width,
     * focal length and plane depths.
     */
    private float myFrontWidth = 100;
    private float myBackWidth = 0;
    private float myFrontZ = 0;
    private float myBackZ = 100;
    private float myDensity = 0.001f;
    private float myAmplitude = 1;
    /**
     * Multiplied with the wave identity scale and each quad's perspective scale to size the quad.
     */
    private float myAmplitudeScale = 1;
    private float myWaveIdentityScale = 1;
    /**
     * While false, doRender keeps reusing myPrevTime, which freezes the animation.
     */
    public boolean play = false;
    private long myPrevTime = 0;
    private boolean myIsEnabled = true;
    /**
     * Consumed by the validate task, where a full rebuild takes precedence over a resize.
     */
    private boolean myIsAllInvalid = false;
    private boolean myIsVertexCoordinatesInvalid = false;
    private boolean myIsInitialized = false;
    private Task2 validate = new Task2() {
        @Override
        public void run () {
            // Returning here leaves both flags set; enabling or showing the sheet schedules a
            // fresh full rebuild anyway.
            if (!myIsEnabled) return;
            if (!isVisible()) return;
            if (myIsAllInvalid) {
                totalUpdateWaves();
            } else if (myIsVertexCoordinatesInvalid) {
                updateVertexCoordinates();
            }
            myIsAllInvalid = false;
            myIsVertexCoordinatesInvalid = false;
        }
    };
    private ScheduledTask myValidateAction;


    /**
     * Seeds myPrevTime with the same clock scaling doRender uses, so a sheet that never plays
     * still has a time to send.
     */
    public WaveSheet(GlTexture texture) {
        double time = (double) System.currentTimeMillis() / Log2.timeDivisor;
        myPrevTime = (long) time;
        myTexture = texture;
        myValidateAction = new ScheduledTask(validate, "WaveSheet");
    }

    private void createProgramAndUpload() {
        this.shader = renderer.getShaderManager().loadShader(renderer, "shaders/wave_sheet.glsl", Collections.<String>emptySet());
    }

    /**
     * Dropping the buffers makes doRender skip drawing until the scheduled rebuild creates new
     * ones.
     */
    private void invalidateAll() {
        myIsAllInvalid = true;
        myVertexBuffer = null;
        myIndexBuffer = null;
        myValidateAction.scheduleRun();
    }

    /**
     * A plane at depth z spans frontScreenWidth * (f + z) / f. With the defaults (screen width
     * 100, focal length 50, planes at 0 and 100) the front is 100 wide and the back 300, so n =
     * round(200 * 100 * 0.001) = 20 quads.
     */
    private void totalUpdateWaves() {
        float myFrontScreenWidth = this.myFrontScreenWidth;
        float myFrontWidth;
        float myBackWidth;
        myFrontWidth = myFrontScreenWidth * (this.myFocalLength + this.myFrontZ) / this.myFocalLength;
        this.myFrontWidth = myFrontWidth;
        myBackWidth = myFrontScreenWidth * (this.myFocalLength + this.myBackZ) / this.myFocalLength;
        this.myBackWidth = myBackWidth;
        int n; // quad count
        float dpd = this.myBackZ - this.myFrontZ;
        float dpxd = (myBackWidth - myFrontWidth) / 2f;
        float dpa = dpxd / dpd;
        n = Math.round((myBackWidth - myFrontWidth) * (this.myBackZ - this.myFrontZ) * this.myDensity);
        // With no quads nothing is built, so the buffers nulled by invalidateAll stay null and
        // doRender skips drawing.
        if (n == 0) {
            Log2.log("WaveSheet, n=0");
            return;
        }
        float textureU = FRAME_WIDTH / myTexture.getWidth();
        float textureV = FRAME_HEIGHT / myTexture.getHeight();
        this.myTextureWidth = FRAME_WIDTH;
        this.myTextureHeight = FRAME_HEIGHT;
        float eyeY = this.myEyeY;
        float focalLength = this.myFocalLength;
        // Vertical offset of the front plane's projection; it is 0 when frontZ is 0.
        float yFromWall = eyeY * (1 - focalLength / (this.myFrontZ + focalLength));
        float x;
        float z;
        float s;
        float dpxy;
        float dpx;
        float px1;
        float px2;
        float py1;
        float py2;
        float time;
        float[] newBigVerteces = new float[n * 4 * VERTEX_LENGTH];
        int destIndex = 0; //index in verteces array
        for (int i = 0; i < n; i++) {
            // A point is picked in a rectangle as wide as the mean of the two widths and as deep
            // as the planes are apart. Below the line dpxd - dpx * dpa, x starts at the right of
            // the front edge and z counts back from the back plane; otherwise x is offset by half
            // the back width and z counts from the front plane. With the defaults, dpxy = 30 and
            // dpx = 20 give x = 80, z = 80, while dpxy = 150 and dpx = 20 give x = 0, z = 20.
            dpxy = (float) (Math.random() * (myFrontWidth + myBackWidth) / 2d);
            dpx = (float) (Math.random() * dpd);
            if (dpxy < dpxd - dpx * dpa) {
                x = myFrontWidth / 2 + dpxy;
                z = myBackZ - dpx;
            } else {
                x = dpxy - this.myBackWidth / 2;
                z = this.myFrontZ + dpx;
            }
            // Perspective scale: with focal length 50, a quad at z = 50 gets s = 0.5, so it is
            // drawn at half size and, with eye height 80, its y becomes 0 - 80 * (1 - 0.5) = -40.
            s = this.myFocalLength / (z + this.myFocalLength);
            px1 = x * s - this.waveShiftXDiameter / 2;
            py1 = yFromWall - this.myEyeY * (1 - s);
            // updateVertexCoordinates recomputes this same product, so the two must stay in step.
            float okSquareSize1 = this.myAmplitudeScale * this.myWaveIdentityScale * s;
            px2 = this.myTextureWidth * okSquareSize1 + px1;
            py2 = py1 + this.myTextureHeight * okSquareSize1;
            // random start
            time = (float) (1000 * (Math.random() * this.periodMs));
            // the scale is kept only in the first vertex of a quad
            newBigVerteces[destIndex + 0] = px1;
            newBigVerteces[destIndex + 1] = py1;
            newBigVerteces[destIndex + 2] = 0.0f;
            newBigVerteces[destIndex + 3] = 0.0f;
            newBigVerteces[destIndex + 4] = time;
            newBigVerteces[destIndex + 5] = s;
            // Corners follow in the order (px1,py1), (px2,py1), (px1,py2), (px2,py2), with
            // matching texture corners; the index pattern below and updateVertexCoordinates both
            // rely on this order.
            destIndex += VERTEX_LENGTH;
            newBigVerteces[destIndex + 0] = px2;
            newBigVerteces[destIndex + 1] = py1;
            newBigVerteces[destIndex + 2] = 0.0f + textureU;
            newBigVerteces[destIndex + 3] = 0.0f;
            newBigVerteces[destIndex + 4] = time;
            destIndex += VERTEX_LENGTH;
            newBigVerteces[destIndex + 0] = px1;
            newBigVerteces[destIndex + 1] = py2;
            newBigVerteces[destIndex + 2] = 0.0f;
            newBigVerteces[destIndex + 3] = 0.0f + textureV;
            newBigVerteces[destIndex + 4] = time;
            destIndex += VERTEX_LENGTH;
            newBigVerteces[destIndex + 0] = px2;
            newBigVerteces[destIndex + 1] = py2;
            newBigVerteces[destIndex + 2] = 0.0f + textureU;
            newBigVerteces[destIndex + 3] = 0.0f + textureV;
            newBigVerteces[destIndex + 4] = time;
            destIndex += VERTEX_LENGTH;
        }
        // The array is kept so that a resize can move corners without choosing new random
        // positions.
        this.myVertices = newBigVerteces;
        uploadVertices();
        int indexCount = n * INDEX_COUNT_PER_QUAD;
        short[] newBigIndeces = new short[indexCount];
        int idx = 0;
        int vi = 0;
        // Quad k uses vertices 4k to 4k+3, so quad 1 gives indices 4, 5, 6, 5, 7, 6; they are
        // stored as shorts because the draw call reads GL_UNSIGNED_SHORT.
        for (int i = 0; i < n; i++) {
            newBigIndeces[idx + 0] = (short) (vi + 0);
            newBigIndeces[idx + 1] = (short) (vi + 1);
            newBigIndeces[idx + 2] = (short) (vi + 2);
            newBigIndeces[idx + 3] = (short) (vi + 1);
            newBigIndeces[idx + 4] = (short) (vi + 3);
            newBigIndeces[idx + 5] = (short) (vi + 2);
            idx += INDEX_COUNT_PER_QUAD;
            vi += QUAD_VERTEX_COUNT;
        }
        ByteOrder nativeOrder = ByteOrder.nativeOrder();
        // GLES20 reads from direct, native-order buffers, and resetting the position to 0 exposes
        // the whole array to the draw call.
        myIndexBuffer = ByteBuffer.allocateDirect(indexCount * Short.SIZE / 8).order(nativeOrder).asShortBuffer();
        myIndexBuffer.put(newBigIndeces);
        ((Buffer) myIndexBuffer).position(0);
    }

    /**
     * Resizes every quad in place: the first corner and the stored scale stay, and the other three
     * corners move to match the current amplitude and identity scale, while positions and start
     * times are not re-randomised.
     */
    private void updateVertexCoordinates() {
        if (myVertices == null) {
            Log2.log("WaveSheet.updateVertexCoordinates(), myVertices missing");
            return;
        }
        // A quad takes 24 floats, so 480 floats give 20 quads.
        int n = (int) (myVertices.length / ((float) VERTEX_LENGTH * (float) QUAD_VERTEX_COUNT));
        int dest = 0;
        for (int i = 0; i < n; i++) {
            float px1 = 0 + myVertices[dest + 0];
            float py1 = myVertices[dest + 1];
            float s = myVertices[dest + 5];
            dest += VERTEX_LENGTH;
            float okSquareSize1 = myAmplitudeScale * myWaveIdentityScale * s;
            float px2 = px1 + this.myTextureWidth * okSquareSize1;
            // second vertex: x
            myVertices[dest + 0] = px2;
            dest += VERTEX_LENGTH;
            float py2 = py1 + this.myTextureHeight * okSquareSize1;
            // third vertex: y
            myVertices[dest + 1] = py2;
            dest += VERTEX_LENGTH;
            // fourth vertex: x and y
            myVertices[dest + 0] = px2;
            myVertices[dest + 1] = py2;
            dest += VERTEX_LENGTH;
        }
        // Here n counts vertices, and an empty array is not uploaded.
        n = (int) (Math.floor(myVertices.length / (VERTEX_LENGTH)));
        if (n == 0) {
            return;
        }
        uploadVertices();
    }

    /**
     * Each upload allocates a new direct buffer that replaces the one doRender reads.
     */
    private void uploadVertices() {
        ByteOrder nativeOrder = ByteOrder.nativeOrder();
        myVertexBuffer = ByteBuffer.allocateDirect(myVertices.length * Float.SIZE / 8).order(nativeOrder).asFloatBuffer();
        myVertexBuffer.put(myVertices);
        ((Buffer) myVertexBuffer).position(0);
    }

    /**
     * Must be called after changing ctVector, because doRender reads only myColorVector. Each
     * channel adds entries i and i + 4, so 0.5 and 0.2 give 0.7.
     */
    public void ctVectorUpdated() {
        myColorVector[0] = ctVector[0] + ctVector[4];
        myColorVector[1] = ctVector[1] + ctVector[5];
        myColorVector[2] = ctVector[2] + ctVector[6];
    }

    @Override
    protected void doDispose() {
        play = false;
        setEnabled(false);
        myVertices = null;
        // The sheet is already disabled here, so a run still pending returns at once; the pending
        // run is dropped and the action released.
        myValidateAction.cancel();
        myValidateAction.onStep();
        myValidateAction = null;
        super.doDispose();
    }

    @Override
    public void doInit() {
        // doRender refuses to draw until this flag is set, and the shader must be loaded before
        // the first draw.
        myIsInitialized = true;
        createProgramAndUpload();
        invalidateAll();
    }

    @Override
    public void doRender(float[] mvpMatrix) {
        if (myVertexBuffer == null || myIndexBuffer == null) {
            // it happens until validation call when quad is invisible or disabled
            return;
        }
        // Until the texture has loaded, the frame draws nothing and the texture is not bound.
        if (!myTexture.isLoaded()) return;
        myTexture.bind(0);
        if (myVertexBuffer == null || myIndexBuffer == null) {
            Log2.log("unexpected myVertexBuffer or myIndexBuffer is null");
            return;
        }
        if (!myIsInitialized) {
            Log2.log("WaveSheet is not initialized, this.hashCode=" + hashCode());
            return;
        }

        shader.bind();

        shader.setMatrix3("uMVMatrix", mvpMatrix, 1);

        // Blend
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending: each sprite is mixed over what is already drawn according to
        // its alpha.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Vertices
        GLES20.glEnableVertexAttribArray(0);
        // Texture Coordinates
        GLES20.glEnableVertexAttribArray(1);
        // Start time
        GLES20.glEnableVertexAttribArray(2);
        // Vertex Buffer
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, VERTEX_LENGTH * (Float.SIZE / 8), ((Buffer) myVertexBuffer).position(0));
        // FloatBuffer positions count floats, so 2 and 4 select the texture coordinate and the
        // start time within each 24-byte vertex; the scale in the sixth float is not bound.
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, VERTEX_LENGTH * (Float.SIZE / 8), ((Buffer) myVertexBuffer).position(2));
        GLES20.glVertexAttribPointer(2, 1, GLES20.GL_FLOAT, false, VERTEX_LENGTH * (Float.SIZE / 8), ((Buffer) myVertexBuffer).position(2 + 2));
        {
            // Unless play is set, the stored time is reused, so the shown frame stays fixed.
            long prevTime = (long) ((double) System.currentTimeMillis() / Log2.timeDivisor);
            if (!play) prevTime = myPrevTime;
            myPrevTime = prevTime;
        }
        // time wraps every hour
        long time2 = myPrevTime % 3600000L;
        float frameWidth = FRAME_WIDTH / myTexture.getWidth();
        // These uniform names must match those declared in the loaded shader.
        shader.setFloat("uTime", time2);
        shader.setFloat("uFrameWidth", frameWidth);
        shader.setFloat("uFrameCount", FRAME_COUNT);
        shader.setFloat("uPeriodMs", periodMs);
        shader.setFloat("uWaveShiftXDiameter", waveShiftXDiameter);

        float[] color = new float[4];
        color[0] = myColorVector[0];
        color[1] = myColorVector[1];
        color[2] = myColorVector[2];
        color[3] = myColorVector[3];
        shader.setVector4("uColor", color, 1);


        // Indices
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);
        // Disable the elements again
        GLES20.glDisableVertexAttribArray(0);
        GLES20.glDisableVertexAttribArray(1);
        GLES20.glDisableVertexAttribArray(2);

    }

    public float getAmplitude() {
        return myAmplitude;
    }

    public float getBackZ() {
        return myBackZ;
    }


    public float getDensity() {
        return myDensity;
    }

    public float getEyeY() {
        return myEyeY;
    }

    public float getFocalLength() {
        return myFocalLength;
    }

    public float getFrontZ() {
        return myFrontZ;
    }

    public float getWaveIdentityScale() {
        return myWaveIdentityScale;
    }

    public boolean isEnabled() {
        return myIsEnabled;
    }

    /**
     * Changes closer than 0.1 to the current scale are ignored, so from 1 a value of 1.05 does
     * nothing while 1.2 applies. Only the vertex-coordinates flag is set, so quads keep their
     * places and only grow or shrink.
     */
    public void setAmplitude(float amplitude) {
        if (myAmplitude == amplitude) return;
        if (Math.abs(myAmplitudeScale - amplitude) < 0.1f) return;
        myAmplitude = amplitude;
        myAmplitudeScale = amplitude;
        myIsVertexCoordinatesInvalid = true;
        myValidateAction.scheduleRun();
    }

    /**
     * The rebuild this triggers derives the back width again from the front screen width, focal
     * length and back plane.
     */
    public void setBackWidth(float backWidth) {
        if (myBackWidth == backWidth) return;
        myBackWidth = backWidth;
        invalidateAll();
    }

    public void setBackZ(float backZ) {
        if (myBackZ == backZ) return;
        myBackZ = backZ;
        invalidateAll();
    }

    public void setDensity(float density) {
        if (myDensity == density) return;
        // Changes under 1e-5 are ignored; any accepted change re-randomises all quads.
        if (Math.abs(myDensity - density) < 1e-5) return;
        myDensity = density;
        invalidateAll();
    }

    /**
     * Disabling frees the geometry at once; enabling rebuilds it from scratch with new random
     * positions.
     */
    public void setEnabled(boolean enabled) {
        if (myIsEnabled == enabled) return;
        myIsEnabled = enabled;
        if (!enabled) {
            if (myVertexBuffer != null) myVertexBuffer = null;
            if (myIndexBuffer != null) myIndexBuffer = null;
            myVertices = null;
        } else {
            invalidateAll();
        }
    }

    public void setEyeY(float eyeY) {
        if (myEyeY == eyeY) return;
        myEyeY = eyeY;
        invalidateAll();
    }


    public void setFocalLength(float focalLength) {
        if (myFocalLength == focalLength) return;
        myFocalLength = focalLength;
        invalidateAll();
    }

    public void setFrontScreenWidth(float frontScreenWidth) {
        if (myFrontScreenWidth == frontScreenWidth) return;
        myFrontScreenWidth = frontScreenWidth;
        invalidateAll();
    }

    public void setFrontZ(float frontZ) {
        if (myFrontZ == frontZ) return;
        myFrontZ = frontZ;
        invalidateAll();
    }

    @Override
    public void setVisible(boolean isVisible) {
        // Only becoming visible schedules work, because the validate task does nothing while the
        // sheet is hidden.
        if (isVisible() == isVisible) return;
        super.setVisible(isVisible);
        if (isVisible) {
            invalidateAll();
        }
    }

    /**
     * Although this scale only changes quad size, it triggers a full rebuild with new random
     * positions and start times.
     */
    public void setWaveIdentityScale(float identityScale) {
        if (myWaveIdentityScale == identityScale) return;
        myWaveIdentityScale = identityScale;
        invalidateAll();
    }


}
