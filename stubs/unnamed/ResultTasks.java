/* Stand-in for the Wear data layer (Play services): makes tasks from calls. */
package unnamed;

public final class ResultTasks {
    private ResultTasks() {
    }

    /**
     * Returns a task holding the converted result, or the call's failure (or the converter's).
     */
    public static CallTask toTask(PendingCall call, ResultConverter converter) {
        if (!call.executed) {
            return new CallTask(false, null, null);
        }
        if (call.failure != null) {
            return new CallTask(true, null, call.failure);
        }
        try {
            return new CallTask(true, converter.convert(call.result), null);
        } catch (RuntimeException e) {
            return new CallTask(true, null, e);
        }
    }
}
