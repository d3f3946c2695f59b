/*
 * Saves SharedPreferences edits with apply(), which updates memory at once and writes to disk in
 * the background.
 */
package app.integration.util;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;

public class EditorCompat {

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void applyEdits(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
