// Stand-in for Google Fit's HistoryClient: aggregates the recorded data of Fitness.load.
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryClient {
    private final GoogleSignInAccount account;

    HistoryClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        if (!account.getGrantedScopes().contains(new Scope(request.type.scope))) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        try {
            List<Bucket> buckets = new ArrayList<>();
            // The branch depends only on whether the request was bucketed by time, and the type
            // serves only the scope check. Segment buckets therefore always carry distance and day
            // buckets steps, whereas the library reads the requested type.
            if (request.bucketMillis == 0) {
                JSONArray segments = Fitness.recorded.optJSONArray("activities");
                for (int i = 0; segments != null && i < segments.length(); i++) {
                    JSONObject segment = segments.getJSONObject(i);
                    long from = time(segment, "from");
                    long to = time(segment, "to");
                    if (from >= request.start && from < request.end && to - from >= request.minSegmentMillis) {
                        Bucket bucket = new Bucket(from, to, segment.getString("name"));
                        bucket.add(Field.FIELD_DISTANCE, (float) segment.optDouble("meters", 0));
                        buckets.add(bucket);
                    }
                }
                return Tasks.forResult(new DataReadResponse(buckets));
            }
            JSONArray records = Fitness.recorded.optJSONArray("steps");
            for (long from = request.start; from < request.end; from += request.bucketMillis) {
                Bucket bucket = new Bucket(from, Math.min(from + request.bucketMillis, request.end), null);
                for (int i = 0; records != null && i < records.length(); i++) {
                    long at = time(records.getJSONObject(i), "from");
                    if (at >= from && at < bucket.getEndTime(TimeUnit.MILLISECONDS)) {
                        bucket.add(Field.FIELD_STEPS, records.getJSONObject(i).getInt("count"));
                    }
                }
                buckets.add(bucket);
            }
            return Tasks.forResult(new DataReadResponse(buckets));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    private static long time(JSONObject record, String key) throws JSONException {
        return LocalDate.now().minusDays(record.getInt("day")).atTime(LocalTime.parse(record.getString(key)))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
