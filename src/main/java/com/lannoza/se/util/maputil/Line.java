/*
 * Holds one route of a given type. The constructor picks a base colour and, for some types, a
 * default display name, and setLineProperties fills the stored metadata. Points enter as
 * latitude/longitude text through setPath, calcPath turns them into 3D raster positions, and
 * calcStatistics derives elevations, length and gain/loss from those positions, so the three must
 * run in that order. Picking swaps the diffuse colour of the model's first material, so a model
 * must be set before setPicked changes state.
 */
package com.lannoza.se.util.maputil;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.List;

public class Line {

	public static final String DESCENT = "descent";
	public static final String ASCENT = "ascent";
	public static final String TRACKS = "tracks";
	public static final String LIFT = "lift";
	public static final String GROOMER = "groomer";

	protected String lineId;
	protected String zoneId;
	protected String displayName;
	protected String author;
	protected String description;
	protected String type;
	protected int difficulty;
	protected int rating;
	protected boolean requireClimbing;
	/**
	 * Matches path one-to-one only after calcPath runs, since setPath appends here alone.
	 */
	protected List<Coordinate> coordinates = new ArrayList<Coordinate>();
	protected List<Vector3> path = new ArrayList<Vector3>();
	protected int topElevation;
	protected int bottomElevation;
	protected int verticalDrop;
	protected int length;
	protected int maxSlope;
	protected int meanSlope;
	protected int elevationGain;
	protected int elevationLoss;
	protected List<LineComment> comments = new ArrayList<LineComment>();
	private Color color;
	/**
	 * Colour currently shown; null until setColor or a pick sets it.
	 */
	private Color currentColor;
	private boolean picked;

	protected static final Color COLOR_PICKED = new Color(1f, 0f, 0f, 1f);
	protected static final Color COLOR_DESCENT = new Color(0f, 0.4f, 1f, 1f);
	protected static final Color COLOR_ASCENT = new Color(0f, 0.65f, 0f, 1f);
	protected static final Color COLOR_TRACKS = new Color(1f, 0.65f, 0f, 1f);
	protected static final Color COLOR_TRACKS_ACTIVE = new Color(0.7f, 0f, 0.7f, 1f);
	protected static final Color COLOR_LIFT = new Color(0.2f, 0.2f, 0.2f, 1f);
	protected static final Color COLOR_GROOMER = new Color(0.5f, 0f, 0.5f, 1f);

	protected ModelInstance model;

	/**
	 * Any other type string leaves both colour and display name null.
	 */
	public Line(String type) {
		this.type = type;
		if (DESCENT.equals(type)) {
			this.color = COLOR_DESCENT;
		} else if (ASCENT.equals(type)) {
			this.color = COLOR_ASCENT;
		} else if (TRACKS.equals(type)) {
			this.displayName = "Rutt";
			this.color = COLOR_TRACKS;
		} else if (LIFT.equals(type)) {
			this.displayName = "Lift";
			this.color = COLOR_LIFT;
		} else if (GROOMER.equals(type)) {
			this.displayName = "Pist";
			this.color = COLOR_GROOMER;
		}
	}

	public void setLineProperties(String lineId, String zoneId, String displayName, String author, String description, int difficulty, int rating, boolean requireClimbing, int topElevation, int bottomElevation, int verticalDrop, int length, int maxSlope, int meanSlope) {
		this.lineId = lineId;
		this.zoneId = zoneId;
		// Overwrites any display name from the constructor. Elevation, drop and length given here
		// are replaced if calcStatistics runs later; the slopes are not.
		this.displayName = displayName;
		this.author = author;
		this.description = description;
		this.difficulty = difficulty;
		this.rating = rating;
		this.requireClimbing = requireClimbing;
		this.topElevation = topElevation;
		this.bottomElevation = bottomElevation;
		this.verticalDrop = verticalDrop;
		this.length = length;
		this.maxSlope = maxSlope;
		this.meanSlope = meanSlope;
	}

	public void calcPath(Raster raster) {
		// Cleared first so repeated calls do not duplicate points; one position is produced per
		// coordinate, in order.
		this.path.clear();
		for (Coordinate c : coordinates) {
			this.path.add(raster.getPositionFromCoordinates(c));
		}
	}

