/*
 * Records a track for a zone and user as an ordered list of coordinates, with a line id fixed at
 * construction. The first and last getters and isFirstLocationUpdate all read that list, so
 * callers can tell where recording started and when the first fix arrived.
 */
package com.lannoza.se.util;

import com.lannoza.se.util.maputil.Coordinate;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrackRecording implements Serializable {
	private static final char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefhijkprstuvwx0123456789".toCharArray();
	private static final SecureRandom generator = new SecureRandom();

	private String zoneId;
	protected String lineId;
	private User user;
	private boolean initiatedByCallMenu;

	protected List<Coordinate> coordinates = new ArrayList<Coordinate>();

	public TrackRecording(String zoneId, User user, boolean initiatedByCallMenu) {
		this.zoneId = zoneId;
		this.user = user;
		// This must follow the user assignment, because generateId reads the user to decide
		// whether to include its id.
		this.lineId = generateId();
		this.initiatedByCallMenu = initiatedByCallMenu;
	}

	public void addCoordinate(Coordinate coordinate) {
		coordinates.add(coordinate);
	}

	public boolean isInitiatedByCallMenu() {
		return initiatedByCallMenu;
	}

	public String getZoneId() {
		return zoneId;
	}

	public User getUser() {
		return user;
	}

	/**
	 * This returns the live list, so a caller's changes affect the recording.
	 */
	public List<Coordinate> getCoordinates() {
		return coordinates;
	}

	/**
	 * On an empty recording this returns null rather than throwing, and so does
	 * getFirstCoordinate.
	 */
	public Coordinate getLastCoordinate() {
		return coordinates.size() > 0 ? coordinates.get(coordinates.size() - 1) : null;
	}

	public Coordinate getFirstCoordinate() {
		return coordinates.size() > 0 ? coordinates.get(0) : null;
	}

	public boolean isFirstLocationUpdate() {
		return coordinates.size() == 1;
	}

	public String getLineId() {
		return lineId;
	}

	/**
	 * The id is a 15-digit timestamp and an underscore, then the user id and another underscore
	 * only if logged in, then five random characters. For user 42 that gives "<timestamp>_42_"
	 * plus five characters.
	 */
	private String generateId() {
		String date = DateUtil.format(new Date(), "yyMMddHHmmssSSS");
		char[] rand = new char[5];
		for (int i = 0; i < rand.length; i++) {
			rand[i] = chars[generator.nextInt(chars.length)];
		}

		if (user != null && user.isLoggedIn()) {
			return date + "_" + user.getId() + "_" + new String(rand);
		} else {
			return date + "_" + new String(rand);
		}

	}
}
