package com.lannoza.se.util.maputil;

import java.util.ArrayList;

/**
 * A region of the map menu holding its zones. Its name and colour come with the data but are not
 * used by the app.
 */
public class Area {

	private final String displayName;
	private final ArrayList<Zone> zones = new ArrayList<Zone>();

	public Area(String name, String displayName, int color) {
		this.displayName = displayName;
	}

	public void addZone(Zone zone) {
		zones.add(zone);
	}

	public ArrayList<Zone> getZones() {
		return zones;
	}

	public String getDisplayName() {
		return displayName;
	}
}
