/*
 * Posts runnables to the main thread's looper after a delay and remembers each under a string id
 * so cancel can remove it. Scheduling again under the same id replaces the stored runnable.
 */
package d.g.a.a.trigger;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class TaskScheduler extends Handler {

    private final Map<String, Runnable> tasks = new HashMap<>();

    public TaskScheduler() {
        super(Looper.getMainLooper());
    }

    public void schedule(Runnable runnable, long delay, String id) {
        tasks.put(id, runnable);
        postDelayed(runnable, delay);
    }

    public void cancel(String id) {
        Runnable task = tasks.get(id);
        if (task != null) {
            removeCallbacks(task);
            tasks.remove(id);
        }
    }

    /**
     * Only forgets the id, so a runnable that is already posted still runs.
     */
    public void remove(String id) {
        tasks.remove(id);
    }
}
