package com.lannoza.se.util.maputil;

import com.badlogic.gdx.math.Vector3;
import com.lannoza.se.util.TrackRecording;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A recorded route. It is a line of type tracks whose coordinates carry the time of each fix; the
 * one being recorded has the active colour until tracking stops.
 */
public class Track extends Line {

	private boolean savedToWeb;
	private boolean tracking;

	/**
	 * A stored track, or one from the server; its path and times come from setPathTimeString.
	 */
	public Track(String zoneId, String author, String lineId) {
		super(TRACKS);
		this.zoneId = zoneId;
		this.author = author;
		this.lineId = lineId;
	}

	/**
	 * The track of a running recording.
	 */
	public Track(TrackRecording recording, Raster raster) {
		this(recording.getZoneId(), recording.getUser().getName(), recording.getLineId());
		tracking = true;
		setColor(COLOR_TRACKS_ACTIVE);
		setCoordinates(recording.getCoordinates(), raster);
	}

	public void setCoordinates(List<Coordinate> coordinates, Raster raster) {
		this.coordinates = new ArrayList<Coordinate>(coordinates);
		calcPath(raster);
	}

	/**
	 * The statistics follow the path, so they are computed whenever it is.
	 */
	@Override
	public void calcPath(Raster raster) {
		super.calcPath(raster);
		if (!path.isEmpty())
			calcStatistics();
	}

	/**
	 * "lat,lon,lat,lon,..." as Line.setPath reads it.
	 */
	public String createPathString() {
		StringBuilder sb = new StringBuilder();
		for (Coordinate c : coordinates) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(c.latitude).append(',').append(c.longitude);
		}
		return sb.toString();
	}

	/**
	 * The time of each coordinate in epoch milliseconds, comma separated.
	 */
	public String createTimeString() {
		StringBuilder sb = new StringBuilder();
		for (Coordinate c : coordinates) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(c.date == null ? 0 : c.date.getTime());
		}
		return sb.toString();
	}

	public void setPathTimeString(String path, String times) {
		setPath(path);
		String[] timeStrings = times.split(",");
		for (int i = 0; i < coordinates.size() && i < timeStrings.length; i++) {
			coordinates.get(i).date = new Date(Long.parseLong(timeStrings[i].trim()));
		}
	}

	public void setStatistics(int length, int elevationGain, int elevationLoss, int topElevation, int bottomElevation) {
		this.length = length;
		this.elevationGain = elevationGain;
		this.elevationLoss = elevationLoss;
		this.topElevation = topElevation;
		this.bottomElevation = bottomElevation;
		this.verticalDrop = topElevation - bottomElevation;
	}

	public int getTimeInSeconds() {
		if (coordinates.isEmpty() || getDate() == null || getCurrentCoordinate().date == null)
			return 0;
		return (int) ((getCurrentCoordinate().date.getTime() - getDate().getTime()) / 1000);
	}

	/**
	 * Two coordinates make the shortest line that can be drawn and stored.
	 */
	public boolean isValid() {
		return coordinates.size() >= 2;
	}

	public boolean isSavedToWeb() {
		return savedToWeb;
	}

	public void setSavedToWeb(boolean savedToWeb) {
		this.savedToWeb = savedToWeb;
	}

	public boolean isTracking() {
		return tracking;
	}

	public void stopTracking() {
		tracking = false;
		setColor(COLOR_TRACKS);
	}

	public Coordinate getCurrentCoordinate() {
		return coordinates.get(coordinates.size() - 1);
	}

	/**
	 * The heading of the last step of the path; straight north (-z) before there is one.
	 */
	public Vector3 getCurrentDirection() {
		if (path.size() < 2)
			return new Vector3(0, 0, -1);
		return path.get(path.size() - 1).cpy().sub(path.get(path.size() - 2));
	}

	/**
	 * The time of the first coordinate.
	 */
	public Date getDate() {
		return coordinates.isEmpty() ? null : coordinates.get(0).date;
	}
}
