/*
 * Fetches a school's weather report from the school info API on a background thread, turns it into
 * a self-contained HTML page and loads that page into a WebView. doInBackground requests the
 * "weather" info key, pulls the current conditions, hourly and daily forecasts and alerts out of
 * the nested Dark Sky response, and appends markup to the html field. formatDarkSkyData renders
 * each forecast block and linkTarget filters alert links. onPostExecute then prefixes a dark or
 * light page body and loads the result. doInBackground returns null, so the html field is what
 * carries the page from the background phase to the UI phase.
 */
package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//This asynctask downloads the weather info and shows it as a page in the web view
class LoadWeather extends AsyncTask<String, String, String> {

    // Creating JSON Parser object
    JSONParser jParser = new JSONParser();

    Context context;
    /**
     * Target of the finished page; when it is null, onPostExecute skips loading and the built page
     * is discarded.
     */
    WebView webView;
    /**
     * Used only to post the page load through runOnUiThread.
     */
    Activity theActivity;
    /**
     * Page markup written by doInBackground and read by onPostExecute; AsyncTask runs the second
     * after the first has finished, so the UI thread sees the completed string.
     */
    String html;

    /**
     * The WebView may be null, but the activity is called without a check whenever the view is
     * present.
     */
    public LoadWeather(Context c, WebView v, Activity a) {
        context = c;
        webView = v;
        theActivity = a;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    //Executes the weather download
    @Override
    protected String doInBackground(String... args) {

        // Reset on every run so a failed or empty response leaves an empty page rather than the
        // previous one.
        html = "";

        //Call the school info api with the school key
        HashMap<String, String> params = new HashMap<>();
        // The current school profile's key identifies the school to the API, and "infokey" selects
        // which info block the server returns.
        params.put("app", MySchoolDay.app.currentSchoolProfile.schoolKey);
        params.put("infokey", "weather");

        // getting JSON string from URL
        JSONObject json = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/schoolinfo_v9/", "GET", params);
        // A null response skips the whole build, leaving html empty, so only the page body prefix
        // is shown.
        if (json != null) {
            try {
                Log.d("All Updates: ", json.toString());

                //Checks if the response has weather info in it
                if (json.has("weather")) {

                    // The weather value is read with getString and parsed again as a separate
                    // object, and the darksky value below is handled the same way.
                    JSONObject weather = new JSONObject(json.getString("weather"));

                    // Without a "darksky" section nothing is appended and the page stays empty.
                    if (weather.has("darksky")) {

                        JSONObject darksky = new JSONObject(weather.getString("darksky"));
                        //get currently if available
                        JSONObject currently = new JSONObject();
                        // Each optional section defaults to an empty object or array, so the
                        // length checks further down skip the daily, hourly and alert parts when
                        // they are absent. A missing "currently" is different: the getLong("time")
                        // call that follows throws, the exception is logged, and html stays empty.
                        if (darksky.has("currently")) {
                            currently = darksky.getJSONObject("currently");
                        }

                        JSONObject hourly = new JSONObject();
                        if (darksky.has("hourly")) {
                            hourly = darksky.getJSONObject("hourly");
                        }
                        JSONObject daily = new JSONObject();
                        if (darksky.has("daily")) {
                            daily = darksky.getJSONObject("daily");
                        }

                        JSONArray alerts = new JSONArray();
                        if (darksky.has("alerts")) {
                            alerts = darksky.getJSONArray("alerts");
                        }

                        // Dark mode picks the "darktheme/" icon folder. For example, icon "rain"
                        // becomes darktheme/w_rain.svg in dark mode and w_rain.svg otherwise.
                        String weatherPath = (AppSettings.sharedSettings().isDarkModeOn()) ? "darktheme/" : "";

                        //Compile a weather page
                        Date cNow = new Date(currently.getLong("time") * 1000);
                        // getInt truncates a decimal toward zero, so a temperature of 21.8 shows
                        // as 21 and -3.6 shows as -3; the values are not rounded.
                        int nTemp = currently.getInt("temperature");
                        int nTempFL = currently.getInt("apparentTemperature");
                        // The API time is in seconds and Date wants milliseconds, hence the
                        // multiplication by 1000. The format uses the device's default locale and
                        // time zone.
                        html = "<span style='font-size: 0.7em;'><em>" + new SimpleDateFormat("EEEE, MMM d, yyyy h:mm a z").format(cNow) + "</em></span><br />";
                        // The icon name is HTML-encoded because it is placed inside a
                        // single-quoted src attribute.
                        html += "<div style='width: 120px; float: left;'><img src='https://media.weatherhost.example/weathericons/" + weatherPath + "w_" + TextUtils.htmlEncode(currently.getString("icon")) + ".svg' style='width: 100%;' /></div>";
                        html += "<div style='font-size: 3.0em; margin-bottom: 10px;margin-top: 20px;'>" + String.valueOf(nTemp) +
                                "&deg;<div style='font-size: 0.5em; display: inline-block; vertical-align: middle; padding-left: 10px; padding-bottom: 10px;'><strong>" +
                                TextUtils.htmlEncode(currently.getString("summary")) + "</strong></div></div>";
                        html += "<div style='display: inline-block;font-size: 1.5em;'>Feels like <strong>" + String.valueOf(nTempFL) + "</strong></div>";
                        // This block is closed at the "</div>" after the table. clear: left drops
                        // it below the floated icon on the left.
                        html += "<div style='clear: left; text-align: center;margin-top: 5px;'>";

                        //Add precipation, winds and such information
                        if (currently.getDouble("precipProbability") > 0) {
                            // precipProbability is a fraction from 0 to 1, scaled to a whole
                            // percent, so 0.35 prints as "Chance of Precipitation 35%".
                            html += "<strong>Chance of Precipitation " + String.format("%.0f", currently.getDouble("precipProbability") * 100) + "%</strong><br />";
                        }
                        // The test truncates with getInt while the printed value rounds with
                        // getDouble, so a speed of 0.6 hides the wind line entirely, while 12.4
                        // prints as "12 km/h".
                        if (currently.getInt("windSpeed") > 0) {
                            // Both versions of this suffix close the span opened in the wind line,
                            // so the markup is balanced with or without gusts.
                            String gusts = "</span><br />";
                            if (currently.has("windGust")) {
                                if (currently.getDouble("windGust") > 0) {
                                    // The gust line appears only when "windGust" is present and
                                    // above zero; 27.6 shows as "gusts up to 28 km/h".
                                    gusts = ", with <strong>gusts up to " + String.format("%.0f", currently.getDouble("windGust")) + "&nbsp;km/h</strong></span><br />";
                                }
                            }
                            html += "<span>Winds <strong>" + String.format("%.0f", currently.getDouble("windSpeed")) + "&nbsp;km/h</strong> " + gusts;
                        }

                        // Each of the four detail strings stays empty when its field is missing,
                        // leaving a blank table cell instead of dropping the row.
                        String uvi = "";
                        if (currently.has("uvIndex")) {
                            uvi = "<span>UV Index " + String.valueOf(currently.getInt("uvIndex")) + "</span>";
                        }
                        String clouds = "";
                        if (currently.has("cloudCover")) {
                            clouds = "<span>Cloud cover " + String.format("%.0f", currently.getDouble("cloudCover") * 100) + "&nbsp;%</span>";
                        }
                        String humidity = "";
                        if (currently.has("humidity")) {
                            humidity = "<span>Relative humidity " + String.format("%.0f", currently.getDouble("humidity") * 100) + "&nbsp;%</span>";
                        }
                        String visibility = "";
                        if (currently.has("visibility")) {
                            visibility = "<span>Visibility " + String.format("%.0f", currently.getDouble("visibility")) + "&nbsp;km</span>";
                        }
                        // The details form a two-by-two grid: cloud cover and visibility on the
                        // first row, humidity and UV index on the second. Cloud cover and humidity
                        // are fractions scaled to percent, as with precipitation.
                        html += "<table style='width: 100%; text-align: center; font-size: 0.8em;'><tr><td>" + clouds + "</td><td>" + visibility + "</tr>";
                        html += "<tr><td>" + humidity + "</td><td>" + uvi + "</td></tr></table>";
                        html += "</div>";

                        // Stylesheet for the 7-Day/48-hour switch. The radio inputs are moved off
                        // screen, the labels split the width evenly for one to four labels, and
                        // the checked label's highlight slides to left = index / count. With two
                        // labels and the second checked, the highlight sits at left 50%. The
                        // selected label's text is black in dark mode and white otherwise, so it
                        // reads against the highlight.
                        html += "<style>.segmented-control {  position: relative;  display: inline-block;  border: 2px solid currentColor;  font-style: normal;  font-weight: normal;  text-decoration: none;  overflow: hidden;  margin: .8em auto;  border-radius: 2em;  box-sizing: border-box;   user-select: none;  transition-duration: 0.17s;  transition-timing-function: cubic-bezier(0.445, 0.05, 0.55, 0.95);  -webkit-tap-highlight-color: transparent;}.segmented-control > input {  position: absolute;  left: -10000px;  opacity: 0;}.segmented-control > input[type='checkbox'] ~ label {  transition-duration: 0;}.segmented-control > input[type='checkbox'] ~ label:before {  opacity: 0;}.segmented-control > input:disabled:nth-child(1) ~ label:nth-of-type(1) {  opacity: 0.3;  cursor: not-allowed;}.segmented-control > input:nth-child(1):checked ~ label:nth-of-type(1):after, .segmented-control > input:nth-child(1):checked ~ label:nth-of-type(1):before {  opacity: 1;}.segmented-control > input:nth-child(1):checked ~ label:first-of-type:nth-last-of-type(1):after, .segmented-control > input:nth-child(1):checked ~ label:first-of-type:nth-last-of-type(1):before, .segmented-control > input:nth-child(1):checked ~ label:first-of-type:nth-last-of-type(1) ~ label:after, .segmented-control > input:nth-child(1):checked ~ label:first-of-type:nth-last-of-type(1) ~ label:before {  left: 0%;}.segmented-control > input:nth-child(1):checked ~ label:first-of-type:nth-last-of-type(2):after, .segmented-control > input:nth-child(1):checked ~ label:first-of-type:nth-last-of-type(2):before, .segmented-control > input:nth-child(1):checked ~ label:first-of-type:nth-last-of-type(2) ~ label:after, .segmented-control > input:nth-child(1):checked ~ label:first-of-type:nth-last-of-type(2) ~ label:before {  left: 0%;}.segmented-control > input:nth-child(1):checked ~ label:first-of-type:nth-last-of-type(3):after, .segmented-control > input:nth-child(1):checked ~ label:first-of-type:nth-last-of-type(3):before, .segmented-control > input:nth-child(1):checked ~ label:first-of-type:nth-last-of-type(3) ~ label:after, .segmented-control > input:nth-child(1):checked ~ label:first-of-type:nth-last-of-type(3) ~ label:before {  left: 0%;}.segmented-control > input:nth-child(1):checked ~ label:first-of-type:nth-last-of-type(4):after, .segmented-control > input:nth-child(1):checked ~ label:first-of-type:nth-last-of-type(4):before, .segmented-control > input:nth-child(1):checked ~ label:first-of-type:nth-last-of-type(4) ~ label:after, .segmented-control > input:nth-child(1):checked ~ label:first-of-type:nth-last-of-type(4) ~ label:before {  left: 0%;}.segmented-control > input:disabled:nth-child(2) ~ label:nth-of-type(2) {  opacity: 0.3;  cursor: not-allowed;}.segmented-control > input:nth-child(2):checked ~ label:nth-of-type(2):after, .segmented-control > input:nth-child(2):checked ~ label:nth-of-type(2):before {  opacity: 1;}.segmented-control > input:nth-child(2):checked ~ label:first-of-type:nth-last-of-type(2):after, .segmented-control > input:nth-child(2):checked ~ label:first-of-type:nth-last-of-type(2):before, .segmented-control > input:nth-child(2):checked ~ label:first-of-type:nth-last-of-type(2) ~ label:after, .segmented-control > input:nth-child(2):checked ~ label:first-of-type:nth-last-of-type(2) ~ label:before {  left: 50%;}.segmented-control > input:nth-child(2):checked ~ label:first-of-type:nth-last-of-type(3):after, .segmented-control > input:nth-child(2):checked ~ label:first-of-type:nth-last-of-type(3):before, .segmented-control > input:nth-child(2):checked ~ label:first-of-type:nth-last-of-type(3) ~ label:after, .segmented-control > input:nth-child(2):checked ~ label:first-of-type:nth-last-of-type(3) ~ label:before {  left: 33.33333%;}.segmented-control > input:nth-child(2):checked ~ label:first-of-type:nth-last-of-type(4):after, .segmented-control > input:nth-child(2):checked ~ label:first-of-type:nth-last-of-type(4):before, .segmented-control > input:nth-child(2):checked ~ label:first-of-type:nth-last-of-type(4) ~ label:after, .segmented-control > input:nth-child(2):checked ~ label:first-of-type:nth-last-of-type(4) ~ label:before {  left: 25%;}.segmented-control > input:disabled:nth-child(3) ~ label:nth-of-type(3) {  opacity: 0.3;  cursor: not-allowed;}.segmented-control > input:nth-child(3):checked ~ label:nth-of-type(3):after, .segmented-control > input:nth-child(3):checked ~ label:nth-of-type(3):before {  opacity: 1;}.segmented-control > input:nth-child(3):checked ~ label:first-of-type:nth-last-of-type(3):after, .segmented-control > input:nth-child(3):checked ~ label:first-of-type:nth-last-of-type(3):before, .segmented-control > input:nth-child(3):checked ~ label:first-of-type:nth-last-of-type(3) ~ label:after, .segmented-control > input:nth-child(3):checked ~ label:first-of-type:nth-last-of-type(3) ~ label:before {  left: 66.66667%;}.segmented-control > input:nth-child(3):checked ~ label:first-of-type:nth-last-of-type(4):after, .segmented-control > input:nth-child(3):checked ~ label:first-of-type:nth-last-of-type(4):before, .segmented-control > input:nth-child(3):checked ~ label:first-of-type:nth-last-of-type(4) ~ label:after, .segmented-control > input:nth-child(3):checked ~ label:first-of-type:nth-last-of-type(4) ~ label:before {  left: 50%;}.segmented-control > input:disabled:nth-child(4) ~ label:nth-of-type(4) {  opacity: 0.3;  cursor: not-allowed;}.segmented-control > input:nth-child(4):checked ~ label:nth-of-type(4):after, .segmented-control > input:nth-child(4):checked ~ label:nth-of-type(4):before {  opacity: 1;}.segmented-control > input:nth-child(4):checked ~ label:first-of-type:nth-last-of-type(4):after, .segmented-control > input:nth-child(4):checked ~ label:first-of-type:nth-last-of-type(4):before, .segmented-control > input:nth-child(4):checked ~ label:first-of-type:nth-last-of-type(4) ~ label:after, .segmented-control > input:nth-child(4):checked ~ label:first-of-type:nth-last-of-type(4) ~ label:before {  left: 75%;}.segmented-control > label {  display: inline-block;  padding: 0 .71em;  cursor: pointer;  float: left;  line-height: 2.5em;  font-style: inherit;  font-weight: inherit;  text-decoration: inherit;  transition-property: none;  transition-duration: inherit;  transition-timing-function: inherit;}.segmented-control > label:before, .segmented-control > label:after {  position: absolute;  left: 0;  top: 0;  width: 100%;  height: 100%;  pointer-events: none;}.segmented-control > label:after {  color: " + (AppSettings.sharedSettings().isDarkModeOn() ? "black" : "white") + ";  content: attr(data-value);  text-align: center;  padding: inherit;  z-index: 10;  font-style: inherit;  text-decoration: inherit;  font-weight: inherit;  opacity: 0;  transition-property: opacity, left;  transition-duration: inherit;  transition-timing-function: inherit;}.segmented-control > label:after, .segmented-control > label {  text-align: center;  text-overflow: ellipsis;  white-space: nowrap;  overflow: hidden;  box-sizing: border-box;}.segmented-control > label:before {  content: '';  color: inherit;  background: currentColor;  transition-property: left;  transition-duration: inherit;  transition-timing-function: inherit;}.segmented-control > label:first-of-type:nth-last-of-type(1), .segmented-control > label:first-of-type:nth-last-of-type(1):after, .segmented-control > label:first-of-type:nth-last-of-type(1):before, .segmented-control > label:first-of-type:nth-last-of-type(1) ~ label, .segmented-control > label:first-of-type:nth-last-of-type(1) ~ label:after, .segmented-control > label:first-of-type:nth-last-of-type(1) ~ label:before {  width: 100%;}.segmented-control > label:first-of-type:nth-last-of-type(2), .segmented-control > label:first-of-type:nth-last-of-type(2):after, .segmented-control > label:first-of-type:nth-last-of-type(2):before, .segmented-control > label:first-of-type:nth-last-of-type(2) ~ label, .segmented-control > label:first-of-type:nth-last-of-type(2) ~ label:after, .segmented-control > label:first-of-type:nth-last-of-type(2) ~ label:before {  width: 50%;}.segmented-control > label:first-of-type:nth-last-of-type(3), .segmented-control > label:first-of-type:nth-last-of-type(3):after, .segmented-control > label:first-of-type:nth-last-of-type(3):before, .segmented-control > label:first-of-type:nth-last-of-type(3) ~ label, .segmented-control > label:first-of-type:nth-last-of-type(3) ~ label:after, .segmented-control > label:first-of-type:nth-last-of-type(3) ~ label:before {  width: 33.33333%;}.segmented-control > label:first-of-type:nth-last-of-type(4), .segmented-control > label:first-of-type:nth-last-of-type(4):after, .segmented-control > label:first-of-type:nth-last-of-type(4):before, .segmented-control > label:first-of-type:nth-last-of-type(4) ~ label, .segmented-control > label:first-of-type:nth-last-of-type(4) ~ label:after, .segmented-control > label:first-of-type:nth-last-of-type(4) ~ label:before {  width: 25%;}.segmented-control.italic, .segmented-control .italic {  font-style: italic;}.segmented-control.bold, .segmented-control .bold {  font-weight: bold;}.segmented-control.underline, .segmented-control .underline {  text-decoration: underline;}.segmented-control.line-through, .segmented-control .line-through {  text-decoration: line-through;}</style>";
                        // Classes used by the blocks that formatDarkSkyData produces: a
                        // weatherblock per entry, icons floated left, and details indented to
                        // clear the icon.
                        html += "<style>.weatherblock { border-bottom: 1px solid #888; clear: both; width: 100%; margin-bottom: 10px;padding-bottom: 10px; text-align: left; }.weatherdetails { clear: both; font-size: 0.8em; margin-top: 8px; line-height: 1.2em; padding-left: 90px;} .weathericon_med {width: 80px; float: left; margin-right: 8px;}.weathericon {width: 60px; float: left; margin-right: 8px;}</style>";

                        // The border and the sliding highlight both use currentColor, so the color
                        // in the style attribute sets the whole control.
                        if (AppSettings.sharedSettings().isDarkModeOn()) {
                            html += " <div class='segmented-control' style='width: 100%; color: #2885C7'>";
                        } else {
                            html += " <div class='segmented-control' style='width: 100%; color: #2885C7'>";
                        }
                        // The radios must come first, as siblings ahead of the labels, because the
                        // stylesheet matches them by nth-child and reaches the labels through the
                        // ~ selector. 7-day starts checked, matching the daily container's initial
                        // display: block.
                        html += "<input type='radio' name='forecastswitcher' id='f7day' checked><input type='radio' name='forecastswitcher' id='f48hour'>";
                        // Each label's onclick toggles the "daily" and "hourly" containers by id,
                        // so those ids must stay as they are written below.
                        html += "<label for='f7day' data-value='7-Day' onclick='document.getElementById(\"daily\").style.display=\"block\";document.getElementById(\"hourly\").style.display=\"none\";'>7-Day</label>";
                        html += "<label for='f48hour' data-value='48-hour' onclick='document.getElementById(\"daily\").style.display=\"none\";document.getElementById(\"hourly\").style.display=\"block\";'>48-hour</label>";
                        html += "</div>";
                        html += "<div id='daily' style='display: block;'>";
                        // An empty daily object has length 0, so the container is left empty
                        // instead of calling the formatter.
                        if (daily.length() > 0) {
                            html += formatDarkSkyData(daily, false, true);
                        }

                        html += "</div>";
                        html += "<div id='hourly' style='display: none;'>";

                        if (hourly.length() > 0) {
                            // Hourly entries are rendered with clock times in their headings and
                            // without the "Today" label.
                            html += formatDarkSkyData(hourly, true, false);
                        }

                        html += "</div>";

                        // Each alert becomes a red box holding its encoded title, its issue time
                        // (seconds converted to milliseconds, as above), its encoded description
                        // and a link.
                        if (alerts.length() > 0) {
                            for (int i = 0; i < alerts.length(); i++) {
                                JSONObject alert = alerts.getJSONObject(i);
                                // The href goes through linkTarget, which keeps only http or https
                                // addresses, while the visible link text is the raw uri with HTML
                                // encoding.
                                html += "<div style='background-color: rgba(255,0,0,0.3); border-radius: 4px; border: 1px #ff0000 solid; margin-top: 10px;'><div style='width: 100%%; background-color: rgba(255,0,0,0.5); text-align: center;'>" + TextUtils.htmlEncode(alert.getString("title")) +
                                        "</div><div style='font-size: 0.7em; font-weight: 600; text-align: center;'>" + new SimpleDateFormat("EEEE, MMM d, yyyy h:mm a z").format(alert.getLong("time") * 1000) +
                                        "</div><br /><div style='padding: 4px; font-size: 0.8em;'>" + TextUtils.htmlEncode(alert.getString("description")) + "</div><a href='" + linkTarget(alert.getString("uri")) + "' style='font-size: 0.6em;'>" +
                                        TextUtils.htmlEncode(alert.getString("uri")) + "</a><br /></div>";
                            }
                        }

                        // The Dark Sky attribution badge follows the same dark-mode switch,
                        // picking the image made for a dark or a light background.
                        html += "<div style='text-align: center;'><a href='https://darksky.net/poweredby/' alt='Powered by Dark Sky'><img src='" + ((AppSettings.sharedSettings().isDarkModeOn()) ? "https://darksky.net/dev/img/attribution/poweredby-oneline-darkbackground.png" : "https://darksky.net/dev/img/attribution/poweredby-oneline.png") + "' style='width: 200px;' /></a></div>";

                        html += "<br /><span style='font-size: 0.5em;'>Weather icons based on design by Ashley Jager, &copy; 2016, used under <a href='https://github.com/manifestinteractive/weather-underground-icons/blob/master/LICENSE'>MIT license</a></span><br /><br /><br /><br /><br />";
                    }
                }

            } catch (JSONException je) {
                // Any exception stops the build; what html holds at that point is still loaded by
                // onPostExecute.
                Log.e("LoadWeather", "JSON exception " + je.toString());
            } catch (Exception ex) {
                Log.e("LoadWeather", "Unknown exception " + ex.toString());
            }
        }
        // The result is not used; the page travels in the html field instead.
        return null;
    }

    @Override
    //Shows the compiled weather page in the web view
    protected void onPostExecute(String result) {
        // onPostExecute already runs on the UI thread, so runOnUiThread executes the Runnable
        // immediately rather than queueing it.
        if (webView != null) {
            theActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The page body prefix from the school profile is chosen by dark mode and
                    // placed before the built markup. There is no base URL, so the icons and
                    // images load only through their absolute addresses.
                    webView.loadDataWithBaseURL(null, (AppSettings.sharedSettings().isDarkModeOn()) ? PCoreSchoolProfile.htmlBody() + html : PCoreSchoolProfile.htmlBodyLight() + html, "text/html", "utf-8", null);
                }
            });
        }
    }

    /**
     * Renders one forecast section: an optional header with icon and summary, a separator, then
     * one block per entry in its "data" array. time adds the clock to each heading, and isDaily
     * labels the first entry "Today". On a JSONException the markup built up to that point is
     * returned, so a section with no "data" array yields only the header and separator.
     */
    String formatDarkSkyData(JSONObject data, boolean time, boolean isDaily) {
        // Same icon-folder switch as in doInBackground, read again for each section.
        String weatherPath = (AppSettings.sharedSettings().isDarkModeOn()) ? "darktheme/" : "";
        // Opening used when the section has no icon; the next branch replaces it with the same div
        // plus the icon.
        String output = "<div class='weatherblock' style='border-bottom: 0px solid #888; margin-bottom: 0px;'>";
        try {

            if (data.has("icon")) {
                output = "<div class='weatherblock' style='border-bottom: 0px solid #888; margin-bottom: 0px;'><div class='weathericon' style='height:4em;'><img src='https://media.weatherhost.example/weathericons/" + weatherPath + "w_" + TextUtils.htmlEncode(data.getString("icon")) + ".svg' style='width: 100%;' /></div>";
            }

            if (data.has("summary")) {
                output += "<strong><span style='font-size: 1.2em;'>Summary</span></strong><br />" + TextUtils.htmlEncode(data.getString("summary"));
            }
            // Closes the header block and adds a large centered ellipsis character as a separator
            // before the entries.
            output += "</div><div style='font-weight: 900; width: 100%; font-size: 3em; text-align: center;margin-bottom: 10px; clear: both;'>\u22ef</div>";
            JSONArray arrData = data.getJSONArray("data");
            // Cleared after the first entry, so only index 0 can be labeled "Today", and only when
            // that entry has a summary.
            boolean firstRun = true;
            for (int i = 0; i < arrData.length(); i++) {
                JSONObject arrItem = arrData.getJSONObject(i);
                // Each entry is its own weatherblock, closed together with its details div at the
                // end of the loop.
                output = output + "<div class= 'weatherblock' style=''>";

                Date itemTime = new Date(arrItem.getLong("time") * 1000);
                // 999 marks an absent value, and the < 999 checks below hide it. An entry with
                // only temperatureMax 18 and temperatureMin 9 prints "High 18°C, Low 9°C" and no
                // current temperature. A real reading of 999 or more would also be hidden.
                int temp = (arrItem.has("temperature") ? arrItem.getInt("temperature") : 999);
                int tempLow = (arrItem.has("temperatureMin") ? arrItem.getInt("temperatureMin") : 999);
                int tempHigh = (arrItem.has("temperatureMax") ? arrItem.getInt("temperatureMax") : 999);
                int feelsLike = (arrItem.has("apparentTemperature") ? arrItem.getInt("apparentTemperature") : 999);

                if (arrItem.has("icon")) {
                    output = output + "<div class='weathericon_med'><img src='https://media.weatherhost.example/weathericons/" + weatherPath + "w_" + TextUtils.htmlEncode(arrItem.getString("icon")) + ".svg' style='width: 100%;' /></div>";
                }
                if (arrItem.has("summary")) {
                    // The heading is just the weekday, or the weekday plus clock time when time is
                    // true. It is written only when the entry has a summary, so an entry without
                    // one has no heading.
                    Date timeVal = new Date(arrItem.getLong("time") * 1000);
                    SimpleDateFormat pattern = new SimpleDateFormat("EEEE");
                    if (time) {
                        pattern = new SimpleDateFormat("EEEE h:mm a");
                    }
                    String head = pattern.format(timeVal);
                    // The non-short-circuit & gives the same result as && here, since both
                    // operands are plain booleans.
                    if (isDaily & firstRun) {
                        head = "Today";
                    }
                    output += "<strong>" + head + "</strong><br />" + TextUtils.htmlEncode(arrItem.getString("summary")) + "<br />";
                }
                if (temp < 999) {
                    // %d gets the truncated integer, so 17.9 prints as "17°C".
                    output += String.format("<strong>%d&deg;C</strong>", temp);
                    if (feelsLike < 999) {
                        output += String.format(", feels like %d", feelsLike);
                    }
                    output += "<br />";
                }
                if (tempHigh < 999) {
                    output += String.format("High <strong>%d&deg;C</strong>", tempHigh);
                    if (tempLow < 999) {
                        output += String.format(", Low <strong>%d&deg;C</strong>", tempLow);
                    }
                    output += "<br />";
                }

                output += "<div class='weatherdetails'>";

                // An item that lacks "precipProbability" or "windSpeed" leaves that part out, as
                // for the fields below.
                if (arrItem.optDouble("precipProbability", 0) > 0) {
                    // optDouble with default 0 makes a missing field skip the line; inside the
                    // branch the field is known to exist, so getDouble cannot throw.
                    output += "<span>Chance of Precipitation " + String.format("%.0f", arrItem.getDouble("precipProbability") * 100) + "%</span>. ";
                }
                // optInt defaults to 0 and truncates, so speeds below 1 skip the wind text, as in
                // the current conditions.
                if (arrItem.optInt("windSpeed") > 0) {
                    String maxgust = "</span>. ";
                    if (arrItem.has("windGust")) {
                        // The gust test truncates too, so a gust of 0.8 adds no gust text.
                        if (arrItem.getInt("windGust") > 0) {
                            maxgust = ", with gusts up to " + String.format("%.0f", arrItem.getDouble("windGust")) + "&nbsp;km/h</span>. ";
                        }
                    }
                    output += "<span>Winds " + String.format("%.0f", arrItem.getDouble("windSpeed")) + "&nbsp;km/h " + maxgust;
                }
                if (arrItem.has("uvIndex")) {
                    output += "<span>UV Index " + String.valueOf(arrItem.getInt("uvIndex")) + "</span>. ";
                }
                if (arrItem.has("cloudCover")) {
                    output += "<span>Cloud cover " + String.format("%.0f", arrItem.getDouble("cloudCover") * 100) + "&nbsp;%</span>. ";
                }
                if (arrItem.has("humidity")) {
                    output += "<span>Relative humidity " + String.format("%.0f", arrItem.getDouble("humidity") * 100) + "&nbsp;%</span>. ";
                }
                if (arrItem.has("visibility")) {
                    output += "<span>Visibility " + String.format("%.0f", arrItem.getDouble("visibility")) + "&nbsp;km</span>. ";
                }
                // Set after the first entry whether or not it produced a heading.
                firstRun = false;
                output = output + "</div></div>";
            }

        } catch (JSONException je) {
        }
        // Returned whether or not a JSONException was caught, holding whatever was appended up to
        // that point.
        return output;

    }

    private static String linkTarget(String uri) {
        String trimmed = uri.trim();
        // Locale.ROOT keeps the lowercase comparison from changing with the device locale.
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            // The kept address is HTML-encoded because it goes inside a single-quoted href
            // attribute, where a quote in the address would otherwise end it.
            return TextUtils.htmlEncode(trimmed);
        }
        return "#";
    }

}
