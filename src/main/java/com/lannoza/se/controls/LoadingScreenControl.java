package com.lannoza.se.controls;

import com.badlogic.gdx.input.GestureDetector;
import com.lannoza.se.screens.LoadingScreen;

/**
 * Gestures on the loading screen: a horizontal fling spins the logo.
 */
public class LoadingScreenControl extends GestureDetector.GestureAdapter {

	private final LoadingScreen screen;

	public LoadingScreenControl(LoadingScreen screen) {
		this.screen = screen;
	}

	@Override
	public boolean fling(float velocityX, float velocityY, int button) {
		screen.flingLogo(velocityX);
		return true;
	}
}
