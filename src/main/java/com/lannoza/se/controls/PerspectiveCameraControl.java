/*
 * Drives a 3D camera. One finger pans and a tap picks through a ray. Two fingers tilt the camera
 * when both move the same way vertically, zoom by the change in finger spacing, and roll by the
 * change in the angle between the fingers. Three fingers only tilt. Every gesture clears the
 * world's rotate-to-origin flag, so user input ends that automatic rotation.
 */
package com.lannoza.se.controls;

import com.badlogic.gdx.math.Vector2;
import com.lannoza.se.screens.World;
import com.lannoza.se.util.CameraHandler;

public class PerspectiveCameraControl extends BasicCameraControl {

	private final World world;
	private final CameraHandler cameraHandler;

	public PerspectiveCameraControl(World world, CameraHandler cameraHandler) {
		super(world.unitsPerPixel);
		this.world = world;
		this.cameraHandler = cameraHandler;
	}

	@Override
	protected void tap(int x, int y) {
		world.picked(cameraHandler.getPickedRay(x, y));
		world.setRotateToOrigion(false);
	}
	
	@Override
	protected void pan(Touch touch) {
		cameraHandler.pan(touch.getXDiff(), touch.getYDiff());
		world.setRotateToOrigion(false);
	}

	@Override
	protected void doubleTouchDrag() {
		// checking if moving vertically
		float yDiff = 0;
		boolean moveY1 = true;
		boolean moveY2 = true;
		for (Touch touch : touches.values()) {
			float yDiffTmp = touch.getYDiff();
			// moveY1 stays true only if every touch moved up (negative y step), and moveY2 only if
			// every touch moved down; mixed or zero steps leave both false. For example, steps of
			// -2 and -3 give rotateVertically(-5).
			if (yDiffTmp >= 0)
				moveY1 = false;
			if (yDiffTmp <= 0)
				moveY2 = false;
			yDiff += yDiffTmp;
		}
		if (moveY1 || moveY2) {
			cameraHandler.rotateVertically(yDiff);
		}

		// calculating new distance
		Touch[] touchArr = touches.values().toArray(new Touch[0]);
		Vector2 vPrevious1 = touchArr[0].getPreviousPos();
		Vector2 vPrevious2 = touchArr[1].getPreviousPos();
		Vector2 vCurrent1 = touchArr[0].getCurrentPos();
		Vector2 vCurrent2 = touchArr[1].getCurrentPos();

		float oldDistance = vPrevious1.dst(vPrevious2);
		float newDistance = vCurrent1.dst(vCurrent2);
		cameraHandler.zoom(newDistance - oldDistance);

		// calculating rotation, applied only below 90 degrees
		float oldAngle = (float) Math.atan2(vPrevious1.y - vPrevious2.y,
				vPrevious1.x - vPrevious2.x);
		float newAngle = (float) Math.atan2(vCurrent1.y - vCurrent2.y,
				vCurrent1.x - vCurrent2.x);

		// Half the change in the angle of the finger-to-finger line, in degrees. For example, a
		// line turning from 0° to 10° gives a roll of -5.
		float roll = 0.5f * (float) Math
				.toDegrees(oldAngle - newAngle);
		
		// When the line crosses the ±180° seam of atan2, the difference jumps by nearly 360°; this
		// check drops such a frame.
		if (Math.abs(roll) < 90)
			cameraHandler.rotateHorizontally(roll);
		
		world.setRotateToOrigion(false);
	}

	@Override  
	protected void tripleTouchDrag() {
		// checking if moving vertically
		boolean moveY1 = true;
		boolean moveY2 = true;
		float yDiff = 0;
		for (Touch touch : touches.values()) {
			float yDiffTmp = touch.getYDiff();
			if (yDiffTmp >= 0)
				moveY1 = false;
			if (yDiffTmp <= 0)
				moveY2 = false;
			yDiff += yDiffTmp;
		}
		if (moveY1 || moveY2) {
			cameraHandler.rotateVertically(yDiff);
		}
		world.setRotateToOrigion(false);
	}
	
}
