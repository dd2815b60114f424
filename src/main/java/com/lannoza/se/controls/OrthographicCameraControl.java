/*
 * Drives a flat camera. A tap casts a pick ray into the world, one finger pans by the last step's
 * delta, and a two-finger pinch zooms by the change in finger spacing. Three-finger drags do
 * nothing.
 */
package com.lannoza.se.controls;

import com.badlogic.gdx.math.Vector2;
import com.lannoza.se.screens.World;
import com.lannoza.se.util.CameraHandler;

public class OrthographicCameraControl extends BasicCameraControl {
	
	private final World world;
	private final CameraHandler cameraHandler;
	
	public OrthographicCameraControl(World world, CameraHandler cameraHandler) {
		super(world.unitsPerPixel);
		this.world = world;
		this.cameraHandler = cameraHandler;
	}
	
	@Override
	protected void tap(int x, int y) {
		world.picked(cameraHandler.getPickedRay(x, y));
	}
	
	@Override
	protected void pan(Touch touch) {
		cameraHandler.pan(touch.getXDiff(), touch.getYDiff());
	}
	
	@Override
	protected void doubleTouchDrag() {
		// The base class calls this only with exactly two touches, taken in touch-down order.
		Touch[] touchArr = touches.values().toArray(new Touch[0]);
		// calculating new distance
		Vector2 vPrevious1 = touchArr[0].getPreviousPos();
		Vector2 vPrevious2 = touchArr[1].getPreviousPos();
		Vector2 vCurrent1 = touchArr[0].getCurrentPos();
		Vector2 vCurrent2 = touchArr[1].getCurrentPos();
		
		float oldDistance = vPrevious1.dst(vPrevious2);
		float newDistance = vCurrent1.dst(vCurrent2);
		// For example, fingers 10 units apart that move to 14 apart give zoom(4); pinching inward
		// gives a negative value.
		cameraHandler.zoom(newDistance - oldDistance);
	}
	
	@Override
	protected void tripleTouchDrag() {
	}
	
}
