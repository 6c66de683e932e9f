// Stand-in for Google Fit's Bucket: a time range (a day, or an activity segment) and its data.
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Bucket {
    private final long start;
    private final long end;
    private final String activity;
    private final DataSet dataSet = new DataSet();

    public Bucket(long start, long end, String activity) {
        this.start = start;
        this.end = end;
        this.activity = activity;
    }

    /**
     * Points can be added only in this stub; the library's Bucket exposes no such method.
     */
    public void add(Field field, float value) {
        dataSet.points.add(new DataPoint(field, value));
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(start, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(end, TimeUnit.MILLISECONDS);
    }

    public String getActivity() {
        return activity;
    }

    public List<DataSet> getDataSets() {
        return Collections.singletonList(dataSet);
    }
}
