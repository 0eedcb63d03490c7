/*
 * Compiles the regex once, at construction, so the Pattern can be reused. A malformed regex throws
 * PatternSyntaxException here.
 */
package unnamed;

import java.util.regex.Pattern;

public final class TimestampPatternHolder {
    public final Pattern pattern;

    public TimestampPatternHolder(String regex) {
        this.pattern = Pattern.compile(regex);
    }
}
