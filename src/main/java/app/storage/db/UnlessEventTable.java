package app.storage.db;

import android.provider.BaseColumns;

/**
 * Table for unless event conditions, that is, the boolean logic of what unless events are needed to prevent triggering  a given campaign.
 * <p>
 * The cell trigger_conf_identifier has a UNIQUE ON CONFLICT FAIL clause, so inserting a row fails if there is already
 * an existing one with the same trigger_conf_identifier.
 */
abstract class UnlessEventTable implements BaseColumns {

    /**
     * Only this table makes trigger_conf_identifier unique; triggers and geofencing_areas allow
     * several rows per trigger conf.
     */
    public static final String[] COLUMNS = {"_id",
            "trigger_conf_identifier",
            "campaign_identifier",
            "boolean_logic"};

}
