package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The UTBA banner business's strings: "|"-separated parts, each opened by a key ending in "]" (string resources
 * addressKey, en], ...), e.g. "address]|en]No. 5, Pyay Road|mm]...".
 */
public class TextUtil {
    private TextUtil() {}

    /** The parts without the key in front of each (up to and with the mark). */
    public static String[] stripKeys(String[] parts, String mark) {
        String[] values = new String[parts.length];
        // When the mark is missing, indexOf gives -1, so the whole part is kept as it is.
        for (int i = 0; i < parts.length; i++) values[i] = parts[i].substring(parts[i].indexOf(mark) + 1);
        return values;
    }

    /** {the part before the keyed ones, then the value of each key in order ("" when missing)}. */
    public static String[] mapValues(String[] parts, String[] keys) {
        String[] values = new String[keys.length + 1];
        // Filled first so that keys absent from the parts read as "" rather than null.
        java.util.Arrays.fill(values, "");
        for (String part : parts) {
            // The search runs from the last key down, so when a part starts with two keys, the
            // later-listed key wins.
            int k = keys.length - 1;
            while (k >= 0 && !part.startsWith(keys[k])) k--;
            // A part with no key goes to slot 0, and a later part overwrites an earlier one in the
            // same slot. For example, keys {"en]","mm]"} and parts {"address]","en] X"} give
            // {"address]","X",""}.
            values[k + 1] = k < 0 ? part : part.substring(keys[k].length()).trim();
        }
        return values;
    }

    /** Type "G": the business shows a gallery (header picture and thumbnails). */
    public static boolean isGalleryType(String type) {
        // A null type throws here.
        return "G".equalsIgnoreCase(type.trim());
    }

    /** Type "B": the business shows its banner pictures only. */
    public static boolean isBannerType(String type) {
        return "B".equalsIgnoreCase(type.trim());
    }

    /** Where the business info of that type has its English name (the Myanmar one follows it). */
    public static int getNameIndex(String type) {
        // Every type gets the same index; the argument is not read.
        return 7;
    }

    /** The text at the index (English) or after it (Myanmar, language 1); the other when that one is empty. */
    public static String getLocalizedText(String[] row, int index, int language) {
        // Only language 1 reads the next cell, and all other languages read the index itself. The
        // row needs cells up to index + 1.
        String text = row[index + (language == 1 ? 1 : 0)];
        return text.isEmpty() ? row[index + (language == 1 ? 0 : 1)] : text;
    }

    /** Opens a Viber chat with the number. */
    public static void openViber(Context ctx, String number, String text) {
        // The number is encoded so that a leading "+" or spaces survive in the query.
        ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("viber://chat?number=" + Uri.encode(number))));
    }
}
