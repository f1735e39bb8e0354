/*
 * Keeps the most recent location and its reverse-geocoded addresses. update stores the new
 * location, clears the addresses, starts a background geocode, and then forwards the location to
 * LocationProvider's listener. getCurrentLocation prefers LocationProvider's static last location,
 * then this cache, then the system's last known fix. The instance is created lazily on first use.
 */
package co.talnotec.location;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import co.talnotec.rica.log.Logger;

import java.util.List;
import java.util.Locale;

public class LocationCache {

    private Location lastLocation = null;
    private List<Address> addresses = null;
    private static LocationCache instance = null;

    protected LocationCache() {
    }

    protected void updateLocation(Context context, Location newLocation) {
        // Compares references, so passing the same Location object again does nothing, but a new
        // object with equal coordinates triggers another geocode.
        if (lastLocation != newLocation) {
            lastLocation = newLocation;
            addresses = null;

            // 위치가 바뀌었으므로 이전 정보는 다 지운다
            new GeocodeTask().execute(context, newLocation);
        }
    }

    protected Location getLastLocation() {
        return lastLocation;
    }


    /**
     * Null locations are not forwarded; a non-null one reaches the provider's listener, if one is
     * set.
     */
    public static void pushToProvider(Context context, Location location) {
        if (location != null) {
            LocationProvider.getInstance().notifyListener(location);
        }
    }

    public static LocationCache getInstance() {
        if (instance == null)
            instance = new LocationCache();
        return instance;
    }

    public static void update(Context context, Location location) {
        getInstance().updateLocation(context, location);
        pushToProvider(context, location);
    }

    /**
     * Queries the system only when both the provider and the cache are empty and a context is
     * given; with a null context and an empty cache it returns null.
     */
    public static Location getCurrentLocation(Context context) {
        if (LocationProvider.getLastLocation() != null)
            return LocationProvider.getLastLocation();
        else if (context != null && getInstance().getLastLocation() == null) {
            return queryLastKnownLocation(context);
        }
        return getInstance().getLastLocation();
    }

    public static Location queryLastKnownLocation(Context context) {
        if (context == null)
            return null;

        LocationManager manager =
                (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null)
            return null;

        // Asks for a low-power, coarse, no-cost provider; getBestProvider with enabledOnly true
        // returns null when no enabled provider fits, and the method then returns null.
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(android.location.Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setCostAllowed(false);

        String bestProvider = manager.getBestProvider(criteria, true);
        return bestProvider == null ? null : manager.getLastKnownLocation(bestProvider);
    }


    /**
     * Raw AsyncTask whose params are the context and the location, in that order, as
     * updateLocation passes them.
     */
    private class GeocodeTask extends AsyncTask {
        @Override
        protected Boolean doInBackground(Object[] params) {
            Context context = (Context) params[0];
            Location location = (Location) params[1];
            Geocoder coder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = null;
            try {

                // Asks for at most one address, on the background thread.
                addresses = coder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            } catch (Exception e) {
                Logger.logError(e);
                // On failure the addresses stay null, as updateLocation left them.
                return null;
            }
            // Only a non-empty result is stored; an empty list leaves the field null.
            if (addresses != null && addresses.size() > 0)
                LocationCache.this.addresses = addresses;

            return Boolean.TRUE;
        }
    }
}
