package com.lannoza.se.util.platform;

import com.lannoza.se.util.TrackRecording;

/**
 * Receives the answers of the platform's asynchronous services (location and motion sensors).
 */
public interface IPlatformListener {

	void locationUpdatePermissionCallback(Result result);

	void startLocationUpdatesCallback(Result result);

	void locationUpdateCallback(TrackRecording trackRecording);

	void startMotionSensorCallback(Result result);

	void motionSensorCallback(float[] rotationMatrix);
}
