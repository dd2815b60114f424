/*
 * Loads a binary terrain file as a libGDX asset: loadAsync parses it into a Terrain held in a
 * field, and loadSync returns that object and clears the field, so both run in that order for each
 * file. Parsing reads a grid of terrain parts, each with its own vertex positions, 16-bit indices
 * and x/z bounds, followed by one border mesh whose vertices also carry an axis-aligned normal.
 * All reads are big-endian; any failure closes the stream and becomes an IllegalArgumentException.
 */
package com.lannoza.se.util.loaders;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.StreamUtils;
import com.lannoza.se.objects.CustomObject;
import com.lannoza.se.objects.Terrain;
import com.lannoza.se.objects.TerrainPart;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TerrainLoader extends AsynchronousAssetLoader<Terrain, TerrainLoader.TerrainParameter> {

	public static class TerrainParameter extends AssetLoaderParameters<Terrain> {}

	private Terrain terrain;

	public TerrainLoader(FileHandleResolver resolver) {
		super(resolver);
	}

	@Override
	public void loadAsync(AssetManager manager, String fileName, FileHandle file, TerrainParameter parameter) {
		terrain = loadTerrain(file);
	}

	@Override
	public Terrain loadSync(AssetManager manager, String fileName, FileHandle file, TerrainParameter parameter) {
		Terrain temp = this.terrain;
		this.terrain = null;
		return temp;
	}

	private Terrain loadTerrain(FileHandle fileHandle) {
		DataInputStream fileInput = null;
		try {
			InputStream is = fileHandle.read();
			fileInput = new DataInputStream(new BufferedInputStream(is));			
			// Layout is int cols, int rows, three centre floats, then cols*rows terrain parts,
			// then a single border mesh.
			int cols = fileInput.readInt();
			int rows = fileInput.readInt();
			Vector3 center = new Vector3(fileInput.readFloat(), fileInput.readFloat(), fileInput.readFloat());
			TerrainPart[] parts = loadTerrainParts(fileInput, cols * rows);
			CustomObject border = loadTerrainBorder(fileInput);
			fileInput.close();
			
			// The constructor takes rows before cols, the reverse of the file order.
			return new Terrain(parts, border, center, rows, cols);
		} catch (Exception e) {
			StreamUtils.closeQuietly(fileInput);
			throw new IllegalArgumentException("Could not read terrain file, the file is corrupt.");
		}		
	}

	/**
	 * Parts are read back to back, each as a vertex count, an index count, three floats per
	 * vertex, then one int per index: 4 vertices and 6 indices take 8 + 48 + 24 = 80 bytes.
	 */
	private static TerrainPart[] loadTerrainParts(DataInputStream fileInput, int noParts) throws IOException {
		TerrainPart[] parts = new TerrainPart[noParts];
		for (int t = 0; t < parts.length; t++) {
			int noVertexData = fileInput.readInt();
			int noVertexIndexData = fileInput.readInt();
			float[] vertexData = new float[noVertexData * 3];
			short[] vertexIndexData = new short[noVertexIndexData];
			// Bounds start at the opposite extremes so the first vertex sets both min and max; a
			// part with no vertices keeps these starting values.
			float minX = Float.MAX_VALUE;
			float maxX = -Float.MAX_VALUE;
			float maxZ = -Float.MAX_VALUE;
			float minZ = Float.MAX_VALUE;
			for (int i = 0; i < vertexData.length; i += 3) {			
				vertexData[i] = fileInput.readFloat();
				vertexData[i + 1] = fileInput.readFloat();
				vertexData[i + 2] = fileInput.readFloat();
				// Only x and z feed the bounds; y is stored but not tracked.
				if (vertexData[i] < minX) {
					minX = vertexData[i];
				}
				if (vertexData[i] > maxX) {
					maxX = vertexData[i];
				}
				if (vertexData[i + 2] < minZ) {
					minZ = vertexData[i + 2];
				}
				if (vertexData[i + 2] > maxZ) {
					maxZ = vertexData[i + 2];
				}
			}
			for (int i = 0; i < vertexIndexData.length; i++) {
				// Indices are stored as 4-byte ints in the file but narrowed to short for the
				// mesh.
				vertexIndexData[i] = (short) fileInput.readInt();
			}
			TerrainPart terrainPart = new TerrainPart(vertexData, vertexIndexData);
			terrainPart.setBounds(minX, maxX, minZ, maxZ);
			parts[t] = terrainPart;
		}
		return parts;
	}

	/**
	 * Each border vertex takes 16 bytes in the file, three position floats and an int code, and
	 * becomes six floats: the position followed by a unit normal along minus or plus z or x.
	 */
	private static CustomObject loadTerrainBorder(DataInputStream fileInput) throws IOException {
		final Vector3 NEG_NORMAL_V3 = new Vector3(0, 0, -1);
		final Vector3 NEG_NORMAL_U3 = new Vector3(-1, 0, 0);
		final Vector3 POS_NORMAL_V3 = new Vector3(0, 0, 1);
		final Vector3 POS_NORMAL_U3 = new Vector3(1, 0, 0);
		int noVertexData = fileInput.readInt();
		int noVertexIndexData = fileInput.readInt();
		float[] vertexData = new float[noVertexData * 6];
		short[] vertexIndexData = new short[noVertexIndexData];

		Vector3 normal = new Vector3();
		for (int i = 0; i < vertexData.length; i += 6) {
			vertexData[i] = fileInput.readFloat();
			vertexData[i + 1] = fileInput.readFloat();
			vertexData[i + 2] = fileInput.readFloat();
						
			// Codes 0 to 3 pick the normal; any other code keeps the previous vertex's normal, or
			// zero for the first vertex.
			switch (fileInput.readInt()) {
				case 0: normal = NEG_NORMAL_V3; break;
				case 1: normal = NEG_NORMAL_U3; break;
				case 2: normal = POS_NORMAL_V3; break;
				case 3: normal = POS_NORMAL_U3; break;
			}
			vertexData[i + 3] = normal.x;
			vertexData[i + 4] = normal.y;
			vertexData[i + 5] = normal.z;
		}
		for (int i = 0; i < vertexIndexData.length; i++) {
			vertexIndexData[i] = (short) fileInput.readInt();
		}
		return new CustomObject(vertexData, vertexIndexData);
	}

	@Override
	public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, TerrainParameter parameter) {
		return null;
	}

}
