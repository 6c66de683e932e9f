// Stand-in for Google Fit's DataPoint: one recorded value.
package com.google.android.gms.fitness.data;

/**
 * Holds a value for a single field only, whereas a real Fit data point carries every field of its
 * data type.
 */
public class DataPoint {
    private final Field field;
    private final Value value;

    DataPoint(Field field, float value) {
        this.field = field;
        this.value = new Value(value);
    }

    public Value getValue(Field field) {
        if (field != this.field) {
            throw new IllegalArgumentException("No such field");
        }
        return value;
    }
}
