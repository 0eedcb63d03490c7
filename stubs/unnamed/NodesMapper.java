/* Stand-in for the Wear data layer (Play services): hands a node list on. */
package unnamed;

import java.util.List;

public final class NodesMapper implements ResultConverter {
    @Override
    public Object convert(Object result) {
        return (List<?>) result;
    }
}
