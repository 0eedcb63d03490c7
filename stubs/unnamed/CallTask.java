/* Stand-in for the Wear data layer (Play services): the task of a call. */
package unnamed;

public final class CallTask {
    /**
     * False when the call was never executed.
     */
    public final boolean complete;
    public final Object result;
    public final Throwable failure;

    public CallTask(boolean complete, Object result, Throwable failure) {
        this.complete = complete;
        this.result = result;
        this.failure = failure;
    }
}
