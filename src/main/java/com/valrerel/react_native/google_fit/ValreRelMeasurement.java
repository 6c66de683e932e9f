package com.valrerel.react_native.google_fit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One daily measurement as the server holds it, e.g. 1234.56 meters of "bike" on a date.
 */
public class ValreRelMeasurement {
    private final String activity;
    private float value;
    private final String source;
    private final String unit;
    private final Date date;

    public ValreRelMeasurement(String activity, float value, String source, String unit, Date date) {
        this.activity = activity;
        this.value = value;
        this.source = source;
        this.unit = unit;
        this.date = date;
    }

    /** Parses the date in the form Date.toString gives, as sendMeasurements posts it. */
    public ValreRelMeasurement(String activity, float value, String source, String unit, String rawDate)
            throws ParseException {
        this(activity, value, source, unit,
                new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(rawDate));
    }

    public void sumValue(float value) {
        this.value += value;
    }

    public String getActivity() {
        return activity;
    }

    public float getValue() {
        return value;
    }

    public String getSource() {
        return source;
    }

    public String getUnit() {
        return unit;
    }

    public Date getDate() {
        return date;
    }
}
