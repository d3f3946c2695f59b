/*
 * Names the nine events table columns in declared order; is_unless_event and
 * unless_event_triggered are integer flags.
 */
package app.storage.db;

import android.provider.BaseColumns;

abstract class EventsTable implements BaseColumns {
    public static final String[] COLUMNS = {"_id",
            "event_conf_identifier",
            "campaign_identifier",
            "name",
            "is_unless_event",
            "type",
            "detail_string",
            "detail_hash",
            "unless_event_triggered"
    };
}
