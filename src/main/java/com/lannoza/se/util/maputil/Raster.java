/*
 * Holds a grid of elevation values in row-major order and converts between grid cells, 3D world
 * positions and map coordinates. World x is column times cell size, z is row times cell size and y
 * is elevation. Row 0 lies at the north edge, since getPositionFromCoordinates subtracts the
 * northing rows from the total. Lookups clamp to the grid and read noDataValue cells as the
 * minimum valid value. Bilinear interpolation falls back to a nearest-valid-cell search when a
 * corner is missing.
 */
package com.lannoza.se.util.maputil;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.lannoza.se.util.Point;

public class Raster {

	private static final int MAX_SIZE = 256;
	/**
	 * If every cell holds noDataValue these sentinels survive, so the fallbacks return
	 * Float.MAX_VALUE as min.
	 */
	private float max = -Float.MAX_VALUE;
	private float min = Float.MAX_VALUE;
	/**
	 * Row-major: with 4 columns, cell (2, 1) sits at index 2 * 4 + 1 = 9.
	 */
	private float values[];
	private int rows;
	private int cols;
	private float cellSize;
	private float xllCorner;
	private float yllCorner;
	private float noDataValue;

	public Raster(int rows, int cols, float values[], float cellSize, float xllCorner, float yllCorner, float noDataValue) {
		if (values.length != rows * cols)
			throw new IllegalArgumentException("Array dimension must be equal to rows * cols");
		this.rows = rows;
		this.cols = cols;
		this.values = values;
		this.cellSize = cellSize;
		this.xllCorner = xllCorner;
		this.yllCorner = yllCorner;
		this.noDataValue = noDataValue;
		// min and max leave out cells holding noDataValue, and setValue does not update them.
		calcMinMax();
	}

	private void calcMinMax() {
		for (float val : values) {
			if (val == noDataValue)
				continue;
			if (val > max)
				max = val;
			if (val < min)
				min = val;
		}
	}

	public Vector3 getCenter() {
		int centerRow = rows / 2;
		int centerCol = cols / 2;
		// Rounds down, so 4 rows give centre row 2 and 3 rows give the middle row 1.
		float z = centerRow * cellSize; 
		float x = centerCol * cellSize;
		float y = getValue(centerRow, centerCol);
		return new Vector3(x, y, z);
	}

	/**
	 * x and z follow the raw row and column, but y is sampled from the clamped cell, so row -3
	 * gives z = -3 * cellSize with the height of row 0.
	 */
	public Vector3 getPosition(int row, int col) {
		float z = row * cellSize;
		float x = col * cellSize;
		Point p = clamp(row, col);
		float y = getValue(p.x, p.y);
		return new Vector3(x, y, z);
	}

	public Vector3 getInterpolatedPosition(float row, float col) {
		float z = row * cellSize;
		float x = col * cellSize;
		Vector2 clampedPos = clamp(row, col);
		float y = getInterpolatedValue(clampedPos.x, clampedPos.y);
		return new Vector3(x, y, z);
	}

	public float getElevation(Vector3 position)	 {
		// Rounds to the nearest cell and clamps, so positions beyond the edge read the border
		// cell.
		Point p = positionToPointClamped(position);
		if (isNoDataValue(p.x, p.y))
			return min;
		return getValue(p.x, p.y);
	}

	public Vector3 restrictTarget(Vector3 position, boolean replaceY) {
		float x = position.x;
		float y = position.y;
		float z = position.z;
		if (x < 0)
			x = 0;
		// The upper bound is cols * cellSize, one cell past the last column at (cols - 1) *
		// cellSize; the interpolation clamp then reads that last column.
		if (x > (cols * cellSize))
			x = (cols * cellSize);
		if (z < 0)
			z = 0;
		if (z > (rows * cellSize))
			z = (rows * cellSize);

		Vector3 p = new Vector3(x, y, z);
		if (replaceY)
			p.y = getInterpolatedElevation(p);
		return p;
	}

	public Vector3 restrictPosition(Vector3 position) {
		// Keeps the point at least 10 units above the nearest cell's height. The input object
		// itself is returned when already high enough, otherwise a copy.
		float elevation = getElevation(position) + 10;
		if (position.y < elevation) {
			Vector3 p = position.cpy();
			p.y = elevation;
			return p;
		}
		else
			return position;
	}

	public float getInterpolatedElevation(Vector3 position) {
		Vector2 clampedPos = clamp(position.z / cellSize, position.x / cellSize);
		return getInterpolatedValue(clampedPos.x, clampedPos.y);
	}

	public Vector3 getPositionFromCoordinates(Coordinate coord) {
		// Example: with rows 100 and cellSize 10, northing yllCorner + 250 gives row 100 - 25 =
		// 75, and easting xllCorner + 125 gives col 12.5. Northing at yllCorner maps to row 100,
		// which the clamp pulls to 99.
		float row  = rows - (float)((coord.northing - this.yllCorner) / cellSize);
		float col  = (float)((coord.easting - this.xllCorner) / cellSize);
		return getInterpolatedPosition(row, col);
	}

	public Coordinate getCoordinatesFromPosition(Vector3 position, int zone, char zoneLetter) {
		// Reverses getPositionFromCoordinates without dividing by cell size, since x and z are
		// already in map units from the corner.
		double northing = this.yllCorner  + rows * cellSize - position.z;
		double easting = this.xllCorner + position.x;
		return new Coordinate(northing, easting, zone, zoneLetter);
	}

	private Point positionToPointClamped(Vector3 position) {
		int row = Math.round(position.z / cellSize); 
		int col = Math.round(position.x / cellSize); 
		return clamp(row, col);
	}

