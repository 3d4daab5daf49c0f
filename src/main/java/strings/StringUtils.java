/*
 * Text helpers for reading helper output lines.
 */
package strings;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean contains(CharSequence text, CharSequence part, boolean ignoreCase) {
        if (ignoreCase) {
            return text.toString().toLowerCase().contains(part.toString().toLowerCase());
        }
        return text.toString().contains(part);
    }

    public static CharSequence trim(CharSequence text) {
        return text.toString().trim();
    }

    /** The text after the first delimiter, or the whole text when the delimiter is missing. */
    public static String substringAfter(String text, String delimiter) {
        int index = text.indexOf(delimiter);
        return index < 0 ? text : text.substring(index + delimiter.length());
    }
}
