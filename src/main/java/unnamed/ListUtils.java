package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A fixed list of the given strings.
 */
public final class ListUtils {
    private ListUtils() {
    }

    public static List<String> listOf(String[] items) {
        return Collections.unmodifiableList(Arrays.asList(items.clone()));
    }
}
