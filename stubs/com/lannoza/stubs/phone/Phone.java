package com.lannoza.stubs.phone;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.lannoza.se.LannoZa;
import com.lannoza.se.util.StartupParameters;
import com.lannoza.se.util.TrackRecording;
import com.lannoza.se.util.maputil.Coordinate;
import com.lannoza.se.util.platform.IPlatformListener;
import com.lannoza.se.util.platform.Platform;
import com.lannoza.se.util.platform.Result;
import com.lannoza.stubs.server.AppServer;

import java.nio.file.Paths;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the phone (the Android launcher, its TrackerHandler/GPSTracker and motion sensors): runs the real
 * LannoZa in a phone-shaped desktop window (LWJGL3). Orientation follows the window's shape and setOrientation turns
 * the window; intents are printed to System.out; GPS fixes come from the route file named by -Dlannoza.route
 * ("lat,lon,altitude" lines, one fix every 1.5 s); the motion sensors send the rotation matrix of the tilt in degrees
 * given by -Dlannoza.tilt. The first argument is a link (or its query) the app is started with. Without
 * -Dlannoza.server the app server stand-in starts in this JVM on port 8080. Run it with the working directory where
 * local files and preferences go (the README command); internal files come from the class path, which holds
 * src/main/assets.
 */
public class Phone implements Platform {
	private static final String NO_FIX = "Misslyckades med att hämta position.";
	private final String link;
	private volatile IPlatformListener listener;
	private TrackRecording recording;
	private boolean tracking;
	private Timer gps, sensors;

	Phone(String link) {
		this.link = link;
	}

	public static void main(String[] args) throws Exception {
		if (System.getProperty("lannoza.server") == null) {
			AppServer.main(new String[0]);
			System.setProperty("lannoza.server", "http://127.0.0.1:8080");
		}
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("LannoZa (phone stand-in)");
		config.setWindowedMode(540, 960);
		config.setWindowPosition(0, 0);
		config.setBackBufferConfig(8, 8, 8, 8, 16, 0, 0);
		config.setPreferencesConfig(".prefs/", Files.FileType.Local);
		config.disableAudio(true);
		new Lwjgl3Application(new LannoZa(new Phone(args.length > 0 ? args[0] : null)) {
			@Override
			public void render() {
				InputProcessor processor = Gdx.input.getInputProcessor();
				if (processor != null && !(processor instanceof Fingers)) Gdx.input.setInputProcessor(new Fingers(processor));
				super.render();
			}
		}, config);
		System.exit(0);
	}

	/**
	 * The phone's second finger, from a mouse: a right-button drag moves two fingers mirrored about the window's
	 * centre (pinch, twist), a middle-button drag two fingers side by side (tilt).
	 */
	static class Fingers extends InputMultiplexer {
		private int button = -1;

		Fingers(InputProcessor screen) {
			super(screen);
		}

		@Override
		public boolean touchDown(int x, int y, int pointer, int button) {
			if (button != Input.Buttons.RIGHT && button != Input.Buttons.MIDDLE) return super.touchDown(x, y, pointer, button);
			this.button = button;
			return getProcessors().get(0).touchDown(x, y, 0, 0) | getProcessors().get(0).touchDown(otherX(x), otherY(y), 1, 0);
		}

		@Override
		public boolean touchDragged(int x, int y, int pointer) {
			if (button < 0) return super.touchDragged(x, y, pointer);
			return getProcessors().get(0).touchDragged(x, y, 0) | getProcessors().get(0).touchDragged(otherX(x), otherY(y), 1);
		}

		@Override
		public boolean touchUp(int x, int y, int pointer, int button) {
			if (button != this.button) return super.touchUp(x, y, pointer, button);
			boolean handled = getProcessors().get(0).touchUp(x, y, 0, 0) | getProcessors().get(0).touchUp(otherX(x), otherY(y), 1, 0);
			this.button = -1;
			return handled;
		}

		private int otherX(int x) {
			return button == Input.Buttons.RIGHT ? Gdx.graphics.getWidth() - x : x + 100;
		}

		private int otherY(int y) {
			return button == Input.Buttons.RIGHT ? Gdx.graphics.getHeight() - y : y;
		}
	}

	@Override
	public void setPlatformListener(IPlatformListener listener) {
		this.listener = listener;
		synchronized (this) {
			if (tracking) listener.locationUpdateCallback(recording);
		}
	}

