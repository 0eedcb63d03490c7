/* Stand-in for the Wear data layer (Play services): waits for a task's value. */
package unnamed;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public final class TaskAwait {
    private TaskAwait() {
    }

    /**
     * Calls run synchronously, so a task that is not complete by now never will be.
     */
    public static Object await(CallTask task, long seconds)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Ignores seconds and fails at once, where Tasks.await waits out the timeout.
        if (!task.complete) {
            throw new TimeoutException("Timed out waiting for Task");
        }
        if (task.failure != null) {
            throw new ExecutionException(task.failure);
        }
        return task.result;
    }
}
