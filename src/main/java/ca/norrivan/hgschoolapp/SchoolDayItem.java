/*
 * Plain holder for one day's record: a date key, a day type code, and schedule, extras and event
 * strings, all public and mutable, with no parsing or checks of its own.
 */
package ca.norrivan.hgschoolapp;

//schoolday, daytype index, schedule option index, extras index, event index

public class SchoolDayItem {
    public String dateindex;
    public String daytype;
    public String scheduleJSON;
    public String extraString1;
    public String eventJSON;


    /**
     * The date-only form defaults the day type to "OT" and sets the other strings empty, so no
     * field starts null.
     */
    public SchoolDayItem(String date) {
        dateindex = date;
        daytype = "OT";
        scheduleJSON = "";
        extraString1 = "";
        eventJSON = "";
    }

    public SchoolDayItem(String date, String newDaytype, String schedule, String extras_string, String event) {
        dateindex = date;
        daytype = newDaytype;
        scheduleJSON = schedule;
        extraString1 = extras_string;
        eventJSON = event;
    }
}
