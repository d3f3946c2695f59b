package app.storage.db;

import android.provider.BaseColumns;

/**
 * Table for triggers, each holding the boolean logic of a trigger conf and an app launch count.
 */
abstract class TriggersTable implements BaseColumns {

   /**
    * No column here is UNIQUE, so several triggers may share one trigger conf identifier.
    */
   public static final String[] COLUMNS = {"_id",
            "trigger_conf_identifier",
            "campaign_identifier",
            "boolean_logic",
            "app_launch_count"};
}
