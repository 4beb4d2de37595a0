/*
 * Singleton that receives Android location updates, keeps the latest fix and passes each one on. A
 * fix goes two ways: as a message with what 12 to one registered Handler.Callback, and to the
 * map's LocationSource listener. The constructor seeds the last fix from the network provider's
 * last known location, or from GPS if that is null. Updates are requested either by
 * tryStartRequestForLocation (one-second intervals) or by activate (map-driven rates). Every stop
 * method calls removeUpdates with this same listener, so any of them ends all registrations.
 * WsdApp.mainActivity must be set before the first getInstance call.
 */
package com.zalnomex.roadradar;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;

public class LocationDetector implements LocationListener, LocationSource {
	/**
	 * Holds only one callback; addCallback replaces any earlier one.
	 */
	private Handler.Callback cb;
    private final int UPDATE_LOCATION = 12;
	private String tag = "LocationDetector";
    /**
     * Created on the first getInstance call and returned on every later one.
     */
    private static LocationDetector instance = null;
    private Location myLastKnownLocation;//buffer last location
    LocationManager locationManager;
    private OnLocationChangedListener listener;
    private Location captureLocation;
    public MainActivity content;
    SharedPreferences shPref;
	public LocationDetector(){
		content = WsdApp.mainActivity;
        shPref = content.getSharedPreferences("wsd_user_settings",
                Context.MODE_PRIVATE);
        locationManager = (LocationManager) content.getSystemService(Context.LOCATION_SERVICE);
        // The network fix wins whenever it exists, even if the GPS fix is newer; with neither
        // present the buffer stays null.
        if (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null)
            myLastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        else if(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null)
            myLastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}


    /**
     * return Instance
     */
    public static LocationDetector getInstance(){
        if(instance == null)
            instance = new LocationDetector();
        return instance;
    }


	public void addCallback(Handler.Callback cb){
		this.cb = cb;
	}

	@Override
	public void onLocationChanged(Location location) {
        Log.d(tag, "onLocationChanged "+location.getProvider()+" : "+
                location.getLatitude()+", "+location.getLongitude() +", speed:" + location.getSpeed());

        myLastKnownLocation = location;//buffer last location
        // Sets a static flag on MainActivity on every fix, not just the first.
        MainActivity.firstLocalized = true;
		if(cb != null)
			cb.handleMessage(new Handler().obtainMessage(UPDATE_LOCATION,
					location));

        if (listener != null) {
            listener.onLocationChanged(location);// callback to google maps
        }
	}

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(tag, "onProviderDisabled() called: " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(tag, "onProviderEnabled() called: " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Returns a new LatLng each call, or null before any fix is known.
     */
    public LatLng getLastKnownLocation(){
        if (myLastKnownLocation != null)
            return new LatLng(myLastKnownLocation.getLatitude(),
                    myLastKnownLocation.getLongitude());
        else
            return null;
    }

    public void stopRequestLocationUpdates(){

        if (locationManager != null) {
            locationManager.removeUpdates(LocationDetector.this);
        }
    }


    /**
     * Starts location updates from the enabled network and GPS providers
     */
    public void tryStartRequestForLocation(){
        boolean isNetEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGpsEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Clears earlier registrations, including those made by activate, so a provider that is
        // now disabled is no longer requested.
        locationManager.removeUpdates(LocationDetector.this);
        // Register the listener with the Location Manager to receive
        // location updates
        if (isNetEnabled) {
            // Network updates come at most every 1000 ms with no distance limit, while GPS below
            // needs 1 m of movement as well.
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 1000, 0,
                    LocationDetector.this);
        }
        if (isGpsEnabled) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 1,
                    LocationDetector.this);
        }

    }

	public void stopRequestGpsLocationUpdates(){
        Log.d(tag,"stopRequestGpsLocationUpdates() called");
		locationManager.removeUpdates(LocationDetector.this);
	}



    @Override
    public void activate(OnLocationChangedListener listener) {
        this.listener = listener;
        // Pushes the buffered fix at once, so the map can show a position before the next update
        // arrives.
        if(this.listener!=null && myLastKnownLocation!=null)//don't send null location to map!
            this.listener.onLocationChanged(myLastKnownLocation);//send last known location to maps

        LocationProvider provider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
        if (provider != null) {
            // GPS has no time limit and reports after 10 m of movement.
            locationManager.requestLocationUpdates(
                    provider.getName(), 0, 10, this);
        }
        provider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
        if (provider != null) {
            // The network provider reports at most every 300000 ms, which is five minutes.
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 5 * 60 * 1000, 0, this);
        }

    }

    @Override
    public void deactivate() {
        // Also ends updates requested by tryStartRequestForLocation, since all registrations share
        // this listener.
        locationManager.removeUpdates(this);
    }


}
