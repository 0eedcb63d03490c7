/*
 * Collects the group values of a Matcher that has already matched.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * A successful match of the whole input.
 */
public final class RegexMatch {
    private final Matcher matcher;
    private final String input;

    public RegexMatch(Matcher matcher, String input) {
        this.matcher = matcher;
        this.input = input;
    }

    /**
     * Group 0 is the whole input; a group that did not take part is "".
     */
    public RegexGroups groupValues() {
        List<String> groups = new ArrayList<>();
        // Uses the stored input as group 0, which equals the matched text only when the match
        // covers the whole input.
        groups.add(input);
        for (int i = 1; i <= matcher.groupCount(); i++) {
            String group = matcher.group(i);
            // An optional group that took no part in the match gives null from Matcher, which is
            // stored as "".
            groups.add(group != null ? group : "");
        }
        return new RegexGroups(groups);
    }
}
