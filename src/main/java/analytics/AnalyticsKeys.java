package analytics;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sm3.model.Tables;

import app.storage.DatabaseManager;

import java.util.Arrays;

/** The app's local database (feeds, ads, user records) and the names of its tables and column types. */
public class AnalyticsKeys {
    public static final String TEXT_TYPE = "text";
    public static final String INTEGER_TYPE = "integer";

    public static final String AD_TABLE = "tbl_advertisement";
    public static final String AD_IMAGE_TABLE = "tbl_advertise_image";
    /**
     * Both names refer to the same table.
     */
    public static final String ADVERTISE_IMAGE = AD_IMAGE_TABLE;
    public static final String AD_PAGE_TABLE = "tbl_advertise_page";
    /**
     * Both names refer to the same table.
     */
    public static final String SPONSOR_TABLE = AD_PAGE_TABLE;
    public static final String SPLASH_SCREEN = "tbl_splash_image";
    /**
     * Both names refer to the same table.
     */
    public static final String SPLASH_TABLE = SPLASH_SCREEN;
    public static final String SPLASH_SCREEN_EXTRA_COLUMN = "animated_extension";
    public static final String MOVIE = "tbl_movie";
    public static final String MOVIE_TABLE = MOVIE;
    public static final String CINEMA_TABLE = "tbl_cinema";
    public static final String CINEMA_MOVIE_TABLE = "tbl_cinema_movie";
    public static final String CITY_TABLE = "tbl_feed_city";
    public static final String FAVOURITE_TABLE = "tbl_movie_favourite";
    public static final String TRAILER_TABLE = "tbl_movie_trailer";
    public static final String CRAWLER_TABLE = "tbl_crawler";
    public static final String SOURCE_TABLE = "tbl_mk_source";
    public static final String CURRENCY_TABLE = "tbl_mk_currency";
    public static final String EXCHANGE_RATE_TABLE = "tbl_mk_exrate";
    public static final String INTERNATIONAL_RATE_TABLE = "tbl_mk_intrate";
    public static final String GOLD_MARKET_TABLE = "tbl_mk_goldmarket";
    public static final String GOLD_PRICE_TABLE = "tbl_mk_goldprice";
    public static final String FUEL_TYPE_TABLE = "tbl_mk_fueltype";
    public static final String FUEL_RATE_TABLE = "tbl_mk_fuelrate";
    /** The market rows pinned to the home screen: record id, type (1 local, 2 international, 3 gold, 4 fuel), extra. */
    public static final String MARKET_SUMMARY = "tbl_mk_summary";
    public static final String BUSINESS_ONLINE_TABLE = "tbl_MD_onlineB";
    public static final String BUSINESS_ONLINE_IMAGE_TABLE = "tbl_MD_onlineB_Img";
    /** The downloaded images: which table's row (code, type) each file stands for, encoded. */
    public static final String TABLE_IMAGE = "H_Images";
    public static final String TABLE_TYPED_IMAGE = "tbl_typed_image";
    public static final String PRIMARY_SEARCH_TABLE = "tbl_business";
    public static final String SECONDARY_SEARCH_TABLE = "tbl_branch";
    public static final String LOCALIZED_TABLE = "tbl_subcategory";
    /** The directory listings the user keeps: one row per listing (item_id, its line no) and sub-category line. */
    public static final String DIRECTORY_FAVOURITE_TABLE = "tbl_favourite";
    /** The cities chosen lately in the city list (at most RECENT_CITIES): a city row's code, names, search keys. */
    public static final String RECENT_CITY_TABLE = "tbl_recent_city";
    /**
     * The list is kept at this size: once full, getCurrentEntry names the entry to overwrite.
     */
    public static final int RECENT_CITIES = 5;

