package res;

import com.sm3.MDNew.ygn.R;

/** The outline colour of a card. */
public final class ColorRes {
    /**
     * A colour resource id, to be resolved through resources before use.
     */
    public static final int strokeColor = R.color.cardStrokeColor;

    private ColorRes() {}
}
