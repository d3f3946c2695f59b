/*
 * Keeps a badge count of zero or more that changes only when its validator accepts the new value.
 * The constructor picks a launcher-aware validator when ShortcutBadger reports badge support, and
 * otherwise a shared one that accepts everything.
 */
package d.g.a.a.badge;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeCounter implements Counter {

    private static final CountValidator DEFAULT_VALIDATOR = new PermissiveValidator();
    private final CountValidator validator;

    private Context context;
    private Integer count;

    public BadgeCounter(Context context) {
        this.context = context;
        this.count = 0;
        // The validator is picked once here, so a later change of the launcher does not switch it.
        this.validator = ShortcutBadger.isBadgeCounterSupported(context) ?
                new LauncherCountValidator() :
                DEFAULT_VALIDATOR;
    }

    public BadgeCounter setCount(Integer count) {
        // Negatives are clamped to 0, so addCount(-5) on a count of 3 tries to store 0. A rejected
        // value leaves the old count in place.
        int current = count > 0 ? count : 0;
        if (validator.isValid(context, current)) {
            this.count = current;
        }
        return this;
    }

    public Integer getCount() {
        return count;
    }

    public BadgeCounter addCount(Integer count) {
        this.setCount(this.count + count);
        return this;
    }
}
