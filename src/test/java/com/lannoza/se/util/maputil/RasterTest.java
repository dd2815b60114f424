package com.lannoza.se.util.maputil;

import org.junit.Test;

import static org.junit.Assert.*;

public class RasterTest {

	private static final float NO_DATA = -9999;

	/**
	 * Cells without data are left out of the range: such a cell reads as the lowest real elevation, and between
	 * cells as its nearest cell with data.
	 */
	@Test
	public void noDataCellsAreLeftOutOfTheRange() {
		Raster raster = new Raster(2, 2, new float[]{NO_DATA, 700, 800, 900}, 10, 0, 0, NO_DATA);
		assertEquals(700, raster.getMin(), 0);
		assertEquals(700, raster.getElevation(raster.getPosition(0, 0)), 0);
		assertEquals(800, raster.getInterpolatedValue(0, 0), 0);
	}
}
