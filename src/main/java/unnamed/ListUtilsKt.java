package unnamed;

import java.util.List;

public final class ListUtilsKt {
    private ListUtilsKt() {
    }

    public static List<String> listOf(String[] items) {
        return ListUtils.listOf(items);
    }
}
