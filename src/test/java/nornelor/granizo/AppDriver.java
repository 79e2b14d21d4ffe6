package nornelor.granizo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import nornelor.granizo.activity.MainActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Drives the app as a user and Android would in the tests.
 */
public class AppDriver {

    /**
     * Runs the main looper until work on other threads (AsyncTask, location, HTTP) has brought the
     * condition about.
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) GranizoApp.getContext().getSystemService(Context.LOCATION_SERVICE));
    }

    public static Location fix(double lat, double lng) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(100);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /**
     * Launches the main screen, presses Update and gives the network provider a fix at the point
     * once it is asked for one.
     */
    public static MainActivity updateFromMainScreen(double lat, double lng) {
        ShadowLocationManager locationManager = locationManager();
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.updateScoreButton).performClick();
        until(() -> !locationManager.getLocationUpdateListeners().isEmpty());
        locationManager.simulateLocation(fix(lat, lng));
        return activity;
    }
}
