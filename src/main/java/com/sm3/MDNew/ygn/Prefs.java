package com.sm3.MDNew.ygn;

import android.content.Context;
import android.util.DisplayMetrics;

/** Sizes of the menu rows, measured on the screen, and the label order of two-language rows. */
public final class Prefs {
    private Prefs() {}

    /** Side of a row icon in pixels: an eighth of the narrow screen side. */
    public static int getIconSize(Context ctx) {
        DisplayMetrics m = ctx.getResources().getDisplayMetrics();
        // Integer division floors. For example, 1080×2340 gives 1080 / 8 = 135 px.
        return Math.min(m.widthPixels, m.heightPixels) / 8;
    }

    /** Side of an emergency call button in pixels: a sixth of the narrow screen side. */
    public static int getEmergencyButtonSize(Context ctx) {
        DisplayMetrics m = ctx.getResources().getDisplayMetrics();
        // For example, 1080×2340 gives 1080 / 6 = 180 px.
        return Math.min(m.widthPixels, m.heightPixels) / 6;
    }

    /** {row padding, list edge padding} in pixels. */
    public static int[] getPaddings(Context ctx) {
        // getDimension returns pixels as a float. The cast drops the fraction.
        return new int[]{(int) ctx.getResources().getDimension(R.dimen.Padding5),
                (int) ctx.getResources().getDimension(R.dimen.Padding10)};
    }

    /** {width, height} of a full-width banner picture (16:5). */
    public static int[] getBannerSize(Context ctx) {
        int width = ctx.getResources().getDisplayMetrics().widthPixels;
        // For example, 1080 wide gives 1080 × 5 / 16 = 337 (337.5 floored).
        return new int[]{width, width * 5 / 16};
    }

    /** 0: the first label of a row comes first; 1: its second-language label does (a language other than English). */
    public static int getLabelOrder(Context ctx) {
        // Every language index other than 0 gives 1.
        return sm3MDNew.core.getLanguageIndex(ctx) == 0 ? 0 : 1;
    }

    /** The unit shown after market prices: none, the prices are in kyat as the sources give them. */
    public static String getUnitCode() {
        return "";
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }
}
