/*
 * Gets a one-shot location fix for callers. Requests queue their callbacks, every queued callback
 * gets the first location update, and the updates are then removed. If the permission checks fail
 * or GPS is off, every queued callback gets null at once. One LocationManager is cached from the
 * first context passed in.
 */
package hamburg.appbase.datingmessenger.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class LocationHelper implements LocationListener {

    private static void log(Object... parts) {
        AppConfig.logEvent("LocationHelper", parts);
    }

    /**
     * Private constructor: INSTANCE is the only instance.
     */
    private LocationHelper() {};

    public static final LocationHelper INSTANCE = new LocationHelper();

    private LocationManager locationManager = null;
    private LocationManager getLocationManager(Context c) {
        if (locationManager == null)
            locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        return locationManager;
    }
    /**
     * Asks for the best enabled provider with low power use, medium accuracy and no cost, with
     * altitude, speed and bearing not required.
     */
    private String getBestProvider(Activity a) {
        a.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        criteria.setAltitudeRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(false);
        criteria.setBearingRequired(false);

        String provider = getLocationManager(a).getBestProvider(criteria, true);
        return provider;
    }


    public interface LocationCallback {
        void onLocation(Location location);
    }

    /**
     * Shared by all requests, so a second request made before a fix arrives simply waits for the
     * same update.
     */
    private List<LocationCallback> locationCallbacks = new ArrayList<>();

    public void requestLocation(final Activity a, LocationCallback callback) {
        log("getLocation");
        // Added before the checks so the failure branches below also answer this callback.
        locationCallbacks.add(callback);
        // All three checks must pass: the application's checkPermission helper plus fine and
        // coarse location both granted.
        if (DatingMessengerApplication.checkPermission(a, Manifest.permission.ACCESS_FINE_LOCATION, a.getString(R.string.storage_explanation_location), 36, false) && ActivityCompat.checkSelfPermission(a, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(a, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            log("request update...");
            LocationManager lm = getLocationManager(a);
            // GPS must be on even though the provider chosen by criteria may be a different one.
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                ((MainActivity) a).showShortSnackbar(a.getString(R.string.gps_disabled));
                for (LocationCallback callback1 : locationCallbacks) callback1.onLocation(null);
                locationCallbacks.clear();
                return;
            }
            // Updates at most every 400 ms and after at least 1 metre of movement, delivered to
            // onLocationChanged below.
            lm.requestLocationUpdates(getBestProvider(a), 400, 1.0f, this);
        } else {
            log("permission failed!");
            for (LocationCallback callback1 : locationCallbacks) callback1.onLocation(null);
            locationCallbacks.clear();
        }
    }



    @Override
    public void onLocationChanged(Location location) {
        log("new location");

        for (LocationCallback callback1 : locationCallbacks) {
            callback1.onLocation(location);
        }
        // Clearing after delivery gives each callback exactly one result.
        locationCallbacks.clear();

        // Removal runs only while both permissions are still granted, and it uses the manager
        // cached by requestLocation.
        if (ActivityCompat.checkSelfPermission(DatingMessengerApplication.instance.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(DatingMessengerApplication.instance.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            log("remove updates -> stop tracking");
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
