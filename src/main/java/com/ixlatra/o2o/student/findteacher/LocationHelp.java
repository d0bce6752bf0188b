/*
 * Obtains one location fix for a caller and then stops listening. requestLocation picks a provider
 * and, if a last known fix exists, delivers it at once. Otherwise it registers for updates and
 * starts a 5-second timer that also polls the last known fix each second. The first source that
 * yields a fix, or the timer's end, calls cancel, which sets isClose, stops the timer and removes
 * the updates. onError is called on timeout.
 */
package com.ixlatra.o2o.student.findteacher;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;

public class LocationHelp {
    /**
     * Static, so it is shared by every instance and reassigned by each constructor.
     */
    private static LocationManager locationManager;
    /**
     * Created on the first request that needs it and reused afterwards; start restarts it from 5
     * seconds.
     */
    private LocationCount count = null;
    private LocationListener locationListener;
    private Criteria criteria;
    private String currentProvider;
    private Context context;
    private O2OLocationListener o2oListener;
    /**
     * Set by cancel so that a tick already queued does nothing.
     */
    private boolean isClose;
    
    public LocationHelp(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
    }
    
    public void requestLocation(O2OLocationListener listener) {
        if (context == null){
            return;
        }
        // Only one caller is served at a time: a new request replaces the stored listener.
        o2oListener = listener;
        // A new request polls again, even after an earlier one was closed.
        isClose = false;
        
        locationListener = new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
            @Override
            public void onProviderEnabled(String provider) {
            }
            @Override
            public void onProviderDisabled(String provider) {
            }
            @Override
            public void onLocationChanged(Location location) {
                if (location != null){
                    cancel();
                    if (o2oListener != null){
                        o2oListener.onLocation(location);
                    }
                }
            }
        };
        
        // Coarse accuracy, paid providers and high power are all accepted. getBestProvider with
        // true considers only enabled providers and can return null, which the next check turns
        // into the network provider.
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        criteria.setSpeedRequired(false);
        
        currentProvider = locationManager.getBestProvider(criteria, true);
        if (TextUtils.isEmpty(currentProvider)){
            currentProvider = LocationManager.NETWORK_PROVIDER;
        }
        
        // A cached fix is delivered synchronously, before requestLocation returns.
        Location location = locationManager.getLastKnownLocation(currentProvider);
        if (location == null){
            if (count == null) {
                count = new LocationCount(5000, 1000);//5秒超时，每秒检查一次最后已知位置
            }
            count.start();
            //第一个参数是provider，第二个参数是时间间隔，第三个参数是距离间隔，第四个参数是listener。
            //到了时间间隔或者距离间隔后，就调用上面listener的回调方法。
            locationManager.requestLocationUpdates(currentProvider, 0, 0,
                    locationListener);
        }else {
            if (listener != null){
                // Stops any timer or updates left over from an earlier request before reporting.
                cancel();
                listener.onLocation(location);
            }
        }
    }
    
    /**
     * Also callable by the owner to abandon a pending request; after it, neither ticks nor
     * onFinish report anything.
     */
    public void cancel() {
        isClose = true;
        if (count != null){
            count.cancel();
        }
        if (locationManager != null){
            locationManager.removeUpdates(locationListener);
        }
    }
    
    class LocationCount extends CountDownTimer {

        public LocationCount(long millisInFuture, long countDownInterval) {
            
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Inside LocationCount, a bare cancel() would resolve to CountDownTimer.cancel(), the
            // timer's own method; LocationHelp.this.cancel() also removes the location updates.
            // The same applies in onTick.
            LocationHelp.this.cancel();
            // Reached only when the 5 seconds pass with no fix from updates or polling.
            if (o2oListener != null){
                o2oListener.onError();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
                // A tick can already be queued when cancel runs; isClose makes it do nothing.
                if (isClose) {
                    return;
                }
                
                Location location = locationManager.getLastKnownLocation(
                        currentProvider);
                if (location != null){
                    LocationHelp.this.cancel();
                    if (o2oListener != null){
                        o2oListener.onLocation(location);
                    }
                }
            }
    }
    
    /**
     * A caller gets a fix through onLocation, or onError when the wait ends without one.
     */
    interface O2OLocationListener{
        public void onLocation(Location location);
        public void onError();//超时仍未获取到位置时回调
    }
    
}
