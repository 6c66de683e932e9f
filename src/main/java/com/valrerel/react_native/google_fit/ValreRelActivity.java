package com.valrerel.react_native.google_fit;

import java.time.ZoneId;
import java.util.Date;

/**
 * One activity segment: its Fit name (e.g. "biking.road"), distance in meters and duration in ms.
 */
public class ValreRelActivity {
    private final String activityName;
    private final float distance;
    private final Date startTime;
    private final Date endTime;

    public ValreRelActivity(String activityName, float distance, Date startTime, Date endTime) {
        this.activityName = activityName;
        this.distance = distance;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getActivityName() {
        return activityName;
    }

    public float getDistance() {
        return distance;
    }

    public long getDuration() {
        return endTime.getTime() - startTime.getTime();
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    /** The local midnight of the day the activity started on. */
    public Date getDate() {
        ZoneId zone = ZoneId.systemDefault();
        return Date.from(startTime.toInstant().atZone(zone).toLocalDate().atStartOfDay(zone).toInstant());
    }
}
