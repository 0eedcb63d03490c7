/*
 * Holds two final String fields that are set once by the constructor and never checked for null.
 */
package unnamed;

/**
 * One exercise kind and the tracking type it fixes.
 */
public final class TrackingPair {
    public final String first;
    public final String second;

    public TrackingPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
