/*
 * Names the view ids of the text row and the icon row by role (container, label, detail, icon),
 * for use with findViewById on an inflated row.
 */
package res;

import com.sm3.MDNew.ygn.R;

/** The views of the styled list rows. */
public final class IdRes {
    public static final int textRowContainer = R.id.r1RlTextViewHolder;
    public static final int textRowLabel = R.id.r1_Lbl;
    public static final int iconRowContainer = R.id.r2Img1LlMain;
    public static final int iconRowLabel = R.id.r2Img1_lbl1;
    public static final int iconRowDetail = R.id.r2Img1_lbl2;
    public static final int iconRowIcon = R.id.r2Img1_img;

    private IdRes() {}
}
