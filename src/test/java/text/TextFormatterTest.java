package text;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Stored Myanmar text is Zawgyi, shown text is Unicode. */
public class TextFormatterTest {
    @Test
    public void storedTextIsShownInUnicode() {
        // format turns stored Zawgyi into Unicode for display.
        assertEquals("မြန်မာ", TextFormatter.format("ျမန္မာ"));
        assertEquals("ဆေးရုံ", TextFormatter.format("ေဆးရုံ"));
        assertEquals("မင်္ဂလာပါ", TextFormatter.format("မဂၤလာပါ"));
        assertEquals("မြို့", TextFormatter.format("ၿမိဳ႕"));
        // the medial ra before a consonant belongs to that consonant, not to the e-vowel syllable before it
        assertEquals("နေပြည်တော်", TextFormatter.format("ေနျပည္ေတာ္"));
    }

    @Test
    public void typedTextIsStoredInZawgyiAndComesBackTheSame() {
        // toStorage goes the other way, and a round trip gives back the typed text.
        assertEquals("ျမန္မာ", TextFormatter.toStorage("မြန်မာ"));
        String typed = "ကျေးဇူးတင်ပါတယ် သင်္ချိုင်း ကမ္ဘာ့ ဦးဘ ကြည့်";
        assertEquals(typed, TextFormatter.format(TextFormatter.toStorage(typed)));
    }

    @Test
    public void otherTextPassesUnchanged() {
        assertEquals("Yangon 01-256112", TextFormatter.format("Yangon 01-256112"));
        assertEquals("Yangon", TextFormatter.toStorage("Yangon"));
        // Null formats to an empty string, not null.
        assertEquals("", TextFormatter.format(null));
    }
}
