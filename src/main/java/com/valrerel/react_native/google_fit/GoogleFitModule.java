/*
 * Exposes Google Fit data and syncing to React Native under the module name returned by getName.
 * Each bridge method settles the Promise it receives: connection calls go through GoogleFitManager
 * and GoogleFitAuth, and the read methods turn GoogleFitManager lists into bridge arrays of maps.
 * sync and scheduleSync both store the caller's key in the preferences file that Sync later reads
 * its token from. sync runs one Sync pass at once on its own thread, while scheduleSync leaves
 * repeated passes to WorkManager through SyncingWorker.
 */
package com.valrerel.react_native.google_fit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class GoogleFitModule extends ReactContextBaseJavaModule {
    /**
     * Package whose presence on the device _isAvailable checks.
     */
    private static final String GOOGLE_FIT_PACKAGE = "com.google.android.apps.fitness";

    private final GoogleFitManager googleFitManager;
    private final GoogleFitAuth googleFitAuth;
    private final ReactContext mReactContext;


    public GoogleFitModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        googleFitManager = new GoogleFitManager(reactContext);
        googleFitAuth = new GoogleFitAuth(reactContext);
    }

    @Override
    public String getName() {
        return "ValreRelRNGoogleFit";
    }

    @ReactMethod
    public void connect(boolean forceUpdate, Promise promise) {
        Log.i("ValreRelStatus", "Initiating google connection");
        boolean isAuthorized = googleFitManager.isAuthorized();
        // With forceUpdate true, or when the manager reports no authorization, the old session is
        // dropped before signing in again, and the promise is handed to signIn to settle;
        // otherwise it resolves true at once.
        if(forceUpdate || !isAuthorized) {
            this.googleFitAuth.disconnect();
            googleFitAuth.signIn(promise);
        } else {
            Log.i("ValreRelStatus", "Google is connected");
            promise.resolve(true);
        }

    }

    @ReactMethod
    public void isConnected(Promise promise) {
        try {
            promise.resolve(googleFitManager.isAuthorized());
        } catch (RuntimeException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void sync(String key, Promise promise) {
        // A fresh single-thread executor per call keeps the blocking network work of Sync.run off
        // the calling thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        // The key goes under "@token" before the task starts because Sync reads its token from
        // this same file and key; apply() updates the in-memory preferences at once, so the Sync
        // created below already sees it.
        SharedPreferences sharedPref = this.mReactContext.getSharedPreferences(
                "com.count.it.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("@token", key);
        editor.apply();

        executorService.execute(() -> {
            Sync syncer = new Sync(mReactContext);
            try {
                // run returns every measurement built from Google Fit, including ones it did not
                // post because the server already had them or their value was zero.
                List<ValreRelMeasurement> measurements = syncer.run();

                WritableArray array = Arguments.createArray();
                for (ValreRelMeasurement measurement: measurements) {
                    WritableMap map = Arguments.createMap();
                    map.putString("activity", measurement.getActivity());
                    map.putDouble("value", measurement.getValue());
                    // Dates leave as getTime() values through putDouble, since the bridge map has
                    // no long setter.
                    map.putDouble("date", measurement.getDate().getTime());
                    array.pushMap(map);
                }
                promise.resolve(array);
            } catch (RuntimeException | Error e) {
                promise.reject(e);
            }
        });
        // shutdown lets the one queued task finish and then ends the thread; it does not wait for
        // the task.
        executorService.shutdown();
    }

    @ReactMethod
    public void getActivities(final Promise promise) {
        // The window runs from local midnight 40 days before today up to now, in epoch seconds;
        // e.g. on day 41 of a year at 09:00 it starts at midnight on day 1.
        ZonedDateTime startZonedDateTime = LocalDate.now().atStartOfDay().atZone(ZoneId.systemDefault()).minusDays(40);
        ZonedDateTime endZonedDateTime = LocalDateTime.now().atZone(ZoneId.systemDefault());

        long startTime = startZonedDateTime.toEpochSecond();
        long endTime = endZonedDateTime.toEpochSecond();

        try {
            WritableArray activities = _getActivities(startTime, endTime, TimeUnit.SECONDS);
            promise.resolve(activities);
        } catch (RuntimeException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getDailySteps(final Promise promise) {
        // Same 40-day window as getActivities.
        ZonedDateTime startZonedDateTime =
                LocalDate.now().atStartOfDay()
                .atZone(ZoneId.systemDefault()).minusDays(40);
        ZonedDateTime endZonedDateTime = LocalDateTime.now().atZone(ZoneId.systemDefault());

        long startTime = startZonedDateTime.toEpochSecond();
        long endTime = endZonedDateTime.toEpochSecond();

        WritableArray steps = _getDailySteps(startTime, endTime, TimeUnit.SECONDS);
        promise.resolve(steps);
    }

    @ReactMethod
    public void scheduleSync(final String key, final Promise promise) {
        Log.i("ValreRelStatus", "Scheduling background job");
        SharedPreferences sharedPref = this.mReactContext.getSharedPreferences(
                "com.count.it.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("@token", key);
        editor.apply();

        // Runs SyncingWorker about every 15 minutes, the smallest period WorkManager allows, with
        // a 5-minute flex window at the end of each period in which the run may happen.
        PeriodicWorkRequest periodicWorkRequest =
                new PeriodicWorkRequest.Builder(SyncingWorker.class, 15, TimeUnit.MINUTES,
                        5, TimeUnit.MINUTES)
                        .build();
        // KEEP under the unique name "sync" leaves an already scheduled job in place, so repeat
        // calls only refresh the stored token, which each Sync run reads afresh.
        WorkManager.getInstance(this.mReactContext).enqueueUniquePeriodicWork("sync",
                ExistingPeriodicWorkPolicy.KEEP,
                periodicWorkRequest);
        Log.i("ValreRelStatus", "Background job scheduled successfully");
        promise.resolve(true);
    }

    @ReactMethod
    public void getTodaySteps(final Promise promise) {
        // Starts at local midnight today, so only today's span is queried.
        ZonedDateTime startZonedDateTime = LocalDate.now().atStartOfDay().atZone(ZoneId.systemDefault());
        ZonedDateTime endZonedDateTime = LocalDateTime.now().atZone(ZoneId.systemDefault());

        long startTime = startZonedDateTime.toEpochSecond();
        long endTime = endZonedDateTime.toEpochSecond();

        WritableArray steps = _getDailySteps(startTime, endTime, TimeUnit.SECONDS);
        promise.resolve(steps);

    }

    @ReactMethod
    public void isAvailable(final Promise promise) {
        promise.resolve(_isAvailable());
    }

    private boolean _isAvailable() {
        PackageManager pm = this.mReactContext.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // turns into false.
            pm.getPackageInfo(GOOGLE_FIT_PACKAGE, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Flattens each ValreRelActivity into a map of name, distance, duration and start and end
     * times; an empty list gives an empty array.
     */
    private WritableArray _getActivities(long start, long end, TimeUnit unit) {
        List<ValreRelActivity> activities = googleFitManager.getValreRelActivities(start, end, unit);
        WritableArray arr = Arguments.createArray();
        for (ValreRelActivity activity : activities) {
            WritableMap map = Arguments.createMap();
            map.putString("activityName", activity.getActivityName());
            map.putDouble("distance", activity.getDistance());
            map.putDouble("duration", activity.getDuration());
            map.putDouble("startTime", activity.getStartTime().getTime());
            map.putDouble("endTime", activity.getEndTime().getTime());
            arr.pushMap(map);
        }
        return arr;
    }

    @ReactMethod
    private WritableArray _getDailySteps(long start, long end, TimeUnit unit) {
        List<ValreRelDailyStepsRecord> steps = googleFitManager.getDailySteps(start, end, unit);
        WritableArray arr = Arguments.createArray();
        for (ValreRelDailyStepsRecord record : steps) {
            WritableMap map = Arguments.createMap();
            map.putDouble("steps", record.getSteps());
            map.putDouble("date", record.getDate().getTime());
            arr.pushMap(map);
        }
        return arr;
    }
}
