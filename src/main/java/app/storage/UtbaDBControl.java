package app.storage;

import android.content.Context;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import analytics.AnalyticsKeys;
import app.evsato.AppController;

import com.sm3.MDNew.ygn.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The UTBA online shops in the app's database: the companies and, per company, their categories, tags, articles,
 * products, features and app settings with attachments, tag links and filter groups, and the cart. The UTBA sync
 * (app.evsato.DataSyncer) writes them, the shop screens read them.
 */
public class UtbaDBControl {
    /**
     * The column that ties a row to its company; it is synced for some tables and filled locally
     * for others.
     */
    public static final String COMPANY_ID = "company_id";

    /**
     * Each table: {name}, the columns the sync hands over (in the order of its values), and the columns it does not:
     * company_id, which the insert fills with the company being synced (AppController.companyId), and the marks
     * (0 at first) that the screens set (favourite, viewed) or updateCompanyTime sets (the company's deleted_at).
     * The names are the server's JSON keys (stubs/server/data/utba). *_at, valid_until: epoch ms. A *_file column
     * holds the local file name (AppController.buildFileName) of the server file in the column before it, kept in
     * the folder AppController.getImagePath(table, company id). latitude, longitude: the parts of the "location".
     */
    private static final String[][][] TABLES = {
        {{"tbl_company"}, {"_id", "name", "description", "about_title", "about_content", "logo", "banner", "logo_file",
            "banner_file", "created_at", "valid_until", "updated_at"}, {"deleted_at"}},
        /* The company list: a row for each directory business id of a company's md_business_ids. */
        {{"tbl_md_company"}, {COMPANY_ID, "md_business_id", "order_contact", "messenger", "updated_at", "deleted_at"},
            {}},
        {{"tbl_category"}, {"_id", "name", "slug", "description", "created_at", "updated_at"}, {COMPANY_ID}},
        {{"tbl_category_tag"}, {"category_id", "tag_id"}, {}},
        {{"tbl_tags"}, {"_id", "name", "slug", "created_at", "updated_at"}, {COMPANY_ID}},
        {{"tbl_currency"}, {"_id", "name", "code", "symbol", "created_at", "updated_at"}, {COMPANY_ID}},
        {{"tbl_promoType"}, {"_id", "name", "label", "created_at", "updated_at"}, {}},
        {{"tbl_productStatus"}, {"_id", "name", "created_at", "updated_at"}, {}},
        {{"tbl_article"}, {"_id", "name", "description", "detail", "promotion_percent", "is_close", "is_update_attach",
            "thumbnail", "banner", "thumbnail_file", "banner_file", "home_sort_order", "latitude", "longitude",
            "created_at", "updated_at", "deleted_at", "published_at", "promotion_text"},
            {COMPANY_ID, "favourite", "viewed"}},
        {{"tbl_article_attach"}, attachment("article_id"), {}},
        {{"tbl_article_tag"}, {"article_id", "tag_id"}, {}},
        {{"tbl_article_filter_tag"}, {"article_id", "tag_id"}, {}},
        /* os_category_id: the id in brand_category "id - name", sent so by the OS control company only. */
        {{"tbl_product"}, {"_id", "name", "description", "discount_percent", "is_searchable", "is_update_attach",
            "thumbnail", "banner", "thumbnail_file", "banner_file", "linked_id", "latitude", "longitude",
            "brand_category", "created_at", "updated_at", "brand_category_name", "price", "promotion_type_id",
            "brand_category_id", "currency_id", "product_status_id", "unit", "published_at", "expired_at",
            "product_category_ids", "os_category_id"}, {COMPANY_ID, "favourite", "viewed"}},
        {{"tbl_product_attach"}, attachment("product_id"), {}},
        {{"tbl_product_tag"}, {"product_id", "tag_id"}, {}},
        {{"tbl_product_filter_tag"}, {"product_id", "tag_id"}, {}},
        /* product_ids: "id,id" of the category's products. */
        {{"tbl_product_category"}, {"_id", "name", "parent_id", "product_ids", "description", "image", "banner",
            "image_file", "banner_file", "created_at", "updated_at", "published_at", "expired_at", "sort_order",
            "is_searchable"}, {COMPANY_ID}},
        {{"tbl_feature"}, {"_id", "name", "description", "sort_order", "is_close", "thumbnail", "banner",
            "thumbnail_file", "banner_file", "home_sort_order", "latitude", "longitude", "created_at", "updated_at",
            "deleted_at", "published_at", "target_type", "target_ids", "filter_product_ids"}, {COMPANY_ID}},
        {{"tbl_feature_attach"}, attachment("feature_id"), {}},
        {{"tbl_app_setting"}, {"_id", "type", "name", "description", "sort_order", "is_close", "thumbnail", "banner",
            "thumbnail_file", "banner_file", "home_sort_order", "latitude", "longitude", "created_at", "updated_at",
            "deleted_at", "published_at", "value"}, {COMPANY_ID}},
        {{"tbl_app_setting_attach"}, attachment("app_setting_id"), {}},
        {{"tbl_app_setting_tag"}, {"app_setting_id", "tag_id"}, {}},
        /* A group is its id and type: 1 filter tags, 2 groups (of products and features), 3 tags, 4 product
         * categories (of features). */
        {{"tbl_filter_group"}, {"group_id", COMPANY_ID, "name", "type", "created_at", "updated_at"}, {}},
        {{"tbl_product_filter_group"}, {"product_id", "group_id", "type"}, {}},
        {{"tbl_feature_tag_filter_group"}, {"feature_id", "group_id", "type"}, {}},
        /* The cart, written by the screens; status 0 = not sent yet. */
        {{"tbl_product_order"}, {"_id", COMPANY_ID, "product_id", "name", "price", "discount", "quantity", "note",
            "status", "created_at", "updated_at"}, {}},
    };

    /** A date of a row (ms) as the screens show it. */
    private static String date(String column) {
        // Divides ms by 1000 to get epoch seconds. Without a 'localtime' modifier, the date is
        // shown in UTC as dd/mm/yyyy.
        return "strftime('%d/%m/%Y', " + column + " / 1000, 'unixepoch')";
    }

