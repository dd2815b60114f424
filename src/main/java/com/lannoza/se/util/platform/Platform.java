package com.lannoza.se.util.platform;

import com.lannoza.se.util.StartupParameters;
import com.lannoza.se.util.TrackRecording;
import com.lannoza.se.util.maputil.Coordinate;

/**
 * The phone's services, handed to the game by the launcher that starts it.
 */
public interface Platform {

	void setPlatformListener(IPlatformListener listener);

	StartupParameters getStartupParameters();

	/**
	 * @param orientation "portrait" or "landscape"
	 */
	boolean hasOrientation(String orientation);

	void setOrientation(String orientation);

	boolean trackingPermissionGranted();

	void requestTrackingPermission();

	void startTracking(TrackRecording trackRecording);

	void stopTracking();

	boolean isTracking();

	Coordinate getLastLocation();

	String getTrackingZone();

	void startMotionSensors();

	void stopMotionSensors();

	void openUrl(String url);

	void shareMessage(String message);

	void openCallIntent(String number);

	void openSmsIntent(String message);

	boolean isiPhone();
}
