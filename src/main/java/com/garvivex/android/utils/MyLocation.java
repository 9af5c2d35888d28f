package com.garvivex.android.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Gets one location fix and hands it to a LocationResult on the main thread: the best last known
 * fix of the enabled providers, else the first update any of them reports, or null when none
 * reports within SINGLE_LOCATION_LOOKUP_TIMEOUT.
 */
public class MyLocation
{
	private static final long SINGLE_LOCATION_LOOKUP_TIMEOUT = 120 * 1000;

	public static abstract class LocationResult
	{
		public abstract void gotLocation(Location location);
	}

	public void getLocation(Context context, final LocationResult result)
	{
		final LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for(String provider : locationManager.getProviders(true))
		{
			Location location = locationManager.getLastKnownLocation(provider);
			if(location != null && MapUtils.isBetterLocation(location, best))
			{
				best = location;
			}
		}

		if(best != null)
		{
			// Posted, so the caller finishes its own work before the result arrives.
			final Location fix = best;
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					result.gotLocation(fix);
				}
			});
		}
		else
		{
			final LocationListener listener = new LocationListener()
			{
				private boolean delivered = false;

				@Override
				public void onLocationChanged(Location location)
				{
					// The first fix from any provider, or the timeout's null, ends the request; one
					// already queued by another provider is dropped.
					locationManager.removeUpdates(this);
					if(!delivered)
					{
						delivered = true;
						result.gotLocation(location);
					}
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras){}

				@Override
				public void onProviderEnabled(String provider){}

				@Override
				public void onProviderDisabled(String provider){}
			};
			for(String provider : locationManager.getProviders(true))
			{
				locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
			}
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onLocationChanged((Location)null);
				}
			}, SINGLE_LOCATION_LOOKUP_TIMEOUT);
		}
	}
}
