package ca.norrivan.hgschoolapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class TodoProvider {
	private static final String DB_NAME = "tasks";
	private static final String TABLE_NAME = "tasks";
	private static final int DB_VERSION = 5;
	private SQLiteOpenHelper helper;
	private SQLiteDatabase storage;
	private String className;
	
	public TodoProvider(Context context, String course) {
		className = course;
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
						
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// Upgrading to version 5 adds the checked column with default 'no', so existing
				// rows read as unchecked.
				if(newVersion == 5) {
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD checked VARCHAR NOT NULL DEFAULT 'no';");
				}	
			}
			
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE_NAME + " (id integer primary key autoincrement, class text not null, title text not null, checked varchar not null default 'no');");		
			}
		};
		
		try
    	{
    		storage = helper.getWritableDatabase();
    	}
    	catch(Exception ex)
    	{    		
    		// A failed open leaves storage null; the query methods then return empty lists through
    		// their catch blocks.
    		storage = null;
    	}
	}
	
	public void close() {
		storage.close();
	}
	
	public ArrayList<TodoItem> findAll() {
		ArrayList<TodoItem> todoList = new ArrayList<TodoItem>();
		try {
			Cursor cur = null;
			// An empty course name set at construction means every row is returned, whatever its
			// course.
			if (className.length() > 0) {
				cur = storage.query(TABLE_NAME, new String[] { "id", "title", "checked", "class" }, "class=?", new String[] { className }, null, null, null);
			} else {				
				cur = storage.query(TABLE_NAME, new String[] { "id", "title", "checked", "class" }, null, null, null, null, null);
			}
			
			if (cur != null) {
				cur.moveToFirst();
				
				while (cur.isAfterLast() == false) {
					TodoItem item = new TodoItem(cur.getString(1), cur.getString(2), cur.getInt(0), cur.getString(3));
					todoList.add(item);
					cur.moveToNext();
				}
				cur.close();
			}
		} catch (Exception ex) {
	    	
		}	
		return todoList;
	}
	
	public ArrayList<TodoItem> findAll(String courseName) {
		ArrayList<TodoItem> todoList = new ArrayList<TodoItem>();
		try {
			Cursor cur = null;
			// String.valueOf turns a null course into the text "null", which then matches only
			// rows whose class is literally "null".
			cur = storage.query(TABLE_NAME, new String[] { "id", "title", "checked", "class" }, "class=?", new String[] { String.valueOf(courseName) }, null, null, null);
			
			if (cur != null) {
				cur.moveToFirst();
				
				while (cur.isAfterLast() == false) {
					TodoItem item = new TodoItem(cur.getString(1), cur.getString(2), cur.getInt(0), cur.getString(3));
					todoList.add(item);
					cur.moveToNext();
				}
				cur.close();
			}
		} catch (Exception ex) {
	    	
		}	
		return todoList;
	}
	
	public ArrayList<TodoItem> findIncomplete(String courseName) {
		ArrayList<TodoItem> todoList = new ArrayList<TodoItem>();
		
		// Returns an empty list for a null or empty course without touching the database.
		if (courseName == null || courseName.isEmpty())
			return todoList;
				
		try {
			Cursor cur = null;
			cur = storage.query(TABLE_NAME, new String[] { "id", "title", "checked", "class" }, "class=? and checked='no'", new String[] { courseName }, null, null, null);
			
			if (cur != null) {
				cur.moveToFirst();
				
				while (cur.isAfterLast() == false) {
					TodoItem item = new TodoItem(cur.getString(1), cur.getString(2), cur.getInt(0), cur.getString(3));
					todoList.add(item);
					cur.moveToNext();
				}
				cur.close();
			}
		} catch (Exception ex) {
	    	
		}	
		return todoList;
	}
	
	public void addTask(String title, boolean checked){
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("class", className);
		// The flag is stored as text, yes or no, to match the checked='no' filter in
		// findIncomplete.
		if(checked) {
			values.put("checked", "yes");
		} else {
			values.put("checked", "no");
		}

		storage.insert(TABLE_NAME, null, values);
	}
	
	public void addTask(String title, String courseName, boolean checked){
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("class", courseName);
		if(checked) {
			values.put("checked", "yes");
		} else {
			values.put("checked", "no");
		}

		storage.insert(TABLE_NAME, null, values);
	}
	
	public void deleteTask(String title) {
		// Removes every row with this title in the constructor's course, so duplicate titles are
		// all deleted.
		storage.delete(TABLE_NAME, "title=? and class=?", new String[] { String.valueOf(title), String.valueOf(className) });
	}	
	public void deleteTask(String title, String courseName) {
		storage.delete(TABLE_NAME, "title=? and class=?", new String[] { String.valueOf(title), String.valueOf(courseName) });
	}	
	
	public void updateTask(String title, boolean checked, int id) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("class", className);
		if(checked) {
			values.put("checked", "yes");
		} else {
			values.put("checked", "no");
		}
		
		values.put("id", id);
		// replace works as insert-or-replace on the id primary key: the row with this id is
		// overwritten in full, or inserted if it does not exist.
		storage.replace(TABLE_NAME, null, values);
	}
	
	public void updateTask(String title, boolean checked, int id, String courseName) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("class", courseName);
		if(checked) {
			values.put("checked", "yes");
		} else {
			values.put("checked", "no");
		}
		
		values.put("id", id);
		storage.replace(TABLE_NAME, null, values);
	}
	
	public void deleteTask(long id) {
		// The id is a long, so building the where clause directly from it gives a plain numeric
		// match.
		storage.delete(TABLE_NAME, "id=" + id, null);
	}	
}
