/*
 * Checks that a live TrackRecording turns into a Track whose path, time and elevation statistics
 * follow the recording. It also checks that the Track's path and time strings rebuild an equal
 * stored Track. A 3 x 3 raster supplies the elevations and recording() makes fixes moving north.
 * The live track is updated, then stopped, then rebuilt from its strings. A recording with one fix
 * must not give a valid track.
 */
package com.lannoza.se.util.maputil;

import com.lannoza.se.util.TrackRecording;
import com.lannoza.se.util.User;
import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.*;

public class TrackTest {

	/**
	 * A 3x3 grid of 100 m cells rising to the north, whose south-west corner lies just south-west
	 * of the recorded points.
	 */
	static Raster raster() {
		Coordinate sw = new Coordinate(63.199, 12.299);
		float[] values = {300, 300, 300, 200, 200, 200, 100, 100, 100};
		return new Raster(3, 3, values, 100, (float) sw.easting, (float) sw.northing, -9999);
	}

	static TrackRecording recording(int fixes) {
		TrackRecording recording = new TrackRecording("jamt", new User(-1, "anna", -1), false);
		for (int i = 0; i < fixes; i++) {
			// Each fix lies 0.0008 degrees further north than the one before it and 30 s later, so
			// two fixes are stamped at 0 and 30000 ms.
			recording.addCoordinate(new Coordinate(63.1995 + i * 0.0008, 12.2995, 0, new Date(i * 30000L)));
		}
		return recording;
	}

	@Test
	public void recordingBecomesATrackThatRoundTripsThroughItsStrings() {
		Raster raster = raster();
		TrackRecording recording = recording(2);
		Track live = new Track(recording, raster);
		assertTrue(live.isTracking());
		assertEquals(Line.COLOR_TRACKS_ACTIVE, live.getCurrentColor());
		assertEquals("anna", live.getAuthor());
		assertEquals(recording.getLineId(), live.getLineId());

		// each update replaces the coordinates and recomputes path and statistics
		recording.addCoordinate(new Coordinate(63.2011, 12.2995, 0, new Date(90000L)));
		live.setCoordinates(recording.getCoordinates(), raster);
		assertTrue(live.isValid());
		assertEquals(3, live.getPath().size());
		assertEquals(90, live.getTimeInSeconds());
		assertEquals(0, live.getElevationLoss());
		assertTrue(live.getElevationGain() > 100);
		// The points only climb, so the gain equals top minus bottom and the loss stays 0.
		assertEquals(live.getTopElevation() - live.getBottomElevation(), live.getElevationGain());
		// heading north is towards -z
		assertTrue(live.getCurrentDirection().z < 0);
		assertSame(recording.getLastCoordinate(), live.getCurrentCoordinate());

		live.stopTracking();
		assertFalse(live.isTracking());
		assertEquals(Line.COLOR_TRACKS, live.getCurrentColor());

		Track stored = new Track("jamt", "anna", live.getLineId());
		stored.setPathTimeString(live.createPathString(), live.createTimeString());
		// The strings carry only coordinates and times, so length and elevation gain have to be
		// recomputed against the same raster before they can match.
		stored.calcPath(raster);
		assertEquals(live.getLength(), stored.getLength());
		assertEquals(live.getElevationGain(), stored.getElevationGain());
		assertEquals(90, stored.getTimeInSeconds());
		// The track's date is the first fix's timestamp, 0 ms.
		assertEquals(new Date(0), stored.getDate());
		assertEquals(live.getCurrentCoordinate().latitude, stored.getCurrentCoordinate().latitude, 1e-9);
	}

	@Test
	public void oneFixIsNotAValidTrack() {
		assertFalse(new Track(recording(1), raster()).isValid());
	}
}
