/*
 * Checks a badge count by trying it: applyCount both sets the launcher badge and reports whether
 * that worked, so validating also shows the count.
 */
package d.g.a.a.badge;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Leaves the whole decision to ShortcutBadger: a count is valid when it could be applied to the
 * launcher's badge.
 */
public class LauncherCountValidator extends CountValidator {

    @Override
    public boolean isValid(final Context context, final Integer count) {
        return ShortcutBadger.applyCount(context, count);
    }
}
