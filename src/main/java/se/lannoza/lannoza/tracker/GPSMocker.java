/*
 * Feeds fake fixes to the GPS provider through the LocationManager test-provider calls.
 * startMocking pushes the first fix at once; each step then moves latitude and longitude by a
 * random amount of up to 0.001 degrees either way and schedules the next step 11 s later, so the
 * walk repeats on its own. Only the first setMock call registers the test provider.
 */
package se.lannoza.lannoza.tracker;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;

public class GPSMocker
{
    /**
     * The walk begins at this point; latitude and longitude below are the only moving state.
     */
    private final double startLatitude = 63.206227;
    private final double startLongitude = 12.341124;

    private LocationManager locationManager;
    private double latitude = startLatitude;
    private double longitude = startLongitude;

    /**
     * Accuracy in metres sent with every fix; 5 stays under GPSTracker's 40 m cutoff, so each fix
     * is accepted there.
     */
    private float accuracy = 5;
    private boolean testProviderAdded = false;

    public GPSMocker(LocationManager locationManager)
    {
        this.locationManager = locationManager;
    }

    public void startMocking()
    {
        mockNext();
    }

    private void mockNext()
    {
        setMock(latitude, longitude, accuracy);
        // Math.random()*2-1 lies in [-1, 1), so each coordinate shifts by at most 0.001 degrees; a
        // draw of 0.75 gives 0.5, a shift of +0.0005.
        latitude += 0.001 * (Math.random()*2-1);
        longitude += 0.001 * (Math.random()*2-1);

        // The task calls mockNext again, so the chain re-arms itself after every fix, each step
        // with a fresh one-shot Timer.
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                mockNext();
            }

        };
        Timer timer = new Timer();
        timer.schedule(doAsynchronousTask, 11000); //execute in every 11 s
    }

    private void setMock(double latitude, double longitude, float accuracy)
    {
        // The test provider is registered on the first step only, as a platform may reject adding
        // it again; every step enables it and pushes the fix.
        if (!testProviderAdded)
        {
            locationManager.addTestProvider(
                    LocationManager.GPS_PROVIDER,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    Criteria.POWER_LOW,
                    Criteria.ACCURACY_FINE);
            testProviderAdded = true;
        }

        Location mockLocation = new Location(LocationManager.GPS_PROVIDER);
        mockLocation.setLatitude(latitude);
        mockLocation.setLongitude(longitude);
        mockLocation.setAccuracy(accuracy);
        mockLocation.setAltitude(0);
        mockLocation.setTime(System.currentTimeMillis());
        // Elapsed realtime nanos exist only from API 17, and on those versions a test location
        // without them is refused as incomplete.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        }

        // The provider is enabled and marked available before the fix is pushed, so listeners on
        // GPS_PROVIDER receive it.
        locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setTestProviderStatus(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
        locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, mockLocation);
    }
}
