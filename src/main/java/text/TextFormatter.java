package text;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Myanmar text between its stored form and its displayed form. The directory data, the feeds and the
 * app's own texts keep Myanmar in the Zawgyi encoding; the device font renders Myanmar Unicode. So text
 * is turned into Unicode to be shown ({@link #format}) and user input back into Zawgyi to be stored or
 * compared ({@link #toStorage}). Latin text passes through unchanged.
 */
public final class TextFormatter {
    /**
     * C matches one base letter for the reorder patterns below.
     */
    private static final String C = "[\\u1000-\\u1021\\u1023-\\u102A\\u103F\\u104E]";
    /**
     * Zawgyi writes this sequence as single glyphs, which the table below expands.
     */
    private static final String KINZI = "\u1004\u103A\u1039";
    /** Zawgyi code points that stand for a Unicode sequence (Zawgyi also reuses U+1039..U+103D). */
    private static final Map<Character, String> ZG_TO_UNI = new HashMap<>();
    /** Stacked (subjoined) consonants: Unicode virama + consonant to the Zawgyi glyph. */
    private static final Map<Character, Character> STACKED = new HashMap<>();
    private static Typeface typeface;

    static {
        String[][] table = {
            {"\u1039", "\u103A"}, {"\u103A", "\u103B"}, {"\u103B", "\u103C"}, {"\u103C", "\u103D"},
            {"\u103D", "\u103E"}, {"\u1033", "\u102F"}, {"\u1034", "\u1030"}, {"\u105A", "\u102B\u103A"},
            {"\u1064", KINZI}, {"\u108B", KINZI + "\u102D"}, {"\u108C", KINZI + "\u102E"},
            {"\u108D", KINZI + "\u1036"}, {"\u106A", "\u1009"}, {"\u106B", "\u100A"},
            {"\u106E", "\u100D\u1039\u100D"}, {"\u106F", "\u100D\u1039\u100E"}, {"\u1091", "\u100F\u1039\u100D"},
            {"\u1092", "\u100B\u1039\u100C"}, {"\u1097", "\u100B\u1039\u100B"}, {"\u107D", "\u103B"},
            {"\u1086", "\u103F"}, {"\u1087", "\u103E"}, {"\u1088", "\u103E\u102F"}, {"\u1089", "\u103E\u1030"},
            {"\u108A", "\u103D\u103E"}, {"\u108E", "\u102D\u1036"}, {"\u108F", "\u1014"}, {"\u1090", "\u101B"},
            {"\u1094", "\u1037"}, {"\u1095", "\u1037"}, {"\u104E", "\u104E\u1004\u103A\u1038"},
        };
        // Each Zawgyi glyph in the table maps to its Unicode sequence; stacked forms are added
        // below.
        for (String[] pair : table) ZG_TO_UNI.put(pair[0].charAt(0), pair[1]);
        // This whole run of Zawgyi code points becomes one Unicode sign.
        for (char r = '\u107E'; r <= '\u1084'; r++) ZG_TO_UNI.put(r, "\u103C");
        // stacked consonants: Zawgyi glyph -> consonant under the virama
        char[][] stacks = {
            {'\u1060', '\u1000'}, {'\u1061', '\u1001'}, {'\u1062', '\u1002'}, {'\u1063', '\u1003'},
            {'\u1065', '\u1005'}, {'\u1066', '\u1006'}, {'\u1067', '\u1006'}, {'\u1068', '\u1007'},
            {'\u1069', '\u1008'}, {'\u106C', '\u100B'}, {'\u106D', '\u100C'}, {'\u1070', '\u100F'},
            {'\u1072', '\u1010'}, {'\u1071', '\u1010'}, {'\u1074', '\u1011'}, {'\u1073', '\u1011'},
            {'\u1075', '\u1012'}, {'\u1076', '\u1013'}, {'\u1077', '\u1014'}, {'\u1078', '\u1015'},
            {'\u1079', '\u1016'}, {'\u107A', '\u1017'}, {'\u107B', '\u1018'}, {'\u1093', '\u1018'},
            {'\u107C', '\u1019'}, {'\u1085', '\u101C'},
        };
        for (char[] s : stacks) {
            ZG_TO_UNI.put(s[0], "\u1039" + s[1]);
            // When two glyphs stack the same consonant, the first one listed is used for
            // toStorage.
            if (!STACKED.containsKey(s[1])) STACKED.put(s[1], s[0]);
        }
    }

    private TextFormatter() {}

    /** Stored (Zawgyi) text as the device shows it (Unicode); null gives "". */
    public static String format(String text) {
        if (text == null) return "";
        // Text with no Myanmar-block character is returned as is, so Latin text is never altered.
        if (!hasMyanmar(text)) return text;
        StringBuilder out = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // This two-char Zawgyi pair becomes one Unicode char before the glyph lookup.
            if (c == '\u1025' && i + 1 < text.length() && text.charAt(i + 1) == '\u102E') { out.append('\u1026'); i++; continue; }
            String u = ZG_TO_UNI.get(c);
            if (u != null) out.append(u); else out.append(c);
        }
        String s = out.toString();
        // Zawgyi writes the kinzi after its consonant, the e-vowel and medial ra before it
        s = s.replaceAll("(" + C + ")(" + KINZI + ")", "$2$1");
        // The e-vowel moves from before the syllable to after its kinzi, consonant, stacked
        // consonant, medial ra and other medials. This runs before the ra move below, which would
        // otherwise miss the ra signs that follow an e-vowel.
        s = s.replaceAll("\u1031((?:" + KINZI + ")?)(\u103C?)(" + C + ")((?:\u1039" + C + ")?)([\u103B\u103D\u103E]*)",
                "$1$3$4$2$5\u1031");
        s = s.replaceAll("\u103C((?:" + KINZI + ")?)(" + C + ")((?:\u1039" + C + ")?)", "$1$2$3\u103C");
        // Medials are sorted after the moves, which can leave them out of order.
        s = sortMedials(s);
        // These are final swaps of a few sign pairs. The last one collapses the doubled suffix
        // left when the stored text already spelled out what 104E expands to.
        return s.replace("\u103A\u1037", "\u1037\u103A").replace("\u102F\u102D", "\u102D\u102F")
                .replace("\u1036\u102F", "\u102F\u1036").replace("\u104E\u1004\u103A\u1038\u1004\u103A\u1038",
                        "\u104E\u1004\u103A\u1038");
    }

    /** A number written with Myanmar digits. */
    public static String localize(String text) {
        StringBuilder out = new StringBuilder(text);
        for (int i = 0; i < out.length(); i++) {
            char c = out.charAt(i);
            // Only ASCII digits change, each to the Myanmar digit of the same value; null is not
            // accepted.
            if (c >= '0' && c <= '9') out.setCharAt(i, (char) ('\u1040' + (c - '0')));
        }
        return out.toString();
    }

    /** Text typed on the device (Unicode) in the stored (Zawgyi) form; null gives "". */
    public static String toStorage(String text) {
        if (text == null) return "";
        if (!hasMyanmar(text)) return text;
        // format's expansions are undone first, so the patterns below see single signs.
        String s = text.replace("\u104E\u1004\u103A\u1038", "\u104E").replace("\u1026", "\u1025\u102E");
        // Kinzi goes back after its consonant as the single Zawgyi glyph.
        s = s.replaceAll(KINZI + "(" + C + ")", "$1\u1064");
        // The e-vowel moves before its syllable. Any medial ra is taken out of the medials and
        // placed between the e-vowel and the consonant.
        Matcher m = Pattern.compile("(" + C + ")(\u1064?)((?:\u1039" + C + ")?)([\u103B-\u103E]*)\u1031").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String medials = m.group(4);
            String ra = medials.indexOf('\u103C') >= 0 ? "\u103C" : "";
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    "\u1031" + ra + m.group(1) + m.group(2) + m.group(3) + medials.replace("\u103C", "")));
        }
        m.appendTail(sb);
        // This must follow the e-vowel pass. That pass has already moved the ra of e-syllables
        // ahead of their consonant, so this pattern no longer matches them.
        s = sb.toString().replaceAll("(" + C + ")(\u1064?)((?:\u1039" + C + ")?)(\u103B?)\u103C", "\u103C$1$2$3$4");
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A virama before a consonant that has a stacked glyph becomes that glyph. Everything
            // else goes to the switch, which shifts the reused signs back.
            Character stacked = c == '\u1039' && i + 1 < s.length() ? STACKED.get(s.charAt(i + 1)) : null;
            if (stacked != null) { out.append(stacked.charValue()); i++; continue; }
            switch (c) {
                case '\u103A': out.append('\u1039'); break;
                case '\u103B': out.append('\u103A'); break;
                case '\u103C': out.append('\u103B'); break;
                case '\u103D': out.append('\u103C'); break;
                case '\u103E': out.append('\u103D'); break;
                case '\u103F': out.append('\u1086'); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** The typeface for Myanmar and Latin text: the device's own font, which renders Myanmar Unicode. */
    public static Typeface getTypeface(Context context) {
        // Created once and kept for every later call; context is not used.
        if (typeface == null) typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        return typeface;
    }

    private static boolean hasMyanmar(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Any char in the Myanmar block counts, including Zawgyi's extra glyphs.
            if (c >= '\u1000' && c <= '\u109F') return true;
        }
        return false;
    }

    /** Unicode keeps the medials in the order ya, ra, wa, ha. */
    private static String sortMedials(String s) {
        // Only runs of two or more need sorting. Ascending code point order is the ya, ra, wa, ha
        // order.
        Matcher m = Pattern.compile("[\u103B-\u103E]{2,}").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            char[] run = m.group().toCharArray();
            Arrays.sort(run);
            m.appendReplacement(sb, new String(run));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The ticker text with a gap of spaces after it, so its repeats stand apart. */
    public static String addMarqueeGap(String text) {
        // Ten spaces are always appended, whatever the text ends with.
        return text + "          ";
    }
}
