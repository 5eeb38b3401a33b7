/*
 * Swaps the five characters that would break the tagged text for entities on write, and restores
 * them on read.
 */
package app.reservations.cache;

/**
 * Escapes field values for the tagged export text, so that a value never contains the tag
 * characters or line breaks that delimit fields and records. decode reverses encode.
 */
public class StringCodec {

    /**
     * value must not be null. For example, a<b followed by a newline becomes a&lt;b&#10;. '&' is
     * escaped too, so every '&' in the result starts one of the five entities, which is what lets
     * decode reverse the encoding.
     */
    public static String encode(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String decode(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        int i = 0;
        while (i < value.length()) {
            char c = value.charAt(i);
            // An '&' not followed by one of the five entities is kept as a plain character, so
            // text like &x; passes through unchanged.
            if (c == '&') {
                if (value.startsWith("&amp;", i)) { sb.append('&'); i += 5; continue; }
                if (value.startsWith("&lt;", i)) { sb.append('<'); i += 4; continue; }
                if (value.startsWith("&gt;", i)) { sb.append('>'); i += 4; continue; }
                if (value.startsWith("&#10;", i)) { sb.append('\n'); i += 5; continue; }
                if (value.startsWith("&#13;", i)) { sb.append('\r'); i += 5; continue; }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
