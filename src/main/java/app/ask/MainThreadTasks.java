/*
 * Holds one task that must run on the main thread once the activity's window is up. The task is
 * posted to the decor view, which keeps it until the view is attached, so a task posted from
 * onCreate runs after the first onResume. While it waits, isPostEnabled is true and onResume
 * leaves the work to it; clearPendingTask drops it when the activity goes away first.
 */
package app.ask;

import android.app.Activity;
import android.view.View;

/** 主线程待办：Activity 进入前台后执行一次。 */
public abstract class MainThreadTasks {
    public static Runnable pendingTask;

    public static void postWhenActive(final Activity activity, final Runnable task) {
        clearPendingTask(activity);
        pendingTask = new Runnable() {
            @Override public void run() {
                if (pendingTask != this) return;
                pendingTask = null;
                // A finishing or destroyed activity drops the task instead of running it.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                task.run();
            }
        };
        activity.getWindow().getDecorView().post(pendingTask);
    }

    public static boolean isPostEnabled() {
        return pendingTask != null;
    }

    public static void clearPendingTask(Activity activity) {
        if (pendingTask == null) return;
        View decor = activity.getWindow().getDecorView();
        decor.removeCallbacks(pendingTask);
        pendingTask = null;
    }
}
