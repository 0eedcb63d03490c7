/*
 * Appends one element for canonicalJson, rendered through a ValueWriter when one is given.
 */
package unnamed;

public final class TextAppender {
    private TextAppender() {
    }

    /**
     * Appends the transformed item, or the item's text when there is no transform.
     */
    public static void appendElement(StringBuilder builder, Object item, ValueWriter transform) {
        // Without a transform, String.valueOf turns a null item into the text "null" instead of
        // throwing.
        builder.append(transform != null ? transform.write(item) : String.valueOf(item));
    }
}