    /**
     * An article row of the screens: [0] id, [1] description, [2] detail, [3] title, [4] promotion %, [5] logo
     * server file, [6] its local file, [7] banner server file, [8] its local file, [9] promotion text, [10] text
     * alignment (0 left), [11] date, [12] latitude, [13] longitude, [14] favourite, [15] viewed, [16] company id.
     */
    private static final String ARTICLE = "select a._id, ifnull(a.description, ''), ifnull(a.detail, ''), a.name, "
            + "ifnull(nullif(a.promotion_percent, ''), 0), ifnull(a.thumbnail, ''), a.thumbnail_file, ifnull(a.banner, ''), "
            + "a.banner_file, ifnull(a.promotion_text, ''), '0', " + date("a.published_at") + ", "
            + "ifnull(nullif(a.latitude, ''), 0), ifnull(nullif(a.longitude, ''), 0), a.favourite, a.viewed, a.company_id "
            + "from tbl_article a where ";
    /**
     * A product row of the screens: [0] id, [1] description, [2] title, [3] discount % (-10: none), [4] unit,
     * [5] logo server file, [6] its local file, [7] banner server file, [8] its local file, [9] status, [10] text
     * alignment (0 left), [11] date, [12] latitude, [13] longitude, [14] favourite, [15] viewed, [16] price,
     * [17] name ordered, [18] discount value, [19] promotion label, [20] currency id, [21] promotion type id.
     */
    private static final String PRODUCT = "select p._id, ifnull(p.description, ''), p.name, "
            + "ifnull(nullif(p.discount_percent, ''), -10), ifnull(p.unit, ''), ifnull(p.thumbnail, ''), p.thumbnail_file, "
            + "ifnull(p.banner, ''), p.banner_file, ifnull(s.name, ''), '0', " + date("p.published_at") + ", "
            + "ifnull(nullif(p.latitude, ''), 0), ifnull(nullif(p.longitude, ''), 0), p.favourite, p.viewed, "
            + "ifnull(nullif(p.price, ''), 0), p.name, ifnull(nullif(p.discount_percent, ''), 0), ifnull(t.label, ''), "
            + "ifnull(p.currency_id, ''), ifnull(p.promotion_type_id, '') from tbl_product p "
            + "left join tbl_productStatus s on s._id = p.product_status_id "
            + "left join tbl_promoType t on t._id = p.promotion_type_id where ";
    /** The products of the highlight features (their filter_product_ids). */
    private static final String HIGHLIGHT = "exists (select 1 from tbl_feature f where ',' || "
            + "replace(f.filter_product_ids, ' ', '') || ',' like '%,' || p._id || ',%')";

    private final Context context;
    private final DatabaseManager manager;
    private final AppController core;

    /**
     * The database is not opened here; db() opens it on first use.
     */
    public UtbaDBControl(Context context, AppController core) {
        this.context = context;
        manager = new DatabaseManager(context);
        this.core = core;
    }

    /** The columns of an attachment of the item with that id. */
    private static String[] attachment(String itemId) {
        return new String[]{"_id", "name", "description", "image", "image_file", "thumbnail", "thumbnail_file",
                "sort_order", itemId, "created_at", "updated_at"};
    }

    /** Ids, flags, sort orders, times and counts are integers, amounts and coordinates numbers, the rest text. */
    private static String type(String column) {
        // String.matches tests the whole name, so "product_ids" and "target_ids" stay text while
        // "promotion_type_id" is an integer. Amounts are checked first, so "discount_percent" is
        // numeric.
        if (column.matches("price|discount|.*_percent|latitude|longitude")) return "numeric";
        return column.matches(".*_id|is_.*|.*sort_order|.*_at|valid_until|quantity|status") ? "integer" : "text";
    }

    private static String[][] spec(String table) {
        // Searches by name; an unknown table throws IllegalArgumentException.
        for (String[][] t : TABLES) if (t[0][0].equals(table)) return t;
        throw new IllegalArgumentException("unknown table " + table);
    }

