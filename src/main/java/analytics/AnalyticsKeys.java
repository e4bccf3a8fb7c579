package analytics;

import android.content.Context;

import app.storage.DatabaseManager;

/** The app's local database (feeds, ads, user records) and the names of its tables and column types. */
public class AnalyticsKeys {
    public static final String TEXT_TYPE = "text";
    public static final String INTEGER_TYPE = "integer";

    public static final String AD_TABLE = "tbl_advertisement";
    public static final String AD_IMAGE_TABLE = "tbl_advertise_image";
    public static final String ADVERTISE_IMAGE = AD_IMAGE_TABLE;
    public static final String AD_PAGE_TABLE = "tbl_advertise_page";
    public static final String SPLASH_SCREEN = "tbl_splash_image";
    public static final String SPLASH_SCREEN_EXTRA_COLUMN = "animated_extension";
    public static final String MOVIE = "tbl_movie";
    public static final String PRIMARY_SEARCH_TABLE = "tbl_business";
    public static final String SECONDARY_SEARCH_TABLE = "tbl_branch";
    public static final String LOCALIZED_TABLE = "tbl_subcategory";

    /** Each table this helper creates, with its columns in the order the feed hands over its values. */
    private static final String[][][] TABLES = {
        {{AD_TABLE}, {"_id", "business_id", "business_name", "title", "body", "logo", "logo_url", "time_log"}},
        {{AD_IMAGE_TABLE}, {"advertisement_id", "priority", "txt_up", "txt_down", "extension", "image", "image_url",
            "time_log", "original_url"}},
        {{AD_PAGE_TABLE}, {"advertisement_id", "page_id", "start_date", "end_date"}},
    };

    public final DatabaseManager manager;

    public AnalyticsKeys(Context context) {
        manager = new DatabaseManager(context);
    }

    /** Opens the database and creates the tables that are not there yet. */
    public void open() {
        manager.openDatabase();
        for (String[][] table : TABLES) {
            String[] types = new String[table[1].length];
            java.util.Arrays.fill(types, TEXT_TYPE);
            if (table[1][0].equals("_id")) manager.createTable(table[0][0], table[1], types);
            else manager.createTableNoPrimaryKey(table[0][0], table[1], types);
        }
    }

    public boolean isOpen() {
        return manager.isDatabaseOpen();
    }
}
