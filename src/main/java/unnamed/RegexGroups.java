/*
 * Holds the group values of one regex match by index, with index 0 as the whole input.
 */
package unnamed;

import java.util.List;

public final class RegexGroups {
    private final List<String> groups;

    public RegexGroups(List<String> groups) {
        this.groups = groups;
    }

    public String get(int index) {
        return groups.get(index);
    }
}
