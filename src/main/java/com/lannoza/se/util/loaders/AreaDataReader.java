/*
 * Turns one JSON document into a list of Area objects, each filled with zones and their lines,
 * tracks, landmarks, avalanche forecast and weather, plus an optional user name and group and the
 * data's version number. All parsing happens in the constructor, which walks areas, then zones,
 * then each zone's children through the static parse methods; callers only query the result
 * afterwards. Any exception anywhere in that walk is caught once, so a single bad field makes the
 * whole reader invalid rather than skipping one item. Callers should check isValid before trusting
 * getAreas, and checkVersion before using the data.
 */
package com.lannoza.se.util.loaders;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.lannoza.se.util.DateUtil;
import com.lannoza.se.util.Weather;
import com.lannoza.se.util.WeatherData;
import com.lannoza.se.util.maputil.Area;
import com.lannoza.se.util.maputil.AvalancheForecast;
import com.lannoza.se.util.maputil.AvalancheProblem;
import com.lannoza.se.util.maputil.Landmark;
import com.lannoza.se.util.maputil.Line;
import com.lannoza.se.util.maputil.LineComment;
import com.lannoza.se.util.maputil.Track;
import com.lannoza.se.util.maputil.Zone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A parser for Area data. Can read JSON formatted Areas data and return a List of Areas.
 */
public class AreaDataReader {

	/**
	 * Created before parsing starts, so it is never null; after a failed parse it may still hold
	 * the areas read before the error.
	 */
	private final ArrayList<Area> areas;
	/**
	 * Version number the data declares; checkVersion compares the running app's version against
	 * it.
	 */
	private float version;
	/**
	 * Set only when the user object has both name and group; otherwise userName stays null and
	 * userGroup stays 0.
	 */
	private boolean hasUserCredentials;
	private String userName;
	private int userGroup;
	/**
	 * True only when the constructor ran to its end without throwing; read through isValid.
	 */
	private boolean loaded;
	/**
	 * Null unless parsing failed, in which case it holds the Swedish message shown to the user by
	 * the loader.
	 */
	private String errorMessage;

	/**
	 * Parses JSON formatted model data
	 * 
	 * @param jsonText
	 *            the text representation of the model
	 */
	public AreaDataReader(String jsonText, Collection<Track> tracks) {
		areas = new ArrayList<Area>();
		try {
			// libGDX JsonValue.get returns null for a missing child and the typed getters throw
			// for a missing key, so absent fields end up in the catch below.
			JsonValue json = new JsonReader().parse(jsonText);
			JsonValue arrAreas = json.get("areas");
			JsonValue arrUser = json.get("user");

			version = json.getFloat("version");

			// A missing user object makes arrUser null and this call throw, so the user object
			// itself is required even though its name and group are optional.
			if (arrUser.has("name") && arrUser.has("group")) {
				hasUserCredentials = true;
				userName = arrUser.getString("name");
				userGroup = arrUser.getInt("group");
			}

			// Areas keep the order of the JSON array; the unsaved tracks are passed down so each
			// zone can pick up its own.
			for (int i = 0; i < arrAreas.size; i++) {
				areas.add(parseArea(arrAreas.get(i), tracks));
			}
			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Misslyckades med att l\u00e4sa data, kontakta support om problemet kvarst\u00e5r.";
			loaded = false;
		}
	}

	public ArrayList<Area> getAreas() {
		return areas;
	}

	public String getUserName() {
		return userName;
	}

	public int getUserGroup() {
		return userGroup;
	}

