/*
 * Keeps a local SQLite cache of channel events and refreshes it from the school's web API.
 * UpdateChannelEvents, started by LoadUpdates, runs off the main thread, asks the API for each
 * subscribed channel's events and writes each row through storeChannelEvent, which replaces any
 * row with the same id. findDate and findAll read the cache back as ChannelEventItem lists.
 * findDate keeps only undeleted events on subscribed channels and strips the school key prefix
 * from their channel names. The database is opened once in the constructor and shared by these
 * methods until close is called.
 */
package ca.norrivan.hgschoolapp;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelEvents {
	/**
	 * Writable database opened in the constructor, or null if opening failed; a null here makes
	 * the queries throw inside their try blocks, so the finders return empty lists.
	 */
	private SQLiteDatabase storage;
	private SQLiteOpenHelper helper;
	private static final String DB_NAME = "agenda_events";
	private static final String TABLE_NAME = "channelevents";
	private static final int DB_VERSION = 4;
	
	
	private enum cidbIndex
	{
		cidbId, 		// 0
		cidbName, 		// 1
		cidbNumber, 	// 2
		cidbTeacher, 	// 3
		cidbLocation,	// 4
		cidbSummary,	// 5
		cidbChannel,	// 6
		cidbEmail,		// 7
		cidbPhone,		// 8
		cidbLink,		// 9
		cidbSocial		// 10
	}

	public Context context;
	private String className;

	public ChannelEvents(Context context, String classname) {
		this.context = context;
	  
		// The helper creates the table on first open and upgrades older schemas; its column order
		// fixes the cursor indexes that findAll and findDate read.
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) 
		{
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Columns id, channel, date, time, block, title, attachment and link map to cursor
				// indexes 0 to 7; IF NOT EXISTS lets onUpgrade call this again without touching an
				// existing table.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
						+ "id integer primary key, " 
						+ "channel VARCHAR(255) not null, " 
						+ "date VARCHAR(255) not null, " 
						+ "time integer, " 
						+ "block VARCHAR(255) not null, " 
						+ "title text not null, " 
						+ "attachment VARCHAR(255), " 
						+ "link VARCHAR(255) );");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
				// Adding attachment and link at the end gives upgraded tables the same column
				// order as newly created ones, so the fixed cursor indexes still hold.
				if (newVersion == 3 && oldVersion < 3)
				{
					db.execSQL("ALTER TABLE channelevents ADD attachment VARCHAR(255)");
					db.execSQL("ALTER TABLE channelevents ADD link VARCHAR(255)");
				}
				// Databases older than version 3 going straight to version 4 get the same two
				// columns; a version 3 database already has them.
				if (newVersion == 4 && oldVersion < 3)
				{
					db.execSQL("ALTER TABLE channelevents ADD attachment VARCHAR(255)");
					db.execSQL("ALTER TABLE channelevents ADD link VARCHAR(255)");
				}
				// After any upgrade the create statement runs, but it has effect only when the
				// table is missing; a version 3 to 4 upgrade therefore changes nothing.
				onCreate(db);
			}
		};

		try
		{
			// Opening the database runs onCreate or onUpgrade first when the stored version
			// differs from DB_VERSION.
			storage = helper.getWritableDatabase();
		}
		catch (Exception e)
		{
			storage = null;
		}
    }
	
	public void close()
	{
		storage.close();
	}
  
	/**
	 * Logs the first six columns of every cached row for debugging; any failure, including a null
	 * database, is swallowed silently.
	 */
	void LoadInfo()
	{
	    Log.d("ChannelEvents", context.getString(R.string.str_loading));
	    
	    try
	    {
		    Cursor entries = storage.query(TABLE_NAME, null, null, null, null, null, null);
		    
		    if (entries != null)
		    {
		        Log.d("CEINFOfromstore", "got some!");
		        entries.moveToFirst();
		        
		        while (!entries.isAfterLast())
		        {
		        	Log.d("CEINFOfromstore", Integer.toString(entries.getInt(0)) + "::" + entries.getString(1) + "::" + entries.getString(2) + "::" + Integer.toString(entries.getInt(3)) + "::" + entries.getString(4) + "::" + entries.getString(5)
		        			       				);
		        	
		        	entries.moveToNext();
		        }
		    
		        entries.close();
		    }
	    }
	    catch (Exception e)
	    {
	        
	    }  
	 }
	
	/**
	 * Returns every cached row, including rows titled ':DELETED:' and rows on any channel, with
	 * channel names still carrying the school key prefix; nulls from the columns reach the items
	 * unchanged.
	 */
	public ArrayList<ChannelEventItem> findAll()
	{
		ArrayList<ChannelEventItem> events = new ArrayList<ChannelEventItem>();
		Cursor dbresults = null;

	    try
	    {
		    dbresults = storage.query(TABLE_NAME, null, null, null, null, null, null);
		    
		    if (dbresults != null)
		    {
		        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop
		        // adds nothing and an empty list is returned.
		        dbresults.moveToFirst();
		        
		      
		        	while (!dbresults.isAfterLast())
		        	{
		        		events.add(new ChannelEventItem(dbresults.getInt(0), 
		        								  				dbresults.getString(1),
		        								  				dbresults.getString(2), 
		        								  				dbresults.getInt(3),
		        								  				dbresults.getString(4),
		        								  				dbresults.getString(5),
		        								  				dbresults.getString(6),
		        								  				dbresults.getString(7))
		        								  				);
		        		dbresults.moveToNext();
		        	}

		        
		        dbresults.close();
		    }

		}
		catch (Exception e)
	    {
	    	// Closes the cursor when reading fails part way; the rows collected before the error
	    	// are still returned.
	    	if (dbresults != null) dbresults.close();
	    }
	    
	    return events;
	}

	/**
	 * Returns cached events whose stored date equals searchDate exactly, whose title is not
	 * ':DELETED:' and whose channel the current school profile subscribes to. The profile is read
	 * before the try block, so MySchoolDay.app.currentSchoolProfile must be set when this is
	 * called.
	 */
	public ArrayList<ChannelEventItem> findDate(String searchDate)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String schoolKey = MySchoolDay.app.currentSchoolProfile.schoolKey; 
		ArrayList<String> subscribedChannels = MySchoolDay.app.currentSchoolProfile.subscribedChannels();
		ArrayList<ChannelEventItem> events = new ArrayList<ChannelEventItem>();
		boolean subscribed = false;
		Cursor dbresults = null;

		try
	    {
		    dbresults = storage.query(TABLE_NAME, null, "date=? AND title!=':DELETED:'", new String[] { searchDate }, null, null, null);
		    
		    if (dbresults != null)
		    {
		        dbresults.moveToFirst();
		        
		 
		        while (!dbresults.isAfterLast())
		        {
		        	
		    	// Null columns become empty strings, so the equals and replace calls below never
		    	// meet a null.
		    	ChannelEventItem ev = new ChannelEventItem(dbresults.getInt(0),
										noNullString(dbresults.getString(1)),
			        					noNullString(dbresults.getString(2)),
			        					dbresults.getInt(3),
			        					noNullString(dbresults.getString(4)),
			        					noNullString(dbresults.getString(5)),
			        					noNullString(dbresults.getString(6)),
			        					noNullString(dbresults.getString(7))
			        				);
		    	
		    	// A stored literal text null in attachment or link is turned into an empty string;
		    	// other columns keep it.
		    	if (ev.attachment.equals("null")) ev.attachment = "";
				if (ev.link.equals("null")) ev.link = "";
		    	
		    	// Subscription lists may hold either the prefixed or the bare name: for schoolKey
		    	// abc and stored channel abc.sports, either abc.sports or sports counts as
		    	// subscribed.
		    	subscribed = (subscribedChannels.contains(ev.channel) || subscribedChannels.contains(ev.channel.replace(schoolKey + ".", "")));	    		
		    		
	    		if (subscribed)
	    			{
	    				// Callers receive the bare channel name, so abc.sports is returned as
	    				// sports.
	    				ev.channel = ev.channel.replace(schoolKey + ".", "");	    		
	    				events.add(ev);
	    			}
		        		dbresults.moveToNext();
		        	}     
		        
		        dbresults.close();
		    }
	    } 
	    catch (Exception e)
	    {
	    	if (dbresults != null) dbresults.close();
	    	Log.d ("CHANNELEVTMGR","Error reading db");
	    }

		return events;	
	}
	

	 /**
	  * Starts a background refresh and returns at once; rows reach the cache as each response is
	  * processed, and the caller gets no notice when the task finishes.
	  */
	 void LoadUpdates()
	 {
		 new UpdateChannelEvents(context).execute();
	 }
		 
	class UpdateChannelEvents extends AsyncTask<String, String, String>{
		 
		 Context context;
		 /**
		  * Suffix appended to the school key in the app request parameter; it is empty with the
		  * one-argument constructor, the one LoadUpdates uses.
		  */
		 String extension;
		 
		 
		 public UpdateChannelEvents(Context context)
		 {
			 this.context = context;
			 this.extension = "";
		 }
		
		 public UpdateChannelEvents(Context context, String extension)
		 {
			 this.context = context;
			 this.extension = extension;
		 }
		 
		 
		 JSONParser jParser = new JSONParser();
         @Override
           protected void onPreExecute() {
           super.onPreExecute();

         }
      
         /**
          * Runs on a worker thread and does nothing unless the app and its current school profile
          * are set. For each subscribed channel it fetches that channel's events and stores each
          * row. An error on one row skips only that row, while an error outside the row loop ends
          * work on that channel only; the method returns null.
          */
         protected String doInBackground( String... args ) {
        	
     		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        	
        	if (MySchoolDay.app != null)
        	{
            	if (MySchoolDay.app.currentSchoolProfile != null)
            	{
            		JSONObject jsondata = null;
            		JSONArray eventRow;
            		
            		ArrayList<String> subscribedChannels = MySchoolDay.app.currentSchoolProfile.subscribedChannels();
            		
                   	String schoolKey = MySchoolDay.app.currentSchoolProfile.schoolKey; 
                   	for (String channelKey : subscribedChannels)
                   	{
                   		// The request uses the bare channel name: for schoolKey abc, abc.sports is
                   		// sent as sports.
                   		String eventKey = channelKey.replace(schoolKey + ".", "");
                       	HashMap<String, String> api_params = new HashMap<String, String>();
                       	api_params.put("app", schoolKey + extension);
                       	api_params.put("channel", eventKey);
                       	Log.d("ChannelEvents", "makign profile request..." + channelKey);
                        jsondata = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/channelevents/", "GET", api_params);
                        
                        if (jsondata != null)
                        {
                          try {
                        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                            // The response object's names are row numbers; names() is null for an
                            // empty object, and the outer catch absorbs the resulting failure.
                            JSONArray keys = jsondata.names();

                            ArrayList<Integer> numbers = new ArrayList<Integer>();
                            for (int i = 0; i < keys.length (); ++i)
                            {
                               // Names that do not parse as integers are skipped with a stack
                               // trace.
                               try {
									Integer key = keys.getInt (i);
									numbers.add(key);
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (Exception e)
								{
									e.printStackTrace();
								}
                               
                            }
                            // Sorting numerically processes rows in key order, so 2 comes before
                            // 10, where string order would put 10 first.
                            Collections.sort(numbers);
                            
                            for (int i = 0; i < numbers.size(); ++i)
                            	{
                            		try {
										eventRow = jsondata.getJSONArray(numbers.get(i).toString()); 
										
										ContentValues event = new ContentValues();
										// Each row is an array of eight values in table column
										// order. id and time must parse as integers or the whole
										// row is skipped, and the channel is stored with the
										// school key prefix, so sports becomes abc.sports.
										event.put("id", 			Integer.parseInt(eventRow.getString(0)));
										event.put("channel", 		schoolKey + "." + noNullString(eventRow.getString(1)));
										event.put("date", 			noNullString(eventRow.getString(2)));
										event.put("time", 			Integer.parseInt(eventRow.getString(3)));
										event.put("block", 			noNullString(eventRow.getString(4)));
										event.put("title", 			noNullString(eventRow.getString(5)));
										event.put("attachment", 	noNullString(eventRow.getString(6)));
										event.put("link", 			noNullString(eventRow.getString(7)));
									
										storeChannelEvent(event);
										
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (Exception e)
									{
										e.printStackTrace();
									}
                        		}
                          } 
                          catch (Exception e) 
                          {
                          }
                        } 				           
                   	} 	
                       
            	}
        		
        	}
			return null;
         }
 
        protected void onPostExecute(String result) {
    	    }

     }
 	
 	
 	 /**
 	  * Inserts the row, or replaces the row with the same id, so fetching a channel again updates
 	  * its events in place; it is called from the worker thread.
 	  */
 	 void storeChannelEvent(ContentValues event)
 	 {
 		 storage.replace(TABLE_NAME, null, event);
 		 Log.d("CHANNELEVENT-STORE", event.toString());
 	 }
 	 
	/**
	 * Maps null to an empty string and returns any other value as it is.
	 */
	String noNullString(String in)
	{
		if (in == null) in = "";
		return in;
	}	
}
