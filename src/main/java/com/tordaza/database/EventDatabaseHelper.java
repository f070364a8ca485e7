/*
 * Opens the SQLite database through SQLiteOpenHelper and defines four tables. They hold queued
 * events keyed by session, JSON batches keyed by session, on-demand session records (status, user,
 * size, date, discard reason and type), and encryption data for each session. SQLiteOpenHelper
 * calls onCreate when the file is new and onUpgrade when the stored version is lower than
 * DATABASE_VERSION. The upgrade path throws away all rows and rebuilds the same schema.
 */
package com.tordaza.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class EventDatabaseHelper extends SQLiteOpenHelper {
    
    private static final String DATABASE_NAME = "UE_DB.db";
    /**
     * Raising this number makes installs with a lower stored version run onUpgrade on their next
     * open, which empties all four tables.
     */
    private static final int DATABASE_VERSION = 3;
    
    /**
     * The null cursor factory selects the default cursor. The file is only opened or created when
     * a readable or writable database is first requested.
     */
    public EventDatabaseHelper(Context context) { super(context, DATABASE_NAME, null, DATABASE_VERSION); }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps row ids rising without reusing deleted ids. IS_RESPONSE_TIME_EVENT
        // is an integer flag defaulting to 0, since SQLite has no boolean type.
        String CREATE_EVENT_TABLE = "CREATE TABLE IF NOT EXISTS EVENT (EVENT_ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "EVENT_SESSION_KEY TEXT,EVENT_JSON TEXT,IS_RESPONSE_TIME_EVENT INTEGER DEFAULT 0)";
        db.execSQL(CREATE_EVENT_TABLE);
        
        String CREATE_EVENTS_JSON_TABLE = "CREATE TABLE IF NOT EXISTS EVENTS_JSON (EVENTS_JSON_ID INTEGER PRIMARY KEY "
                + "AUTOINCREMENT,EVENTS_JSON_SESSION_KEY TEXT,EVENTS_JSON_STRING TEXT)";
        db.execSQL(CREATE_EVENTS_JSON_TABLE);
        
        // Columns left unset take their defaults: status 0, size 0.0, date 0 and type 'NORMAL'.
        String CREATE_SESSION_TABLE = "CREATE TABLE IF NOT EXISTS ON_DEMAND_SESSIONS (SESSION_ON_DEMAND_ID INTEGER "
                + "PRIMARY KEY AUTOINCREMENT,EVENT_SESSION_KEY TEXT,IS_SESSION_STATUS INTEGER DEFAULT 0,"
                + "USER_IDENTIFIER TEXT,EVENTS_JSON_STRING TEXT,FILE_SIZE REAL DEFAULT 0.0,DATE_ADDED INTEGER "
                + "DEFAULT 0,DISCARD_REASON TEXT,ON_DEMAND_SESSION_TYPE TEXT DEFAULT 'NORMAL')";
        db.execSQL(CREATE_SESSION_TABLE);
        
        String CREATE_ENCRYPTION_INFO_TABLE = "CREATE TABLE IF NOT EXISTS ENCRYPTION_INFO (ENCRYPTION_INFO_ID INTEGER "
                + "PRIMARY KEY AUTOINCREMENT,ENCRYPTION_INFO_SESSION_KEY TEXT,CLIENT_PUBLIC_KEY TEXT,DERIVED_KEY TEXT)";
        db.execSQL(CREATE_ENCRYPTION_INFO_TABLE);
    }
    
    /**
     * Runs the same way whatever oldVersion and newVersion are. The drops must come first, because
     * CREATE TABLE IF NOT EXISTS would otherwise keep the old tables with their old columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop existing tables and create new ones
        db.execSQL("DROP TABLE IF EXISTS EVENT");
        db.execSQL("DROP TABLE IF EXISTS EVENTS_JSON");
        db.execSQL("DROP TABLE IF EXISTS ON_DEMAND_SESSIONS");
        db.execSQL("DROP TABLE IF EXISTS ENCRYPTION_INFO");
        
        // These statements repeat those in onCreate, so a schema change must be made in both
        // places or fresh and upgraded installs will differ.
        String CREATE_EVENT_TABLE = "CREATE TABLE IF NOT EXISTS EVENT (EVENT_ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "EVENT_SESSION_KEY TEXT,EVENT_JSON TEXT,IS_RESPONSE_TIME_EVENT INTEGER DEFAULT 0)";
        db.execSQL(CREATE_EVENT_TABLE);
        
        String CREATE_EVENTS_JSON_TABLE = "CREATE TABLE IF NOT EXISTS EVENTS_JSON (EVENTS_JSON_ID INTEGER PRIMARY KEY "
                + "AUTOINCREMENT,EVENTS_JSON_SESSION_KEY TEXT,EVENTS_JSON_STRING TEXT)";
        db.execSQL(CREATE_EVENTS_JSON_TABLE);
        
        String CREATE_SESSION_TABLE = "CREATE TABLE IF NOT EXISTS ON_DEMAND_SESSIONS (SESSION_ON_DEMAND_ID INTEGER "
                + "PRIMARY KEY AUTOINCREMENT,EVENT_SESSION_KEY TEXT,IS_SESSION_STATUS INTEGER DEFAULT 0,"
                + "USER_IDENTIFIER TEXT,EVENTS_JSON_STRING TEXT,FILE_SIZE REAL DEFAULT 0.0,DATE_ADDED INTEGER "
                + "DEFAULT 0,DISCARD_REASON TEXT,ON_DEMAND_SESSION_TYPE TEXT DEFAULT 'NORMAL')";
        db.execSQL(CREATE_SESSION_TABLE);
        
        String CREATE_ENCRYPTION_INFO_TABLE = "CREATE TABLE IF NOT EXISTS ENCRYPTION_INFO (ENCRYPTION_INFO_ID INTEGER "
                + "PRIMARY KEY AUTOINCREMENT,ENCRYPTION_INFO_SESSION_KEY TEXT,CLIENT_PUBLIC_KEY TEXT,DERIVED_KEY TEXT)";
        db.execSQL(CREATE_ENCRYPTION_INFO_TABLE);
    }
}
