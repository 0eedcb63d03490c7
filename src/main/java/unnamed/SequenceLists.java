package unnamed;

import java.util.List;

public final class SequenceLists {
    private SequenceLists() {
    }

    /**
     * Reads the whole sequence, running every stage, into a new list.
     */
    public static List<Object> toList(SequenceIterable items) {
        return ListJoiner.toList(items);
    }
}
