/*
 * Runs one location ping per start. onStart checks the network and picks a location provider, then
 * registers a listener. On a location update, that listener sends a POST_PING request with the
 * stored gcmId, position and preferred distance. callBack turns the server reply into an
 * UPDATE_WATCHERS local broadcast and stops the service. The static provider fields persist across
 * starts within the process, so a provider that timed out is swapped for "network" until the
 * avoidance window ends. A missing network, provider or location permission stops the service at
 * once.
 */
package net.quanelix.radarmobilemobile;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

import net.quanelix.radarmobilemobile.tools.TimeoutableLocationListener;
import net.quanelix.radarmobilemobilev2.DBServiceQueryFragment;
import net.quanelix.radarmobilemobilev2.RadarMainFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAlarmService extends Service {
    /**
     * One timeout handler per service instance, passed to each listener this instance registers.
     */
    private MyTimeoutListener mtl = new MyTimeoutListener();

    private LocationManager lManager;
    /**
     * Provider used by the latest start; the timeout handler copies it into timeoutedProvider.
     */
    private static String actualProvider = "";
    /**
     * Time of the first substitution in the current window; null means no window is running.
     */
    private static Calendar dateErrorProvider;
    /**
     * Starts as "gps", so even before any timeout a best provider of gps is replaced by network on
     * the first start, and that start opens the window.
     */
    private static String timeoutedProvider = "gps";

    @Override
    public void onCreate() {
        Log.d("MyAlarmService", "OnCreate");
        this.lManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        Log.d("MyAlarmService", "OnDestroy");
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d("MyAlarmService", "OnStart");
        super.onStart(intent, startId);
        // Without a connected network nothing is requested and the service stops.
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        boolean isNetAvailable = activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected();
        if (!isNetAvailable) {
            stopSelf();
            return;
        }
        Criteria c = new Criteria();
        // getBestProvider considers only enabled providers.
        c.setAccuracy(Criteria.ACCURACY_COARSE);
        c.setAltitudeRequired(false);
        // Coarse accuracy without altitude; a null result, when no enabled provider fits, stops
        // the service in the else branch.
        String provider = this.lManager.getBestProvider(c, true);
        if (provider != null) {
            // A provider that timed out is avoided for 14 minutes
            Calendar olderDate = Calendar.getInstance();
            // The window counts from the first substitution, not from the timeout. If a
            // substitution happens at 10:05, gps is allowed again on the first start after 10:19.
            olderDate.add(Calendar.MINUTE, -14);
            // Expiry is checked before the substitution, so a window that is over frees the
            // provider on this same start.
            if (dateErrorProvider != null && dateErrorProvider.before(olderDate)) {
                timeoutedProvider = "";
                dateErrorProvider = null;
            }
            if (provider.equals(timeoutedProvider)) {
                if (dateErrorProvider == null) {
                    dateErrorProvider = Calendar.getInstance();
                }
                // Only the provider that timed out is swapped; any other best provider is used as
                // is.
                provider = "network";
            }
            Log.d("MyAlarmService", "Provider=" + provider + " | timeoutProvider=" + timeoutedProvider);
            // Set before the permission check, so it names the provider of the listener registered
            // just below.
            actualProvider = provider;
            // Either fine or coarse permission is enough to continue.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                stopSelf();
                return;
            }
            // Zero minimum time and distance ask for every update; the listener is built with the
            // manager, 30000L and mtl, whose onTimeouted records the provider and stops the
            // service.
            this.lManager.requestLocationUpdates(provider, 0L, 0.0f, new TimeoutableLocationListener(this.lManager, 30000L, this.mtl) {
                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // A disabled provider unregisters this listener; the permission check before
                    // it returns early when neither location permission is held.
                    lManager.removeUpdates(this);
                }

                @Override
                public void onLocationChanged(Location location) {
                    super.onLocationChanged(location);
                    Context context = getApplicationContext();
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    String gcmId = sharedPref.getString("gcmId", "");
                    if (gcmId.equals("")) {
                        return;
                    }
                    String latitude = String.valueOf(location.getLatitude());
                    String longitude = String.valueOf(location.getLongitude());
                    // The distance stays a string; "15" is used when the preference was never set.
                    String distance = sharedPref.getString("prefered_distance", "15");
                    Log.d("AlarmService", "distance=" + distance);
                    DBServiceQueryFragment service = new DBServiceQueryFragment(getApplicationContext(), RadarMainFragment.rma);
                    // setMal hands this service to the request, whose arguments are the request
                    // name, gcmId, latitude, longitude and distance in that order.
                    service.setMal(MyAlarmService.this).execute("POST_PING", gcmId, latitude, longitude, distance);
                }
            });
        } else {
            stopSelf();
        }
    }

    /**
     * Expects "nbe", "int" and "a" as numeric strings. A missing or non-numeric field, or a reply
     * that is no JSON, stops the service without a broadcast, and a null result does nothing.
     */
    public void callBack(String result) {
        if (result != null) {
            try {
                JSONObject serverDataObject = new JSONObject(result);
                try {
                    String nbWatchers = serverDataObject.getString("nbe");
                    String delai = serverDataObject.getString("int");
                    Intent intent = new Intent("UPDATE_WATCHERS");
                    // Integer.valueOf turns "3" into 3; a non-numeric value throws into the silent
                    // catch and no broadcast is sent.
                    intent.putExtra("nbWatchers", Integer.valueOf(nbWatchers));
                    intent.putExtra("delai", Integer.valueOf(delai));
                    intent.putExtra("actif", Integer.valueOf(serverDataObject.getString("a")));
                    Log.d("AlarmService", "nbWatchers=" + nbWatchers);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                } catch (Exception e) {
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Any non-null reply ends the service, whether or not the broadcast went out.
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private class MyTimeoutListener implements TimeoutableLocationListener.TimeoutLisener {
        @Override
        public void onTimeouted(LocationListener sender) {
            // Marks the provider of the latest start as timed out; a later start where it is again
            // best uses network instead and opens the avoidance window if none is running.
            timeoutedProvider = actualProvider;
            Log.d("MyAlarmService", "ProviderTimeout");
            stopSelf();
        }
    }
}
