/*
 * Turns every param into a URL-encoded query string, opens an HttpURLConnection with 15-second
 * connect and read timeouts, and parses the whole response body as one JSON object. A non-200
 * status, an I/O error or malformed JSON all give null. The connection is disconnected in finally
 * on every path.
 */
package ca.norrivan.hgschoolapp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends one request to the school API with the params as the query string and returns the body as
 * a JSON object, or null on any failure.
 */
class JSONParser {

    public JSONObject makeHttpRequest(String url, String method, HashMap<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // The first pair gets '?' and later ones '&', in HashMap iteration order. For
                // example {a=1, b=x y} becomes ?a=1&b=x+y, since URLEncoder turns a space into
                // '+'.
                query.append(query.length() > 0 ? "&" : "?").append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url + query).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so a newline is put back after each line; JSON
                // parsing treats it as whitespace.
                body.append(line).append("\n");
            }
            reader.close();
            return new JSONObject(body.toString());
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
