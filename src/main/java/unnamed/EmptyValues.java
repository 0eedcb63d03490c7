package unnamed;

import java.util.Collection;
import java.util.Collections;

public final class EmptyValues {
    public static final Collection<Object> INSTANCE = Collections.emptyList();

    private EmptyValues() {
    }
}
