package com.ixlatra.o2o.student.findteacher;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Location helper of the area picker.
 */
public class FindTeacherUtils {

    /**
     * The last known location of the GPS, network or passive provider, the first found; null when
     * none has one.
     */
    public static Location getLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER};
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }
}
