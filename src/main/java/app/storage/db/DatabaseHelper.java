/*
 * Opens and versions the app's SQLite database named faagent, at schema version 14 unless another
 * version is passed in. onCreate and onUpgrade both go through migrate, which runs one step for
 * each version boundary crossed: below 11 it drops and recreates eleven base tables, at 12 it adds
 * data_wallet, at 13 gdpr, and at 14 the nested MigrationHelper adds session metadata columns,
 * unwraps stored log details and fills a new byte_size column for each log. A new database is
 * treated as an upgrade from 0, so its final layout is the CREATE statements plus the later
 * ALTERs. The stored Context is used to build the MigrationHelper.
 */
package app.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.integration.util.DateFormatter;
import app.integration.util.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final Logger logger = new Logger(DatabaseHelper.class);
    /**
     * Kept so onCreate can migrate from 0 up to the same version the base class was opened with.
     */
    private final int version;
    private final Context context;

    /**
     * 14 is the highest version step migrate handles.
     */
    protected DatabaseHelper(Context context) {
        this(context, 14);
    }

    /**
     * A lower version, such as 12, makes onCreate stop after the data_wallet step, leaving out
     * gdpr and the version 14 columns.
     */
    protected DatabaseHelper(Context context, int version) {
        super(context, "faagent", null, version);
        this.version = version;
        this.context = context;
    }

    /**
     * Drops all eleven tables before creating them, so running it on an older database discards
     * their rows and leaves empty tables with this layout. It is reached only from migrate, when
     * the old version is below 11.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS sessions");
        db.execSQL("DROP TABLE IF EXISTS logs");
        db.execSQL("DROP TABLE IF EXISTS campaigns");
        db.execSQL("DROP TABLE IF EXISTS triggers_confs");
        db.execSQL("DROP TABLE IF EXISTS unless_event");
        db.execSQL("DROP TABLE IF EXISTS triggers");
        db.execSQL("DROP TABLE IF EXISTS event_conf");
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS geofencing_areas");
        db.execSQL("DROP TABLE IF EXISTS user_attribute");
        db.execSQL("DROP TABLE IF EXISTS fa_push_message");

        // sessions and logs lack columns here that addSessionColumns and the byte_size step add at
        // version 14.
        String createSessionTable = "CREATE TABLE sessions(_id INTEGER PRIMARY KEY , session_local_id INTEGER , "
                + "session_id TEXT , start_date INTEGER NOT NULL , id_date INTEGER , closed INTEGER);";

        // Logs table
        final String createLogTable = "CREATE TABLE logs(_id INTEGER PRIMARY KEY , session_local_id INTEGER NOT NULL , "
                + "log_type INTEGER NOT NULL , log_details TEXT , log_name TEXT NOT NULL , log_user_id TEXT , "
                + "log_date INTEGER NOT NULL , log_sent INTEGER NOT NULL);";

        // Inserting a second campaign with an existing identifier fails instead of replacing the
        // row.
        String createCampaignsTable = "CREATE TABLE campaigns(_id INTEGER PRIMARY KEY , "
                + "identifier TEXT UNIQUE ON CONFLICT FAIL , has_trigger INTEGER , name TEXT , start_date INTEGER , "
                + "end_date INTEGER , type TEXT , content TEXT , viewed INTEGER NOT NULL , triggered INTEGER NOT NULL , "
                + "canceled INTEGER NOT NULL , in_app_delay INTEGER NOT NULL);";

        // campaign_identifier is unique, so triggers_confs keeps at most one row per campaign.
        String createTriggersConfTable = "CREATE TABLE triggers_confs(_id INTEGER PRIMARY KEY , "
                + "campaign_identifier TEXT UNIQUE ON CONFLICT FAIL , every_time INTEGER , boolean_logic TEXT);";

        // trigger_conf_identifier is unique here, so each trigger conf has at most one
        // unless_event row.
        String createUnlessTable = "CREATE TABLE unless_event(_id INTEGER PRIMARY KEY , "
                + "trigger_conf_identifier INTEGER UNIQUE ON CONFLICT FAIL , campaign_identifier TEXT , "
                + "boolean_logic TEXT);";

        // triggers, event_conf, events and geofencing_areas refer to their parents only through
        // identifier columns; no foreign keys are declared.
        String createTriggerTable = "CREATE TABLE triggers(_id INTEGER PRIMARY KEY , trigger_conf_identifier TEXT , "
                + "campaign_identifier TEXT , boolean_logic TEXT , app_launch_count INTEGER);";

        // Events in Trigger Conf

        String createEventConfTable = "CREATE TABLE event_conf(_id INTEGER PRIMARY KEY , trigger_identifier TEXT , "
                + "campaign_identifier TEXT , identifier TEXT , threshold INTEGER , count INTEGER , operator TEXT);";
        String createEventTable = "CREATE TABLE events(_id INTEGER PRIMARY KEY , event_conf_identifier TEXT , "
                + "campaign_identifier TEXT , name TEXT , is_unless_event INTEGER , type INTEGER , detail_string TEXT , "
                + "detail_hash TEXT , unless_event_triggered INTEGER);";

        String createGeofencingTable = "CREATE TABLE geofencing_areas(_id INTEGER PRIMARY KEY , "
                + "trigger_conf_identifier TEXT , campaign_identifier TEXT , area_id TEXT , latitude REAL , "
                + "longitude REAL , radius INTEGER);";

        // user_attribute has no _id column; its primary key spans customer, key, value and action
        // type, so a row repeating all four is rejected.
        String createUserAttributeTable = "CREATE TABLE user_attribute(customer_id TEXT , customer_id_type TEXT , "
                + "attribute_key TEXT , attribute_value TEXT , attribute_type TEXT , attribute_added_time INTEGER , "
                + "action_type TEXT ,  PRIMARY KEY ( customer_id , attribute_key , attribute_value , action_type) );";

        // fa_push_message is keyed by its text id instead of an _id column.
        final String createPushMessageTable = "CREATE TABLE fa_push_message(id TEXT , type TEXT , data TEXT , "
                + "state INTEGER , added_time TEXT ,  PRIMARY KEY ( id) );";

        // With no foreign keys declared, the creation order does not change the result.
        db.execSQL(createSessionTable);
        db.execSQL(createLogTable);
        db.execSQL(createCampaignsTable);
        db.execSQL(createTriggersConfTable);
        db.execSQL(createUnlessTable);
        db.execSQL(createTriggerTable);
        db.execSQL(createEventConfTable);
        db.execSQL(createEventTable);
        db.execSQL(createGeofencingTable);
        db.execSQL(createUserAttributeTable);
        db.execSQL(createPushMessageTable);
    }

    /**
     * Each step runs when the old version is below its number and the new one is at or above it,
     * so steps run in ascending order and each at most once per call. For example an upgrade from
     * 12 to 14 runs only the gdpr and MigrationHelper steps, while 0 to 14 runs all four.
     */
    private void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {


        // if older than 11, (re)create all base tables
        if (oldVersion < 11 && newVersion >= 11) {
            // Must come first, because the version 14 step alters sessions and logs, which this
            // creates.
            createTables(db);
        }
        if (oldVersion < 12 && newVersion >= 12) {
            createDataWalletTable(db);
        }
        if (oldVersion < 13 && newVersion >= 13) {
            createGdprTable(db);
        }
        if (oldVersion < 14 && newVersion >= 14) {
            // Depends on sessions and logs having the layout createTables gives, since it adds
            // columns to both.
            new MigrationHelper(context).migrate(db);
        }
    }

    /**
     * isRead is limited by a CHECK to 0 or 1, and each policy text is keyed by its version string.
     */
    private void createDataWalletTable(SQLiteDatabase db) {
        final String createDataWalletTable = "CREATE TABLE data_wallet(version TEXT PRIMARY KEY NOT NULL , "
                + "policy TEXT NOT NULL , isRead INTEGER NOT NULL CHECK (isRead IN (0,1)));";

        db.execSQL(createDataWalletTable);
    }


    private void createGdprTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets this statement run against a database that already has gdpr without
        // an error.
        final String createGdprTable = "CREATE TABLE IF NOT EXISTS gdpr ( token TEXT PRIMARY KEY NOT NULL , "
                + "type TEXT NOT NULL , date TEXT NOT NULL , identifier TEXT);";

        db.execSQL(createGdprTable);
    }
    @Override
    public synchronized void close() {
        super.close();
    }

    /**
     * Passing 0 as the old version makes a new database go through the same steps, up to version,
     * as one upgraded from scratch.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        migrate(db, 0, version); // see migrate() : creates tables
    }

    /**
     * SQLiteOpenHelper runs onCreate and onUpgrade inside one transaction, so if any step throws,
     * all of migrate is rolled back and the stored version stays unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        migrate(db, oldVersion, newVersion); // see migrate() : creates tables
    }

    /**
     * Performs the version 14 changes on the database handed to migrate; the Context supplies
     * package info, locale and mobile codes for the session columns.
     */
    static class MigrationHelper {
        private final Context context;

        MigrationHelper(Context context) {
            this.context = context;
        }

        /**
         * Recursively sums, for a JSONObject, each key's character length plus its value's size,
         * for a JSONArray the sizes of its elements, and for any other value the byte length of
         * its String.valueOf text in the platform default charset; null gives 0. For
         * {"a":"xy","b":[1,22]} that is 1 + 2 + 1 + (1 + 2) = 7. An entry whose read throws adds
         * nothing.
         */
        private long estimateSize(Object o) {
            int result = 0;
            if (o != null) {
                if (o instanceof JSONObject) {
                    JSONObject json = ((JSONObject) o);
                    Iterator<String> it = json.keys();
                    while (it.hasNext()) {
                        String k = it.next();
                        try {
                            Object entry = json.get(k);
                            result += k.length() + estimateSize(entry);
                        }
                        catch (JSONException e) {
                            result += 0;
                        }
                    }
                }
                else if (o instanceof JSONArray) {
                    JSONArray array = ((JSONArray) o);
                    int s = array.length();
                    for (int i = 0; i < s; i++) {
                        try {
                            result += estimateSize(array.get(i));
                        }
                        catch (JSONException e) {
                            result += 0;
                        }
                    }
                }
                else {
                    result = String.valueOf(o).getBytes().length;
                }
            }

            return result;
        }

        /**
         * Rewrites log_details of every logs row in place with its unwrapped form. Text that does
         * not parse as a JSON object, including a null column, leaves details null, which
         * unwrapLogDetails turns into an empty object, so such rows end up holding {}.
         */
        private void rewriteLogDetails(SQLiteDatabase db) {
            String[] projection = {"_id", "log_details"};

            String selection = null;
            String selectionArgs[] = null;

            // Only _id and log_details are needed, and the null selection covers every row.
            Cursor cursor = db.query("logs", projection, selection, selectionArgs, null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        String rawDetails = cursor.getString(cursor.getColumnIndex("log_details"));
                        JSONObject details = null;
                        try {
                            details = new JSONObject(rawDetails);
                        }
                        catch (Exception e) {
                            logger.debug(e.toString());
                        }

                        details = unwrapLogDetails(details);
                        ContentValues contentValues = new ContentValues(1);
                        contentValues.put("log_details", details.toString());
                        // Each row is updated by its _id while the cursor over the same table
                        // stays open.
                        db.update("logs", contentValues, "_id=?",
                                new String[]{String.valueOf(id)});
                    }

                }
                finally {
                    cursor.close();
                }
            }
        }

        /**
         * Writes into byte_size the summed text length of each log's fields. It must run after the
         * byte_size column is added and after rewriteLogDetails has rewritten log_details.
         */
        private void computeLogByteSizes(SQLiteDatabase db) {

            // All columns are fetched because log_type, log_date, log_name, log_details and
            // log_user_id each add to the size.
            Cursor cursor = db.rawQuery("SELECT * FROM logs", null);

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {

                        // The type adds its number of decimal digits, so log_type 12 adds 2.
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        // size of column
                        long typeSize = String.valueOf(cursor.getLong(cursor
                                .getColumnIndex("log_type"))).length();
                        long dateSize = 0;
                        // The date adds the length of the text DateFormatter produces for the
                        // stored milliseconds, or 0 if it returns null.
                        long dateNumber = cursor.getLong(cursor.getColumnIndex("log_date"));
                        String dateString = DateFormatter.format(new Date(dateNumber));
                        if (dateString != null) {
                            dateSize = dateString.length();
                        }
                        // log_name is NOT NULL in the schema, so its length is read without a null
                        // check.
                        long nameSize = cursor.getString(
                                cursor.getColumnIndex("log_name")).length();

                        // Stays 0 when log_details does not parse as a JSON object; after
                        // rewriteLogDetails each row holds an object, and {"":"home"} for example
                        // counts 0 + 4.
                        long detailsSize = 0;
                        try {
                            String details = cursor.getString(
                                    cursor.getColumnIndex("log_details"));
                            detailsSize = estimateSize(new JSONObject(details));
                        }
                        catch (JSONException e) {
                            logger.debug(e.getLocalizedMessage());
                        }

                        // A null log_user_id adds nothing.
                        long userIdSize = 0;
                        String userId = cursor.getString(
                                cursor.getColumnIndex("log_user_id"));
                        if (userId != null) {
                            userIdSize = userId.length();
                        }

                        // total size of the fields of this log
                        long logSize = typeSize + dateSize + nameSize + detailsSize + userIdSize;

                        // Writes this row's total, matched by its _id; for example type 3, name
                        // open, details {"":"home"} and no user give 1 + 4 + 4 + 0 plus the date
                        // length.
                        db.execSQL("UPDATE logs SET byte_size = " + logSize + " WHERE _id = " + id + ";");
                    }
                }
                finally {
                    cursor.close();
                }
            }
        }

        /**
         * Adds eleven metadata columns to sessions and then fills them in every existing session
         * row with values read now from the app and device, so all older sessions receive the
         * current values.
         */
        private void addSessionColumns(SQLiteDatabase db) {
            // If the package lookup fails, packageInfo stays null and appVersion and buildNumber
            // are stored as null.
            PackageInfo packageInfo = null;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            }
            catch (PackageManager.NameNotFoundException e) {
                logger.debug("cannot load version name " + e.toString());
            }
            db.execSQL("ALTER TABLE sessions ADD COLUMN appVersion TEXT;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN sessionTimeOut INTEGER;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN buildNumber INTEGER;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN osVersion TEXT;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN languageCode TEXT;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN countryCode TEXT;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN timeZoneOffset INTEGER;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN timeZoneName TEXT;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN sdkVersion TEXT;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN mobileCountryCode INTEGER;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN mobileNetworkCode INTEGER;");

            // The placeholders are filled in order from args, which must keep the same
            // eleven-value order.
            String updateSessionQuery = "UPDATE sessions SET appVersion =?, sessionTimeOut=?, buildNumber=?, osVersion=?, languageCode=?, countryCode=?, timeZoneOffset=?, timeZoneName=?, sdkVersion=?, mobileCountryCode=?, mobileNetworkCode=?";
            // versionCode and Configuration.locale are deprecated, hence the suppression; below
            // Android N the single locale is used, otherwise the first of the locale list. The
            // offset is the default time zone's offset at this moment, including daylight saving,
            // in seconds, such as 7200 for two hours ahead of UTC. countryCode is left null and
            // sessionTimeOut is fixed at 120.
            @SuppressWarnings("deprecation")
            Object[] args = new Object[]{
                    (packageInfo != null ? packageInfo.versionName : null),
                    120,
                    (packageInfo != null ? packageInfo.versionCode : null),
                    Build.VERSION.RELEASE,
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? context.getResources().getConfiguration().locale : context.getResources().getConfiguration().getLocales().get(0)).toString(),
                    null,
                    TimeZone.getDefault().getOffset(new Date().getTime()) / 1000,
                    TimeZone.getDefault().getID(),
                    "6.4.0",
                    context.getResources().getConfiguration().mcc,
                    context.getResources().getConfiguration().mnc};

            db.execSQL(updateSessionQuery, args);
        }

        /**
         * Unwraps a {"TYPE": ..., "DETAILS": ...} object, comparing TYPE after trimming. "STRING"
         * puts DETAILS under an empty-string key, and "JSON" returns DETAILS itself. A null input,
         * a missing or other TYPE, or missing DETAILS (or, for "JSON", DETAILS that is not an object)
         * gives an empty object, so this never returns null.
         */
        JSONObject unwrapLogDetails(JSONObject details) {
            JSONObject unwrappedDetails = new JSONObject();
            if (details != null) {
                // optString gives the text of TYPE even when it is not a string, and an empty
                // string when it is missing; the emptiness test comes before trimming, so a TYPE
                // of only spaces passes it and then matches neither branch.
                String detailsType = details.optString("TYPE");
                if (!"".equals(detailsType)) {
                    Object detailsDetails = details.opt("DETAILS");

                    if ("STRING".equals(detailsType.trim())) {
                        if (detailsDetails != null) {
                            try {
                                // For example {"TYPE":"STRING","DETAILS":"home"} becomes
                                // {"":"home"}.
                                unwrappedDetails = new JSONObject().put("", detailsDetails);
                            }
                            catch (JSONException e) {
                                logger.debug(e.getLocalizedMessage());
                            }
                        }
                    }
                    else if ("JSON".equals(detailsType.trim())) {
                        if (detailsDetails instanceof JSONObject) {
                            // For TYPE "JSON", only a JSON object is kept; any other DETAILS value
                            // gives an empty object.
                            unwrappedDetails = ((JSONObject) detailsDetails);
                        }
                    }
                }
            }

            return unwrappedDetails;
        }

        /**
         * addSessionColumns touches only sessions, so its place before the log steps has no effect
         * on them; the three log steps keep the order computeLogByteSizes requires.
         */
        public void migrate(SQLiteDatabase db) {

            addSessionColumns(db);

            rewriteLogDetails(db);

            db.execSQL("ALTER TABLE logs ADD COLUMN byte_size INTEGER;");

            computeLogByteSizes(db);
        }

    }

}
