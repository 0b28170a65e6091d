// Small replacement for the maker's utility library, written from the scripts' calls.
package net.bytten.gameutil;

/** Fills ${name} placeholders in a text from a variable source. */
public final class TextSubstitution {
    private TextSubstitution() {}

    /** Supplies the value for a placeholder name. */
    public interface IVariables {
        String get(String key);
    }

    /**
     * Replaces every {@code ${name}} in {@code text} with {@code vars.get(name)}. A "$" not
     * followed by "{", or a "${" with no closing "}", is kept as it is. Whatever vars.get
     * throws for an unknown name is passed on.
     */
    public static String substitute(IVariables vars, String text) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int start = text.indexOf("${", i);
            if (start < 0) break;
            int end = text.indexOf('}', start + 2);
            if (end < 0) break;
            out.append(text, i, start);
            out.append(vars.get(text.substring(start + 2, end)));
            i = end + 1;
        }
        out.append(text, i, text.length());
        return out.toString();
    }
}
