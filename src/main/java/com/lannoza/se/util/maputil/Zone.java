/*
 * Describes one downloadable zone and collects what is loaded for it: lines, tracks, landmarks,
 * the avalanche forecast and the weather. The constructor parses the zone's latitude and longitude
 * box, which inBounds then tests coordinates against. calcAttributes must run after the lines are
 * added, since the menu statistics stay zero until then. getZoneFiles builds the local paths of
 * the terrain, raster and per-tile images from the name and the tile grid.
 */
package com.lannoza.se.util.maputil;

import com.lannoza.se.util.Weather;

import java.util.ArrayList;

/**
 * A downloadable part of an area: its lines, tracks, landmarks, forecast and weather, and the names
 * of the files its terrain is loaded from.
 */
public class Zone {

	/**
	 * Downloaded zone files go here, in local storage. The name holds no '_', since
	 * Assets.getTerrain splits tile file names on it.
	 */
	private static final String DIRECTORY = "zones";

	private final String name;
	private final String displayName;
	private final String description;
	private final int treeLevel;
	private final int zoneNumber;
	private final char zoneLetter;
	private final float xPos;
	private final float yPos;
	private final int tileRows;
	private final int tileCols;
	/**
	 * "minLatitude,minLongitude,maxLatitude,maxLongitude" in degrees.
	 */
	private final double[] bounds = new double[4];

	/**
	 * Returned as is by the getters, so callers add to and read these same lists.
	 */
	private final ArrayList<Line> lines = new ArrayList<Line>();
	private final ArrayList<Landmark> landmarks = new ArrayList<Landmark>();
	/**
	 * Starts as an empty forecast rather than null, so readers get an object before any forecast
	 * is set.
	 */
	private AvalancheForecast avalancheForecast = new AvalancheForecast();
	/**
	 * Null until setWeather is called.
	 */
	private Weather weather;

	/**
	 * Zero until calcAttributes runs.
	 */
	private int nrOfLines;
	private int maxVerticalDrop;
	private int longestLine;

	public Zone(String name, String areaName, String displayName, String description, String bounds, int treeLevel, int zoneNumber,
				char zoneLetter, float xPos, float yPos, int tileRows, int tileCols, int avalancheId, boolean downloadable) {
		this.name = name;
		this.displayName = displayName;
		this.description = description;
		this.treeLevel = treeLevel;
		this.zoneNumber = zoneNumber;
		this.zoneLetter = zoneLetter;
		this.xPos = xPos;
		this.yPos = yPos;
		this.tileRows = tileRows;
		this.tileCols = tileCols;
		// Reads the first four values and ignores any extra; fewer than four throws
		// ArrayIndexOutOfBoundsException, and a value that is not a number throws
		// NumberFormatException.
		String[] values = bounds.split(",");
		for (int i = 0; i < this.bounds.length; i++) {
			this.bounds[i] = Double.parseDouble(values[i].trim());
		}
	}

	/**
	 * The statistics shown in the map menu, over the zone's lines but not its tracks.
	 */
	public void calcAttributes() {
		// Reset first, so calling this again after lines change recounts instead of adding to the
		// old totals; with no lines all three stay zero.
		nrOfLines = 0;
		maxVerticalDrop = 0;
		longestLine = 0;
		for (Line line : lines) {
			// Tracks are skipped, so recorded routes change neither the count nor the maxima.
			if (line.isTracks())
				continue;
			nrOfLines++;
			maxVerticalDrop = Math.max(maxVerticalDrop, line.getVerticalDrop());
			longestLine = Math.max(longestLine, line.getLength());
		}
	}

	/**
	 * Both ends are inclusive, so a coordinate exactly on an edge counts as inside.
	 */
	public boolean inBounds(Coordinate coordinate) {
		return coordinate.latitude >= bounds[0] && coordinate.longitude >= bounds[1]
				&& coordinate.latitude <= bounds[2] && coordinate.longitude <= bounds[3];
	}

	public String getDirectory() {
		return DIRECTORY;
	}

	/**
	 * The terrain, the raster, and a normal map and a map for every tile, row by row.
	 */
	public ArrayList<String> getZoneFiles() {
		// For a zone named "brattan" this gives "zones/brattan_", so the first file is
		// "zones/brattan_obj.pal".
		String prefix = DIRECTORY + "/" + name + "_";
		ArrayList<String> files = new ArrayList<String>();
		files.add(prefix + "obj.pal");
		files.add(prefix + "raster.pal");
		// Two images per tile, row by row: a 2 by 3 grid adds 12 images after the two .pal files,
		// 14 paths in all, starting with "zones/brattan_nm_0_0.jpg" and
		// "zones/brattan_map_0_0.jpg".
		for (int row = 0; row < tileRows; row++) {
			for (int col = 0; col < tileCols; col++) {
				files.add(prefix + "nm_" + row + "_" + col + ".jpg");
				files.add(prefix + "map_" + row + "_" + col + ".jpg");
			}
		}
		return files;
	}

	public void addLine(Line line) {
		lines.add(line);
	}

	public ArrayList<Line> getLines() {
		return lines;
	}

	public void addLandMark(Landmark landmark) {
		landmarks.add(landmark);
	}

	public ArrayList<Landmark> getLandmarks() {
		return landmarks;
	}

	public AvalancheForecast getAvalancheForecast() {
		return avalancheForecast;
	}

	public void setAvalancheForecast(AvalancheForecast avalancheForecast) {
		this.avalancheForecast = avalancheForecast;
	}

	public Weather getWeather() {
		return weather;
	}

	public void setWeather(Weather weather) {
		this.weather = weather;
	}

	public int getNrOfLines() {
		return nrOfLines;
	}

	public int getMaxVerticalDrop() {
		return maxVerticalDrop;
	}

	public int getLongestLine() {
		return longestLine;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public int getTreeLevel() {
		return treeLevel;
	}

	public int getZoneNumber() {
		return zoneNumber;
	}

	public char getZoneLetter() {
		return zoneLetter;
	}

	public float getXPos() {
		return xPos;
	}

	public float getYPos() {
		return yPos;
	}

	public int getTileRows() {
		return tileRows;
	}

	public int getTileCols() {
		return tileCols;
	}
}
