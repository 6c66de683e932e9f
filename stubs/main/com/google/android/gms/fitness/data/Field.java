// Stand-in for Google Fit's Field: the keys of a data point's values.
package com.google.android.gms.fitness.data;

public class Field {
    public static final Field FIELD_STEPS = new Field();
    public static final Field FIELD_DISTANCE = new Field();
}
