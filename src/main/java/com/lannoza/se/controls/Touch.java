/*
 * Records one pointer's start, previous and current positions in world units, converted from
 * pixels by unitsPerPixel, along with its start time. newPos moves the current position to
 * previous and stores the step's x, y and straight-line deltas. Gesture code reads these deltas
 * and positions after each drag.
 */
package com.lannoza.se.controls;

import com.badlogic.gdx.math.Vector2;

public class Touch {
	
	private final int id;
	private float unitsPerPixel; // calculate directly to world units
	private Vector2 previousPos, currentPos, startPos; // position in world units
	private float xDiff, yDiff, distance;
	private final long start;
	
	public Touch(int id, float x, float y, float unitsPerPixel) {
		this.id = id;
		this.unitsPerPixel = unitsPerPixel;
		startPos = new Vector2(x * unitsPerPixel, y * unitsPerPixel);
		// All three start as the same Vector2; newPos swaps in new references instead of changing
		// the vector, so the start position keeps its value.
		previousPos = startPos;
		currentPos = startPos;
		start = System.currentTimeMillis();
	}
	
	public void newPos(float x, float y) {
		Vector2 newPos = new Vector2(x * unitsPerPixel, y * unitsPerPixel);
		// Deltas are measured from the last position, not from the start; they stay 0 until the
		// first drag.
		xDiff = newPos.x - currentPos.x;
		yDiff = newPos.y - currentPos.y;
		distance = currentPos.dst(newPos);
		previousPos = currentPos;
		currentPos = newPos;
	}
	
	public int timeSinceStart() {
		return (int) (System.currentTimeMillis() - start);
	}
	
	public float distanceFromStart() {
		return currentPos.dst(startPos);
	}
	
	public Vector2 getPreviousPos() {
		return previousPos;
	}
	
	public Vector2 getCurrentPos() {
		return currentPos;
	}
	
	public float getXDiff() {
		return xDiff;
	}
	
	public float getYDiff() {
		return yDiff;
	}
	
	public float getDistance() {
		return distance;
	}
	
}
