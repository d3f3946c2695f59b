/*
 * Names the five fa_push_message columns; the table has no _id column and is keyed by the text id.
 */
package app.storage.db;

import android.provider.BaseColumns;

abstract class PushMessageTable implements BaseColumns {
    public static final String[] COLUMNS = {"id",
                                            "type",
                                            "data",
                                            "added_time",
                                            "state"};
}
