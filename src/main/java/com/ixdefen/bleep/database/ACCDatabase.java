/*
 * Keeps a private SQLite file of beacons, rules and communications behind one shared instance. The
 * shared mLocalDatabase handle is null until openOrCreateLocalDatabase runs, so calls must go in
 * this order: open, then createTable, then the insert and get methods, then closeDatabase. Each
 * insert method is an upsert keyed on the row id, and doesIdExist decides between insert and
 * update. Each get method walks a cursor row by row into model objects, copies the columns by
 * name, and closes the cursor before it returns.
 */
package com.ixdefen.bleep.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixdefen.bleep.command.APIKeyDefineCommand;
import com.ixdefen.bleep.models.Beacon;
import com.ixdefen.bleep.models.Communication;
import com.ixdefen.bleep.models.Rule;

import java.io.File;
import java.util.ArrayList;

/**
 * Only getInstance is synchronized; the other methods share mLocalDatabase without locking.
 */
public class ACCDatabase {
	
	private static ACCDatabase sInstance = null;
    private SQLiteDatabase mLocalDatabase = null;
    
	/**
	 * Creates the instance lazily on first call and returns that same object on every later call.
	 */
	public static synchronized ACCDatabase getInstance()
	{
		if(sInstance == null) sInstance = new ACCDatabase();
		return sInstance;
	}

    private final String DBNAME = "ibeacon.db";
	
	/**
	 * Must run before any method that uses mLocalDatabase; until then that field is null.
	 */
	public void openOrCreateLocalDatabase(Context context){
		mLocalDatabase = context.openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
	}
	
	/**
	 * Checks only whether the file exists at the path Android uses for this name, so a file that
	 * exists but has no tables still counts.
	 */
	public boolean doesDatabaseExist(Context context) {
	    File dbFile = context.getDatabasePath(DBNAME);
	    return dbFile.exists();
	}
	
	public void closeDatabase(){
		mLocalDatabase.close();
	}

    /**
     * Deletes the file by name and does not change mLocalDatabase.
     */
    public void wipeDatabase(Context context){
        context.deleteDatabase(DBNAME);
		Log.d("BLEepService", "local database wiped!");
    }
	
	/**
	 * IF NOT EXISTS lets this run on every start without error. No column is declared PRIMARY KEY
	 * or UNIQUE, so the schema itself allows duplicate ids; the insert methods' existence check is
	 * what keeps ids unique.
	 */
	public void createTable(){
		// Beacons 
		String fsql = "CREATE TABLE IF NOT EXISTS " + APIKeyDefineCommand.BEACONS + " ("
				+ APIKeyDefineCommand.BEACON_ID + " INTEGER ," 
				+ APIKeyDefineCommand.BEACON_STATUS + " TEXT,"
				+ APIKeyDefineCommand.BEACON_DIS_UPPER_LIMIT + " TEXT," 
				+ APIKeyDefineCommand.BEACON_UUID + " TEXT,"
				+ APIKeyDefineCommand.BEACON_MAJOR + " TEXT,"
				+ APIKeyDefineCommand.BEACON_MINOR + " TEXT,"
				+ APIKeyDefineCommand.BEACON_BATTERY + " TEXT,"
				+ APIKeyDefineCommand.BEACON_TAG + " TEXT,"
				+ APIKeyDefineCommand.BEACON_RULEIDS + " TEXT"
				+ ")";
		mLocalDatabase.execSQL(fsql);
		
		// Rules
		fsql = "CREATE TABLE IF NOT EXISTS " + APIKeyDefineCommand.RULES + " (" 
				+ APIKeyDefineCommand.RULE_ID + " INTEGER ,"
				+ APIKeyDefineCommand.RULE_STATUS + " TEXT," 
				+ APIKeyDefineCommand.RULE_COMMUNATION_ID + " TEXT," 
				+ APIKeyDefineCommand.RULE_DIS_UPPER_LIMIT + " TEXT," 
				+ APIKeyDefineCommand.RULE_DIS_LOWER_LIMIT + " TEXT," 
				+ APIKeyDefineCommand.RULE_TIME_INTERVAL + " TEXT," 
				+ APIKeyDefineCommand.RULE_TIME_DURATION + " TEXT,"
				+ APIKeyDefineCommand.RULE_EXIT + " TEXT," 
				+ APIKeyDefineCommand.RULE_START_DATE + " TEXT,"
				+ APIKeyDefineCommand.RULE_END_DATE + " TEXT,"
				+ APIKeyDefineCommand.RULE_DAYS + " INTEGER,"
				+ APIKeyDefineCommand.RULE_START_TIME + " TEXT,"
				+ APIKeyDefineCommand.RULE_END_TIME + " TEXT,"
				+ APIKeyDefineCommand.RULE_LIVE + " INTEGER"
				+ ")";
		mLocalDatabase.execSQL(fsql);
				
		// Communications
		fsql = "CREATE TABLE IF NOT EXISTS " + APIKeyDefineCommand.COMMUNICATIONS + " ("
				+ APIKeyDefineCommand.COMMUNICATION_ID + " INTEGER ," 
				+ APIKeyDefineCommand.COMMUNICATION_STATUS + " TEXT," 
				+ APIKeyDefineCommand.COMMUNICATION_TYPE + " TEXT," 
				+ APIKeyDefineCommand.COMMUNICATION_ATTRIBUTES + " TEXT"
				+ ")";
		mLocalDatabase.execSQL(fsql);
	}
	
