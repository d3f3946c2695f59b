/*
 * Lists the twelve campaigns table column names, in the order the campaigns CREATE TABLE statement
 * declares them.
 */
package app.storage.db;

import android.provider.BaseColumns;

abstract class CampaignTable implements BaseColumns {
    public static final String[] COLUMNS = {"_id",
        "identifier",
        "has_trigger",
        "name",
        "start_date",
        "end_date",
        "type",
        "content",
        "viewed",
        "triggered",
        "canceled",
        "in_app_delay"};
}
