/*
 * Names the seven geofencing_areas columns in declared order; latitude and longitude are REAL,
 * radius an integer.
 */
package app.storage.db;

import android.provider.BaseColumns;

abstract class GeofencingAreaTable implements BaseColumns {
    public static final String[] COLUMNS = {"_id",
            "trigger_conf_identifier",
            "campaign_identifier",
            "area_id",
            "latitude",
            "longitude",
            "radius"};
}
