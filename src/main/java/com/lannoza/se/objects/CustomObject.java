/*
 * Keeps a mesh's vertex positions and triangle indices. initObject uploads them once to a GL
 * vertex buffer and index buffer and then drops the arrays. draw binds the main texture to unit 0
 * and the normal map to unit 1, passes the model matrix to the shader, and issues an indexed
 * triangle draw. initObject has to run on the GL thread before the first draw.
 */
package com.lannoza.se.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.BufferUtils;
import com.lannoza.se.shaders.ShaderTerrain;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class CustomObject {
	
	// Size of the position data
	private static final int POSITION_DATA_SIZE = 3;
	// Bytes per vertex
	private static final int STRIDE = POSITION_DATA_SIZE * 4;
	
	private static final int BYTES_PER_FLOAT = 4;
	private static final int BYTES_PER_SHORT = 2;
	
	private float[] vertices;
	private short[] indices;
	private Matrix4 modelMatrix;
	private Texture texture, normalMap;
	private int vbo, ibo;
	private int indexCount;
	
	private boolean visible = true;
	
	public CustomObject(float[] vertices, short[] indices) {
		this.modelMatrix = new Matrix4();
		this.vertices = vertices;
		this.indices = indices;
	}
	
	public void initObject(Texture texture, Texture normalMap) {
		this.vbo = Gdx.gl.glGenBuffer();
		this.ibo = Gdx.gl.glGenBuffer();
		this.texture = texture;
		this.normalMap = normalMap;
		setUpBuffers();
	}
	
	private void setUpBuffers() {
		// Kept because the index array is released at the end of this method.
		indexCount = indices.length;
		
		// Copies vertex array to float buffer
		FloatBuffer floatBuffer = BufferUtils.newFloatBuffer(vertices.length);
		((Buffer) floatBuffer.put(vertices)).position(0);
		
		// Copies index array to short buffer
		ShortBuffer indicesBuffer = BufferUtils.newShortBuffer(indices.length);
		((Buffer) indicesBuffer.put(indices)).position(0);
		
		// Set vbo *******************
		Gdx.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, vbo);
		// The size is in bytes, so 300 floats upload 1200 bytes.
		Gdx.gl.glBufferData(GL20.GL_ARRAY_BUFFER, floatBuffer.capacity() * BYTES_PER_FLOAT, floatBuffer, GL20.GL_STATIC_DRAW);
		
		// Set ibo *******************
		Gdx.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, ibo);
		Gdx.gl.glBufferData(GL20.GL_ELEMENT_ARRAY_BUFFER, indicesBuffer.capacity() * BYTES_PER_SHORT, indicesBuffer, GL20.GL_STATIC_DRAW);
		
		// unbind *******************
		Gdx.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
		Gdx.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0);
		
		// release to be garbage collected
		vertices = null;
		indices = null;
	}
	
	public void draw(ShaderTerrain shader) {
		if (!visible)
			return;
		shader.updateModelMatrix(modelMatrix);
		
		texture.bind(0);
		
		normalMap.bind(1);
		
		// bind *******************
		Gdx.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, vbo);
		// set pointer data ******
		Gdx.gl.glVertexAttribPointer(shader.positionAttribute, POSITION_DATA_SIZE, GL20.GL_FLOAT, false, STRIDE, 0);
		Gdx.gl.glEnableVertexAttribArray(shader.positionAttribute);
		
		Gdx.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, ibo);
		
		// Unsigned short indices can address at most 65536 vertices.
		Gdx.gl.glDrawElements(GL20.GL_TRIANGLES, indexCount, GL20.GL_UNSIGNED_SHORT, 0);
		
		// unbind *******************
		Gdx.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
		Gdx.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}
	
	/**
	 * Changes only the texture bound to unit 0 at draw time; the GL buffers are not touched.
	 */
	public void setMainTexture(Texture texture) {
		this.texture = texture;
	}
	
	public float[] getVertices() {
		return vertices;
	}
	
	public short[] getIndices() {
		return indices;
	}
	
	public Matrix4 getModelMatrix() {
		return modelMatrix;
	}
	
}
