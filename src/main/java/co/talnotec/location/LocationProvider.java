/*
 * Receives device location updates and feeds them to LocationCache, as a lazily created singleton.
 * At construction it takes the app context and, when Play services are available, connects a
 * fused-location client: onConnected records the last known fix and then starts periodic updates.
 * Without Play services it registers a platform network-provider listener instead. Both listener
 * paths store each fix in the static lastLocation and call LocationCache.update, which calls back
 * into notifyListener on this instance.
 */
package co.talnotec.location;

import app.util.AppHolder;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import co.talnotec.service.LazyService;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationProvider extends LazyService<LocationManager>
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * 300000 ms, which is 5 minutes, between updates on both paths.
     */
    private final int interval = 300000;
    /**
     * Minimum movement, in meters, before the platform listener reports again; the fused request
     * does not set a displacement.
     */
    private final int smallestDisplacement = 10;
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile LocationProvider instance;
    private LocationUpdateListener listener;

    protected Context context;
    /**
     * Static so getLastLocation works without creating the singleton; writes lock the class, while
     * reads do not.
     */
    private static Location lastLocation = null;

    // google play service
    protected boolean servicesAvailable = false;
    protected GoogleApiClient client = null;
    protected boolean connected;
    protected boolean requesting = false;

    /**
     * Used only when Play services are unavailable; the status callbacks only log.
     */
    private LocationListener platformListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
            Log.d("location", "onStatusChanged(" + status + "): " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("location", "onProviderEnabled: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("location", "onProviderDisabled: " + provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.d("location", "onLocationChanged: " + location);
            setLastLocation(location);
            LocationCache.update(context, location);
        }
    };

    private com.google.android.gms.location.LocationListener playServicesListener = new com.google.android.gms.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d("location", "onLocationChanged: " + location);
            setLastLocation(location);
            LocationCache.update(context, location);
        }
    };

    /**
     * Double-checked locking ensures start(), and with it the update registration, happens for at
     * most one instance created through here.
     */
    public static LocationProvider getInstance() {
        if (instance == null) {
            synchronized (LocationProvider.class) {
                if (instance == null)
                    instance = new LocationProvider();
            }
        }
        return instance;
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    public static void setLastLocation(Location lastLocation) {
        synchronized (LocationProvider.class) {
            LocationProvider.lastLocation = lastLocation;
        }
    }

    /**
     * super() runs LazyService's initializer, which fills service, and then this class's field
     * initializers create both listeners, so start can use all of them.
     */
    public LocationProvider() {
        super();

        start(AppHolder.getAppContext());
    }

    @Override
    public String getServiceName() {
        return Context.LOCATION_SERVICE;
    }

    protected void start(Context context) {
        this.context = context;

        // Without Play services no client is built, servicesAvailable stays false and the platform
        // LocationManager delivers the updates instead.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            servicesAvailable = true;
            buildClient(context);
            client.connect();
        } else {
            service.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, smallestDisplacement, platformListener);
        }
    }

    protected synchronized void buildClient(Context context) {
        client = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    protected LocationRequest createLocationRequest() {
        LocationRequest request = new LocationRequest();
        request.setInterval(interval);
        // The fastest interval is half the normal one: 150000 ms.
        request.setFastestInterval(interval / 2L);
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return request;
    }

    protected void requestUpdates() {
        // The requesting flag keeps a reconnect's second onConnected from registering updates
        // twice; nothing here resets it.
        if (!requesting) {
            requesting = true;
            LocationRequest request = createLocationRequest();
            LocationServices.FusedLocationApi.requestLocationUpdates(client, request, playServicesListener);
        }
    }


    @Override
    public void onConnected(Bundle dataBundle) {
        connected = true;

        // The fused API can return null here, and a null result is skipped.
        Location location = LocationServices.FusedLocationApi.getLastLocation(client);
        if (location != null) {
            setLastLocation(location);
            LocationCache.update(context, location);
        }
        requestUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        connected = false;
        // Reconnects immediately; the next onConnected records the last location again but skips
        // requestUpdates.
        client.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only the flag is cleared here; no reconnect and no platform fallback follows.
        connected = false;
    }

    /**
     * Delivers the location on the calling thread and does nothing when no listener is set.
     */
    public void notifyListener(Location location) {
        if (listener != null) {
            listener.onLocationUpdate(location);
        }
    }

    public interface LocationUpdateListener {
        void onLocationUpdate(Location location);
    }


}
