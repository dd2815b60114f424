/*
 * Loads a binary raster file as a libGDX asset in two steps: loadAsync reads and builds the Raster
 * off the render thread and keeps it in a field, and loadSync hands that same object back and
 * clears the field. The file is read big-endian through DataInputStream: two ints, four floats,
 * then the cell values.
 */
package com.lannoza.se.util.loaders;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.StreamUtils;
import com.lannoza.se.util.maputil.Raster;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class RasterLoader extends AsynchronousAssetLoader<Raster, RasterLoader.RasterParameter> {

	public static class RasterParameter extends AssetLoaderParameters<Raster> {}

	private FileHandleResolver fileHandleResolver;
	/**
	 * Holds the result between loadAsync and loadSync; with one field, each loader instance
	 * carries one file at a time.
	 */
	private Raster raster;

	public RasterLoader(FileHandleResolver resolver) {
		super(resolver);
	}

	@Override
	public void loadAsync(AssetManager manager, String fileName, FileHandle file, RasterParameter parameter) {
		raster = loadRaster(file);
	}

	@Override
	public Raster loadSync(AssetManager manager, String fileName, FileHandle file, RasterParameter parameter) {
		Raster temp = this.raster;
		this.raster = null;
		return temp;
	}

	private Raster loadRaster(FileHandle fileHandle) {
		DataInputStream fileInput = null;
		try {
			InputStream is = fileHandle.read();
			fileInput = new DataInputStream(new BufferedInputStream(is));			
			int cols = fileInput.readInt();
			int rows = fileInput.readInt();
			float xllcorner = fileInput.readFloat();
			float yllcorner = fileInput.readFloat();			
			float cellsize = fileInput.readFloat();
			float nodata_value = fileInput.readFloat();
			// Values number rows times cols: 3 cols and 2 rows give 6 floats after the 24-byte
			// header, a 48-byte file.
			float[] data = new float[rows * cols];
			for (int i = 0; i < data.length; i++) {
				data[i] = fileInput.readFloat();
			}
			fileInput.close();
			// The constructor takes rows before cols, the reverse of the file order.
			return new Raster(rows, cols, data, cellsize, xllcorner, yllcorner, nodata_value);
		} catch (Exception e) {
			StreamUtils.closeQuietly(fileInput);
			// Any read or size error, including a file that ends early, is rethrown as one
			// IllegalArgumentException after the stream is closed.
			throw new IllegalArgumentException("Could not read raster file, the file is corrupt.");
		}
	}

	@Override
	public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, RasterParameter parameter) {
		return null;
	}
}
