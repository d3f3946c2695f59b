/*
 * Validator that accepts every count, used when launcher badge support is absent.
 */
package d.g.a.a.badge;

import android.content.Context;

final class PermissiveValidator extends CountValidator {

    @Override
    public boolean isValid(final Context context, final Integer count) {
        return true;
    }
}
