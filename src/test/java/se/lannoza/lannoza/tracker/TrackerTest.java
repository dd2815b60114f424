/*
 * Runs a whole recording through AndroidLauncher and TrackerService under Robolectric. Tracking is
 * started, the foreground service is delivered its start intent, and GPS fixes are fed in; an
 * imprecise fix must be dropped. The app's process is then ended and the sticky service restarted
 * with no intent. The recording resumes with its earlier fix and is finally stopped, which must
 * remove the location listeners and the temp file. Each helper stands in for something the system
 * would do: binding, listing the running service, delivering a fix and showing the notification.
 */
package se.lannoza.lannoza.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.badlogic.gdx.utils.GdxNativesLoader;
import com.lannoza.se.util.TrackRecording;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import se.lannoza.lannoza.AndroidLauncher;
import se.lannoza.lannoza.AndroidLauncherTest.Listener;
import se.lannoza.lannoza.R;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest
{
    private Application app;
    private ShadowLocationManager locations;

    @Before
    public void setUp()
    {
        // AndroidApplication loads libGDX's natives; the launcher runs without them here, so no
        // desktop copy is loaded into Robolectric's class loader.
        GdxNativesLoader.disableNativesLoading = true;
        app = RuntimeEnvironment.getApplication();
        // Location permission is granted up front so that startTracking can proceed without a
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * A new TrackerService instance is what a bind gets from now on.
     */
    private TrackerService bindsTo()
    {
        // Any later bind to TrackerService receives this instance's binder. That is why the
        // restart binds again, so the new launcher reaches the new service.
        TrackerService service = Robolectric.buildService(TrackerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackerService.class), service.onBind(null));
        return service;
    }

    /**
     * The activity manager lists the service once it has been started.
     */
    private void serviceRunning()
    {
        // Robolectric does not list started services by itself, so the running service is set by
        // hand.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, TrackerService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    private void fix(double latitude, float accuracy)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(13.0);
        location.setAccuracy(accuracy);
        // Pending main-looper work runs before the fix is stamped with the current clock.
        shadowOf(Looper.getMainLooper()).idle();
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        // Updates are asked for at most every 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    /**
     * The service shows the recording's notification, which opens the app.
     */
    private void inForeground(TrackerService service)
    {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(AndroidLauncher.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(R.drawable.logo_notification, notification.getSmallIcon().getResId());
    }

    @Test
    public void recordsFixesResumesFromTheTempFileAndStops()
    {
        TrackerService service = bindsTo();
        ActivityController<AndroidLauncher> controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
        AndroidLauncher launcher = controller.get();
        Listener listener = new Listener();
        launcher.setPlatformListener(listener);

        // Zone abisko with no user.
        launcher.startTracking(new TrackRecording("abisko", null, false));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TrackerService.ACTION_START_FOREGROUND_SERVICE, start.getAction());
        // Robolectric only records the started intent, so the test delivers it to the service
        // itself.
        service.onStartCommand(start, 0, 1);
        serviceRunning();
        inForeground(service);

        // An accuracy of 39 is accepted. The next fix, at accuracy 40, is dropped: the recording
        // keeps one coordinate and no second update is sent.
        fix(68.35, 39);
        assertTrue(listener.starts.get(0).ok());
        assertEquals(1, listener.updates.size());
        assertTrue(launcher.isTracking());
        assertEquals("abisko", launcher.getTrackingZone());
        assertEquals(68.35, launcher.getLastLocation().latitude, 0);

        fix(68.36, 40);
        assertEquals(1, listener.updates.get(0).getCoordinates().size());
        assertEquals(1, listener.updates.size());

        // The app is paused and its process ends; the system starts a new one, new service included.
        controller.pause();
        for (LocationListener old : locations.getLocationUpdateListeners())
        {
            ((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(old);
        }
        // The system recreates the sticky service with no intent; the recording goes on in the foreground.
        TrackerService restarted = bindsTo();
        // A null intent is how a sticky service is restarted.
        restarted.onStartCommand(null, 0, 2);
        inForeground(restarted);
        // The listener is attached after create but before start and resume, so nothing sent from
        // then on is missed.
        controller = Robolectric.buildActivity(AndroidLauncher.class).create();
        launcher = controller.get();
        Listener resumed = new Listener();
        launcher.setPlatformListener(resumed);
        controller.start().resume();

        fix(68.37, 5);
        assertTrue(resumed.starts.get(0).ok());
        TrackRecording recording = resumed.updates.get(0);
        assertEquals("abisko", recording.getZoneId());
        // The first coordinate, 68.35, is from before the restart and comes back from the temp
        // file. 68.37 follows it, while the dropped 68.36 does not appear.
        assertEquals(68.35, recording.getFirstCoordinate().latitude, 0);
        assertEquals(68.37, recording.getLastCoordinate().latitude, 0);

        launcher.stopTracking();
        assertFalse(launcher.isTracking());
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Stopping sends the service its stop action as the last intent started.
        assertEquals(TrackerService.ACTION_STOP_FOREGROUND_SERVICE, started.get(started.size() - 1).getAction());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // Temp_route.pal is the temp file the recording resumed from, and stopping must delete it.
        assertFalse(app.getFileStreamPath("Temp_route.pal").exists());
    }
}
