// Stand-in for the activity-tracker web server: keeps the posted measurements per citoken cookie
// and lists them back as diary entries.
package com.valrerel.react_native.google_fit.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerServer {
    /** The diary entries of each token. */
    public final Map<String, JSONArray> entries = new ConcurrentHashMap<>();

    public TrackerServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        route(server, "/mobile_api/diary_entries", exchange -> new JSONObject().put("data", entries(exchange)));
        route(server, "/mobile_api/post_measurements", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONArray posted = new JSONObject(body).getJSONArray("measurements");
            for (int i = 0; i < posted.length(); i++) {
                JSONObject measurement = posted.getJSONObject(i);
                entries(exchange).put(new JSONObject().put("attributes", new JSONObject()
                        .put("source", measurement.getString("source")).put("measurement", measurement)));
            }
            return new JSONObject().put("saved", posted.length());
        });
        server.start();
        ShadowHurlStack.port = server.getAddress().getPort();
    }

    private JSONArray entries(HttpExchange exchange) {
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        return entries.computeIfAbsent(cookie.replaceFirst("^citoken=", ""), token -> new JSONArray());
    }

    private interface Handler {
        JSONObject answer(HttpExchange exchange) throws IOException, JSONException;
    }

    private static void route(HttpServer server, String path, Handler handler) {
        server.createContext(path, exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] body = handler.answer(exchange).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }
}
