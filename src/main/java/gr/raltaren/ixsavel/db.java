/*
 * Creates and upgrades the app's SQLite schema through SQLiteOpenHelper. The tables hold points of
 * interest, areas, area types, area polygons and a logbook of locations, dates and count lines.
 * onCreate builds every table and then runs the SQL text from the fixed_pois raw resource.
 * onUpgrade creates any missing table, deletes POIs with INSERT_MODE 2, reruns the same script and
 * adds sync columns that older tables lack; downgrades change nothing. bytesToHex and unpack turn
 * a Base64 string into a number.
 */
package gr.raltaren.ixsavel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

public class db extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases.
     */
    public static final int DATABASE_VERSION = 7;
    public static final String DATABASE_NAME = "ixsavel.db";
    Context cntx;

    public db(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        cntx = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e("SOCRATES", "Create Database");
        // Read first but executed last, after every table exists.
        String sql = MainActivity.LoadText(R.raw.fixed_pois, cntx);
        // Unless given, new rows get SRV_STATUS 'NEW' and SRV_ID 0; logbook_data later sets
        // locations to 'UPD' or 'DEL'.
        db.execSQL("CREATE TABLE pois ( `ID` INTEGER PRIMARY KEY AUTOINCREMENT, `PARENT` INTEGER, `TYPE` TEXT, `SUBTYPE` TEXT, `TITLE` TEXT, `ADDRESS` TEXT, `ZIPCODE` TEXT, `CITY` TEXT, `REGION` TEXT, `PHONE` TEXT, `MOBILE` TEXT, `EMAIL` TEXT, `LAT` NUMERIC, `LNG` NUMERIC, `PARENT_TITLE` TEXT, `INSERT_MODE` INTEGER, ORD INTEGER, SRV_STATUS TEXT DEFAULT 'NEW', SRV_ID NUMBER DEFAULT 0 )");
        db.execSQL("CREATE TABLE areas ( `ID` TEXT PRIMARY KEY, `COLOR` TEXT, `DESCR` TEXT, `TYPE` TEXT, `SUBTYPE` TEXT, `AUTHORITY` TEXT, `DURATION` TEXT, `ACREAGE` TEXT, MAP_TYPE TEXT)");
        db.execSQL("CREATE TABLE area_types ( `COLOR` TEXT PRIMARY KEY, `DESCR` TEXT, `TYPE` TEXT, `VERSION` TEXT)");
        db.execSQL("CREATE TABLE area_polygons ( `ID` INTEGER PRIMARY KEY AUTOINCREMENT, `AREA_ID` TEXT, `POLYGON` INTEGER, `CRDS` TEXT, `LAT1` NUMBER, `LNG1` NUMBER, `LAT2` NUMBER, `LNG2` NUMBER, `COLOR` TEXT)");
        db.execSQL("CREATE TABLE logbook_locations ( `ID` INTEGER PRIMARY KEY AUTOINCREMENT, `LAT` NUMBER, `LNG` NUMBER, TITLE TEXT, SRV_STATUS TEXT DEFAULT 'NEW', SRV_ID NUMBER DEFAULT 0)");
        db.execSQL("CREATE TABLE logbook_dates ( `ID` INTEGER PRIMARY KEY AUTOINCREMENT, `LOCATION_ID` NUMBER, HDATE TEXT, NOTES TEXT)");
        db.execSQL("CREATE TABLE logbook_lines ( `ID` INTEGER PRIMARY KEY AUTOINCREMENT, `DATE_ID` NUMBER, ANIM_ID NUMBER, CNT NUMBER)");
        db.execSQL(sql);
        Log.e("SOCRATES", "Database Completed");
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Two uppercase hex digits per byte, high nibble first: {0x01, 0xAB} gives "01AB"; masking
     * with 0xFF keeps negative bytes in 0..255.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * "AAE=" decodes to bytes 0x00 0x01, hex "0001", result 1; more than 4 bytes, or a value above
     * Integer.MAX_VALUE, makes parseInt throw.
     */
    public static double unpack(String s) {
        byte[] b = Base64.decode(s.getBytes(), Base64.DEFAULT);
        return Integer.parseInt(bytesToHex(b), 16);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("SOCRATES", "Update Database");
        // IF NOT EXISTS keeps existing tables and their data; this pois definition has no SRV
        // columns, which the ALTERs below add.
        db.execSQL("CREATE TABLE IF NOT EXISTS pois ( `ID` INTEGER PRIMARY KEY AUTOINCREMENT, `PARENT` INTEGER, `TYPE` TEXT, `SUBTYPE` TEXT, `TITLE` TEXT, `ADDRESS` TEXT, `ZIPCODE` TEXT, `CITY` TEXT, `REGION` TEXT, `PHONE` TEXT, `MOBILE` TEXT, `EMAIL` TEXT, `LAT` NUMERIC, `LNG` NUMERIC, `PARENT_TITLE` TEXT, `INSERT_MODE` INTEGER, ORD INTEGER )");
        db.execSQL("CREATE TABLE IF NOT EXISTS areas ( `ID` TEXT PRIMARY KEY, `COLOR` TEXT, `DESCR` TEXT, `TYPE` TEXT, `SUBTYPE` TEXT, `AUTHORITY` TEXT, `DURATION` TEXT, `ACREAGE` TEXT, MAP_TYPE TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS area_types ( `COLOR` TEXT PRIMARY KEY, `DESCR` TEXT, `TYPE` TEXT, `VERSION` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS area_polygons ( `ID` INTEGER PRIMARY KEY AUTOINCREMENT, `AREA_ID` TEXT, `POLYGON` INTEGER, `CRDS` TEXT, `LAT1` NUMBER, `LNG1` NUMBER, `LAT2` NUMBER, `LNG2` NUMBER, `COLOR` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS logbook_locations ( `ID` INTEGER PRIMARY KEY AUTOINCREMENT, `LAT` NUMBER, `LNG` NUMBER, TITLE TEXT, SRV_STATUS TEXT DEFAULT 'NEW', SRV_ID NUMBER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS logbook_dates ( `ID` INTEGER PRIMARY KEY AUTOINCREMENT, `LOCATION_ID` NUMBER, HDATE TEXT, NOTES TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS logbook_lines ( `ID` INTEGER PRIMARY KEY AUTOINCREMENT, `DATE_ID` NUMBER, ANIM_ID NUMBER, CNT NUMBER)");
        String sql = MainActivity.LoadText(R.raw.fixed_pois, cntx);
        db.execSQL("DELETE FROM POIS WHERE INSERT_MODE = 2");
        db.execSQL("UPDATE POIS SET ORD = 0 WHERE ORD IS NULL");
        db.execSQL(sql);
        // ALTER throws SQLiteException when the column already exists; if the first one throws,
        // the second ALTER in the same block is skipped too.
        try {
            db.execSQL("ALTER TABLE logbook_locations ADD COLUMN SRV_STATUS TEXT DEFAULT 'NEW'");
            db.execSQL("ALTER TABLE logbook_locations ADD COLUMN SRV_ID NUMBER DEFAULT 0");
            Log.e("SOCRATES","Logbook srv columns added");
        } catch (SQLiteException e) {
            Log.e("SOCRATES","Logbook srv columns already exist");
        }
        try {
            db.execSQL("ALTER TABLE pois ADD COLUMN SRV_STATUS TEXT DEFAULT 'NEW'");
            db.execSQL("ALTER TABLE pois ADD COLUMN SRV_ID NUMBER DEFAULT 0");
            Log.e("SOCRATES", "POI srv columns added");
        } catch (SQLiteException e) {
            Log.e("SOCRATES","POI srv columns already exist");
        }
    }

    /**
     * Empty override, so opening with a lower version keeps the schema instead of throwing as
     * SQLiteOpenHelper does by default.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