	private Point positionToPoint(Vector3 position) {
		int row = Math.round(position.z / cellSize); 
		int col = Math.round(position.x / cellSize); 
		// Unclamped, so containsPos(Vector3) can report positions off the grid.
		return new Point(row, col);
	}

	public Point clamp(int row, int col) {
		row = Math.max(Math.min(row, this.rows - 1), 0);
		col = Math.max(Math.min(col, this.cols - 1), 0);
		// Point.x carries the row and Point.y the column throughout.
		return new Point(row, col);
	}

	public Vector2 clamp(float row, float col) {
		row = Math.max(Math.min(row, this.rows - 1f), 0f);
		col = Math.max(Math.min(col, this.cols - 1f), 0f);
		return new Vector2(row, col);
	}

	public float getInterpolatedValue(float row, float col) {
		// Floor and ceil pick the four surrounding cells. On a whole row or column both bounds
		// match, and that axis is skipped to avoid dividing by zero. Example: row 2.25, col 3.5
		// with (2,3)=100, (3,3)=120, (2,4)=110 and (3,4)=130 gives 105 and 115 along rows, then
		// 110 across columns.
		int x1 = (int)Math.floor(row);
		int y1 = (int)Math.floor(col);
		int x2 = (int)Math.ceil(row);
		int y2 = (int)Math.ceil(col);
		// Out-of-range indices arrive only from direct callers; the other methods here clamp
		// first.
		if (!containsPos(x1, y1) || !containsPos(x2, y2)) {
			return getNearestValue(x1, y1, 5);
		}

		float Q11 = getValue(x1, y1);
		float Q12 = getValue(x1, y2);
		float Q21 = getValue(x2, y1);
		float Q22 = getValue(x2, y2);

		if (isNoDataValue(x1, y1) || isNoDataValue(x1, y2) || isNoDataValue(x2, y1) || isNoDataValue(x2, y2))
			return getNearestValue(x1, y1, 5);
		if (x2 - x1 != 0) {
			Q11 = Q11 * (x2 - row) / (float)(x2 - x1) + Q21 * (row - x1) / (float)(x2 - x1);
			Q12 = Q12 * (x2 - row) / (float)(x2 - x1) + Q22 * (row - x1) / (float)(x2 - x1);
		}
		if (y2 - y1 != 0) {
			Q11 = Q11 * (y2 - col) / (float)(y2 - y1) + Q12 * (col - y1) / (float)(y2 - y1);
		}
		return Q11;
	}

	public boolean isNoDataValue(int row, int col) {
		// Treating outside cells as no data lets getNearestValue probe neighbours without bounds
		// checks.
		if (!containsPos(row, col))
			return true;
		return (noDataValue == values[row * cols + col]);
	}

	public float getValue(int row, int col) {
		if (!isNoDataValue(row, col))
			return values[row * cols + col];
		return min;
	}

	public boolean containsPos(Vector3 position) {
		Point p = positionToPoint(position);
		return containsPos(p.x, p.y);
	}

	public boolean containsPos(int row, int col) {
		return row >= 0 && col >= 0 && row < rows && col < cols;
	}

	private float getNearestValue(int row, int col, int radius) {

		if (!isNoDataValue(row, col))
			return getValue(row, col);

		// Each ring checks only eight cells, straight neighbours first and then diagonals, and
		// returns the first valid one; at offset 2, cell (row - 2, col - 1) is never checked. If
		// nothing within 5 cells is valid, min is returned.
		for (int offset = 1; offset <= radius; offset++) {
			if (!isNoDataValue(row - offset, col))
				return getValue(row - offset, col);
			if (!isNoDataValue(row, col - offset))
				return getValue(row, col - offset);
			if (!isNoDataValue(row + offset, col))
				return getValue(row + offset, col);
			if (!isNoDataValue(row, col + offset))
				return getValue(row, col + offset);
			if (!isNoDataValue(row - offset, col - offset))
				return getValue(row - offset, col - offset);
			if (!isNoDataValue(row + offset, col + offset))
				return getValue(row + offset, col + offset);
			if (!isNoDataValue(row - offset, col + offset))
				return getValue(row - offset, col + offset);
			if (!isNoDataValue(row + offset, col - offset))
				return getValue(row + offset, col - offset);
		}
		return min;
	}

	public void setValue(int row,int col, float value) {
		values[row * cols + col] = value;
	}

	public float getMax() {
		return max;
	}

	public float getMin() {
		return min;
	}

	public int getRows() {
		return rows;
	}

	public int getCols() {
		return cols;
	}

	public float getCellSize() {
		return cellSize;
	}

	public float getXllCorner() {
		return xllCorner;
	}

	public float getYllCorner() {
		return yllCorner;
	}

	public float getNoDataValue() {
		return noDataValue;		
	}

	public void setCellSize(float cellSize) {
		// Changes every later conversion between positions and cells; the stored values stay as
		// they are.
		this.cellSize = cellSize;
	}

	public void setXllCorner(float xllCorner) {
		this.xllCorner = xllCorner;
	}

	public void setYllCorner(float yllCorner) {
		this.yllCorner = yllCorner;
	}

	public void setNoDataValue(float noDataValue) {
		// min and max keep the values computed with the old marker.
		this.noDataValue = noDataValue;
	}

	public float[] getValues() {
		return values;
	}

	public void setValues(float values[]) {
		if (this.values.length != rows * cols)
			throw new IllegalArgumentException("Matrix dimension must be equal to rows * cols");
		this.values = values;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Raster (" + rows + " x " + cols + ")\n");
		// Writes every cell row by row, so the output grows with rows * cols.
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				sb.append(values[row * cols + col]);
				sb.append(" ");
			}
			sb.append("\n");
		}
		return sb.toString();
	}

}
