/*
 * Holds one analytics session: the device and app context captured at creation, an identity, a
 * closed flag and the list of AnalyticsLog entries. A new session takes a snapshot of SdkSettings
 * and SdkInfo at the current clock time. A stored session is rebuilt from a database cursor row,
 * and a transferred one from a parcel whose layout writeToParcel defines. save inserts the context
 * columns into the sessions table, while logs are attached afterwards with setLogs and drive
 * getVisibleLogs, hasEndSession and computeEndDate.
 */
package app.log;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.config.SdkSettings;
import app.integration.util.Clock;
import app.integration.util.Logger;
import sdk.SdkInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class is a placeholder to store every log between two startSession events.
 */
public final class Session implements Parcelable {

    /**
     * On parcelling object: launch deserialisation.
     */
    public static final Parcelable.Creator CREATOR = new SessionCreator();
    /**
     * This field is the one used by the database queries.
     */
    private final long databaseId;
    /**
     * This field is the id of the session, used locally
     */
    private final long sessionLocalId;
    /**
     * Non-null after every constructor; for a new session it is the same instant as
     * sessionLocalId.
     */
    private final Date startDate;


    private final String appVersion;
    /**
     * Passed in at creation and only stored, persisted and reported by this class.
     */
    private final int sessionTimeOut;
    private final int buildNumber;
    private final String osVersion;
    private final String languageCode;
    private final String countryCode;
    private final int timeZoneOffset;
    private final String timeZoneName;
    private final String sdkVersion;
    private final int mobileCountryCode;
    private final int mobileNetworkCode;
    /**
     * Per-instance logger, left out of the parcel and of equality.
     */
    private final Logger log = new Logger(Session.class);

    /**
     * Null until setSessionId is called or a cursor row or parcel supplies a value.
     */
    private String sessionId = null;
    /**
     * Only the cursor and parcel constructors can make this true; this class has no setter for it.
     */
    private boolean closed = false;
    /**
     * Null until computeEndDate runs or a parcel carries a value; cursor rows do not supply it.
     */
    private Date endDate;
    /**
     * Null for new and cursor-built sessions until setLogs is called; the parcel constructor
     * always assigns a list.
     */
    private List<AnalyticsLog> logs;

    /**
     * Custom constructor used to instantiate an empty session
     */
    public Session(final int sessionTimeOut) {
        // A databaseId of 0 marks a session that did not come from the database; save does not
        // change it.
        this.databaseId = 0L;

        // The local id and the start date come from one Clock.now() reading, so
        // startDate.getTime() equals sessionLocalId.
        this.sessionLocalId = Clock.now();
        this.startDate = new Date(sessionLocalId);

        // Context values are read once here and, since the fields are final, never change for the
        // life of the session.
        this.appVersion = SdkSettings.getVersionName();
        this.sessionTimeOut = sessionTimeOut;

        this.buildNumber = SdkSettings.getVersionCode();
        this.osVersion = SdkSettings.getOsVersion();
        this.languageCode = SdkSettings.getLocale();

        this.countryCode = SdkSettings.getCountryCode();

        this.timeZoneOffset = SdkSettings.getTimezoneOffset();
        this.timeZoneName = SdkSettings.getTimezoneId();
        this.sdkVersion = SdkInfo.getSdkVersion();

        this.mobileCountryCode = SdkSettings.getMcc();
        this.mobileNetworkCode = SdkSettings.getMnc();
    }

    /**
     * Constructor used to encapsulate in a suitable object a session retrieved from the database
     *
     * @param cursor {@link Cursor} from which the session row is fetched
     */
    public Session(final Cursor cursor) {
        // Reads the row the caller's cursor is positioned on. Logs and the end date are not read
        // here, so they stay null until setLogs and computeEndDate.
        this.databaseId = cursor.getLong(cursor.getColumnIndex("_id"));
        this.sessionLocalId = cursor.getLong(cursor.getColumnIndex("session_local_id"));
        this.sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
        this.startDate = new Date(cursor.getLong(cursor.getColumnIndex("start_date")));
        // Any positive stored value counts as closed.
        this.closed = cursor.getInt(cursor.getColumnIndex("closed")) > 0;

        this.appVersion = cursor.getString(cursor.getColumnIndex("appVersion"));
        this.sessionTimeOut = cursor.getInt(cursor.getColumnIndex("sessionTimeOut"));
        this.buildNumber = cursor.getInt(cursor.getColumnIndex("buildNumber"));
        this.osVersion = cursor.getString(cursor.getColumnIndex("osVersion"));
        this.languageCode = cursor.getString(cursor.getColumnIndex("languageCode"));
        this.countryCode = cursor.getString(cursor.getColumnIndex("countryCode"));

        this.timeZoneOffset = cursor.getInt(cursor.getColumnIndex("timeZoneOffset"));
        this.timeZoneName = cursor.getString(cursor.getColumnIndex("timeZoneName"));
        this.sdkVersion = cursor.getString(cursor.getColumnIndex("sdkVersion"));
        this.mobileCountryCode = cursor.getInt(cursor.getColumnIndex("mobileCountryCode"));
        this.mobileNetworkCode = cursor.getInt(cursor.getColumnIndex("mobileNetworkCode"));
    }

