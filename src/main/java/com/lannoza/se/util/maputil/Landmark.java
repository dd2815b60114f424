/*
 * Holds one map marker, built from a type string and from 0/1 amenity ints. It is parked at a far
 * off-map default until calculatePosition projects its coordinates through a Raster. setModel
 * translates the model by that default position, so positions should be computed first, and
 * setCoordinates needs a model already set. Each faceCamera call rebuilds the model transform from
 * the current position, a camera-based scale and the rotation. setPicked and bounce move the
 * current position around the fixed default.
 */
package com.lannoza.se.util.maputil;

import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.lannoza.se.util.CameraHandler;

public class Landmark {

	/**
	 * getTypeInt and getTextureName both treat STATION, SHELTER and HUT as one group.
	 */
	enum LANDMARK_TYPE {STATION, SHELTER, HUT, PARKING, PEAK, POSITION};

	private boolean active;
	private Vector3 defaultPosition;
	private Vector3 position;
	private ModelInstance model;
	private Matrix4 rotationMatrix;
	private String zoneName;
	private String displayName;
	private String description;
	private LANDMARK_TYPE type;
	private float elevation;
	private Coordinate coordinates;
	private String landmarkId;
	private boolean picked;
	private float bounceTime;
	public boolean hasFirePlace;
	public boolean hasBeds;
	public boolean hasPhone;
	public boolean hasFood;
	public boolean hasKiosk;

	public Landmark(String zoneName) {
		// Builds a POSITION marker with no description, no amenities and coordinates (0, 0) until
		// setCoordinates replaces them.
		this("position", "position", zoneName, "Din position", null, 0, 0, 0, 0, 0, 0d, 0d, 0f);
	}

	public Landmark(String landmarkId, String type, String zoneName, String displayName, String description, int firePlace, int beds, int phone, int food, int kiosk, double latitude, double longitude, float elevation) {
		// Matching is exact and case-sensitive, so an unmatched string such as "Peak" becomes
		// PEAK, and a null type throws NullPointerException.
		if (type.equals("station"))
			this.type = LANDMARK_TYPE.STATION;
		else if (type.equals("shelter"))
			this.type = LANDMARK_TYPE.SHELTER;
		else if (type.equals("hut"))
			this.type = LANDMARK_TYPE.HUT;
		else if (type.equals("parking"))
			this.type = LANDMARK_TYPE.PARKING;
		else if (type.equals("position"))
			this.type = LANDMARK_TYPE.POSITION;
		else
			this.type = LANDMARK_TYPE.PEAK;
		this.landmarkId = landmarkId;
		// Lies far outside any raster grid, so the marker stays off-map until calculatePosition
		// runs.
		this.defaultPosition = new Vector3(-100000, -100000, 0);
		this.position = defaultPosition.cpy();
		this.rotationMatrix = new Matrix4();
		this.zoneName = zoneName;
		this.displayName = displayName;
		this.description = description;
		this.elevation = elevation;
		// Only exactly 1 sets a flag; 2 or -1 leave it false.
		this.hasFirePlace = (firePlace == 1);
		this.hasBeds = (beds == 1);
		this.hasPhone = (phone == 1);
		this.hasFood = (food == 1);
		this.hasKiosk = (kiosk == 1);
		this.coordinates = new Coordinate(latitude, longitude);
	}

	public void setCoordinates(Coordinate coordinates, Raster raster) {
		this.coordinates = coordinates;
		calculatePosition(raster);
		// Raster.getElevation reads only x and z, so the 25-unit lift from calculatePosition does
		// not change the stored elevation.
		elevation = raster.getElevation(defaultPosition);
		// Adds a translation on top of the existing transform rather than replacing it, and throws
		// if no model has been set.
		this.model.transform.translate(defaultPosition);
	}

	public void calculatePosition(Raster raster) {
		this.defaultPosition = raster.getPositionFromCoordinates(coordinates);
		// Every type except POSITION floats 25 units above the terrain; copying into position
		// keeps later bouncing from altering the default.
		if (!isPosition())
			this.defaultPosition.y += 25f;
		this.position = defaultPosition.cpy();
	}

