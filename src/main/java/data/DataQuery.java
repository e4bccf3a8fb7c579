package data;

import android.content.Context;

import analytics.AnalyticsKeys;
import app.storage.DatabaseManager;

/** The queries on the directory data that ships with the app (assets/directory.sql). */
public class DataQuery {
    private final DatabaseManager manager;
    private final Context context;

    public DataQuery(Context context) {
        this.context = context;
        manager = new DatabaseManager(context);
    }

    /**
     * The database opens on the first query and stays open. Callers treat a null result as no
     * rows, and otherwise read from [0].
     */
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
        // sort_order is cast so "10" sorts after "9", not before "2".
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
        // Highway rows (type 3) have 5 columns and the others 3, so the phone is always last. Only
        // language 1 orders by name_mm; others keep _id order.
        return rows("select name_en, name_mm, " + (type == 3 ? "sub_en, sub_mm, " : "") + "phone from tbl_emergency "
                + "where type = ? and page = ? order by " + (language == 1 ? "name_mm" : "_id"), "" + type, "" + page);
    }

    /** A list of useful numbers (0 trunk codes, 1 IDD codes, 2 complaints, 3 weather): [0] English, [1] Myanmar name,
     *  [2] number; the IDD codes as [0] country, [1] code. */
    public String[][] getUsefulNumbers(int list, boolean myanmar) {
        // The IDD list (1) leaves out name_mm, so its rows are {name_en, phone}.
        return rows("select name_en, " + (list == 1 ? "" : "name_mm, ") + "phone from tbl_useful_number where list = ? "
                + "order by " + (myanmar ? "name_mm" : "_id"), "" + list);
    }

    /** {date the directory data was made, its expiry}, epoch ms. */
    public long[] getDataDates() {
        String[][] row = rows("select data_date, expire_date from tbl_data_info");
        // Reads only the first row of tbl_data_info. A non-numeric date throws
        // NumberFormatException.
        return new long[]{Long.parseLong(row[0][0]), Long.parseLong(row[0][1])};
    }

    // ---------------------------------------------------------------- businesses and branches
    // A business row is a row of tbl_business (30 columns), a branch row one of tbl_branch (31); rows are looked up by
    // their line no [8], which is unique over both tables. The "flags" of a listing are the int[] of getIdsFor: one 0/1
    // per FLAGS name, read from the rows of its sub-category (whether any of them has a map position, hours, ...).

    /** Joins the entries of a list column (phones, opening times). */
    private static final String ENTRY = ";";
    /**
     * The order is the column order of the select in flags() and the index each has… method reads.
     * Reordering one without the other mixes up the flags.
     */
    private static final String[] FLAGS = {"map", "hours", "email", "website", "facebook", "description", "subtitle",
            "parent", "gallery", "thumbnails"};
    /**
     * The index is the section number getTrackingKey is given.
     */
    private static final String[] SECTIONS = {"sponsor", "free", "main"};
    /**
     * ?1 business id, ?2 sub-category code, ?3 now, each bound once and reused. The casts compare
     * dates as numbers, so "9" < "10". A banner counts on its first and last day.
     */
    private static final String BANNERS = " from " + AnalyticsKeys.BUSINESS_ONLINE_TABLE + " where business_id = ?1"
            + " and sub_cat_id = ?2 and cast(start_date as integer) <= cast(?3 as integer)"
            + " and cast(end_date as integer) >= cast(?3 as integer)";

    /** Whether a row of that alias is a free listing (name, address and phones only); the others have a detail page. */
    private static String free(String t) {
        // t is the alias with its dot, e.g. free("b.") gives "(b.emails = '' and b.websites = ''
        // ...)". A row is free only when all four are empty.
        return "(" + t + "emails = '' and " + t + "websites = '' and " + t + "facebook = '' and " + t + "lat = '')";
    }

    /** A row's name in the language, in the other one when it has none. */
    private static String name(String[] row, int language) {
        // Language 1 reads [1]. Every other language reads [0].
        String name = row[language == 1 ? 1 : 0];
        // Falls back even when the other language's name is empty too.
        return name == null || name.trim().isEmpty() ? row[language == 1 ? 0 : 1] : name;
    }

    private static boolean on(int[] flags, int flag) {
        // Null flags count as all off.
        return flags != null && flags[flag] > 0;
    }

    /** The separator of the entries of a list column. */
    public String getDelimiter() {
        return ENTRY;
    }

    /** A phone entry "label|type|number[|extra]" as {label, type, number, extra}; a bare number as {"", "0", it, ""} */
    public String[] parsePhone(String entry) {
        // The -1 limit keeps trailing empty parts. "Office|1|123|" gives {"Office", "1", "123",
        // ""}, and parts beyond the fourth are dropped.
        String[] parts = entry.split("\\|", -1), phone = {"", "0", "", ""};
        // Fewer than three parts make the whole trimmed entry the number. "a|b" gives {"", "0",
        // "a|b", ""}.
        if (parts.length < 3) parts = new String[]{"", "0", entry.trim()};
        System.arraycopy(parts, 0, phone, 0, Math.min(parts.length, 4));
        return phone;
    }

    /** Opening times "days time" joined by the separator as {days, time} rows; null when there are none. */
    public String[][] parseHours(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        // ";" has no regex meaning, so it splits literally. String.split drops trailing empty
        // entries.
        String[] entries = text.split(ENTRY);
        String[][] hours = new String[entries.length][];
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i].trim();
            // Splits at the last space. "Mon - Fri 9:00-17:00" gives {"Mon - Fri", "9:00-17:00"},
            // and an entry with no space gives {entry, ""}.
            int at = entry.lastIndexOf(' ');
            hours[i] = at < 0 ? new String[]{entry, ""}
                    : new String[]{entry.substring(0, at).trim(), entry.substring(at + 1)};
        }
        return hours;
    }

    /** A listing's title in the language: the row's name, after its parent's ("Parent - Row") when a parent is given
     *  and the flags (if any) show listings of businesses with branches. */
    public String formatAddress(String[] parent, String[] row, int[] flags, int language) {
        String name = name(row, language);
        // && binds tighter than ||. The bare name comes back when there is no parent, or when
        // flags are given with flag 7 off. Null flags with a parent give "Parent - Row".
        return parent == null || flags != null && !on(flags, 7) ? name : name(parent, language) + " - " + name;
    }

    /** A listing's title: mode 1 in the language; mode 2 English and Myanmar joined by the separator, as stored. */
    public String getDisplayName(String[] parent, String[] row, int mode, int language) {
        // Mode 2 ignores language: the English title (0), SEPARATOR, the Myanmar title (1). Null
        // flags mean a given parent always heads the title.
        return mode != 2 ? formatAddress(parent, row, null, language) : formatAddress(parent, row, null, 0)
                + app.evsato.AppController.SEPARATOR + formatAddress(parent, row, null, 1);
    }

    /** The businesses of a sub-category of the main category that have a detail page, by name in the language. */
    public String[][] queryMainRows(int category, int subcategory, int language) {
        return listed(category, subcategory, language, "not ");
    }

    /** The free listings of a sub-category of the main category, by name in the language. */
    public String[][] queryBottomRows(int category, int subcategory, int language) {
        return listed(category, subcategory, language, "");
    }

    private String[][] listed(int category, int subcategory, int language, String which) {
        // which is "not " for listings with a detail page and "" for free ones. The bind order,
        // sub-category then category, follows the ? order.
        return rows("select b.* from tbl_business b join tbl_subcategory s on s._id = b.subcategory_id where s._id = ?"
                + " and s.category_id = ? and " + which + free("b.") + " order by b."
                + (language == 1 ? "name_mm" : "name_en"), "" + subcategory, "" + category);
    }

    /** For each row of queryMainRows: {"1" when it has a phone to speed-dial else "0", its number of phones}. */
    public String[][] querySpeedDialRows(int category, int subcategory, int language) {
        String[][] rows = queryMainRows(category, subcategory, language);
        if (rows == null) return null;
        String[][] dials = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            // [14] is the phones column. "a;b" counts 2, a blank column 0.
            int phones = rows[i][14].trim().isEmpty() ? 0 : rows[i][14].split(ENTRY).length;
            dials[i] = new String[]{phones > 0 ? "1" : "0", "" + phones};
        }
        return dials;
    }

    /** 1 for each full ten businesses of the sub-category (a long list gets the fixed search bar), else 0. */
    public int getSearchLevel(int category, int subcategory) {
        // SQLite divides integers, so 25 businesses give 2 and 9 give 0.
        return Integer.parseInt(rows("select count(*) / 10 from tbl_business b join tbl_subcategory s on s._id = "
                + "b.subcategory_id where s._id = ? and s.category_id = ?", "" + subcategory, "" + category)[0][0]);
    }

    /** The branches listed in the sub-category of the business with that branch key: {with a detail page, free}. */
    public String[][][] queryCategoryItems(String key, int category, int subcategory, int language) {
        String sql = "select r.* from tbl_branch r join tbl_business b on b._id = r.business_id"
                + " where b.branch_key = ? and r.subcategory_id = ? and ";
        String order = " order by r." + (language == 1 ? "name_mm" : "name_en");
        // Each of the two arrays may be null when that kind has no branches.
        return new String[][][]{rows(sql + "not " + free("r.") + order, key, "" + subcategory),
                rows(sql + free("r.") + order, key, "" + subcategory)};
    }

    /** The business row of a listed row (by its line no; the same in any list or section), its name filled in the
     *  language; the row when it is none. */
    public String[] resolveDetail(String[] row, int subcategory, boolean free, int language) {
        String[][] found = rows("select * from tbl_business where line_no = ?", row[8]);
        // The clone keeps the caller's row unchanged when no business matches.
        String[] detail = found == null ? row.clone() : found[0];
        // A blank name in the language is filled from the other one before the row is returned.
        detail[language == 1 ? 1 : 0] = name(detail, language);
        return detail;
    }

    /** The branch row of a listed branch (by its line no); the row when it is none. */
    public String[] resolveItem(String[] row, int subcategory, boolean free) {
        String[][] found = rows("select * from tbl_branch where line_no = ?", row[8]);
        // With no match, the caller's own row object comes back, not a copy.
        return found == null ? row : found[0];
    }

    /** {phones, latitude, longitude, address, township id} of the business or branch of that line no; null if none. */
    private String[] detail(int key) {
        String columns = "select phones, lat, lng, address, township_id from ";
        // ?1 is bound once for both halves. Line nos are unique over both tables, so at most one
        // row comes back.
        String[][] found = rows(columns + "tbl_business where line_no = ?1 union all " + columns
                + "tbl_branch where line_no = ?1", "" + key);
        return found == null ? null : found[0];
    }

    /** The phone entries of the business or branch of that line no (the same in any list or section); null if none. */
    public String[] loadRow(int key, int subcategory, boolean free) {
        String[] detail = detail(key);
        // Null both when the line no is unknown and when its phones column is blank.
        return detail == null || detail[0].trim().isEmpty() ? null : detail[0].split(ENTRY);
    }

    /** loadRow of each line no. */
    public String[][] queryBranchSummaries(int[] keys, int subcategory, boolean free) {
        String[][] phones = new String[keys.length][];
        for (int i = 0; i < keys.length; i++) phones[i] = loadRow(keys[i], subcategory, free);
        return phones;
    }

    /** {latitude, longitude} of the business or branch of that line no; null when it has no map position. */
    public String[] getCoordPair(int key) {
        String[] detail = detail(key);
        // Null unless both coordinates are present.
        return detail == null || detail[1].isEmpty() || detail[2].isEmpty() ? null : new String[]{detail[1], detail[2]};
    }

    /** The address of the business or branch of that line no, its township's name in the language when it has none. */
    public String getAddress(int key, int language) {
        String[] detail = detail(key);
        if (detail == null) return "";
        if (!detail[3].trim().isEmpty()) return detail[3];
        // Column [4] is the township id. An unknown township gives "".
        String[][] township = rows("select name_en, name_mm from tbl_township where _id = ?", detail[4]);
        return township == null ? "" : name(township[0], language);
    }

    /** A sub-category's row by its id; null when there is none. */
    public String[] typeRow(int id) {
        String[][] found = rows("select * from tbl_subcategory where _id = ?", "" + id);
        return found == null ? null : found[0];
    }

    /** The flags of the businesses of a sub-category listed in a list (a sub-category id, whose banners count). */
    public int[] getIdsFor(int subcategory, int list) {
        return flags("tbl_business", "branch_key", subcategory, list);
    }

    /** The flags of the branches of a sub-category listed in a list. */
    public int[] getBranchIdsFor(int subcategory, int list) {
        return flags("tbl_branch", "business_id", subcategory, list);
    }

    private int[] flags(String table, String parent, int subcategory, int list) {
        // ?1 is the listed sub-category id and ?2 the list. A banner counts for the table's rows
        // of ?1 when its sub_cat_id is '0' or the icon code of the list's sub-category.
        String online = "o.business_id in (select line_no from " + table + " where subcategory_id = ?1)"
                + " and o.sub_cat_id in ('0', (select icon from tbl_subcategory where _id = ?2))";
        String banners = " from " + AnalyticsKeys.BUSINESS_ONLINE_TABLE + " o";
        // A single aggregate row. Each max is 1 when any row meets the test and 0 when none does;
        // each column sits at its FLAGS index.
        String[] row = rows("select max(lat <> '' and lng <> ''), max(open24 <> '' or opening_times <> ''),"
                + " max(emails <> ''), max(websites <> ''), max(facebook <> ''), max(desc_en <> '' or desc_mm <> ''),"
                + " max(subtitle_en <> '' or subtitle_mm <> ''), max(" + parent + " <> ''), exists(select 1" + banners
                + " join " + AnalyticsKeys.BUSINESS_ONLINE_IMAGE_TABLE + " i on i.business_online_id = o._id where "
                + online + "), exists(select 1" + banners + " where o.image <> '' and " + online + ") from " + table
                + " where subcategory_id = ?1", "" + subcategory, "" + list)[0];
        int[] flags = new int[FLAGS.length];
        // A sub-category with no rows gives null maxima, read as 0. The exists columns are always
        // 0 or 1.
        for (int i = 0; i < flags.length; i++) flags[i] = row[i] == null ? 0 : Integer.parseInt(row[i]);
        return flags;
    }

    /** Whether the listing may show its map position. */
    public boolean hasMap(int[] flags) { return on(flags, 0); }
    /** Whether the listing may show its opening hours. */
    public boolean hasHours(int[] flags) { return on(flags, 1); }
    /** Whether the listing may show its e-mails. */
    public boolean hasEmail(int[] flags) { return on(flags, 2); }
    /** Whether the listing may show its websites. */
    public boolean hasWebsite(int[] flags) { return on(flags, 3); }
    /** Whether the listing may show its Facebook pages. */
    public boolean hasFacebook(int[] flags) { return on(flags, 4); }
    /** Whether the listing may show its description. */
    public boolean hasDescription(int[] flags) { return on(flags, 5); }
    /** Whether the listing may show its subtitle. */
    public boolean showsSubtitle(int[] flags) { return on(flags, 6); }
    /** Whether the listing belongs to a business with branches (whose name and logo head it). */
    public boolean hasParentId(int[] flags) { return on(flags, 7); }
    /** Whether the listing may have a banner with a gallery of images. */
    public boolean hasGallery(int[] flags) { return on(flags, 8); }
    /** Whether the listing may have a banner image. */
    public boolean hasThumbnails(int[] flags) { return on(flags, 9); }

    /** The listing's kind: 2 for listings of businesses with branches, else 1 (free listings are 0). */
    public int countItems(int[] flags) {
        // Never returns 0. The free kind comes from elsewhere.
        return on(flags, 7) ? 2 : 1;
    }

    /** The names of the flags that are on; null when none is. */
    public String[] formatIdList(int[] flags) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < FLAGS.length; i++) if (on(flags, i)) names.add(FLAGS[i]);
        // Null rather than an empty array when no flag is on.
        return names.isEmpty() ? null : names.toArray(new String[0]);
    }

    /** The analytics category of a call from a section of a business list (0 sponsor, 1 free, 2 main). */
    public String getTrackingKey(int section) {
        // A section outside 0..2 throws ArrayIndexOutOfBoundsException.
        return SECTIONS[section];
    }

    /** The saved favourite of an item in a sub-category (its code): the tbl_favourite row; null when it is none. */
    public String[] findFavourite(String itemId, String subLine) {
        String[][] found = rows("select * from " + AnalyticsKeys.DIRECTORY_FAVOURITE_TABLE + " where item_id = ? and "
                + "sub_line = ?", itemId, subLine);
        return found == null ? null : found[0];
    }

    /** The item ids of the favourites saved in a sub-category (its code); null when there are none. */
    public String[] getFavouriteIds(String subLine) {
        String[][] found = rows("select item_id from " + AnalyticsKeys.DIRECTORY_FAVOURITE_TABLE
                + " where sub_line = ?", subLine);
        if (found == null) return null;
        String[] ids = new String[found.length];
        for (int i = 0; i < ids.length; i++) ids[i] = found[i][0];
        return ids;
    }

    /** The current business-online banners of a business (its line no) for a sub-category (its code; null: the ones for
     *  every sub-category): {banner rows (tbl_MD_onlineB), their images by priority (tbl_MD_onlineB_Img) or null};
     *  null when it has none. */
    public String[][][] loadGalleryData(String itemId, String subKey, long now) {
        // A null sub-category becomes "0", the code of banners for every sub-category. The same
        // three args serve both queries.
        String[] args = {itemId, subKey == null ? "0" : subKey, "" + now};
        String[][] banners = rows("select *" + BANNERS, args);
        // Images are sorted by prio as a number. The image array is null when the banners have
        // none.
        return banners == null ? null : new String[][][]{banners, rows("select * from "
                + AnalyticsKeys.BUSINESS_ONLINE_IMAGE_TABLE + " where business_online_id in (select _id" + BANNERS
                + ") order by cast(prio as integer)", args)};
    }

    /** The first current banner row of loadGalleryData (the header image); null when there is none. */
    public String[] loadThumbnailList(String itemId, String subKey, long now) {
        String[][] banners = rows("select *" + BANNERS, itemId, subKey == null ? "0" : subKey, "" + now);
        // The first row in the order the query returns, with no sort given.
        return banners == null ? null : banners[0];
    }

    // ---------------------------------------------------------------- the "around me" map
    // A map row is a business or branch row with a map position; it is listed in its one sub-category [12].

    /** The rows of tbl_business or tbl_branch in the sub-categories within radius metres of (lat, lng); null if
     *  there are none. */
    private String[][] nearbyRows(String table, int[] subcategories, double radius, double lat, double lng) {
        // Arrays.toString gives "[3, 7]", and cutting the brackets leaves "3, 7" for the IN list.
        // Only ints go in, so no quoting is needed.
        String ids = java.util.Arrays.toString(subcategories);
        String[][] rows = rows("select * from " + table + " where lat <> '' and lng <> '' and subcategory_id in ("
                + ids.substring(1, ids.length() - 1) + ")");
        if (rows == null) return null;
        java.util.List<String[]> found = new java.util.ArrayList<>();
        // One result buffer serves every row. distanceBetween writes the metres to [0].
        float[] metres = new float[1];
        for (String[] row : rows) {
            // [22] and [23] are the row's latitude and longitude. A row exactly at radius is kept.
            android.location.Location.distanceBetween(lat, lng, Double.parseDouble(row[22]),
                    Double.parseDouble(row[23]), metres);
            if (metres[0] <= radius) found.add(row);
        }
        return found.isEmpty() ? null : found.toArray(new String[0][]);
    }

    /** The {latitude, longitude} of each row. */
    private static String[][] latLngs(String[][] rows) {
        String[][] latLngs = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) latLngs[i] = new String[]{rows[i][22], rows[i][23]};
        return latLngs;
    }

    /** The row of a table with that _id; null when there is none. */
    private String[] rowById(String table, int id) {
        String[][] found = rows("select * from " + table + " where _id = ?", "" + id);
        return found == null ? null : found[0];
    }

    /** The businesses of the sub-categories within radius metres of (lat, lng): {{rows, their {lat, lng}}, free rows
     *  (null: a free listing has no map position)}; null when there are none. */
    public String[][][][] getNearbyGroups(int[] subcategories, double radius, double lat, double lng) {
        String[][] rows = nearbyRows("tbl_business", subcategories, radius, lat, lng);
        // The free-rows slot is always null.
        return rows == null ? null : new String[][][][]{{rows, latLngs(rows)}, null};
    }

    /** The branches of the sub-categories within radius metres of (lat, lng), [13] their address in the language:
     *  {{their businesses' rows, rows, their {lat, lng}}, free ones (null, as in getNearbyGroups)}; null when none. */
    public String[][][][] getNearbyGroupsFor(int[] subcategories, double radius, double lat, double lng, int language) {
        String[][] rows = nearbyRows("tbl_branch", subcategories, radius, lat, lng);
        if (rows == null) return null;
        String[][] businesses = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            // [29] is the branch's business _id. [13] is overwritten in the returned rows with the
            // address from the branch's line no [8].
            businesses[i] = rowById("tbl_business", Integer.parseInt(rows[i][29]));
            rows[i][13] = getAddress(Integer.parseInt(rows[i][8]), language);
        }
        return new String[][][][]{{businesses, rows, latLngs(rows)}, null};
    }

    /** The sub-categories a map row of the sub-category (its [12]) is listed in: that one. */
    public int[] getTypeIds(int subcategory) {
        return new int[]{subcategory};
    }

    /** The id of the main category of a sub-category; 0 when there is none. */
    public int getMainTypeIndex(int subcategory) {
        String[][] found = rows("select category_id from tbl_subcategory where _id = ?", "" + subcategory);
        return found == null ? 0 : Integer.parseInt(found[0][0]);
    }

    /** A main category's row by its id: [8] icon code, the last column the id; null when there is none. */
    public String[] getCategoryInfo(int id) {
        return rowById("tbl_main_category", id);
    }

    /** The main category rows of a sub-category (its one). */
    public String[][] getCategoryList(int subcategory) {
        return rows("select m.* from tbl_main_category m join tbl_subcategory s on m._id = s.category_id"
                + " where s._id = ?", "" + subcategory);
    }

    /** {business id, sub-category id} of the first tbl_sponsor row that matches; null when none does. */
    private int[] sponsorIds(String where, String... args) {
        String[][] found = rows("select business_id, subcategory_id from tbl_sponsor where " + where + " order by _id",
                args);
        // The first match by _id wins. Ids come back as ints, and non-numeric values throw.
        return found == null ? null : new int[]{Integer.parseInt(found[0][0]), Integer.parseInt(found[0][1])};
    }

    /** {business id, sub-category id} of a main category's sponsor (its banner on the map); null when it has none. */
    public int[] getSponsorLink(int category) {
        return sponsorIds("kind = '0' and category_id = ?", "" + category);
    }

    /** {business id, sub-category id} of a main category's free-call sponsor; null when it has none. */
    public int[] getSponsorPair(int category) {
        return sponsorIds("kind = '1' and category_id = ?", "" + category);
    }

    /** getSponsorLink of a category when its sponsor is shown in a sub-category of the main category mainCategory. */
    public int[] findSponsorIndex(int category, int mainCategory) {
        return sponsorIds("kind = '0' and category_id = ? and subcategory_id in (select _id from tbl_subcategory where "
                + "category_id = ?)", "" + category, "" + mainCategory);
    }

    /** A sponsor's business row by its id; null when there is none. */
    public String[] getSponsorRow(int business) {
        return rowById("tbl_business", business);
    }

    // ---------------------------------------------------------------- a city's directory: categories, shortcuts, sponsors

    /** A city's main categories: [0..3] names, [8] icon code, the last column their id. */
    public String[][] getCityCategories(int city) {
        return rows("select * from tbl_main_category where city_id = ? order by cast(sort_order as integer)", "" + city);
    }

    /** A city's shortcuts (the icons over its categories): [0..3] names, [8] icon code, [10] the shortcut whose main
     *  category heads its list ('' none), the last column their id; null when it has none. */
    public String[][] getShortcuts(int city) {
        return rows("select * from tbl_shortcut where city_id = ? order by _id", "" + city);
    }

    /** The main category row of a shortcut; null when there is none. */
    public String[] getShortcutCategory(int shortcut) {
        String[][] found = rows("select m.* from tbl_main_category m join tbl_shortcut c on c.category_id = m._id"
                + " where c._id = ?", "" + shortcut);
        return found == null ? null : found[0];
    }

    /** How many sub-categories a shortcut opens. */
    public int countShortcutItems(int shortcut) {
        return Integer.parseInt(rows("select count(*) from tbl_shortcut_item where shortcut_id = ?", "" + shortcut)[0][0]);
    }

    /** The sub-categories a shortcut opens; null when it opens none. */
    public String[][] getShortcutItems(int shortcut) {
        return rows("select s.* from tbl_subcategory s join tbl_shortcut_item i on i.subcategory_id = s._id"
                + " where i.shortcut_id = ? order by i._id", "" + shortcut);
    }

    /** The sponsored businesses of a sub-category by their tbl_sponsor kind: {'2' its splash screen's, '3' its header
     *  card's, '4' the top of its list}, each null when it has none. */
    public String[][][] getSponsorGroups(int subcategory) {
        String[][][] groups = new String[3][][];
        // Group i holds sponsor kind i + 2: '2', '3', '4'.
        for (int i = 0; i < groups.length; i++) groups[i] = rows("select b.* from tbl_business b join tbl_sponsor s on"
                + " s.business_id = b._id where s.kind = ? and s.subcategory_id = ? order by s._id", "" + (i + 2), "" + subcategory);
        return groups;
    }

    /** For each row of getSponsorGroups: {"1" when it has a phone to speed-dial else "0", its number of phones}. */
    public String[][][] getSponsorDials(int subcategory) {
        String[][][] groups = getSponsorGroups(subcategory);
        for (String[][] rows : groups) {
            for (int i = 0; rows != null && i < rows.length; i++) {
                int phones = rows[i][14].trim().isEmpty() ? 0 : rows[i][14].split(ENTRY).length;
                // Each business row is replaced in place by its dial pair, so the groups returned
                // hold pairs only.
                rows[i] = new String[]{phones > 0 ? "1" : "0", "" + phones};
            }
        }
        return groups;
    }

    /** Every business, by name in the language. */
    public String[][] getBusinesses(int language) {
        return rows("select * from tbl_business order by " + (language == 1 ? "name_mm" : "name_en"));
    }

    // ---------------------------------------------------------------- the favourites screen

    /** The saved favourites, businesses or branches (in the order saved), as the favourites screen reads them: [0] _id,
     *  [1] fav_key, [2] line no, [3] name (English|Myanmar), [4] its sub-category id, [5] sub_id, [6] "1" for a branch,
     *  [7] sub_line, [8] main_id, [9] kind (0: a free listing), [10] main_line, [11] the name again (searched); null
     *  when there are none. */
    public String[][] getFavourites(boolean branches) {
        // The column order is the index layout the favourites screen reads. Changing it shifts
        // every index there.
        return rows("select _id, fav_key, item_id, name, item_key, sub_id, is_branch, sub_line, main_id, kind, main_line,"
                + " name from " + AnalyticsKeys.DIRECTORY_FAVOURITE_TABLE + " where is_branch = ? order by _id",
                branches ? "1" : "0");
    }

    /** The business row of that line no; null when there is none. */
    public String[] getDetails(int line) {
        String[][] found = rows("select * from tbl_business where line_no = ?", "" + line);
        return found == null ? null : found[0];
    }

    /** The branch row of that line no, its name filled in the language and [11] (empty: a branch has no branches) its
     *  business's line no; null when there is none. */
    public String[] getArkDetails(int line, boolean free, int language) {
        String[][] found = rows("select r.*, b.line_no from tbl_branch r join tbl_business b on b._id = r.business_id"
                + " where r.line_no = ?", "" + line);
        if (found == null) return null;
        // The query adds b.line_no as an extra last column. It is cut off and moved into [11], so
        // the row keeps tbl_branch's width, e.g. 32 columns become 31.
        String[] row = java.util.Arrays.copyOf(found[0], found[0].length - 1);
        row[11] = found[0][row.length];
        row[language == 1 ? 1 : 0] = name(row, language);
        return row;
    }

    // ---------------------------------------------------------------- the directories of the cities

    /** The cities the home screen's directory row leaves to its full list (MainMenu): those with no main categories of
     *  their own (the row shows the others, then "Other cities"); city rows, null when there are none. */
    public String[][] getOtherCities(int language) {
        return rows("select * from tbl_city c where not exists (select 1 from tbl_main_category m where m.city_id = c._id)"
                + " order by _id");
    }

    /** The code of the city with that id (its cover picture is the drawable icon_6_code); 0 when there is none. */
    public int getCategoryId(int city) {
        String[] row = getItemHeaders(city);
        // [8] is the city's code. A non-numeric value throws NumberFormatException.
        return row == null ? 0 : Integer.parseInt(row[8]);
    }

    /** The row of the city with that id; null when there is none. */
    public String[] getItemHeaders(int city) {
        return rowById("tbl_city", city);
    }

    // ---------------------------------------------------------------- the townships

    /** The townships of a city: [0],[1] names, the last column their id; null when there are none. */
    public String[][] getTownships(int city) {
        return rows("select * from tbl_township where city_id = ? order by _id", "" + city);
    }

    /** A township's roads: [0],[1] names, the last column their id, by name in the language; null when none. */
    public String[][] getRoads(int township, int language) {
        return rows("select * from tbl_road where township_id = ? order by " + (language == 1 ? "name_mm" : "name_en"),
                "" + township);
    }

    /** A township's buildings, as getRoads. */
    public String[][] getBuildings(int township, int language) {
        return rows("select * from tbl_building where township_id = ? order by " + (language == 1 ? "name_mm" : "name_en"),
                "" + township);
    }

    /** The businesses on a road, by name in the language; [11] of one with branches its branches' line nos joined by
     *  AppController.LIST_SEPARATOR (the group GroupBusiness lists); null when there are none. */
    public String[][] getRoadBusinesses(int road, int language) {
        return placed("road_id", road, language);
    }

    /** The businesses in a building, as getRoadBusinesses. */
    public String[][] getBuildingBusinesses(int building, int language) {
        return placed("building_id", building, language);
    }

    private String[][] placed(String column, int id, int language) {
        String[][] found = rows("select b.* from tbl_business b join tbl_township_business t on t.business_id = b._id"
                + " where t." + column + " = ? order by b." + (language == 1 ? "name_mm" : "name_en"), "" + id);
        for (int i = 0; found != null && i < found.length; i++) {
            if (found[i][11].trim().isEmpty()) continue;
            // The last column is the business _id. coalesce gives "" when no branch row exists.
            // Only rows with a non-blank [11] are rewritten.
            found[i][11] = rows("select coalesce(group_concat(line_no, '" + app.evsato.AppController.LIST_SEPARATOR
                    + "'), '') from tbl_branch where business_id = ?", found[i][found[i].length - 1])[0][0];
        }
        return found;
    }


    /** The home screen's directory row: the cities with main categories of their own (as getCities' rows), then the
     *  "Other cities" row (its names from R.array.OtherCitiesLabel, id 0) that opens the others (getOtherCities). */
    public String[][] getCategories(int language) {
        // The same test as getOtherCities, negated, so each city is in exactly one of the two
        // lists.
        String[][] cities = rows("select * from tbl_city c where exists (select 1 from tbl_main_category m where m.city_id = c._id)"
                + " order by _id");
        int n = cities == null ? 0 : cities.length;
        String[][] all = new String[n + 1][];
        if (n > 0) System.arraycopy(cities, 0, all, 0, n);
        // The extra row takes the city rows' width, or 12 columns when there are none.
        // OtherCitiesLabel needs at least four names for [0..3].
        String[] other = new String[n > 0 ? cities[0].length : 12];
        java.util.Arrays.fill(other, "");
        String[] names = context.getResources().getStringArray(com.sm3.MDNew.ygn.R.array.OtherCitiesLabel);
        System.arraycopy(names, 0, other, 0, 4);
        // Code 0 in [8] and id 0 in the last column mark the "Other cities" row.
        other[8] = "0";
        other[other.length - 1] = "0";
        all[n] = other;
        return all;
    }

    /** The "around me" pages: the main categories of the home city ([0..3] names, [8] icon code). */
    public String[][] getPages() {
        return rows("select * from tbl_main_category where city_id = '1' order by cast(sort_order as integer)");
    }

    /** The language code of the texts the server sends ("en", "my", "zh"), after the chosen language. */
    public String getLocale() {
        // Indexes 2 and 3 both send "zh". An index outside 0..3 throws
        // ArrayIndexOutOfBoundsException.
        return new String[]{"en", "my", "zh", "zh"}[com.sm3.MDNew.ygn.sm3MDNew.core.getLanguageIndex(context)];
    }
}
