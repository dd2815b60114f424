/*
 * Android activity that starts the game and implements its Platform interface. onCreate builds the
 * TrackerHandler and the sensor manager before the game is created, so every Platform call made by
 * the game finds them ready. GPS work goes to TrackerHandler, with start and stop moved onto the
 * UI thread; rotation vector events become 4×4 rotation matrices sent to the listener. Permission
 * results and sensor start-up are reported through the IPlatformListener set by
 * setPlatformListener, which is also passed to TrackerHandler. The remaining methods answer
 * orientation questions or start intents for links, sharing, dialling and texting.
 */
package se.lannoza.lannoza;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.lannoza.se.LannoZa;
import com.lannoza.se.util.StartupParameters;
import com.lannoza.se.util.TrackRecording;
import com.lannoza.se.util.maputil.Coordinate;
import com.lannoza.se.util.platform.IPlatformListener;
import com.lannoza.se.util.platform.Platform;
import com.lannoza.se.util.platform.Result;

import se.lannoza.lannoza.tracker.TrackerHandler;

/**
 * Starts the game and gives it the phone's services: GPS recording through TrackerHandler, the
 * rotation vector sensor, orientation, and intents for links, shares, calls and SMS.
 */
public class AndroidLauncher extends AndroidApplication implements Platform
{
    /**
     * The game, created in onCreate with this activity as its Platform.
     */
    private LannoZa game;
    private TrackerHandler trackerHandler;
    /**
     * Null until the game calls setPlatformListener; permission results and sensor events that
     * arrive before then are dropped.
     */
    private IPlatformListener platformListener;
    private SensorManager sensorManager;

    /**
     * Feeds the rotation matrix of each rotation vector event to the current screen.
     */
    private final SensorEventListener rotationListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            // A 16-element array makes Android fill a 4×4 matrix rather than a 3×3 one; a new
            // array per event means the listener never shares it with the next event.
            float[] rotationMatrix = new float[16];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            if (platformListener != null)
            {
                platformListener.motionSensorCallback(rotationMatrix);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The tracker and sensor manager are set up after super.onCreate, because getSystemService
        // needs the activity created, and before initialize, because the game may call Platform
        // methods while it starts.
        super.onCreate(savedInstanceState);
        trackerHandler = new TrackerHandler(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The game reads motion through startMotionSensors, not through Gdx.input.
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.useAccelerometer = false;
        config.useCompass = false;
        game = new LannoZa(this);
        initialize(game, config);
    }

    @Override
    protected void onPause()
    {
        // The tracker hears of the pause before the activity's own pause and of the resume after
        // the activity has resumed.
        trackerHandler.appPaused();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        trackerHandler.appResumed();
    }

    /**
     * A link opened while the game runs replaces the startup parameters.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Only an intent carrying a link is taken; setIntent makes getStartupParameters read the
        // new link when the game asks again.
        if (intent.getData() != null)
        {
            setIntent(intent);
            game.startupParametersUpdated();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are ignored, as is any result that comes before a listener is set.
        if (requestCode == TrackerHandler.LOCATION_PERMISSION && platformListener != null)
        {
            // An empty result array, as when the request is cancelled, is treated like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                platformListener.locationUpdatePermissionCallback(new Result());
            }
            else
            {
                platformListener.locationUpdatePermissionCallback(new Result(Result.STATE.FAILED, "Appen saknar behörighet att hämta position."));
            }
        }
    }

    @Override
    public void setPlatformListener(IPlatformListener listener)
    {
        platformListener = listener;
        // The same listener goes to the tracker, which reports location updates to it directly.
        trackerHandler.setPlatformListener(listener);
    }

    @Override
    public StartupParameters getStartupParameters()
    {
        StartupParameters startupParameters = new StartupParameters();
        try
        {
            // If the package lookup fails, the error is only logged and the version is left unset.
            startupParameters.setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.i("LannoZa", "getStartupParameters exception: " + e.getMessage());
        }

        Uri link = getIntent().getData();
        // Only the query part of the link is kept; a link without one leaves no startup query.
        if (link != null && link.getQuery() != null)
        {
            startupParameters.setStartupQuery(link.getQuery());
        }
        return startupParameters;
    }

    @Override
    public boolean hasOrientation(String orientation)
    {
        int current = getResources().getConfiguration().orientation;
        // Any string other than "portrait" or "landscape" gives false.
        return ("portrait".equals(orientation) && current == Configuration.ORIENTATION_PORTRAIT)
                || ("landscape".equals(orientation) && current == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void setOrientation(String orientation)
    {
        // Any value but "landscape", null included, asks for portrait.
        setRequestedOrientation("landscape".equals(orientation)
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean trackingPermissionGranted()
    {
        return trackerHandler.isPermissionGranted();
    }

    @Override
    public void requestTrackingPermission()
    {
        trackerHandler.requestPermission();
    }

    /**
     * The game calls from its GL thread; the location updates need the UI thread's Looper.
     */
    @Override
    public void startTracking(final TrackRecording trackRecording)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                trackerHandler.startTracking(trackRecording, platformListener);
            }
        });
    }

    @Override
    public void stopTracking()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                trackerHandler.stopTracking();
            }
        });
    }

    @Override
    public boolean isTracking()
    {
        // The query methods read the tracker directly from the calling thread, unlike start and
        // stop.
        return trackerHandler.isTracking();
    }

    @Override
    public Coordinate getLastLocation()
    {
        return trackerHandler.getLastLocation();
    }

    @Override
    public String getTrackingZone()
    {
        return trackerHandler.getTrackingZone();
    }

    @Override
    public void startMotionSensors()
    {
        // Null on phones without a rotation vector sensor, which takes the failure branch.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null)
        {
            sensorManager.registerListener(rotationListener, sensor, SensorManager.SENSOR_DELAY_UI);
            // Calls the listener without a null check, so setPlatformListener must come first.
            platformListener.startMotionSensorCallback(new Result());
        }
        else
        {
            platformListener.startMotionSensorCallback(new Result(Result.STATE.FAILED, "Telefonen saknar rörelsesensor."));
        }
    }

    @Override
    public void stopMotionSensors()
    {
        sensorManager.unregisterListener(rotationListener);
    }

    @Override
    public void openUrl(String url)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void shareMessage(String message)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // The chooser lets the user pick the app that receives the plain text.
        startActivity(Intent.createChooser(intent, null));
    }

    @Override
    public void openCallIntent(String number)
    {
        // ACTION_DIAL puts the number in the dialler without placing the call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    @Override
    public void openSmsIntent(String message)
    {
        // "smsto:" names no recipient, so the user picks one in the messaging app; the text goes
        // in the sms_body extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", message);
        startActivity(intent);
    }

    @Override
    public boolean isiPhone()
    {
        return false;
    }
}
