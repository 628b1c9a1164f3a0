// Stand-in for the school's HTTP API (PCoreSchoolProfile.apiUrl + "/api/<name>/"), which can't be had here:
// answers each endpoint the app calls from the JSON files in stubs/schoolapi/data, keyed by the "app" param.
package schoolapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolApiServer {
    static HttpServer server;

    /** Starts the server on 127.0.0.1 (port 0 = a free port) and returns the bound port. */
    public static int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", SchoolApiServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("School API stand-in at http://127.0.0.1:" + port + " (app setting: -Dhgschool.api=http://127.0.0.1:" + port + ")");
    }

    static void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String name = ex.getRequestURI().getPath().replaceAll("^/api/|/$", "");
        JSONObject out;
        try {
            out = answer(name, q.getOrDefault("app", "").replaceAll("\\..*", ""), q);
        } catch (Exception e) {
            out = null;
        }
        byte[] body = (out == null ? "{\"error\":\"unknown app, endpoint or params\"}" : out.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(out == null ? 404 : 200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static JSONObject answer(String name, String app, Map<String, String> q) throws Exception {
        JSONObject out = new JSONObject();
        switch (name) {
            case "schoolinfo_v9": {
                JSONObject info = (JSONObject) data("schoolinfo", app);
                String key = q.get("infokey");
                for (String k : keys(info)) {
                    if (key == null || key.equals(k)) out.put(k, k.equals("weather") ? weather(info.getJSONObject(k)) : info.get(k));
                }
                return out;
            }
            case "channels_v9": {
                JSONObject channels = (JSONObject) data("channels", app);
                for (String k : keys(channels)) channels.getJSONObject(k).remove("code");
                return channels;
            }
            case "channel_validate": {
                JSONObject channels = (JSONObject) data("channels", app);
                String channel = q.get("channel"), code = q.getOrDefault("code", ""), found = null;
                for (String k : keys(channels)) {
                    if ((channel.equals("_SEARCH_") || channel.equals(k)) && !code.isEmpty() && code.equals(channels.getJSONObject(k).optString("code"))) found = k;
                }
                return out.put("validated", found != null ? "yes" : "no").put("channel", found != null ? found : channel);
            }
            case "channelevents": {
                JSONArray events = ((JSONObject) data("channelevents", app)).optJSONArray(q.get("channel"));
                for (int i = 0; events != null && i < events.length(); i++) {
                    JSONArray e = events.getJSONArray(i);
                    out.put(e.getString(0), new JSONArray().put(e.get(0)).put(q.get("channel")).put(e.get(1)).put(e.get(2)).put(e.get(3)).put(e.get(4)).put(e.get(5)).put(e.get(6)));
                }
                return out;
            }
            case "calendarupdates_dist": {
                JSONArray updates = (JSONArray) data("calendarupdates", app);
                int since = Integer.parseInt(q.getOrDefault("since", "0"));
                for (int i = since; i < updates.length(); i++) {
                    JSONArray row = new JSONArray();
                    for (int j = 0; j < 5; j++) row.put(updates.getJSONArray(i).get(j).toString());
                    out.put(pad(i + 1), row);
                }
                return out;
            }
            case "courseinfo": {
                JSONArray courses = (JSONArray) data("courseinfo", app);
                for (int i = 0; i < courses.length(); i++) out.put(String.valueOf(i), courses.get(i));
                return out;
            }
            case "notifications_v9": {
                JSONArray items = (JSONArray) data("notifications", app);
                ArrayList<JSONObject> newestFirst = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) newestFirst.add(items.getJSONObject(i));
                newestFirst.sort((a, b) -> b.optString("sent").compareTo(a.optString("sent")));
                return out.put("notifications", new JSONArray(newestFirst));
            }
            case "tweets2": {
                JSONArray tweets = (JSONArray) data("tweets", app);
                String nowUtc = java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).toString().replace('T', ' ');
                for (int i = 0; i < tweets.length(); i++) {
                    JSONArray t = tweets.getJSONArray(i);
                    if (t.optString(9).isEmpty() || t.getString(9).compareTo(nowUtc) > 0) out.put(pad(i + 1), t);
                }
                return out;
            }
            case "newsfeed": {
                JSONArray news = (JSONArray) data("newsfeed", app);
                String channel = q.getOrDefault("channel", "");
                boolean onlyDistrict = "1".equals(q.get("only_district")), withDistrict = "1".equals(q.get("include_district"));
                int limit = Integer.parseInt(q.getOrDefault("limit", "20"));
                for (int i = news.length() - 1; i >= 0 && out.length() < limit; i--) {
                    JSONObject item = news.getJSONObject(i);
                    boolean district = item.optBoolean("district");
                    boolean keep = channel.isEmpty() ? (district ? withDistrict || onlyDistrict : !onlyDistrict) : channel.equals(item.optString("channel"));
                    if ("1".equals(q.get("nocontent"))) item.remove("content");
                    if (keep) out.put(pad(i + 1), item);
                }
                return out;
            }
            default:
                return null;
        }
    }

    /** The weather object with times filled in from now: currently now, hourly/daily entries from this hour/day on. */
    static JSONObject weather(JSONObject w) throws Exception {
        JSONObject darksky = w.getJSONObject("darksky");
        long now = System.currentTimeMillis() / 1000;
        darksky.getJSONObject("currently").put("time", now);
        for (String block : new String[] {"hourly", "daily"}) {
            long step = block.equals("hourly") ? 3600 : 86400;
            JSONArray d = darksky.getJSONObject(block).getJSONArray("data");
            for (int i = 0; i < d.length(); i++) d.getJSONObject(i).put("time", now - now % step + i * step);
        }
        JSONArray alerts = darksky.optJSONArray("alerts");
        for (int i = 0; alerts != null && i < alerts.length(); i++) alerts.getJSONObject(i).put("time", now);
        return w;
    }

    static Object data(String file, String app) throws Exception {
        File dir = new File(System.getProperty("schoolapi.data", "stubs/schoolapi/data"));
        return new JSONObject(new String(Files.readAllBytes(new File(dir, file + ".json").toPath()), StandardCharsets.UTF_8)).get(app);
    }

    static ArrayList<String> keys(JSONObject o) {
        ArrayList<String> list = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) list.add(it.next());
        return list;
    }

    static String pad(int id) {
        return String.format("%06d", id);
    }
}
