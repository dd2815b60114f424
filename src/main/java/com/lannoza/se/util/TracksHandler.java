package com.lannoza.se.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.lannoza.se.LannoZa;
import com.lannoza.se.util.maputil.Track;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps tracks keyed by line id and stores them as JSON under "tracksMap" in the local file
 * "tracks_store". Uploads them to the web when possible.
 */
public class TracksHandler {
	private final String FILE_NAME = "tracks_store";
	private final LannoZa context;

	private Map<String, Track> tracks;
	private int pendingRequests = 0;

	public TracksHandler(LannoZa context) {
		tracks = new HashMap<String, Track>();
		this.context = context;
	}

	/**
	 * Loads tracks saved locally and stores them in a map from the json object.
	 */
	public void load() {
		FileHandle h = Gdx.files.local(FILE_NAME);
		if (h.exists()) {
			String data = h.readString();
			Json json = createJson();
			JsonReader jsonReader = new JsonReader();
			JsonValue val = jsonReader.parse(data);
			// Replaces the whole map. If there is no file, the current map is kept.
			tracks = json.readValue("tracksMap", HashMap.class, Track.class, val);
		}
	}

	/**
	 * Attempts to save tracks to the web and resorts to saving them to a file if that is not possible. The localOnly parameter is used to force a local save.
	 * 
	 * @param localOnly whether to skip the web upload and save to file only
	 */
	public void save(boolean localOnly) {
		// If possible, upload to web
		if (!localOnly && RequestHandler.isConnected() && context.isLoggedIn() && tracks.size() > 0) {
			// Counts only the uploads started in this loop. Each callback, on success or failure,
			// decrements it, and the file is written once the count returns to zero.
			pendingRequests = 0;
			for (final Track track : tracks.values()) {
				if (!track.isSavedToWeb() && track.isValid()) {
					pendingRequests += 1;
					saveTrackToWeb(track);
				}
			}
			// Otherwise, always try to save locally
		} else {
			saveToFile();
		}
	}

	private void saveTrackToWeb(final Track track) {
		// Send tracks
		RequestHandler request = new RequestHandler(context);
		request.setParams(track.getZoneId(), context.getUser().getId(), track.getLineId(), track.createPathString(), track.createTimeString(), track.getTimeInSeconds(),
				track.getLength(), track.getElevationGain(), track.getElevationLoss(), track.getTopElevation(), track.getBottomElevation());
		// Set track as saved on success
		request.sendRequest(RequestHandler.REQUEST_TYPE.SAVE_TRACKS, true, true, new Runnable() {
			@Override
			public void run() {
				track.setSavedToWeb(true);
				updatePending();
			}
		}, new Runnable() {
			@Override
			public void run() {
				updatePending();
			}
		});
	}

	/**
	 * When the last request ends, saveToFile drops tracks marked as saved to the web. Tracks whose
	 * upload failed stay in the file for a later attempt.
	 */
	private void updatePending() {
		pendingRequests -= 1;
		if (pendingRequests == 0 && tracks.size() > 0) {
			saveToFile();
		}
	}

	/**
	 * Saves object to file.
	 */
	private void saveToFile() {
		final FileHandle h = Gdx.files.local(FILE_NAME);
		// Removes invalid and uploaded tracks from the in-memory map as well, not just from the
		// file.
		cleanUp();
		Json json = createJson();
		// Passing false overwrites the file rather than appending.
		json.setWriter(h.writer(false));
		json.writeObjectStart();
		json.writeValue("tracksMap", tracks);
		json.writeObjectEnd();
		try {
			// Closing flushes the writer; without it the file may be left incomplete.
			json.getWriter().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void cleanUp() {
		// Remove uploaded and invalid tracks
		Iterator<Track> iterator = tracks.values().iterator();
		while (iterator.hasNext()) {
			Track track = iterator.next();
			if (!track.isValid() || track.isSavedToWeb()) {
				iterator.remove();
			}
		}
	}

	private Json createJson() {
		// Set serialiser that writes the paths as strings
		Json json = new Json();
		json.setSerializer(Track.class, new Json.Serializer<Track>() {
			public void write(Json json, Track object, Class knownType) {
				json.writeObjectStart();
				json.writeValue("zoneId", object.getZoneId());
				json.writeValue("author", object.getAuthor());
				json.writeValue("lineId", object.getLineId());
				json.writeValue("pathString", object.createPathString());
				json.writeValue("timeString", object.createTimeString());
				json.writeValue("timeInSeconds", object.getTimeInSeconds());
				json.writeValue("length", object.getLength());
				json.writeValue("elevationGain", object.getElevationGain());
				json.writeValue("elevationLoss", object.getElevationLoss());
				json.writeValue("topElevation", object.getTopElevation());
				json.writeValue("bottomElevation", object.getBottomElevation());
				json.writeObjectEnd();
			}

			public Track read(Json json, JsonValue jsonData, Class type) {
				// The author is taken from the current user, not from the stored "author" value,
				// and timeInSeconds is not read back.
				Track track = new Track(jsonData.getString("zoneId"), context.getUser().getName(), jsonData.getString("lineId"));

				// Set path and time
				track.setPathTimeString(jsonData.getString("pathString"), jsonData.getString("timeString"));
				// Set statistics
				track.setStatistics(jsonData.getInt("length"), jsonData.getInt("elevationGain"), jsonData.getInt("elevationLoss"), jsonData.getInt("topElevation"),
						jsonData.getInt("bottomElevation"));

				return track;
			}
		});
		return json;
	}

	public void updateTracks(Track t) {
		// A track with the same line id replaces the earlier one.
		tracks.put(t.getLineId(), t);
	}

	public Collection<Track> getTracks() {
		return (tracks.values());
	}
}
