// Stand-in for the Baidu location SDK's LocationClient (the SDK is not served). While started it takes
// updates from Android's LocationManager of the given Context (GPS_PROVIDER, or NETWORK_PROVIDER
// without setOpenGps(true); minTime = scan span; on the main looper), first handing over the last known
// location if there is one, and gives each fix to every registered listener as a BDLocation. The option
// is read by start(). Without location permission or provider, start() gets no fixes and does not throw.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private LocationManager manager;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (manager != null) {
            return;
        }
        LocationManager m = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (m == null) {
            return;
        }
        String provider = option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            m.requestLocationUpdates(provider, Math.max(0, option.scanSpan), 0, updates, Looper.getMainLooper());
            manager = m;
            Location last = m.getLastKnownLocation(provider);
            if (last != null) {
                deliver(last);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // No permission or no such provider: no fixes.
        }
    }

    public void stop() {
        if (manager != null) {
            manager.removeUpdates(updates);
            manager = null;
        }
    }

    public boolean isStarted() {
        return manager != null;
    }

    private void deliver(Location location) {
        BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude(),
                location.hasAccuracy() ? location.getAccuracy() : 0);
        for (BDLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(fix);
        }
    }
}
