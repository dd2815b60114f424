/*
 * Records a route from GPS fixes into a TrackRecording and keeps a serialized copy in app-private
 * storage. start requests updates from GPS_PROVIDER and enters a starting state. The first fix
 * finer than 40 m ends that state, switches to tracking and sends a success Result. A 10 s timeout
 * that finds it still starting stops everything and sends a failure Result. Every accepted fix is
 * appended, written to the temp file and passed to the listener. resume reloads the recording from
 * that file and restarts, and stop removes updates, clears state and deletes the file.
 */
package se.lannoza.lannoza.tracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lannoza.se.util.TrackRecording;
import com.lannoza.se.util.maputil.Coordinate;
import com.lannoza.se.util.platform.IPlatformListener;
import com.lannoza.se.util.platform.Result;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class GPSTracker implements LocationListener
{
    /**
     * Passed to requestLocationUpdates: fixes come at most every 10 000 ms and only after 20 m of
     * movement.
     */
    private static final float MIN_DISTANCE = 20;
    private static final int MIN_TIME = 10000;
    /**
     * Fixes with an accuracy radius of 40 m or more are dropped in onLocationChanged; exactly 40
     * fails the strict less-than test.
     */
    private static final float MIN_ACCURACY = 40;

    /**
     * Holds the serialized recording between fixes; resume reads it and stop deletes it.
     */
    private static final String TEMP_FILE_NAME = "Temp_route.pal";

    private Context context;
    private LocationManager locationManager;
    private IPlatformListener platformListener;
    private Criteria criteria;
    private String provider;
    private boolean initiated;
    private boolean tracking;
    private boolean starting;
    private TrackRecording trackRecording;
    /**
     * When true, each start also launches a GPSMocker on the same LocationManager.
     */
    private boolean mockLocation = false;

    public GPSTracker(Context context)
    {
        this.context = context;
        initiated = false;
    }

    /**
     * initiated becomes true only if the GPS provider exists, since updates are requested from
     * GPS_PROVIDER, whichever provider getBestProvider returns.
     */
    private void init()
    {
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null)
        {
            provider = locationManager.getBestProvider(criteria, false);
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            {
                initiated = true;
            }
        }
    }

    @SuppressLint("MissingPermission")
    public void start(TrackRecording trackRecording)
    {
        // Stored before the branch, so a call while already tracking swaps in the new recording
        // that the listener is then given.
        this.trackRecording = trackRecording;

        if (tracking)
        {
            notifyListener();
        }
        else
        {
            // A failed init leaves initiated false, so the next start tries again.
            if (!initiated)
            {
                init();
            }

            if (initiated)
            {
                starting = true;
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
                startTimeoutTimer();
            }
            else
            {
                // stop also clears the recording and deletes the temp file before the failure is
                // reported.
                stop();
                notifyCallback(new Result(Result.STATE.FAILED, "Misslyckades med att hämta position."));
            }
        }
    }

    public void resume()
    {
        // A missing or unreadable file is only logged, so trackRecording keeps its prior value
        // and, if that is null, nothing starts.
        loadFromTempFile();

        if (trackRecording != null)
        {
            start(trackRecording);
        }
    }

    public String getTrackingZone()
    {
        String zone = null;

        if (trackRecording != null)
        {
            zone = trackRecording.getZoneId();
        }

        return zone;
    }

    /**
     * Fires once after 10 s. It acts only if still starting, so a fix that arrives in time turns
     * it into a no-op. It runs on the main thread, as the fixes do, so the two never interleave.
     */
    private void startTimeoutTimer()
    {
        Runnable timeoutTask = new Runnable()
        {
            @Override
            public void run()
            {
                if (starting)
                {
                    stop();
                    notifyCallback(new Result(Result.STATE.FAILED, "Misslyckades med att hämta position."));
                }
            }
        };

        new Handler(Looper.getMainLooper()).postDelayed(timeoutTask, 10000);

        // The mocker starts only after the timeout is armed, and its first fix is pushed during
        // this call.
        if (mockLocation)
        {
            new GPSMocker(locationManager).startMocking();
        }

    }

    public void setListener(IPlatformListener platformListener)
    {
        this.platformListener = platformListener;
        // A listener set while tracking gets the current recording at once; passing null silences
        // callbacks without stopping the tracker.
        if (tracking)
        {
            notifyListener();
        }
    }

    public void stop()
    {
        if (locationManager != null)
        {
            locationManager.removeUpdates(this);
        }

        trackRecording = null;
        tracking = false;
        // With starting false, a timeout still pending finds nothing to do.
        starting = false;

        deleteTempFile();
    }

    private void notifyCallback(Result result)
    {
        if (platformListener != null)
        {
            platformListener.startLocationUpdatesCallback(result);
        }
    }

    private void notifyListener()
    {
        if (platformListener != null)
        {
            platformListener.locationUpdateCallback(trackRecording);
        }
    }

    public Coordinate getLastLocation()
    {
        // Needs a recording; TrackerHandler reaches this only after checking isTracking.
        return trackRecording.getLastCoordinate();
    }

    public boolean isTracking()
    {
        return tracking;
    }

    public boolean isStarting()
    {
        return starting;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Strict cutoff: a 12 m fix is kept, a 40 m or 55 m fix is ignored, so only poor fixes
        // leave the tracker starting until the timeout.
        if (location.getAccuracy() < MIN_ACCURACY)
        {
            Coordinate coordinate = new Coordinate(location.getLatitude(), location.getLongitude(), location.getAltitude(), new Date());
            trackRecording.addCoordinate(coordinate);

            // The whole recording is rewritten on every accepted fix, so a resume after the
            // service is recreated continues from the last kept point.
            saveToTempFile();

            // The first good fix completes the start: a success Result goes to the start callback,
            // then the recording to the update listener.
            if (starting)
            {
                starting = false;
                tracking = true;
                notifyCallback(new Result());
                notifyListener();
            }
            else
            {
                notifyListener();
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle)
    {
    }

    @Override
    public void onProviderEnabled(String s)
    {
        // Only the provider name is refreshed; updates stay on GPS_PROVIDER.
        provider = locationManager.getBestProvider(criteria, false);
    }

    @Override
    public void onProviderDisabled(String s)
    {
        provider = locationManager.getBestProvider(criteria, false);
    }

    private void saveToTempFile()
    {
        try
        {
            FileOutputStream fos = context.openFileOutput(TEMP_FILE_NAME, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(trackRecording);
            // Closing the object stream flushes it before the file stream closes; an IOException
            // is only logged, and the recording in memory stays intact.
            oos.close();
            fos.close();
        }
        catch (IOException e)
        {
            Log.i("LannoZa", "saveToTempFile exception: " + e.getMessage());
        }
    }

    private void loadFromTempFile()
    {
        try (FileInputStream fis = context.openFileInput(TEMP_FILE_NAME);
             ObjectInputStream ois = new ObjectInputStream(fis))
        {
            trackRecording = (TrackRecording)ois.readObject();
        }
        catch (Exception e)
        {
            Log.i("LannoZa", "loadFromTempFile exception: " + e.getMessage());
        }
    }

    private void deleteTempFile()
    {
        context.deleteFile(TEMP_FILE_NAME);
    }

}