	/**
	 * Fills the non-id columns first. The id is added only on the insert path, because the update
	 * path already selects the row by id in its WHERE clause. Example: the first call with id 5
	 * inserts a row with id 5; a second call with id 5 overwrites that row's other columns in
	 * place.
	 */
	public void insertBeacons(int id, String status, String disUpperLimit, String uuid, String major, String minor, String battery, String tag, String ruleIds){
		 ContentValues fValues = new ContentValues();
		 fValues.put(APIKeyDefineCommand.BEACON_STATUS, status);
		 fValues.put(APIKeyDefineCommand.BEACON_DIS_UPPER_LIMIT, disUpperLimit);
		 fValues.put(APIKeyDefineCommand.BEACON_UUID, uuid);
		 fValues.put(APIKeyDefineCommand.BEACON_MAJOR, major);
		 fValues.put(APIKeyDefineCommand.BEACON_MINOR, minor);
		 fValues.put(APIKeyDefineCommand.BEACON_BATTERY, battery);
		 fValues.put(APIKeyDefineCommand.BEACON_TAG, tag);
		 fValues.put(APIKeyDefineCommand.BEACON_RULEIDS, ruleIds);
		 
		 // doesIdExist matches on a column named literally Id, so this check depends on BEACON_ID
		 // naming that same column.
		 if(!doesIdExist(APIKeyDefineCommand.BEACONS, String.valueOf(id))){
	    	 fValues.put(APIKeyDefineCommand.BEACON_ID, id);
	    	 mLocalDatabase.insert(APIKeyDefineCommand.BEACONS, null, fValues);		 
	     }else{
	    	 mLocalDatabase.update(APIKeyDefineCommand.BEACONS, fValues, APIKeyDefineCommand.BEACON_ID + "=" + id, null);
	     }
	}

	/**
	 * Same upsert pattern as insertBeacons; days and isLive go into the two INTEGER columns, and
	 * the other values are stored as TEXT.
	 */
	public void insertRules(int id, String status, String communicationId, String disUpperLimit, String disLowerLimit, String timeInterval, String timeDuration, String exit, String startDate, String endDate, int days, String startTime, String endTime, int isLive){
		 ContentValues fValues = new ContentValues();
		 fValues.put(APIKeyDefineCommand.RULE_STATUS, status);
		 fValues.put(APIKeyDefineCommand.RULE_COMMUNATION_ID, communicationId);
		 fValues.put(APIKeyDefineCommand.RULE_DIS_UPPER_LIMIT, disUpperLimit);
		 fValues.put(APIKeyDefineCommand.RULE_DIS_LOWER_LIMIT, disLowerLimit);
		 fValues.put(APIKeyDefineCommand.RULE_TIME_INTERVAL, timeInterval);
		 fValues.put(APIKeyDefineCommand.RULE_TIME_DURATION, timeDuration);
		 fValues.put(APIKeyDefineCommand.RULE_EXIT, exit);
		 fValues.put(APIKeyDefineCommand.RULE_START_DATE, startDate);
		 fValues.put(APIKeyDefineCommand.RULE_END_DATE, endDate);
		 fValues.put(APIKeyDefineCommand.RULE_DAYS, days);
		 fValues.put(APIKeyDefineCommand.RULE_START_TIME, startTime);
		 fValues.put(APIKeyDefineCommand.RULE_END_TIME, endTime);
		 fValues.put(APIKeyDefineCommand.RULE_LIVE, isLive);
		 
		 if(!doesIdExist(APIKeyDefineCommand.RULES, String.valueOf(id))){
	    	 fValues.put(APIKeyDefineCommand.RULE_ID, id);
	    	 mLocalDatabase.insert(APIKeyDefineCommand.RULES, null, fValues);		 
	     }else{
	    	 mLocalDatabase.update(APIKeyDefineCommand.RULES, fValues, APIKeyDefineCommand.RULE_ID + "=" + id, null);
	     }
	}

