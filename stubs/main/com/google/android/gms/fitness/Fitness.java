// Stand-in for Google Fit's history service (play-services-fitness is not served here). It holds
// the device's recorded data, loaded from JSON, and computes the buckets that a read asks for.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class Fitness {
    static JSONObject recorded = new JSONObject();

    /**
     * {"steps": [{"day", "from", "to", "count"}], "activities": [{"day", "name", "from", "to",
     * "meters"}]}, day counted back from today, times local ("08:00").
     */
    public static void load(String json) throws JSONException {
        recorded = new JSONObject(json);
    }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient(account);
    }
}