    private static String[] concat(String[] a, String... b) {
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** The database, opened at the first use with every table created. */
    private synchronized DatabaseManager db() {
        // Every table is created only once an open succeeds. create calls db() again, which is
        // reentrant here and returns the now-open manager.
        if (!manager.isDatabaseOpen()) {
            manager.openDatabase();
            if (manager.isDatabaseOpen()) for (String[][] table : TABLES) create(table[0][0]);
        }
        return manager;
    }

    private String[][] rows(String sql, String... args) {
        return AnalyticsKeys.rows(db().getDatabase(), sql, args);
    }

    private void create(String table) {
        String[][] spec = spec(table);
        String[] cols = concat(spec[1], spec[2]);
        String[] types = new String[cols.length];
        // Local columns start at 0, so favourite, viewed and deleted_at read 0 until they are set.
        for (int i = 0; i < cols.length; i++) types[i] = i < spec[1].length ? type(cols[i]) : "integer default 0";
        // The cart alone is autoincremented, which lets insertOrderInfo leave _id out. Other
        // tables starting with _id are keyed by it; the rest have no key.
        if (table.equals("tbl_product_order")) db().createTableAutoIncrement(table, cols, types);
        else if (cols[0].equals("_id")) db().createTable(table, cols, types);
        else db().createTableNoPrimaryKey(table, cols, types);
    }

    /** Adds a row of the values in the table's column order; a company's row gets the id of the company synced. */
    private void insert(String table, String[] values) {
        String[][] spec = spec(table);
        // Tables that sync company_id themselves (tbl_md_company, tbl_filter_group,
        // tbl_product_order) take it from values. values must match the synced columns one for
        // one.
        boolean ofCompany = Arrays.asList(spec[2]).contains(COMPANY_ID);
        db().insertRow(table, ofCompany ? concat(spec[1], COMPANY_ID) : spec[1],
                ofCompany ? concat(values, core.companyId) : values);
    }

    /** Sets every column the sync hands over but the id and the left-out ones, of the row with that id. */
    private void update(String table, Object id, String[] values, String... leftOut) {
        // The values follow the synced columns minus _id and leftOut. E.g. updateCurrency leaves
        // out name and created_at, so it expects three values: code, symbol and updated_at.
        List<String> cols = new ArrayList<>(Arrays.asList(spec(table)[1]));
        cols.remove("_id");
        cols.removeAll(Arrays.asList(leftOut));
        db().updateRow(table, cols.toArray(new String[0]), values, "" + id);
    }

    /** The rows of that id (in the column) and type: a filter group, or a product's or feature's links to groups. */
    private static String ofType(String column, String id, int type) {
        // The id is escaped as an SQL string; the type is an int and goes in as it is.
        return column + " = " + DatabaseUtils.sqlEscapeString(id) + " and type = " + type;
    }

    // ---------------------------------------------------------------- any table

    public boolean tableExists(String table) {
        return db().tableExists(table);
    }

    public boolean rowExists(String table, String where) {
        // The where clause goes in unescaped, so callers quote their values. A null result means
        // no row.
        return rows("select 1 from " + table + " where " + where + " limit 1") != null;
    }

    public void deleteById(String table, int id) {
        db().deleteById(table, "" + id);
    }

    public void deleteRows(String table, String where) {
        db().deleteWhere(table, where);
    }

    /** The newest updated_at (ms) of the table's rows the where clause picks, 0 when there are none. */
    public long getLastUpdateTime(String table, String where) {
        String[][] rows = rows("select max(cast(updated_at as integer)) from " + table + " where " + where);
        // max over no rows still gives one row holding null, which reads as 0.
        return rows == null || rows[0][0] == null ? 0 : Long.parseLong(rows[0][0]);
    }

    /** {id, its two local image files, updated_at} of a row of a table with images; null when there is none. */
    public String[] findRow(String table, int id) {
        StringBuilder cols = new StringBuilder("_id");
        // _id, then each *_file column in table order. E.g. tbl_article gives _id, thumbnail_file,
        // banner_file, updated_at.
        for (String col : spec(table)[1]) if (col.endsWith("_file")) cols.append(", ").append(col);
        String[][] rows = rows("select " + cols + ", updated_at from " + table + " where _id = ?", "" + id);
        return rows == null ? null : rows[0];
    }

    /**
     * db() also creates every table the first time it opens the database.
     */
    public void createTable(String table) { create(table); }
    public void createCompanyTable() { create("tbl_company"); }
    public void createDefaultTable() { create("tbl_md_company"); }
    public void createCategoryTable() { create("tbl_category"); }
    public void createCategoryTagTable() { create("tbl_category_tag"); }
    public void createTagsTable() { create("tbl_tags"); }
    public void createCurrencyTable() { create("tbl_currency"); }
    public void createPromoTypeTable() { create("tbl_promoType"); }
    public void createProductStatusTable() { create("tbl_productStatus"); }
    public void createArticleTable() { create("tbl_article"); }
    public void createArticleAttachTable() { create("tbl_article_attach"); }
    public void createProductTable() { create("tbl_product"); }
    public void createProductAttachTable() { create("tbl_product_attach"); }
    public void createProductCategoryTable() { create("tbl_product_category"); }
    public void createFeatureTable() { create("tbl_feature"); }
    public void createFeatureAttachTable() { create("tbl_feature_attach"); }
    public void createAppSettingTable() { create("tbl_app_setting"); }
    public void createAppSettingAttachTable() { create("tbl_app_setting_attach"); }
    public void createAppSettingTagTable() { create("tbl_app_setting_tag"); }
    public void createFilterGroupTable() { create("tbl_filter_group"); }
    public void createProductFilterGroupTable() { create("tbl_product_filter_group"); }
    public void createFeatureTagFilterGroupTable() { create("tbl_feature_tag_filter_group"); }

    // ---------------------------------------------------------------- synced rows

    public void insertCompany(String[] v) { insert("tbl_company", v); }
    public void insertMdCompany(String[] v) { insert("tbl_md_company", v); }
    public void insertCategory(String[] v) { insert("tbl_category", v); }
    public void insertCategoryTag(String[] v) { insert("tbl_category_tag", v); }
    public void insertTag(String[] v) { insert("tbl_tags", v); }
    public void insertCurrency(String[] v) { insert("tbl_currency", v); }
    public void insertPromoType(String[] v) { insert("tbl_promoType", v); }
    public void insertProductStatus(String[] v) { insert("tbl_productStatus", v); }
    public void insertArticle(String[] v) { insert("tbl_article", v); }
    public void insertArticleAttachment(String[] v) { insert("tbl_article_attach", v); }
    public void insertProduct(String[] v) { insert("tbl_product", v); }
    public void insertProductAttachment(String[] v) { insert("tbl_product_attach", v); }
    public void insertProductCategory(String[] v) { insert("tbl_product_category", v); }
    public void insertFeature(String[] v) { insert("tbl_feature", v); }
    public void insertFeatureAttachment(String[] v) { insert("tbl_feature_attach", v); }
    public void insertAppSetting(String[] v) { insert("tbl_app_setting", v); }
    public void insertAppSettingAttachment(String[] v) { insert("tbl_app_setting_attach", v); }
    public void insertAppSettingTag(String[] v) { insert("tbl_app_setting_tag", v); }
    public void insertFilterGroup(String[] v) { insert("tbl_filter_group", v); }
    public void insertProductFilterGroup(String[] v) { insert("tbl_product_filter_group", v); }
    public void insertFeatureFilterGroup(String[] v) { insert("tbl_feature_tag_filter_group", v); }

    /** A link {item id, tag id} into the item's tag or filter-tag table. */
    public void insertTagLink(String[] v, String table) { insert(table, v); }

    public void updateCompany(String[] v, int id) { update("tbl_company", id, v, "created_at"); }
    public void updateCategory(String[] v, int id) { update("tbl_category", id, v); }
    public void updateTag(String[] v, int id) { update("tbl_tags", id, v); }
    public void updateCurrency(String[] v, String id) { update("tbl_currency", id, v, "name", "created_at"); }
    public void updatePromoType(String[] v, String id) { update("tbl_promoType", id, v, "created_at"); }
    public void updateProductStatus(String[] v, String id) { update("tbl_productStatus", id, v, "created_at"); }
    /**
     * is_update_attach is left out, so an update keeps its stored value.
     */
    public void updateArticle(String[] v, int id) { update("tbl_article", id, v, "is_update_attach"); }
    public void updateProduct(String[] v, int id) { update("tbl_product", id, v, "is_update_attach"); }
    public void updateProductCategory(String[] v, String id) { update("tbl_product_category", id, v, "created_at"); }
    public void updateFeature(String[] v, String id) { update("tbl_feature", id, v, "created_at"); }
    public void updateAppSetting(String[] v, int id) { update("tbl_app_setting", id, v, "created_at"); }

    /** Marks the company deleted at that time (ms). */
    public void updateCompanyTime(String table, int id, long deleted) {
        // Only the deleted_at column is written; the other columns are left as they are.
        db().updateRow(table, new String[]{"deleted_at"}, new String[]{"" + deleted}, "" + id);
    }

    /** Drops the company's rows of the company list (its new ones follow). */
    public void deleteMdCompanies(String companyId) {
        deleteRows("tbl_md_company", COMPANY_ID + " = " + DatabaseUtils.sqlEscapeString(companyId));
    }

    /** {id, local image file, local thumbnail file} of each attachment of the item; null when it has none. */
    public String[][] findArticleAttachments(String id) { return attachments("tbl_article_attach", "article_id", id); }
    public String[][] findProductAttachments(String id) { return attachments("tbl_product_attach", "product_id", id); }
    public String[][] findFeatureAttachments(String id) { return attachments("tbl_feature_attach", "feature_id", id); }
    public String[][] findAppSettingAttachments(String id) {
        return attachments("tbl_app_setting_attach", "app_setting_id", id);
    }

    private String[][] attachments(String table, String itemId, String id) {
        return rows("select _id, image_file, thumbnail_file from " + table + " where " + itemId + " = ?", id);
    }

    // ---------------------------------------------------------------- filter groups

    public boolean hasFilterGroup(String id, int type) {
        return rowExists("tbl_filter_group", ofType("group_id", id, type));
    }

    public void removeFilterGroup(String id, int type) {
        deleteRows("tbl_filter_group", ofType("group_id", id, type));
    }

    /** Sets {name, updated_at} of the group. */
    public void updateFilterGroup(String[] v, String id, int type) {
        db().updateWhere("tbl_filter_group", ofType("group_id", id, type), new String[]{"name", "updated_at"}, v);
    }

    /** Drops the product's links to groups of the type. */
    public void clearProductFilterGroups(String productId, int type) {
        deleteRows("tbl_product_filter_group", ofType("product_id", productId, type));
    }

    /** Drops the feature's links to groups of the type. */
    public void clearFilterGroups(String featureId, int type) {
        deleteRows("tbl_feature_tag_filter_group", ofType("feature_id", featureId, type));
    }

    // ---------------------------------------------------------------- what the screens read

    private static String quote(String text) {
        return DatabaseUtils.sqlEscapeString(text == null ? "" : text);
    }

    private static Vector<String[]> vector(String[][] rows) {
        // null stays null, so callers tell "no rows" from an empty list.
        return rows == null ? null : new Vector<>(Arrays.asList(rows));
    }

    private static String[] column(String[][] rows) {
        // Keeps the first column of each row, the id.
        if (rows == null) return null;
        String[] ids = new String[rows.length];
        for (int i = 0; i < rows.length; i++) ids[i] = rows[i][0];
        return ids;
    }

    /**
     * A company's row: [0] id, [1] description, [2] name, [3] banner server file, [4] logo server file, [5] banner's
     * local file, [6] logo's, [7] valid until, [8] deleted at, [9] about text. Null when it is not synced.
     */
    public String[] getCompanyInfo(int id) {
        String[][] rows = rows("select _id, ifnull(description, ''), name, ifnull(banner, ''), ifnull(logo, ''), "
                + "banner_file, logo_file, valid_until, deleted_at, ifnull(about_content, '') from tbl_company "
                + "where _id = ?", "" + id);
        return rows == null ? null : rows[0];
    }

    /** {where its orders go, its Messenger id, the phone it is called at (the order contact)} of the company's shop;
     *  null when it has none. */
    public String[] getCompanyDetails(String companyId) {
        // order_contact is read twice, at [0] and [2]. With several rows, only the first is used.
        String[][] rows = rows("select order_contact, messenger, order_contact from tbl_md_company "
                + "where company_id = ? limit 1",
                companyId);
        return rows == null ? null : rows[0];
    }

    /** Marks the row of a table with favourite and viewed marks seen (1) or not. */
    public void setViewed(String table, int id, int viewed) {
        db().updateRow(table, new String[]{"viewed"}, new String[]{"" + viewed}, "" + id);
    }

    /** The products of the table in the order given. */
    public Vector<String[]> getItemsByTable(String table, String orderText, int sortType) {
        // Only "tbl_product p" in PRODUCT is replaced, so the table must have PRODUCT's columns;
        // "1" makes the where clause always true. orderText is raw SQL.
        return vector(rows(PRODUCT.replace("tbl_product p", table + " p") + "1 order by " + orderText + ", "
                + sortText(sortType)));
    }

    // ---------------------------------------------------------------- articles

    /** The articles of the company to show: not tagged with the name that hides them; only favourites when asked. */
    private String articles(String companyId, String hiddenTag, boolean favourites) {
        // A null hidden tag is quoted as '', which hides only articles tagged with an empty name.
        return ARTICLE + "a.company_id = " + quote(companyId) + (favourites ? " and a.favourite = 1" : "")
                + " and not exists (select 1 from tbl_article_tag l join tbl_tags g on g._id = l.tag_id "
                + "where l.article_id = a._id and g.name = " + quote(hiddenTag) + ")";
    }

    private static final String ARTICLE_ORDER = " order by a.published_at desc";

    public Vector<String[]> getArticles(String companyId, String hiddenTag, boolean favourites) {
        return vector(rows(articles(companyId, hiddenTag, favourites) + ARTICLE_ORDER));
    }

    /** The company's articles with a tag of the category ("id, id" or a name); all when it is empty. */
    public Vector<String[]> getArticlesByCategory(String companyId, String category) {
        // The text is tried both as tag ids and as one tag name; null or blank filters nothing.
        String where = category == null || category.trim().isEmpty() ? "" : " and exists (select 1 from "
                + "tbl_article_tag l join tbl_tags g on g._id = l.tag_id where l.article_id = a._id and (g._id in ("
                + core.encodeIds(category) + ") or g.name = " + quote(category.trim()) + "))";
        return vector(rows(ARTICLE + "a.company_id = " + quote(companyId) + where + ARTICLE_ORDER));
    }

    /** Their articles linked in the link table to every one of the tags ("id, id"), or to one of them. */
    private String withTags(String tags, boolean all, String linkTable) {
        String ids = core.encodeIds(tags);
        // With all set, every listed tag must be linked; e.g. "3,7" needs a count of 2. Otherwise
        // one is enough.
        return " and (select count(distinct l.tag_id) from " + linkTable + " l where l.article_id = a._id and "
                + "l.tag_id in (" + ids + ")) >= " + (all ? ids.split(",").length : 1);
    }

    public Vector<String[]> getArticlesByTags(String companyId, String hiddenTag, String tags, boolean all,
                                              String linkTable, boolean favourites) {
        return vector(rows(articles(companyId, hiddenTag, favourites) + withTags(tags, all, linkTable) + ARTICLE_ORDER));
    }

    private static String matching(String column, String text) {
        // The text is escaped as a string, but % and _ inside it still act as wildcards. SQLite's
        // like ignores ASCII case.
        return column + " like " + quote("%" + text + "%");
    }

    /** The company's articles whose title or text holds the search text. */
    public Vector<String[]> searchArticles(String companyId, String text) {
        return vector(rows(ARTICLE + "a.company_id = " + quote(companyId) + " and (" + matching("a.name", text)
                + " or " + matching("a.description", text) + ")" + ARTICLE_ORDER));
    }

    public Vector<String[]> searchArticlesByTags(String companyId, String text, String tags, String linkTable) {
        return vector(rows(ARTICLE + "a.company_id = " + quote(companyId) + " and (" + matching("a.name", text)
                + " or " + matching("a.description", text) + ")" + withTags(tags, true, linkTable) + ARTICLE_ORDER));
    }

    /**
     * The filter tags ("[name]") of the company's articles (promotions only, favourites only, when asked) under
     * one title: {tag id, "article id,...", name}.
     */
    public HashMap<String, Vector<String[]>> getTagMap(String companyId, boolean promotions, boolean favourites) {
        // trim strips brackets at both ends: "[Size]" becomes "Size". Article ids come joined by
        // commas.
        return filterMap(rows("select g._id, group_concat(a._id), trim(g.name, '[]') from tbl_article a "
                + "join tbl_article_filter_tag l on l.article_id = a._id join tbl_tags g on g._id = l.tag_id "
                + "where a.company_id = " + quote(companyId) + (promotions ? " and a.promotion_percent > 0" : "")
                + (favourites ? " and a.favourite = 1" : "") + " group by g._id order by g.name"));
    }

    private HashMap<String, Vector<String[]>> filterMap(String[][] rows) {
        if (rows == null) return null;
        HashMap<String, Vector<String[]>> map = new HashMap<>();
        // Every row goes under the first title, "Filter".
        map.put(FILTER_KINDS[0], vector(rows));
        return map;
    }

    /**
     * The article's attachments: [0] id, [1] id (the folder of its files), [2] text, [3] name, [4] image server
     * file, [5] its local file, [6] thumbnail server file, [7] its local file, [8] text size code.
     */
    public String[][] getAttachments(String articleId) {
        return attachmentRows("tbl_article_attach", "article_id", articleId, -1);
    }

    private String[][] attachmentRows(String table, String itemId, String id, int limit) {
        // _id is read twice to fill both [0] and [1]. A positive limit also keeps only rows with a
        // thumbnail.
        return rows("select _id, _id, ifnull(description, ''), ifnull(name, ''), ifnull(image, ''), image_file, "
                + "ifnull(thumbnail, ''), thumbnail_file, '' from " + table + " where " + itemId + " = ?"
                + (limit > 0 ? " and ifnull(thumbnail, '') != ''" : "") + " order by sort_order, _id"
                + (limit > 0 ? " limit " + limit : ""), id);
    }

    public void updateFavorite(int favourite, String articleId) {
        db().updateRow("tbl_article", new String[]{"favourite"}, new String[]{"" + favourite}, articleId);
    }

    // ---------------------------------------------------------------- products

    public void updateFavourite(int favourite, String productId, String companyId) {
        // The company is matched as well, so the same product id in another company stays
        // unchanged.
        db().updateWhere("tbl_product", "_id = " + quote(productId) + " and company_id = " + quote(companyId),
                new String[]{"favourite"}, new String[]{"" + favourite});
    }

    /** The product's attachments, in the rows of {@link #getAttachments}. */
    public String[][] getDetailRows(String productId) {
        return attachmentRows("tbl_product_attach", "product_id", productId, -1);
    }

    /** {row id, quantity} of the product in the cart (not sent yet); null when it is not there. */
    public String[] getOrderInfo(String productId) {
        // Only rows not yet sent count; with several, the first is used.
        String[][] rows = rows("select _id, quantity from tbl_product_order where product_id = ? and status = 0",
                productId);
        return rows == null ? null : rows[0];
    }

    /** Puts a product in the cart: {company id, product id, name, price, discount, quantity, note, status, created, updated}. */
    public void insertOrderInfo(String[] values) {
        List<String> cols = new ArrayList<>(Arrays.asList(spec("tbl_product_order")[1]));
        cols.remove("_id");
        // _id is left out for the autoincrement to fill; ten values in column order follow.
        db().insertRow("tbl_product_order", cols.toArray(new String[0]), values);
    }

    /** Sets {quantity, updated_at} of the cart row. */
    public void updateOrderInfo(String id, String[] values) {
        db().updateRow("tbl_product_order", new String[]{"quantity", "updated_at"}, values, id);
    }

    /** The SQL order of a product list: by price up or down, else newest first. */
    public String getOrderText(int orderType) {
        // The choices are the resource integers; any other value gives newest first.
        if (orderType == context.getResources().getInteger(R.integer.ORDER_PRICE_ASC)) return "p.price asc";
        if (orderType == context.getResources().getInteger(R.integer.ORDER_PRICE_DESC)) return "p.price desc";
        return "p.updated_at desc";
    }

    /** Then by title, or by the newest change. */
    private String sortText(int sortType) {
        return sortType == context.getResources().getInteger(R.integer.ORDER_PRIORITY_TITLE_ASC) ? "p.name asc"
                : "p.updated_at desc";
    }

    /** The titles of the filter chips: of the filter tags ("[name]"), of the groups. */
    private static final String[] FILTER_KINDS = {"Filter", "Menu"};

    /**
     * Only products marked searchable are listed or counted.
     */
    private static final String SHOWN = " and p.is_searchable = 1";

    /** The ids of the company's products, in order. */
    public String[] fetchIds(String companyId, String orderText, int sortType) {
        return column(rows("select p._id from tbl_product p where p.company_id = " + quote(companyId) + SHOWN
                + " order by " + orderText + ", " + sortText(sortType)));
    }

    /** The ids of the company's products whose column (the title when none) holds the search text. */
    public String[] searchProducts(String companyId, String text, String orderText, String column) {
        return column(rows("select p._id from tbl_product p where p.company_id = " + quote(companyId) + SHOWN
                + " and " + matching(column == null || column.isEmpty() ? "p.name" : "p." + column, text)
                + " order by " + orderText));
    }

    /** The ids of the company's products with a tag of the category. */
    public String[] searchWithFilter(String companyId, String orderText, int sortType, String categoryId) {
        // distinct, since a product can reach the category through several tags.
        return column(rows("select distinct p._id from tbl_product p join tbl_product_tag l on l.product_id = p._id "
                + "join tbl_category_tag c on c.tag_id = l.tag_id where p.company_id = " + quote(companyId) + SHOWN
                + " and c.category_id = " + quote(categoryId) + " order by " + orderText + ", " + sortText(sortType)));
    }

    /** The filter tags of the products ("id,id"): {tag id, "product id,...", "", name}. */
    public HashMap<String, Vector<String[]>> loadTagMap(String companyId, String productIds, String unused) {
        return filterMap(rows("select g._id, group_concat(l.product_id), '', trim(g.name, '[]') from "
                + "tbl_product_filter_tag l join tbl_tags g on g._id = l.tag_id where l.product_id in ("
                + core.encodeIds(productIds) + ") and g.company_id = " + quote(companyId) + " group by g._id order by g.name"));
    }

    /** The products of the ids ("id,id"), in order. */
    public Vector<String[]> loadProducts(String productIds, String orderText, int sortType) {
        return vector(rows(PRODUCT + "p._id in (" + core.encodeIds(productIds) + ") order by " + orderText + ", "
                + sortText(sortType)));
    }

    // ---------------------------------------------------------------- product highlights

    /** "column in (id, ...)" of the ids. */
    public String buildInClause(String column, String[] ids) {
        return column + " in (" + core.encodeIds(TextUtils.join(",", ids)) + ")";
    }

    /** The products the clause picks, in the order of the ids ("id,id"). */
    public Vector<String[]> queryItems(String productIds, String inClause, int unused) {
        // Sorted by where ",id," sits in ",ids,". E.g. "5,2,9" puts 5 at 1, 2 at 3 and 9 at 5. A
        // product picked by the clause but not in the ids gets 0 and comes first.
        return vector(rows(PRODUCT + inClause + " order by instr(',' || " + quote(core.encodeIds(productIds)) + " || ',', "
                + "',' || p._id || ',')"));
    }

    /** Up to count attachments with a picture of the product. */
    public Vector<String[]> queryTitles(String productId, int count) {
        return vector(attachmentRows("tbl_product_attach", "product_id", productId, count));
    }

    /** The ids of the highlight products, or of the favourite products. */
    public String[] queryByFlag(boolean favourites) {
        // Ordered by name, not by the features' lists.
        return column(rows("select p._id from tbl_product p where " + (favourites ? "p.favourite = 1" : HIGHLIGHT)
                + " order by p.name"));
    }

    /** The ids of the highlight products whose title holds the text. */
    public String[] queryByText(String text) {
        return column(rows("select p._id from tbl_product p where " + HIGHLIGHT + " and " + matching("p.name", text)
                + " order by p.name"));
    }

    /**
     * The filters of the products ("id,id"), by kind (filter tags, groups): {group id, "product id,...", kind,
     * name, name}.
     */
    public HashMap<String, Vector<String[]>> queryAttachments(String companyId, String productIds) {
        String[][] rows = rows("select g.group_id, group_concat(distinct l.product_id), g.type, trim(g.name, '[]'), "
                + "trim(g.name, '[]') from tbl_filter_group g join tbl_product_filter_group l on l.group_id = "
                + "g.group_id and l.type = g.type where g.company_id = " + quote(companyId) + " and l.product_id in ("
                + core.encodeIds(productIds) + ") group by g.type, g.group_id order by g.type, g.name");
        if (rows == null) return null;
        HashMap<String, Vector<String[]>> map = new HashMap<>();
        for (String[] row : rows) {
            // Type 2 is filed under "Menu"; every other type is filed under "Filter".
            row[2] = FILTER_KINDS[Integer.parseInt(row[2]) == 2 ? 1 : 0];
            // The type column is replaced by its title, which is also the map key.
            map.computeIfAbsent(row[2], k -> new Vector<>()).add(row);
        }
        return map;
    }

    // ---------------------------------------------------------------- the online shops of the control company

    /** A setting's value ("a,b,c") of the company's app settings; null when it has none. */
    public String getAppSetting(String companyId, String name) {
        String[][] rows = rows("select value from tbl_app_setting where company_id = ? and name = ?", companyId, name);
        return rows == null ? null : rows[0][0];
    }

    /**
     * The company's banners, the features whose name starts with the prefix (at most limit, 0: all): [0] id,
     * [1] name, [2] banner server file, [3] target type (31: shops), [4] target ids, [5] banner's local file.
     */
    public String[][] getBannerRows(String companyId, String prefix, int limit) {
        // The prefix's own % or _ also act as wildcards.
        return rows("select _id, name, ifnull(banner, ''), ifnull(target_type, ''), ifnull(target_ids, ''), "
                + "banner_file from tbl_feature where company_id = ? and name like ? order by sort_order"
                + (limit > 0 ? " limit " + limit : ""), companyId, prefix + "%");
    }

    /**
     * The company's product categories under the parent ("0": the top ones): [0] id, [1] name, [2] its
     * products "id,id", [3] parent id, [4] image server file, [5] its local file.
     */
    public String[][] getCategoryRows(String companyId, String parentId) {
        // ?1 and ?2 are each bound once and used twice. A null parent counts as top level only
        // when "0" is asked for.
        return rows("select _id, name, ifnull(product_ids, ''), ifnull(parent_id, 0), ifnull(image, ''), image_file "
                + "from tbl_product_category where company_id = ?1 and (parent_id = ?2 or parent_id is null and "
                + "?2 = '0') order by sort_order",
                companyId, parentId);
    }

    /** For each product category ("id,id"): {id, its id when it has categories under it, else ""}. */
    public HashMap<String, String[]> getParentIdMap(String categoryIds) {
        String[][] rows = rows("select c._id, case when exists (select 1 from tbl_product_category s where "
                + "s.parent_id = c._id) then c._id else '' end from tbl_product_category c where c._id in ("
                + core.encodeIds(categoryIds) + ")");
        HashMap<String, String[]> map = new HashMap<>();
        // Unlike the other lookups, this gives an empty map, not null, when nothing matches.
        if (rows != null) for (String[] row : rows) map.put(row[0], row);
        return map;
    }

    /**
     * A shop as the control company lists it (a product of it whose brand category is the shop's company): [0] the
     * shop's company id, [1] the same, [2] name, [3] its categories "id,id", [4] description, [5] image server file,
     * [6] its local file.
     */
    private static final String SHOP = "select os_category_id, os_category_id, name, ifnull(product_category_ids, ''), "
            + "ifnull(description, ''), ifnull(thumbnail, ''), thumbnail_file from tbl_product where os_category_id > 0 and ";

    /** The shops of the control company's products ("id,id", a category's products). */
    public String[][] getCompaniesByCategory(String productIds) {
        return rows(SHOP + "_id in (" + core.encodeIds(productIds) + ") order by name");
    }

    /** The shops of the companies ("id,id"). */
    public String[][] getCompaniesByIds(String companyIds) {
        return rows(SHOP + "os_category_id in (" + core.encodeIds(companyIds) + ") order by name");
    }

    /** The company's categories: [0] id, [1] name, [2] the key its products are found by (the id). */
    public String[][] getCategories(String companyId, String search, String unused) {
        return rows("select _id, name, _id from tbl_category where company_id = ? and name like ? order by name",
                companyId, "%" + (search == null ? "" : search) + "%");
    }

    /** The online shop (company id) of a directory business (its line no), "" when it has none. */
    public String resolveId(String mdBusinessId) {
        String[][] rows = rows("select company_id from tbl_md_company where md_business_id = ? and "
                + "ifnull(deleted_at, 0) = 0 limit 1", mdBusinessId);
        return rows == null ? "" : rows[0][0];
    }

    /** How many products of the company are shown. */
    public int countItems(String companyId, int unused, boolean unusedToo) {
        // count(*) always gives one row, so [0][0] is there even for no products.
        return Integer.parseInt(rows("select count(*) from tbl_product p where p.company_id = ?" + SHOWN,
                companyId)[0][0]);
    }

    /** {how many of the company's products are in the cart}. */
    public String[] getProductCountInfo(String companyId) {
        // sum over no rows is null; ifnull turns it into 0, so one row is always there.
        return rows("select ifnull(sum(quantity), 0) from tbl_product_order where company_id = ? and status = 0",
                companyId)[0];
    }

    /**
     * The cart of the company (the rows of that status, 0: not sent): [0] row id, [1] product id, [2] name,
     * [3] quantity, [4] price, [5] discount %, [6] note, [7] total, [8] discount on it, [9] "price Ks x ".
     */
    public String[][] queryItems(int status, String unused, String companyId) {
        // A negative or missing discount counts as 0, and the amounts are truncated to integers.
        // E.g. price 1500, quantity 3 and discount 10 give 4500, 450 and "1,500 Ks x ".
        return rows("select _id, product_id, name, quantity, price, max(ifnull(discount, 0), 0), ifnull(note, ''), "
                + "cast(price * quantity as integer), cast(price * quantity * max(ifnull(discount, 0), 0) / 100 as "
                + "integer), printf('%,d Ks x ', price) from tbl_product_order where company_id = ? and status = ? "
                + "and quantity > 0 order by _id", companyId, "" + status);
    }

    /** Sets {note, quantity} of the cart row. */
    public void updateQuantity(String[] values, String id) {
        db().updateRow("tbl_product_order", new String[]{"note", "quantity"}, values, id);
    }

    /** The shops of the control company's products, as a list of groups gives them: [0] company id, [1] and [3] their
     * directory icon codes (none: 0), [2] name, [4] the text searched (the name). */
    private static final String GROUP = "select os_category_id, '0', name, '0', name from tbl_product where os_category_id > 0 ";

    /**
     * The company's top product categories: [0] id, [1] name, [2] image server file, [3] its local file, [6] the
     * company ids "id,id" of the shops in it.
     */
    public Vector<String[]> getCategoryList(String companyId) {
        // [4] and [5] are empty. Shop ids are found by matching whole product ids in the
        // category's product_ids, spaces removed.
        return vector(rows("select c._id, c.name, ifnull(c.image, ''), c.image_file, '', '', ifnull((select "
                + "group_concat(p.os_category_id) from tbl_product p where p.os_category_id > 0 and ',' || "
                + "replace(c.product_ids, ' ', '') || ',' like '%,' || p._id || ',%'), '') from tbl_product_category c "
                + "where c.company_id = ? and ifnull(c.parent_id, 0) = 0 order by c.sort_order", companyId));
    }

    /** The shops but the company and those ("id,id"). */
    public String[][] getCompanyList(String leftOutCompanyId, String leftOutIds) {
        return rows(GROUP + "and os_category_id != ? and os_category_id not in (" + core.encodeIds(leftOutIds)
                + ") order by name", leftOutCompanyId);
    }

    /** The shops of the companies ("id,id") by company id. */
    public HashMap<String, String[][]> getCompanyMap(String companyIds, int unused) {
        HashMap<String, String[][]> map = new HashMap<>();
        String[][] rows = rows(GROUP + "and os_category_id in (" + core.encodeIds(companyIds) + ") order by name");
        // One row per company; with rows sorted by name, a later name replaces an earlier one for
        // the same company.
        if (rows != null) for (String[] row : rows) map.put(row[0], new String[][]{row});
        return map;
    }

    /** The string resources' keys, each before its value, joined by "|". */
    private String keyed(int[] keys, String... values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < keys.length; i++)
            text.append(i > 0 ? "|" : "").append(context.getString(keys[i])).append(values[i] == null ? "" : values[i]);
        return text.toString();
    }

