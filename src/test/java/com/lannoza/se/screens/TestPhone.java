package com.lannoza.se.screens;

import com.badlogic.gdx.Gdx;
import com.lannoza.se.util.StartupParameters;
import com.lannoza.se.util.TrackRecording;
import com.lannoza.se.util.maputil.Coordinate;
import com.lannoza.se.util.platform.IPlatformListener;
import com.lannoza.se.util.platform.Platform;
import com.lannoza.se.util.platform.Result;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The phone as the tests drive it: it records what the app asks of it (intents, GPS, sensors) in {@link #asked}
 * and sends the callbacks the way the phone's services do when the test calls {@link #fix} or the listener.
 * Setting an orientation turns the phone at the next frame.
 */
class TestPhone implements Platform {
	final List<String> asked = new ArrayList<String>();
	String link, version = "1.1.0", orientation = "portrait";
	boolean permission;
	IPlatformListener listener;
	TrackRecording recording;
	private boolean tracking;
	private final Run run;

	TestPhone(Run run) {
		this.run = run;
	}

	/** A GPS fix, sent as the tracking service does: the first one also reports the start. */
	void fix(double lat, double lon, double alt) {
		recording.addCoordinate(new Coordinate(lat, lon, alt, new Date()));
		if (!tracking) {
			tracking = true;
			listener.startLocationUpdatesCallback(new Result());
		}
		listener.locationUpdateCallback(recording);
	}

	String last() {
		return asked.isEmpty() ? null : asked.get(asked.size() - 1);
	}

	@Override
	public void setPlatformListener(IPlatformListener listener) {
		this.listener = listener;
	}

	@Override
	public StartupParameters getStartupParameters() {
		StartupParameters parameters = new StartupParameters();
		parameters.setVersion(version);
		if (link != null) parameters.setStartupQuery(link.substring(link.indexOf('?') + 1));
		return parameters;
	}

	@Override
	public boolean hasOrientation(String orientation) {
		return this.orientation.equals(orientation);
	}

	@Override
	public void setOrientation(String orientation) {
		if (!hasOrientation(orientation)) {
			this.orientation = orientation;
			Gdx.app.postRunnable(run::turn);
		}
	}

	@Override
	public boolean trackingPermissionGranted() {
		return permission;
	}

	@Override
	public void requestTrackingPermission() {
		asked.add("permission");
	}

	@Override
	public void startTracking(TrackRecording trackRecording) {
		recording = trackRecording;
		asked.add("gps");
	}

	@Override
	public void stopTracking() {
		tracking = false;
		asked.add("gps off");
	}

	@Override
	public boolean isTracking() {
		return tracking;
	}

	@Override
	public Coordinate getLastLocation() {
		return tracking ? recording.getLastCoordinate() : null;
	}

	@Override
	public String getTrackingZone() {
		return null;
	}

	@Override
	public void startMotionSensors() {
		asked.add("sensors");
	}

	@Override
	public void stopMotionSensors() {
		asked.add("sensors off");
	}

	@Override
	public void openUrl(String url) {
		asked.add("url " + url);
	}

	@Override
	public void shareMessage(String message) {
		asked.add("share " + message);
	}

	@Override
	public void openCallIntent(String number) {
		asked.add("call " + number);
	}

	@Override
	public void openSmsIntent(String message) {
		asked.add("sms " + message);
	}

	@Override
	public boolean isiPhone() {
		return false;
	}
}
