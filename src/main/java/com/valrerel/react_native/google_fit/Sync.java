/*
 * Gathers the last 40 days of Google Fit activities and daily steps, turns them into measurements
 * and posts the ones the server lacks. run reads the stored token, queries GoogleFitManager,
 * fetches the server's existing diary entries, filters, and sends. Each Volley request is awaited
 * through a RequestFuture, so run blocks and its callers run it on an executor or worker thread.
 * Both requests carry the token as a "citoken" cookie, read from the preferences file
 * GoogleFitModule writes.
 */
package com.valrerel.react_native.google_fit;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.stream.Collectors;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sync {
    final Context context;

    public Sync(Context context) {
        this.context = context;
    }

    public List<ValreRelMeasurement> run() {
        String token = getToken();
        Log.i("ValreRelStatus", "Starting sync for user");
        // With no stored token nothing is queried or sent and an empty list is returned.
        if (token.isEmpty()) {
            return new ArrayList<>();
        }

        // Same window as the module: local midnight 40 days back up to now, in epoch seconds.
        ZonedDateTime startZonedDateTime = LocalDate.now().atStartOfDay().atZone(ZoneId.systemDefault()).minusDays(40);
        ZonedDateTime endZonedDateTime = LocalDateTime.now().atZone(ZoneId.systemDefault());

        long startTime = startZonedDateTime.toEpochSecond();
        long endTime = endZonedDateTime.toEpochSecond();
        GoogleFitManager googleFitManager = new GoogleFitManager(context);
        List<ValreRelActivity> activities = googleFitManager.getValreRelActivities(startTime, endTime, TimeUnit.SECONDS);
        List<ValreRelDailyStepsRecord> stepsRecords = googleFitManager.getDailySteps(startTime, endTime, TimeUnit.SECONDS);

        Log.i("ValreRelStatus", "Found " + activities.stream().count() + " Activities");
        Log.i("ValreRelStatus", "Found " + stepsRecords.stream().count() + " steps");

        // Fetched before filtering; if this request fails it throws, so nothing is posted in that
        // pass.
        List<ValreRelMeasurement> serverMeasurements = getMeasurements();
        List<ValreRelMeasurement> activityMeasurements = activitiesToMeasurements(activities);
        List<ValreRelMeasurement> stepMeasurements = stepsToMeasurements(stepsRecords);


        List<ValreRelMeasurement> measurements = new ArrayList<>(activityMeasurements);
        measurements.addAll(stepMeasurements);
        // A measurement is posted only when its value is above zero and no server entry equals it
        // on date, value, activity, source and unit; e.g. 5000 steps on a date where the server
        // holds 5000 is skipped, but if the server holds 4200 a new 5000 entry is sent.
        List<ValreRelMeasurement> newMeasurements = measurements.stream()
                .filter(measurement -> measurement.getValue() > 0 && !serverMeasurements.stream()
                        .anyMatch(existing -> {
                            return existing.getDate().equals(measurement.getDate())
                                    && existing.getValue() == measurement.getValue()
                                    && existing.getActivity().equals(measurement.getActivity())
                                    && existing.getSource().equals(measurement.getSource())
                                    && existing.getUnit().equals(measurement.getUnit());
                        })
                ).collect(Collectors.toList());
        sendMeasurements(newMeasurements);
        // Returns the full combined list, not only the newly posted part.
        return measurements;
    }

    private List<ValreRelMeasurement> getMeasurements() {
        RequestQueue queue = Volley.newRequestQueue(context);
        try {
            // The future serves as both listener and error listener, so get() blocks until the
            // response arrives or throws an ExecutionException wrapping the request error.
            RequestFuture<JSONObject> future = RequestFuture.newFuture();

            String url = "https://www.activity-tracker.example/mobile_api/diary_entries";
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.GET, url, null, future, future) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    String cookie = "citoken=" + getToken();
                    headers.put("Cookie", cookie);
                    return headers;
                }

            };
            queue.add(request);
            // The body must hold a "data" array; otherwise the JSONException reaches the outer
            // catch.
            JSONArray response = future.get().getJSONArray("data");
            List<ValreRelMeasurement> measurements = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                // Entries not from the "google" source are dropped, and entries with a missing
                // field or a date the ValreRelMeasurement constructor cannot parse are skipped one
                // at a time without failing the fetch.
                try {
                    JSONObject measurementJSON = response.getJSONObject(i);
                    JSONObject attributes = measurementJSON.getJSONObject("attributes");
                    String measurementSource = attributes.getString("source");
                    if (!measurementSource.equals("google")) {
                        continue;
                    }
                    JSONObject measurementInfo = attributes.getJSONObject("measurement");
                    String activity = measurementInfo.getString("activity");
                    String rawDate = measurementInfo.getString("date");
                    float value = (float) measurementInfo.getDouble("value");
                    String unit = measurementInfo.getString("units");
                    ValreRelMeasurement measurement =
                            new ValreRelMeasurement(activity, value, measurementSource, unit, rawDate);
                    measurements.add(measurement);
                } catch (JSONException | ParseException ignored) {
                }
            }
            return measurements;

        } catch (JSONException | InterruptedException | ExecutionException e) {
            // Without the existing entries every measurement would be posted again.
            throw new RuntimeException(e);
        } finally {
            // Stopping the queue in finally ends its dispatcher threads on success and failure
            // alike; each request builds its own queue.
            queue.stop();
        }
    }

    private void sendMeasurements(List<ValreRelMeasurement> measurements) {
        // Each measurement becomes a JSON object with the same field names getMeasurements reads
        // back, and the array goes out with provider "google"; a failed put leaves a partly filled
        // object.
        JSONArray arrayBody = new JSONArray(measurements.stream().map(measurement -> {
            JSONObject measurementParams = new JSONObject();
            try {
                measurementParams.put("activity", measurement.getActivity());
                measurementParams.put("date", measurement.getDate());
                measurementParams.put("value", measurement.getValue());
                measurementParams.put("source", measurement.getSource());
                measurementParams.put("units", measurement.getUnit());
            } catch (JSONException ignored) {
            }
            return measurementParams;
        }).collect(Collectors.toList()));
        Map<String, Object> params = new HashMap<>();
        params.put("measurements", arrayBody);
        params.put("provider", "google");
        JSONObject body = new JSONObject(params);

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        RequestQueue queue = Volley.newRequestQueue(context);

        String url = "https://www.activity-tracker.example/mobile_api/post_measurements";
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, url, body, future, future) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                String cookie = "citoken=" + getToken();
                headers.put("Cookie", cookie);
                return headers;
            }

        };
        queue.add(request);

        // Waits for the post to finish; interruption and request errors are swallowed, so run
        // returns normally even if the server rejected the measurements.
        try {
            future.get();
        } catch (InterruptedException | ExecutionException ignored) { }
        queue.stop();
    }

    private String getToken() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.count.it.pref", Context.MODE_PRIVATE);
        // A missing token reads as the empty string, which makes run stop early.
        return sharedPref.getString("@token", "");
    }

    /**
     * Every daily record becomes a "walk" measurement in "steps" on that record's date, with no
     * merging by date.
     */
    private List<ValreRelMeasurement> stepsToMeasurements(List<ValreRelDailyStepsRecord> stepsRecords) {
        List<ValreRelMeasurement> measurements = new ArrayList<>();
        stepsRecords.stream().forEach(stepsRecord -> {
            Date date = stepsRecord.getDate();
            ValreRelMeasurement measurement =
                    new ValreRelMeasurement("walk",
                            stepsRecord.getSteps(),
                            "google",
                            "steps",
                            date);
            measurements.add(measurement);
        });
        return measurements;
    }
    private List<ValreRelMeasurement> activitiesToMeasurements(List<ValreRelActivity> activities) {
        Map<String, String> activityMap = getActivityMap();
        Map<String, String> units = getUnitsMap();
        // Keyed by date and then by server activity, so each date keeps at most one measurement
        // per activity.
        Map<Date, HashMap<String, ValreRelMeasurement>> measurementMap = new HashMap<>();
        activities.stream().forEach(fitActivity -> {
            Date date = fitActivity.getDate();
            String googleActivity = fitActivity.getActivityName();
            // Activities that the activity map lacks (walking, running) are skipped.
            String activity = activityMap.get(googleActivity);
            // Activity names absent from the activity map produce no measurement.
            if (activity == null) {
                return;
            }
            String unit = units.get(activity);
            float value;
            switch (activity) {
                case "bike":
                case "swim":
                    // Distance is cut down, not rounded, to two decimals: 1234.567 becomes
                    // 123456.7, is floored to 123456, then gives 1234.56.
                    value = fitActivity.getDistance() * 100;
                    value = (float) (Math.floor(value) / 100);
                    break;
                case "strength_training":
                case "yoga":
                case "mind":
                    // Dividing the duration by 60000 gives the minutes unit mapped for these
                    // activities; e.g. 1800000 becomes 30.
                    value = fitActivity.getDuration() / 60000;
                    break;
                default:
                    value = 0;
            }
            ValreRelMeasurement measurement =
                    new ValreRelMeasurement(activity,
                            value,
                            "google",
                            unit,
                            date);
            HashMap<String, ValreRelMeasurement> dailyMap = new HashMap<>();
            // When the date already holds this activity, the earlier value is passed to sumValue
            // on the new measurement, which then replaces the earlier one in that day's map.
            if (measurementMap.containsKey(date)) {
                dailyMap = measurementMap.get(date);
                if (dailyMap.containsKey(activity)) {
                    measurement.sumValue(dailyMap.get(activity).getValue());
                }
            }
            dailyMap.put(activity, measurement);
            measurementMap.put(date, dailyMap);
        });
        // Output order follows HashMap iteration, so it is not sorted by date.
        List<ValreRelMeasurement> measurements = new ArrayList<>();
        measurementMap.values()
                .stream()
                .forEach(map -> {
                    map.values()
                            .stream()
                            .forEach(measurement -> {
                                measurements.add(measurement);
                            });
                });

        return measurements;
    }

    /**
     * Maps Google Fit activity names to the server's activity names; several variants fold into
     * one, such as every biking kind and elliptical into "bike".
     */
    private Map<String, String> getActivityMap() {
        Map<String, String> map = new HashMap<>();
        map.put("biking", "bike");
        map.put("biking.road", "bike");
        map.put("biking.mountain", "bike");
        map.put("biking.stationary", "bike");
        map.put("biking.utility", "bike");
        map.put("elliptical", "bike");

        map.put("swimming", "swim");
        map.put("swimming.open_water", "swim");
        map.put("swimming.pool", "swim");

        map.put("yoga", "yoga");
        map.put("meditation", "mind");
        map.put("strength_training", "strength_training");
        map.put("weightlifting", "strength_training");

        return map;
    }

    /**
     * Unit for each server activity; "walk" is used only by steps, which set their unit directly.
     */
    private Map<String, String> getUnitsMap() {
        Map<String, String> map = new HashMap<>();
        map.put("swim", "meters");
        map.put("walk", "steps");
        map.put("bike", "meters");
        map.put("mind", "minutes");
        map.put("yoga", "minutes");
        map.put("strength_training", "minutes");
        return map;
    }
}