    /**
     * Reads in the exact order writeToParcel writes, so a field added to one must be added to the
     * other at the same position.
     */
    public Session(final Parcel parcel) {
        this.databaseId = parcel.readLong();
        this.sessionLocalId = parcel.readLong();
        this.sessionId = parcel.readString();
        this.startDate = new Date(parcel.readLong());
        // A flag byte of 0 means an end timestamp follows; 1 means no end date and nothing to
        // read.
        if (parcel.readByte() != 1) {
            this.endDate = new Date(parcel.readLong());
        } else {
            this.endDate = null;
        }
        this.closed = parcel.readInt() == 1;


        final List<AnalyticsLog> logs = new ArrayList<>();
        // AnalyticsLog's class loader is passed so the parceled entries can be recreated.
        parcel.readList(logs, AnalyticsLog.class.getClassLoader());
        this.logs = logs;

        this.appVersion = parcel.readString();
        this.sessionTimeOut = parcel.readInt();
        this.buildNumber = parcel.readInt();
        this.osVersion = parcel.readString();
        this.languageCode = parcel.readString();
        this.countryCode = parcel.readString();

        this.timeZoneOffset = parcel.readInt();
        this.timeZoneName = parcel.readString();
        this.sdkVersion = parcel.readString();
        this.mobileCountryCode = parcel.readInt();
        this.mobileNetworkCode = parcel.readInt();

    }

    private void setEndDate(final Date endDate) {
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return this.endDate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(this.databaseId);
        dest.writeLong(this.sessionLocalId);
        dest.writeString(this.sessionId);
        dest.writeLong(this.startDate.getTime());
        // Writes 1 and no timestamp when the end date is null, or 0 followed by the millis. For
        // example, an end at 5000 writes 0 and then 5000, which the Parcel constructor reads back
        // in that order.
        dest.writeByte((byte) (this.endDate == null ? 1 : 0));
        if (this.endDate != null) {
            dest.writeLong(this.endDate.getTime());
        }
        dest.writeInt(this.closed ? 1 : 0);

        dest.writeList(this.logs);

        dest.writeString(this.appVersion);
        dest.writeInt(this.sessionTimeOut);
        dest.writeInt(this.buildNumber);
        dest.writeString(this.osVersion);
        dest.writeString(this.languageCode);
        dest.writeString(this.countryCode);

        dest.writeInt(this.timeZoneOffset);
        dest.writeString(this.timeZoneName);
        dest.writeString(this.sdkVersion);
        dest.writeInt(this.mobileCountryCode);
        dest.writeInt(this.mobileNetworkCode);
    }

    /**
     * Save the object to the database.
     *
     * @param helper SqliteOpenHelper to access the database
     * @return true if the insertion into the database went well
     */
    public boolean save(final SQLiteOpenHelper helper) {
        // Opens a writable database, inserts one row into sessions and reports success for any row
        // id other than -1, which SQLiteDatabase.insert returns on error. sessionId, the end date
        // and the logs are not among the values, and the returned row id is not stored into
        // databaseId.
        final SQLiteDatabase db = helper.getWritableDatabase();

        final ContentValues values = new ContentValues();
        values.put("start_date", this.startDate.getTime());
        values.put("session_local_id", this.sessionLocalId);
        values.put("closed", this.closed ? 1 : 0);
        values.put("appVersion ", this.appVersion);
        values.put("sessionTimeOut ", this.sessionTimeOut);
        values.put("buildNumber ", this.buildNumber);
        values.put("osVersion ", this.osVersion);
        values.put("languageCode ", this.languageCode);
        values.put("countryCode ", this.countryCode);

        values.put("timeZoneOffset ", this.timeZoneOffset);
        values.put("timeZoneName ", this.timeZoneName);
        values.put("sdkVersion ", this.sdkVersion);
        values.put("mobileCountryCode ", this.mobileCountryCode);
        values.put("mobileNetworkCode ", this.mobileNetworkCode);

        final long result = db.insert("sessions", null, values);

        return result != -1;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || Session.class != o.getClass()) {
            return false;
        }

        final Session session = (Session) o;

