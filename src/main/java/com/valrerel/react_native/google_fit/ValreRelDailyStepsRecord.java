package com.valrerel.react_native.google_fit;

import java.util.Date;

/**
 * The steps of one day; date is the day's local midnight.
 */
public class ValreRelDailyStepsRecord {
    private final int steps;
    private final Date date;

    public ValreRelDailyStepsRecord(int steps, Date date) {
        this.steps = steps;
        this.date = date;
    }

    public int getSteps() {
        return steps;
    }

    public Date getDate() {
        return date;
    }
}
