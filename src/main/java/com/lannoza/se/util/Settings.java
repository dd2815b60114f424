/*
 * Loads saved settings into fields and two objects, and writes them back. load reads each key with
 * its default and builds the User and Light from the stored values. The getters, setters and reset
 * change only memory, so changes last only once save has put every field back and flushed. reset
 * restores the lighting and the four layer toggles, but leaves the user and skipLogin as they are.
 */
package com.lannoza.se.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.Vector3;

import java.util.Date;

/**
 * Persists user identity, lighting and layer toggles in the libGDX preferences store named
 * "lannoza". load must run before save, reset or the getters, because user and light are only
 * created there.
 */
public class Settings {
	private final String FILE_NAME = "lannoza";
	private final String USER_ID = "userid";
	private final String USER_NAME = "username";
	private final String USER_GROUP = "usergroup";
	private final String LINES_VISIBLE = "linesvisible";
	private final String TRACKS_VISIBLE = "tracksvisible";
	private final String LANDMARKS_VISIBLE = "landmarksvisible";
	private final String GRADIENTS_ENABLED = "gradientsenabled";
	private final String AMBIENT = "ambient";
	private final String BRIGHTNESS = "brightness";
	private final String SKIP_LOGIN = "skiplogin";

	// Setting defaults
	private final float DEFAULT_AMBIENT = 0.55f;
	private final float DEFAULT_BRIGHTNESS = 0.45f;
	private final boolean DEFAULT_LINES_VISIBLE = true;
	private final boolean DEFAULT_LANDMARKS_VISIBLE = true;
	private final boolean DEFAULT_TRACKS_VISIBLE = true;
	private final boolean DEFAULT_GRADIENTS_ENABLED = false;
	private final boolean DEFAULT_SKIP_LOGIN = false;

	private User user;
	private Light light;
	private boolean linesVisible;
	private boolean landmarksVisible;
	private boolean tracksVisible;
	private boolean gradientsEnabled;
	private boolean skipLogin;

	private Preferences preferences;

	public Settings() {
		preferences = Gdx.app.getPreferences(FILE_NAME);
	}

	public void load() {
		// With nothing stored, the user comes out with id -1, group -1 and an empty name.
		int userId = preferences.getInteger(USER_ID, -1);
		String userName = preferences.getString(USER_NAME, "");
		int userGroup = preferences.getInteger(USER_GROUP, -1);
		float ambient = preferences.getFloat(AMBIENT, DEFAULT_AMBIENT);
		float brightness = preferences.getFloat(BRIGHTNESS, DEFAULT_BRIGHTNESS);
		linesVisible = preferences.getBoolean(LINES_VISIBLE, DEFAULT_LINES_VISIBLE);
		landmarksVisible = preferences.getBoolean(LANDMARKS_VISIBLE, DEFAULT_LANDMARKS_VISIBLE);
		tracksVisible = preferences.getBoolean(TRACKS_VISIBLE, DEFAULT_TRACKS_VISIBLE);
		gradientsEnabled = preferences.getBoolean(GRADIENTS_ENABLED, DEFAULT_GRADIENTS_ENABLED);
		skipLogin = preferences.getBoolean(SKIP_LOGIN, DEFAULT_SKIP_LOGIN);
		user = new User(userId, userName, userGroup);
		// Only ambient and brightness are stored, so the light direction is always this fixed
		// vector after a load. On a first run the light gets ambient 0.55 and brightness 0.45.
		light = new Light(new Vector3(0.7f, 0.4f, 0.4f), ambient, brightness);
	}

	public void save() {
		// The "date" key is written on every save, but load never reads it.
		preferences.putString("date", DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
		preferences.putInteger(USER_ID, user.getId());
		preferences.putString(USER_NAME, user.getName());
		preferences.putInteger(USER_GROUP, user.getGroup());
		preferences.putFloat(AMBIENT, light.getAmbient());
		preferences.putFloat(BRIGHTNESS, light.getBrightness());
		preferences.putBoolean(LINES_VISIBLE, linesVisible);
		preferences.putBoolean(LANDMARKS_VISIBLE, landmarksVisible);
		preferences.putBoolean(TRACKS_VISIBLE, tracksVisible);
		preferences.putBoolean(GRADIENTS_ENABLED, gradientsEnabled);
		preferences.putBoolean(SKIP_LOGIN, skipLogin);
		// Without flush, the puts above stay in memory and are not written to the preferences
		// store.
		preferences.flush();
	}

	/**
	 * Nothing is stored here, so a reset that is not followed by save is lost at the next load.
	 */
	public void reset() {
		light.setAmbient(DEFAULT_AMBIENT);
		light.setBrightness(DEFAULT_BRIGHTNESS);
		// These literals match the DEFAULT_ constants, so changing a default means changing both
		// places.
		linesVisible = true;
		landmarksVisible = true;
		tracksVisible = true;
		gradientsEnabled = false;
	}

	public User getUser() {
		return user;
	}

	public Light getLight() {
		return light;
	}

	public boolean isLinesVisible() {
		return linesVisible;
	}

	public void setLinesVisible(boolean visible) {
		linesVisible = visible;
	}

	public boolean isLandmarksVisible() {
		return landmarksVisible;
	}

	public void setLandmarksVisible(boolean visible) {
		landmarksVisible = visible;
	}

	public boolean isTracksVisible() {
		return tracksVisible;
	}

	public void setTracksVisible(boolean visible) {
		tracksVisible = visible;
	}

	/**
	 * This getter has no "is" prefix, unlike the other boolean getters.
	 */
	public boolean skipLogin() {
		return skipLogin;
	}

	public void setSkipLogin(boolean skip) {
		skipLogin = skip;

	}

	public boolean isGradientsEnabled() {
		return gradientsEnabled;
	}

	public void setGradientsEnabled(boolean enabled) {
		gradientsEnabled = enabled;
	}

}