	/**
	 * Accepts data no newer than the app: data version 1.2 with app version 1.1 returns false,
	 * which makes AreaDataLoader fall back to the saved file; equal versions pass.
	 */
	public boolean checkVersion(float currentVersion) {
		return currentVersion >= version;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isValid() {
		return loaded;
	}

	/**
	 * Parses the Area JSON - usually called in constructor <code>public
	 * AreaDataReader(.. )}</code>
	 * 
	 * @param areaJson
	 *            JsonValue representation of the area
	 * @return Area object containing the data
	 */
	private static Area parseArea(JsonValue areaJson, Collection<Track> unsavedTracks) {
		// Every key read here is required; the zones array must exist, though it may be empty.
		String areaName = areaJson.getString("area_ID");
		String displayName = areaJson.getString("display_name");
		int color = areaJson.getInt("color");
		JsonValue arrZones = areaJson.get("zones");

		Area area = new Area(areaName, displayName, color);
		for (int i = 0; i < arrZones.size; i++) {
			Zone zone = parseZone(arrZones.get(i), unsavedTracks);
			if (zone != null) {
				area.addZone(zone);
			}
		}
		return area;
	}

	/**
	 * Parses a Zone JSON
	 * 
	 * @param zoneJson
	 *            JsonValue representation of the zone
	 * @return parsed Zone object
	 */
	private static Zone parseZone(JsonValue zoneJson, Collection<Track> unsavedTracks) {
		String zoneName = zoneJson.getString("zone_ID");
		String areaName = zoneJson.getString("area_ID");
		int avalancheId = zoneJson.getInt("avalanche_ID");
		String displayName = zoneJson.getString("display_name");
		String description = zoneJson.getString("description");
		String bounds = zoneJson.getString("bounds");
		int treeLevel = zoneJson.getInt("tree_level");
		int zoneNumber = zoneJson.getInt("zone_number");
		// Only the first character of zone_letter is kept; an empty string throws here and fails
		// the whole read.
		char zoneLetter = zoneJson.getString("zone_letter").charAt(0);
		float posx = zoneJson.getFloat("pos_x");
		float posy = zoneJson.getFloat("pos_y");
		int tileRows = zoneJson.getInt("tile_rows");
		int tileCols = zoneJson.getInt("tile_cols");

		Zone zone = new Zone(     		zoneName,    areaName,   displayName,   description,    bounds,  treeLevel,       zoneNumber, 
										zoneLetter,      posx,         posy,     tileRows,	tileCols, avalancheId, 		   true);

		// All five children must be present, since the loops and the forecast check below use them
		// without null checks.
		JsonValue arrLines = zoneJson.get("lines");
		JsonValue arrTracks = zoneJson.get("tracks");
		JsonValue arrLandmarks = zoneJson.get("landmarks");
		JsonValue avalanche = zoneJson.get("avalanche");
		JsonValue weather = zoneJson.get("weather");

		for (int i = 0; i < arrLines.size; i++) {
			Line line = parseLine(arrLines.get(i));
			if (line != null) {
				zone.addLine(line);
			}
		}
		// Tracks from the server go in through the same addLine as lines, after them.
		for (int i = 0; i < arrTracks.size; i++) {
			Track track = parseTrack(arrTracks.get(i));
			if (track != null) {
				zone.addLine(track);
			}
		}
		
		// Tracks the app holds but has not uploaded join this zone when their zone id equals its
		// name; each zone checks the full collection.
		for(Track unsavedTrack : unsavedTracks) {
			if (unsavedTrack.getZoneId().equals(zone.getName())) {
				zone.addLine(unsavedTrack);
			}
		}
		
		for (int i = 0; i < arrLandmarks.size; i++) {
			Landmark landmark = parseLandMark(arrLandmarks.get(i));
			zone.addLandMark(landmark);
		}

		// A forecast is built only when the avalanche object carries an avalanche_ID; an empty
		// object leaves the zone without one.
		if (avalanche.get("avalanche_ID") != null) {
			zone.setAvalancheForecast(parseAvalancheForecast(avalanche));
		}
		
		List<WeatherData> weatherData = new ArrayList<WeatherData>();
		// Each child of the weather object becomes one WeatherData entry, in JSON order.
		for (int i = 0; i < weather.size; i++) {
			weatherData.add(parseWeatherData(weather.get(i)));			
		}
		zone.setWeather(new Weather(weatherData));
		
		// Called last, once lines, tracks, landmarks, forecast and weather are all set on the
		// zone.
		zone.calcAttributes();

		return zone;
	}

	/**
	 * Parses a Line JSON
	 * 
	 * @param lineJson
	 *            JsonValue representation of the line
	 * @return parsed Line object
	 */
	private static Line parseLine(JsonValue lineJson) {
		String lineId = lineJson.getString("line_ID");
		String zoneId = lineJson.getString("zone_ID");
		String type = lineJson.getString("type");
		String displayName = lineJson.getString("display_name");
		String description = lineJson.getString("description");
		String username = lineJson.getString("username");
		JsonValue comments = lineJson.get("comments");
		int difficulty = lineJson.getInt("difficulty");
		int myrating = lineJson.getInt("rating");
		// Only the value 1 means climbing is required; 0 or any other number gives false.
		boolean climbing = lineJson.getInt("require_climbing") == 1;
		String path = lineJson.getString("path");
		int top_elevation = lineJson.getInt("top_elevation");
		int bottom_elevation = lineJson.getInt("bottom_elevation");
		int vertical_drop = lineJson.getInt("vertical_drop");
		int length = lineJson.getInt("length");
		int max_slope = lineJson.getInt("max_slope");
		int mean_slope = lineJson.getInt("mean_slope");

		Line line = new Line(type);
		for (int i = 0; i < comments.size; i++) {
			line.addComment(parseLineComment(comments.get(i)));
		}

		line.setLineProperties(	lineId,  zoneId, displayName, username, description, difficulty, 		  myrating, climbing,
								top_elevation, bottom_elevation, vertical_drop, length, max_slope, mean_slope);
		line.setPath(path);
		return line;
	}

	/**
	 * Parses a lineComment JSON
	 * 
	 * @param lineCommentJson
	 *            JsonValue representation of the lineComment
	 * @return parsed LineComment object
	 */
	private static LineComment parseLineComment(JsonValue lineCommentJson) {

		int comment_ID = lineCommentJson.getInt("comment_ID");
		String title = lineCommentJson.getString("title");
		String content = lineCommentJson.getString("content");
		String username = lineCommentJson.getString("username");
		int user_ID = lineCommentJson.getInt("user_ID");
		String line_ID = lineCommentJson.getString("line_ID");
		// date_added is read as a UTC timestamp in the given pattern.
		Date dateAdded = DateUtil.parseUTC(lineCommentJson.getString("date_added"), "yyyy-MM-dd HH:mm:ss");

		return new LineComment(comment_ID, title, content, username, user_ID, line_ID, dateAdded);
	}

	/**
	 * Parses a Track JSON
	 * 
	 * @param trackJson
	 *            JsonValue representing the Track
	 * @return the parsed Track object
	 */
	private static Track parseTrack(JsonValue trackJson) {
		// The id key is tracks_ID, with an s, unlike the other keys ending in _ID.
		String trackId = trackJson.getString("tracks_ID");
		String username = trackJson.getString("username");
		String zoneId = trackJson.getString("zone_ID");
		String path = trackJson.getString("path");
		String times = trackJson.getString("times");

		Track t = new Track(zoneId, username, trackId);
		t.setPathTimeString(path, times);
		// Marked as saved so it can be told apart from the unsaved tracks merged in parseZone.
		t.setSavedToWeb(true);
		return t;
	}

	/**
	 * Parses a Landmark JSON
	 * 
	 * @param lmJson
	 *            JsonValue representing the landmark
	 * @return the parsed Landmark object
	 */
	private static Landmark parseLandMark(JsonValue lmJson) {
		String id = lmJson.getString("landmark_ID");
		String zoneID = lmJson.getString("zone_ID");
		String name = lmJson.getString("display_name");
		String info = lmJson.getString("description");
		String type = lmJson.getString("landmark_type");
		int fireplace = lmJson.getInt("fireplace");
		int beds = lmJson.getInt("beds");
		int phone = lmJson.getInt("phone");
		int food = lmJson.getInt("food");
		int kiosk = lmJson.getInt("kiosk");
		double latitude = lmJson.getDouble("latitude");
		double longitude = lmJson.getDouble("longitude");
		// Read through getInt, so a value such as 1234.7 arrives as 1234.0.
		float elevation = lmJson.getInt("elevation");

		return new Landmark(id, type, zoneID, name, info, fireplace, beds, phone, food, kiosk, latitude, longitude, elevation);
	}

	/**
	 * Parses an AvalancheForecast JSON
	 * 
	 * @param afJson
	 *            JsonValue representing the AvalancheForecast
	 * @return the parsed AvalancheForecast object
	 */
	private static AvalancheForecast parseAvalancheForecast(JsonValue afJson) {
		int avalanche_ID = afJson.getInt("avalanche_ID");
		String title = afJson.getString("title");
		String url = afJson.getString("url");
		// The update time is parsed as UTC with time of day, while hazard dates below use
		// DateUtil.parse with a date-only pattern.
		Date dateUpdated = DateUtil.parseUTC(afJson.getString("date_updated"), "yyyy-MM-dd HH:mm:ss");
		JsonValue forecast = afJson.get("forecast");

		AvalancheForecast af = new AvalancheForecast(avalanche_ID, title, url, dateUpdated);

		// The forecast must contain both hazards and problems; each hazard pairs one day with one
		// level.
		Iterator<JsonValue> hazardsIter = forecast.get("hazards").iterator();
		while (hazardsIter.hasNext()) {
			JsonValue hazardJson = hazardsIter.next();
			String dateString = hazardJson.getString("date");
			int hazard = hazardJson.getInt("hazard");
			af.addHazard(DateUtil.parse(dateString, "yyyy-MM-dd"), hazard);
		}
		
		Iterator<JsonValue> problemsIter = forecast.get("problems").iterator();
		while (problemsIter.hasNext()) {
			JsonValue problemJson = problemsIter.next();
			String problemTitle = problemJson.getString("title");
			// directions and elevations must be JSON arrays of numbers, copied into int arrays.
			int[] directions = problemJson.get("directions").asIntArray();
			int[] elevations = problemJson.get("elevations").asIntArray();
			af.addProblem(new AvalancheProblem(problemTitle, directions, elevations));
		}
		
		return af;
	}

	
	private static WeatherData parseWeatherData(JsonValue weatherData) {
		// The child's key, not a field, gives the time: a key such as 1400000000000 is read as
		// milliseconds since the epoch, and a non-numeric key throws.
		Date date = new Date(Long.parseLong(weatherData.name()));
		String dataType = weatherData.getString("data_type");
		float tempCelciusDegree = weatherData.getFloat("temp");
		float windSpeedMetersPerSec = weatherData.getFloat("w_speed");
		int windDirectionInDegrees = weatherData.getInt("w_dir");
		float precipitationMillimeters = weatherData.getFloat("prec");
		
		float snowPrecipitationMillimeters = 0;
		// snow_prec is the only optional field; without it the snow amount stays 0.
		if (weatherData.hasChild("snow_prec")) {
			snowPrecipitationMillimeters = weatherData.getFloat("snow_prec");	
		} 
		
		int weatherSymbol = weatherData.getInt("weather_symbol");

		return new WeatherData(date, dataType, tempCelciusDegree, windSpeedMetersPerSec, windDirectionInDegrees, precipitationMillimeters, snowPrecipitationMillimeters, weatherSymbol);
	}

	public boolean hasUserCredentials() {
		return hasUserCredentials;
	}
}
