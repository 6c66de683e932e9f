// Stand-in for Google Fit's DataType: a type's name and the read scope it needs.
package com.google.android.gms.fitness.data;

public class DataType {
    private static final String ACTIVITY_READ = "https://www.googleapis.com/auth/fitness.activity.read";

    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType(ACTIVITY_READ);
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType(ACTIVITY_READ);
    public static final DataType TYPE_DISTANCE_DELTA =
            new DataType("https://www.googleapis.com/auth/fitness.location.read");

    public final String scope;

    private DataType(String scope) {
        this.scope = scope;
    }
}
