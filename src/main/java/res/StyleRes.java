package res;

import com.sm3.MDNew.ygn.R;

/** The text style of a list row. */
public final class StyleRes {
    /**
     * A style resource id, not a resolved style.
     */
    public static final int rowText = R.style.MyTextStyleBlack;

    private StyleRes() {}
}
