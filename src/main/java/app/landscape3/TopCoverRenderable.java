/*
 * Draws a width-by-height rectangle as two indexed triangles through a shader, blended with source
 * alpha, and passes the sprite's colour, alpha, on-screen position with Y flipped, and height to
 * that shader. doInit loads the shader and fills the index buffer. setSize fills the vertex
 * buffer. doRender draws nothing until setSize has created that buffer, so setSize must be called
 * before anything shows.
 */
package app.landscape3;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Collections;

import rs.lib.mp.pixi.GlSpriteBase;

public class TopCoverRenderable extends GlSpriteBase {

  public int width = 200;
  public int height = 200;
	private FloatBuffer vertexBuffer;
	private ShortBuffer indexBuffer;


	private float[] vertices = new float[8];
	private short[] indices = new short[6];
	
	public TopCoverRenderable() {
		super();
	}
	
	private void updateVertices() {
	  vertices[0] = 0;
	  vertices[1] = 0;
	  vertices[2] = width;
	  vertices[3] = 0;
	  vertices[4] = width;
	  vertices[5] = height;
    vertices[6] = 0;
    vertices[7] = height;
		ByteOrder nativeOrder = ByteOrder.nativeOrder();
		if (vertexBuffer == null) {
			// Holds 8 floats at 4 bytes each, 32 bytes, allocated once and then overwritten in
			// place on later resizes.
			vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(nativeOrder).asFloatBuffer();
		}
		vertexBuffer.put(vertices);
		((Buffer) vertexBuffer).position(0);
	}

	private void createProgramAndUpload() {
		shader = renderer.getShaderManager().loadShader(renderer, "shaders/top_cover_renderable.glsl", Collections.<String>emptySet());
	}
	
	@Override
	public void doInit() {
		createProgramAndUpload();
		
		// The quad corners run 0 to 3 around the rectangle; triangles (0,1,2) and (0,2,3) share
		// the diagonal from corner 0 to corner 2.
		indices[0] = 0;
	  indices[1] = 1;
	  indices[2] = 2;
	  indices[3] = 0;
	  indices[4] = 2;
	  indices[5] = 3;
		
		ByteOrder order = ByteOrder.nativeOrder();
		// Holds 6 shorts at 2 bytes each, 12 bytes; after the put the position sits at 6, which is
		// why doRender rewinds it before drawing.
		indexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(order).asShortBuffer();
		((Buffer) indexBuffer).position(0);
		indexBuffer.put(indices);
	}

	@Override
	public void doRender(float[] mvMatrix) {
		if(vertexBuffer == null) {
			return;
		}
		shader.bind();

		shader.setMatrix3("uMVMatrix", mvMatrix, 1);

		int aPosition = 0;
		GLES20.glEnable(GLES20.GL_BLEND);
  	GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnableVertexAttribArray(aPosition);
		// The stride of 8 bytes is two floats per vertex, matching the x,y pairs written by
		// updateVertices.
		GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 8, ((Buffer) vertexBuffer).position(0));
		
		float[] transformArray = requestColorTransform();
		// RGB come from elements 4 to 6 of the colour transform and alpha from the sprite's own
		// alpha.
		shader.setVector4("uColor", new float[] {transformArray[4], transformArray[5], transformArray[6], getAlpha()}, 1);
		float[] trans = getWorldTransform();
		// Elements 2 and 5 of the world transform are read as the x and y translation.
		float x = trans[2];
		float y = trans[5];
		
		// Y goes in the opposite direction in OpenGl 
		y = getStage().getHeight() - y;
		shader.setVector4("uData", new float[] {x, y, height, 0}, 1);
		
		((Buffer) indexBuffer).position(0);
		// A capacity of 6 indices draws both triangles.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);

		GLES20.glDisableVertexAttribArray(aPosition);
	}
	
	public void setSize(int w, int h) {
		// The buffer check makes the first call always build vertices, even when the size equals
		// the 200 by 200 default.
		if(vertexBuffer != null && width == w && height == h) return;
	  width = w;
	  height = h;
	  updateVertices();
	}
	
}
