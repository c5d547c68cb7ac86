/*
 * Stores rows of a package name and a time value in a SQLite table whose name the caller chooses,
 * inside one database file that every instance opens. Each public method opens the database, runs
 * one query, insert or update, and closes it again. ensureTable is needed because onCreate runs
 * only when the file itself is first created, so a table name used later would otherwise never be
 * created. findByPackage and updateTime both match rows by packageName.
 */
package com.calletor.tmgr.phoneusagetime.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class UsageDatabase extends SQLiteOpenHelper {

    /**
     * Set once by the constructor; createSql embeds it directly in the SQL text.
     */
    String tableName = null;
    String createSql = null;

    public UsageDatabase(Context context, String tableName){
        super(context, "db-g-phone-usage-time", null, 1);

        this.tableName = tableName;
        createSql = "create table " + this.tableName +" ( _id integer primary key autoincrement, " +
                " packageName text default null, " +
                " time integer); ";
    }

    /**
     * Probes for the table with a plain query. Any failure, not only a missing table, counts as
     * absent and triggers a create, whose own SQLException is ignored.
     */
    public void ensureTable(){

        SQLiteDatabase db = getWritableDatabase();

        boolean hasTable = true;

        try{
            db.query(this.tableName, null, null, null, null, null, null).close();
        }
        catch (Exception e){
            hasTable = false;
        }

        if (!hasTable){
            try {
                db.execSQL(this.createSql);
            }
            catch (SQLException e){

            }
        }

        db.close();
    }


    public ArrayList<UsageEntry> queryEntries(String orderBy){

        SQLiteDatabase db =  getReadableDatabase();

        Cursor cursor=null;

        String [] result_columns = new String [] {"_id", "packageName", "time" };

        try {
            // orderBy is used as the raw ORDER BY clause; null leaves the row order to SQLite.
            cursor = db.query(this.tableName, result_columns, null, null, null, null, orderBy);
        }
        catch (SQLiteException sqlEx){
            // A failed query yields null, while a table with no rows yields an empty list.
            return null;
        }


        ArrayList<UsageEntry> entries = new ArrayList<>();

        while(cursor.moveToNext()){

            // Indexes follow result_columns, so 1 is packageName and 2 is time; _id at 0 is not
            // read.
            String packageName = cursor.getString(1);
            long time = cursor.getLong(2);

            UsageEntry entry = new UsageEntry();
            entry.setPackageName(packageName);
            entry.setTime(time);

            entries.add(entry);
        }

        // tidy up
        cursor.close();
        db.close();


        return entries;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Drops only this instance's table, so other tables in the same file survive the upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        // create new tables
        onCreate(db);
    }

    public void insertEntry(UsageEntry entry) {


            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("packageName", entry.getPackageName());
            values.put("time", entry.getTime());

            // No check for an existing row is made, so inserting the same package twice leaves two
            // rows.
            db.insert(this.tableName,null,values);
            db.close();

    }

    public UsageEntry findByPackage(String packageName) {

        SQLiteDatabase db =  getReadableDatabase();

        Cursor cursor=null;
        UsageEntry entry = null;

        String [] result_columns = new String [] { "_id", "packageName", "time" };


        try {
            String where = "packageName=?";
            // String.valueOf turns a null name into the text "null", which is then matched
            // literally.
            cursor = db.query(this.tableName, result_columns, where, new String[] { String.valueOf(packageName) }, null, null, null);
        }
        catch (SQLiteException sqlEx){
            return entry;
        }

        // Stops at the first match and returns null when nothing matches. With duplicate rows,
        // which one comes first is not fixed, since no order is given.
        while(cursor.moveToNext()){

            String resultPackageName = cursor.getString(1);
            long resultTime = cursor.getLong(2);

            entry = new UsageEntry();
            entry.setPackageName(resultPackageName);
            entry.setTime(resultTime);

            break;
        }

        // tidy up
        cursor.close();
        db.close();

        return entry;
    }

    public int updateTime(UsageEntry entry) {

        SQLiteDatabase db =  getWritableDatabase();
        // Perform the update
        ContentValues values = new ContentValues();
        values.put("time", entry.getTime());

        String where = "packageName=?";

        // Changes time on every row with that package name; a result of 0 means no such row
        // exists.
        int rowCount = db.update(this.tableName, values, where, new String[] { String.valueOf(entry.getPackageName()) });

        db.close();

        return rowCount;
    }
}
