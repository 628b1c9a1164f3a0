/*
 * Builds the displayed school day from the school profile's timetable JSON. setupCalendar fills
 * lookup maps of block names and per-day-type zone layouts. loadTimetable layers the user's stored
 * class names, colours and extracurricular picks on top. date() turns one day into zone maps Z1 to
 * Z15 of labels, times, colours and tags, plus a time-sorted event list. All of this is mutable
 * state on one shared instance, so context must be set before setupCalendar, which must come
 * before loadTimetable and date(). The HTML builders call date() for each day they scan, then
 * reload the saved day.
 */
package ca.norrivan.hgschoolapp;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PCoreFlexCalendar {

    /**
     * Returns the one shared instance. The nested holder class is initialised by the JVM on first
     * use, so INSTANCE is created once, on the first call.
     */
    public static PCoreFlexCalendar sharedCalendar () {
        return PCoreFlexCalendarHolder.INSTANCE;
    }

    private static class PCoreFlexCalendarHolder {
        private static final PCoreFlexCalendar INSTANCE = new PCoreFlexCalendar();
    }

    /**
     * Weekday name in English, such as "Monday", whatever the device locale. date() uses it to
     * find per-weekday extracurricular picks such as "AM-Monday" in dictMyXCBlocks.
     */
    public String dayString;
    public String dateString;
    /**
     * Code of the loaded day: a dictSpecialDays key or a timetable day type, with "OT" as the
     * fallback.
     */
    public String dayType;
    /**
     * Either empty or the localised TODAY or TOMORROW label, set by date() from the comparison
     * with the current time.
     */
    public String tagString;
    /**
     * Title shown for the day: the special-day label, or the day type's "display" entry. date()
     * turns a missing title into an empty string.
     */
    public String typeString;
    /**
     * When non-empty, this holds a schedule object whose blocks replace the day type's layout for
     * that one date.
     */
    public String customScheduleJSON;
    /**
     * Parsed into schoolEvents only when extraString1 is "EVENTLIST".
     */
    public String eventListJSON;
    /**
     * Holds the school, local, channel and, optionally, phone calendar events of the loaded day,
     * sorted by time string; schoolEvents and localEvents hold the first two groups on their own.
     */
    public ArrayList<SchoolEvent> allEvents;
    public ArrayList<SchoolEvent> schoolEvents;
    public ArrayList<SchoolEvent> localEvents;

    /**
     * ARGB values set by date(). The background is light grey, or black for today; the text is
     * black for later days and white for today and earlier days.
     */
    public int dateBackground;
    public int dateColor;

    /**
     * zoneCount is the number of zones filled for the loaded day. zonesMax starts at 7, is raised
     * to the longest day type's block count, and bounds the zone loops in the HTML builders.
     */
    public int zoneCount;
    public int zonesMax;
    public boolean zonesAlignBottom;

    public int eventColor;

    /**
     * Display label per zone, keyed "Z1" to "Z15". It is built from the user's class names, with
     * note, event and tag markers appended after the name.
     */
    public Map<String, String> blocks;
    /**
     * Same as blocks, except that CLASS zones start with the timetable's own block name, and the
     * lunch-pick and extracurricular-day suffixes are not all mirrored here.
     */
    public Map<String, String> blocksPrefixed;
    /**
     * Zone times as written in the timetable. Starts carry a leading space and ends a trailing
     * space (" 8:30", "9:45 "); zones without times hold "" or " ".
     */
    public Map<String, String> blockStart;
    public Map<String, String> blockEnd;
    /**
     * Label of each zone before notes, events and tags are appended.
     */
    public Map<String, String> classForBlock;
    /**
     * ARGB zone colours: alpha 102 over a palette colour for CLASS zones, 0 elsewhere.
     * colorIndexes keeps the palette index behind each colour.
     */
    public Map<String, Integer> colors;
    public Map<String, Integer> colorIndexes;
    /**
     * CLASSn keys whose timetable name appears in the timetable's "lunchblocks" list. date()
     * appends the day's LUNCH pick to such zones.
     */
    public ArrayList<String> lunchBlocks;

    /**
     * The "timetable2019" object of the profile's JSON, or "timetable2018" when the first is
     * absent.
     */
    public JSONObject currentTimetable;

    /**
     * dictMyBlocks maps CLASSn and special keys to the names the user sees. dictMyXCBlocks maps
     * keys like "LUNCH-Friday" to extracurricular picks. dictMyColors maps CLASSn to a palette
     * index.
     */
    Map<String,String> dictMyBlocks;
    Map<String,String> dictMyXCBlocks;
    Map<String,Integer> dictMyColors;
    Map<String,String> dictDayType;
    /**
     * dictBlockNames maps CLASSn to the timetable's name for that block. dictDayBlocks is a flat
     * map keyed by day type (or a custom date) plus a suffix: "display", "count", "Z1", "Z1start",
     * "Z1end" and so on.
     */
    Map<String,String> dictBlockNames;
    Map<String,String> dictDayBlocks;
    Map<String,String> dictDayCustomSchedule;
    /**
     * Maps special-day codes to localised labels. A day whose code is here has no zones filled.
     */
    Map<String,String> dictSpecialDays;
    Map<String,String> dictDayExtra1;
    Map<String,String> dictDayExtra2;

    public Context context;

    /**
     * Read from preferences in loadBlockNames. When true, date() looks up day types under their
     * code plus a trailing underscore.
     */
    public boolean usingAltSchedule;

    String notesBlock;

    Calendar currentDate;

    /**
     * Per-day marker copied from the school-day record. "EVENTLIST" makes date() parse
     * eventListJSON.
     */
    public String extraString1;

    public boolean eventAccess;

    /**
     * Per-date store that date() queries with a yyyy-MM-dd string. It is created once, in
     * initCalendar.
     */
    SchoolDayProvider schooldaysdb;

    /**
     * Block names that getKeyForBlock returns unchanged instead of mapping them to a CLASSn key.
     */
    ArrayList<String> specialBlocksList;


    /**
     * Allocates every map and list afresh, so earlier data is discarded. It needs context set
     * first, because it reads string resources and builds the school-day store.
     */
    public void initCalendar()
    {
        dictDayBlocks = new HashMap<>();
        dictBlockNames = new HashMap<>();
        dictMyBlocks = new HashMap<>();
        dictMyColors = new HashMap<>();
        dictMyXCBlocks = new HashMap<String, String>();

        blocks = new HashMap<>();
        classForBlock = new HashMap<>();
        blocksPrefixed = new HashMap<>();
        blockStart = new HashMap<>();
        blockEnd = new HashMap<>();
        colors = new HashMap<>();
        colorIndexes = new HashMap<>();
        schoolEvents = new ArrayList<>();
        localEvents = new ArrayList<>();
        allEvents = new ArrayList<>();

        lunchBlocks = new ArrayList<>();

        // Seven zones at least; loadDayTypes only ever raises this.
        zonesMax = 7;
        zonesAlignBottom = true;

        dictSpecialDays = new HashMap<String, String>();
        // Each special-day code maps to the localised label that becomes the day's typeString.
        dictSpecialDays.put  ("WE", context.getString(R.string.str_WEEKEND));
        dictSpecialDays.put  ("PD", context.getString(R.string.str_PRODDay));
        dictSpecialDays.put  ("PA", context.getString(R.string.str_PADay));
        dictSpecialDays.put  ("NI", context.getString(R.string.str_NonInstructionalDay));
        dictSpecialDays.put  ("X", context.getString(R.string.str_ClosedHoliday));
        dictSpecialDays.put  ("EX", context.getString(R.string.str_Exams));
        // "OT" is the fallback day code. Its empty label means a day with no known type shows no
        // title.
        dictSpecialDays.put  ("OT", "");

        dictSpecialDays.put("ZZ", context.getString(R.string.str_NoSchedule));
        dictSpecialDays.put("DA", context.getString(R.string.str_DesignAssessmentReportCardPrep));
        dictSpecialDays.put("SID", context.getString(R.string.str_SchoolImprovementDay));
        dictSpecialDays.put("RC", context.getString(R.string.str_ReportCards));
        dictSpecialDays.put("TC", context.getString(R.string.str_TeachersConvention));
        dictSpecialDays.put("TD", context.getString(R.string.str_TeachersDay));
        dictSpecialDays.put("OD", context.getString(R.string.str_OperationalDay));
        dictSpecialDays.put("ODX", context.getString(R.string.str_OperationalDaynostaff));
        dictSpecialDays.put("AD", context.getString(R.string.str_AdministrativeDay));
        dictSpecialDays.put("FD", context.getString(R.string.str_FirstDay));

        dictSpecialDays.put("CID", context.getString(R.string.str_CurricDay));

        usingAltSchedule = false;

        specialBlocksList = new ArrayList<>();
        specialBlocksList.add("TUTORIAL");
        specialBlocksList.add("PLC");
        specialBlocksList.add("COLLABORATION");
        specialBlocksList.add("ASSEMBLY");
        specialBlocksList.add("FLEX");
        specialBlocksList.add("COURSECOMP");

        specialBlocksList.add("EXAMS");
        specialBlocksList.add("PLT");
        specialBlocksList.add("SR");
        specialBlocksList.add("TA");
        specialBlocksList.add("EQAO");
        specialBlocksList.add("HOMEROOM");

        specialBlocksList.add("LATESTART");
        specialBlocksList.add("ADVISORY");

        specialBlocksList.add("AM");
        specialBlocksList.add("PM");
        specialBlocksList.add("LUNCH");

        // Kept across repeated initCalendar calls, so the store is opened only once.
        if (schooldaysdb == null) {
            schooldaysdb = new SchoolDayProvider(context);
        }
    }

    public void setupCalendar()
    {
        // initCalendar must allocate the maps before loadDayTypes fills them. Parse errors are
        // logged inside loadDayTypes, so only IOException reaches this catch.
        initCalendar();

		try {
			loadDayTypes();
			loadDaysFile();

		} catch (IOException e) {
			e.printStackTrace();
		}

    }


    /**
     * Parses the profile's timetable JSON into dictDayBlocks, one set of entries per day type, and
     * maps each block's timetable name to a CLASSn key where one matches. It does nothing when
     * there is no app or profile. Any exception ends parsing and is only logged, so entries stored
     * before the failure remain.
     */
    void loadDayTypes() throws IOException
    {
        Log.d(">>>loading daytypes...", "");
        if (MySchoolDay.app != null && MySchoolDay.app.currentSchoolProfile != null) {

            String timetableJSON = MySchoolDay.app.currentSchoolProfile.timetableJSON;
            try {
                JSONObject allTimetables = new JSONObject(timetableJSON);
                Log.d(">>>>>TIMETABLE JSON>", allTimetables.toString());
                // Prefers timetable2019 and falls back to timetable2018. If neither exists,
                // currentTimetable stays null.
                currentTimetable = allTimetables.optJSONObject("timetable2019");
                if (currentTimetable == null) {
                    currentTimetable = allTimetables.optJSONObject("timetable2018");
                }
                // Must run before the day types are read, because getKeyForBlock below resolves
                // names against the dictBlockNames this fills.
                loadBlockNames();

                JSONObject daytypes = currentTimetable.getJSONObject("daytypes");

                // Flags the profile as having an alternate schedule and stores its name. date()
                // uses it through usingAltSchedule.
                if (currentTimetable.has("altschedule")) {

                    if (MySchoolDay.app.currentSchoolProfile != null) {
                        MySchoolDay.app.currentSchoolProfile.hasAltSchedule = true;
                        MySchoolDay.app.currentSchoolProfile.altScheduleName = currentTimetable.getString("altschedule");
                    }
                }

                // A day type may list at most 15 blocks, the length of this array.
                String[] zonesArray = {"Z1", "Z2", "Z3", "Z4", "Z5", "Z6", "Z7", "Z8", "Z9", "Z10", "Z11", "Z12", "Z13", "Z14", "Z15"};
                Iterator<String> keysItr = daytypes.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    if (daytypes.get(key) instanceof JSONObject) {
                        JSONObject dayTypeJSON = new JSONObject(daytypes.get(key).toString());
                        String title = dayTypeJSON.getString("title");
                        JSONArray blocksJSON = dayTypeJSON.getJSONArray("blocks");
                        // For day type "A" with 3 blocks, this stores "Adisplay", "Acount"="3"
                        // and, for each block, "AZ1", "AZ1start" and "AZ1end" up to "AZ3end".
                        dictDayBlocks.put(key + "display", title);
                        dictDayBlocks.put(key + "count", String.valueOf(blocksJSON.length()));

                        if (blocksJSON.length() > zonesMax) {
                            zonesMax = blocksJSON.length();
                        }

                        for (int i = 0; i < blocksJSON.length(); i++) {
                            String newKey = key.concat(zonesArray[i]);
                            JSONObject blockObject = blocksJSON.getJSONObject(i);
                            String block = blockObject.getString("class");
                            // Names starting with "_" are literal labels and keep the underscore.
                            // Any other name becomes CLASSn when some semester's block name equals
                            // it, and otherwise stays as written.
                            if (!block.startsWith("_")) {
                                String blockKey = getKeyForBlock(block);
                                if (!blockKey.equals("NOTFOUND")) {
                                    block = blockKey;
                                }
                            }
                            String startTime = blockObject.getString("start");
                            String endTime = blockObject.getString("end");

                            dictDayBlocks.put(newKey, block);
                            dictDayBlocks.put(newKey + "start", startTime);
                            dictDayBlocks.put(newKey + "end", endTime);
                        }
                    }
                }
                // Records the extracurricular day names so that loadTimetable can read a pick for
                // each and date() can append them.
                if (currentTimetable.has("extracurricular")) {
                    JSONObject xcJSON = currentTimetable.getJSONObject("extracurricular");
                    if (xcJSON.has("scheduleday")) {
                        JSONObject xcDaysJSON = xcJSON.optJSONObject("scheduleday");
                        if (xcDaysJSON != null) {
                            MySchoolDay.app.currentSchoolProfile.timetableXCDays = true;
                            MySchoolDay.app.currentSchoolProfile.timetableXCDayList = new ArrayList<String>();
                            Iterator<String> keysItrXCDays = xcDaysJSON.keys();
                            while (keysItrXCDays.hasNext()) {
                                String xcday = keysItrXCDays.next();
                                MySchoolDay.app.currentSchoolProfile.timetableXCDayList.add(xcday);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.d("JSON ERROR", e.toString());
            } catch (Exception e) {
                Log.d("E:LoadDayTypes", e.toString());
            }
        }

    }


    /**
     * On the first run, sets the importedDaysToDb flag to true; it reads and writes nothing else.
     */
    void loadDaysFile() throws IOException
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean done = sharedPrefs.getBoolean("importedDaysToDb", false);
        if (!done)
        {
            sharedPrefs.edit().putBoolean("importedDaysToDb", true).apply();
        }
    }


    /**
     * Rebuilds dictBlockNames from three sources: fixed special names, default CLASSn entries that
     * name themselves, and then the timetable's semester block names by position. It also collects
     * lunchBlocks, refreshes usingAltSchedule and recreates the profile's semesterChanges list
     * that whichSemester reads. date() calls it again for every day loaded.
     */
    private void loadBlockNames() throws IOException
    {
        dictBlockNames.put ("PLC", "PLC");
        dictBlockNames.put ("TUTORIAL", "TUTORIAL");
        dictBlockNames.put ("FLEX", "FLEX");
        dictBlockNames.put ("COLLABORATION", "COLLABORATION");
        dictBlockNames.put ("LATESTART", "LS");

        dictBlockNames.put ("GL", "GL");
        dictBlockNames.put ("ADVISORY", "ADVISORY");
        dictBlockNames.put ("ASSEMBLY", "ASSEMBLY");

        dictBlockNames.put ("HOMEROOM", "HOMEROOM");
        dictBlockNames.put ("ELO", "ELO");
        dictBlockNames.put ("TA", "TA");
        dictBlockNames.put ("SR", "SR");
        dictBlockNames.put ("PLT", "PLT");
        dictBlockNames.put ("EXAMS", "EXAMS");
        dictBlockNames.put ("EQAO", "EQAO");
        dictBlockNames.put ("COURSECOMP", "COURSECOMP");

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // NUMCLASSES defaults to 12 here but to 8 in loadTimetable.
        int maxClasses = sharedPrefs.getInt("NUMCLASSES", 12);

        usingAltSchedule = sharedPrefs.getBoolean("usingAltSchedule", false);


        // i=0 gives offset 0 and i=1 gives 100+100*1=200, so i=2 gives 300. With the default count
        // this yields CLASS1 to CLASS12, CLASS201 to CLASS212 and CLASS301 to CLASS312.
        for (int i = 0; i <= 2; i++) {
            int maxC = maxClasses;
            int offset = 0;
            if (i > 0) {
                offset = 100 + 100 * i;
            }
            for (int j = 1; j <= maxC; j++) {
                String key = "CLASS" + (j + offset);
                String value = "CLASS" + (j + offset);
                dictBlockNames.put(key, value);
            }
        }



            Log.d(">>>loading blocknames", "");
        try {

            // This local list shadows the lunchBlocks field. It holds timetable names, and matches
            // are recorded in this.lunchBlocks as CLASSn keys. The field is cleared only by
            // initCalendar, so its entries build up across calls without duplicates.
            ArrayList<String> lunchBlocks = new ArrayList<String>();
            if (currentTimetable.has("lunchblocks")) {
                try {
                    JSONArray jsonArray = currentTimetable.getJSONArray("lunchblocks");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            lunchBlocks.add(jsonArray.getString(i));
                        }
                    }
                } catch (JSONException je) {

                }
            }

            // Position i in a semester's blocknames becomes class number i+1 plus the semester
            // offset: semester 1 fills CLASS1 up, semester 2 CLASS201 up and semester 3 CLASS301
            // up.
            JSONObject jsonObject = currentTimetable.getJSONObject("semesters");
            if (jsonObject.get("semester1") instanceof JSONObject) {
                JSONObject sem1JSON = jsonObject.getJSONObject("semester1");

                if (MySchoolDay.app.currentSchoolProfile != null) {
                    // Recreated here and filled only with the "starts" strings of semesters 2 and
                    // 3, so its size is the number of later semesters.
                    MySchoolDay.app.currentSchoolProfile.semesterChanges = new ArrayList<String>();
                }
                JSONArray blocksJSON = sem1JSON.getJSONArray("blocknames");
                for (int i = 0; i < blocksJSON.length(); i++) {
                    String tempKey = String.format("CLASS%d", i+1);
                    String tempValue = blocksJSON.getString(i);
                    dictBlockNames.put(tempKey, tempValue);

                    // A semester block name that appears in lunchblocks marks its CLASSn key as a
                    // lunch block.
                    if (lunchBlocks.contains(tempValue)) {
                        if (!this.lunchBlocks.contains(tempKey)) {
                            this.lunchBlocks.add(tempKey);
                        }
                    }
                }
            }
            if (jsonObject.get("semester2") instanceof JSONObject) {
                JSONObject sem2JSON = jsonObject.getJSONObject("semester2");
                // Each later semester's start string feeds whichSemester. This line uses the list
                // created in the semester1 branch.
                MySchoolDay.app.currentSchoolProfile.semesterChanges.add(sem2JSON.getString("starts"));
                JSONArray blocksJSON = sem2JSON.getJSONArray("blocknames");
                for (int i = 0; i < blocksJSON.length(); i++) {
                    String tempKey = String.format("CLASS%d", i+201);
                    String tempValue = blocksJSON.getString(i);
                    dictBlockNames.put(tempKey, tempValue);


                    if (lunchBlocks.contains(tempValue)) {
                        if (!this.lunchBlocks.contains(tempKey)) {
                            this.lunchBlocks.add(tempKey);
                        }
                    }
                }
            }
            if (jsonObject.get("semester3") instanceof JSONObject) {
                JSONObject sem3JSON = jsonObject.getJSONObject("semester3");
                MySchoolDay.app.currentSchoolProfile.semesterChanges.add(sem3JSON.getString("starts"));
                JSONArray blocksJSON = sem3JSON.getJSONArray("blocknames");
                for (int i = 0; i < blocksJSON.length(); i++) {
                    String tempKey = String.format("CLASS%d", i+301);
                    String tempValue = blocksJSON.getString(i);
                    dictBlockNames.put(tempKey, tempValue);


                    if (lunchBlocks.contains(tempValue)) {
                        if (!this.lunchBlocks.contains(tempKey)) {
                            this.lunchBlocks.add(tempKey);
                        }
                    }
                }
            }



            Log.d("done", "");
        } catch (JSONException e) {
            Log.d("JSON ERROR", e.toString());
        } catch (Exception e) {
            Log.d("E:LoadBlockNames", e.toString());
        }

    }


    /**
     * Loads the next day once the hour is above 15, so from 16:00 on tomorrow's schedule shows.
     * For example, at 16:05 HOUR_OF_DAY is 16 and one day is added.
     */
    public void today()
    {
        currentDate = Calendar.getInstance();
        if (currentDate.get(Calendar.HOUR_OF_DAY) > 15)
        {
            currentDate.add(Calendar.DATE, 1);
            date(currentDate);
        }
        else
            date(currentDate);
    }


    /**
     * Blanks every per-zone map, so zones the new day does not fill show nothing left over from
     * the previous day.
     */
    void resetBlocks()
    {
        blocks.put("Z1", "");
        blocks.put("Z2", "");
        blocks.put("Z3", "");
        blocks.put("Z4", "");
        blocks.put("Z5", "");
        blocks.put("Z6", "");
        blocks.put("Z7", "");
        blocks.put("Z8", "");
        blocks.put("Z9", "");
        blocks.put("Z10", "");
        blocks.put("Z11", "");
        blocks.put("Z12", "");
        blocks.put("Z13", "");
        blocks.put("Z14", "");
        blocks.put("Z15", "");

        blocksPrefixed.put("Z1", "");
        blocksPrefixed.put("Z2", "");
        blocksPrefixed.put("Z3", "");
        blocksPrefixed.put("Z4", "");
        blocksPrefixed.put("Z5", "");
        blocksPrefixed.put("Z6", "");
        blocksPrefixed.put("Z7", "");
        blocksPrefixed.put("Z8", "");
        blocksPrefixed.put("Z9", "");
        blocksPrefixed.put("Z10", "");
        blocksPrefixed.put("Z11", "");
        blocksPrefixed.put("Z12", "");
        blocksPrefixed.put("Z13", "");
        blocksPrefixed.put("Z14", "");
        blocksPrefixed.put("Z15", "");

        blockStart.put("Z1", "");
        blockStart.put("Z2", "");
        blockStart.put("Z3", "");
        blockStart.put("Z4", "");
        blockStart.put("Z5", "");
        blockStart.put("Z6", "");
        blockStart.put("Z7", "");
        blockStart.put("Z8", "");
        blockStart.put("Z9", "");
        blockStart.put("Z10", "");
        blockStart.put("Z11", "");
        blockStart.put("Z12", "");
        blockStart.put("Z13", "");
        blockStart.put("Z14", "");
        blockStart.put("Z15", "");

        blockEnd.put("Z1", "");
        blockEnd.put("Z2", "");
        blockEnd.put("Z3", "");
        blockEnd.put("Z4", "");
        blockEnd.put("Z5", "");
        blockEnd.put("Z6", "");
        blockEnd.put("Z7", "");
        blockEnd.put("Z8", "");
        blockEnd.put("Z9", "");
        blockEnd.put("Z10", "");
        blockEnd.put("Z11", "");
        blockEnd.put("Z12", "");
        blockEnd.put("Z13", "");
        blockEnd.put("Z14", "");
        blockEnd.put("Z15", "");

        classForBlock.put("Z1", "");
        classForBlock.put("Z2", "");
        classForBlock.put("Z3", "");
        classForBlock.put("Z4", "");
        classForBlock.put("Z5", "");
        classForBlock.put("Z6", "");
        classForBlock.put("Z7", "");
        classForBlock.put("Z8", "");
        classForBlock.put("Z9", "");
        classForBlock.put("Z10", "");
        classForBlock.put("Z11", "");
        classForBlock.put("Z12", "");
        classForBlock.put("Z13", "");
        classForBlock.put("Z14", "");
        classForBlock.put("Z15", "");

        colors.put("Z1", 0);
        colors.put("Z2", 0);
        colors.put("Z3", 0);
        colors.put("Z4", 0);
        colors.put("Z5", 0);
        colors.put("Z6", 0);
        colors.put("Z7", 0);
        colors.put("Z8", 0);
        colors.put("Z9", 0);
        colors.put("Z10", 0);
        colors.put("Z11", 0);
        colors.put("Z12", 0);
        colors.put("Z13", 0);
        colors.put("Z14", 0);
        colors.put("Z15", 0);
        colors.put("Z16", 0);

        colorIndexes.put("Z1", 0);
        colorIndexes.put("Z2", 0);
        colorIndexes.put("Z3", 0);
        colorIndexes.put("Z4", 0);
        colorIndexes.put("Z5", 0);
        colorIndexes.put("Z6", 0);
        colorIndexes.put("Z7", 0);
        colorIndexes.put("Z8", 0);
        colorIndexes.put("Z9", 0);
        colorIndexes.put("Z10", 0);
        colorIndexes.put("Z11", 0);
        colorIndexes.put("Z12", 0);
        colorIndexes.put("Z13", 0);
        colorIndexes.put("Z14", 0);
        colorIndexes.put("Z15", 0);
        colorIndexes.put("Z16", 0);
    }



    /**
     * Reads the user's class names, extracurricular picks and colour choices from preferences into
     * dictMyBlocks, dictMyXCBlocks and dictMyColors, with dictBlockNames as defaults, so
     * setupCalendar must have run first. Keys get a per-student suffix when currentStudent is
     * above 0; student 2, for example, reads "CLASS3_STUDENT2".
     */
    public void loadTimetable()
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String studentSuffix = "";
        if (MySchoolDay.app.currentStudent > 0) {
            studentSuffix = String.format("_STUDENT%d", MySchoolDay.app.currentStudent);
        }

        // This first pass covers NUMCLASSES (default 8) per semester offset. The 60-per-offset
        // pass below rereads the same keys and overwrites these entries.
        for (int i = 0; i <= 2; i++) {
            int maxC = sharedPrefs.getInt("NUMCLASSES", 8);
            int offset = 0;
            if (i > 0) {
                offset = 100 + 100 * i;
            }
            for (int j = 1; j <= maxC; j++) {
                int cindex = j + offset;
                String classKey = "CLASS" + cindex;
                String key = "CLASS" + cindex + studentSuffix;
                String defaultValue = dictBlockNames.get(classKey);
                dictMyBlocks.put(classKey, sharedPrefs.getString(key, defaultValue));
            }
        }

        // Fixed labels for special blocks, which date() shows through dictMyBlocks.
        dictMyBlocks.put ("TUTORIAL", context.getString(R.string.str_TUTORIAL));
        dictMyBlocks.put ("COLLABORATION", context.getString(R.string.str_COLLABORATION));
        dictMyBlocks.put ("LATESTART", context.getString(R.string.str_LateStart));
        dictMyBlocks.put ("PLC", "PLC");
        dictMyBlocks.put ("FLEX", "FLEX");

        dictMyBlocks.put ("GL", "Guided Learning");
        dictMyBlocks.put ("ADVISORY", "Advisory");
        dictMyBlocks.put ("ASSEMBLY", "Assembly");

        dictMyBlocks.put ("HOMEROOM", "Homeroom");
        dictMyBlocks.put ("ELO", "ELO");
        dictMyBlocks.put ("TA", "TA");
        dictMyBlocks.put ("SR", "Silent Reading");
        dictMyBlocks.put ("COURSECOMP", "Course Completion");
        dictMyBlocks.put ("PLT", "PLT");
        dictMyBlocks.put ("EXAMS", "EXAMS");
        dictMyBlocks.put ("EQAO", "EQAO");

        // Picks per weekday for the AM, LUNCH and PM blocks, each defaulting to an empty string.
        // Extra extracurricular day names from the timetable get entries of the same form.
        dictMyXCBlocks.put("AM-Monday", sharedPrefs.getString("AM-Monday" + studentSuffix, ""));
        dictMyXCBlocks.put("AM-Tuesday", sharedPrefs.getString("AM-Tuesday" + studentSuffix, ""));
        dictMyXCBlocks.put("AM-Wednesday", sharedPrefs.getString("AM-Wednesday" + studentSuffix, ""));
        dictMyXCBlocks.put("AM-Thursday", sharedPrefs.getString("AM-Thursday" + studentSuffix, ""));
        dictMyXCBlocks.put("AM-Friday", sharedPrefs.getString("AM-Friday" + studentSuffix, ""));
        if (MySchoolDay.app.currentSchoolProfile.timetableXCDays) {
            for (String xcday : MySchoolDay.app.currentSchoolProfile.timetableXCDayList) {
                dictMyXCBlocks.put("AM-" + xcday, sharedPrefs.getString("AM-" + xcday + studentSuffix, ""));
            }
        }

        dictMyXCBlocks.put("LUNCH-Monday", sharedPrefs.getString("LUNCH-Monday" + studentSuffix, ""));
        dictMyXCBlocks.put("LUNCH-Tuesday", sharedPrefs.getString("LUNCH-Tuesday" + studentSuffix, ""));
        dictMyXCBlocks.put("LUNCH-Wednesday", sharedPrefs.getString("LUNCH-Wednesday" + studentSuffix, ""));
        dictMyXCBlocks.put("LUNCH-Thursday", sharedPrefs.getString("LUNCH-Thursday" + studentSuffix, ""));
        dictMyXCBlocks.put("LUNCH-Friday", sharedPrefs.getString("LUNCH-Friday" + studentSuffix, ""));
        if (MySchoolDay.app.currentSchoolProfile.timetableXCDays) {
            for (String xcday : MySchoolDay.app.currentSchoolProfile.timetableXCDayList) {
                dictMyXCBlocks.put("LUNCH-" + xcday, sharedPrefs.getString("LUNCH-" + xcday + studentSuffix, ""));
            }
        }

        dictMyXCBlocks.put("PM-Monday", sharedPrefs.getString("PM-Monday" + studentSuffix, ""));
        dictMyXCBlocks.put("PM-Tuesday", sharedPrefs.getString("PM-Tuesday" + studentSuffix, ""));
        dictMyXCBlocks.put("PM-Wednesday", sharedPrefs.getString("PM-Wednesday" + studentSuffix, ""));
        dictMyXCBlocks.put("PM-Thursday", sharedPrefs.getString("PM-Thursday" + studentSuffix, ""));
        dictMyXCBlocks.put("PM-Friday", sharedPrefs.getString("PM-Friday" + studentSuffix, ""));
        if (MySchoolDay.app.currentSchoolProfile.timetableXCDays) {
            for (String xcday : MySchoolDay.app.currentSchoolProfile.timetableXCDayList) {
                dictMyXCBlocks.put("PM-" + xcday, sharedPrefs.getString("PM-" + xcday + studentSuffix, ""));
            }
        }

        // Covers CLASS1 to 60, CLASS201 to 260 and CLASS301 to 360, so a name and a colour exist
        // for every class number up to 60 in each semester.
        for (int i = 0; i <= 2; i++) {
            int maxC = 60;
            int offset = 0;
            if (i > 0) {
                offset = 100 + 100 * i;
            }
            for (int j = 1; j <= maxC; j++) {
                int cindex = j + offset;
                String classKey = "CLASS" + cindex;
                String key = "CLASS" + cindex + studentSuffix;
                String defaultValue = dictBlockNames.get(classKey);
                dictMyBlocks.put(classKey, sharedPrefs.getString(key, defaultValue));
                int colorC = 0;
                try {
                    // need try/catch in case color previously stored with int
                    String colorC2 = sharedPrefs.getString(key + "color", "0");
                    colorC = Integer.parseInt(colorC2);
                } catch (ClassCastException e) {
                    // getString throws ClassCastException when the preference was stored as an
                    // int, so the int value is read instead.
                    colorC = sharedPrefs.getInt(key + "color", 0);
                }
                dictMyColors.put(classKey, colorC);
            }
        }

        // Special blocks always use palette index 0.
        dictMyColors.put ("PLC", 0);
        dictMyColors.put ("FLEX", 0);
        dictMyColors.put ("TUTORIAL", 0);
        dictMyColors.put ("ASSEMBLY", 0);
        dictMyColors.put ("COLLABORATION", 0);

        dictMyColors.put ("GL", 0);
        dictMyColors.put ("ADVISORY", 0);
        dictMyColors.put ("ASSEMBLY", 0);

        dictMyColors.put ("HOMEROOM", 0);
        dictMyColors.put ("ELO", 0);
        dictMyColors.put ("TA", 0);
        dictMyColors.put ("SR", 0);
        dictMyColors.put ("COURSECOMP", 0);
        dictMyColors.put ("PLT", 0);
        dictMyColors.put ("EXAMS", 0);
        dictMyColors.put ("EQAO", 0);
    }


    public void setupProfile() {
        PCoreSchoolProfile profile = MySchoolDay.app.currentSchoolProfile;
    }


    /**
     * True when the loaded dayType is a special-day code. A null record code becomes "OT" in
     * date() and counts here too.
     */
    public boolean isSpecialDay() {
        if (dictSpecialDays.containsKey(dayType)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Loads one day into the shared state. It resets the zone maps, sets the date header's text
     * and colours, reads the day's record, and gathers and sorts events. It then fills each zone
     * from the day type or the day's custom schedule and adds notes, channel events and tags. The
     * Calendar passed in becomes currentDate itself.
     */
    public void date(Calendar date)
    {
        try {
            // Rebuilds block names and semester boundaries on every load. Failures are ignored,
            // and dictBlockNames keeps its earlier entries.
            loadBlockNames();
        } catch (IOException e) {
        } catch (Exception ex) {
        }

        setupProfile();



        resetBlocks();

        String locale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage(); // API 24
        } else {
            locale = Resources.getSystem().getConfiguration().locale.getLanguage();
        }

        // Fresh lists on each call, so events never carry over between days.
        schoolEvents = new ArrayList<>();
        localEvents = new ArrayList<>();
        allEvents = new ArrayList<>();
        eventColor = 0;
        String dateAlt = null;
        // yyyy-MM-dd in the default locale. This string is the key for the school-day store, for
        // channel events and for a custom schedule's zone entries.
        SimpleDateFormat sdfdateAlt = new SimpleDateFormat("yyyy-MM-dd");
        dateAlt = sdfdateAlt.format(date.getTime());
        currentDate = date;
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        sdf.setCalendar(date);
        dayString = sdf.format(date.getTime());
        SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd, yyyy");
        sdf2.setCalendar(date);
        dateString = sdf2.format(date.getTime());
        tagString = "";
        dateBackground = 0xFFCCCCCC;
        dateColor = 0xFF000000;

        TodoProvider todosdb = new TodoProvider(context, "");


        // calendar2 has the current time of day on the requested date. Comparing it with now and
        // with now plus one day tells whether the date is past, today, tomorrow or later.
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = (Calendar) calendar1.clone();
        Calendar calendarTmrw = (Calendar) calendar1.clone();
        calendar2.set(Calendar.YEAR, currentDate.get(Calendar.YEAR));
        calendar2.set(Calendar.MONTH, currentDate.get(Calendar.MONTH));
        calendar2.set(Calendar.DAY_OF_MONTH, currentDate.get(Calendar.DAY_OF_MONTH));

        calendarTmrw.add(Calendar.DAY_OF_MONTH, 1);

        // A later day gets black text, plus the TOMORROW tag when it is exactly tomorrow. Today
        // and earlier days get white text; today then also gets a black background and the TODAY
        // tag.
        int comp = calendar2.compareTo(calendar1);
        if (comp == 1) {
            dateColor = 0xFF000000;
            if (calendar2.equals(calendarTmrw)) {
                tagString = context.getString(R.string.str_TOMORROW);
            }
        } else {
            dateColor = 0xFFFFFFFF;
        }
        if (calendar2.equals(calendar1)) {
            dateBackground = 0xFF000000;
            tagString = context.getString(R.string.str_TODAY);
        }

        // The record is looked up by the yyyy-MM-dd string. daytype, scheduleJSON, extraString1
        // and eventJSON all come from it.
        SchoolDayItem schooldayitem = schooldaysdb.findDate(dateAlt);

        dayType = "OT";
        typeString = "";
        customScheduleJSON = "";
        extraString1 = "";
        eventListJSON = "";

        // A code in dictSpecialDays makes the day special. Any other code without a
        // "<code>display" entry becomes "OT" but stays non-special; the zone loop still looks it
        // up under the record's own code, finds no count and fills zero zones.
        Boolean isSpecialDay = false;
        dayType = schooldayitem.daytype;
        if (dayType == null || dayType.equals("")) {
            dayType = "OT";
        }
        if (dictSpecialDays.containsKey(dayType)) {
            isSpecialDay = true;
        }
        if (!isSpecialDay && !dictDayBlocks.containsKey(dayType.concat("display"))) {
            dayType = "OT";
            typeString = "";
        }

        customScheduleJSON = schooldayitem.scheduleJSON;
        extraString1 = schooldayitem.extraString1;
        eventListJSON = schooldayitem.eventJSON;

        // Only records marked EVENTLIST carry school events.
        if (extraString1.equals("EVENTLIST") && eventListJSON.length() > 0) {
            schoolEvents.addAll(SchoolEvent.eventsFromJSON(eventListJSON));
        }

        // Must come after currentDate is assigned above, because the stored key is built from it.
        loadLocalEvents();

        zoneCount = zonesMax;
        String dayType1 = schooldayitem.daytype;
        // Semester 2 gives offset 200 and semester 3 gives 300, matching the CLASS201 and CLASS301
        // ranges; semester 1 keeps 0.
        int semesternum = whichSemester(currentDate);
        int blockoffset = 0;
        if (semesternum > 1) {
            blockoffset = 100 * (semesternum);
        }

        // Channel events for the date are used twice: as list entries here and as zone annotations
        // in the loop below.
        ArrayList<ChannelEventItem> channelEvents = MySchoolDay.app.channelEventsMgr.findDate(dateAlt);

        allEvents.addAll(schoolEvents);
        allEvents.addAll(localEvents);
        for (ChannelEventItem n : channelEvents) {
            // Channel event times are minutes after midnight, so 605 becomes "10:05". ALLDAY
            // events get an empty time, which sorts first.
            String timeStr = String.format("%02d:%02d", n.time / 60, n.time % 60);
            String detailStr = "";
            if (n.link != null && n.link.length() > 0) {
                detailStr = detailStr + n.link;
            }
            if (n.attachment != null && n.attachment.length() > 0) {
                detailStr = detailStr + "\n" + n.attachment;
            }
            if (n.block.equals("ALLDAY")) {
                timeStr = "";
            }
            SchoolEvent sch = new SchoolEvent(n.title, detailStr, "", n.channel, timeStr);
            allEvents.add(sch);
        }

        // Phone calendar events are added only when the setting is on; getPhoneCalendarEvents
        // handles the permission check.
        if (AppSettings.sharedSettings().showPhoneCalendar) {
            allEvents.addAll(getPhoneCalendarEvents(date));
        }

        // Sorts by time string, not by numeric value. "09:00" sorts before "10:00" but "9:00"
        // sorts after it, and empty times come first.
        Collections.sort(allEvents, new Comparator<SchoolEvent>() {
            @Override
            public int compare(SchoolEvent o1, SchoolEvent o2) {
                return o1.time.compareToIgnoreCase(o2.time);
            }
        });

        String[] zonesArray = {"Z1", "Z2", "Z3", "Z4", "Z5", "Z6", "Z7", "Z8", "Z9", "Z10", "Z11", "Z12", "Z13", "Z14", "Z15"};
        String key = "";
        String value = "";
        String timetableName = "";
        Boolean usingCustomScheduleLocal = false;

        // A custom schedule with at least one block replaces the day's layout. Its blocks are
        // stored under the date string exactly as loadDayTypes stores a day type, and the day
        // stops being special.
        if (customScheduleJSON.length() > 0) {

            try {
                JSONObject scheduleJSON = new JSONObject(customScheduleJSON);
                JSONObject allTimetables = scheduleJSON.optJSONObject("schedule");
                String title = allTimetables.getString("title");
                // This local array shadows the currentTimetable field.
                JSONArray currentTimetable = allTimetables.optJSONArray("blocks");

                if (currentTimetable != null) {
                    if (currentTimetable.length() > 0) {
                        // the day's own schedule is keyed by its date
                        dayType1 = dateAlt;

                        dictDayBlocks.put(dateAlt.concat("display"), title);
                        dictDayBlocks.put(dateAlt.concat("count"), String.valueOf(currentTimetable.length()));

                        for (int i = 0; i < currentTimetable.length(); i++) {
                            String newKey = dateAlt.concat(zonesArray[i]);
                            JSONObject blockObject = currentTimetable.getJSONObject(i);
                            String block = blockObject.getString("class");
                            if (!block.startsWith("_")) {
                                String blockKey = getKeyForBlock(block);
                                if (!blockKey.equals("NOTFOUND")) {
                                    block = blockKey;
                                }
                            }
                            String startTime = blockObject.getString("start");
                            String endTime = blockObject.getString("end");
                            dictDayBlocks.put(newKey, block);
                            dictDayBlocks.put(newKey + "start", startTime);
                            dictDayBlocks.put(newKey + "end", endTime);
                        }
                        // Marks the date-keyed layout so that the alternate-schedule suffix is not
                        // added to it.
                        usingCustomScheduleLocal = true;
                        isSpecialDay = false;
                    }
                }
            } catch (JSONException ex) {
                Log.d("JSON ERROR", ex.toString());
            }
        }

        if (isSpecialDay) {
            typeString = dictSpecialDays.get(dayType);
        }


        if (!isSpecialDay) {
            String daytypekey = dayType1;
            // The alternate schedule is read from the day type key plus "_", for example
            // "A_display" and "A_Z1". Custom schedules ignore it.
            if (usingAltSchedule && !usingCustomScheduleLocal) {
                daytypekey = dayType1 + "_";
            }
            typeString = dictDayBlocks.get(daytypekey.concat("display"));
            String zoneCountText = dictDayBlocks.get(daytypekey.concat("count"));
            // A missing count, or one stored as the text "null", gives zero zones.
            if (zoneCountText == null) {
                zoneCountText = "0";
            }
            if (zoneCountText.equals("null")) {
                zoneCountText = "0";
            }
            // Zone i from 0 to zoneCount-1 reads "<key>Z<i+1>" and its start and end entries from
            // dictDayBlocks.
            zoneCount = Integer.parseInt(zoneCountText);
            for (int i = 0; i < zoneCount; i++) {
                key = zonesArray[i];
                value = daytypekey.concat(zonesArray[i]);
                if (dictDayBlocks.get(value) != null) {
                    // AM, LUNCH and PM zones show the user's pick for this weekday. For each
                    // extracurricular day name contained in the day type key, its non-empty pick
                    // is appended after a space.
                    if (dictDayBlocks.get(value).equals("AM")) {
                        blocks.put(key, dictMyXCBlocks.get("AM-" + dayString));
                        blocksPrefixed.put(key, dictMyXCBlocks.get("AM-" + dayString));
                        blockStart.put(key, " " + dictDayBlocks.get(value + "start"));
                        blockEnd.put(key, dictDayBlocks.get(value + "end") + " ");
                        // AM and PM zones end up with empty times, so the event window below
                        // borrows neighbouring zones' times for them.
                        blockStart.put(key, "");
                        blockEnd.put(key, "");

                        if (MySchoolDay.app.currentSchoolProfile.timetableXCDays) {
                            for (String xcday : MySchoolDay.app.currentSchoolProfile.timetableXCDayList) {
                                if (xcday != null) {
                                    if (daytypekey != null) {
                                        if (dictMyXCBlocks != null) {
                                            if ((daytypekey.contains(xcday)) && dictMyXCBlocks.get("AM-" + xcday) != null && dictMyXCBlocks.get("AM-" + xcday).length() > 0) {
                                                blocks.put(key, blocks.get(key) + " " + dictMyXCBlocks.get("AM-" + xcday));
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } else if (dictDayBlocks.get(value).equals("LUNCH")) {
                        // Unlike AM and PM, LUNCH zones keep their start and end times.
                        blocks.put(key, dictMyXCBlocks.get("LUNCH-" + dayString));
                        blocksPrefixed.put(key, dictMyXCBlocks.get("LUNCH-" + dayString));
                        blockStart.put(key, " " + dictDayBlocks.get(value + "start"));
                        blockEnd.put(key, dictDayBlocks.get(value + "end") + " ");

                        if (MySchoolDay.app.currentSchoolProfile.timetableXCDays) {
                            for (String xcday : MySchoolDay.app.currentSchoolProfile.timetableXCDayList) {
                                if (daytypekey.contains(xcday) && dictMyXCBlocks.get("LUNCH-" + xcday) != null && dictMyXCBlocks.get("LUNCH-" + xcday).length() > 0) {
                                    blocks.put(key, blocks.get(key) + " " + dictMyXCBlocks.get("LUNCH-" + xcday));
                                }
                            }
                        }

                    } else if (dictDayBlocks.get(value).equals("PM")) {
                        blocks.put(key, dictMyXCBlocks.get("PM-" + dayString));
                        blocksPrefixed.put(key, dictMyXCBlocks.get("PM-" + dayString));
                        blockStart.put(key, " " + dictDayBlocks.get(value + "start"));
                        blockEnd.put(key, dictDayBlocks.get(value + "end") + " ");
                        blockStart.put(key, "");
                        blockEnd.put(key, "");

                        if (MySchoolDay.app.currentSchoolProfile.timetableXCDays) {
                            for (String xcday : MySchoolDay.app.currentSchoolProfile.timetableXCDayList) {
                                if (daytypekey.contains(xcday) && dictMyXCBlocks.get("PM-" + xcday) != null && dictMyXCBlocks.get("PM-" + xcday).length() > 0) {
                                    blocks.put(key, blocks.get(key) + " " + dictMyXCBlocks.get("PM-" + xcday));
                                }
                            }
                        }

                    }
                    else if ( dictDayBlocks.get(value).equals("TUTORIAL")
                            || dictDayBlocks.get(value).equals("PLC")
                            || dictDayBlocks.get(value).equals("COLLABORATION")
                            || dictDayBlocks.get(value).equals("ASSEMBLY")
                            || dictDayBlocks.get(value).equals("FLEX")
                            || dictDayBlocks.get(value).equals("COURSECOMP")
                            || dictDayBlocks.get(value).equals("EXAMS")
                            || dictDayBlocks.get(value).equals("PLT")
                            || dictDayBlocks.get(value).equals("SR")
                            || dictDayBlocks.get(value).equals("TA")
                            || dictDayBlocks.get(value).equals("EQAO")
                            || dictDayBlocks.get(value).equals("HOMEROOM")
                            || dictDayBlocks.get(value).equals("LATESTART")
                            )
                    {
                        // Special blocks show their fixed label from dictMyBlocks, keyed by the
                        // block name itself.
                        blocks.put(key, dictMyBlocks.get(dictDayBlocks.get(value)));
                        blocksPrefixed.put(key, dictMyBlocks.get(dictDayBlocks.get(value)));
                        blockStart.put(key, " " + dictDayBlocks.get(value + "start"));
                        blockEnd.put(key, dictDayBlocks.get(value + "end") + " ");
                    }
                    else if (dictDayBlocks.get(value).equals("ADVISORY")) {
                        // Advisory shows the localised string rather than the dictMyBlocks label.
                        blocks.put(key, context.getString(R.string.str_Advisory));
                        blocksPrefixed.put(key, context.getString(R.string.str_Advisory));
                        blockStart.put(key, " " + dictDayBlocks.get(value + "start"));
                        blockEnd.put(key, dictDayBlocks.get(value + "end") + " ");
                    }
                    else if (dictDayBlocks.get(value).startsWith("_")) {
                        // A literal block such as "_Recess" shows as "Recess".
                        blocks.put(key, dictDayBlocks.get(value).substring(1));
                        blocksPrefixed.put(key, dictDayBlocks.get(value).substring(1));
                        blockStart.put(key, " " + dictDayBlocks.get(value + "start"));
                        blockEnd.put(key, dictDayBlocks.get(value + "end") + " ");
                    } else if (dictDayBlocks.get(value).startsWith("CLASS")) {
                        // read preferences for block name
                        int classNumber = Integer.parseInt(dictDayBlocks.get(value).replaceAll("[\\D]", "")) + blockoffset;

                        // Digits are taken from the stored key and shifted by the semester offset.
                        // "CLASS3" in semester 2 becomes 3+200, so the user's name for CLASS203 is
                        // shown.
                        String cindex = "CLASS" + String.valueOf(classNumber);
                        blocks.put(key, dictMyBlocks.get(cindex));
                        timetableName = dictBlockNames.get(cindex);

                        // The timetable's own name is placed directly before the user's name, with
                        // no separator.
                        blocksPrefixed.put(key, timetableName + blocks.get(key));
                        Integer iColor = 0;
                        Integer aColor = dictMyColors.get(cindex);
                        if (aColor != null) {
                            iColor = aColor;
                        }
                        // Palette colour at alpha 102 of 255, about 40% opaque. A CLASSn with no
                        // stored colour uses index 0.
                        colors.put(key, Color.argb(102, Color.red(HGACoreUtils.colorArray[iColor]), Color.green(HGACoreUtils.colorArray[iColor]), Color.blue(HGACoreUtils.colorArray[iColor])));
                        colorIndexes.put(key, iColor);
                        blockStart.put(key, " " + dictDayBlocks.get(value + "start"));
                        blockEnd.put(key, dictDayBlocks.get(value + "end") + " ");

                        // check if block a lunch block
                        if (lunchBlocks.contains(cindex)) {
                            // The weekday's LUNCH pick is appended with no space between it and
                            // the class name.
                            blocks.put(key, blocks.get(key) + dictMyXCBlocks.get("LUNCH-" + dayString));
                            blocksPrefixed.put(key, blocksPrefixed.get(key) + dictMyXCBlocks.get("LUNCH-" + dayString));

                            if (MySchoolDay.app.currentSchoolProfile.timetableXCDays) {
                                for (String xcday : MySchoolDay.app.currentSchoolProfile.timetableXCDayList) {
                                    if (daytypekey.contains(xcday) && dictMyXCBlocks.get("LUNCH-" + xcday) != null && dictMyXCBlocks.get("LUNCH-" + xcday).length() > 0) {
                                        blocks.put(key, blocks.get(key) + " " + dictMyXCBlocks.get("LUNCH-" + xcday));
                                    }
                                }
                            }

                        }
                    } else {
                        // Any other name is shown as written, with blank times. This includes a
                        // name that getKeyForBlock could not map.
                        blocks.put(key, dictDayBlocks.get(value));
                        blocksPrefixed.put(key, dictDayBlocks.get(value));
                        blockStart.put(key, " ");
                        blockEnd.put(key, " ");
                    }
                }
                String blockName = blocks.get(key);
                classForBlock.put(key, blockName);
                SimpleDateFormat sdfe = new SimpleDateFormat ( "yyyy-MM-dd" );
                // Per-zone user note, stored under a key such as "<yyyy-MM-dd>.EVENT.Z3" and
                // appended after a bullet.
                String eventNote = sdfe.format(currentDate.getTime()) + ".EVENT." + key;
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                String note = settings.getString(eventNote, "");
                if (!note.isEmpty()) {
                    blocks.put(key, (blocks.get(key) + " \u2022 " + note));
                    blocksPrefixed.put(key, (blocksPrefixed.get(key) + " \u2022 " + note));
                }

                // Builds the zone's window in minutes after midnight for matching channel events;
                // " 8:30" gives 8*60+30=510. A start without a colon borrows the previous zone's
                // end plus one minute, so an end of 10:15 gives 616. An end without a colon
                // borrows the next zone's start minus one for the first zone only; for other zones
                // the window runs to 1440.
                int beventTime = 0;
                if (blockStart.get(key) != null) {
                    String[] beventTimeStr = blockStart.get(key).split(":");
                    if (beventTimeStr.length > 1) {
                        beventTime = (Integer.parseInt(beventTimeStr[0].replace(" ", "").trim()) * 60) + Integer.parseInt(beventTimeStr[1].replace(" ", "").trim());
                    } else if (i > 0) {
                        String[] beventTimeStr2 = blockEnd.get(zonesArray[i - 1]).split(":");
                        if (beventTimeStr2.length > 1) {
                            beventTime = (Integer.parseInt(beventTimeStr2[0].replace(" ", "").trim()) * 60) + 1 + Integer.parseInt(beventTimeStr2[1].replace(" ", "").trim());
                        }
                    }
                }
                int eeventTime = 1440;
                if (blockStart.get(key) != null) {
                    String[] eeventTimeStr = blockEnd.get(key).split(":");
                    if (eeventTimeStr.length > 1) {
                        eeventTime = (Integer.parseInt(eeventTimeStr[0].replace(" ", "").trim()) * 60) + Integer.parseInt(eeventTimeStr[1].replace(" ", "").trim());
                    } else if (i == 0) {
                        String[] eeventTimeStr2 = blockStart.get(zonesArray[i + 1]).split(":");
                        if (eeventTimeStr2.length > 1) {
                            eeventTime = (Integer.parseInt(eeventTimeStr2[0].replace(" ", "").trim()) * 60) + Integer.parseInt(eeventTimeStr2[1].replace(" ", "").trim()) - 1;
                        } else {
                            eeventTime = 0;
                        }
                    }
                }

                // times before 5:00 are afternoon times written on a 12-hour clock
                if (beventTime > 0 && beventTime < 300) {
                    // For example, "1:15" parses to 75 and becomes 795, which is 13:15. A time of
                    // 0 is left unchanged.
                    beventTime = beventTime + 720;
                }
                if (eeventTime > 0 && eeventTime < 300) {
                    eeventTime = eeventTime + 720;
                }


                // A channel event goes in this zone when it has no block and its time falls inside
                // the window, or when its block names this zone key. One marker is appended for an
                // attachment and another for a link.
                for (ChannelEventItem n : channelEvents) {
                    if (n.time >= beventTime && n.time <= eeventTime && n.block.isEmpty()) {
                        blocks.put(key, (blocks.get(key) + " \u2022 " + n.title));
                        blocksPrefixed.put(key, (blocksPrefixed.get(key) + " \u2022 " + n.title));
                        if (n.attachment != null && n.attachment.length() > 0) {
                            blocks.put(key, (blocks.get(key) + "\uD83D\uDCCE"));
                            blocksPrefixed.put(key, (blocksPrefixed.get(key) + "\uD83D\uDCCE"));
                        }
                        if (n.link != null && n.link.length() > 0) {
                            blocks.put(key, (blocks.get(key) + "\uD83C\uDF0D"));
                            blocksPrefixed.put(key, (blocksPrefixed.get(key) + "\uD83C\uDF0D"));
                        }
                    } else if (n.block.equals(key)) {
                        blocks.put(key, (blocks.get(key) + " \u2022 " + n.title));
                        blocksPrefixed.put(key, (blocksPrefixed.get(key) + " \u2022 " + n.title));
                        if (n.attachment != null && n.attachment.length() > 0) {
                            blocks.put(key, (blocks.get(key) + "\uD83D\uDCCE"));
                            blocksPrefixed.put(key, (blocksPrefixed.get(key) + "\uD83D\uDCCE"));
                        }
                        if (n.link != null && n.link.length() > 0) {
                            blocks.put(key, (blocks.get(key) + "\uD83C\uDF0D"));
                            blocksPrefixed.put(key, (blocksPrefixed.get(key) + "\uD83C\uDF0D"));
                        }
                    }
                }
                Boolean hasNote = false;
                if (AppSettings.sharedSettings().showNotesTag) {
                    // Notes are looked up as "<label>-NOTES", so all zones with the same label
                    // share one note.
                    String notes = settings.getString(blockName + "-NOTES", "");
                    if (!TextUtils.isEmpty(notes)) {
                        hasNote = true;
                        String taggedLabel = blocks.get(key) + " \ud83d\udcdd";
                        String taggedPrefixed = blocksPrefixed.get(key) + " \ud83d\udcdd";
                        blocks.put(key, taggedLabel);
                        blocksPrefixed.put(key, taggedPrefixed);
                    }
                }
                if (AppSettings.sharedSettings().showTodosTag) {
                    if (!todosdb.findIncomplete(blockName).isEmpty()) {
                        String prefix = " ";
                        if (hasNote) {
                            prefix = "";
                        }
                        String taggedLabel = blocks.get(key) + prefix + "\u2611\ufe0f";
                        String taggedPrefixed = blocksPrefixed.get(key) + prefix + "\u2611\ufe0f";
                        blocks.put(key, taggedLabel);
                        blocksPrefixed.put(key, taggedPrefixed);
                        hasNote = true;
                    }
                }
                if (AppSettings.sharedSettings().showPhotosTag) {
                    // Photos are found by file name in the app's external files directory: any
                    // plain file whose name contains "<schoolKey>_<label>_PHOTONOTE_" counts.
                    File externalFilesDir = context.getExternalFilesDir(null);
                    if (externalFilesDir != null) {
                        File[] files = externalFilesDir.listFiles();
                        Boolean hasPhotos = false;
                        for (File f : files) {
                            if (!f.isDirectory()) {
                                if ((f.getName().contains(MySchoolDay.app.currentSchoolProfile.schoolKey + "_" + blockName + "_PHOTONOTE_"))) {
                                    hasPhotos = true;
                                }
                            }
                        }
                        if (hasPhotos) {
                            String prefix = " ";
                            if (hasNote) {
                                prefix = "";
                            }
                            String taggedLabel = blocks.get(key) + prefix + "\ud83d\udcf7";
                            String taggedPrefixed = blocksPrefixed.get(key) + prefix + "\ud83d\udcf7";
                            blocks.put(key, taggedLabel);
                            blocksPrefixed.put(key, taggedPrefixed);
                        }
                    }
                }
            }
        }
        // A day type with no display entry leaves typeString null from the lookup above, so it is
        // normalised here and callers always get a string.
        if (typeString == null) {
            typeString = "";
        }
    }


    /**
     * Returns the device calendar's events that touch the given day, as SchoolEvents with category
     * PHONE. Without READ_CALENDAR permission, it asks for the permission and returns an empty
     * list for this call.
     */
    public ArrayList<SchoolEvent> getPhoneCalendarEvents(Calendar currentDate) {
        // Cloned so the caller's Calendar keeps its time. Each get call makes the Calendar
        // recompute after the preceding set.
        Calendar startTime2 = (Calendar) currentDate.clone();
        startTime2.set(Calendar.HOUR_OF_DAY, 0);
        startTime2.get(Calendar.HOUR_OF_DAY);
        startTime2.set(Calendar.MINUTE, 0);
        startTime2.get(Calendar.MINUTE);
        startTime2.set(Calendar.MILLISECOND, 0);
        startTime2.get(Calendar.MILLISECOND);

        MySchoolDay thisapp = MySchoolDay.app;

        ArrayList<SchoolEvent> res = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(thisapp, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(thisapp,
                    new String[]{Manifest.permission.READ_CALENDAR},
                    90909);
            return res;
        } else {
            ContentResolver cr = thisapp.getContentResolver();
            final String[] CALENDAR_PROJECTION = new String[] {
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.CALENDAR_COLOR,
            };
            String calid = "";
            String calcolor = "";
            // First builds a map from calendar id to hex colour, used when an event has no colour
            // of its own. A null calendar colour maps to an empty string.
            Cursor curCalendar = cr.query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION, null, null, null);
            Map<String, String> calendarColors = new HashMap<String, String>();
            try {
                if (curCalendar.getCount() > 0) {
                    while (curCalendar.moveToNext()) {
                        calid = curCalendar.getString(0);
                        calcolor = curCalendar.getString(2);
                        if (calcolor == null) {
                            calendarColors.put(calid, "");
                        } else {
                            Integer ecolor = Integer.valueOf(calcolor);
                            String hexColor = HGACoreUtils.colorToHex(ecolor);
                            calendarColors.put(calid, hexColor);
                        }
                    }
                }
            } catch (AssertionError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (curCalendar != null) curCalendar.close();
            }
            // Floors the start to a multiple of 100000 ms. This drops the seconds left in
            // startTime2, whose SECOND field is never cleared, as long as local midnight itself
            // falls on such a multiple.
            long dayStartMillis = startTime2.getTimeInMillis() / 100000 * 100000;
            long dayEndMillis = dayStartMillis + 86400000;
            // Matches events that start within the day, events that began earlier and end after
            // its start, and all-day events that start within it. DTSTART and DTEND are epoch
            // milliseconds.
            String selection =
                    "((" + CalendarContract.Events.DTSTART + ">=" + dayStartMillis + " and " + CalendarContract.Events.DTSTART + "<" + dayEndMillis + ")" +
                            " or ("+ CalendarContract.Events.DTEND + ">" + dayStartMillis + " and " + CalendarContract.Events.DTSTART + "<" + dayEndMillis + ")" +
                            " or (" + CalendarContract.Events.ALL_DAY + "=1 and " + CalendarContract.Events.DTSTART + ">=" + dayStartMillis + " and " + CalendarContract.Events.DTSTART + "<" + dayEndMillis + "))";
            final String[] EVENT_PROJECTION = new String[] {
                    CalendarContract.Events._ID,
                    CalendarContract.Events.CALENDAR_ID,
                    CalendarContract.Events.TITLE,
                    CalendarContract.Events.EVENT_LOCATION,
                    CalendarContract.Events.DESCRIPTION,
                    CalendarContract.Events.EVENT_TIMEZONE,
                    CalendarContract.Events.EVENT_COLOR,
                    CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND,
                    CalendarContract.Events.ALL_DAY,
            };
            // Rows come back in the provider's order; date() later sorts them together with the
            // other events by time.
            Cursor cur = cr.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, selection, null, null);
            Log.d("=================", String.valueOf(cur.getCount()));
            while (cur.moveToNext()) {

                long dtstart = cur.getLong( cur.getColumnIndex(CalendarContract.Events.DTSTART) );
                long dtend = cur.getLong( cur.getColumnIndex(CalendarContract.Events.DTEND) );
                String ecolor = HGACoreUtils.colorToHex(cur.getInt( cur.getColumnIndex(CalendarContract.Events.EVENT_COLOR) ));
                String cid = cur.getString(cur.getColumnIndex(CalendarContract.Events.CALENDAR_ID));
                // Falls back to the owning calendar's colour when the event's hex colour is null
                // or empty.
                if (ecolor == null || ecolor.equals("")) {
                    ecolor = calendarColors.get(cid);
                }
                SchoolEvent sch2 = new SchoolEvent(cur.getString(cur.getColumnIndex(CalendarContract.Events.TITLE)),"",ecolor,"PHONE");
                sch2.detail =  cur.getString(cur.getColumnIndex(CalendarContract.Events.DESCRIPTION)) != null ? cur.getString(cur.getColumnIndex(CalendarContract.Events.DESCRIPTION)) : "";
                if(cur.getString(cur.getColumnIndex(CalendarContract.Events.EVENT_LOCATION)) != null && !cur.getString(cur.getColumnIndex(CalendarContract.Events.EVENT_LOCATION)).equals("")) {
                    sch2.location = cur.getString(cur.getColumnIndex(CalendarContract.Events.EVENT_LOCATION));
                }
                // Rows lacking a time zone or an ALL_DAY value are dropped.
                if(cur.getString(cur.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE)) != null &&
                        cur.getString(cur.getColumnIndex(CalendarContract.Events.ALL_DAY)) != null) {

                    // Timed events not in UTC are formatted in the event's own zone as "HH:mm", and
                    // so is the end time when DTEND is set.
                    if (!cur.getString(cur.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE)).equals("UTC") && !cur.getString(cur.getColumnIndex(CalendarContract.Events.ALL_DAY)).equals("1")) {

                        Calendar d1 = Calendar.getInstance(TimeZone.getTimeZone(cur.getString(cur.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE))));
                        d1.setTimeInMillis(dtstart);
                        if (!cur.getString(cur.getColumnIndex(CalendarContract.Events.ALL_DAY)).equals("1")) {
                            DateFormat df = new SimpleDateFormat("HH:mm");
                            sch2.time = df.format(d1.getTime());
                            if (cur.getString(cur.getColumnIndex(CalendarContract.Events.DTEND)) != null &&
                                    !cur.getString(cur.getColumnIndex(CalendarContract.Events.DTEND)).equals("")) {
                                Calendar d2 = Calendar.getInstance(TimeZone.getTimeZone(cur.getString(cur.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE))));
                                d2.setTimeInMillis(dtend);
                                sch2.endtime = df.format(d2.getTime());
                            }
                            res.add(sch2);
                        }
                    } else {
                        // UTC and all-day events are shifted by the device zone's offset at the
                        // day start. With the device at UTC-5 the offset is -18000000, so an
                        // all-day event stored at 00:00 UTC moves to 05:00 UTC, which is local
                        // midnight. The event is kept when that lands within the day or spans its
                        // start.
                        long dtstart3 = dtstart - TimeZone.getDefault().getOffset(startTime2.getTimeInMillis());
                        long dtend3 = dtend - TimeZone.getDefault().getOffset(startTime2.getTimeInMillis());
                        if ( (dtstart3 >= dayStartMillis && dtstart3 < dayEndMillis) || (dtstart3 < dayStartMillis && dtend3 > dayStartMillis) ) {
                            res.add(sch2);
                        }
                    }

                }

            }
            cur.close();
            return res;
        }
    }




    /**
     * Maps a timetable block name to the CLASSn key whose dictBlockNames value equals it. It
     * checks numbers 1 to 98 of semester 1, then 201 to 298, then 301 to 398, and the first match
     * wins, so a name used in two semesters resolves to the earlier one. Special names come back
     * unchanged; with no match it returns "NOTFOUND".
     */
    public String getKeyForBlock(String block)
    {
        Log.d("looking for ", block);
        if (specialBlocksList.contains(block)) {

            return block;
        }
        for (int i = 1; i < 99; i++)
        {
            String tempKey = String.format("CLASS%d", i);
            if (dictBlockNames.containsKey(tempKey)) {
                if (dictBlockNames.get(tempKey).equals(block)) {
                    return tempKey;
                }
            }
        }
        for (int i = 1; i < 99; i++)
        {
            String tempKey = String.format("CLASS%d", i + 200);
            if (dictBlockNames.containsKey(tempKey)) {
                if (dictBlockNames.get(tempKey).equals(block)) {
                    return tempKey;
                }
            }
        }
        for (int i = 1; i < 99; i++)
        {
            String tempKey = String.format("CLASS%d", i + 300);
            if (dictBlockNames.containsKey(tempKey)) {
                if (dictBlockNames.get(tempKey).equals(block)) {
                    return tempKey;
                }
            }
        }
        return "NOTFOUND";
    }


    /**
     * Weighted brightness of the RGB channels using the Rec. 709 coefficients; true at 0.6 or
     * more. White gives 1.0 and pure green 0.7152, so both are light; pure red gives 0.2126 and is
     * not.
     */
    static boolean isLightColor(int color) {
        return (
                (Color.red(color) / 255.0f * 0.2126f) +
                        (Color.green(color) / 255.0f * 0.7152f) +
                        (Color.blue(color) / 255.0f * 0.0722f)) >= 0.6;
    }


    /**
     * Builds HTML for the loaded day: a style block, each event's own HTML from allEvents, then a
     * list of per-zone user notes when at least one exists. It reads currentDate and allEvents, so
     * date() must have run first.
     */
    public String dayDetailHTML()
    {
        SimpleDateFormat sdfdate = new SimpleDateFormat ( "yyyy-MM-dd" );

        String htmlStr = "<style>td { text-align: right; "
                + " color: #880088;"
                + " font-size: smaller; } .detailicon { text-align: right; width: 1.5em; vertical-align: top; }</style>";

        if (allEvents.size() > 0) {
            htmlStr = htmlStr + "<div style=\"padding-top: 10px;\">";
            for (SchoolEvent se : allEvents) {
                htmlStr = htmlStr + se.htmlForEvent();
            }
            htmlStr = htmlStr + "</div>";
        }

        int numEvents = 0;
        String notesHtml = "<hr /><ul>";
        String[] zonesArray = {"Z1", "Z2", "Z3", "Z4", "Z5", "Z6", "Z7", "Z8", "Z9", "Z10", "Z11", "Z12", "Z13", "Z14", "Z15"};
        String key = "";
        // Scans zonesMax zones, not just the loaded day's zoneCount, so notes saved on any zone of
        // the date are listed.
        for (int i = 0; i < zonesMax; i++) {
            key = zonesArray[i];
            String eventNote2 = sdfdate.format(currentDate.getTime()) + ".EVENT." + key;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String note = settings.getString(eventNote2, "");
            if (!note.isEmpty()) {
                notesHtml = notesHtml + "<li>" + note + "</li>";
                numEvents = numEvents + 1;
            }
        }
        notesHtml = notesHtml + "</ul>";

        if (numEvents > 0) {
            return htmlStr + notesHtml;
        }

        return htmlStr;
    }

    /**
     * Writes localEvents as a JSON array under "<yyyy-MM-dd>.LOCALEVENTS" for the loaded day.
     * commit writes synchronously, so the stored copy is in place when this returns.
     */
    public void saveLocalEvents() {
        SimpleDateFormat sdfe = new SimpleDateFormat("yyyy-MM-dd");
        String keyStr = sdfe.format(currentDate.getTime()) + ".LOCALEVENTS";
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        JSONArray jsonarray = new JSONArray();
        for (SchoolEvent se : localEvents) {
            JSONObject jsonobj = se.asJSON();
            jsonarray.put(jsonobj);
        }
        String eventJSON = jsonarray.toString();
        sharedPrefs.edit().putString(keyStr, eventJSON).commit();

    }

    /**
     * Reads the loaded day's local events back and sorts them by time string, with missing fields
     * becoming empty strings. When nothing is stored, localEvents is left as it was; date()
     * empties it just before calling this.
     */
    public void loadLocalEvents() {
        SimpleDateFormat sdfe = new SimpleDateFormat("yyyy-MM-dd");
        String keyStr = sdfe.format(currentDate.getTime()) + ".LOCALEVENTS";
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String eventJSON = sharedPrefs.getString(keyStr, "");
        try {
            if (!eventJSON.isEmpty()) {
                JSONArray jsonarray = new JSONArray(eventJSON);
                localEvents = new ArrayList<SchoolEvent>();
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonobject = jsonarray.optJSONObject(i);
                    SchoolEvent se = new SchoolEvent(jsonobject.optString("title", ""), jsonobject.optString("detail", ""), jsonobject.optString("color", ""), jsonobject.optString("category", ""), jsonobject.optString("time", ""));
                    localEvents.add(se);
                }
                Collections.sort(localEvents, new Comparator<SchoolEvent>() {
                    @Override
                    public int compare(SchoolEvent o1, SchoolEvent o2) {
                        return o1.time.compareToIgnoreCase(o2.time);
                    }
                });
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }


    // return what current semester number is
    public int whichSemester(Calendar cal) {

        setupProfile();

        // Starts at semester 1 and adds one for each semesterChanges start date on or before cal,
        // so with two start dates and cal between them the result is 2. Slashes become dashes so
        // that both separators parse, and unparsable entries are skipped.
        int returnValue = 1;
        if (cal != null && MySchoolDay.app.currentSchoolProfile.semesterChanges != null) {
            for (String s : MySchoolDay.app.currentSchoolProfile.semesterChanges) {
                Calendar startsCal = Calendar.getInstance();
                String format = "yyyy-MM-dd";
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                s = s.replaceAll("/", "-");
                try {
                    startsCal.setTime(sdf.parse(s));
                    if (!cal.before(startsCal)) {
                        returnValue++;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return returnValue;
    }


    /**
     * Builds HTML for today and the next 90 days by loading each day with date() and appending its
     * events and per-zone notes. Today and tomorrow always get a heading; later days get one only
     * when they have events or notes. The heading border uses the school profile's RGB colour, and
     * showLinks adds a Go link carrying the day's date.
     */
    public String getUpcomingHtml(boolean showLinks, String eventsToShow) {

        Calendar c = Calendar.getInstance();
        Calendar savedDate = currentDate;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String htmlStr = "";

        String htmlStyle = "<style>td { text-align: right;"
                + " color: #770077;"
                + " font-size: smaller; } .detailicon { text-align: right; width: 1.5em; vertical-align: top; }</style>";
        htmlStr = htmlStr + htmlStyle;


        // i runs from 0 to 90, so 91 full date() passes are made, each with its own store queries.
        for (int i = 0; i <= 90; i++)
        {
            // date(c) keeps c itself as currentDate, and c.add below then moves it forward.
            // Reloading savedDate at the end restores the caller's day.
            date(c);
            Boolean showDate = false;
            ArrayList<String> noteLines = new ArrayList<>(10);
            if (allEvents.size() > 0) {
                showDate = true;
            }
            String[] zonesArray = {"Z1", "Z2", "Z3", "Z4", "Z5", "Z6", "Z7", "Z8", "Z9", "Z10", "Z11", "Z12", "Z13", "Z14", "Z15"};
            String key = "";
            SimpleDateFormat sdfe = new SimpleDateFormat ( "yyyy-MM-dd" );
            ArrayList<ChannelEventItem> channelEvents = MySchoolDay.app.channelEventsMgr.findDate(sdfe.format(c.getTime()));
            for (int j = 0; j < zonesMax; j++)
            {
                key = zonesArray[j];

                String eventNote2 = sdfe.format(c.getTime()) + ".EVENT." + key;
                String note = settings.getString(eventNote2, "");
                if (!note.isEmpty()) {
                    showDate = true;
                    // Splitting the label at its first bullet gives the zone's name without the
                    // notes and events appended after it.
                    String[] labelParts = blocks.get(key).split("\u2022");
                    String noteLine = note + "<br />" + blockStart.get(key) + "&nbsp;(" + labelParts[0].trim() + ")";
                    noteLines.add(noteLine);
                }
            }

            // The heading shows the special-day label when there is one, and otherwise the raw day
            // code.
            String dispString = dayType;
            if (dictSpecialDays.get(dayType) != null) {
                dispString = dictSpecialDays.get(dayType);
            }

            String dateForTitle = "<a href='" + "didtap://upcoming/" + new SimpleDateFormat ( "yyyy-MM-dd" ).format(c.getTime()) + "' style='text-decoration: none;'>" + "Go" + "</a>";
            if (!showLinks) {
                dateForTitle = "";
            }

            if (i == 0) {
                String heading = "<div style='border-bottom-style: solid; border-bottom-width: 2px; border-color: " + String.format("#%02X%02X%02X", MySchoolDay.app.currentSchoolProfile.red, MySchoolDay.app.currentSchoolProfile.green, MySchoolDay.app.currentSchoolProfile.blue) + "; font-size: 1.2em; font-weight: 900;'>" + context.getString(R.string.str_TODAY) + " (" + dispString + ")<div style='display: inline-block; float: right; padding: 2px; margin: 2px; margin-right: 0px;text-align: center; color: #000'>" + dateForTitle + "</div></div>";
                htmlStr = htmlStr + heading;
            } else if (i == 1) {
                String heading = "<br /><div style='border-bottom-style: solid; border-bottom-width: 2px; border-color: " + String.format("#%02X%02X%02X", MySchoolDay.app.currentSchoolProfile.red, MySchoolDay.app.currentSchoolProfile.green, MySchoolDay.app.currentSchoolProfile.blue) + "; font-size: 1.2em; font-weight: 900;'>" + context.getString(R.string.str_TOMORROW) + " (" + dispString + ")<div style='display: inline-block; float: right; padding: 2px; margin: 2px; margin-right: 0px;text-align: center; color: #000'>" + dateForTitle + "</div></div>";
                htmlStr = htmlStr + heading;
            } else if (showDate) {
                String heading = "<br /><div style='border-bottom-style: solid; border-bottom-width: 2px; border-color: " + String.format("#%02X%02X%02X", MySchoolDay.app.currentSchoolProfile.red, MySchoolDay.app.currentSchoolProfile.green, MySchoolDay.app.currentSchoolProfile.blue) + "; font-size: 1.2em; font-weight: 900;'>" + dateString + " (" + dispString + ")<div style='display: inline-block; float: right; padding: 2px; margin: 2px; margin-right: 0px;text-align: center; color: #000'>" + dateForTitle + "</div></div>";
                htmlStr = htmlStr + heading;
            }


            if (showDate) {
                if (allEvents.size() > 0) {
                    htmlStr = htmlStr + "<div style=\"padding-top: 10px;\">";
                    for (SchoolEvent se : allEvents) {
                        htmlStr = htmlStr + se.htmlForEvent();
                    }
                    htmlStr = htmlStr + "</div>";
                }

                if (noteLines.size() > 0) {
                    htmlStr = htmlStr + "<ul style='list-style-type: circle;'>";
                    for (int j = 0; j < noteLines.size(); j++) {
                        String line = noteLines.get(j);

                        if (!line.trim().isEmpty()) {
                            htmlStr = htmlStr + "<li>" + line + "</li>";
                        }
                    }
                    htmlStr = htmlStr + "</ul>";
                }
            }
            c.add(Calendar.DATE, 1);
        }

        date(savedDate);

        return htmlStr;
    }

    /**
     * Scans today and the next 365 days, loading each with date(). It lists events whose title or
     * detail contains the text, and zone notes that contain it, all case-insensitively; days with
     * no match are left out. At the end it reloads the saved day and adds a "No results found"
     * line when nothing matched.
     */
    public String getSearchResults(String searchText) {

        Calendar c = Calendar.getInstance();
        Calendar savedDate = currentDate;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String htmlStr = "";

        String htmlStyle = "<style>td { text-align: right;"
                + " color: #880088;"
                + " font-size: smaller; } .detailicon { text-align: right; width: 1.5em; vertical-align: top; }</style>";

        htmlStr = htmlStr + htmlStyle;

        Boolean noResults = true;

        for (int i = 0; i <= 365; i++)
        {
            date(c);
            Boolean showDate = false;
            ArrayList<String> noteLines = new ArrayList<>(10);
            ArrayList<SchoolEvent> arrlistSchoolEvents = new ArrayList<>(5);
            if (allEvents.size() > 0) {
                for (SchoolEvent se : allEvents) {
                    // Title and detail are tested separately, so an event matching in both is
                    // listed twice.
                    if (se.title.toLowerCase().contains(searchText.toLowerCase())) {
                        showDate = true;
                        arrlistSchoolEvents.add(se);
                    }
                    if (!se.detail.isEmpty() && se.detail.toLowerCase().contains(searchText.toLowerCase())) {
                        showDate = true;
                        arrlistSchoolEvents.add(se);
                    }
                }
            }

            String[] zonesArray = {"Z1", "Z2", "Z3", "Z4", "Z5", "Z6", "Z7", "Z8", "Z9", "Z10", "Z11", "Z12", "Z13", "Z14", "Z15"};
            String dateForTitle2 = new SimpleDateFormat ( "yyyy-MM-dd" ).format(c.getTime());
            String key = "";
            for (int j = 0; j < zonesMax; j++)
            {
                key = zonesArray[j];

                String eventNote2 = dateForTitle2 + ".EVENT." + key;
                String note = settings.getString(eventNote2, "");

                // Only notes containing the search text are listed; the zone name shown with each
                // comes from the loaded day's blocks.
                if (!note.isEmpty() && note.toLowerCase().contains(searchText.toLowerCase())) {
                    showDate = true;
                    String[] labelParts = blocks.get(key).split("\u2022");
                    String noteLine = note + "<br />" + blockStart.get(key) + "&nbsp;(" + labelParts[0].trim() + ")";
                    noteLines.add(noteLine);
                }
            }

            String dispString = dayType;
            if (dictSpecialDays.get(dayType) != null) {
                dispString = dictSpecialDays.get(dayType);
            }
            // Unlike getUpcomingHtml, the Go link is always included.
            String dateForTitle = "<a href='" + "didtap://upcoming/" + new SimpleDateFormat ( "yyyy-MM-dd" ).format(c.getTime()) + "' style='text-decoration: none;'>" + "Go" + "</a>";

            if (showDate) {
                String heading = "<br /><div style='border-bottom-style: solid; border-bottom-width: 2px; border-color: " + String.format("#%02X%02X%02X", MySchoolDay.app.currentSchoolProfile.red, MySchoolDay.app.currentSchoolProfile.green, MySchoolDay.app.currentSchoolProfile.blue) + "; font-size: 1.2em; font-weight: 900;'>" + dateString + "<div style='display: inline-block; float: right; padding: 2px; margin: 2px; margin-right: 0px;text-align: center; color: #000'>" + dateForTitle + "</div></div>";
                htmlStr = htmlStr + heading;
            }


            if (showDate) {
                noResults = false;
                if (arrlistSchoolEvents.size() > 0) {
                    htmlStr = htmlStr + "<div style=\"padding-top: 10px;\">";
                    for (SchoolEvent se : arrlistSchoolEvents) {
                        htmlStr = htmlStr + se.htmlForEvent();
                    }
                    htmlStr = htmlStr + "</div>";
                }
                if (noteLines.size() > 0) {
                    htmlStr = htmlStr + "<ul style='list-style-type: circle;'>";
                    for (int j = 0; j < noteLines.size(); j++) {

                        String line = noteLines.get(j);

                        if (!line.trim().isEmpty()) {
                            htmlStr = htmlStr + "<li>" + line + "</li>";
                        }
                    }
                    htmlStr = htmlStr + "</ul>";
                }
            }

            c.add(Calendar.DATE, 1);
        }

        date(savedDate);
        if (noResults) {
            htmlStr = htmlStr + "<strong><em>No results found</em></strong>";
        }
        htmlStr = htmlStr + "<br /><br /><br /><br />";
        return htmlStr;
    }


}
