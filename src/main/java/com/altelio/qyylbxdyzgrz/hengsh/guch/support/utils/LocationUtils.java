/*
 * Wraps LocationManager for a single listener and reverse-geocodes coordinates into address parts.
 * register keeps the manager and a wrapping listener in static fields, and unregister uses those
 * fields to stop the updates, so the calls must come in that order. Each address getter runs a
 * fresh Geocoder lookup and returns an empty string when nothing is found.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;
import java.util.Locale;

/**
 * 定位工具
 */
public class LocationUtils {

    /**
     * Callback for register. The last known fix arrives once, before live updates, and after that
     * changes and status events are forwarded. Provider enable and disable events are not passed
     * on.
     */
    public interface OnLocationChangeListener {
        void getLastKnownLocation(Location location);

        void onLocationChanged(Location location);

        void onStatusChanged(String provider, int status, Bundle extras);
    }

    /**
     * Set by register and read by unregister; shared by the whole process.
     */
    private static LocationManager mLocationManager;
    private static LocationListener mListener;

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * 注册定位监听，先回调最近一次的位置
     */
    public static boolean register(Context context, long minTime, long minDistance, final OnLocationChangeListener listener) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is used whenever it is enabled; otherwise the network provider is chosen, even if it
        // is disabled too.
        String provider = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            Location location = mLocationManager.getLastKnownLocation(provider);
            // The cached fix, if one exists, is reported synchronously before updates start.
            if (location != null)
                listener.getLastKnownLocation(location);
            mListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    listener.onStatusChanged(provider, status, extras);
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // minTime is in milliseconds and minDistance in metres; the long distance is widened
            // to the float that this call takes.
            mLocationManager.requestLocationUpdates(provider, minTime, minDistance, mListener);
            return true;
        } catch (SecurityException e) {
            // A missing location permission makes register return false.
            return false;
        }
    }

    public static void unregister() {
        if (mLocationManager != null && mListener != null)
            mLocationManager.removeUpdates(mListener);
        // Clearing the listener makes a second unregister do nothing; the manager reference is
        // kept.
        mListener = null;
    }

    private static Address getAddress(Context context, double latitude, double longitude) {
        try {
            // Asks for at most one result; Geocoder errors, such as no network or no geocoding
            // service, are swallowed and give null.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty())
                return addresses.get(0);
        } catch (Exception ignored) {
        }
        return null;
    }

    public static String getCountryName(Context context, double latitude, double longitude) {
        Address address = getAddress(context, latitude, longitude);
        // Each getter falls back to an empty string when no address is found or that part of it is
        // missing, so callers never get null.
        return address == null || address.getCountryName() == null ? "" : address.getCountryName();
    }

    public static String getAdminArea(Context context, double latitude, double longitude) {
        Address address = getAddress(context, latitude, longitude);
        return address == null || address.getAdminArea() == null ? "" : address.getAdminArea();
    }

    public static String getLocality(Context context, double latitude, double longitude) {
        Address address = getAddress(context, latitude, longitude);
        return address == null || address.getLocality() == null ? "" : address.getLocality();
    }

    public static String getStreet(Context context, double latitude, double longitude) {
        Address address = getAddress(context, latitude, longitude);
        return address == null || address.getThoroughfare() == null ? "" : address.getThoroughfare();
    }
}
