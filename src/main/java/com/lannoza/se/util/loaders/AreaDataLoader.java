package com.lannoza.se.util.loaders;

import com.lannoza.se.LannoZa;
import com.lannoza.se.screens.MapMenuScreen;
import com.lannoza.se.util.RequestHandler;
import com.lannoza.se.util.maputil.Track;

import java.util.Collection;

/**
 * Loads data for all areas.
 */
public class AreaDataLoader {

	private LannoZa context;
	
	public AreaDataLoader(LannoZa context) {
		this.context = context;
	}
	
	/**
	 * Decides where to load the data from.
	 */
	public void loadData() {
		// Taken before loading so that tracks not yet saved to the web are merged into the zones
		// of the freshly loaded area data.
		final Collection<Track> unsavedTracks = context.getTracks();
		if (RequestHandler.isConnected()) { // try to load from the web
			loadFromWeb(unsavedTracks);
		} else { // try to load from the file
			loadFromFile(unsavedTracks, false);
		}
	}

	/**
	 * Loads the area data from the web.
	 */
	private void loadFromWeb(final Collection<Track> unsavedTracks) {
		String userId = context.getUser().getIdAsString();
		String linkId = context.getStartupParameter("line");
		final RequestHandler requestHandler = new RequestHandler(context);
		if (linkId != null) {
			requestHandler.setParams(userId, linkId);
		} else {
			requestHandler.setParams(userId);
		}
		// The response is handled in the callback. readAreaData replaces the areas and caches the
		// data before saveState runs.
		requestHandler.sendRequest(RequestHandler.REQUEST_TYPE.LOAD_AREAS, false, false, new Runnable() {
			@Override
			public void run() {
				readAreaData(requestHandler.getResponse(), unsavedTracks);
				context.saveState();
			}
		});
	}

	/**
	 * Loads the area data from the saved text file.
	 * 
	 * @param isVersionError
	 *            true if the data should be loaded from file because the data
	 *            recently downloaded requires a newer version
	 */
	private void loadFromFile(Collection<Track> unsavedTracks, boolean isVersionError) {
		// data.txt holds the last data that passed both the validity and the version checks,
		// because readAreaData writes it only after those checks.
		String data = context.assets.readFromTextFile("data.txt");
		if (data != null) {
			readAreaData(data, unsavedTracks);
		} else {
			// On a version error the offline message is skipped and the old-version message below
			// is shown instead, even when cached data was loaded.
			if (!isVersionError)
				context.getScreen().showMessage("Enhet offline", "Kontrollera din anslutning och f\u00f6rs\u00f6k igen");
		}
		if (isVersionError) {
			context.getScreen().showMessage("Gammal version", "LannoZa har uppdaterats, en ny version finns p\u00e5 Google Play eller App Store.");
		}
	}

	/**
	 * Checks that the areas, data and user are valid and then sets the correct
	 * fields.
	 */
	private void readAreaData(String data, Collection<Track> unsavedTracks) {
		AreaDataReader reader = new AreaDataReader(data, unsavedTracks);
		if (reader.isValid()) {
			if (reader.checkVersion(context.getVersion())) {
				// The existing collection is cleared and refilled rather than replaced, so
				// anything holding a reference to it sees the new areas.
				context.areas.clear();
				context.areas.addAll(reader.getAreas());
				if (reader.hasUserCredentials()) {
					context.updateUser(reader.getUserName(), reader.getUserGroup());
				}
				// Cached only after the data parsed and passed the version check, so a later
				// offline start can read it back.
				context.assets.saveToTextFile("data.txt", data);
				context.switchToScreen(new MapMenuScreen(context, null));
			} else {
				loadFromFile(unsavedTracks, true);
			}
		} else {
			context.getScreen().showError(reader.getErrorMessage());
		}
	}

}
