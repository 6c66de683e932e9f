/*
 * Runs one Sync pass as WorkManager background work, which scheduleSync sets up to repeat under
 * the name "sync".
 */
package com.valrerel.react_native.google_fit;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SyncingWorker extends Worker  {
    public SyncingWorker(Context context, WorkerParameters params)  {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Log.i("ValreRelStatus-Worker", "Starting sync worker");
        try {
            Sync sync = new Sync(getApplicationContext());
            sync.run();
            Log.i("ValreRelStatus-Worker", "Worker finished successfully");
            return Result.success(new Data.Builder().build());
        } catch (Exception e) {
            Log.e("ValreRelStatus-Worker", "Encountered worker error");
            Log.e("ValreRelStatus-Worker", String.valueOf(e.getMessage()));
            // The exception is rethrown after logging rather than turned into a failure result, so
            // WorkManager sees the worker throw.
            throw e;
        }
    }
}
