package co.talnotec.location;

import app.util.AppHolder;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import co.talnotec.service.LazyService;

import com.google.android.gms.common.api.d;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.e;

public class LocationProvider extends LazyService<LocationManager>
        implements d.b_2,
        d.c {
    /**
     * Update interval in milliseconds (300000 ms is 5 minutes); the fastest interval is set to
     * half of this.
     */
    private final int interval = 300000;
    private final int smallestDisplacement = 10;
    private static volatile LocationProvider instance;
    private LocationUpdateListener listener;

    protected Context context;
    private static Location lastLocation = null;

    // google play service
    protected boolean servicesAvailable = false;
    protected d client = null;
    protected boolean connected;
    protected boolean requesting = false;

    /**
     * Both listeners store the fix statically and then forward it through LocationCache.update,
     * which also notifies the registered listener.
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

    private com.google.android.gms.location.d playServicesListener = new com.google.android.gms.location.d() {
        @Override
        public void a(Location location) {
            Log.d("location", "onLocationChanged: " + location);
            setLastLocation(location);
            LocationCache.update(context, location);
        }
    };

    /**
     * Double-checked locking; it relies on instance being volatile.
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

    public LocationProvider() {
        super();

        // Runs inside the constructor, so the Play services client is built as soon as the
        // singleton is first created.
        start(AppHolder.getAppContext());
    }

    @Override
    public String getServiceName() {
        return Context.LOCATION_SERVICE;
    }

    protected void start(Context context) {
        this.context = context;

        // Zero is the success code from the availability check; without it, no client is built and
        // servicesAvailable stays false.
        if (com.google.android.gms.common.c.a().a(context) == 0) {
            servicesAvailable = true;
            buildClient(context);
        }
    }

    protected synchronized void buildClient(Context context) {
        client = new d.a_2(context)
                .a((d.b_2) this)
                .a((d.c) this)
                .a((com.google.android.gms.common.api.a_2) e.a)
                .b();
    }

    protected LocationRequest createLocationRequest() {
        LocationRequest request = new LocationRequest();
        request.a((long) interval);
        request.b(interval / 2L);
        request.a(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return request;
    }

    protected void requestUpdates() {
        // Guards against registering the same listener twice when the connection callback runs
        // again.
        if (!requesting) {
            requesting = true;
            LocationRequest request = createLocationRequest();
            e.b.a(client, request, playServicesListener);
        }
    }


    /**
     * Connection callback: it seeds the cache with the last fix, if any, and then starts periodic
     * updates.
     */
    @Override
    public void a(Bundle dataBundle) {
        connected = true;

        Location location = e.b.a(client);
        if (location != null) {
            setLastLocation(location);
            LocationCache.update(context, location);
        }
        requestUpdates();
    }

    @Override
    public void a(int result) {
        connected = false;
        // Called with the client on suspension, since a suspended connection needs the client to
        // act again.
        client.b();
    }

    @Override
    public void a(com.google.android.gms.common.a_2 location) {
        connected = false;
    }

    /**
     * There is only one listener slot; nothing is notified until a listener is set.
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
