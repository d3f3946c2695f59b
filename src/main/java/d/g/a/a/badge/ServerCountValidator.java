package d.g.a.a.badge;

import android.content.Context;

import launcher.badge.compat.BadgeConfig;

/**
 * Leaves the whole decision to BadgeConfig for the given context and count.
 */
public class ServerCountValidator extends CountValidator {

    @Override
    public boolean isValid(final Context context, final Integer count) {
        Boolean isValid = BadgeConfig.isValidCount(context, count);
        return isValid;
    }
}