        // Compares every data field, including the logs list and startDate by milliseconds; the
        // logger is left out.
        return this.databaseId == session.databaseId &&
               (this.sessionLocalId == session.sessionLocalId &&
                this.closed == session.closed &&
                this.sessionTimeOut == session.sessionTimeOut &&
                this.buildNumber == session.buildNumber &&
                this.timeZoneOffset == session.timeZoneOffset &&
                this.mobileCountryCode == session.mobileCountryCode &&
                this.mobileNetworkCode == session.mobileNetworkCode &&
                (this.sessionId != null ? this.sessionId.equals(session.sessionId) : session.sessionId == null) &&
                this.startDate.getTime() == session.startDate.getTime() &&
                (this.endDate != null ? this.endDate.equals(session.endDate) : session.endDate == null) &&
                (this.logs != null ? this.logs.equals(session.logs) : session.logs == null) &&
                (this.appVersion != null ? this.appVersion.equals(session.appVersion) : session.appVersion == null) &&
                this.osVersion.equals(session.osVersion) &&
                this.languageCode.equals(session.languageCode) &&
                (this.countryCode != null ? this.countryCode.equals(session.countryCode) : session.countryCode == null) &&
                this.timeZoneName.equals(session.timeZoneName) &&
                this.sdkVersion.equals(session.sdkVersion));
    }

    /**
     * @return the local session id
     */
    public long getSessionLocalId() {
        return this.sessionLocalId;
    }

    /**
     * Return all the logs of the session
     *
     * @return list of AnalyticsLog
     */
    public List<AnalyticsLog> getLogs() {
        return this.logs;
    }

    public int getMobileCountryCode() {
        return this.mobileCountryCode;
    }

    public int getMobileNetworkCode() {
        return this.mobileNetworkCode;
    }

    /**
     * {@link Session#getLogs()} return all the logs, whether the log has been sent or not.<br/>
     * This method guarantee that you will just receive the logs that have not been sent yet.<br/>
     *
     * @return the logs that have not been sent.
     */
    public List<AnalyticsLog> getVisibleLogs() {
        // Builds a new list of the logs whose isSent is false, in their original order; null logs
        // give an empty list.
        final List<AnalyticsLog> visibleLogs = new ArrayList<>();

        if (this.logs == null) {
            return visibleLogs;
        }

        for (final AnalyticsLog log : this.logs) {
            if (!log.isSent()) {
                visibleLogs.add(log);
            }
        }

        return visibleLogs;
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public String getSdkVersion() {
        return this.sdkVersion;
    }

    /**
     * @return the overall Session id
     */
    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * @return the session timeout, set at the creation of the session.
     */
    public int getSessionTimeOut() {
        return this.sessionTimeOut;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    public int getTimeZoneOffset() {
        return this.timeZoneOffset;
    }

    /**
     * @return true if one of the logs is an endSession log.
     */
    public boolean hasEndSession() {
        // Null logs are logged as an error and give false; an empty list simply returns false.
        if (this.getLogs() != null) {
            for (final AnalyticsLog log : this.getLogs()) {
                if (log.isEndSession()) {
                    return true;
                }
            }
        } else {
            this.log.error("called hasEndSession on an empty or null session : ");
        }

        return false;
    }

    public boolean isClosed() {
        return this.closed;
    }

    /**
     * Sets the end date to the date of the endSession log, or else to the date of the last log.
     */
    public void computeEndDate() {
        // The first endSession log in list order sets the end date and ends the scan. Without one,
        // the end is the date of the last log in the list, and with no logs it is the start date
        // itself. For example, a start of 1000 with logs dated 1500 then 2000 gives 2000, but if
        // the 1500 log is an endSession log the end is 1500.
        if (this.getStartDate() == null) {
            this.log.error("start date is null. SessionID : " + this.getSessionLocalId());
            return;
        }

        long endTime = this.getStartDate().getTime();

        if ((this.logs == null) || this.logs.isEmpty()) {
            this.log.error("empty session found with id : " + this.getSessionLocalId());
        } else {
            for (final AnalyticsLog log : this.logs) {
                if (log.isEndSession()) {
                    this.setEndDate(log.getDate());
                    return;
                } else {
                    endTime = log.getDate().getTime();
                }
            }
        }
        this.setEndDate(new Date(endTime));
    }

    @Override
    public String toString() {
        return "FASession{" +
               "databaseId=" + this.databaseId +
               ", sessionLocalId=" + this.sessionLocalId +
               ", sessionId='" + this.sessionId + '\'' +
               ", startDate=" + this.startDate.toString() +
               ", endDate=" + this.endDate +
               ", closed=" + this.closed +
               ", logs=" + this.logs +
               ", appVersion=" + this.appVersion +
               ", sessionTimeOut=" + this.sessionTimeOut +
               ", buildNumber=" + this.buildNumber +
               ", osVersion=" + this.osVersion +
               ", languageCode=" + this.languageCode +
               ", countryCode=" + this.countryCode +
               ", timeZoneOffset=" + this.timeZoneOffset +
               ", timeZoneName=" + this.timeZoneName +
               ", sdkVersion=" + this.sdkVersion +
               ", mobileCountryCode=" + this.mobileCountryCode +
               ", mobileNetworkCode=" + this.mobileNetworkCode +
               '}';
    }


    public String getCountryCode() {
        return this.countryCode;
    }

    public String getLanguageCode() {
        return this.languageCode;
    }

    public int getBuildNumber() {
        return this.buildNumber;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @param logs the logs of the session.
     */
    public void setLogs(final List<AnalyticsLog> logs) {
        // Stored as given and later read by getVisibleLogs, hasEndSession, computeEndDate, equals
        // and writeToParcel.
        this.logs = logs;
    }

    /**
     * @return the timeZoneName
     */
    public String getTimeZoneName() {
        return this.timeZoneName;
    }

    /**
     * @return the appVersion
     */
    public String getAppVersion() {
        return appVersion;
    }
}
