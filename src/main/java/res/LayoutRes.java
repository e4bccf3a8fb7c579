package res;

import com.sm3.MDNew.ygn.R;

/** The row layouts of the styled lists. */
public final class LayoutRes {
    /**
     * Layout resource ids, to be inflated with a LayoutInflater.
     */
    public static final int textRow = R.layout.row1;
    public static final int iconRow = R.layout.row2img1;

    private LayoutRes() {}
}
