// Stand-in for the Baidu location SDK's LocationClient: takes GPS fixes from the platform LocationManager (coordinates are passed on unconverted).
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final LocationManager locationManager;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();

    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
            for (BDLocationListener listener : listeners) {
                listener.onReceiveLocation(fix);
            }
        }
    };

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        // GPS only, with the scan span as the minimum interval; the Baidu SDK also locates by
        // network and takes a span of 0 as one fix.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.getScanSpan(), 0f,
                platformListener, Looper.getMainLooper());
    }

    public void stop() {
        locationManager.removeUpdates(platformListener);
    }
}
