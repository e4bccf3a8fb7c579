package util;

import java.util.regex.Pattern;

/** A delimiter as a regular expression for {@link String#split(String, int)}: the text matched literally. */
public class StringSplitter {
    private final String delimiter;

    public StringSplitter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String pattern() {
        // Quoted so that "|" or "." split on themselves rather than acting as regex operators.
        return Pattern.quote(delimiter);
    }
}
