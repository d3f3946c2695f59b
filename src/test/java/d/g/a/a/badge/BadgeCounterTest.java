/*
 * Checks BadgeCounter's running total when no launcher can show badges, and that
 * LauncherCountValidator rejects a count there.
 */
package d.g.a.a.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgeCounterTest {

    @Test
    public void withoutABadgingLauncherEveryClampedCountIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        // No launcher here shows badges, so ShortcutBadger reports no support and cannot apply a count.
        BadgeCounter counter = new BadgeCounter(app);

        assertEquals(5, (int) counter.addCount(3).addCount(2).getCount());
        // The counter already holds 5 from the chained calls above; adding -9 would give -4, but
        // the result is 0, so the total never drops below zero.
        assertEquals(0, (int) counter.addCount(-9).getCount());
        assertFalse(new LauncherCountValidator().isValid(app, 4));
    }
}
