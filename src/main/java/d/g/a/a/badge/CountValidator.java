/*
 * Abstract check deciding whether a badge count may be stored for a context.
 */
package d.g.a.a.badge;

import android.content.Context;

abstract class CountValidator {

    public abstract boolean isValid(final Context context, final Integer count);
}