	@Override
	public StartupParameters getStartupParameters() {
		StartupParameters parameters = new StartupParameters();
		parameters.setVersion("1.1.0");
		if (link != null) parameters.setStartupQuery(link.substring(link.indexOf('?') + 1));
		return parameters;
	}

	@Override
	public boolean hasOrientation(String orientation) {
		return "portrait".equals(orientation) == (Gdx.graphics.getWidth() < Gdx.graphics.getHeight());
	}

	@Override
	public void setOrientation(String orientation) {
		if (hasOrientation(orientation)) return;
		Gdx.graphics.setWindowedMode(Gdx.graphics.getHeight(), Gdx.graphics.getWidth());
		((Lwjgl3Graphics) Gdx.graphics).getWindow().setPosition(0, 0);
	}

	@Override
	public boolean trackingPermissionGranted() {
		return true;
	}

	@Override
	public void requestTrackingPermission() {
		listener.locationUpdatePermissionCallback(new Result());
	}

	@Override
	public synchronized void startTracking(TrackRecording trackRecording) {
		recording = trackRecording;
		if (tracking) {
			listener.locationUpdateCallback(recording);
			return;
		}
		final Iterator<String> route;
		try {
			route = java.nio.file.Files.lines(Paths.get(System.getProperty("lannoza.route"))).filter(l -> !l.startsWith("#")).iterator();
		} catch (Exception e) {
			stopTracking();
			listener.startLocationUpdatesCallback(new Result(Result.STATE.FAILED, NO_FIX));
			return;
		}
		gps = new Timer(true);
		gps.schedule(new TimerTask() {
			@Override
			public void run() {
				if (route.hasNext()) fix(route.next().trim().split(","));
			}
		}, 1000, 1500);
	}

	private synchronized void fix(String[] v) {
		if (recording == null || v.length < 3) return;
		recording.addCoordinate(new Coordinate(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]), new Date()));
		if (!tracking) {
			tracking = true;
			listener.startLocationUpdatesCallback(new Result());
		}
		listener.locationUpdateCallback(recording);
	}

	@Override
	public synchronized void stopTracking() {
		if (gps != null) gps.cancel();
		recording = null;
		tracking = false;
	}

	@Override
	public synchronized boolean isTracking() {
		return tracking;
	}

	@Override
	public synchronized Coordinate getLastLocation() {
		return tracking ? recording.getLastCoordinate() : null;
	}

	@Override
	public synchronized String getTrackingZone() {
		return tracking ? recording.getZoneId() : null;
	}

	/**
	 * The matrix SensorManager.getRotationMatrixFromVector gives (4x4, row-major, rows = east, north, up in device
	 * axes) for the phone held upright in landscape, screen facing north, turned by the tilt in its screen plane.
	 */
	@Override
	public void startMotionSensors() {
		String tilt = System.getProperty("lannoza.tilt");
		if (tilt == null) {
			listener.startMotionSensorCallback(new Result(Result.STATE.FAILED, "Telefonen saknar rörelsesensor."));
			return;
		}
		float c = (float) Math.cos(Math.toRadians(Double.parseDouble(tilt))), s = (float) Math.sin(Math.toRadians(Double.parseDouble(tilt)));
		final float[] matrix = {-s, c, 0, 0, 0, 0, 1, 0, c, s, 0, 0, 0, 0, 0, 1};
		listener.startMotionSensorCallback(new Result());
		sensors = new Timer(true);
		sensors.schedule(new TimerTask() {
			@Override
			public void run() {
				listener.motionSensorCallback(matrix.clone());
			}
		}, 100, 100);
	}

	@Override
	public void stopMotionSensors() {
		if (sensors != null) sensors.cancel();
	}

	@Override
	public void openUrl(String url) {
		System.out.println("intent: ACTION_VIEW " + url);
	}

	@Override
	public void shareMessage(String message) {
		System.out.println("intent: ACTION_SEND text/plain EXTRA_TEXT=" + message);
	}

	@Override
	public void openCallIntent(String number) {
		System.out.println("intent: ACTION_DIAL tel:" + number);
	}

	@Override
	public void openSmsIntent(String message) {
		System.out.println("intent: ACTION_SENDTO smsto: sms_body=" + message);
	}

	@Override
	public boolean isiPhone() {
		return false;
	}
}
