/*
 * Gives the newest last known location among the enabled providers through a lazily made
 * singleton; getInstance ignores its context, while getLastLocation uses the context passed to it.
 */
package internal.sdk.core.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationProvider {

    private static LocationProvider instance;

    public static synchronized LocationProvider getInstance(Context context) {
        if (instance == null)
            instance = new LocationProvider();
        return instance;
    }

    /**
     * The newest last known location of the enabled providers, or null when there is none.
     */
    public Location getLastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // Keeps the fix with the latest time, so gps at 1000 beats network at 900; with no
            // enabled provider or no fix at all, null is returned.
            if (location != null && (last == null || location.getTime() > last.getTime()))
                last = location;
        }
        return last;
    }
}
