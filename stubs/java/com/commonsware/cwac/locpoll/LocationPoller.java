/*
 * Stand-in for cwac-locpoll's LocationPoller, which no package registry serves. Fired by an alarm,
 * it asks the provider named in EXTRA_PROVIDER for one fix and broadcasts the intent in
 * EXTRA_INTENT with the fix in EXTRA_LOCATION; after TIMEOUT_MILLIS without one, with the last
 * known location in EXTRA_LASTKNOWN and a message in EXTRA_ERROR.
 */
package com.commonsware.cwac.locpoll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class LocationPoller extends BroadcastReceiver {
    public static final String EXTRA_INTENT = "com.commonsware.cwac.locpoll.EXTRA_INTENT";
    public static final String EXTRA_PROVIDER = "com.commonsware.cwac.locpoll.EXTRA_PROVIDER";
    public static final String EXTRA_LOCATION = "com.commonsware.cwac.locpoll.EXTRA_LOCATION";
    public static final String EXTRA_LASTKNOWN = "com.commonsware.cwac.locpoll.EXTRA_LASTKNOWN";
    public static final String EXTRA_ERROR = "com.commonsware.cwac.locpoll.EXTRA_ERROR";
    public static final long TIMEOUT_MILLIS = 120000;

    @Override
    public void onReceive(Context context, Intent intent) {
        new Poll(context.getApplicationContext(), intent, goAsync()).start();
    }

    /**
     * One request for a fix, ended by the first fix or by the timeout.
     */
    private static class Poll implements LocationListener, Runnable {
        private final Context ctxt;
        private final String provider;
        private final Intent toBroadcast;
        private final PendingResult result;
        private final LocationManager mgr;
        private final Handler handler = new Handler(Looper.getMainLooper());

        Poll(Context ctxt, Intent intent, PendingResult result) {
            this.ctxt = ctxt;
            this.provider = intent.getStringExtra(EXTRA_PROVIDER);
            this.toBroadcast = new Intent((Intent) intent.getParcelableExtra(EXTRA_INTENT));
            this.result = result;
            this.mgr = (LocationManager) ctxt.getSystemService(Context.LOCATION_SERVICE);
        }

        void start() {
            handler.postDelayed(this, TIMEOUT_MILLIS);
            mgr.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
        }

        @Override
        public void onLocationChanged(Location location) {
            toBroadcast.putExtra(EXTRA_LOCATION, location);
            finish();
        }

        /** The timeout */
        @Override
        public void run() {
            toBroadcast.putExtra(EXTRA_LASTKNOWN, mgr.getLastKnownLocation(provider));
            toBroadcast.putExtra(EXTRA_ERROR, "Timeout!");
            finish();
        }

        private void finish() {
            handler.removeCallbacks(this);
            mgr.removeUpdates(this);
            ctxt.sendBroadcast(toBroadcast);
            if (result != null) {
                result.finish();
            }
        }

        @Override
        public void onStatusChanged(String p, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String p) {
        }

        @Override
        public void onProviderDisabled(String p) {
        }
    }
}
