/*
 * Stores one row per day in a local SQLite table and reads it back as SchoolDayItem objects. A
 * row's key is the day's dateindex with a school key in front, so several schools can share one
 * table. updateDate writes a row, replacing any row that has the same key. findDate reads the
 * current school's row first and falls back to a row stored under the bare date.
 */
package ca.norrivan.hgschoolapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class SchoolDayProvider {
 
	private static final String DB_NAME = "schooldays";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "schooldays";
	private String className;
	private SQLiteOpenHelper helper;
	private SQLiteDatabase storage;

	public SchoolDayProvider(Context context) {
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
		 
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
			}
		 
			@Override
			public void onCreate(SQLiteDatabase db) {
				// All five columns are text. dateindex is the primary key, which lets replace in
				// updateDate overwrite an existing day.
				db.execSQL("CREATE TABLE " + TABLE_NAME +
						" (dateindex text primary key not null, daytype text not null, eventstring text not null, extrastring1 text not null, extrastring2 text not null);");
			}
		};
		try {
			storage = helper.getWritableDatabase();
		}
		catch (Exception e) {
			
			storage = null;
		}
	}
	
	public void close() {
		storage.close();
	}
 
	/**
	 * Map keys are the stored dateindex values with the prefix included, and rows of every school
	 * are returned. An exception ends the scan and returns the rows read so far.
	 */
	public HashMap<String,SchoolDayItem> findAll() {
		HashMap<String,SchoolDayItem> myMap =  new HashMap<String,SchoolDayItem>();

		try {
			Cursor cursor = storage.query(TABLE_NAME, new String[] { "dateindex","daytype","eventstring","extrastring1","extrastring2" }, null, null, null, null, null);
		 
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					SchoolDayItem c = new SchoolDayItem(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4));
					myMap.put(cursor.getString(0), c);
					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		catch (Exception e) {
			
		}
		
		return myMap;
	}
	
	public SchoolDayItem findDate(String thisdate) {
		SchoolDayItem c = new SchoolDayItem(thisdate);
		boolean foundit = false;
		try {
		 
			// try getting from current school database first
			Cursor cursor = storage.query(TABLE_NAME, new String[] { "dateindex","daytype","eventstring","extrastring1","extrastring2" }, "dateindex=?", new String[] { MySchoolDay.app.currentSchoolProfile.schoolKey + thisdate }, null, null, null);
		 
			// With prefix K and date D, the key looked up is KD. foundit turns true only inside
			// the loop, so a query with no rows leaves it false and leads to the unprefixed lookup
			// below.
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					c = new SchoolDayItem(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4));
					// The item keeps the bare date, not the prefixed key it was stored under.
					c.dateindex = thisdate;
					cursor.moveToNext();
					foundit = true;
				}
				cursor.close();
			}
			else {
				foundit = false;
			}
			
			// otherwise, check for no school date
			if (!foundit) {
				// Finds a row keyed by the date alone, such as one written by updateDate with an
				// empty keyprefix.
				cursor = storage.query(TABLE_NAME, new String[] { "dateindex","daytype","eventstring","extrastring1","extrastring2" }, "dateindex=?", new String[] { String.valueOf(thisdate) }, null, null, null);
				 
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						c = new SchoolDayItem(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4));
						c.dateindex = thisdate;
						cursor.moveToNext();
					}
					cursor.close();
				}

			}
		}
		catch (Exception e) {
			
		}
		// If neither lookup found a row, this is still the blank item built from the date alone.
		return c;
  	}
 
	/**
	 * Column names do not match the fields: eventstring holds scheduleJSON and extrastring2 holds
	 * eventJSON. Writing the same date for the same school twice keeps only the second row.
	 */
	public void updateDate(SchoolDayItem item) {
		ContentValues values = new ContentValues();
		String prefix = MySchoolDay.app.currentSchoolProfile.schoolKey;
		values.put("dateindex", prefix + item.dateindex);
		values.put("daytype", item.daytype);
		values.put("eventstring", item.scheduleJSON);
		values.put("extrastring1", item.extraString1);
		values.put("extrastring2", item.eventJSON);
		
		storage.replace(TABLE_NAME, null, values);
	}
 
	/**
	 * Works like the overload above, but with the caller's prefix in place of the current school's
	 * key.
	 */
	public void updateDate(String keyprefix, SchoolDayItem item) {
		ContentValues values = new ContentValues();
		values.put("dateindex", keyprefix + item.dateindex);
		values.put("daytype", item.daytype);
		values.put("eventstring", item.scheduleJSON);
		values.put("extrastring1", item.extraString1);
		values.put("extrastring2", item.eventJSON);
		
		storage.replace(TABLE_NAME, null, values);
	}

}
