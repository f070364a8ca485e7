/*
 * Stores on-demand recording sessions in SQLite through one connection obtained from
 * EventDatabaseHelper. ON_DEMAND_SESSIONS keeps each session's status, type, size, add date and
 * JSON; EVENT and EVENTS_JSON keep per-session event JSON; ENCRYPTION_INFO keeps per-session key
 * material. Most methods open the shared connection, do their work and close it in a finally, so
 * methods that call other methods must expect the connection to be closed after each nested call.
 * Three discard policies (visit count, age, total size) collect session keys, and
 * discardSessionList then deletes those sessions' files and events and marks their rows with
 * status 4. createUploadRequests reads rows with status 0 or 5, matches zip, crash-log and ANR-log
 * files on disk back to those rows, and passes uploads to UploadScheduler when the network is
 * available.
 */
package com.tordaza.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tordaza.logging.LoggerManager;
import com.tordaza.models.ondemand.SessionData;
import com.tordaza.models.ondemand.SessionType;
import com.tordaza.models.recording.enums.RecodingType;
import com.tordaza.networkmodels.eventcaptured.CapturedEvent;
import com.tordaza.networkmodels.eventcaptured.RtlEvent;
import com.tordaza.networkmodels.upload.UploadCrashOrAnrRequest;
import com.tordaza.networkmodels.upload.UploadFile;
import com.tordaza.networkmodels.upload.UploadRequest;
import com.tordaza.services.UploadScheduler;
import com.tordaza.utilities.Constants;
import com.tordaza.utilities.KeyStoreCipher;
import com.tordaza.utilities.LoggingUtils;
import com.tordaza.utilities.NetworkMonitor;
import com.tordaza.utilities.SdkHelper;
import com.tordaza.utilities.SdkLogger;
import com.tordaza.utilities.SessionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.crypto.spec.SecretKeySpec;

/**
 * Synchronized methods lock on this instance. The discard methods, endTransaction,
 * updateSessionStatus, buildUploadRequest, createUploadRequests, discardSessionList and
 * deleteDiscardedSessions take no lock of their own, yet they use the same database field.
 */
public final class DatabaseHelper
{
    /**
     * A single instance is shared by every helper. It serializes CapturedEvent and RtlEvent rows
     * on insert and parses CapturedEvent rows back in getEventsForSession.
     */
    public static final Gson gson = new GsonBuilder().create();
    /**
     * openDatabase sets this field and closeDatabase resets it to null, so between calls that
     * close the connection it is normally null.
     */
    public SQLiteDatabase database;
    /**
     * Supplies the writable database; closeDatabase closes the connection through this object, not
     * through the database field.
     */
    public EventDatabaseHelper dbHelper;
    /**
     * This key is stamped on every row written by insertEvent and insertResponseTimeEvent. It is
     * set once here; the other methods take their session key as an argument instead.
     */
    public String sessionKey;

    /**
     * Both fields start out null in a new object, so both branches always run. The database itself
     * is not opened until a method calls openDatabase.
     */
    public DatabaseHelper(Context context)
    {
        if (this.dbHelper == null)
        {
            this.dbHelper = new EventDatabaseHelper(context);
        }
        if (this.sessionKey == null)
        {
            this.sessionKey = Constants.getSessionKey(context);
        }
    }

