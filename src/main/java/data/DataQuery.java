package data;

import android.content.Context;

import analytics.AnalyticsKeys;
import app.storage.DatabaseManager;

/** The queries on the directory data that ships with the app (assets/directory.sql). */
public class DataQuery {
    private final DatabaseManager manager;

    public DataQuery(Context context) {
        manager = new DatabaseManager(context);
    }

    private String[][] rows(String sql, String... args) {
        if (!manager.isDatabaseOpen()) manager.openDatabase();
        return AnalyticsKeys.rows(manager.getDatabase(), sql, args);
    }

    /** The cities: [0..3] names (English, Myanmar, CN, TW), ..., the last column their id. */
    public String[][] getCities(int language) {
        return rows("select * from tbl_city order by _id");
    }

    /** The main categories: [0..3] names, [8] icon code, the last column their id. */
    public String[][] getMainCategories(int language) {
        return rows("select * from tbl_main_category order by cast(sort_order as integer)");
    }

    /** A main category's sub-categories: [0..3] names, [8] icon code, the last column their id. */
    public String[][] getSubcategories(int category, int language) {
        return rows("select * from tbl_subcategory where category_id = ? order by _id", "" + category);
    }

    /**
     * The emergency numbers of a type (0 police, 1 fire, 2 ambulance: pages by city; 3 highway: pages by section),
     * in the order of the language's names: [0] English, [1] Myanmar name, then for the highway [2], [3] its place
     * in English and Myanmar; last the phone (several joined by ",").
     */
    public String[][] getEmergencies(int type, int page, int language) {
        return rows("select name_en, name_mm, " + (type == 3 ? "sub_en, sub_mm, " : "") + "phone from tbl_emergency "
                + "where type = ? and page = ? order by " + (language == 1 ? "name_mm" : "_id"), "" + type, "" + page);
    }

    /** A list of useful numbers (0 trunk codes, 1 IDD codes, 2 complaints, 3 weather): [0] English, [1] Myanmar name,
     *  [2] number; the IDD codes as [0] country, [1] code. */
    public String[][] getUsefulNumbers(int list, boolean myanmar) {
        return rows("select name_en, " + (list == 1 ? "" : "name_mm, ") + "phone from tbl_useful_number where list = ? "
                + "order by " + (myanmar ? "name_mm" : "_id"), "" + list);
    }

    /** {date the directory data was made, its expiry}, epoch ms. */
    public long[] getDataDates() {
        String[][] row = rows("select data_date, expire_date from tbl_data_info");
        return new long[]{Long.parseLong(row[0][0]), Long.parseLong(row[0][1])};
    }
}
