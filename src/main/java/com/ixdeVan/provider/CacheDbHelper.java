/*
 * Opens the cache database, which holds one docs table of file metadata, and fills it once from
 * two text files under the cache root when it is first created. metadata.txt is read as 13-line
 * key="value" records, and each record becomes one inserted row. revisiontable.txt is then read as
 * 7-line records that update the rows with a matching comp_id. onUpgrade moves a version 1 table
 * to version 2 by copying it through a temporary table inside one transaction.
 */
package com.ixdeVan.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galdador.cloudbaselib.utility.Sys;
import com.ixdeVan.activity.MainActivity;
import com.ixdeVan.utility.Def;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class CacheDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "CacheDbHelper";

    /**
     * Runs only from onCreate, on the new, empty table. Read errors are printed and swallowed, so
     * rows inserted before the error stay; a missing file is simply skipped.
     */
    private void convertToDB(SQLiteDatabase db){
        BufferedReader br = null;
        FileReader fr = null;
        ContentValues cv = null;
        String filePath = MainActivity.getCacheRootPath() + "/metadata.txt";
        File file = new File(filePath);
        int category = 0;
        String extension = null;
        String path = null;
        String title = null;
        String str = null;
        String key = null;

        if(true == file.exists() && true == file.isFile()){
            try {
                int lineNum = 0;
                cv = new ContentValues();
                fr = new FileReader(filePath);
                br = new BufferedReader(fr);

                // every 13 lines describe one file record
                while((str = br.readLine()) != null){
                    lineNum++;
                    // The key is the text before the first '='. The value runs from just after the
                    // first double quote up to, but not including, the last character; for
                    // example, size="1024" gives key size and value 1024.
                    int delimiter = str.indexOf("=");
                    key = str.substring(0, delimiter);
                    int start = str.indexOf("\"");
                    int end = str.length() - 1;
                    String value = str.substring(start + 1, end);
                    // A row is inserted only when the thirteenth line of a record has the key
                    // latestRevisionUpdateDeviceID. That line's value is stored as update_device,
                    // the fields derived from the full path are added, and the values are then
                    // cleared for the next record.
                    if(0 == lineNum % 13 && key.equals("latestRevisionUpdateDeviceID")) {
                        key = "update_device";
                        cv.put(key, value);
                        cv.put("category", category);
                        cv.put("type", "file");
                        cv.put("path", path);
                        cv.put("title", title);
                        cv.put("extension", extension);
                        // insert returns -1 instead of throwing when a row breaks a constraint,
                        // such as a repeated comp_id, so that record is dropped and the import
                        // goes on.
                        db.insert("docs", null, cv);
                        cv.clear();
                        continue;
                    }
                    // Each position from 1 to 12 renames its expected key to a docs column; a line
                    // whose key does not match its position keeps its own key.
                    if(1 == lineNum % 13 && key.equals("title"))
                        key = "title";
                    // The full-path line is stored whole under name, and path, title and extension
                    // are cut from it. For example, /a/b/report.pdf gives path /a/b, title report,
                    // extension pdf and category 2. path, title, extension and category stay in
                    // locals until the record's row is inserted.
                    if(2 == lineNum % 13 && key.equals("tmpFullpath")) {
                        key = "name";
                        int dotPos = value.lastIndexOf('.');
                        int pos = value.lastIndexOf('/');
                        path = value.substring(0, pos);
                        // A name without a dot is all title, with an empty extension.
                        title = dotPos > pos ? value.substring(pos + 1, dotPos) : value.substring(pos + 1);
                        extension = dotPos > pos ? value.substring(dotPos + 1) : "";
                        // The first letter of the extension picks the category: d is 1, p is 2, x
                        // is 3. Any other letter, or none, gives 0.
                        switch (extension.isEmpty() ? ' ' : extension.charAt(0)){
                            case 'd':
                            case 'D':
                                category = 1;
                                break;
                            case 'p':
                            case 'P':
                                category = 2;
                                break;
                            case 'x':
                            case 'X':
                                category = 3;
                                break;
                            default:
                                category = 0;
                        }
                    }
                    if(3 == lineNum % 13 && key.equals("size"))
                        key = "size";
                    if(4 == lineNum % 13 && key.equals("time"))
                        key = "datetime";
                    if(5 == lineNum % 13 && key.equals("url"))
                        key = "download_url";
                    if(6 == lineNum % 13 && key.equals("thumbURL"))
                        key = "preview_uri";
                    if(7 == lineNum % 13 && key.equals("deviceName"))
                        key = "origin_device_name";
                    if(8 == lineNum % 13 && key.equals("sortTime"))
                        key = "last_changed";
                    if(9 == lineNum % 13 && key.equals("deviceID"))
                        key = "origin_device";
                    if(10 == lineNum % 13 && key.equals("compId"))
                        key = "comp_id";
                    if(11 == lineNum % 13 && key.equals("numOfRevisions"))
                        key = "num_of_revision";
                    if(12 == lineNum % 13 && key.equals("latestRevisionNum"))
                        key = "revision";
                    // Every value goes in as text; columns declared INTEGER convert numeric text
                    // by SQLite type affinity.
                    cv.put(key, value);
                }
                // Discards the fields of a trailing record shorter than 13 lines, which was never
                // inserted.
                cv.clear();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if(br!=null){br.close();br=null;}
                    if(fr!=null){fr.close();fr=null;}
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        int lineNum = 0;
        filePath = MainActivity.getCacheRootPath() + "/revisiontable.txt";
        File revisionFile = new File(filePath);
        if(true == revisionFile.exists() && true == revisionFile.isFile()){
            // cv is still null here when metadata.txt was absent.
            if (cv == null)
                cv = new ContentValues();
            try {
                fr = new FileReader(filePath);
                br = new BufferedReader(fr);

                // every 7 lines describe one downloaded revision
                while((str = br.readLine()) != null){
                    lineNum++;
                    // These lines carry bare values with no key, so only their position identifies
                    // them. The seventh line is is_downloaded, and it triggers the update.
                    if(0 == lineNum % 7){
                        key = "is_downloaded";
                        cv.put(key, str);
                        // comp_id is removed from the values so that it only selects the row and
                        // is never rewritten; when no row matches, nothing changes and nothing is
                        // inserted.
                        String[] whereArgs = { cv.getAsString("comp_id") };
                        cv.remove("comp_id");
                        db.update("docs", cv, "comp_id= ?", whereArgs);
                        cv.clear();
                        continue;
                    }
                    // Positions 1, 2 and 4 give comp_id, revision and download_path; positions 3,
                    // 5 and 6 are skipped.
                    if(1 == lineNum % 7)
                        key = "comp_id";
                    else if(2 == lineNum % 7)
                        key = "revision";
                    else if(4 == lineNum % 7)
                        key = "download_path";
                    else
                        continue;
                    cv.put(key, str);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if(br!=null){br.close();}
                    if(fr!=null){fr.close();}
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            cv.clear();
        }
    }

    /**
     * Uses the database file cache.db. When Def.CACHE.DB_VERSION is higher than the stored
     * version, SQLiteOpenHelper calls onUpgrade on the next open.
     */
    public CacheDbHelper(Context context) {
        super(context, "cache.db", null, Def.CACHE.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.w(TAG, "create database ");
        // upgradeDatabaseToVersion2 creates this same column list and copies rows with SELECT *,
        // which needs the old and new tables to have matching columns in order.
        db.execSQL("CREATE TABLE IF NOT EXISTS docs( "
                + "comp_id TEXT UNIQUE NOT NULL, "
                + "category INTEGER DEFAULT 0, "
                + "type TEXT NOT NULL, "
                + "name TEXT NOT NULL, "
                + "path TEXT NOT NULL, "
                + "title TEXT NOT NULL, "
                + "extension TEXT NOT NULL, "
                + "version INTEGER DEFAULT 0, "
                + "num_of_revision INTEGER DEFAULT 0, "
                + "revision INTEGER DEFAULT 0, "
                + "size INTEGER DEFAULT 0, "
                + "preview_uri TEXT, "
                + "download_url TEXT, "
                + "download_path TEXT, "
                + "is_downloaded INTEGER DEFAULT 0, "
                + "download_file_time INTEGER DEFAULT 0, "
                + "origin_device INTEGER, "
                + "origin_device_name TEXT, "
                + "update_device INTEGER, "
                + "datetime TEXT NOT NULL, "
                + "last_changed INTEGER " + ");");
        convertToDB(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

        // Only a starting version of 1 is handled; any other old version leaves the database
        // untouched. If the upgrade throws, the error is logged and setTransactionSuccessful is
        // skipped before the transaction is ended.
        switch (oldVersion) {
            case 1:
                if (newVersion > 1) {
                    db.beginTransaction();
                    try {
                        upgradeDatabaseToVersion2(db);
                        db.setTransactionSuccessful();
                    }
                    catch (Throwable ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                    finally {
                        Sys.dbEndTransactionWithProtection(db);
                    }
                }
            default:
                break;
        }
    }

    /**
     * Renames docs aside, creates a fresh table, copies every row and drops the old copy. The new
     * table can take the name docs only after the rename frees it, and the drop must follow the
     * copy.
     */
    private void upgradeDatabaseToVersion2(SQLiteDatabase db) {
        String sql;

        sql = "ALTER TABLE docs RENAME TO docs_temp;";
        db.execSQL(sql);

        sql =  "CREATE TABLE IF NOT EXISTS docs( "
                + "comp_id TEXT UNIQUE NOT NULL, "
                + "category INTEGER DEFAULT 0, "
                + "type TEXT NOT NULL, "
                + "name TEXT NOT NULL, "
                + "path TEXT NOT NULL, "
                + "title TEXT NOT NULL, "
                + "extension TEXT NOT NULL, "
                + "version INTEGER DEFAULT 0, "
                + "num_of_revision INTEGER DEFAULT 0, "
                + "revision INTEGER DEFAULT 0, "
                + "size INTEGER DEFAULT 0, "
                + "preview_uri TEXT, "
                + "download_url TEXT, "
                + "download_path TEXT, "
                + "is_downloaded INTEGER DEFAULT 0, "
                + "download_file_time INTEGER DEFAULT 0, "
                + "origin_device INTEGER, "
                + "origin_device_name TEXT, "
                + "update_device INTEGER, "
                + "datetime TEXT NOT NULL, "
                + "last_changed INTEGER " + ");";
        db.execSQL(sql);

        sql = "INSERT INTO docs SELECT * FROM docs_temp;";
        db.execSQL(sql);

        sql = "DROP TABLE docs_temp;";
        db.execSQL(sql);
    }
}
