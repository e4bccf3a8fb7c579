package app.data;

import android.content.Context;

import analytics.AnalyticsKeys;
import app.storage.DatabaseManager;

/** The store of the directory, market and splash data in the app's database, and the app's file storage. */
public class DataStore {
    /** Marks a row of market values as a currency's (its image is the currency's flag). */
    public static final String qMarket = AnalyticsKeys.CURRENCY_TABLE;

    private final DatabaseManager manager;
    private final String storageRoot;

    public DataStore(Context context) {
        manager = new DatabaseManager(context);
        // Ends in "/", so callers append file names straight to it.
        storageRoot = context.getFilesDir().getAbsolutePath() + "/";
    }

    /** Opens the database the store reads. */
    public void initialize() {
        // Opened lazily. A call while the database is open leaves it as it is.
        if (!manager.isDatabaseOpen()) manager.openDatabase();
    }

    public boolean isReady() {
        return manager.isDatabaseOpen();
    }

    /** The folder (ending in "/") under which the app keeps its downloaded files. */
    public String getStorageRoot() {
        return storageRoot;
    }

    private String[][] rows(String sql, String... args) {
        // Every query opens the database first if needed, so callers need not call initialize.
        initialize();
        return AnalyticsKeys.rows(manager.getDatabase(), sql, args);
    }

    private long newest(String sql, String arg) {
        String[][] rows = rows(sql, arg);
        // max() over no rows still gives one row holding null, which becomes 0. A non-null value
        // must be a whole number.
        return rows == null || rows[0][0] == null ? 0 : Long.parseLong(rows[0][0]);
    }

    /** "1,2,3" as the SQL list "'1','2','3'". */
    private static String inList(String csv) {
        // Example: "1,2,3" gives "'1','2','3'". Quotes inside the ids are dropped first.
        return "'" + csv.replace("'", "").replace(",", "','") + "'";
    }

    // ---------------------------------------------------------------- local exchange (buy / sell)

    /** Currencies with rates since the time: [0] id, [1] name, [2] best buy, [3] best sell. */
    public String[][] getBuyRows(long since) {
        // Per currency: the highest buy and the lowest sell among rates at or after since. The
        // casts compare numbers, not text, where "9" > "10". Example: buys 2100 and 2105 give
        // 2105.
        return rows("select c._id, c.name, max(cast(r.buy as real)), min(cast(r.sell as real)) from "
                + AnalyticsKeys.CURRENCY_TABLE + " c join " + AnalyticsKeys.EXCHANGE_RATE_TABLE + " r on r.currency = c._id"
                + " where cast(r.time as integer) >= ? group by c._id order by cast(c._id as integer)", "" + since);
    }

    /** A currency's rates by source: [0] buy, [1] sell, [2] time, [3] source. */
    public String[][] getBuyDetails(String currency) {
        // One row per source, in source id order.
        return rows("select r.buy, r.sell, r.time, s.short_code from " + AnalyticsKeys.EXCHANGE_RATE_TABLE + " r join "
                + AnalyticsKeys.SOURCE_TABLE + " s on s._id = r.source where r.currency = ? order by cast(s._id as integer)",
                currency);
    }

    public long findBuyDate(String currency) {
        return newest("select max(cast(time as integer)) from " + AnalyticsKeys.EXCHANGE_RATE_TABLE
                + " where currency = ?", currency);
    }

    /** The sources of the currencies' rates: [0] short code, [1] full name. */
    public String[][] getBuyKeys(String currencies) {
        // Each source used by any of the listed currencies, once.
        return sources(AnalyticsKeys.EXCHANGE_RATE_TABLE, "currency", currencies);
    }

    private String[][] sources(String table, String parent, String ids) {
        return rows("select short_code, name from " + AnalyticsKeys.SOURCE_TABLE + " where _id in (select source from "
                + table + " where " + parent + " in (" + inList(ids) + ")) order by cast(_id as integer)");
    }

    // ---------------------------------------------------------------- international rates

    /** [0] currency, [1] its name, [2] rate, [3] base unit. */
    public String[][] getRateRows(long since) {
        // since goes in as text and is compared after the cast.
        return rows("select currency, currency, rate, base_unit from " + AnalyticsKeys.INTERNATIONAL_RATE_TABLE
                + " where cast(time as integer) >= ? group by currency order by currency", "" + since);
    }

    /** [0] rate, [1] time, [2] source. */
    public String[][] getRateDetails(String currency) {
        return rows("select rate, time, src_short_code from " + AnalyticsKeys.INTERNATIONAL_RATE_TABLE
                + " where currency = ?", currency);
    }

    public long findRateDate(String currency) {
        return newest("select max(cast(time as integer)) from " + AnalyticsKeys.INTERNATIONAL_RATE_TABLE
                + " where currency = ?", currency);
    }

