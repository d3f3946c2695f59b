package app.storage.db;

import android.provider.BaseColumns;

/**
 * Table for trigger conditions, that is, the boolean logic of what combination of Events, Unless Events and Geofencing
 * Areas is needed to trigger a given campaign.
 * <p>
 * The cell campaign_identifier has a UNIQUE ON CONFLICT FAIL clause, so only one row is stored per campaign.
 */

abstract class TriggersConfTable implements BaseColumns {

    /**
     * every_time is read as true when greater than 0; boolean_logic holds a key for
     * BooleanLogic.fromKey.
     */
    public static final String[] COLUMNS = {"_id",
            "campaign_identifier",
            "every_time",
            "boolean_logic"
    };
}