    /**
     * The UTBA banner business (the directory business linked to the company in tbl_md_company), "|"-separated and
     * keyed: [0] the title key and company id, [1] business id, [2] line no, [3] type (G: it has gallery pictures, B:
     * banners only, else none), [4] sub-category code, [5], [6] the sub-category's English, Myanmar name, [7], [8]
     * the business's; null when the company has no business.
     */
    public String getBusinessInfo(String companyId, String title) {
        String[][] found = rows("select b._id, b.line_no, ifnull(s.icon, 0), ifnull(s.name_en, ''), ifnull(s.name_mm, ''), "
                + "b.name_en, b.name_mm from tbl_md_company m join tbl_business b on b.line_no = m.md_business_id "
                + "left join tbl_subcategory s on s._id = b.subcategory_id where m.company_id = ? limit 1", companyId);
        if (found == null) return null;
        String[] b = found[0];
        String[][][] gallery = core.dataQuery.loadGalleryData(b[1], null, System.currentTimeMillis());
        // "" when there is no gallery data, "G" when its [1] part is present, else "B".
        String type = gallery == null ? "" : gallery[1] != null ? "G" : "B";
        // Each part after the first starts with its key; e.g. company "7" and business line "120"
        // give title + "7|id]...|line]120|type]G|...".
        return title + companyId + "|id]" + b[0] + "|line]" + b[1] + "|type]" + type + "|sub]" + b[2] + "|subEn]"
                + b[3] + "|subMm]" + b[4] + "|en]" + b[5] + "|mm]" + b[6];
    }

