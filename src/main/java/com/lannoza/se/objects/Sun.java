package com.lannoza.se.objects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector3;
import com.lannoza.se.util.DateUtil;
import com.lannoza.se.util.ModelFactory;

import java.util.Date;

/**
 * A yellow sphere moved along sun directions. They are precomputed for every minute of DAYS days
 * centred on the creation time.
 */
public class Sun extends ModelInstance {

	private static final int DISTANCE = 7000;
	private static final int MINUTES =  24*60;
	private static final int DAYS = 5;
	private Date currentTime;
	private double latitude;
	private double longitude;
	private double altitude;
	private Vector3 worldCenter;
	private Vector3 position;
	private Vector3 direction;
	private Vector3[] sunDirections;
	private boolean aboveHorizon;
	private int speed;
	int pickedIndex;


	public Sun(double longitude, double latitude, float altitude, Vector3 center) {
		// creates a 3D ball, which will be our sun in the map
		super(ModelFactory.createSphere(100.0f, Color.YELLOW));

		// Latitude and longitude are stored in radians. Altitude becomes the y of the world
		// centre.
		this.latitude = Math.toRadians(latitude);
		this.longitude = Math.toRadians(longitude);
		this.altitude = altitude;
		
		this.worldCenter = new Vector3(center);
		worldCenter.y = altitude;
		
		this.currentTime = new Date();

		calcTimeVector();
	}
	
	/**
	 * Apply the precomputed time vector from the lookup table to the
	 * sun object.
	 *
	 * @param index				The index to be set.
	 */
	public void setTimeByIndex(int index) {

		// The index must lie in 0..MINUTES*DAYS-1 (0..7199), and this method does not clamp it.
		// Day d, minute m is found at d*1440 + m, and d = 2 is today.
		direction = sunDirections[index];
		// The sphere sits 7000 units from the centre, against the direction vector. Directions
		// point from the sun toward the world because of the mirroring in calcTimeVector, so a
		// negative y means the sun is up.
		position = new Vector3(worldCenter).add(new Vector3(direction).scl(-DISTANCE));
		if (direction.y < 0) {
			this.aboveHorizon = true;
		} else {
			this.aboveHorizon = false;
		}

		transform.setTranslation(position);
	}

	/**
	 * Computes the sun positions for the given number of days and for each
	 * minute and stores all values in a vector buffer.
	 */
	private void calcTimeVector() {
		double declination;
		double equation_of_time;
		// The standard offset in hours, turned into the angle of the zone's meridian at π/12 per
		// hour. For example, an offset of 1 gives about 0.262 (15 degrees).
		double time_zone = DateUtil.getStandardTimeOffset();
		
		time_zone = time_zone * Math.PI / 12.0f;

		sunDirections = new Vector3[MINUTES*DAYS];

		for (int i = 0; i < DAYS; i++) {

			// With integer division, DAYS / 2 = 2, so the days run from -2 to +2.
			Date today = DateUtil.addDays(currentTime, i - (DAYS / 2) );

			int day_of_year = DateUtil.getDayOfYear(today);
			boolean dst = DateUtil.isDST(today);

			// g is the angle through the year and is zero at day 81. At day 172, g ≈ 1.566, so sin
			// g ≈ 1 and the declination ≈ 23.45°.
			double g = (2 * Math.PI * 1 / 365.0f) * (day_of_year - 81);

			// declination angle
			declination = Math.toRadians(23.45 * Math.sin(g));

			// correction for eccentricity of the orbit
			equation_of_time = 9.87 * Math.sin(2 * g) - 7.53 * Math.cos(g) - 1.5 * Math.sin(g);
			// summarize adjustments of sun coordinates: 4 minutes per degree east of the zone's meridian
			double time_correction = equation_of_time + 4 * Math.toDegrees(longitude - time_zone);

			// calculations for each minute of the day
			for (int m = 0; m < MINUTES; m++) {

				double sun_time;

				if(dst) {
					// this is corresponds to one hour
					sun_time = m - 60.0 + time_correction;
				} else {
					sun_time = m + time_correction;
				}

				// sun hour angle (angle from 0 - 360 with 0 hour the sun culminates, t)
				double tau = ((sun_time / 60.0) - 12) * 15.0;

				tau = Math.toRadians(tau);
				// corresponds to: -180 < t < 180          
				if (tau < -Math.PI) {
					tau += 2 * Math.PI;
				}

				// elevation of the sun above the horizon (h)
				double calc_elevation = Math.acos(Math.sin(latitude) * Math.sin(declination) + Math.cos(latitude) * Math.cos(declination) * Math.cos(tau) );
				// acos gives the angle from the zenith, so π/2 minus it is the elevation.
				calc_elevation = Math.PI/2 - calc_elevation;

				// solar azimuth (the angle between the horizontal sun direction measured from north fhi)
				double calc_azimuth = (Math.sin(declination) * Math.cos(latitude) - Math.cos(declination) * Math.cos(tau) * Math.sin(latitude)) / Math.cos(calc_elevation);

				calc_azimuth = Math.acos(calc_azimuth);
				// acos only returns 0..π, so afternoon angles (hour angle > 0) are mirrored into
				// π..2π.
				if (tau > 0) {
					calc_azimuth = 2 * Math.PI - calc_azimuth;
				}

				Vector3 sunDirection = new Vector3();
				sunDirection.x = (float) (Math.sin(calc_azimuth) * Math.cos(calc_elevation));
				sunDirection.y = (float) Math.sin(calc_elevation);
				sunDirection.z = (float) (-Math.cos(calc_azimuth) * Math.cos(calc_elevation));
				sunDirection.scl(-1); // just mirror the coord for correct interpretation inside OpenGL
				sunDirections[i*MINUTES + m] = sunDirection;
			}
		}
	}

	public boolean isAboveHorizon()
	{
		return aboveHorizon;
	}


	public boolean isAboveHorizonByIndex(int index) {

		// Out-of-range indices are clamped to the first or last entry.
		if (index >= sunDirections.length) {
			index = sunDirections.length - 1;
		} else if (index < 0) {
			index = 0;
		}
		return sunDirections[index].y < 0 ? true : false;
	}

	public int getPickedIndex() {
		return pickedIndex;
	}

	public Vector3 getDirection() {
		return direction;
	}
	
	public void setSpeed(int speed) {
		this.speed=speed;
	}
}