    /** Each table this helper creates, with its columns in the order the feed hands over its values. */
    private static final String[][][] TABLES = {
        {{AD_TABLE}, {"_id", "business_id", "business_name", "title", "body", "image", "image_url", "time_log"}},
        {{AD_IMAGE_TABLE}, {"advertisement_id", "priority", "txt_up", "txt_down", "extension", "image", "image_url",
            "time_log", "original_url"}},
        {{AD_PAGE_TABLE}, {"advertisement_id", "page_id", "start_date", "end_date"}},
        {{SPLASH_SCREEN}, {"_id", "img_title", "image", "image_url", "start_date", "end_date", "time_log", "extension",
            SPLASH_SCREEN_EXTRA_COLUMN, "original_url"}},
        {{MOVIE}, {"_id", "name", "actors", "description", "dimension", "image", "image_url", "time_log", "extension",
            "favourite", "original_url"}},
        {{CINEMA_TABLE}, {"_id", "city", "name", "address", "phone", "call_button", "time_log"}},
        {{CINEMA_MOVIE_TABLE}, {"cinema", "movie", "showtimes", "start_date", "end_date"}},
        {{CITY_TABLE}, {"_id", "name", "time_log"}},
        {{FAVOURITE_TABLE}, {"_id", "movie_id"}},
        {{TRAILER_TABLE}, {"_id", "movie_id"}},
        {{CRAWLER_TABLE}, {"_id", "body", "lifetime", "type", "start_date", "end_date", "inserted", "lifetime_end",
            "time_log"}},
        {{SOURCE_TABLE}, {"_id", "name", "short_code", "time_log"}},
        {{CURRENCY_TABLE}, {"_id", "name", "short_code", "image", "image_url", "time_log", "base_unit"}},
        {{EXCHANGE_RATE_TABLE}, {"source", "currency", "buy", "sell", "time", "time_log"}},
        {{INTERNATIONAL_RATE_TABLE}, {"currency", "rate", "base_unit", "time", "src_short_code", "src_desc"}},
        {{GOLD_MARKET_TABLE}, {"_id", "name", "short_code", "time_log", "currency_unit"}},
        {{GOLD_PRICE_TABLE}, {"source", "market", "price", "time", "time_log"}},
        {{FUEL_TYPE_TABLE}, {"_id", "name", "short_code", "image", "image_url", "time_log", "base_unit"}},
        {{FUEL_RATE_TABLE}, {"source", "fueltype", "sell", "time", "time_log"}},
        {{MARKET_SUMMARY}, {"record_id", "type", "extra"}},
        {{BUSINESS_ONLINE_TABLE}, {"_id", "business_id", "sub_cat_id", "start_date", "end_date", "status", "image",
            "video", "video_preview", "extension", "type", "time_log", "city_id"}},
        {{BUSINESS_ONLINE_IMAGE_TABLE}, {"business_online_id", "thumb_url", "thumb", "image_url", "video",
            "video_preview", "extension", "prio", "time_log"}},
        {{TABLE_IMAGE}, {"tbl", "code", "type", "path", "url"}},
        {{DIRECTORY_FAVOURITE_TABLE}, {"item_id", "item_key", "name", "sub_line", "sub_id", "is_branch", "main_line",
            "main_id", "kind", "fav_key", "_id"}},
        {{RECENT_CITY_TABLE}, {"city_code", "name_en", "name_mm", "flag", "time", "search_en", "search_mm", "name_cn",
            "name_tw", "city_id", "_id"}},
        {{Tables.PROMOTIONS_TABLE}, {"_id", "business_id", "business_name", "title", "body", "phone", "start_date",
            "end_date", "image", "favourite", "image_url", "extension", "time_log", "viewed"}},
        {{Tables.BUSINESS_PROFILES_TABLE}, {"_id", "business_id", "name", "body", "address", "phone", "website",
            "end_date", "image", "favourite", "image_url", "time_log", "viewed"}},
    };

    public final DatabaseManager manager;
    private final Context context;

    public AnalyticsKeys(Context context) {
        this.context = context;
        manager = new DatabaseManager(context);
    }

    /** The key the app encodes its stored records with. */
    public String getKey() {
        return context.getPackageName();
    }

    /** Joins the parts of a record's text (the sub-categories of a business submission). */
    public String getDelimiter() {
        return app.evsato.AppController.SEPARATOR;
    }

    /** This app's code among the company's products (the version check asks for it). */
    public String getProductCode() {
        return context.getResources().getStringArray(com.sm3.MDNew.ygn.R.array.pdtCds)[1];
    }

    /** Opens the database and creates the tables that are not there yet. */
    public void open() {
        manager.openDatabase();
        // Every table in TABLES is created on each open, in list order.
        for (String[][] table : TABLES) create(table[0][0]);
    }

    public boolean isOpen() {
        return manager.isDatabaseOpen();
    }

    public SQLiteDatabase getDatabase() {
        return manager.getDatabase();
    }

