/* Stand-in for the Wear data layer (Play services): a call that ApiClient.execute runs. */
package unnamed;

public abstract class PendingCall {
    public final ApiClient client;
    public boolean executed;
    public Object result;
    public Throwable failure;

    protected PendingCall(ApiClient client) {
        this.client = client;
    }

    /**
     * Does the call's work and returns its result.
     */
    protected abstract Object run() throws Exception;
}