	/**
	 * Same upsert-by-id pattern as the other insert methods, over three data columns.
	 */
	public void insertCommunications(int id, String status, String type, String attributes){
		 ContentValues fValues = new ContentValues();
		 fValues.put(APIKeyDefineCommand.COMMUNICATION_STATUS, status);
		 fValues.put(APIKeyDefineCommand.COMMUNICATION_TYPE, type);
		 fValues.put(APIKeyDefineCommand.COMMUNICATION_ATTRIBUTES, attributes);
		 
		 if(!doesIdExist(APIKeyDefineCommand.COMMUNICATIONS, String.valueOf(id))){
	    	 fValues.put(APIKeyDefineCommand.COMMUNICATION_ID, id);
	    	 mLocalDatabase.insert(APIKeyDefineCommand.COMMUNICATIONS, null, fValues);		 
	     }else{
	    	 mLocalDatabase.update(APIKeyDefineCommand.COMMUNICATIONS, fValues, APIKeyDefineCommand.COMMUNICATION_ID + "=" + id, null);
	     }
	}
	
	/**
	 * With no rows, moveToFirst leaves the cursor after the end, the loop never runs, and an empty
	 * list is returned.
	 */
	public ArrayList<Beacon> getAllBeacons(){
		ArrayList<Beacon> fBeacons = new ArrayList<Beacon>();
		String fQuery = "SELECT * FROM " + APIKeyDefineCommand.BEACONS;
        Cursor fCursor = mLocalDatabase.rawQuery(fQuery, null);
        fCursor.moveToFirst();
        while(!fCursor.isAfterLast()){
        	Beacon fBeacon = new Beacon();
        	
        	// The id column is declared INTEGER but is read back as a string, as are the other
        	// columns.
        	fBeacon.id = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.BEACON_ID));
        	fBeacon.status = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.BEACON_STATUS));
        	fBeacon.distanceUpperLimit = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.BEACON_DIS_UPPER_LIMIT));
        	fBeacon.uuid = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.BEACON_UUID));
        	fBeacon.major = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.BEACON_MAJOR));
        	fBeacon.minor = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.BEACON_MINOR));
        	fBeacon.battery = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.BEACON_BATTERY));
        	fBeacon.tag = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.BEACON_TAG));
        	fBeacon.ruleIds = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.BEACON_RULEIDS));
        	
        	fBeacons.add(fBeacon);
            fCursor.moveToNext();
        }
        fCursor.close();
        
		return fBeacons;
	}
	
	/**
	 * major and minor are bound as text strings, and LIKE compares against the TEXT columns where
	 * they were stored. Example: major 7 is sent as "7". In SQLite LIKE, % and _ in uuid act as
	 * wildcards and ASCII letters match without regard to case.
	 */
	public ArrayList<Beacon> getBeacons(String uuid, int major, int minor){
		ArrayList<Beacon> fBeacons = new ArrayList<Beacon>();
		// Values are bound as arguments rather than spliced into the SQL text
		String fQuery = "SELECT * FROM " + APIKeyDefineCommand.BEACONS + " where " + APIKeyDefineCommand.BEACON_UUID + " like ?"
				+ " AND " + APIKeyDefineCommand.BEACON_MAJOR + " like ? AND " + APIKeyDefineCommand.BEACON_MINOR + " like ?";
        Cursor fCursor = mLocalDatabase.rawQuery(fQuery, new String[]{String.valueOf(uuid), String.valueOf(major), String.valueOf(minor)});
        fCursor.moveToFirst();
        while(!fCursor.isAfterLast()){
        	Beacon fBeacon = new Beacon();
        	
        	fBeacon.id = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.BEACON_ID));
        	fBeacon.status = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.BEACON_STATUS));
        	fBeacon.distanceUpperLimit = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.BEACON_DIS_UPPER_LIMIT));
        	fBeacon.uuid = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.BEACON_UUID));
        	fBeacon.major = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.BEACON_MAJOR));
        	fBeacon.minor = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.BEACON_MINOR));
        	fBeacon.battery = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.BEACON_BATTERY));
        	fBeacon.tag = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.BEACON_TAG));
        	fBeacon.ruleIds = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.BEACON_RULEIDS));
        	
        	fBeacons.add(fBeacon);
            fCursor.moveToNext();
        }
        fCursor.close();
        
		return fBeacons;
	}
	
	/**
	 * Returns a list rather than one rule because every row with this id is mapped; that list is
	 * empty when no row matches. The int is spliced into the SQL text, so only a number can appear
	 * in the WHERE clause.
	 */
	public ArrayList<Rule> getRules(int ruleId){
		ArrayList<Rule> fRules = new ArrayList<Rule>();
		String fQuery = "SELECT * FROM " + APIKeyDefineCommand.RULES + " where " + APIKeyDefineCommand.RULE_ID + " = " + ruleId;
        Cursor fCursor = mLocalDatabase.rawQuery(fQuery, null);
        fCursor.moveToFirst();
        while(!fCursor.isAfterLast()){
        	Rule fRule = new Rule();
        	
        	fRule.id = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.RULE_ID));
        	fRule.status = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.RULE_STATUS));
        	fRule.communicationId = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.RULE_COMMUNATION_ID));
        	fRule.disUpperLimit = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.RULE_DIS_UPPER_LIMIT));
        	fRule.disLowerLimit = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.RULE_DIS_LOWER_LIMIT));
        	fRule.timeInterval = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.RULE_TIME_INTERVAL));
        	fRule.timeDuration = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.RULE_TIME_DURATION));
        	fRule.exit = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.RULE_EXIT));
        	fRule.startDate = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.RULE_START_DATE));
        	fRule.endDate = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.RULE_END_DATE));
        	// days and isLive are read with getInt to match their INTEGER columns.
        	fRule.days = fCursor.getInt(fCursor.getColumnIndex(APIKeyDefineCommand.RULE_DAYS));
        	fRule.startTime = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.RULE_START_TIME));
        	fRule.endTime = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.RULE_END_TIME));
        	fRule.isLive = fCursor.getInt(fCursor.getColumnIndex(APIKeyDefineCommand.RULE_LIVE));
        	
        	fRules.add(fRule);
            fCursor.moveToNext();
        }
        fCursor.close();
        
		return fRules;
	}
	
	/**
	 * Works the same way as getRules: an int id goes into the WHERE text, and each matching row
	 * becomes one Communication.
	 */
	public ArrayList<Communication> getCommunications(int communicationId){
		ArrayList<Communication> fCommunications = new ArrayList<Communication>();
		String fQuery = "SELECT * FROM " + APIKeyDefineCommand.COMMUNICATIONS + " where " + APIKeyDefineCommand.COMMUNICATION_ID + " = " + communicationId;
        Cursor fCursor = mLocalDatabase.rawQuery(fQuery, null);
        fCursor.moveToFirst();
        while(!fCursor.isAfterLast()){
        	Communication fCommunication = new Communication();
        	
        	fCommunication.id = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.COMMUNICATION_ID));
        	fCommunication.status = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.COMMUNICATION_STATUS));
        	fCommunication.type = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.COMMUNICATION_TYPE));
        	fCommunication.attributes = fCursor.getString(fCursor.getColumnIndex(APIKeyDefineCommand.COMMUNICATION_ATTRIBUTES));
        	
        	fCommunications.add(fCommunication);
            fCursor.moveToNext();
        }
        fCursor.close();
        
		return fCommunications;
	}
	
	/**
	 * The table must have a column named literally Id. MAX always returns exactly one row, even
	 * for an empty table, where that row's value is NULL; fId keeps its starting 0 only if the
	 * cursor has no row at all.
	 */
	public int getMaxId(String table){
		int fId = 0;
		String fQuery = "SELECT MAX(Id) FROM " + table;

        Cursor fCursor = mLocalDatabase.rawQuery(fQuery, null);
        fCursor.moveToFirst();
        while(!fCursor.isAfterLast()){
        	fId = fCursor.getInt(0);
            fCursor.moveToNext();
        }
        fCursor.close();
        
		return fId;
	}
	
	/**
	 * The table name is spliced into the text and the id is bound as a parameter. True means at
	 * least one row matches; the rows themselves are never read.
	 */
	public boolean doesIdExist(String table, String id){
		String fQuery = "SELECT * FROM " + table + " where Id = ?";

        Cursor fCursor = mLocalDatabase.rawQuery(fQuery, new String[]{String.valueOf(id)});
        fCursor.moveToFirst();
		// The cursor is closed on both paths before the method returns.
		if(!fCursor.isAfterLast()){
			fCursor.close();
			return true;
		}
		fCursor.close();
		return false;
	}
}
