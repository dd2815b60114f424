package com.lannoza.se.util;

import com.badlogic.gdx.graphics.Texture;
import com.lannoza.se.LannoZa;
import com.lannoza.se.util.maputil.Track;

import java.util.Collection;

/**
 * Class handling the state of the application and all its components. Holds references to and handles state for Settings, User, Tracks etc.
 */
public class StateHandler {
	private boolean initiating;
	private final LannoZa context;

	private TracksHandler tracksHandler;
	private Settings settings;
	private User user;
	private StartupParameters startupParameters;

	public StateHandler(LannoZa context) {
		initiating = true;
		this.context = context;
	}

	/**
	 * Must run before any other method here, because settings, user and tracksHandler are only
	 * created in it.
	 */
	public void loadState() {
		// Load global assets
		Assets assets = new Assets();
		assets.load("images/background.jpg", Texture.class);
		assets.load("images/logo_text.png", Texture.class);
		// Blocks until both textures are loaded, so the get calls below find them.
		assets.finishLoading();
		assets.loadSkinResources();

		// Create UI specific items
		UIFactory uiFactory = new UIFactory(assets.get("images/background.jpg", Texture.class),
				assets.get("images/logo_text.png", Texture.class));

		// Load settings and create the tracks handler
		settings = new Settings();
		settings.load();
		tracksHandler = new TracksHandler(context);

		// Take the user loaded by the settings
		user = settings.getUser();

		// Set assets, uiFactory and startup parameters to the main app
		context.assets = assets;
		context.uiFactory = uiFactory;
		startupParameters = context.platform.getStartupParameters();
	}

	/**
	 * Sets initiating back to true so the new startup parameters are acted on again until
	 * initiated is called.
	 */
	public void reloadStartupParameters() {
		initiating = true;
		startupParameters = context.platform.getStartupParameters();
	}

	public void saveSettings() {
		settings.save();
	}

	public void saveTracks() {
		tracksHandler.save(false);
	}

	public void updateUser(String name, int group) {
		user.setName(name);
		user.setGroup(group);
	}

	public void updateUser(int id, String name, int group) {
		user.setId(id);
		user.setName(name);
		user.setGroup(group);
	}

	public void updateTracks(Track track) {
		tracksHandler.updateTracks(track);
		// Saves locally only; no upload happens on this path.
		tracksHandler.save(true);
	}

	public User getUser() {
		return user;
	}

	public Settings getSettings() {
		return settings;
	}

	public Collection<Track> getTracks() {
		// Reads the stored file first, replacing the in-memory map whenever the file exists.
		tracksHandler.load();
		return tracksHandler.getTracks();
	}

	public boolean isInitiating() {
		return initiating;
	}

	public void initiated() {
		initiating = false;
	}

	public StartupParameters getStartupParameters() {
		return startupParameters;
	}
}
