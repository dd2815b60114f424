/*
 * Lets an Activity drive route tracking that runs inside TrackerService. startTracking either
 * calls an already bound service directly or starts and binds it. The binding callback then starts
 * the given recording, or resumes from the temp file when none was given, and attaches the
 * listener. appPaused and appResumed unbind and rebind around the activity lifecycle, and
 * stopTracking stops tracking, sends the stop action and unbinds. Whether the service runs is read
 * from the ActivityManager's list of running services each time, not kept as a flag.
 */
package se.lannoza.lannoza.tracker;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.lannoza.se.util.TrackRecording;
import com.lannoza.se.util.maputil.Coordinate;
import com.lannoza.se.util.platform.IPlatformListener;
import com.lannoza.se.util.platform.Result;

public class TrackerHandler
{
    private TrackerService trackerService;
    private IPlatformListener platformListener;
    private Activity activity;
    /**
     * One connection object is reused so that each unbindService call matches the connection
     * passed to bindService.
     */
    private TrackingServiceConnection serviceConnection = new TrackingServiceConnection();

    /**
     * Kept so the connection callback can start it once the service is bound; null there means
     * resume instead.
     */
    private TrackRecording trackRecording;

    /**
     * Request code passed to requestPermissions, for matching in the activity's permission result.
     */
    public static final int LOCATION_PERMISSION = 11;

    public TrackerHandler(Activity activity)
    {
        this.activity = activity;
    }

    public boolean isPermissionGranted()
    {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission()
    {
        ActivityCompat.requestPermissions(
                activity,
                new String[]
                        {
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                LOCATION_PERMISSION);
    }

    public void appPaused()
    {
        if (isServiceRunning())
        {
            // Only a tracking service drops its listener, so the paused activity gets no update
            // callbacks while the service keeps recording.
            if(isTracking())
            {
                trackerService.removeListener();
            }
            // trackerService stays set after unbinding; appResumed rebinds and the connection
            // callback replaces it.
            activity.unbindService(serviceConnection);
        }
    }

    public void appResumed()
    {
        if (isServiceRunning())
        {
            // Rebinding runs trackingServiceStarted again, which passes the saved recording or
            // resumes, then reattaches the listener.
            bindTrackingService();
        }
    }

    public boolean isTracking()
    {
        return trackerService != null && trackerService.isTracking();
    }

    public boolean isStarting()
    {
        return trackerService != null && trackerService.isStarting();
    }

    public Coordinate getLastLocation()
    {
        Coordinate lastCoord = null;
        // isTracking is checked first, so a starting or absent service yields null instead of
        // reaching the tracker.
        if (isTracking())
        {
            lastCoord = trackerService.getLastLocation();
        }

        return lastCoord;
    }

    public String getTrackingZone()
    {
        String zone = null;
        if (isTracking())
        {
            zone = trackerService.getTrackingZone();
        }

        return zone;
    }

    public void startTracking(TrackRecording trackRecording, IPlatformListener platformListener)
    {
        this.trackRecording = trackRecording;
        this.platformListener = platformListener;

        try
        {
            // Already bound: start directly. Otherwise the start waits for onServiceConnected,
            // which reads the fields saved above.
            if (trackerService != null)
            {
                trackerService.startTracking(trackRecording);
                trackerService.setListener(platformListener);
            }
            else
            {
                bindTrackingService();
            }
        }
        catch (Exception e)
        {
            // Any exception is reported to the listener as a failed start, so platformListener has
            // to be non-null here.
            Log.e("LannoZa", "Exception starting tracking service: " + e.getMessage());
            platformListener.startLocationUpdatesCallback(new Result(Result.STATE.FAILED, "Misslyckades med att starta GPS"));
        }
    }

    private void trackingServiceStarted()
    {
        // With no recording saved, as on a fresh handler after appResumed, the service resumes
        // from its temp file.
        if (trackRecording != null)
        {
            trackerService.startTracking(trackRecording);
        }
        else
        {
            trackerService.resumeTracking();
        }

        if (platformListener != null)
        {
            trackerService.setListener(platformListener);
        }
    }

    public void stopTracking()
    {
        if (isServiceRunning())
        {
            if (isTracking())
            {
                trackerService.stopTracking();
            }
            stopTrackingService();
        }
    }

    private void bindTrackingService()
    {
        Intent intent = new Intent(activity, TrackerService.class);
        intent.setAction(TrackerService.ACTION_START_FOREGROUND_SERVICE);
        if (!isServiceRunning())
        {
            // The service is started as well as bound, so it outlives the unbind in appPaused;
            // startService is skipped when it already runs.
            activity.startService(intent);
        }
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopTrackingService()
    {
        Intent intent = new Intent(activity, TrackerService.class);
        intent.setAction(TrackerService.ACTION_STOP_FOREGROUND_SERVICE);
        // The stop action takes the service out of the foreground and stops it; the unbind then
        // releases the last binding from this activity.
        activity.startService(intent);
        activity.unbindService(serviceConnection);
        trackerService = null;
    }

    public void setPlatformListener(IPlatformListener platformListener)
    {
        this.platformListener = platformListener;
        if (isTracking())
        {
            trackerService.setListener(platformListener);
        }
    }

    private class TrackingServiceConnection implements ServiceConnection
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            TrackerService.LocalBinder binder = (TrackerService.LocalBinder)iBinder;
            trackerService = binder.getService();

            trackingServiceStarted();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            trackerService = null;
        }
    }

    private boolean isServiceRunning()
    {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isRunning = false;

        // Integer.MAX_VALUE requests every running service, and a match is made on the fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (TrackerService.class.getName().equals(service.service.getClassName()))
            {
                isRunning = true;
            }
        }

        return isRunning;
    }
}