	public void calcStatistics() {
		// The sentinels start at opposite float extremes so the first point sets both. Example:
		// points (0,100,0), (40,130,0), (40,120,0) give top 130, bottom 100, drop 30, length 50 +
		// 10 = 60, gain 30 and loss 10. Length is the full 3D distance, climb included.
		float highest = -Float.MAX_VALUE;
		float lowest = Float.MAX_VALUE;
		float ascent = 0f;
		float descent = 0f;
		Vector3 last = null;
		float trailLength = 0f;
		for (Vector3 p : path) {
			if (p.y > highest)
				highest = p.y;
			if (p.y < lowest)
				lowest = p.y;
			if (last != null) {
				Vector3 dp = p.cpy().sub(last);
				trailLength += dp.len();
				float elevDiff = p.y - last.y;
				if (elevDiff > 0)
					ascent += elevDiff;
				else
					descent -= elevDiff;
			}

			last = p;
		}

		// On an empty path the untouched sentinels round to the int extremes.
		topElevation = Math.round(highest);
		bottomElevation = Math.round(lowest);
		verticalDrop = topElevation - bottomElevation;
		length = Math.round(trailLength);
		elevationGain = Math.round(ascent);
		elevationLoss = Math.round(descent);
	}

	/**
	 * Expects "latitude,longitude,..." pairs and appends them to existing coordinates. An odd count
	 * or a non-number throws, and the path is not updated until calcPath runs.
	 */
	public void setPath(String path) {
		String[] pointStrings = path.split(",");
		for (int i = 0; i < pointStrings.length; i+=2) {
			double latitude = Double.parseDouble(pointStrings[i]);
			double longitude = Double.parseDouble(pointStrings[i + 1]);
			Coordinate coord = new Coordinate(latitude, longitude);
			coordinates.add(coord);
		}
	}

	public List<LineComment> getComments() {
		return comments;
	}

	public int getElevationGain() {
		return elevationGain;
	}

	public int getElevationLoss() {
		return elevationLoss;
	}

	public void addComment(LineComment comment) {
		comments.add(comment);
	}

	public void removeComment(LineComment comment) {
		comments.remove(comment);
	}

	public List<Vector3> getPath() {
		return path;
	}

	public Vector3 getStartingPoint() {
		// Throws IndexOutOfBoundsException if calcPath has produced no points; getFirstCoordinate
		// does the same on an empty coordinate list.
		return path.get(0);
	}

	public boolean isTracks() {
		return type.equals(TRACKS);
	}

	public String getLineId() {
		return lineId;
	}

	public String getZoneId() {
		return zoneId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public int getTopElevation() {
		return topElevation;
	}

	public int getBottomElevation() {
		return bottomElevation;
	}

	public int getVerticalDrop() {
		return verticalDrop;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getMaxSlope() {
		return maxSlope;
	}

	public int getMeanSlope() {
		return meanSlope;
	}

	public String getAuthor() {	
		return author;
	}

	public Color getColor() {
		return color;
	}

	public boolean isDescent() {
		return type.equals(DESCENT);
	}

	public Color getCurrentColor() {
		return currentColor;
	}

	public void setColor(Color color) {
		this.color = color;
		// Changes only the fields; the model's material is updated solely through setPicked.
		this.currentColor = color;
	}

	public boolean isPicked() {
		return picked;
	}

	public void setPicked(boolean picked) {
		// Only a change of state touches the material. Picking shows COLOR_PICKED, unpicking
		// restores the base colour, and repeating the same value does nothing.
		if (this.picked && !picked)
			setCurrentColor(color);
		else if (!this.picked && picked)
			setCurrentColor(COLOR_PICKED);
		this.picked = picked;
	}

	public Coordinate getFirstCoordinate() {
		return coordinates.get(0);
	}

	private void setCurrentColor(Color color) {
		currentColor = color;
		// Replaces the diffuse attribute of the first material, so the model needs at least one
		// material.
		this.model.materials.get(0).set(ColorAttribute.createDiffuse(currentColor));
	}

	public String getUrl() {
		return "https://trailmap.example/maps/?zone=" + zoneId + "&line=" + lineId;
	}

	public ModelInstance getModel() {
		return model;
	}

	public void setModel(ModelInstance model) {
		this.model = model;
	}
}
