// Stand-in for Google Fit's Value: one number of a data point.
package com.google.android.gms.fitness.data;

public class Value {
    private final float value;

    Value(float value) {
        this.value = value;
    }

    public float asFloat() {
        return value;
    }
}
