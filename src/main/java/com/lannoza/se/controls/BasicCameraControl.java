/*
 * Turns raw pointer events into camera gestures for subclasses. Each pointer is tracked as a Touch
 * from touch-down to touch-up. A release counts as a tap only when no second finger joined during
 * the gesture, the touch was short and it moved little. Drags are dispatched by finger count: one
 * to pan, two to doubleTouchDrag and three to tripleTouchDrag. Key, mouse-move and scroll events
 * return false so they pass on to other processors.
 */
package com.lannoza.se.controls;

import com.badlogic.gdx.InputProcessor;

import java.util.HashMap;
import java.util.LinkedHashMap;

public abstract class BasicCameraControl implements InputProcessor {
	
	// max ms for a tap
	private static final int TIME_THRESHOLD = 300;
	// max distance for a tap
	private static final int DISTANCE_THRESHOLD = 20;
	
	/**
	 * The LinkedHashMap keeps touch-down order, which subclasses rely on when they take the first
	 * two values.
	 */
	protected final HashMap<Integer, Touch> touches;
	/**
	 * Stays set until every finger is lifted, so lifting the last finger of a pinch is not read as
	 * a tap.
	 */
	private boolean multitouch;
	public float unitsPerPixel;
	
	public BasicCameraControl(float unitsPerPixel) {
		this.touches = new LinkedHashMap<Integer, Touch>();
		this.multitouch = false;
		this.unitsPerPixel = unitsPerPixel;
	}
	
	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		touches.put(pointer, new Touch(pointer, x, y, unitsPerPixel));
		if (touches.size() > 1) {
			multitouch = true;
		}
		return true;
	}
	
	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		Touch touch = touches.remove(pointer);
		if (touch == null) {
			return true;
		}
		// The distance is in world units, because Touch scales pixels by unitsPerPixel. For
		// example, with 0.5 units per pixel, a 30 px drift gives 15, which is under 20 and still
		// counts as a tap.
		if (!multitouch && touch.timeSinceStart() < TIME_THRESHOLD && touch.distanceFromStart() < DISTANCE_THRESHOLD) {
			tap(x, y);
		}
		if (touches.isEmpty()) {
			multitouch = false;
		}
		return true;
	}
	
	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		Touch touch = touches.get(pointer);
		if (touch == null) {
			return true;
		}
		touch.newPos(x, y);
		int fingerCount = touches.size();
		// Four or more fingers are ignored.
		if (fingerCount == 1) {
			pan(touch);
		} else if (fingerCount == 2) {
			doubleTouchDrag();
		} else if (fingerCount == 3) {
			tripleTouchDrag();
		}
		return true;
	}
	
	@Override
	public boolean keyDown(int keycode) {
		return false;
	}
	
	@Override
	public boolean keyUp(int keycode) {
		return false;
	}
	
	@Override
	public boolean keyTyped(char character) {
		return false;
	}
	
	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}
	
	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}
	
	protected abstract void tap(int x, int y);
	
	protected abstract void pan(Touch touch);
	
	protected abstract void doubleTouchDrag();
	
	protected abstract void tripleTouchDrag();
	
}
