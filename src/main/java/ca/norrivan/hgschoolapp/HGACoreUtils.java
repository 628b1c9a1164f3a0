/*
 * Static helpers shared across the app: a colour palette, colour-to-hex text, link detection
 * inside HTML, 24-hour to 12-hour time text, and an animated loading page tinted with the school's
 * app colour. Only busyHTML reads app state, the current school profile on MySchoolDay.app.
 */
package ca.norrivan.hgschoolapp;

import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.util.Linkify;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HGACoreUtils {

    /**
     * 35 entries: 25 opaque colours followed by ten zeros. Color.rgb and parseColor give full
     * alpha, so none of the first 25 is 0; the trailing zeros are the only entries colorToHex
     * turns into "".
     */
    public static Integer[] colorArray = new Integer[]{
            Color.rgb(255, 255, 255),
            Color.rgb(0,0,255),
            Color.rgb(0, 127, 255),
            Color.rgb(102, 204, 255),
            Color.rgb(0,255,255),
            Color.rgb(0, 127, 127),
            Color.rgb(0, 127, 63),
            Color.rgb(0, 255, 127),
            Color.rgb(0,255,0),
            Color.rgb(127, 255, 0),
            Color.rgb(255,255,0),
            Color.rgb(204, 255, 102),
            Color.rgb(255,0,0),
            Color.rgb(255, 0, 127),
            Color.rgb(255,0,255),
            Color.rgb(255, 102, 204),
            Color.rgb(255, 0, 255),
            Color.rgb(204, 102, 255),
            Color.rgb(63, 0, 127),
            Color.rgb(127, 0, 63),
            Color.parseColor("#FFA500"),
            Color.parseColor("#A52A3A"),
            Color.rgb(204, 204, 204),
            Color.rgb(127, 127, 127),
            Color.rgb(90, 90, 90),
            0, 0, 0, 0, 0, 0,0, 0, 0, 0
    };

    /**
     * Drops the alpha byte and writes six zero-padded lowercase hex digits: Color.rgb(0,127,255)
     * is 0xFF007FFF and gives "#007fff". Only an int of exactly 0 gives "", so opaque black still
     * gives "#000000".
     */
    public static String colorToHex(int color) {
        if (color == 0) {
            return "";
        }
        return String.format("#%06x", (0xFFFFFF & color));
    }

    /**
     * Round-trips through spans: the HTML becomes styled text, Linkify.ALL adds web, email, phone
     * and map links, and Html.toHtml writes it back. Only the first opening paragraph tag that
     * toHtml adds is removed.
     */
    public static String linkify(String string) {
        Spanned spanned = Html.fromHtml(string);
        SpannableString spannableString = new SpannableString(spanned);
        Linkify.addLinks(spannableString, Linkify.ALL);
        return Html.toHtml(spannableString).replaceFirst("<p dir=\"ltr\">", "");
    }

    /**
     * Converts 24-hour "H:mm" text to 12-hour text, for example "13:05" becomes "1:05 PM". Null,
     * input shorter than 4 characters or text that is not H:mm gives "".
     */
    public static String timeString24to12(String original) {

        Date outputDate = new Date();

        if (original == null || original.length() < 4) {
            return "";
        }

        // Noon is answered directly, skipping the parse and format steps below.
        if (original.equals("12:00")) {
            return "12:00 PM";
        }

        try {
            DateFormat inputFormat = new SimpleDateFormat("H:mm");
            outputDate = inputFormat.parse(original);
            // These printouts are debug output only; the returned text is built below with the
            // "K:mm a" pattern.
            System.out.println(outputDate);
            DateFormat twelveHourFormat = new SimpleDateFormat("h:mm a");
            System.out.println(twelveHourFormat.format(outputDate));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        String timeString = "";
        // K is the hour from 0 to 11, so the noon and midnight hours format as 0; the AM or PM
        // marker follows the default locale.
        SimpleDateFormat outputFormat = new SimpleDateFormat("K:mm a");
        timeString = outputFormat.format(outputDate);

        // "K" yields 0 for the noon/midnight hour; show it as 12
        if (timeString.contains("0:") && timeString.split(" ")[0].length() == 4) {
            // Only a one-digit hour of 0 fits both tests: "00:30" formats as "0:30 AM", whose
            // first token has 4 characters, and becomes "12:30 AM", while "10:30 AM" has a
            // 5-character token and is left alone.
            timeString = timeString.replace("0:", "12:");
        }

        return timeString;
    }

    /**
     * Returns a self-contained HTML loading animation whose ring takes the red, green and blue of
     * the school's app colour.
     */
    public static String busyHTML() {

        // An alpha of 178 is about 70% opacity, in the school's app colour.
        Integer ringColor = Color.argb(178, Color.red(MySchoolDay.app.currentSchoolProfile.appColor), Color.green(MySchoolDay.app.currentSchoolProfile.appColor), Color.blue(MySchoolDay.app.currentSchoolProfile.appColor));


        // Two stacked 250px circles centred in the viewport: the container pulses between 35% and
        // full size every 4s, and the second circle, with one solid border side and three faint
        // ones, turns 720 degrees every 6s.
        String busyHTMLRaw = "<style>body {display: flex;align-items: center; height: 100vh; justify-content: center;}.watch-face {height: 250px;width: 250px;animation: pulse 4s cubic-bezier(0.5, 0, 0.5, 1) alternate infinite;}.circle {height: 250px;width: 250px; border-radius: 50%;position: absolute; mix-blend-mode: screen; transform: translate(0, 0); animation: center 4s infinite;}.circle:nth-child(1) { animation: circle-1 4s ease alternate infinite;}.circle:nth-child(2) { border-top: 20px solid rgba(0,0,200,0.3); border-right: 20px solid rgba(0,0,200,0.3); border-bottom: 20px solid rgba(0,0,200,0.3);border-left: 20px solid rgba(0,0,200,1.0);animation: circle-2 6s linear infinite;}@keyframes pulse {    0% {    transform: scale(.35);    }    100% {    transform: scale(1);    }}@keyframes circle-1 {    0% {    xbackground: rgba(0,0,200,0.7);    }    100% {    xxbackground: rgba(0,0,200,0.3);    }}@keyframes circle-2 {    0% {    transform: translate(-20px, -20px) rotate(0deg);     }    100% {    transform: translate(-20px, -20px) rotate(720deg);    }}</style><div class=\"watch-face\">  <div class=\"circle\"></div>  <div class=\"circle\"></div></div>";

        // Every "0,0,200" in the template becomes the app colour's channels, and each rgba() keeps
        // its own alpha: app colour rgb(30,144,255) turns rgba(0,0,200,0.3) into
        // rgba(30,144,255,0.3).
        return busyHTMLRaw.replace("0,0,200", Color.red(ringColor) + "," + Color.green(ringColor) + "," + Color.blue(ringColor));
    }

}
