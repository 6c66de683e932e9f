// Stand-in for the network route to the activity-tracker server: Volley's connections to its host
// go to the TrackerServer stand-in on this machine.
package com.valrerel.react_native.google_fit.stubs;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HurlStack.class)
public class ShadowHurlStack {
    static int port;

    @Implementation
    protected HttpURLConnection createConnection(URL url) throws IOException {
        if (url.getHost().equals("www.activity-tracker.example")) {
            url = new URL("http", "127.0.0.1", port, url.getFile());
        }
        return (HttpURLConnection) url.openConnection();
    }
}
