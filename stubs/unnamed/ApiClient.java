/* Stand-in for the Wear data layer (Play services): runs calls against DataLayer. */
package unnamed;

public final class ApiClient {
    /**
     * Runs the call now and stores its result, or the exception it threw, in the call.
     */
    public void execute(PendingCall call) {
        try {
            call.result = call.run();
        } catch (Exception e) {
            call.failure = e;
        }
        call.executed = true;
    }
}