    /**
     * A null path or a missing file is ignored. A false result from delete is not reported, so
     * callers cannot tell whether the file went away.
     */
    public static void deleteFile(String path)
    {
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
                file.delete();
            }
        }
    }

    /**
     * The field is cleared so that the next openDatabase asks dbHelper for a fresh connection. If
     * the database is null or already closed, nothing happens and dbHelper is not touched.
     */
    public final synchronized void closeDatabase()
    {
        if (this.database != null && this.database.isOpen())
        {
            this.dbHelper.close();
            this.database = null;
        }
    }

    /**
     * This only ends a transaction that is active on the current connection, so it does nothing
     * after a failed beginTransaction or when the database is null. Exceptions are printed, not
     * thrown, so the finally blocks that call this still reach closeDatabase.
     */
    public final void endTransaction()
    {
        if (this.database != null && this.database.inTransaction())
        {
            try
            {
                this.database.endTransaction();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the newest maxVisitLimit rows with status 0 and discards the rest, oldest DATE_ADDED
     * first. For example, 12 such rows and a limit of 10 give a LIMIT of 2, so the two oldest rows
     * go to discardQueriedSessions. SQL errors are dropped, and the connection is closed in every
     * case.
     */
    public final void discardExcessSessions(int maxVisitLimit)
    {
        try
        {
            openDatabase();
            
            // Keeping recent `maxVisitLimit` sessions, discarding the rest
            StringBuilder countQuery = new StringBuilder();
            // Only rows with status 0 are counted, so rows in any other status never count toward
            // the limit.
            countQuery.append("SELECT COUNT(*) FROM ON_DEMAND_SESSIONS");
            countQuery.append(" WHERE IS_SESSION_STATUS = 0");
            
            // COUNT(*) always yields one row, so an empty table gives 0 here and no sessions are
            // discarded.
            SQLiteStatement statement = this.database.compileStatement(countQuery.toString());
            long totalCount = statement.simpleQueryForLong();
            
            if (totalCount > maxVisitLimit)
            {
                // Discard oldest sessions beyond limit
                StringBuilder selectQuery = new StringBuilder();
                // The ascending DATE_ADDED order together with the LIMIT picks exactly the surplus
                // oldest rows. Rows with equal dates are taken in whatever order SQLite returns
                // them.
                selectQuery.append("SELECT EVENT_SESSION_KEY, FILE_SIZE, DATE_ADDED, ON_DEMAND_SESSION_TYPE FROM ON_DEMAND_SESSIONS");
                selectQuery.append(" WHERE IS_SESSION_STATUS = 0  ORDER BY DATE_ADDED ASC  LIMIT ?");
                String reason = "Exceeded max visits";
                
                // This value is positive because of the check above, and it is bound as the LIMIT
                // argument.
                String limitStr = String.valueOf(totalCount - maxVisitLimit);
                
                discardQueriedSessions(selectQuery.toString(), reason, new String[]{limitStr});
            }
        }
        catch (SQLException e)
        {
        }
        finally
        {
            closeDatabase();
        }
    }
    
    /**
     * Discards rows with status 0 whose DATE_ADDED falls before now minus expiryDurationMs. Rows
     * whose DATE_ADDED is null or not positive fail the second condition and are kept, which
     * covers sessions that updateSessionData never dated.
     */
    public final void discardExpiredSessions(long expiryDurationMs)
    {
        try
        {
            long currentTime = System.currentTimeMillis();
            // For example, a current time of 1,000,000 ms and an expiry of 600,000 ms give a
            // threshold of 400,000. A row dated 350,000 is then discarded and a row dated 450,000
            // is kept.
            long expiryThreshold = currentTime - expiryDurationMs;
            
            // Discarding sessions older than the expiry time
            StringBuilder selectQuery = new StringBuilder();
            selectQuery.append("SELECT EVENT_SESSION_KEY, ON_DEMAND_SESSION_TYPE, FILE_SIZE, DATE_ADDED FROM ON_DEMAND_SESSIONS");
            selectQuery.append(" WHERE DATE_ADDED < ? AND DATE_ADDED > 0 AND IS_SESSION_STATUS = 0");
            
            // The connection is opened before discardQueriedSessions, which queries the shared
            // connection without opening it.
            openDatabase();
            
            String reason = "Session expired";
            
            String expiryStr = String.valueOf(expiryThreshold);
            
            discardQueriedSessions(selectQuery.toString(), reason, new String[]{expiryStr});
        }
        catch (SQLException e)
        {
        }
        finally
        {
            closeDatabase();
        }
    }

    /**
     * Discards the oldest rows with status 0 until the FILE_SIZE they free covers the excess over
     * maxSizeKB. For example, sizes of 40, 30 and 50, oldest first, total 120. With a limit of 60
     * the excess is 60, so 40 and then 30 are taken (70 ≥ 60) and the loop stops before the 50.
     */
    public final void discardOverStorageLimit(double maxSizeKB)
    {
        try
        {
            // This listing query is built first but runs only after the SUM shows that the total
            // is over the limit.
            StringBuilder totalSizeQuery = new StringBuilder();
            totalSizeQuery.append("SELECT EVENT_SESSION_KEY, FILE_SIZE, DATE_ADDED FROM ON_DEMAND_SESSIONS");
            totalSizeQuery.append(" WHERE IS_SESSION_STATUS = 0 ORDER BY DATE_ADDED ASC");
            
            openDatabase();
            
            // Calculating total size of all sessions
            String totalSizeQueryStr = "SELECT SUM(FILE_SIZE) FROM ON_DEMAND_SESSIONS WHERE IS_SESSION_STATUS = 0";
            SQLiteStatement statement = this.database.compileStatement(totalSizeQueryStr);
            // With no matching rows the result is empty, and the next line maps a null or empty
            // string to 0, so nothing is discarded.
            String filesSize = statement.simpleQueryForString();
            
            double totalSizeKB = (filesSize != null && !filesSize.isEmpty()) ? Double.parseDouble(filesSize) : 0.0;
            
            if (totalSizeKB > maxSizeKB)
            {
                double sizeToReduce = totalSizeKB - maxSizeKB;
                double currentReduction = 0.0;
                ArrayList<String> sessionsToDiscard = new ArrayList<>();
                
                // Rows arrive oldest first, so the earliest sessions are the ones that get freed.
                Cursor cursor = this.database.rawQuery(totalSizeQuery.toString(), null);
                
                while (cursor.moveToNext())
                {
                    int index = cursor.getColumnIndexOrThrow("EVENT_SESSION_KEY");
                    String sessionKey = cursor.getString(index);
                    
                    index = cursor.getColumnIndexOrThrow("FILE_SIZE");
                    double fileSizeKB = cursor.getDouble(index);
                    
                    // The row that pushes the running total past the target is still included, so
                    // the freed size can exceed sizeToReduce.
                    currentReduction += fileSizeKB;
                    sessionsToDiscard.add(sessionKey);
                    
                    if (currentReduction >= sizeToReduce)
                    {
                        break;
                    }
                }
                // The cursor is closed before discardSessionList runs, because that call and its
                // nested calls close the shared connection.
                cursor.close();
                
                if (!sessionsToDiscard.isEmpty())
                {
                    String reason = "Exceeded storage limit";
                    discardSessionList(sessionsToDiscard, reason);
                }
            }
        }
        catch (SQLException e)
        {
        }
        finally
        {
            closeDatabase();
        }
    }

    /**
     * Precondition: the caller has already opened the database, because this method runs rawQuery
     * without opening it. Only EVENT_SESSION_KEY is read from each row, and any other selected
     * columns are ignored. All keys are gathered and the cursor is closed before
     * discardSessionList, since that call closes the connection the cursor depends on.
     */
    public final void discardQueriedSessions(String query, String reason, String[] selectionArgs)
    {
        Cursor cursor = null;
        ArrayList<String> sessionsToDiscard = new ArrayList<>();
        try
        {
            cursor = this.database.rawQuery(query, selectionArgs);
            
            while (cursor.moveToNext())
            {
                // getColumnIndexOrThrow fails if the query does not select EVENT_SESSION_KEY. That
                // exception is not an SQLException, so it would leave this method.
                String sessionId = cursor.getString(cursor.getColumnIndexOrThrow("EVENT_SESSION_KEY"));
                sessionsToDiscard.add(sessionId);
            }
        }
        catch (SQLException e)
        {
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        
        // An empty result, or an SQL failure before any row was read, skips the discard entirely.
        if (!sessionsToDiscard.isEmpty())
        {
            discardSessionList(sessionsToDiscard, reason);
        }
    }

    /**
     * The session key doubles as the zip path without its .zip extension. When getSessionType
     * returns null (no row, an unknown value or a failed lookup), the switch throws and the empty
     * catch absorbs it, so no file is deleted.
     */
    public final void deleteSessionFiles(String sessionKey)
    {
        try
        {
            SessionType sessionType = getSessionType(sessionKey);
            switch (sessionType)
            {
                case NORMAL:
                    deleteFile(sessionKey + ".zip");  // Delete session data file
                    break;
                case CRASH:
                    deleteFile(sessionKey + ".zip");  // Delete session data file
                    String crashLogsDir = Constants.getStorageDirectory(SdkHelper.getContext()).concat(File.separator).concat("Crash Logs");
                    // Takes the last path segment and removes "_cr" from it. For example,
                    // ".../dir/abc_cr" becomes "abc", so "Crash Logs/abc.log" is deleted; every
                    // occurrence of "_cr" in the segment is removed, not only a trailing one.
                    String sessionKeyFormatted = sessionKey.split("/")[sessionKey.split("/").length - 1].replace("_cr", "");
                    deleteFile(crashLogsDir + "/" + sessionKeyFormatted + ".log");  // Delete crash log
                    break;
                case ANR:
                    deleteFile(sessionKey + ".zip");  // Delete session data file
                    String anrLogsDir = Constants.getStorageDirectory(SdkHelper.getContext()).concat(File.separator).concat("Anr Logs");
                    // ANR logs use a different suffix: "xyz_ar" becomes "xyz_A", giving "Anr
                    // Logs/xyz_A.log". That name matches the "_A.log" filter in
                    // createUploadRequests.
                    String sessionKeyFormattedForAnr = sessionKey.split("/")[sessionKey.split("/").length - 1].replace("_ar", "_A");
                    deleteFile(anrLogsDir + "/" + sessionKeyFormattedForAnr + ".log");  // Delete ANR log
                    break;
                default:
                    SdkLogger.logger.log(Level.WARNING, "Unknown session type: " + sessionType);
                    break;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Looks the table up by name in sqlite_master. Unlike most methods here, it does not close the
     * database afterwards.
     */
    public final boolean tableExists()
    {
        Cursor cursor = null;
        try
        {
            openDatabase();
            
            // openDatabase prints failures instead of throwing them, so this check is how a failed
            // open turns into false.
            if (this.database == null || !this.database.isOpen())
            {
                return false;
            }
            
            String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
            
            cursor = this.database.rawQuery(query, new String[]{"ON_DEMAND_SESSIONS"});
            
            if (cursor != null)
            {
                // getCount runs the query; one matching row means the table exists.
                return cursor.getCount() > 0;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Collects each .zip in the storage directory whose session row has status 0 or 5 and wraps
     * them all in one UploadRequest. It returns null when the directory path is null or when no
     * file qualifies.
     */
    public final UploadRequest buildUploadRequest(Context context)
    {
        String directoryPath = Constants.getStorageDirectory(context);
        
        if (directoryPath == null)
        {
            return null;
        }
        ArrayList<UploadFile> files = new ArrayList<>();
        
        File directory = new File(directoryPath);
        
        try
        {
            // The database is opened because getSessionStatus inside the loop does not open it
            // itself.
            openDatabase();
            File[] listFiles = directory.listFiles();
            
            // listFiles gives null when the folder does not exist (yet).
            int length = listFiles == null ? 0 : listFiles.length;
            
            for (int i = 0; i < length; i++)
            {
                File file = listFiles[i];
                if (file != null && file.exists() && file.isFile() && file.getName().endsWith(".zip"))
                {
                    // Session keys are stored as the full path without ".zip", so the directory is
                    // put back in front. For example, "s1.zip" in "/data/dir" gives the key
                    // "/data/dir/s1". replace removes every ".zip" in the name, not only the
                    // extension.
                    String fileName = file.getName().replace(".zip", "");
                    String path = directoryPath + File.separator + fileName;
                    
                    // A file with no matching row gets -1 and is left out of the request.
                    if (getSessionStatus(path) == 0 || getSessionStatus(path) == 5)
                    {
                        files.add(new UploadFile(file.getPath(), RecodingType.USER_SCREEN_SHOTS));
                    }
                    
                    // This runs for every zip found, whether or not the zip was queued for upload.
                    SessionUtils.verifyFileAccess(file);
                }
            }
        }
        catch (SQLException e)
        {
        }
        finally
        {
            closeDatabase();
        }
        
        // Returning null rather than an empty request lets callers such as createUploadRequests
        // skip adding files.
        if (files.isEmpty())
        {
            return null;
        }
        else
        {
            return new UploadRequest(files);
        }
    }

    /**
     * Reuses an open connection and otherwise asks dbHelper for a writable one. Failures, Errors
     * included, are printed and not thrown, so database can stay null. tableExists,
     * createUploadRequests, getSessionType, getClientPublicKey and getDerivedKey check for that
     * afterwards.
     */
    public final synchronized void openDatabase()
    {
        try
        {
            if (this.database == null || !this.database.isOpen())
            {
                this.database = this.dbHelper.getWritableDatabase();
            }
        } catch (Exception | Error e)
        {
             e.printStackTrace();
        }
    }
    
    /**
     * Writes one EVENT row with IS_RESPONSE_TIME_EVENT set to 0, which is the value
     * getEventsForSession filters on. endTransaction commits the insert only if
     * setTransactionSuccessful was reached; otherwise it rolls the insert back.
     */
    public final synchronized void insertEvent(CapturedEvent eventCaptured)
    {
        try {
            openDatabase();
            database.beginTransaction();
            ContentValues contentValues = new ContentValues();
            // Uses the key fixed at construction, not a parameter, so the event always goes to
            // this helper's own session.
            contentValues.put("EVENT_SESSION_KEY", sessionKey);
            String eventJson = gson.toJson(eventCaptured, CapturedEvent.class);
            contentValues.put("EVENT_JSON", eventJson);
            contentValues.put("IS_RESPONSE_TIME_EVENT", 0);
            database.insert("EVENT", null, contentValues);
            database.setTransactionSuccessful();
        } catch (Exception | Error e) {
            e.printStackTrace();
        } finally {
            endTransaction();
            closeDatabase();
        }
    }

    /**
     * Works like insertEvent but serializes an RtlEvent and sets the flag to 1, so
     * getEventsForSession never returns these rows.
     */
    public final synchronized void insertResponseTimeEvent(RtlEvent responseTimeEvent)
    {
        try {
            openDatabase();
            database.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("EVENT_SESSION_KEY", sessionKey);
            String eventJson = gson.toJson(responseTimeEvent, RtlEvent.class);
            contentValues.put("EVENT_JSON", eventJson);
            contentValues.put("IS_RESPONSE_TIME_EVENT", 1);
            database.insert("EVENT", null, contentValues);
            database.setTransactionSuccessful();
        } catch (Exception | Error e) {
            e.printStackTrace();
        } finally {
            endTransaction();
            closeDatabase();
        }
    }

    /**
     * Inserts into EVENTS_JSON without a transaction. loadEventsJson later reads back only the
     * first row that matches the key.
     */
    public final synchronized void insertEventsJson(String eventsJsonString, String sessionKey){
        try {
            openDatabase();
			ContentValues values = new ContentValues();
            values.put("EVENTS_JSON_SESSION_KEY", sessionKey);
            values.put("EVENTS_JSON_STRING", eventsJsonString);
            database.insert("EVENTS_JSON", null, values);
        } catch (Exception | Error e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
    }


    /**
     * Sets IS_SESSION_STATUS on the row for the key; if no row matches, nothing changes and no
     * error is raised. It takes no lock on this instance.
     */
    public final void updateSessionStatus(String sessionId, int status)
    {
        ContentValues values = new ContentValues();
        values.put("IS_SESSION_STATUS", status);
        try {
            openDatabase();
            database.update("ON_DEMAND_SESSIONS", values,"EVENT_SESSION_KEY=?", new String[]{sessionId});
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            closeDatabase();
        }
    }

    /**
     * Returns EVENTS_JSON_STRING from the first EVENTS_JSON row for the key. It returns null when
     * there is no row, the column is absent or the query fails. Both log calls record only the
     * length, never the JSON itself.
     */
    public final synchronized String loadEventsJson(String sessionKey){
        String eventsJsonString = null;
        try {
            openDatabase();

            String[] projections = {"EVENTS_JSON_STRING"};
            String selection = "EVENTS_JSON_SESSION_KEY=? ";
            String[] selectionArgs = new String[] {sessionKey};

            Cursor cursor = database.query("EVENTS_JSON", projections, selection, selectionArgs,
                    null, null, null);

            int index;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    index = cursor.getColumnIndex("EVENTS_JSON_STRING");
                    if (index != -1) {
                        eventsJsonString = cursor.getString(index);
                        LoggerManager.getInstance().i(LoggingUtils.UE_LOG_TAG,
                                LoggingUtils.getInstance().createMessage(DatabaseHelper.class.getSimpleName(), "eventsJsonString loaded, size: "
                                        + (eventsJsonString != null ? eventsJsonString.length() : 0) + " characters"));
                    }
                }
                // The cursor is closed here only on the normal path. If reading fails, the catch
                // runs without closing it, and closeDatabase then closes the connection.
                cursor.close();
            }
        } catch (Exception e) {
            LoggerManager.getInstance().e(LoggingUtils.UE_LOG_TAG, LoggingUtils.getInstance().createMessage(DatabaseHelper.class.getSimpleName(), LoggingUtils.getInstance().getStackTrace(e)));
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
        LoggerManager.getInstance().i(LoggingUtils.UE_LOG_TAG, LoggingUtils.getInstance().createMessage(DatabaseHelper.class.getSimpleName(), "EventsJsonString: " + " Size: "
                + (eventsJsonString != null ? eventsJsonString.length() : 0)));
        return eventsJsonString;
    }

    /**
     * Removes all EVENT rows for the key, both ordinary and response-time events, in one
     * transaction that commits only if the delete succeeds.
     */
    public final synchronized void deleteEvents(String sessionKey){
        try {
            openDatabase();
            database.beginTransaction();
            database.delete("EVENT", "EVENT_SESSION_KEY=?",
                    new String[]{sessionKey});
            database.setTransactionSuccessful();
            LoggerManager.getInstance().i(LoggingUtils.UE_LOG_TAG,
                    LoggingUtils.getInstance()
                            .createMessage(DatabaseHelper.class.getSimpleName(),
                                    "deleteUploadedEventsJson: successful"));
        } catch (Exception e) {
            LoggerManager.getInstance()
                    .e(LoggingUtils.UE_LOG_TAG, LoggingUtils.getInstance()
                            .createMessage(DatabaseHelper.class.getSimpleName(),
                                    LoggingUtils.getInstance().getStackTrace(e)));
            e.printStackTrace();
        } finally {
            endTransaction();
            closeDatabase();
        }
    }


    /**
     * Removes the EVENTS_JSON rows for the key in one transaction. Rows in ON_DEMAND_SESSIONS,
     * including their own EVENTS_JSON_STRING column, are not touched.
     */
    public final synchronized void deleteEventsJson(String sessionKey){
        try {
            openDatabase();
            database.beginTransaction();
            database.delete("EVENTS_JSON", "EVENTS_JSON_SESSION_KEY=?",
                    new String[]{sessionKey});
            database.setTransactionSuccessful();
            LoggerManager.getInstance().i(LoggingUtils.UE_LOG_TAG,
                    LoggingUtils.getInstance()
                            .createMessage(DatabaseHelper.class.getSimpleName(),
                                    "deleteUploadedEventsJson: successful"));
        } catch (Exception e) {
            LoggerManager.getInstance()
                    .e(LoggingUtils.UE_LOG_TAG, LoggingUtils.getInstance()
                            .createMessage(DatabaseHelper.class.getSimpleName(),
                                    LoggingUtils.getInstance().getStackTrace(e)));
            e.printStackTrace();
        } finally {
            endTransaction();
            closeDatabase();
        }
    }


    /**
     * Creates or updates the ON_DEMAND_SESSIONS row for the key and resets its status to 0, which
     * puts it back into the set that the discard and upload queries select. The existence check
     * and the write share one transaction, so they commit together or not at all.
     */
    public final synchronized void upsertSession(String eventsJsonString,String sessionKey)
    {

        Cursor cursor = null;
        try
        {
            openDatabase();
            database.beginTransaction();

            String query = "SELECT * FROM ON_DEMAND_SESSIONS WHERE EVENT_SESSION_KEY=?";
            cursor = this.database.rawQuery(query, new String[]{sessionKey});

            ContentValues values = new ContentValues();
            values.put("EVENT_SESSION_KEY", sessionKey);
            values.put("IS_SESSION_STATUS", 0);
            // A null eventsJsonString leaves the stored JSON unchanged on update, and leaves the
            // column unset on insert.
            if(eventsJsonString != null)
            values.put("EVENTS_JSON_STRING",eventsJsonString);

            // moveToFirst returns true only when a row already exists for the key.
            if (cursor.moveToFirst())
            {
                this.database.update("ON_DEMAND_SESSIONS", values, "EVENT_SESSION_KEY=?", new String[]{sessionKey});
            }
            else
            {
                this.database.insert("ON_DEMAND_SESSIONS", null, values);
            }
            database.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            endTransaction();
            closeDatabase();
        }
    }


    /**
     * Fills USER_IDENTIFIER, FILE_SIZE and DATE_ADDED only when the row already exists; a missing
     * row stays missing, and the empty transaction still commits. FILE_SIZE feeds
     * discardOverStorageLimit and DATE_ADDED feeds the age and visit-count discards, so a session
     * that never reaches this method is not dated.
     */
    public final synchronized void updateSessionData(SessionData sessionDataModel, String sessionKey)
    {
        Cursor cursor = null;
        try
        {
            openDatabase();
            database.beginTransaction();

            String query = "SELECT * FROM ON_DEMAND_SESSIONS WHERE EVENT_SESSION_KEY=?";

            cursor = this.database.rawQuery(query, new String[]{sessionKey});

            // If the row exists, update it
            if (cursor.moveToFirst())
            {
                ContentValues values = new ContentValues();
                values.put("USER_IDENTIFIER", sessionDataModel.userIdentifier);
                values.put("FILE_SIZE", sessionDataModel.fileSize);
                values.put("DATE_ADDED", sessionDataModel.dateAdded);
                this.database.update("ON_DEMAND_SESSIONS", values, "EVENT_SESSION_KEY=?", new String[]{sessionKey});
            }

            database.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            endTransaction();
            closeDatabase();
        }
    }

    /**
     * Sets ON_DEMAND_SESSION_TYPE on the row for the key, and creates the row with status 0 if it
     * is missing. Exceptions are dropped and the transaction is then rolled back by
     * endTransaction.
     */
    public final synchronized void setSessionType(String sessionKey, String sessionType)
    {
        Cursor cursor = null;
        try
        {
            openDatabase();
            database.beginTransaction();

            String SQL_SELECT_QUERY_ON_DEMAND_SESSIONS = "SELECT * FROM ON_DEMAND_SESSIONS WHERE EVENT_SESSION_KEY=?";
            cursor = this.database.rawQuery(SQL_SELECT_QUERY_ON_DEMAND_SESSIONS, new String[] { sessionKey });

            ContentValues contentValues = new ContentValues();
            contentValues.put("ON_DEMAND_SESSION_TYPE", sessionType);

            if (cursor.moveToFirst())
            {
                this.database.update("ON_DEMAND_SESSIONS", contentValues, "EVENT_SESSION_KEY=?", new String[] { sessionKey });
            }
            else
            {
                // contentValues already holds the type from before the branch, so an inserted row
                // always has ON_DEMAND_SESSION_TYPE set, whatever the value.
                contentValues.put("EVENT_SESSION_KEY", sessionKey);
                contentValues.put("IS_SESSION_STATUS", 0);
                if (!sessionType.equals(SessionType.NORMAL.name()))
                {
                    contentValues.put("ON_DEMAND_SESSION_TYPE", sessionType);
                }
                this.database.insert("ON_DEMAND_SESSIONS", null, contentValues);
            }

            database.setTransactionSuccessful();
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            endTransaction();
            closeDatabase();
        }
    }

    /**
     * Scans rows with status 0 or 5 to decide which uploads to build. For each kind found, it
     * schedules an upload through UploadScheduler when the network is available. Normal zips come
     * from buildUploadRequest, while crash and ANR logs are read from their own folders and
     * matched back to rows by name.
     */
    public final void createUploadRequests(Context context)
    {
        SdkLogger.logger.log(Level.INFO, "Creating on-demand upload request");
        ArrayList<UploadFile> normalVisitsFiles = new ArrayList<>();
        boolean anrFound = false;
        boolean crashFound = false;
        boolean pendingRowFound = false;
        Cursor cursor = null;
        try
        {
            openDatabase();
            // Check if the database object is null or closed before querying
            if (this.database == null || !this.database.isOpen()) {
                return; // Exit the method if the database isn't available
            }
            cursor = this.database.rawQuery("SELECT EVENT_SESSION_KEY, ON_DEMAND_SESSION_TYPE, IS_SESSION_STATUS FROM ON_DEMAND_SESSIONS WHERE IS_SESSION_STATUS = 0 OR IS_SESSION_STATUS = 5", null);


            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    // Types are compared against the enum names as exact strings, case included.
                    // getSessionType, by contrast, uppercases the stored value before matching.
                    String type = cursor.getString(cursor.getColumnIndexOrThrow("ON_DEMAND_SESSION_TYPE"));

                    // This flag is set for every pending row, crash and ANR rows included, so the
                    // zip scan runs whenever at least one pending row exists.
                    pendingRowFound = true;
                    if (type.equals(SessionType.CRASH.name()) && !crashFound)
                    {
                        crashFound = true;
                    }
                    else if (type.equals(SessionType.ANR.name()) && !anrFound)
                    {
                        anrFound = true;
                    }
                }
            }
        }
        catch (SQLException e)
        {
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            closeDatabase();
        }
        // buildUploadRequest scans the whole storage directory, so it runs once, and only when some
        // row has status 0 or 5. It closes the shared database, so it runs after the cursor is done.
        if (pendingRowFound)
        {
            UploadRequest uploadRequest = buildUploadRequest(context);
            if (uploadRequest != null && uploadRequest.getFiles() != null)
            {
                normalVisitsFiles.addAll(uploadRequest.getFiles());
            }
        }
        
        UploadCrashOrAnrRequest crashUploadRequest = null;
        if (crashFound)
        {
            // Crash logs live in a "Crash Logs" subfolder of the storage directory, which is the
            // same place deleteSessionFiles removes them from.
            String crashLogsDir = Constants.getStorageDirectory(context).concat(File.separator).concat("Crash Logs");  // Crash logs directory
            if (crashLogsDir != null)
            {
                ArrayList<UploadFile> crashFiles = new ArrayList<>();
                File crashLogsFolder = new File(crashLogsDir);
                
                if (crashLogsFolder.exists() && crashLogsFolder.isDirectory())
                {
                    File[] crashLogFiles = crashLogsFolder.listFiles();
                    
                    if (crashLogFiles != null && crashLogFiles.length != 0)
                    {
                        try
                        {
                            // Reopened because the finally above closed the connection, and
                            // getSessionStatus does not open it itself.
                            openDatabase();
                            for (File crashLogFile : crashLogsFolder.listFiles())
                            {
                                if (crashLogFile != null && crashLogFile.exists() && crashLogFile.isFile() && crashLogFile.getName().endsWith(".log"))
                                {
                                    String fileName = crashLogFile.getName().replace(".log", "");
                                    // Maps a crash log back to its session key: "abc.log" becomes
                                    // ".../TordaZa/abc_cr". The result must match the key the
                                    // row was stored under. Otherwise the status lookup returns -1
                                    // and the log is skipped.
                                    String crashLogPath = context.getFilesDir().getAbsolutePath().concat(File.separator).concat("TordaZa") + File.separator + fileName + "_cr";
                                    
                                    if (getSessionStatus(crashLogPath) == 0 || getSessionStatus(crashLogPath) == 5)
                                    {
                                        // The log file itself is queued, tagged as CRASH_LOG, not
                                        // the session's zip.
                                        crashFiles.add(new UploadFile(crashLogFile.getPath(), RecodingType.CRASH_LOG));
                                    }
                                    SessionUtils.verifyFileAccess(crashLogFile);
                                }
                            }
                        }
                        catch (SQLException e)
                        {
                        }
                        finally
                        {
                            closeDatabase();
                        }
                        if (!crashFiles.isEmpty())
                        {
                            crashUploadRequest = new UploadCrashOrAnrRequest(crashFiles);
                        }
                    }
                }
            }
            // This call runs whenever a crash row was found and the network is up, even if
            // crashUploadRequest is still null because no log matched.
            if (NetworkMonitor.getInstance().isNetworkAvailable())
            {
                UploadScheduler.uploadCrash(context, crashUploadRequest);
            }
        }
        UploadCrashOrAnrRequest anrUploadRequest = null;
        if (anrFound)
        {
            // ANR logs live in an "Anr Logs" subfolder, and the lookup below follows the same
            // pattern as the crash block above.
            String anrLogsDir = Constants.getStorageDirectory(context).concat(File.separator).concat("Anr Logs");  // ANR logs directory
            if (anrLogsDir != null)
            {
                ArrayList<UploadFile> anrFiles = new ArrayList<>();
                File anrLogsFolder = new File(anrLogsDir);
                
                if (anrLogsFolder.exists() && anrLogsFolder.isDirectory())
                {
                    File[] anrLogFiles = anrLogsFolder.listFiles();
                    
                    if (anrLogFiles != null && anrLogFiles.length != 0)
                    {
                        try
                        {
                            // Reopened for the same reason as in the crash block: the previous
                            // finally closed the connection.
                            openDatabase();
                            for (File anrLogFile : anrLogsFolder.listFiles())
                            {
                                if (anrLogFile != null && anrLogFile.exists() && anrLogFile.isFile() && anrLogFile.getName().endsWith("_A.log"))
                                {
                                    String fileName = anrLogFile.getName().replace("_A.log", "");
                                    // "xyz_A.log" maps to ".../TordaZa/xyz_ar". Only files
                                    // ending in "_A.log" are considered, mirroring the naming in
                                    // deleteSessionFiles.
                                    String anrLogPath = context.getFilesDir().getAbsolutePath().concat(File.separator).concat("TordaZa") + File.separator + fileName + "_ar";
                                    
                                    if (getSessionStatus(anrLogPath) == 0 || getSessionStatus(anrLogPath) == 5)
                                    {
                                        // The ANR log file is queued, tagged as ANR_LOG.
                                        anrFiles.add(new UploadFile(anrLogFile.getPath(), RecodingType.ANR_LOG));
                                    }
                                    SessionUtils.verifyFileAccess(anrLogFile);
                                }
                            }
                        }
                        catch (SQLException e)
                        {
                        }
                        finally
                        {
                            closeDatabase();
                        }
                        if (!anrFiles.isEmpty())
                        {
                            anrUploadRequest = new UploadCrashOrAnrRequest(anrFiles);
                        }
                    }
                }
            }
            // As with crashes, this runs whenever an ANR row was found and the network is up, even
            // if anrUploadRequest is null.
            if (NetworkMonitor.getInstance().isNetworkAvailable())
            {
                UploadScheduler.uploadAnr(context, anrUploadRequest);
            }
        }
        // The zip upload is built last and only when buildUploadRequest returned files. It passes
        // SdkHelper's context, not the context given to this method.
        if (!normalVisitsFiles.isEmpty())
        {
            UploadRequest normalFilesUploaderRequest = new UploadRequest(normalVisitsFiles);
            
            if (NetworkMonitor.getInstance().isNetworkAvailable())
            {
                UploadScheduler.uploadData(SdkHelper.getContext(), normalFilesUploaderRequest, false);
            }
        }
    }


    /**
     * Returns true when at least one row carries the key; a null key, a failed query or no row
     * gives false. It closes the database before returning, so a caller that had the connection
     * open must reopen it.
     */
    public final synchronized boolean sessionExists(String sessionKey) 
    {
        if (sessionKey == null) {
            return false;
        }
        Cursor cursor = null;
        boolean exists = false;
        try {
            openDatabase();
            cursor = this.database.rawQuery("SELECT * FROM ON_DEMAND_SESSIONS WHERE EVENT_SESSION_KEY = ?", new String[]{sessionKey});
            if (cursor != null) {
                int count = cursor.getCount();
                if (count > 0) {
                    exists = true;
                }
            }
        } catch (SQLiteException e) {
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
            closeDatabase();
        }
        return exists;
    
    }

    /**
     * Precondition: the database must already be open, because this method neither opens nor
     * closes it; buildUploadRequest and createUploadRequests open it first. It returns -1 when
     * there is no row, the column is missing or the query fails, a null database included. With
     * several matching rows, the first one returned wins.
     */
    public final synchronized int getSessionStatus(String sessionKey)
    {
        int status = -1;
        String query = "SELECT IS_SESSION_STATUS FROM ON_DEMAND_SESSIONS WHERE EVENT_SESSION_KEY = ?";
        Cursor cursor = null;
        try
        {
            cursor = this.database.rawQuery(query, new String[] { sessionKey });
            if (cursor != null && cursor.moveToFirst())
            {
                int columnIndex = cursor.getColumnIndex("IS_SESSION_STATUS");
                if (columnIndex != -1)
                {
                    status = cursor.getInt(columnIndex);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("DatabaseHelper", "Error retrieving session status", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * Reads EVENTS_JSON_STRING from ON_DEMAND_SESSIONS, the column that upsertSession writes, not
     * from the EVENTS_JSON table that loadEventsJson reads. A null key, a missing row or any
     * failure gives null.
     */
    public final synchronized String getSessionEventsJson(String sessionKey)
{
    // Early return if sessionKey is null
    if (sessionKey == null) {
        return null;
    }
    
    String eventsJson = null;
    Cursor cursor = null;
    
    try {
        // Open the database if it is not open yet
        if (this.database == null || !this.database.isOpen()) {
            openDatabase();
        }
        
        // Query the ON_DEMAND_SESSIONS table
        String[] projection = {"EVENTS_JSON_STRING"};
        String selection = "EVENT_SESSION_KEY=?";
        String[] selectionArgs = {sessionKey};
        
        cursor = database.query(
            "ON_DEMAND_SESSIONS",
            projection,
            selection,
            selectionArgs,
            null,  // groupBy
            null,  // having
            null   // orderBy
        );
        
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow("EVENTS_JSON_STRING");
            eventsJson = cursor.getString(columnIndex);
        }
        
    } catch (SQLiteException e) {
        // Handle specific SQLite exceptions
    } catch (Exception e) {
        // Handle general exceptions
    } finally {
        // Clean up resources in proper order
        if (cursor != null) {
            cursor.close();
        }
        
        // Close database if it is open
        if (this.database != null && this.database.isOpen()) {
            closeDatabase();
        }
    }
    
    return eventsJson;
}

    /**
     * Reports whether any keyed row has a null or zero FILE_SIZE, meaning a row that
     * updateSessionData has not yet given a size. Errors are logged and give false.
     */
    public final synchronized boolean hasSessionsWithoutFileSize()
    {
        Cursor cursor = null;

        boolean result = false;
        try
        {
            openDatabase();
            SdkLogger.logger.log(Level.INFO, "DatabaseHelper: Are there sessions with null or zero file size?");
            String selection = "EVENT_SESSION_KEY IS NOT NULL AND (FILE_SIZE IS NULL OR FILE_SIZE=0)";
            SdkLogger.logger.log(Level.INFO, "DatabaseHelper: Query: " + selection);
            cursor = this.database.query("ON_DEMAND_SESSIONS",  new String[]{"EVENT_SESSION_KEY", "FILE_SIZE"}, selection, null, null, null, null);
            
            if (cursor != null && cursor.moveToFirst())
            {
                SdkLogger.logger.log(Level.INFO, "DatabaseHelper: Found sessions with null or zero file size");
                result = true;
                
                do
                {
                    cursor.getString(cursor.getColumnIndexOrThrow("EVENT_SESSION_KEY"));
                    
                } while (cursor.moveToNext());
            }
        }
        catch (SQLiteException e)
        {
            SdkLogger.logger.log(Level.SEVERE, "SQL error during file size check: " + e.getMessage());
        }
        catch (Exception e)
        {
            SdkLogger.logger.log(Level.SEVERE, "Unexpected error during file size check: " + e.getMessage());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            closeDatabase();
        }
        
        return result;
    }

    /**
     * Uppercases the stored text before matching, so "crash" and "CRASH" both give CRASH. It
     * returns null for a null or empty key, a missing row, a null or unknown value, or any
     * failure. The database is left open on return.
     */
    public final synchronized SessionType getSessionType(String sessionKey)
    {
        if (sessionKey == null || sessionKey.isEmpty())
        {
            return null;
        }

        Cursor cursor = null;
        try
        {
            openDatabase();
            
            if (this.database == null || !this.database.isOpen())
            {
                return null;
            }
            
            String query = "SELECT ON_DEMAND_SESSION_TYPE FROM ON_DEMAND_SESSIONS WHERE EVENT_SESSION_KEY = ?";
            
            cursor = this.database.rawQuery(query, new String[]{sessionKey});
            
            if (cursor != null && cursor.moveToFirst())
            {
                int columnIndex = cursor.getColumnIndex("ON_DEMAND_SESSION_TYPE");
                
                if (columnIndex != -1)
                {
                    String typeStr = cursor.getString(columnIndex);
                    try
                    {
                        // A null typeStr makes toUpperCase throw NullPointerException, which the
                        // outer catch turns into null.
                        return SessionType.valueOf(typeStr.toUpperCase());
                    }
                    catch (IllegalArgumentException e)
                    {
                        Log.e("DatabaseHelper", "Invalid session type: " + typeStr, e);
                        return null;
                    }
                }
                else
                {
                    Log.e("DatabaseHelper", "Column ON_DEMAND_SESSION_TYPE does not exist in the table.");
                }
            }
        }
        catch (Exception e)
        {
            Log.e("DatabaseHelper", "Error retrieving session type", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return null;
    }

    // Insert encryption info into the database
    public final synchronized void insertEncryptionInfo(String sessionKey, String clientPublicKey, String derivedKey)
    {
        try
        {
            openDatabase();
            
            // getClientPublicKey and getDerivedKey read these columns back through
            // ENCRYPTION_INFO_SESSION_KEY. This insert runs without a transaction.
            ContentValues values = new ContentValues();
            values.put("ENCRYPTION_INFO_SESSION_KEY", sessionKey);
            values.put("CLIENT_PUBLIC_KEY", clientPublicKey);
            values.put("DERIVED_KEY", derivedKey);
            
            database.insert("ENCRYPTION_INFO", null, values);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            closeDatabase();
        }
    }

    // Fetch client public key from the database
    public final synchronized String getClientPublicKey(String sessionKey)
    {
        // A null or empty key returns null without touching the database.
        if (sessionKey == null || sessionKey.isEmpty())
        {
            return null;
        }

        Cursor cursor = null;
        try
        {
            openDatabase();
            
            if (this.database == null || !this.database.isOpen())
            {
                return null;
            }
            
            String query = "SELECT CLIENT_PUBLIC_KEY FROM ENCRYPTION_INFO WHERE ENCRYPTION_INFO_SESSION_KEY = ?";
            
            cursor = this.database.rawQuery(query, new String[]{sessionKey});
            
            if (cursor != null && cursor.moveToFirst())
            {
                int columnIndex = cursor.getColumnIndex("CLIENT_PUBLIC_KEY");
                
                if (columnIndex != -1)
                {
                    // Returning from inside the try still runs the finally, which closes the
                    // cursor; the database itself is left open.
                    return cursor.getString(columnIndex);
                }
                else
                {
                    Log.e("DatabaseHelper", "Column CLIENT_PUBLIC_KEY does not exist in the table.");
                }
            }
        }
        catch (Exception e)
        {
            Log.e("DatabaseHelper", "Error retrieving session type", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return null;
    }


    /**
     * Removes every ENCRYPTION_INFO row for the key in one transaction, and logs the deletion only
     * after setTransactionSuccessful.
     */
    public final synchronized void deleteEncryptionInfo(String sessionKey)
    {
        try
        {
            openDatabase();
            database.beginTransaction();
            database.delete("ENCRYPTION_INFO", "ENCRYPTION_INFO_SESSION_KEY=?",
                    new String[] { sessionKey });
            database.setTransactionSuccessful();
            SdkLogger.logger.log(java.util.logging.Level.INFO, "Encryption Info Deleted");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction();
            closeDatabase();
        }
    }


    /**
     * For each key, deletes its files and its EVENT rows, then marks all the keys with status 4
     * and the reason in a single update. Each nested call opens the connection itself and closes
     * it again, so the openDatabase here matters only for the first call. Any failure drops the
     * remaining work without reporting it.
     */
    public final void discardSessionList(ArrayList<String> sessionKeys, String reason)
    {
        try
        {
            openDatabase();
            
            for (String sessionKey : sessionKeys)
            {
                deleteSessionFiles(sessionKey);
                deleteEvents(sessionKey);
            }
            
            markSessionsDiscarded(sessionKeys, reason);
        }
        catch (Exception e)
        {
        }
        finally
        {
            closeDatabase();
        }
    }

    /**
     * Builds one UPDATE with an IN list of placeholders, binding the reason first and then the
     * keys in list order. For example, three keys give "?,?,?" and bindArgs of [reason, k1, k2,
     * k3]. An empty list returns before the database is touched.
     */
    public final synchronized void markSessionsDiscarded(ArrayList<String> sessionKeys, String reason)
    {
        if (sessionKeys.isEmpty())
        {
            return;
        }
        
        // Create placeholders for the IN clause
        int size = sessionKeys.size();
        String placeholdersStr = "";
if (size >= 1) {
    // A capacity of size*2-1 is exactly the length of "?" plus size-1 copies of ",?"; for 3 keys
    // that is 5 characters.
    StringBuilder builder = new StringBuilder(size * 2 - 1);
    builder.append("?");
    for (int i = 1; i < size; i++) {
        builder.append(",?");
    }
    placeholdersStr = builder.toString();
}

        String SQL_UPDATE_STATEMENT = "UPDATE ON_DEMAND_SESSIONS SET IS_SESSION_STATUS = 4, DISCARD_REASON = ? WHERE EVENT_SESSION_KEY IN (" + placeholdersStr + ")";
        
        Object[] bindArgs = new Object[sessionKeys.size() + 1];
        bindArgs[0] = reason;
        // Keys fill bindArgs from index 1, so they line up with the IN placeholders that follow
        // the DISCARD_REASON placeholder.
        System.arraycopy(sessionKeys.toArray(), 0, bindArgs, 1, sessionKeys.size());
        
        try
        {
            openDatabase();
            database.beginTransaction();
            database.execSQL(SQL_UPDATE_STATEMENT, bindArgs);
            database.setTransactionSuccessful();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The nested finally makes closeDatabase run even if ending the transaction throws.
            try
            {
                endTransaction();
            }
            finally
            {
                closeDatabase();
            }
        }
    }

    /**
     * Returns the parsed CapturedEvent rows for the key, with response-time rows excluded through
     * the "0" flag. It returns null, not an empty list, when no row matches or the query fails. A
     * parse failure partway through returns the events parsed before it, because eventList was
     * already assigned.
     */
    public final synchronized ArrayList<CapturedEvent> getEventsForSession(String sessionKey)
    {
        ArrayList<CapturedEvent> eventList = null;
        Cursor cursor = null;
        
        try
        {
            openDatabase();
            
            String projection[] = new String[]{"EVENT_JSON"};
            StringBuilder selection = new StringBuilder();
            selection.append("EVENT_SESSION_KEY=?");
            selection.append(" AND ");
            selection.append("IS_RESPONSE_TIME_EVENT=?");
            
            String[] selectionArgs = new String[]{sessionKey, "0"};
            
            cursor = this.database.query("EVENT", projection, selection.toString(), selectionArgs, null, null, null);
            
            if (cursor != null && cursor.moveToFirst())
            {
                eventList = new ArrayList<>();
                
                do
                {
                    int columnIndex = cursor.getColumnIndex("EVENT_JSON");
                    if (columnIndex != -1)
                    {
                        String eventJson = cursor.getString(columnIndex);
                        CapturedEvent event = gson.fromJson(eventJson, CapturedEvent.class);
                        eventList.add(event);
                    }
                } while (cursor.moveToNext());
            }
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            closeDatabase();
        }
        
        return eventList;
    }

    /**
     * Deletes the ON_DEMAND_SESSIONS rows whose status is 3, without touching those sessions'
     * files or events.
     */
    public final void deleteDiscardedSessions()
    {
        try
        {
            openDatabase();
            this.database.delete("ON_DEMAND_SESSIONS", "IS_SESSION_STATUS = ?", new String[]{"3"});
        }
        catch (SQLException e)
        {
        }
        finally
        {
            closeDatabase();
        }
    }

    /**
     * Reads the stored DERIVED_KEY string and passes it, with the session key and the SDK context,
     * to KeyStoreCipher.deriveKey to produce the SecretKeySpec. It returns null for a null or
     * empty key, no row, no KeyStoreCipher instance, an IllegalArgumentException from deriveKey,
     * or any other failure. The database is left open.
     */
    public final synchronized SecretKeySpec getDerivedKey(String sessionKey)
    {
        if (sessionKey == null || sessionKey.isEmpty())
        {
            return null;
        }

        Cursor cursor = null;
        try
        {
            openDatabase();

            if (this.database == null || !this.database.isOpen())
            {
                return null;
            }

            String query = "SELECT DERIVED_KEY FROM ENCRYPTION_INFO WHERE ENCRYPTION_INFO_SESSION_KEY = ?";

            cursor = this.database.rawQuery(query, new String[]{sessionKey});

            if (cursor != null && cursor.moveToFirst())
            {
                int columnIndex = cursor.getColumnIndex("DERIVED_KEY");

                if (columnIndex != -1)
                {
                    String derivedKeyBase64 = cursor.getString(columnIndex);
                    try {
                        if(KeyStoreCipher.getInstance() != null) {
                            return KeyStoreCipher.getInstance().deriveKey(SdkHelper.getContext(), derivedKeyBase64, sessionKey);
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }


                }
                else
                {
                    Log.e("DatabaseHelper", "Column DERIVED_KEY does not exist in the table.");
                }
            }
        }
        catch (Exception e)
        {
            Log.e("DatabaseHelper", "Error retrieving derived key", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return null;
    }
}
