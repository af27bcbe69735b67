/*
 * Holds the library's process-wide state in a lazily created single instance. launch stores the
 * app context, push API base URL, key, secret and receiver class, and makes sure a random device
 * id exists in shared preferences. It then creates the passbook manager, starts location updates
 * that feed the manager, and fetches the application info off the main thread. The manager's
 * onReady runs when that fetch ends, whether it succeeded or not. Request reads the key and secret
 * from this instance, so launch has to run before any request is sent.
 */
package re.notifica;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.gcm.GcmTaskService;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;
import java.util.UUID;

import re.notifica.api.Callback;
import re.notifica.api.Request;
import re.notifica.api.Response;
import re.notifica.beacon.NotificareBeaconClient;
import re.notifica.model.NotificareApplicationInfo;
import re.notifica.model.NotificareBeacon;
import re.notifica.push.gcm.TaskService;
import re.notifica.ui.PassbookViewerActivity;
import re.notifica.util.Log;

/**
 * The library's single instance. The app launches it once from its Application with what only the
 * app knows; the library then loads its wallet, fetches the application info and gets the wallet
 * ready.
 */
public class Notificare {

    private static final String TAG = Notificare.class.getSimpleName();
    private static final String PREFERENCES_NAME = "re.notifica.preferences";
    /**
     * Key of the device id: launch writes a random UUID only when the key is missing, so one id
     * stays for every later launch.
     */
    private static final String PREFERENCE_DEVICE_ID = "re.notifica.preferences.DeviceId";
    /**
     * Holds the passes' last-updated stamp as an opaque string; this class stores and returns it
     * without parsing it.
     */
    private static final String PREFERENCE_PASSES_LAST_UPDATED = "re.notifica.preferences.PassesLastUpdated";
    // In milliseconds and metres, the least change a location update reports.
    private static final long LOCATION_UPDATE_INTERVAL = 60000;
    private static final float LOCATION_UPDATE_DISTANCE = 10;

    /**
     * Created on the first call to shared and never replaced, so a second launch overwrites the
     * state of the same instance.
     */
    private static Notificare instance;

    private Context context;
    private String pushApiBaseUrl;
    private String applicationKey;
    private String applicationSecret;
    private Class<? extends BroadcastReceiver> intentReceiver;
    private NotificarePassbookManager passbookManager;
    private NotificareApplicationInfo applicationInfo;
    private NotificareBeaconClient beaconClient;
    private LocationManager locationManager;
    private String locationProvider;

    /**
     * Synchronized so that two threads making the first call together still get one instance.
     */
    public static synchronized Notificare shared() {
        if (instance == null) {
            instance = new Notificare();
        }
        return instance;
    }

    /**
     * Starts the library. Every broadcast of the library goes to the intent receiver, and every
     * request goes to the push API with the application key and secret.
     */
    public void launch(Context context, String pushApiBaseUrl, String applicationKey, String applicationSecret,
                       Class<? extends BroadcastReceiver> intentReceiver) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // held for the life of the process.
        this.context = context.getApplicationContext();
        this.pushApiBaseUrl = pushApiBaseUrl;
        this.applicationKey = applicationKey;
        this.applicationSecret = applicationSecret;
        this.intentReceiver = intentReceiver;
        // Clears what an earlier launch fetched; applicationInfo and beaconClient stay null until
        // the info request below completes.
        this.applicationInfo = null;
        this.beaconClient = null;

        // Writes only when the key is missing. apply stores asynchronously, but the in-memory
        // preferences hold the value at once, so getDeviceId returns it right after launch.
        if (!getPreferences().contains(PREFERENCE_DEVICE_ID)) {
            getPreferences().edit().putString(PREFERENCE_DEVICE_ID, UUID.randomUUID().toString()).apply();
        }

