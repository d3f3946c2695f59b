/*
 * Click listener that throws an unchecked exception on any click, which crashes the app from a
 * dialog button.
 */
package app.integration.util;

import android.content.DialogInterface;

final class CrashTestListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        throw new RuntimeException("com.norlenor.crash_test");
    }
}
