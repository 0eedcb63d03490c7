package unnamed;

import java.util.Collections;
import java.util.List;

public final class ListFactory {
    private ListFactory() {
    }

    public static List<String> of(String[] items) {
        return ListUtils.listOf(items);
    }

    public static List<Object> single(Object item) {
        return Collections.singletonList(item);
    }
}