    /**
     * The offices of the company's business, itself first, then its branches: [0] line no (getBranchDetails' key),
     * [1] "", [2] "id]line no|en]name|mm]name|free]F (a free listing: no e-mail, website, Facebook or map) or P",
     * [3], [4] "" (no sponsor); null when it has none.
     */
    public String[][] getBranches(String companyId) {
        String columns = "line_no, '', 'id]' || line_no || '|en]' || name_en || '|mm]' || name_mm || '|free]' || "
                + "case when emails = '' and websites = '' and facebook = '' and lat = '' then 'F' else 'P' end, '', '' ";
        // The business row comes before its branches; ?1 is the one company id, used twice.
        return rows("select " + columns + "from tbl_business where line_no = (select md_business_id from tbl_md_company "
                + "where company_id = ?1 limit 1) union all select " + columns + "from tbl_branch where business_id = "
                + "(select b._id from tbl_md_company m join tbl_business b on b.line_no = m.md_business_id "
                + "where m.company_id = ?1 limit 1)", companyId);
    }

    /**
     * {address, phones, opening hours, links} of the business or branch of that line no, each {line no, part, keyed
     * text}; null when there is none. Phones: "label|type|number" entries; a "09" number is a mobile's.
     */
    public String[][] getBranchDetails(String lineNo) {
        String columns = "select address, phones, opening_times, hours_note_en, hours_note_mm, emails, websites, "
                + "facebook from ";
        // A line no found among both businesses and branches uses the business row.
        String[][] found = rows(columns + "tbl_business where line_no = ?1 union all " + columns
                + "tbl_branch where line_no = ?1", lineNo);
        if (found == null) return null;
        String[] r = found[0];
        StringBuilder phones = new StringBuilder(context.getString(R.string.phoneKey));
        for (String entry : r[1].split(";")) {
            if (entry.trim().isEmpty()) continue;
            // The number is the part after the last "|", so both "label|type|number" and a bare
            // number work.
            String number = entry.substring(entry.lastIndexOf('|') + 1).trim();
            // A "|" comes before each entry but the first. This rests on phoneKey's first "]"
            // being its last character; an entry is appended right after it.
            phones.append(phones.indexOf("]") < phones.length() - 1 ? "|" : "").append(context.getString(
                    number.startsWith("09") ? R.string.mobileKey : R.string.landlineKey)).append(number);
        }
        return new String[][]{
            {lineNo, "0", keyed(new int[]{R.string.addressKey, R.string.addressEngKey, R.string.addressMmKey}, "", r[0], r[0])},
            {lineNo, "1", phones.toString()},
            {lineNo, "2", keyed(new int[]{R.string.officeHrKey, R.string.officeHrDateTimeKey, R.string.officeHrRemarkEngKey,
                R.string.officeHrRemarkMmKey}, "", r[2], r[3], r[4])},
            {lineNo, "3", keyed(new int[]{R.string.linksKey, R.string.mailKey, R.string.websiteKey, R.string.facebookKey},
                "", r[5], r[6], r[7])}};
    }
}
