package com.lannoza.se.util.maputil;

import com.badlogic.gdx.math.Vector3;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

public class RasterTest {

	private static final float NO_DATA = -9999;

	/** Cells without data are left out of the range, and read as its lowest real elevation. */
	@Test
	public void noDataCellsReadAsTheLowestElevation() {
		Raster raster = new Raster(2, 2, new float[]{NO_DATA, 700, 800, 900}, 10, 0, 0, NO_DATA);
		assertEquals(700, raster.getMin(), 0);
		assertEquals(700, raster.getElevation(raster.getPosition(0, 0)), 0);
	}

	/** A corner without data takes the nearest cell with data, the diagonal below to the left too. */
	@Test
	public void noDataCornerTakesTheNearestCell() {
		float[] values = new float[25];
		Arrays.fill(values, NO_DATA);
		values[0] = 400;
		values[3 * 5 + 1] = 500;
		assertEquals(500, new Raster(5, 5, values, 10, 0, 0, NO_DATA).getInterpolatedValue(2, 2), 0);
	}

	/** The centre of an odd number of rows or columns is the middle cell. */
	@Test
	public void centreIsTheMiddleCell() {
		Vector3 centre = new Raster(3, 1, new float[]{100, 200, 300}, 10, 0, 0, NO_DATA).getCenter();
		assertEquals(new Vector3(0, 200, 10), centre);
	}
}
