/*
 * Holds a grid of terrain parts stored row-major, each paired with the mountain map and normal map
 * at the same grid cell. The texture setters have to be called before initTerrainParts, which
 * hands each part its textures and builds its GL buffers. setRaster stores the elevation raster
 * and derives a rounded elevation range from it. setBackgroundLayer switches every part between
 * its own mountain map and one shared plain texture. dispose frees the per-tile textures.
 */
package com.lannoza.se.objects;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;
import com.lannoza.se.shaders.ShaderTerrain;
import com.lannoza.se.util.maputil.Raster;

public class Terrain {
	
	private Texture plainTexture;
	private Texture[][] mountainMaps;
	private Texture[][] normalMaps;
	private TerrainPart[] terrainParts;
	private CustomObject terrainBorder;
	
	private float minElevation, maxElevation;
	private Vector3 center;
	private int tileRows, tileCols;
	private Raster raster;
	
	public Terrain(TerrainPart[] terrainParts, CustomObject terrainBorder, Vector3 center, int tileRows, int tileCols) {
		this.terrainParts = terrainParts;
		this.terrainBorder = terrainBorder;
		this.center = center;
		this.tileRows = tileRows;
		this.tileCols = tileCols;
	}
	
	public void initTerrainParts() {
		for (int i = 0; i < tileRows; i++) {
			for (int j = 0; j < tileCols; j++) {
				int index = i * tileCols + j;
				// Row-major index: with 3 columns, row 1, column 2 is part 5. Both texture grids
				// must be set and hold tileRows by tileCols entries.
				terrainParts[index].initObject(mountainMaps[i][j], normalMaps[i][j]);
			}
		}
	}
	
	public void render(Camera camera, ShaderTerrain shader) {
		// begin and end bracket all parts, so the shader is set up once per frame, not once per
		// part.
		shader.begin(camera);
		for (TerrainPart tp : terrainParts) {
			tp.draw(shader);
		}
		shader.end();
	}
	
	public Vector3 getCenter() {
		// Returns a copy so callers cannot move the stored center.
		return center.cpy();
	}
	
	public Raster getRaster() {
		return raster;
	}
	
	public void setRaster(Raster raster) {
		this.raster = raster;
		updateElevationRange();
	}
	
	/**
	 * The raster must not be null. The minimum is rounded down and the maximum rounded to the
	 * nearest 500, clamped to 0..2000. For example, a min of 730 gives floor(1.06)×500 = 500, and
	 * a max of 1620 gives round(3.44)×500 = 1500.
	 */
	private void updateElevationRange() {
		// 0-2000, min 200, max 100 contingency
		minElevation = Math.max((int) Math.floor((raster.getMin() - 200f) / 500) * 500, 0);
		maxElevation = Math.min(Math.round((raster.getMax() + 100f) / 500) * 500, 2000);
	}
	
	public float getMaxElevation() {
		return maxElevation;
	}
	
	public float getMinElevation() {
		return minElevation;
	}
	
	public void setNormalMaps(Texture[][] normalMaps) {
		this.normalMaps = normalMaps;
	}
	
	public void setMountainMaps(Texture[][] mountainMaps) {
		this.mountainMaps = mountainMaps;
	}
	
	public void setPlainTexture(Texture plainTexture) {
		this.plainTexture = plainTexture;
	}
	
	public void setBackgroundLayer(boolean mountainmaps) {
		if (mountainmaps) {
			for (int i = 0; i < tileRows; i++) {
				for (int j = 0; j < tileCols; j++) {
					int index = i * tileCols + j;
					// true uses each tile's own mountain map; false gives every part the same
					// plain texture.
					terrainParts[index].setMainTexture(mountainMaps[i][j]);
				}
			}
		} else {
			for (TerrainPart tp : terrainParts) {
				tp.setMainTexture(plainTexture);
			}
		}
	}
	
	public int getTileCols() {
		return tileCols;
	}
	
	public int getTileRows() {
		return tileRows;
	}
	
	public CustomObject getTerrainBorder() {
		return terrainBorder;
	}
	
	public void dispose() {
		// Both texture grids must be set before this runs. Only the per-tile normal and mountain
		// textures are disposed here; the parts, the border and the raster are just dropped.
		for (Texture[] ts : normalMaps) {
			for (Texture t : ts) {
				t.dispose();
			}
		}
		for (Texture[] ts : mountainMaps) {
			for (Texture t : ts) {
				t.dispose();
			}
		}
		terrainParts = null;
		terrainBorder = null;
		raster = null;
	}
	
}