    public String[][] getRateKeys(String currencies) {
        // distinct: one row per source however many of the currencies it rates.
        return rows("select distinct src_short_code, src_desc from " + AnalyticsKeys.INTERNATIONAL_RATE_TABLE
                + " where currency in (" + inList(currencies) + ")");
    }

    // ---------------------------------------------------------------- gold

    /** Gold markets with prices since the time: [0] id, [1] name, [2] unit. */
    public String[][] getStationRows(long since) {
        // exists keeps each market once however many prices it has.
        return rows("select m._id, m.name, m.currency_unit from " + AnalyticsKeys.GOLD_MARKET_TABLE + " m where exists "
                + "(select 1 from " + AnalyticsKeys.GOLD_PRICE_TABLE + " p where p.market = m._id and "
                + "cast(p.time as integer) >= ?) order by cast(m._id as integer)", "" + since);
    }

    /** [0] price, [1] time, [2] source. */
    public String[][] getStationDetails(String market) {
        return rows("select p.price, p.time, s.short_code from " + AnalyticsKeys.GOLD_PRICE_TABLE + " p join "
                + AnalyticsKeys.SOURCE_TABLE + " s on s._id = p.source where p.market = ? order by cast(s._id as integer)",
                market);
    }

    public long findStationDate(String market) {
        return newest("select max(cast(time as integer)) from " + AnalyticsKeys.GOLD_PRICE_TABLE + " where market = ?",
                market);
    }

    public String[][] getStationKeys(String markets) {
        return sources(AnalyticsKeys.GOLD_PRICE_TABLE, "market", markets);
    }

    // ---------------------------------------------------------------- fuel

    /** Fuel types with prices since the time: [0] id, [1] name, [2] lowest, [3] highest price. */
    public String[][] getCityRows(long since) {
        // Per fuel: the lowest and highest sell price since the time. Example: 2500, 2650, 2600
        // give 2500 and 2650.
        return rows("select t._id, t.name, min(cast(r.sell as real)), max(cast(r.sell as real)) from "
                + AnalyticsKeys.FUEL_TYPE_TABLE + " t join " + AnalyticsKeys.FUEL_RATE_TABLE + " r on r.fueltype = t._id"
                + " where cast(r.time as integer) >= ? group by t._id order by cast(t._id as integer)", "" + since);
    }

    /** A fuel's prices by station: [0] price, [1] station (its last word is its city), [2] station id. */
    public String[][] getCityDetails(String fuelType) {
        return rows("select r.sell, s.name, s._id from " + AnalyticsKeys.FUEL_RATE_TABLE + " r join "
                + AnalyticsKeys.SOURCE_TABLE + " s on s._id = r.source where r.fueltype = ? order by cast(s._id as integer)",
                fuelType);
    }

    public long findSourceDate(String fuelType) {
        return newest("select max(cast(time as integer)) from " + AnalyticsKeys.FUEL_RATE_TABLE + " where fueltype = ?",
                fuelType);
    }

    public String[][] getCityKeys(String fuelTypes) {
        return sources(AnalyticsKeys.FUEL_RATE_TABLE, "fueltype", fuelTypes);
    }

    // ---------------------------------------------------------------- the data's expiry and the app cover

    /** When the shipped directory data expires, as tbl_data_info keeps it. */
    public int getExpireTime() {
        String[][] row = rows("select expire_date from tbl_data_info");
        // A null result counts as no expiry: 0.
        return row == null ? 0 : (int) Long.parseLong(row[0][0]);
    }

    /** The app cover is the business whose line no tbl_app_cover names (the shipped data has none); true when none. */
    public boolean hasNoAppCover() {
        return getCoverItem(0) == null;
    }

    /** The app cover business's row (tbl_business), null when there is none. */
    public String[] getCoverItem(int language) {
        try {
            // Any joined row is a cover, and only the first is used.
            String[][] row = rows("select b.* from tbl_business b, tbl_app_cover c where b.line_no = c.line_no");
            return row == null ? null : row[0];
        } catch (android.database.SQLException e) {
            return null;
        }
    }

    /** The cover business's branches (tbl_branch rows of its branch key), as one group. */
    public String[][][] getCoverGroups(int language) {
        String[] item = getCoverItem(language);
        // item[11] is the business row's branch key; the one group holds all its branches.
        return item == null ? null : new String[][][]{rows("select * from tbl_branch where branch_key = ?", item[11])};
    }

    /**
     * The same row as getCoverItem(0).
     */
    public String[] getCoverTags() {
        return getCoverItem(0);
    }

    public String[] getCoverExtras() {
        return getCoverItem(0);
    }

    public String[] getCoverNotes() {
        return getCoverItem(0);
    }
}
