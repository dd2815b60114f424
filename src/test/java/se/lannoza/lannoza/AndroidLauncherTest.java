/*
 * Starts AndroidLauncher under Robolectric and checks its platform side. It checks that the
 * launcher becomes Gdx.app and the game's platform, and that a view link reloads the startup
 * parameters. It also checks that permission results reach the listener, that the URL, share, dial
 * and SMS calls start the expected intents, and that rotation-vector events arrive as 4 x 4
 * matrices. setUp builds a fresh resumed activity for each test and attaches a Listener that
 * records every callback. TrackerTest reuses that Listener.
 */
package se.lannoza.lannoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.lannoza.se.LannoZa;
import com.lannoza.se.util.StartupParameters;
import com.lannoza.se.util.TrackRecording;
import com.lannoza.se.util.platform.IPlatformListener;
import com.lannoza.se.util.platform.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

import se.lannoza.lannoza.tracker.TrackerHandler;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest
{
    /**
     * The zone and line query parameters of this link are what the startup parameters must yield.
     */
    private static final String LINK = "https://trailmap.example/maps/?zone=abisko&line=7";

    private AndroidLauncher launcher;
    private final Listener listener = new Listener();

    /**
     * Records what the platform answers, as a screen would receive it.
     */
    public static class Listener implements IPlatformListener
    {
        /**
         * Each callback only appends to its list, so the tests read results by index in the order
         * they arrived.
         */
        public final List<Result> permissions = new ArrayList<>();
        public final List<Result> starts = new ArrayList<>();
        public final List<TrackRecording> updates = new ArrayList<>();
        public final List<Result> motionStarts = new ArrayList<>();
        public final List<float[]> rotations = new ArrayList<>();

        public void locationUpdatePermissionCallback(Result result) { permissions.add(result); }
        public void startLocationUpdatesCallback(Result result) { starts.add(result); }
        public void locationUpdateCallback(TrackRecording trackRecording) { updates.add(trackRecording); }
        public void startMotionSensorCallback(Result result) { motionStarts.add(result); }
        public void motionSensorCallback(float[] rotationMatrix) { rotations.add(rotationMatrix); }
    }

    @Before
    public void setUp()
    {
        // AndroidApplication loads libGDX's natives; the launcher runs without them here, so no
        // desktop copy is loaded into Robolectric's class loader.
        GdxNativesLoader.disableNativesLoading = true;
        // setup() takes the activity through create, start and resume.
        launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        launcher.setPlatformListener(listener);
    }

    @Test
    public void startsTheGameWithItselfAsPlatform()
    {
        assertSame(launcher, Gdx.app);
        // The application listener is a LannoZa whose platform field must point back at the
        // launcher.
        assertSame(launcher, ((LannoZa) launcher.getApplicationListener()).platform);
        assertEquals(1.1f, launcher.getStartupParameters().getVersion(), 0);
        assertTrue(launcher.hasOrientation("portrait"));
        launcher.setOrientation("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launcher.getRequestedOrientation());
    }

    @Test
    public void newLinkReloadsTheStartupParameters()
    {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
        // Resolving the link to the launcher shows that the manifest routes this URL to the
        // activity.
        assertEquals(AndroidLauncher.class.getName(),
                launcher.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Counting the queued runnables first lets the test show that onNewIntent queues exactly
        // one more for the game loop.
        int posted = launcher.getRunnables().size;

        launcher.onNewIntent(link);

        assertEquals(posted + 1, launcher.getRunnables().size);
        StartupParameters parameters = launcher.getStartupParameters();
        assertEquals("abisko", parameters.getParam(StartupParameters.ZONE_KEY));
        assertEquals("7", parameters.getParam(StartupParameters.LINE_KEY));
    }

    @Test
    public void permissionResultReachesTheListener()
    {
        assertFalse(launcher.trackingPermissionGranted());
        launcher.requestTrackingPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(TrackerHandler.LOCATION_PERMISSION, request.requestCode);

        // Each array holds one result per entry of the requested permissions. The granted call is
        // delivered first and the denied call second.
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);

        assertTrue(listener.permissions.get(0).ok());
        assertFalse(listener.permissions.get(1).ok());
        // Delivering the results does not change the real permission state.
        // trackingPermissionGranted turns true only after the shadow application grants the
        // permission.
        shadowOf(launcher.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(launcher.trackingPermissionGranted());
    }

    @Test
    public void opensUrlShareCallAndSms()
    {
        ShadowActivity activity = shadowOf(launcher);
        launcher.openUrl(LINK);
        Intent url = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals(LINK, url.getDataString());
        launcher.shareMessage("Min rutt " + LINK);
        // The share intent arrives wrapped in a chooser, so the ACTION_SEND intent is read from
        // EXTRA_INTENT.
        Intent share = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Min rutt " + LINK, share.getStringExtra(Intent.EXTRA_TEXT));
        launcher.openCallIntent("112");
        Intent call = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:112", call.getDataString());
        launcher.openSmsIntent("Position");
        Intent sms = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS intent names no recipient and carries the text in the sms_body extra.
        assertEquals("smsto:", sms.getDataString());
        assertEquals("Position", sms.getStringExtra("sms_body"));
    }

    @Test
    public void rotationVectorReachesTheListener()
    {
        launcher.startMotionSensors();
        // No rotation-vector sensor exists yet, so the first start reports failure. The second
        // start, after one is added, succeeds.
        assertFalse(listener.motionStarts.get(0).ok());

        SensorManager sensorManager = (SensorManager) launcher.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensorManager).addSensor(sensor);
        launcher.startMotionSensors();
        assertTrue(listener.motionStarts.get(1).ok());

        // The phone tilted 30 degrees about its x axis: the unit quaternion's vector part.
        float half = (float) Math.toRadians(15);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setTimestamp(1).setValues(new float[] {(float) Math.sin(half), 0, 0, (float) Math.cos(half)}).build());
        float[] rotation = listener.rotations.get(0);
        // The matrix is 4 x 4. For a rotation by θ about x, index 9 holds sin θ = 0.5 and index 10
        // holds cos θ.
        assertEquals(16, rotation.length);
        assertEquals(0.5f, rotation[9], 1e-5f);
        assertEquals(Math.cos(Math.toRadians(30)), rotation[10], 1e-5f);

        launcher.stopMotionSensors();
        // Stopping must unregister every sensor listener.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }
}
