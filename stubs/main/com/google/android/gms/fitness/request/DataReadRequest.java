// Stand-in for Google Fit's DataReadRequest: an aggregate read by day or by activity segment.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public class DataReadRequest {
    public DataType type;
    /** 0 when bucketed by activity segment. */
    public long bucketMillis;
    public long minSegmentMillis;
    public long start;
    public long end;

    public static class Builder {
        private final DataReadRequest request = new DataReadRequest();

        public Builder aggregate(DataType type) {
            request.type = type;
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            request.bucketMillis = unit.toMillis(duration);
            return this;
        }

        public Builder bucketByActivitySegment(int minDuration, TimeUnit unit) {
            request.minSegmentMillis = unit.toMillis(minDuration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            request.start = unit.toMillis(start);
            request.end = unit.toMillis(end);
            return this;
        }

        /**
         * Checks nothing, so a request without a time range or aggregate still builds, unlike the
         * library's builder, which throws.
         */
        public DataReadRequest build() {
            return request;
        }
    }
}
