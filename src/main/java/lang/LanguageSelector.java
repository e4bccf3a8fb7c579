package lang;

import android.content.Context;
import android.content.res.TypedArray;

import com.sm3.MDNew.ygn.R;

/** The languages the home screen offers, in language-index order (0 English, 1 Myanmar, 2 CN, 3 TW): their names,
 *  the ids of their choice rows and their flags. */
public class LanguageSelector {
    /**
     * This order must match the language indices and the LanguageNames and LanguageFlags arrays.
     */
    private static final int[] IDS = {R.id.LanguageChoiceEng, R.id.LanguageChoiceMm, R.id.LanguageChoiceCN,
            R.id.LanguageChoiceTW};
    private final String[] names;
    private final int[] icons;

    public LanguageSelector(Context context) {
        names = context.getResources().getStringArray(R.array.LanguageNames);
        TypedArray flags = context.getResources().obtainTypedArray(R.array.LanguageFlags);
        icons = new int[flags.length()];
        // An entry that is not a resource gives 0.
        for (int i = 0; i < icons.length; i++) icons[i] = flags.getResourceId(i, 0);
        flags.recycle();
    }

    public String[] getNames() {
        return names;
    }

    public int[] getIds() {
        // This returns the shared static array itself, so changing it affects every selector.
        return IDS;
    }

    public int[] getIcons() {
        return icons;
    }

    /** The language index of the choice row with that id; 0 (English) for any other id. */
    public int indexOf(int id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i] == id) return i;
        return 0;
    }
}
