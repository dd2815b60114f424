/*
 * Hosts the GPSTracker in a sticky service that runs in the foreground with an ongoing
 * notification while a route is recorded. Activities bind through LocalBinder to reach this
 * instance and call its tracking methods, which delegate to one GPSTracker created lazily by
 * startTracking or resumeTracking. Intents carrying the two action strings move the service into
 * and out of the foreground, and the stop action also ends the service.
 */
package se.lannoza.lannoza.tracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;

import com.lannoza.se.util.TrackRecording;
import com.lannoza.se.util.maputil.Coordinate;
import com.lannoza.se.util.platform.IPlatformListener;

import se.lannoza.lannoza.AndroidLauncher;
import se.lannoza.lannoza.R;

public class TrackerService extends Service
{
    /**
     * Binder for clients in the same process; getService returns this service itself, so callers
     * get a direct reference.
     */
    public class LocalBinder extends Binder
    {
        public TrackerService getService()
        {
            return TrackerService.this;
        }
    }

    /**
     * Actions that onStartCommand dispatches on; any other action is ignored.
     */
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";

    private final IBinder binder = new LocalBinder();
    /**
     * Created on the first startTracking or resumeTracking; isTracking, isStarting,
     * getLastLocation and the listener methods require it to exist.
     */
    private GPSTracker gpsTracker;

    private static final int FOREGROUND_SERVICE_ID = 1000;
    private static final String NOTIFICATION_CHANNEL_ID = "se.lannoza.lannoza.tracker";
    private static final String NOTIFICATION_CHANNEL_NAME = "LannoZa";

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent arrives when the system recreates this START_STICKY service after killing
        // it. Tracking then resumes from the temp file, in the foreground as after a normal start.
        if (intent == null)
        {
            startForegroundService();
            resumeTracking();
        }
        else
        {
            String action = intent.getAction();
            if (action != null)
            {
                switch (action)
                {
                    case ACTION_START_FOREGROUND_SERVICE:
                        startForegroundService();
                        break;
                    case ACTION_STOP_FOREGROUND_SERVICE:
                        stopForegroundService();
                        break;
                }
            }
        }

        // START_STICKY asks the system to recreate the service after killing it, which leads to
        // the null-intent branch above.
        return START_STICKY;
    }

    public void resumeTracking()
    {
        // Resumes only when no tracker exists yet, so a repeated bind or a null-intent start does
        // not reload over a live tracker.
        if (gpsTracker == null)
        {
            gpsTracker = new GPSTracker(TrackerService.this);
            gpsTracker.resume();
        }
    }

    public void startTracking(TrackRecording trackRecording)
    {
        // The tracker is reused across starts; GPSTracker.start itself handles a call while
        // already tracking.
        if (gpsTracker == null)
        {
            gpsTracker = new GPSTracker(TrackerService.this);
        }
        gpsTracker.start(trackRecording);
    }

    public boolean isTracking()
    {
        return gpsTracker.isTracking();
    }

    public boolean isStarting()
    {
        return gpsTracker.isStarting();
    }

    public Coordinate getLastLocation()
    {
        return gpsTracker.getLastLocation();
    }

    public String getTrackingZone()
    {
        return gpsTracker.getTrackingZone();
    }

    public void removeListener()
    {
        gpsTracker.setListener(null);
    }

    public void setListener(IPlatformListener platformListener)
    {
        gpsTracker.setListener(platformListener);
    }

    public void stopTracking()
    {
        if (gpsTracker != null)
        {
            gpsTracker.stop();
        }
    }

    private void startForegroundService()
    {
        Intent notificationIntent = new Intent(this, AndroidLauncher.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the notification opens the launcher activity as a new task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification.Builder builder;
        // From API 26 a notification must name a channel, so the channel is created before the
        // builder that refers to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            createNotificationChannel();
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(this);
        }

        Notification notification = builder.setContentTitle("Din rutt spelas in")
                .setTicker("LannoZa - Din rutt spelas in")
                .setContentText("Klicka här för att öppna LannoZa")
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo_notification))
                .setSmallIcon(R.drawable.logo_notification)
                .setContentIntent(pendingIntent)
                .setOngoing(true).build();

        // These flags keep the ongoing notification from being cleared by the user while
        // recording.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // Foreground state with ID 1000 keeps the service running visibly while the app is in the
        // background.
        startForeground(FOREGROUND_SERVICE_ID, notification);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel()
    {
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(channel);
    }

    private void stopForegroundService()
    {
        // true also removes the notification; stopSelf ends the service once no client remains
        // bound.
        stopForeground(true);
        stopSelf();
    }
}
