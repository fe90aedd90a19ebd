// Stand-in for Google Play services' LocationServices: FusedLocationApi takes its updates from
// Android's LocationManager (GPS provider, the request's interval) of the client's Context and forwards
// them to the gms LocationListener, starting with the last known GPS location if there is one.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new Fused();

    private LocationServices() {
    }

    private static final class Fused implements FusedLocationProviderApi {
        private final Map<LocationListener, Forwarder> registered = new HashMap<>();

        /**
         * Works on an unconnected client; the real API throws IllegalStateException until the
         * client connects.
         */
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            // A second request for the same listener replaces the first.
            removeLocationUpdates(client, listener);

            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Forwarder forwarder = new Forwarder(manager, listener);
            registered.put(listener, forwarder);
            // Priority and fastest interval are ignored and only GPS is asked, unlike the fused
            // provider.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, forwarder, Looper.getMainLooper());

            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The last fix reaches the listener synchronously inside this call, which the real API
            // does not do.
            if (last != null) listener.onLocationChanged(last);
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            Forwarder forwarder = registered.remove(listener);
            if (forwarder != null) forwarder.manager.removeUpdates(forwarder);
        }
    }

    private static final class Forwarder implements android.location.LocationListener {
        final LocationManager manager;
        final LocationListener listener;

        Forwarder(LocationManager manager, LocationListener listener) {
            this.manager = manager;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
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
    }
}
