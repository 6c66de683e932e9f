// Stand-in for Google Fit's DataSet: the points of a bucket.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public class DataSet {
    final List<DataPoint> points = new ArrayList<>();

    public List<DataPoint> getDataPoints() {
        return points;
    }
}
