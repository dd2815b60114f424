package com.lannoza.se.objects;

import com.lannoza.se.shaders.ShaderTerrain;

/**
 * One tile of the terrain mesh. Its x/z bounds tell the shader how the tile's textures stretch
 * over it.
 */
public class TerrainPart extends CustomObject {

	private float minX, maxX, minZ, maxZ;

	public TerrainPart(float[] vertices, short[] indices) {
		super(vertices, indices);
	}

	public void setBounds(float minX, float maxX, float minZ, float maxZ) {
		this.minX = minX;
		this.maxX = maxX;
		this.minZ = minZ;
		this.maxZ = maxZ;
	}

	@Override
	public void draw(ShaderTerrain shader) {
		shader.updateTextureBounds(minX, maxX, minZ, maxZ);
		super.draw(shader);
	}
}