        // Created before location updates start, because the listener calls getPassbookManager on
        // every fix.
        this.passbookManager = new NotificarePassbookManager(this.context);
        startLocationUpdates();
        fetchApplicationInfo();
    }

    // The manager gets ready once the application info is in, or has failed.
    private void fetchApplicationInfo() {
        try {
            // GET with credentials and no body; Request sends it off the main thread, so this
            // method returns before the info arrives.
            new Request(new URL(pushApiBaseUrl + "/application/info"), "GET", true, null, new Callback() {
                @Override
                public void onStart() {
                    Log.d(TAG, "Request started: fetchApplicationInfo");
                }

                @Override
                public void onCompleted(Response response) {
                    if (response.getError() != null) {
                        Log.e(TAG, "Error fetching application info", response.getError());
                    } else {
                        try {
                            // Reads the "application" object of the body; a missing key or
                            // malformed JSON goes to the catch and leaves applicationInfo null.
                            applicationInfo = new NotificareApplicationInfo(new JSONObject(response.getResponseString()).getJSONObject("application"));
                            // A beacon client exists only when the region config names a proximity
                            // UUID; otherwise beaconClient stays null and getEnteredBeacons
                            // returns null.
                            if (applicationInfo.getRegionConfig() != null && applicationInfo.getRegionConfig().getProximityUUID() != null) {
                                beaconClient = new NotificareBeaconClient();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "JSON parse error", e);
                        }
                    }
                    // Outside the error branch, so the manager is readied after an HTTP failure, a
                    // parse failure or a success alike.
                    passbookManager.onReady();
                }
            }).call();
        } catch (MalformedURLException e) {
            // With a malformed base URL no request is sent, and onReady is not called from here.
            Log.e(TAG, "Invalid push API URL", e);
        }
    }

    // Listens only when the app holds a location permission, with the provider that it allows.
    private void startLocationUpdates() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Fine location selects GPS and otherwise coarse location selects the network provider;
        // with neither, the provider stays null, no listener is registered and getCurrentLocation
        // returns null.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationProvider = LocationManager.GPS_PROVIDER;
        } else if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else {
            locationProvider = null;
            return;
        }

        // Fixes at least 60000 ms and 10 m apart are delivered on the main looper, so the listener
        // runs on the UI thread whatever thread called launch.
        locationManager.requestLocationUpdates(locationProvider, LOCATION_UPDATE_INTERVAL, LOCATION_UPDATE_DISTANCE, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each fix goes to the manager so it can work out which passes are relevant at
                // this place.
                getPassbookManager().updateRelevantPasses(location);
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
        }, Looper.getMainLooper());
    }

    private SharedPreferences getPreferences() {
        // Private mode, so only this app reads the device id and the stored stamp.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public Context getApplicationContext() {
        return context;
    }

    public String getPushApiBaseUrl() {
        return pushApiBaseUrl;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public String getApplicationSecret() {
        return applicationSecret;
    }

    public String getDeviceId() {
        return getPreferences().getString(PREFERENCE_DEVICE_ID, null);
    }

    public String loadPassesLastUpdated() {
        return getPreferences().getString(PREFERENCE_PASSES_LAST_UPDATED, null);
    }

    public void storePassesLastUpdated(String passesLastUpdated) {
        getPreferences().edit().putString(PREFERENCE_PASSES_LAST_UPDATED, passesLastUpdated).apply();
    }

    public String getRelevanceText() {
        return context.getString(R.string.notificare_passbook_relevance_text);
    }

    public int getPassbookRelevanceHours() {
        return context.getResources().getInteger(R.integer.notificare_passbook_relevance_hours);
    }

    // In metres.
    public int getPassbookLargeRadius() {
        // Read from the app's resources, so an app can override the value in its own resources.
        return context.getResources().getInteger(R.integer.notificare_passbook_large_radius);
    }

    public int getPassbookSmallRadius() {
        return context.getResources().getInteger(R.integer.notificare_passbook_small_radius);
    }

    public Class<? extends Activity> getPassbookActivity() {
        return PassbookViewerActivity.class;
    }

    public Class<? extends BroadcastReceiver> getIntentReceiver() {
        return intentReceiver;
    }

    public Class<? extends GcmTaskService> getTaskService() {
        return TaskService.class;
    }

    public NotificarePassbookManager getPassbookManager() {
        return passbookManager;
    }

    public NotificareApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public NotificareBeaconClient getBeaconClient() {
        return beaconClient;
    }

    /**
     * Returns the client's own set and not a copy, so it changes as beacons are entered and left.
     */
    public Set<NotificareBeacon> getEnteredBeacons() {
        return beaconClient == null ? null : beaconClient.getEnteredBeacons();
    }

    public Location getCurrentLocation() {
        // The last fix the selected provider knows; this may be null even with a permission, when
        // that provider has no fix yet.
        return locationProvider == null ? null : locationManager.getLastKnownLocation(locationProvider);
    }

    public String getApplicationName() {
        // The app's label as the package manager resolves it, for example for showing the app name
        // with a pass.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The serial of the pass whose URL is the intent's data, or null when it holds none.
     */
    public String parsePassbookIntent(Intent intent) {
        Uri data = intent.getData();
        // Only a data URI matching the pass URL pattern counts; any other URI, or none, gives
        // null.
        if (data != null && data.toString().matches(NotificarePassbookManager.getNotificarePassbookUrlRegex())) {
            // The serial is the last path segment, so a matching URI ending in /abc123 gives
            // "abc123".
            return data.getLastPathSegment();
        }
        return null;
    }
}
