/*
 * Names the seven event_conf columns, in the order its CREATE TABLE statement declares them.
 */
package app.storage.db;

import android.provider.BaseColumns;

abstract class EventConfTable implements BaseColumns {
    public static final String[] COLUMNS = {"_id",
            "trigger_identifier",
            "campaign_identifier",
            "identifier",
            "threshold",
            "count",
            "operator"};
}
