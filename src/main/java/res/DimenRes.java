/*
 * Gives the padding, card-corner and shadow dimension ids short role names; callers resolve them
 * through Resources to pixel values.
 */
package res;

import com.sm3.MDNew.ygn.R;

/** Sizes of list rows and cards. */
public final class DimenRes {
    public static final int listEdgePadding = R.dimen.Padding10;
    public static final int iconRowPadding = R.dimen.Padding5;
    public static final int cornerRadius = R.dimen.cardCornerRadius;
    public static final int shadowSize = R.dimen.cardShadowSize;

    private DimenRes() {}
}
