/*
 * Names the seven user_attribute columns; the table has no _id and uses a four-column composite
 * primary key.
 */
package app.storage.db;

import android.provider.BaseColumns;

abstract class UserAttributeTable implements BaseColumns {

    public static final String[] COLUMNS = {"customer_id",
            "customer_id_type",
            "attribute_key",
            "attribute_value",
            "attribute_type",
            "action_type",
            "attribute_added_time"};
}
