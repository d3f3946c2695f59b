/*
 * Represents one analytics log entry and moves it between three forms: new instances from the
 * static create factories, SQLite rows in the logs table via save and fromCursor, and Android
 * parcels via writeToParcel and the Parcel constructor. Every path except parcel reading goes
 * through the private constructor; parcel reading fills each field itself. The log type is
 * persisted as its enum ordinal and the date as epoch milliseconds in both storage forms, while
 * toJson renders the date through DateFormatter. A byte size is computed once at creation and then
 * carried unchanged through the database and parcels.
 */
package app.log;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;

import app.integration.util.DateFormatter;
import app.integration.util.Logger;

import norlenor.inapp.NameTruncator;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsLog implements Parcelable {
    /**
     * Used by the Parcelable machinery to rebuild instances through LogCreator, which calls the
     * Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new LogCreator();
    /**
     * Zero for a log not read back from the database; save does not change it, since the field is
     * final and the inserted row id is discarded.
     */
    private final long databaseId;
    private final Date date;
    private final Details details;
    private final LogType logType;
    private final String name;
    /**
     * Holds the byte size from computeByteSize or the stored byte_size column, and is written back
     * to that column by save.
     */
    private final long numberOfCharacters;
    private final long sessionLocalId;
    private final boolean sent;
    private final String userId;
    private final Logger logger;

    /**
     * Only forwards to AnalyticsLog.fromCursor.
     */
    public static final class CursorFactory {
        public static AnalyticsLog fromCursor(Cursor cursor) {
            return AnalyticsLog.fromCursor(cursor);
        }
    }

    /**
     * Ordinals are what the database and parcels store, so reordering or inserting constants
     * changes how existing rows and parcels decode.
     */
    public enum LogType {
        SYSTEM,
        ERROR,
        CUSTOM,
        AUTOMATIC;

        /**
         * Linear scan that returns null for an ordinal with no constant, such as 4 or -1.
         */
        public static LogType fromOrdinal(int ordinal) {
            for (LogType type : values()) {
                if (type.ordinal() == ordinal) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Nulls get defaults: databaseId 0, date now, empty details, sent false and a computed size;
     * sessionLocalId alone must be non-null because it is unboxed.
     */
    private AnalyticsLog(Long databaseId, Long sessionLocalId, LogType logType, Date date, String name, Details details, String userId, Boolean isSent, Long numberOfCharacters) {
        this.logger = new Logger(AnalyticsLog.class);
        this.databaseId = databaseId != null ? databaseId.longValue() : 0;
        this.sessionLocalId = sessionLocalId.longValue();
        this.logType = logType;
        this.date = date == null ? new Date() : date;
        this.name = name;
        this.details = details == null ? Details.empty() : details;
        this.userId = userId;
        this.sent = isSent == null ? false : isSent.booleanValue();
        // Must stay the last assignment, because computeByteSize reads logType, date, name,
        // details and userId.
        this.numberOfCharacters = numberOfCharacters != null ? numberOfCharacters.longValue() : computeByteSize();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change on one side must
     * be mirrored on the other.
     */
    public AnalyticsLog(Parcel in) {
        this.logger = new Logger(AnalyticsLog.class);
        this.databaseId = in.readLong();
        this.sessionLocalId = in.readLong();
        this.logType = LogType.fromOrdinal(in.readInt());
        this.date = new Date(in.readLong());
        this.name = in.readString();
        this.details = in.readParcelable(Details.class.getClassLoader());
        // A flag byte of 1 marks a null user id.
        boolean isUserIdNull = in.readByte() == (byte) 1;
        // The string is read even when the flag says null, which keeps the read position aligned
        // with what writeToParcel wrote.
        String inUserId = in.readString();
        if (isUserIdNull) {
            inUserId = null;
        }
        this.userId = inUserId;
        this.sent = in.readInt() == 1;
        this.numberOfCharacters = in.readLong();
    }

    /**
     * Takes byte_size from the row instead of recomputing it, so the size recorded at creation
     * survives reloads; log_sent holds 1 for true.
     */
    public static AnalyticsLog fromCursor(Cursor cursor) {
        long databaseId = cursor.getLong(cursor.getColumnIndex("_id"));
        long sessionLocalId = cursor.getLong(cursor.getColumnIndex("session_local_id"));
        LogType logType = LogType.fromOrdinal(cursor.getInt(cursor.getColumnIndex("log_type")));
        Date date = new Date(cursor.getLong(cursor.getColumnIndex("log_date")));
        String name = cursor.getString(cursor.getColumnIndex("log_name"));
        // Unparseable stored details become empty details inside Details.parse rather than failing
        // the whole row.
        Details details = Details.parse(cursor.getString(cursor.getColumnIndex("log_details")));
        String userId = cursor.getString(cursor.getColumnIndex("log_user_id"));
        boolean isSent = cursor.getInt(cursor.getColumnIndex("log_sent")) == 1;
        return new AnalyticsLog(Long.valueOf(databaseId), Long.valueOf(sessionLocalId), logType, date, name, details, userId, Boolean.valueOf(isSent), Long.valueOf(cursor.getLong(cursor.getColumnIndex("byte_size"))));
    }

    /**
     * Builds an unsaved log with empty details; timestampInMillis must be non-null since it is
     * unboxed, and sent and size take their constructor defaults.
     */
    public static AnalyticsLog create(Session session, LogType logType, Long timestampInMillis, String name, String userId) {
        return new AnalyticsLog(null, Long.valueOf(session.getSessionLocalId()), logType, new Date(timestampInMillis.longValue()), name, Details.empty(), userId, null, null);
    }

    public static AnalyticsLog createFromString(Session session, LogType logType, Long timestampInMillis, String name, String details, String userId) {
        return new AnalyticsLog(null, Long.valueOf(session.getSessionLocalId()), logType, new Date(timestampInMillis.longValue()), name, Details.ofString(details), userId, null, null);
    }

    public static AnalyticsLog createFromMap(Session session, LogType logType, Long timestampInMillis, String name, Map<String, Object> details, String userId) {
        return new AnalyticsLog(null, Long.valueOf(session.getSessionLocalId()), logType, new Date(timestampInMillis.longValue()), name, Details.ofMap(details), userId, null, null);
    }

    public static AnalyticsLog createFromJson(Session session, LogType logType, Long timestampInMillis, String name, JSONObject details, String userId) {
        return new AnalyticsLog(null, Long.valueOf(session.getSessionLocalId()), logType, new Date(timestampInMillis.longValue()), name, Details.ofJson(details), userId, null, null);
    }

    /**
     * Sums default-charset byte lengths of the type name, formatted date, name and user id, plus
     * Details.size; for example type ERROR adds 5, name "open" adds 4 and user id "u1" adds 2,
     * while a null type adds 4 for "null".
     */
    private long computeByteSize() {
        long byteSize = String.valueOf(this.logType).getBytes().length;
        String datetime = formatDate();
        long totalSize = byteSize + (datetime != null ? datetime.getBytes().length : 0);
        if (this.name != null) {
            totalSize += this.name.getBytes().length;
        }
        totalSize += this.details.size();
        if (this.userId != null) {
            return totalSize + this.userId.getBytes().length;
        }
        return totalSize;
    }

    String formatDate() {
        return DateFormatter.format(this.date);
    }

    /**
     * Returns false without opening the database when isValid fails; otherwise true only if
     * SQLiteDatabase.insert returns a row id other than -1.
     */
    public boolean save(SQLiteOpenHelper openHelper) {
        boolean isSaved;
        isSaved = isValid();
        if (isSaved) {
            SQLiteDatabase database = openHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Stored as the ordinal, which fromCursor maps back through LogType.fromOrdinal.
            values.put("log_type", Integer.valueOf(this.logType.ordinal()));
            values.put("log_name", name);
            values.put("log_date", Long.valueOf(this.date.getTime()));
            values.put("session_local_id", Long.valueOf(this.sessionLocalId));
            // Stored as JSON text, which fromCursor turns back into Details through Details.parse.
            values.put("log_details", this.details.toJsonString());
            values.put("log_user_id", this.userId);
            values.put("log_sent", Integer.valueOf(this.sent ? 1 : 0));
            values.put("byte_size", Long.valueOf(this.numberOfCharacters));
            isSaved = database.insert("logs", null, values) != -1;
            if (isSaved) {
                logger.debug(toString() + " inserted in the queue.");
            }
        }
        return isSaved;
    }

    public long getDatabaseId() {
        return this.databaseId;
    }

    public Date getDate() {
        return this.date;
    }

    public Details getDetails() {
        return this.details;
    }

    public int describeContents() {
        return 0;
    }

    public LogType getLogType() {
        return this.logType;
    }

    /**
     * Compares every field, with dates matched by epoch milliseconds so two Date instances for the
     * same instant count as equal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || AnalyticsLog.class != o.getClass()) {
            return false;
        }
        AnalyticsLog log = (AnalyticsLog) o;
        boolean isDatabaseIdEqual = this.databaseId == log.databaseId;
        boolean isSessionLocalIdEqual = this.sessionLocalId == log.sessionLocalId;
        boolean isSentEqual = this.sent == log.sent;
        boolean isNumberOfCharactersEqual = this.numberOfCharacters == log.numberOfCharacters;
        boolean isLogTypeEqual = this.logType == log.logType;
        boolean isDateEqual = this.date.getTime() == log.date.getTime();
        boolean isNameEqual = this.name.equals(log.name);
        boolean isDetailsEqual = this.details.equals(log.details);
        boolean isUserIdEqual = this.userId == null ? log.userId == null : this.userId.equals(log.userId);
        return isDatabaseIdEqual && isSessionLocalIdEqual && isSentEqual && isNumberOfCharactersEqual && isLogTypeEqual && isDateEqual && isNameEqual && isDetailsEqual && isUserIdEqual;
    }

    public String getName() {
        return this.name;
    }

    public long getSessionLocalId() {
        return this.sessionLocalId;
    }

    boolean isEndSession() {
        return "FALogNameEndSession".equals(this.name);
    }

    public boolean isSent() {
        return this.sent;
    }

    /**
     * Invalid when truncateName with a limit of 255 returns null for the name, or when the details
     * fail their own size and type checks.
     */
    public boolean isValid() {
        if (NameTruncator.truncateName(255, this.name) == null) {
            return false;
        }
        return this.details.isValid();
    }

    /**
     * JSONObject.put with a null value drops the key, so a null user id or empty details (getValue
     * returns null) leave logUserId or logDetails out; on JSONException the partly filled object
     * is still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("logDate", formatDate());
            json.put("logType", this.logType.ordinal());
            json.put("logUserId", this.userId);
            json.put("logDetails", this.details.getValue());
            json.put("logName", this.name);
        } catch (JSONException e) {
            logger.logError("Cannot of JSON of FALog", e);
        }
        return json;
    }

    public String toString() {
        return "FALog{databaseId=" + this.databaseId + ", sessionLocalId=" + this.sessionLocalId + ", logType=" + this.logType + ", date=" + this.date + ", name='" + this.name + '\'' + ", details='" + this.details + '\'' + ", userId='" + this.userId + '\'' + ", sent='" + this.sent + '\'' + ", numberOfCharacters='" + this.numberOfCharacters + '\'' + '}';
    }

    /**
     * Layout is id, session id, type ordinal, date millis, name, details parcelable, null-marker
     * byte, user id, sent as 1 or 0, then size; the Parcel constructor reads it back in this
     * order.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.databaseId);
        dest.writeLong(this.sessionLocalId);
        dest.writeInt(this.logType.ordinal());
        dest.writeLong(this.date.getTime());
        dest.writeString(this.name);
        dest.writeParcelable(this.details, flags);
        dest.writeByte(this.userId == null ? (byte) 1 : (byte) 0);
        dest.writeString(this.userId);
        dest.writeInt(this.sent ? 1 : 0);
        dest.writeLong(this.numberOfCharacters);
    }
}
