/*
 * Reads Fit history for the account that signed in with FITNESS_OPTIONS and turns the returned
 * buckets into plain records. These are either per-activity-segment distance entries or per-day
 * step totals. Both public reads build an aggregate DataReadRequest and pass it to read, which
 * waits for the history client's task. Each resulting bucket's data points are then folded with
 * sum. isAuthorized checks the last signed-in account against the same FITNESS_OPTIONS that
 * GoogleFitAuth requests at sign-in.
 */
package com.valrerel.react_native.google_fit;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Reads the signed-in user's Google Fit history. Each read blocks until Fit answers, so it must
 * not run on the main thread; a failed read throws a RuntimeException.
 */
public class GoogleFitManager {
    /**
     * Read access to steps, activity segments and distance; sign-in, isAuthorized and read all use
     * this one set, so a read of a new data type needs its type added here first.
     */
    static final FitnessOptions FITNESS_OPTIONS = FitnessOptions.builder()
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
            .build();

    private final Context context;

    public GoogleFitManager(Context context) {
        this.context = context;
    }

    public boolean isAuthorized() {
        // True only if the last signed-in account has been granted every scope in FITNESS_OPTIONS.
        return GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(context), FITNESS_OPTIONS);
    }

    /** One activity segment a bucket, with the distance recorded in it. */
    public List<ValreRelActivity> getValreRelActivities(long start, long end, TimeUnit unit) {
        // Segments shorter than one minute are left out; each remaining bucket carries the
        // segment's activity name and the aggregated TYPE_DISTANCE_DELTA points.
        DataReadRequest request = new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_DISTANCE_DELTA)
                .bucketByActivitySegment(1, TimeUnit.MINUTES)
                .setTimeRange(start, end, unit)
                .build();
        List<ValreRelActivity> activities = new ArrayList<>();
        for (Bucket bucket : read(request).getBuckets()) {
            // A segment with no distance points sums to 0, as a yoga session does.
            activities.add(new ValreRelActivity(bucket.getActivity(), sum(bucket, Field.FIELD_DISTANCE),
                    new Date(bucket.getStartTime(TimeUnit.MILLISECONDS)),
                    new Date(bucket.getEndTime(TimeUnit.MILLISECONDS))));
        }
        return activities;
    }

    /** One record a day bucket, 0 steps on a day with none. */
    public List<ValreRelDailyStepsRecord> getDailySteps(long start, long end, TimeUnit unit) {
        DataReadRequest request = new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_STEP_COUNT_DELTA)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(start, end, unit)
                .build();
        List<ValreRelDailyStepsRecord> records = new ArrayList<>();
        for (Bucket bucket : read(request).getBuckets()) {
            // The date is the bucket's start and the steps are the sum of all step deltas in it,
            // e.g. records of 1200 and 800 in one day give 2000.
            records.add(new ValreRelDailyStepsRecord((int) sum(bucket, Field.FIELD_STEPS),
                    new Date(bucket.getStartTime(TimeUnit.MILLISECONDS))));
        }
        return records;
    }

    /**
     * Adds the field's value from every point of every data set in the bucket, so an empty bucket
     * gives 0; each point must carry the field, because getValue is asked for it on every point.
     */
    private static float sum(Bucket bucket, Field field) {
        float sum = 0;
        for (DataSet dataSet : bucket.getDataSets()) {
            for (DataPoint point : dataSet.getDataPoints()) {
                sum += point.getValue(field).asFloat();
            }
        }
        return sum;
    }

    private DataReadResponse read(DataReadRequest request) {
        try {
            // Tasks.await blocks the calling thread until the read completes and throws
            // IllegalStateException if called on the main thread.
            return Tasks.await(Fitness.getHistoryClient(context,
                    GoogleSignIn.getAccountForExtension(context, FITNESS_OPTIONS)).readData(request));
        } catch (ExecutionException | InterruptedException e) {
            // Both a failed task and an interrupt are rethrown unchecked, so callers catch a
            // RuntimeException whose cause holds the original error.
            throw new RuntimeException(e);
        }
    }
}
