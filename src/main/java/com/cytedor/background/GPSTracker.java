package com.cytedor.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Used as a plain object built with a context, not as a started or bound service. It holds the
 * newest fix and caches the last value each getter returned.
 */
public class GPSTracker extends Service implements LocationListener {

    private final static String TAG = "ShipxBackgroundgps";
    // flag for GPS status
    private boolean isGPSEnabled = false;

    // flag for network provider status
    private boolean isNtwrkEnabled = false;

    // flag for location master switch
    private boolean isLocationSrvcEnabled = false;

    // flag for an active location update request
    private boolean isLocationSrvcRequest = false;

    // GPS longitude
    private double longitude;

    // GPS Time
    private long timestamp;

    // GPS Speed
    private float speed;

    // GPS Bearing Heading
    private float heading;

    // GPS Accuracy
    private float accuracy;

    private Context mContext;

    private Location location;

    // The minimum distance to change Updates in meters
    private static final float MIN_DISTANCE_UPDATES = 0;

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_UPDATES = 0;

    // GPS latitude
    private double latitude;

    // Declaring a Location Manager
    protected LocationManager locationManager;

    public GPSTracker() {
    }

    /**
     * Registers for updates right away, so permission must already be granted or the flags below
     * reflect the failure.
     */
    public GPSTracker(Context context) {
        this.mContext = context;
        locationManager = (LocationManager) mContext
                .getSystemService(LOCATION_SERVICE);
        getLocation();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    public Location getLocation() {

        // Provider states are read again on every call, so a provider turned on later is picked up
        // on the next call.
        isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNtwrkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        try {
            // With neither provider on, no request is registered and any earlier location is kept.
            if (!isGPSEnabled && !isNtwrkEnabled) {
                // no provider is enabled
                isLocationSrvcEnabled = false;
            } else {

                this.isLocationSrvcEnabled = true;
                // Set before registering. A failure in the calls below clears it again in the catch,
                // so a later call registers once permission is granted.
                this.isLocationSrvcRequest = true;
                if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, MIN_TIME_UPDATES, MIN_DISTANCE_UPDATES,
                            this);
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }

                // This runs after the GPS block. When both providers are on, the network's
                // last-known fix is taken only if GPS had none, since it is less accurate.
                if (isNtwrkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_UPDATES,
                            MIN_DISTANCE_UPDATES, this);
                    if (!isGPSEnabled || location == null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
            }
        } catch (Exception e) {
            // Covers a SecurityException thrown when location permission is missing.
            isLocationSrvcEnabled = false;
            isLocationSrvcRequest = false;
            e.printStackTrace();
        }

        // Null until some provider has delivered a fix.
        return location;
    }


    public void stopUsingGPS() {
        if (locationManager != null) {
            // Removes the GPS and the network registrations together, since both use this
            // listener.
            locationManager.removeUpdates(GPSTracker.this);
            isLocationSrvcRequest = false;
        }
    }


    /**
     * Function to get Speed
     */
    public float getSpeed() {
        // Without a fix, returns the cached value, which is 0 until one has been read. The same
        // holds for the getters below.
        if (location != null) {
            speed = location.getSpeed();
        }
        // return speed
        return speed;
    }

    /**
     * Function to get Accuracy
     */
    public float getAccuracy() {
        if (location != null) {
            accuracy = location.getAccuracy();
        }
        // return accuracy
        return accuracy;
    }

    /**
     * Function to get Heading
     */
    public float getHeading() {
        if (location != null) {
            heading = location.getBearing();
        }
        // return heading
        return heading;
    }


    /**
     * Function to get latitude
     */

    public double getLatitude() {
        if (location != null) {
            latitude = location.getLatitude();
        }
        // return latitude
        return latitude;
    }


    /**
     * Function to get timestamp
     */
    public long getTime() {
        if (location != null) {
            timestamp = location.getTime();
        }
        // return Timestamp
        return timestamp;
    }


    /**
     * Function to get longitude
     */
    public double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        }
        // return longitude
        return longitude;
    }

    /**
     * Function to get isLocationSrvcEnabled
     */
    public boolean isLocationSrvcEnabled() {
        return this.isLocationSrvcEnabled;
    }

    /**
     * Function to get isLocationSrvcRequest
     */
    public boolean isLocationSrvcRequest() {
        return this.isLocationSrvcRequest;
    }


    /**
     * Stores the latest location received from the provider.
     *
     * @see android.location.LocationListener#onLocationChanged(android.location.Location)
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "action = location update recieved");
        // Getters read this on their next call. Nothing is pushed to callers.
        this.location = location;
    }


    /**
     * Clears the enabled flag when a provider is disabled and no other one is on.
     *
     * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
     */
    @Override
    public void onProviderDisabled(String provider) {
        this.isLocationSrvcEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Sets the enabled flag when a provider is enabled.
     *
     * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
     */
    @Override
    public void onProviderEnabled(String provider) {
        this.isLocationSrvcEnabled = true;
    }

    /**
     * Status changes are ignored.
     *
     * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }


}
