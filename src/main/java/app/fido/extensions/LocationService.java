/*
 * Caches the newest device location for the process through one shared instance, which registers
 * itself as a listener with every enabled provider of the platform's location manager. start()
 * first stops any earlier registration. It then subscribes each provider at updateInterval
 * milliseconds with no minimum distance, delivers updates on the main looper, and seeds the cache
 * from each provider's last known fix when that fix is newer. Every fix, seeded or live,
 * overwrites latitude, longitude and time together and is passed on to the optional listener until
 * stop() clears it.
 */
package app.fido.extensions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import app.fido.logging.Logger;

/**
 * Keeps the last device location from the platform's location manager. Float.MAX_VALUE
 * coordinates and a Long.MIN_VALUE time mean that no location is known.
 */
public class LocationService implements LocationListener {
    private static LocationService instance;

    private double latitude = Float.MAX_VALUE;
    private double longitude = Float.MAX_VALUE;
    private long time = Long.MIN_VALUE;
    /**
     * Minimum time between updates in milliseconds; it is read only when start() registers, so a
     * change takes effect on the next start().
     */
    private int updateInterval = 15000;
    private LocationManager manager;
    private LocationListener listener;

    public static synchronized LocationService getInstance() {
        if (instance == null) {
            instance = new LocationService();
        }
        return instance;
    }

    /** Starts updates from every enabled provider; the optional listener is told of each fix. */
    @SuppressLint("MissingPermission")
    public synchronized void start(Context context, LocationListener listener) {
        stop();
        this.listener = listener;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, updateInterval, 0, this, Looper.getMainLooper());
                Location last = manager.getLastKnownLocation(provider);
                // Of several providers' cached fixes, only one newer than the fix held is kept, so
                // the newest wins; the MIN_VALUE check lets the first one in.
                if (last != null && (time == Long.MIN_VALUE || last.getTime() > time)) {
                    onLocationChanged(last);
                }
            }
        } catch (SecurityException e) {
            // Registration stops at the provider that failed; providers subscribed before it stay
            // registered.
            Logger.warn("No location permission: " + e.getMessage());
        }
    }

    public synchronized void stop() {
        if (manager != null) {
            manager.removeUpdates(this);
            manager = null;
        }
        listener = null;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTime() {
        return time;
    }

    public int getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        time = location.getTime();
        if (listener != null) {
            listener.onLocationChanged(location);
        }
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