	public String getZoneName() {
		return zoneName;
	}

	public Vector3 getDefaultPosition() {
		return defaultPosition;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public LANDMARK_TYPE getType() {
		return type;
	}

	public int getTypeInt() {
		switch (type) {
		case STATION : return 1;
		case SHELTER : return 1;
		case HUT : return 1;
		case PARKING : return 2;
		case POSITION : return 3;
		case PEAK : return 0;
		default : return 0; 
		}
	}

	public float getElevation() {
		return elevation;
	}

	public Coordinate getCoordinates() {
		return coordinates;
	}

	public ModelInstance getModel() {
		return model;
	}

	public void setModel(ModelInstance model) {
		this.model = model;
		this.model.transform.translate(defaultPosition);
	}

	public void faceCamera(CameraHandler cameraHandler) {
		if (!isPosition()) {
			rotationMatrix = cameraHandler.calculateLandmarkRotation();
		}
		// Scale is taken at the default position, so a bouncing marker keeps a steady size.
		float scaleFactor = cameraHandler.getLandmarkScaling(defaultPosition);

		// Matrices apply right to left: the model is rotated first, then scaled, then moved to the
		// current position.
		this.model.transform.set(new Matrix4().translate(position).scl(scaleFactor).mul(rotationMatrix));		
	}

	public void setDirection(CameraHandler cameraHandler, Vector3 direction) {
		Vector3 projection = new Vector3(direction.x, 0, direction.z).nor();
		Vector3 initial = new Vector3(0, 0, 1);
		// Only the horizontal heading counts. For (1, 0, 0), acos gives pi/2. For (-1, 0, 0), acos
		// also gives pi/2, and the x < 0 branch turns it into 3pi/2, covering the full circle.
		float angle = (float) Math.acos(initial.dot(projection));
		if (direction.x < 0)
			angle = (float) (Math.PI * 2 - angle); 
		// rotateRad takes radians for the heading, while rotate takes degrees for the -90 tilt
		// about X.
		rotationMatrix = new Matrix4().rotateRad(Vector3.Y, angle).rotate(Vector3.X, -90);

		faceCamera(cameraHandler);
	}

	public void setPicked(boolean picked) {
		this.picked = picked;
		// Resetting bounceTime and the position makes each pick or unpick start from the resting
		// spot.
		bounceTime = 0;
		position = defaultPosition.cpy();
	}

	public boolean isPicked() {
		return picked;
	}

	public void bounce(float deltaSeconds, boolean absolute) {
		// The offset is (30 - 15t) * abs(sin(2 pi t)), fading from 30 to 0 over two seconds with a
		// hop every half second; t = 0.25 gives 26.25. Absolute mode moves down along z instead of
		// up along y. After two seconds the position stays where the last frame left it.
		bounceTime += deltaSeconds;
		if (bounceTime < 2) {
			if (absolute)
				position.z = defaultPosition.z - ((30f - bounceTime * 15f) * (float)Math.abs(Math.sin(bounceTime * 2f * Math.PI)));
			else
				position.y = defaultPosition.y + ((30f - bounceTime * 15f) * (float)Math.abs(Math.sin(bounceTime * 2f * Math.PI)));
		}
	}

	public String getTextureName()  {
		switch (type) {
		case STATION : return "landmark_house";
		case SHELTER : return "landmark_house";
		case HUT : return "landmark_house";
		case PARKING : return "landmark_parking";
		case POSITION : return "landmark_position";
		case PEAK : return "landmark_peak";
		default : return "landmark_peak"; 
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getLandmarkId() {
		return landmarkId;
	}

	public Vector3 getPosition() {
		return position;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isParking() {
		return LANDMARK_TYPE.PARKING.equals(type);
	}

	public boolean isPeak() {
		return LANDMARK_TYPE.PEAK.equals(type);
	}

	public boolean isPosition() {
		return LANDMARK_TYPE.POSITION.equals(type);
	}

	public boolean isHouse() {
		return LANDMARK_TYPE.HUT.equals(type) || LANDMARK_TYPE.SHELTER.equals(type) || LANDMARK_TYPE.STATION.equals(type);
	}
}
