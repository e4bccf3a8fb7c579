package res;

import com.sm3.MDNew.ygn.R;

/** The background of a list row. */
public final class DrawableRes {
    /**
     * A drawable resource id, to be resolved through resources before use.
     */
    public static final int rowBackground = R.drawable.rounded_square_white_dropshadow;

    private DrawableRes() {}
}