    /** The rows a query gives, every column as text; null when there are none. */
    public static String[][] rows(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            // An empty result gives null, not an empty array, so callers must check for null.
            // getPinned turns it into an empty array.
            if (c.getCount() < 1) return null;
            String[][] rows = new String[c.getCount()][c.getColumnCount()];
            // moveToNext starts before the first row, so r runs from 0 to getCount() - 1.
            for (int r = 0; c.moveToNext(); r++) {
                for (int i = 0; i < rows[r].length; i++) rows[r][i] = c.getString(i);
            }
            return rows;
        }
    }

    private String[][] rows(String sql, String... args) {
        return rows(getDatabase(), sql, args);
    }

    private String[] row(String sql, String... args) {
        String[][] rows = rows(sql, args);
        // Only the first row is kept. Queries here either filter by a key, limit to 1 or
        // aggregate.
        return rows == null ? null : rows[0];
    }

    private static String[] columns(String table) {
        for (String[][] t : TABLES) if (t[0][0].equals(table)) return t[1];
        // Only names listed in TABLES are known. Any other name throws before SQL is run.
        throw new IllegalArgumentException("unknown table " + table);
    }

    private void create(String table) {
        String[] cols = columns(table);
        String[] types = new String[cols.length];
        Arrays.fill(types, TEXT_TYPE);
        // Every column is created as text. When a table lists _id last, that column alone gets
        // "integer primary key", so a row inserted with a null _id is numbered by the database.
        // DIRECTORY_FAVOURITE_TABLE and RECENT_CITY_TABLE are built this way.
        if (cols[cols.length - 1].equals("_id")) types[cols.length - 1] = INTEGER_TYPE + " primary key";
        // Only tables whose first column is _id go through createTable. Tables with _id last also
        // go through createTableNoPrimaryKey, and their key comes from the column type set above.
        if (cols[0].equals("_id")) manager.createTable(table, cols, types);
        else manager.createTableNoPrimaryKey(table, cols, types);
    }

    private int insert(String table, String[] values) {
        return manager.insertRow(table, columns(table), values);
    }

    /** Sets every column but the id of the row with that id. */
    private void update(String table, String id, String[] values) {
        String[] cols = columns(table);
        // The first column (_id) is dropped, so values must hold every other column in TABLES
        // order. For CITY_TABLE that is {name, time_log}. This only fits tables whose _id is
        // first.
        manager.updateRow(table, Arrays.copyOfRange(cols, 1, cols.length), values, id);
    }

    // ---------------------------------------------------------------- any table

    public boolean tableExists(String table) {
        return manager.tableExists(table);
    }

    public int countRows(String table) {
        return manager.countRows(table);
    }

    public void clearTable(String table) {
        manager.deleteWhere(table, null);
    }

    public void deleteRecord(String table, String id) {
        manager.deleteById(table, id);
    }

    /** The id when the table holds that row, else "". */
    public String findRecordId(String table, String id) {
        // An empty string, not null, marks a missing row.
        String[] row = row("select _id from " + table + " where _id = ?", id);
        return row == null ? "" : row[0];
    }

    /** {id, local image file} of the row. */
    public String[] getRecord(String table, String id) {
        return row("select _id, image from " + table + " where _id = ?", id);
    }

    /** The newest time_log of the table's rows (ms), 0 when it has none. */
    public long getLastUpdateTime(String table) {
        // max over no rows still returns one row holding null, which the check below turns into 0.
        // The cast compares numerically, so "10" sorts above "9".
        String[] row = row("select max(cast(time_log as integer)) from " + table);
        return row == null || row[0] == null ? 0 : Long.parseLong(row[0]);
    }

    /** {id} of every row. */
    public String[][] listIds(String table) {
        // The cast puts "10" after "9" rather than after "1".
        return rows("select _id from " + table + " order by cast(_id as integer)");
    }

    // ---------------------------------------------------------------- feed rows

    public void insertAdvertisement(String[] v) { insert(AD_TABLE, v); }
    public void insertAdImage(String[] v) { insert(AD_IMAGE_TABLE, v); }
    public void insertAdPage(String[] v) { insert(AD_PAGE_TABLE, v); }
    public void insertCinema(String[] v) { insert(CINEMA_TABLE, v); }
    public void insertCinemaMovie(String[] v) { insert(CINEMA_MOVIE_TABLE, v); }
    public void insertCity(String[] v) { insert(CITY_TABLE, v); }
    public void insertCrawler(String[] v) { insert(CRAWLER_TABLE, v); }
    public void insertCurrency(String[] v) { insert(CURRENCY_TABLE, v); }
    public void insertExchangeRate(String[] v) { insert(EXCHANGE_RATE_TABLE, v); }
    public void insertFuelRate(String[] v) { insert(FUEL_RATE_TABLE, v); }
    public void insertFuelType(String[] v) { insert(FUEL_TYPE_TABLE, v); }
    public void insertGoldMarket(String[] v) { insert(GOLD_MARKET_TABLE, v); }
    public void insertGoldPrice(String[] v) { insert(GOLD_PRICE_TABLE, v); }
    public void insertInternationalRate(String[] v) { insert(INTERNATIONAL_RATE_TABLE, v); }
    public void insertMovie(String[] v) { insert(MOVIE_TABLE, v); }
    public void insertSource(String[] v) { insert(SOURCE_TABLE, v); }
    public void insertSplashImage(String[] v) { insert(SPLASH_TABLE, v); }
    public void insertBusinessOnline(String[] v) { insert(BUSINESS_ONLINE_TABLE, v); }
    /**
     * A negative result from insertRow counts as a failure and gives 0. Anything else gives 1.
     */
    public int insertBusinessOnlineImage(String[] v) { return insert(BUSINESS_ONLINE_IMAGE_TABLE, v) < 0 ? 0 : 1; }
    /** Stores a favourite listing (its _id, last, null: numbered by the database); whether it was stored. */
    public boolean insertFavourite(String[] v) { return insert(DIRECTORY_FAVOURITE_TABLE, v) >= 0; }

    public void updateAdvertisement(String id, String[] v) { update(AD_TABLE, id, v); }
    public void updateCinema(String id, String[] v) { update(CINEMA_TABLE, id, v); }
    public void updateCity(String id, String[] v) { update(CITY_TABLE, id, v); }
    public void updateCrawler(String id, String[] v) { update(CRAWLER_TABLE, id, v); }
    public void updateCurrency(String id, String[] v) { update(CURRENCY_TABLE, id, v); }
    public void updateFuelType(String id, String[] v) { update(FUEL_TYPE_TABLE, id, v); }
    public void updateGoldMarket(String id, String[] v) { update(GOLD_MARKET_TABLE, id, v); }
    public void updateMovie(String id, String[] v) { update(MOVIE_TABLE, id, v); }
    public void updateSource(String id, String[] v) { update(SOURCE_TABLE, id, v); }
    public void updateSplashImage(String id, String[] v) { update(SPLASH_TABLE, id, v); }
    public void updateBusinessOnline(String id, String[] v) { update(BUSINESS_ONLINE_TABLE, id, v); }

    public void createCrawlerTable() { create(CRAWLER_TABLE); }
    public void createCityTable() { create(CITY_TABLE); }
    public void createMovieTable() { create(MOVIE_TABLE); }
    public void createCinemaTable() { create(CINEMA_TABLE); }
    public void createScheduleTable() { create(CINEMA_MOVIE_TABLE); }
    public void createFavouriteTable() { create(FAVOURITE_TABLE); }
    public void createSponsorTable() { create(SPONSOR_TABLE); }
    public void createTrailerTable() { create(TRAILER_TABLE); }
    public void createPromotionsTable() { create(Tables.PROMOTIONS_TABLE); }
    public void createBusinessProfilesTable() { create(Tables.BUSINESS_PROFILES_TABLE); }
    public void createImagesTable() { create(TABLE_IMAGE); }

    /** {inserted-at ms} of a ticker item. */
    public String[] getCrawlerItem(String id) {
        return row("select inserted from " + CRAWLER_TABLE + " where _id = ?", id);
    }

    /** {id, local image, favourite flag} of a movie. */
    public String[] getMovie(String id) {
        return row("select _id, image, favourite from " + MOVIE_TABLE + " where _id = ?", id);
    }

    public String[] getSplashImage(String id) {
        return getRecord(SPLASH_TABLE, id);
    }

    /** {local image} of a business-online banner. */
    public String[] getBusinessOnline(String id) {
        return row("select image from " + BUSINESS_ONLINE_TABLE + " where _id = ?", id);
    }

    /** {local thumbnail, local video preview} of one image of a business-online banner. */
    public String[] getBusinessOnlineImage(String id, String priority) {
        return row("select thumb, video_preview from " + BUSINESS_ONLINE_IMAGE_TABLE
                + " where business_online_id = ? and prio = ?", id, priority);
    }

    public String[][] getBusinessImageRows(String id) {
        return rows("select * from " + BUSINESS_ONLINE_IMAGE_TABLE + " where business_online_id = ?", id);
    }

    public void deleteImageRow(String id, String priority) {
        // Both the banner id and the priority must match, so only one image of the banner is
        // removed.
        getDatabase().delete(BUSINESS_ONLINE_IMAGE_TABLE, "business_online_id = ? and prio = ?", new String[]{id, priority});
    }

    /** {ad id, priority, local image} of one image of an ad. */
    public String[] getAdImage(String id, String priority) {
        return row("select advertisement_id, priority, image from " + AD_IMAGE_TABLE
                + " where advertisement_id = ? and priority = ?", id, priority);
    }

    /** The images of an ad: [3] local image, [6] priority. */
    public String[][] getAdImageRows(String id) {
        return rows("select advertisement_id, txt_up, txt_down, image, extension, image_url, priority from "
                + AD_IMAGE_TABLE + " where advertisement_id = ?", id);
    }

    /** Drops the ad's image of that priority (a new one replaces it). */
    public void updateImageRecord(String id, String priority) {
        // Only the image with both this ad id and this priority is removed.
        getDatabase().delete(AD_IMAGE_TABLE, "advertisement_id = ? and priority = ?", new String[]{id, priority});
    }

    public int countExchangeRates(String currency) { return count(EXCHANGE_RATE_TABLE, "currency", currency); }
    public int countFuelRates(String fuelType) { return count(FUEL_RATE_TABLE, "fueltype", fuelType); }
    public int countGoldPrices(String market) { return count(GOLD_PRICE_TABLE, "market", market); }
    public void deleteExchangeRates(String currency) { delete(EXCHANGE_RATE_TABLE, "currency", currency); }
    public void deleteFuelRates(String fuelType) { delete(FUEL_RATE_TABLE, "fueltype", fuelType); }
    public void deleteGoldPrices(String market) { delete(GOLD_PRICE_TABLE, "market", market); }

    /** Drops the rates of a source that was deleted. */
    public void refreshSource(String table, String source) {
        // Every rate row of this table whose source column equals the given source is removed.
        delete(table, "source", source);
    }

    private int count(String table, String column, String value) {
        // count(*) always returns exactly one row, so row(...)[0] is never read from a null array.
        return Integer.parseInt(row("select count(*) from " + table + " where " + column + " = ?", value)[0]);
    }

    private void delete(String table, String column, String value) {
        getDatabase().delete(table, column + " = ?", new String[]{value});
    }

    // ---------------------------------------------------------------- downloaded images

    public void insertImage(String code, String[] pathAndUrl, String type) {
        // pathAndUrl is {path, url}, the reverse of updateImage's {url, path}. The row is keyed
        // under TABLE_TYPED_IMAGE, but it is stored in TABLE_IMAGE.
        recordImage(TABLE_TYPED_IMAGE, code, type, pathAndUrl[0], pathAndUrl[1]);
    }

    public void updateImage(String code, String[] urlAndPath) {
        // urlAndPath is {url, path}. The type is "", so each code has one untyped row.
        recordImage(TABLE_IMAGE, code, "", urlAndPath[1], urlAndPath[0]);
    }

    public void updateOnlineImage(String code, String type, String[] urlAndPath) {
        // Same {url, path} order as updateImage. The rows are keyed under
        // BUSINESS_ONLINE_IMAGE_TABLE with the given type.
        recordImage(BUSINESS_ONLINE_IMAGE_TABLE, code, type, urlAndPath[1], urlAndPath[0]);
    }

    public void updateTableImage(String table, String code, String[] pathAndUrl) {
        recordImage(table, code, "", pathAndUrl[0], pathAndUrl[1]);
    }

    private void recordImage(String table, String code, String type, String path, String url) {
        // The delete before the insert keeps at most one H_Images row per (tbl, code, type).
        getDatabase().delete(TABLE_IMAGE, "tbl = ? and code = ? and type = ?", new String[]{table, code, type});
        insert(TABLE_IMAGE, new String[]{table, code, type, path, url});
    }

    // ---------------------------------------------------------------- ads

    /** Whether an in-house ad runs now on the slot (the AdMob banner then stays hidden there). */
    public boolean isSponsored(String slot, long now, boolean developerBuild) {
        // Both date bounds are inclusive and compared as integers, so a window starting or ending
        // exactly at now counts.
        return row("select 1 from " + AD_PAGE_TABLE
                + " where page_id = ? and cast(start_date as integer) <= ? and cast(end_date as integer) >= ?",
                slot, "" + now, "" + now) != null;
    }

    // ---------------------------------------------------------------- movies

    private static final String MOVIE_COLUMNS = "m._id, m.name, m.actors, m.description, m.image, m.image_url, "
            + "m.extension, m.favourite, m.original_url";
    /**
     * ?1 is bound once and used in both places. An end_date of 0 means no end, so a schedule
     * starting at or before now with end 0 is showing.
     */
    private static final String SHOWING = "cast(s.start_date as integer) <= ?1 and (cast(s.end_date as integer) = 0 "
            + "or cast(s.end_date as integer) >= ?1)";
    private static final String COMING = "cast(s.start_date as integer) > ?1";

    /** Movies showing now: [0] id, [1] title, [2] actors, [3] description, [4] image, [5] image url,
     *  [6] extension, [7] favourite flag, [8] image link of the feed. */
    public String[][] getShowingMovies(long now, boolean favouritesOnly) {
        return movies(SHOWING, now, favouritesOnly);
    }

    /** Movies not showing yet, in the same rows. */
    public String[][] getComingMovies(long now, boolean favouritesOnly) {
        // The subquery reuses the alias s with SHOWING's ?1. A movie that starts later at one
        // cinema but already shows at another is left out.
        return movies(COMING + " and m._id not in (select movie from " + CINEMA_MOVIE_TABLE + " s where " + SHOWING
                + ")", now, favouritesOnly);
    }

    private String[][] movies(String when, long now, boolean favouritesOnly) {
        // A movie joins one row per cinema schedule, and distinct folds these into one row per
        // movie. Only ?1 (now) is bound.
        return rows("select distinct " + MOVIE_COLUMNS + " from " + MOVIE_TABLE + " m join " + CINEMA_MOVIE_TABLE
                + " s on s.movie = m._id where " + when + (favouritesOnly ? " and m.favourite = '1'" : "")
                + " order by cast(m._id as integer)", "" + now);
    }

    /** A cinema's movies showing now, as movie rows plus [8] showtimes, [9] start, [10] end, [11] image link. */
    public String[][] getNowShowing(String cinema, long now) {
        return cinemaMovies(cinema, SHOWING, now);
    }

    public String[][] getComingSoon(String cinema, long now) {
        return cinemaMovies(cinema, COMING, now);
    }

    private String[][] cinemaMovies(String cinema, String when, long now) {
        // The numbered parameters are bound in order: ?1 is now and ?2 is the cinema.
        return rows("select m._id, m.name, m.actors, m.description, m.image, m.image_url, m.extension, m.favourite, "
                + "s.showtimes, s.start_date, s.end_date, m.original_url from " + MOVIE_TABLE + " m join "
                + CINEMA_MOVIE_TABLE + " s on s.movie = m._id where s.cinema = ?2 and " + when
                + " order by cast(s.start_date as integer), cast(m._id as integer)", "" + now, cinema);
    }

    /** The cinemas where a movie shows now: [0] id, [1] name, [2] phone, [3] call flag, [4] showtimes,
     *  [5] start, [6] end. */
    public String[][] getNowShowingCinemas(String movie, long now) {
        return movieCinemas(movie, SHOWING, now);
    }

    public String[][] getComingCinemas(String movie, long now) {
        return movieCinemas(movie, COMING, now);
    }

    private String[][] movieCinemas(String movie, String when, long now) {
        // ?1 is now and ?2 is the movie, so the argument order must stay now, movie.
        return rows("select c._id, c.name, c.phone, c.call_button, s.showtimes, s.start_date, s.end_date from "
                + CINEMA_TABLE + " c join " + CINEMA_MOVIE_TABLE + " s on s.cinema = c._id where s.movie = ?2 and "
                + when + " order by cast(c._id as integer)", "" + now, movie);
    }

    /** The cities that have cinemas with showings not over yet: [0] city id, [1] name. */
    public String[][] getCinemaGroups(long now) {
        return rows("select distinct t._id, t.name from " + CITY_TABLE + " t join " + CINEMA_TABLE
                + " c on c.city = t._id join " + CINEMA_MOVIE_TABLE + " s on s.cinema = c._id where "
                + "cast(s.end_date as integer) = 0 or cast(s.end_date as integer) >= ? order by cast(t._id as integer)",
                "" + now);
    }

    /** A city's cinemas: [0] id, [1] name, [2] address, [3] city, [4] phone, [5] call flag. */
    public String[][] getCinemasOfGroup(int city, long now) {
        // ?1 is the city and ?2 is now. A cinema is listed only while it has at least one schedule
        // not over yet, with end 0 or end at or after now.
        return rows("select c._id, c.name, c.address, t.name, c.phone, c.call_button from " + CINEMA_TABLE
                + " c join " + CITY_TABLE + " t on t._id = c.city where c.city = ?1 and exists (select 1 from "
                + CINEMA_MOVIE_TABLE + " s where s.cinema = c._id and (cast(s.end_date as integer) = 0 or "
                + "cast(s.end_date as integer) >= ?2)) order by cast(c._id as integer)", "" + city, "" + now);
    }

    /** Marks a movie a favourite or not; gives its new flag. */
    public String setFavourite(String table, String id, boolean favourite) {
        String flag = favourite ? "1" : "0";
        // The flag and id are bound as arguments. The table name is joined into the SQL, so it
        // must name a table with favourite and _id columns.
        getDatabase().execSQL("update " + table + " set favourite = ? where _id = ?", new Object[]{flag, id});
        return flag;
    }

    // ---------------------------------------------------------------- pinned market rows

    /** {record id, type} of every pinned market row. */
    public String[][] getPinned() {
        String[][] rows = rows("select record_id, type from " + MARKET_SUMMARY);
        // Callers can loop over the result without a null check.
        return rows == null ? new String[0][] : rows;
    }

    /** Pins a market row {id, type[, extra]}, or unpins it when it is pinned with the same extra. */
    public void togglePinned(String[] info) {
        // Reading the old extra must come before the delete below, which removes it.
        String extra = info.length > 2 ? info[2] : "";
        String[] pinned = row("select extra from " + MARKET_SUMMARY + " where record_id = ? and type = ?", info[0], info[1]);
        getDatabase().delete(MARKET_SUMMARY, "record_id = ? and type = ?", new String[]{info[0], info[1]});
        // Any row with this id and type was deleted above, whatever its extra. A new row goes back
        // only when none was pinned or the old extra differed. So the same extra unpins, and a
        // different extra replaces the old one. For {"7", "2"} the extra is "".
        if (pinned == null || !extra.equals(pinned[0])) insert(MARKET_SUMMARY, new String[]{info[0], info[1], extra});
    }

    /** Whether the row is pinned with that extra. */
    public boolean isPinned(String id, String extra, String type) {
        return row("select 1 from " + MARKET_SUMMARY + " where record_id = ? and type = ? and extra = ?",
                id, type, extra) != null;
    }

    // ---------------------------------------------------------------- recent cities

    /** The recent cities, the latest first: [0..3] names, [4],[5] search keys, [6] city code, [7] when chosen (ms),
     *  [8] the entry's id, [9] the city id; null when there are none. */
    public String[][] getEntries() {
        return rows("select name_en, name_mm, name_cn, name_tw, search_en, search_mm, city_code, time, _id, city_id from "
                + RECENT_CITY_TABLE + " order by cast(time as integer) desc");
    }

    /** {id} of the entry a newly chosen city takes the place of (the oldest) once the list is full, else null. */
    public String[] getCurrentEntry() {
        // The list counts as full from RECENT_CITIES (5) rows on. Then the entry with the smallest
        // time, the oldest, is the one to overwrite.
        return countRows(RECENT_CITY_TABLE) < RECENT_CITIES ? null
                : row("select _id from " + RECENT_CITY_TABLE + " order by cast(time as integer) limit 1");
    }

    /** Keeps a chosen city: {code, English, Myanmar name, flag, time, search keys (2), CN, TW name, city id}. */
    public void addEntry(String[] v) {
        // copyOf pads one null at the end for the _id column, so 10 values become 11 and the
        // database numbers the entry.
        insert(RECENT_CITY_TABLE, Arrays.copyOf(v, v.length + 1));
    }

    /** Puts a chosen city (as addEntry's) in the entry with that id. */
    public void updateEntry(String id, String[] v) {
        String[] cols = columns(RECENT_CITY_TABLE);
        // The last column (_id) is dropped, so v holds the 10 columns before it in TABLES order,
        // and the entry keeps its id.
        manager.updateRow(RECENT_CITY_TABLE, Arrays.copyOf(cols, cols.length - 1), v, id);
    }

    /** The splash pictures showing at the time: [0] id, [1] file, [2] link, [3] extension, [4] animated extension
     *  (".gif"), [5] link of the feed; null when there are none. */
    public String[][] getActiveSplashes(long now) {
        // ?1 binds now for both bounds. Rows are ordered latest start first.
        return rows("select _id, image, image_url, extension, " + SPLASH_SCREEN_EXTRA_COLUMN + ", original_url from "
                + SPLASH_TABLE + " where cast(start_date as integer) <= ?1 and cast(end_date as integer) >= ?1"
                + " order by cast(start_date as integer) desc", "" + now);
    }


    // ---------------------------------------------------------------- the home screen

    /** The splash showing now: [0] name, [1] local image, [2] image url, [3] extension, [4] animated extension,
     *  [5] download path; null when there is none. */
    public String[][] getCurrentSplash(long now) {
        // limit 1 keeps only the splash with the latest start among those showing now.
        return rows("select _id, image, image_url, extension, " + SPLASH_SCREEN_EXTRA_COLUMN + ", original_url from "
                + SPLASH_SCREEN + " where cast(start_date as integer) <= ? and cast(end_date as integer) >= ?"
                + " order by cast(start_date as integer) desc limit 1", "" + now, "" + now);
    }

    /** The rows of the table (splash pictures) whose end date has passed: [0] id, [1] local image. */
    public String[][] getExpiredItems(String table, long now) {
        // The end date is compared as an integer, so only rows ending strictly before now are
        // given.
        return rows("select _id, image from " + table + " where cast(end_date as integer) < ?", "" + now);
    }

    /** The rows of the table whose end date has passed and whose favourite flag is that one: [0] id, [1] local image. */
    public String[][] getExpiredItems(String table, long now, String favourite) {
        // favourite is compared as text, as in "1" or "0".
        return rows("select _id, image from " + table + " where cast(end_date as integer) < ? and favourite = ?", "" + now, favourite);
    }

    // ---------------------------------------------------------------- news and promotions

    private static final String RUNNING = "cast(start_date as integer) < ?1 + 86400000 and cast(end_date as integer) >= ?1";

    /** The promotions running on the day (midnight, ms), in their table's columns: [0] id, [1] business line no,
     *  [2] business, [3] title, [4] text, [5] phone, [6] start, [7] end, [8] picture, [9] favourite, [13] viewed. */
    public String[][] getPromotions(long today) {
        return rows("select * from " + Tables.PROMOTIONS_TABLE + " where " + RUNNING + " order by cast(_id as integer)", "" + today);
    }

    /** {id, picture} of the promotions running on the day, in getPromotions' order. */
    public String[][] getPromotionImages(long today) {
        return rows("select _id, image from " + Tables.PROMOTIONS_TABLE + " where " + RUNNING + " order by cast(_id as integer)", "" + today);
    }

    public String[][] getFavouritePromotions() {
        return rows("select * from " + Tables.PROMOTIONS_TABLE + " where favourite = '1' order by cast(_id as integer)");
    }

    /** How many promotions running on the day have not been opened yet. */
    public int countNewPromotions(long today) {
        // count(*) always yields one row, so [0] is present even when nothing matches.
        return Integer.parseInt(row("select count(*) from " + Tables.PROMOTIONS_TABLE + " where viewed = '0' and " + RUNNING, "" + today)[0]);
    }

    /** The business profiles (the favourites only when asked): [0] id, [1] business line no, [2] name, [3] text,
     *  [4] address, [5] phone, [6] website, [7] end, [8] picture, [9] favourite, [12] viewed. */
    public String[][] getBusinessProfiles(boolean favouritesOnly) {
        return rows("select * from " + Tables.BUSINESS_PROFILES_TABLE + (favouritesOnly ? " where favourite = '1'" : "")
                + " order by cast(_id as integer)");
    }

    /** How many business profiles have not been opened yet. */
    public int countNewBusinessProfiles() {
        return Integer.parseInt(row("select count(*) from " + Tables.BUSINESS_PROFILES_TABLE + " where viewed = '0'")[0]);
    }

    /** The ticker's texts showing now: [0] body; null when there are none. */
    public String[][] getCrawlerRecords(long now) {
        return rows("select body from " + CRAWLER_TABLE + " where cast(start_date as integer) <= ?"
                + " and cast(end_date as integer) >= ? order by _id", "" + now, "" + now);
    }

    /** Notes the time the home screen last checked the server (kind 1: the market rows). */
    public void logSync(long time, int kind) {
        // The preferences file is named after the package. The key is "sync" plus the kind, as in
        // "sync1".
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putLong("sync" + kind, time).apply();
    }

    /** The time logSync noted for the kind; 0 when none. */
    public long getLastSync(int kind) {
        // 0 is returned when the kind was never logged.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getLong("sync" + kind, 0);
    }

    /** A currency's local rate card: [0] id, [1] name, [2] short code, [3] best buy, [4] best sell, [5] the newest
     *  rate's time; null when it has no rates. */
    public String[] findCurrencyRecord(String id) {
        // Best buy is the highest buy and best sell the lowest sell, compared as real numbers. The
        // inner join on the rates means a currency with no rates gives no row, hence null.
        return row("select c._id, c.name, c.short_code, (select x.buy from " + EXCHANGE_RATE_TABLE
                + " x where x.currency = c._id order by cast(x.buy as real) desc limit 1), (select x.sell from "
                + EXCHANGE_RATE_TABLE + " x where x.currency = c._id order by cast(x.sell as real) limit 1),"
                + " max(cast(e.time as integer)) from "
                + CURRENCY_TABLE + " c join " + EXCHANGE_RATE_TABLE + " e on e.currency = c._id where c._id = ?"
                + " group by c._id", id);
    }

    /** The newest exchange rate of the currency ([4] time, [2] buy, [3] sell), null when there is none. */
    public String[] findExchangeRecord(String currency) {
        // The columns follow TABLES order: source, currency, buy, sell, time, time_log.
        return row("select * from " + EXCHANGE_RATE_TABLE + " where currency = ? order by cast(time as integer) desc limit 1", currency);
    }

    /** A gold market's rate card (the market screen pins it as type 3): [0] id, [1] name, [2] short code, [3] its
     *  best price, [4] the newest price's time; null when it has no prices. */
    public String[] findFuelRecord(String market) {
        // The best price is the highest one, compared as a real number. The join drops a market
        // with no prices, hence null.
        return row("select m._id, m.name, m.short_code, (select x.price from " + GOLD_PRICE_TABLE
                + " x where x.market = m._id order by cast(x.price as real) desc limit 1),"
                + " max(cast(p.time as integer)) from " + GOLD_MARKET_TABLE
                + " m join " + GOLD_PRICE_TABLE + " p on p.market = m._id where m._id = ? group by m._id", market);
    }

    /** A fuel's rate card at the station the market screen pinned it for (type 4): [0] id, [1] name, [2] price;
     *  null when the station has no price for it. */
    public String[] findMarketRecord(String fuelType, String source) {
        // Only the first matching row is returned when the station has several prices for the
        // fuel.
        return row("select t._id, t.name, r.sell from " + FUEL_TYPE_TABLE + " t join " + FUEL_RATE_TABLE
                + " r on r.fueltype = t._id where t._id = ? and r.source = ?", fuelType, source);
    }
}
