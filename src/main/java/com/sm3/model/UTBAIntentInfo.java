package com.sm3.model;

import android.os.Parcel;
import android.os.Parcelable;

/** The rows a list hands to its detail pages (and gets back, with their favourite flags changed). */
public class UTBAIntentInfo implements Parcelable {
    /** The rows of the pages, each a table row's columns. */
    public String[][] itemInfos;
    /** The rows of other kinds of pages. */
    public String[][] productInfos;
    /** The table of each row that is to be read when its page opens. */
    public String[] itemTables;

    public UTBAIntentInfo() {
    }

    /**
     * Reads in the order writeToParcel writes: itemInfos, productInfos, itemTables. Changing one
     * side alone misreads the parcel.
     */
    protected UTBAIntentInfo(Parcel in) {
        itemInfos = readRows(in);
        productInfos = readRows(in);
        itemTables = in.createStringArray();
    }

    private static String[][] readRows(Parcel in) {
        int count = in.readInt();
        // A count of -1 marks a null array, so null and empty stay apart after the trip.
        if (count < 0) return null;
        String[][] rows = new String[count][];
        for (int i = 0; i < count; i++) rows[i] = in.createStringArray();
        return rows;
    }

    private static void writeRows(Parcel out, String[][] rows) {
        // -1 for null, 0 for an empty array. readRows relies on both.
        out.writeInt(rows == null ? -1 : rows.length);
        if (rows != null) for (String[] row : rows) out.writeStringArray(row);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        writeRows(out, itemInfos);
        writeRows(out, productInfos);
        out.writeStringArray(itemTables);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UTBAIntentInfo> CREATOR = new Creator<UTBAIntentInfo>() {
        @Override
        public UTBAIntentInfo createFromParcel(Parcel in) {
            return new UTBAIntentInfo(in);
        }

        @Override
        public UTBAIntentInfo[] newArray(int size) {
            return new UTBAIntentInfo[size];
        }
    };
}
