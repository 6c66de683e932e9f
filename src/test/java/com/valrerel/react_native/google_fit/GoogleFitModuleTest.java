package com.valrerel.react_native.google_fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.volley.NetworkDispatcher;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.valrerel.react_native.google_fit.stubs.HostExample;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class GoogleFitModuleTest {
    /**
     * Day 1 holds 1200 and 800 steps, today holds 300, and days 2 and 3 hold five segments; yoga
     * has no meters.
     */
    private static final String FIT = "{'installed': true, 'steps': ["
            + "{'day': 1, 'from': '08:00', 'count': 1200}, {'day': 1, 'from': '18:00', 'count': 800},"
            + "{'day': 0, 'from': '00:00', 'count': 300}], 'activities': ["
            + "{'day': 2, 'name': 'biking.road', 'from': '17:00', 'to': '18:00', 'meters': 1000.555},"
            + "{'day': 2, 'name': 'biking', 'from': '19:00', 'to': '19:30', 'meters': 234.5},"
            + "{'day': 3, 'name': 'swimming.pool', 'from': '07:00', 'to': '07:40', 'meters': 1500},"
            + "{'day': 3, 'name': 'yoga', 'from': '20:00', 'to': '21:30'},"
            + "{'day': 3, 'name': 'running', 'from': '06:00', 'to': '06:45', 'meters': 7000}]}";

    private HostExample host;

    @Before
    public void start() throws Exception {
        host = new HostExample().start(FIT);
    }

    /**
     * Epoch milliseconds of the local midnight daysAgo days back, as a double because bridge maps
     * return numbers through getDouble.
     */
    private static double midnight(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void packageHandsTheHostTheModule() {
        // The cast fails unless the package's only module is a GoogleFitModule; the name is the
        // key JavaScript looks the module up by.
        assertEquals("ValreRelRNGoogleFit", ((GoogleFitModule) host.module).getName());
    }

    @Test
    public void isAvailableFollowsTheFitApp() throws Exception {
        assertEquals(true, host.call("isAvailable"));
        // Removing the Fit app's package flips isAvailable, so the result follows whether that
        // package is installed.
        shadowOf(host.context.getPackageManager()).deletePackage("com.google.android.apps.fitness");
        assertEquals(false, host.call("isAvailable"));
    }

    @Test
    public void connectSignsInOnlyWhenNeededOrForced() throws Exception {
        assertEquals(false, host.call("isConnected"));
        assertEquals(true, host.call("connect", false));
        assertEquals(true, host.call("isConnected"));
        // Once connected, connect(false) still resolves true with sign-in refused, so no new
        // sign-in starts; connect(true) forces one, whose refusal rejects and leaves isConnected
        // false.
        host.approveSignIn = false;
        assertEquals(true, host.call("connect", false));
        assertThrows(Exception.class, () -> host.call("connect", true));
        assertEquals(false, host.call("isConnected"));
    }

    @Test
    public void readsRejectWithoutSignIn() {
        assertThrows(Exception.class, () -> host.call("getActivities"));
        // Checking the exact class proves that sync rejected through its promise, since an
        // exception thrown out of the module would arrive wrapped in InvocationTargetException.
        assertEquals(Exception.class, assertThrows(Exception.class, () -> host.call("sync", "KEY")).getClass());
    }

    @Test
    public void getActivitiesGivesEachSegment() throws Exception {
        host.call("connect", false);
        ReadableArray activities = (ReadableArray) host.call("getActivities");
        assertEquals(5, activities.size());
        // Index 3 is the fourth fixture segment, the yoga session, as segments come back in
        // fixture order.
        ReadableMap yoga = activities.getMap(3);
        assertEquals("yoga", yoga.getString("activityName"));
        assertEquals(0, yoga.getDouble("distance"), 0);
        // 20:00 to 21:30 is 90 minutes, 5,400,000 ms; 20:00 is 72,000,000 ms after midnight.
        assertEquals(5400000, yoga.getDouble("duration"), 0);
        assertEquals(midnight(3) + 72000000, yoga.getDouble("startTime"), 0);
        assertEquals(yoga.getDouble("startTime") + 5400000, yoga.getDouble("endTime"), 0);
        // Distance travels as a float, so 1000.555 holds only to about 0.001.
        assertEquals(1000.555, activities.getMap(0).getDouble("distance"), 0.001);
    }

    @Test
    public void stepsAreSummedPerDay() throws Exception {
        host.call("connect", false);
        ReadableArray days = (ReadableArray) host.call("getDailySteps");
        // Forty-one day buckets, from 40 days back at index 0 through today at index 40.
        assertEquals(41, days.size());
        assertEquals(midnight(40), days.getMap(0).getDouble("date"), 0);
        assertEquals(0, days.getMap(0).getDouble("steps"), 0);
        assertEquals(midnight(1), days.getMap(39).getDouble("date"), 0);
        // Day 1's records of 1200 and 800 sum to 2000, while day 40, with no records, gives 0.
        assertEquals(2000, days.getMap(39).getDouble("steps"), 0);
        ReadableArray today = (ReadableArray) host.call("getTodaySteps");
        assertEquals(1, today.size());
        // Only the 300 steps recorded today at 00:00.
        assertEquals(300, today.getMap(0).getDouble("steps"), 0);
    }

    @Test
    public void syncPostsWhatTheServerLacks() throws Exception {
        host.call("connect", false);
        // An empty key resolves an empty array and posts nothing.
        assertEquals(0, ((ReadableArray) host.call("sync", "")).size());
        assertFalse(host.server.entries.containsKey(""));
        ReadableArray measurements = (ReadableArray) host.call("sync", "KEY");
        // One measurement per step day (41) plus bike, yoga and swim; the running segment yields
        // none.
        assertEquals(41 + 3, measurements.size());
        JSONArray posted = host.server.entries.get("KEY");
        // Day 2's two biking segments post as one bike entry, yoga is given in minutes, and days
        // with zero steps are not posted.
        assertEquals("[bike 1235.05 meters, yoga 90.0 minutes, swim 1500.0 meters, walk 2000.0 steps, walk 300.0 steps]",
                summary(posted));
        host.call("sync", "KEY");
        // A second sync under the same key adds nothing, since the server already holds those five
        // entries.
        assertEquals(5, host.server.entries.get("KEY").length());
        // No Volley NetworkDispatcher may outlive the sync by more than 5 seconds, so the module's
        // request queue has to stop after posting.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkDispatcher) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void scheduleSyncKeepsOnePeriodicJobThatSyncs() throws Exception {
        host.call("connect", false);
        // The first schedule posts KEY's five entries straight away.
        assertEquals(true, host.call("scheduleSync", "KEY"));
        assertEquals(5, host.server.entries.get("KEY").length());
        host.call("scheduleSync", "OTHER");
        // Rescheduling with OTHER posts nothing yet, but leaves one unique job named sync whose
        // next period posts under OTHER.
        assertFalse(host.server.entries.containsKey("OTHER"));
        List<WorkInfo> jobs = WorkManager.getInstance(host.context).getWorkInfosForUniqueWork("sync").get();
        assertEquals(1, jobs.size());
        // Marks the period as elapsed, so the job runs on the synchronous test executor before the
        // next line.
        WorkManagerTestInitHelper.getTestDriver(host.context).setPeriodDelayMet(jobs.get(0).getId());
        assertEquals(5, host.server.entries.get("OTHER").length());
    }

    /**
     * Renders each posted entry's attributes.measurement as activity, value cast to float, and
     * units, e.g. "walk 2000.0 steps".
     */
    private static String summary(JSONArray entries) throws Exception {
        StringBuilder summary = new StringBuilder();
        for (int i = 0; i < entries.length(); i++) {
            org.json.JSONObject m = entries.getJSONObject(i).getJSONObject("attributes").getJSONObject("measurement");
            summary.append(i == 0 ? "[" : ", ").append(m.getString("activity")).append(' ')
                    .append((float) m.getDouble("value")).append(' ').append(m.getString("units"));
        }
        return summary.append(']').toString();
    }
}
