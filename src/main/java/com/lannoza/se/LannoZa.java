/*
 * Serves as the game entry point. It wires the platform bridge to a StateHandler, which loads,
 * saves and serves settings, tracks, the user and the startup parameters. It also switches screens
 * with orientation handling. create loads state before showing the splash screen, and state is
 * saved again on pause, resume and dispose. switchToScreen starts a screen at once when the
 * platform already has its preferred orientation; otherwise it requests that orientation, and
 * resize starts the screen once the orientation matches.
 */
package com.lannoza.se;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.lannoza.se.screens.BaseScreen;
import com.lannoza.se.screens.SplashScreen;
import com.lannoza.se.util.Assets;
import com.lannoza.se.util.Settings;
import com.lannoza.se.util.StateHandler;
import com.lannoza.se.util.UIFactory;
import com.lannoza.se.util.User;
import com.lannoza.se.util.maputil.Area;
import com.lannoza.se.util.maputil.Track;
import com.lannoza.se.util.platform.Platform;

import java.util.ArrayList;
import java.util.Collection;

public class LannoZa extends Game {
	
	public static final boolean FORCE_LOGIN = false;
	
	public UIFactory uiFactory;
	public Assets assets;
	public ArrayList<Area> areas;
	public Platform platform;
	private StateHandler stateHandler;
	
	public LannoZa(Platform platform) {
		this.areas = new ArrayList<Area>();
		this.platform = platform;
		this.stateHandler = new StateHandler(this);
	}
	
	
	@Override
	public void create() {
		stateHandler.loadState();
		switchToScreen(new SplashScreen(this));
	}
	
	@Override
	public void render() {
		super.render();
	}
	
	@Override
	public void resize(int width, int height) {
		super.resize(width, height);
		BaseScreen currentScreen = getScreen();
		// Starts a screen that switchToScreen left waiting for an orientation change; the
		// isInitiated check keeps repeated resizes from starting it twice.
		if (platform.hasOrientation(currentScreen.getPreferredOrientation()) && !currentScreen.isInitiated()) {
			currentScreen.start();
		}
	}
	
	@Override
	public BaseScreen getScreen() {
		// The cast holds because switchToScreen is the only place here that sets a screen, and it
		// takes a BaseScreen.
		return (BaseScreen) super.getScreen();
	}
	
	@Override
	public void dispose() {
		saveState();
		getScreen().dispose();
	}
	
	@Override
	public void pause() {
		saveState();
	}
	
	@Override
	public void resume() {
		saveState();
	}
	
	public void switchToScreen(BaseScreen screen) {
		Screen old = getScreen();
		// On the first switch, made from create, there is no previous screen.
		if (old != null)
			old.dispose();
		setScreen(screen);
		if (platform.hasOrientation(screen.getPreferredOrientation())) {
			screen.start();
		} else {
			platform.setOrientation(screen.getPreferredOrientation());
		}
		// The new screen becomes the platform listener whether it was started now or is waiting
		// for the orientation change.
		platform.setPlatformListener(screen);
	}
	
	public void saveState() {
		stateHandler.saveSettings();
		stateHandler.saveTracks();
	}
	
	public Collection<Track> getTracks() {
		return stateHandler.getTracks();
	}
	
	public void updateTracks(Track track) {
		stateHandler.updateTracks(track);
	}
	
	public void updateUser(String name, int group) {
		stateHandler.updateUser(name, group);
	}
	
	public void updateUser(int id, String name, int group) {
		stateHandler.updateUser(id, name, group);
	}
	
	public User getUser() {
		return stateHandler.getUser();
	}
	
	public Settings getSettings() {
		return stateHandler.getSettings();
	}
	
	public String getStartupParameter(String key) {
		return stateHandler.getStartupParameters().getParam(key);
	}
	
	public float getVersion() {
		return stateHandler.getStartupParameters().getVersion();
	}
	
	public boolean isInitiating() {
		return stateHandler.isInitiating();
	}
	
	public void initiated() {
		stateHandler.initiated();
	}
	
	public boolean isLoggedIn() {
		// FORCE_LOGIN is false, so the result comes from the stored user.
		return (FORCE_LOGIN || stateHandler.getUser().isLoggedIn());
	}
	
	public void startupParametersUpdated() {
		// postRunnable defers the reload and the screen switch to the application's render thread,
		// whichever thread calls this method.
		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				stateHandler.reloadStartupParameters();
				switchToScreen(new SplashScreen(LannoZa.this));
			}
		});
	}
	
}
