/*
 * Downloads company, category, tag, article, product, feature and app-setting data from a server
 * API over HTTP GET and writes it into local tables through sm3MDNew.core.repository, deleting and
 * rewriting linked tag, attachment and filter-group rows and image files as it goes. The public
 * sync methods build endpoint URLs from core's server URL plus resource strings, make sure a token
 * is held, and then call syncCompany, syncPagedCompanies or syncTable. syncTable asks for one page
 * at a time, recurses for the next page, and passes each page's JSON array to saveByTable, which
 * picks the save method for that table. State shared across calls is the token field, which every
 * request header carries, and the static sm3MDNew.core instance, whose company id, sync status and
 * sync times these methods update. Where an entry point loads the company record, it does so
 * before the content tables, so a company that core reports as disabled stops the run early.
 */
package app.evsato;

import android.content.Context;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles data retrieving & parsing from Internet & local storage
 */
public class DataSyncer {

    private final int mode;
    /**
     * Used for every resource lookup (URL suffixes, query parameter names, JSON key lists, date
     * pattern) and passed to core helpers that need an Android context.
     */
    private final Context context;

    /**
     * Held in memory for the life of this instance. It is filled by requestToken, either through
     * ensureToken or after a 401 reply in fetchUrl. executeGet puts it after the authorization
     * type in every GET request.
     */
    private String token;

    public DataSyncer(Context context) {
        mode = 1;
        this.context = context;
    }

    /**
     * Fetches the full company list, starting at page 0. Returns without any network call when
     * core reports syncing disabled for this context.
     */
    public void syncDefault() {
        if (sm3MDNew.core.isSyncDisabled(context)) return;
        String serverUrl = sm3MDNew.core.serverUrl;
        ensureToken(serverUrl);

        // Every endpoint below is this private API base plus one resource suffix.
        String privateUrl = serverUrl + context.getResources().getString(R.string.apiFolderOpen);

        // Get company
        String companiesLinkUrl = privateUrl + context.getResources().getString(R.string.urlPropertyCompany);
        // Page 0 makes syncPagedCompanies send an empty page number, and each later page is
        // requested by recursion inside it.
        syncPagedCompanies(companiesLinkUrl, 0);
    }

    /**
     * Sets core's company id first, then refreshes the company record, and then syncs categories,
     * tags and products in that order. Each table is synced incrementally from the newest local
     * update time of that company's rows.
     */
    public void syncCompanyCatalog(String company_id) {
        sm3MDNew.core.setCompanyId(company_id);
        String serverUrl = sm3MDNew.core.serverUrl;
        ensureToken(serverUrl);

        String privateUrl = serverUrl + context.getResources().getString(R.string.apiFolderOpen);

        // Get company
        String companiesLinkUrl = privateUrl + context.getResources().getString(R.string.urlPropertyCompany);
        syncCompany(companiesLinkUrl, company_id);
        // This check comes after syncCompany, so it sees whatever syncCompany has just written for
        // this company. A disabled company gets no catalog tables.
        if (sm3MDNew.core.isCompanyDisabled(company_id)) return;

        // Get categories
        long lastUpdated = sm3MDNew.core.repository.getLastUpdateTime("tbl_category", "company_id = " + company_id);
        // Only the category endpoint gets the extra "all/" path segment.
        String categoryUrl = privateUrl + context.getResources().getString(R.string.urlPropertyCategory) + "all/";
        syncTable(categoryUrl, 0, "tbl_category", true, company_id, lastUpdated, null, null);

        // Get tags
        lastUpdated = sm3MDNew.core.repository.getLastUpdateTime("tbl_tags", "company_id = " + company_id);
        String tagUrl = privateUrl + context.getResources().getString(R.string.urlPropertyTag);
        syncTable(tagUrl, 0, "tbl_tags", true, company_id, lastUpdated, null, null);

        // Get products
        lastUpdated = sm3MDNew.core.repository.getLastUpdateTime("tbl_product", "company_id = " + company_id);
        String productUrl = privateUrl + context.getResources().getString(R.string.urlPropertyProduct);
        syncTable(productUrl, 0, "tbl_product", true, company_id, lastUpdated, null, null);
    }

    /**
     * Syncs articles, tags and products without first refreshing the company record, so no
     * disabled check is made here. ensureInstance runs first because every following line reads
     * sm3MDNew.core.
     */
    public void syncCompanyContent(String company_id) {
        ensureInstance();
        String serverUrl = sm3MDNew.core.serverUrl;
        ensureToken(serverUrl);

        String privateUrl = serverUrl + context.getResources().getString(R.string.apiFolderOpen);

        // Get articles
        long lastUpdated = sm3MDNew.core.repository.getLastUpdateTime("tbl_article", "company_id = " + company_id);
        String articleUrl = privateUrl + context.getResources().getString(R.string.urlPropertyArticle);
        syncTable(articleUrl, 0, "tbl_article", true, company_id, lastUpdated, null, null);

        // Get tags
        lastUpdated = sm3MDNew.core.repository.getLastUpdateTime("tbl_tags", "company_id = " + company_id);
        String tagUrl = privateUrl + context.getResources().getString(R.string.urlPropertyTag);
        syncTable(tagUrl, 0, "tbl_tags", true, company_id, lastUpdated, null, null);

        // Get products
        lastUpdated = sm3MDNew.core.repository.getLastUpdateTime("tbl_product", "company_id = " + company_id);
        String productUrl = privateUrl + context.getResources().getString(R.string.urlPropertyProduct);
        syncTable(productUrl, 0, "tbl_product", true, company_id, lastUpdated, null, null);
    }

    /**
     * Loads the company record first and stops if core then reports the company disabled.
     * Otherwise it syncs app settings, products, features and product-category relations, each
     * from its own last local update time.
     */
    public void syncCompanyAll(String company_id) {
        ensureInstance();
        String serverUrl = sm3MDNew.core.serverUrl;

        // Login
        ensureToken(serverUrl);
        String privateUrl = serverUrl + context.getResources().getString(R.string.apiFolderOpen);

        // Get Company Info
        String companiesLinkUrl = privateUrl + context.getResources().getString(R.string.urlPropertyCompany);
        syncCompany(companiesLinkUrl, company_id);
        if (sm3MDNew.core.isCompanyDisabled(company_id)) return;

        // Get App Settings
        long lastUpdated = sm3MDNew.core.repository.getLastUpdateTime("tbl_app_setting", "company_id = " + company_id);
        String appSettingUrl = privateUrl + context.getResources().getString(R.string.urlPropertyAppSetting);
        syncTable(appSettingUrl, 0, "tbl_app_setting", true, company_id, lastUpdated, null, null);

        // Get products
        lastUpdated = sm3MDNew.core.repository.getLastUpdateTime("tbl_product", "company_id = " + company_id);
        String productUrl = privateUrl + context.getResources().getString(R.string.urlPropertyProduct);
        syncTable(productUrl, 0, "tbl_product", true, company_id, lastUpdated, null, null);

        // Get features
        lastUpdated = sm3MDNew.core.repository.getLastUpdateTime("tbl_feature", "company_id = " + company_id);
        String featureUrl = privateUrl + context.getResources().getString(R.string.urlPropertyFeature);
        syncTable(featureUrl, 0, "tbl_feature", true, company_id, lastUpdated, null, null);

        // Get product relations
        lastUpdated = sm3MDNew.core.repository.getLastUpdateTime("tbl_product_category", "company_id = " + company_id);
        String relationUrl = privateUrl + context.getResources().getString(R.string.urlPropertyProductCategory);
        // Product-category relations go last. saveProductCategoryRecord can also save products
        // embedded in each category through saveProductsOfCategory.
        syncTable(relationUrl, 0, "tbl_product_category", true, company_id, lastUpdated, null, null);
    }

    /**
     * Sets core's company id, loads the company record, and then syncs only articles and tags,
     * unless the company is disabled.
     */
    public void syncCompanyFull(String company_id) {
        sm3MDNew.core.setCompanyId(company_id);
        String serverUrl = sm3MDNew.core.serverUrl;

        // Login
        ensureToken(serverUrl);
        String privateUrl = serverUrl + context.getResources().getString(R.string.apiFolderOpen);

        // Get Company Info
        String companiesLinkUrl = privateUrl + context.getResources().getString(R.string.urlPropertyCompany);
        syncCompany(companiesLinkUrl, company_id);
        if (sm3MDNew.core.isCompanyDisabled(company_id)) return;

        // Get articles
        long lastUpdated = sm3MDNew.core.repository.getLastUpdateTime("tbl_article", "company_id = " + company_id);
        String articleUrl = privateUrl + context.getResources().getString(R.string.urlPropertyArticle);
        syncTable(articleUrl, 0, "tbl_article", true, company_id, lastUpdated, null, null);

        // Get tags
        lastUpdated = sm3MDNew.core.repository.getLastUpdateTime("tbl_tags", "company_id = " + company_id);
        String tagUrl = privateUrl + context.getResources().getString(R.string.urlPropertyTag);
        syncTable(tagUrl, 0, "tbl_tags", true, company_id, lastUpdated, null, null);
    }

    /**
     * Refreshes only the company record and makes no ensureToken call. If no token is held, the
     * request goes out with whatever the token field contains, and a 401 reply makes fetchUrl
     * request a token and retry once.
     */
    public void syncCompanyOnly(String company_id) {
        ensureInstance();
        String privateUrl = sm3MDNew.core.serverUrl + context.getResources().getString(R.string.apiFolderOpen);

        // Get Company Info
        String companiesLinkUrl = privateUrl + context.getResources().getString(R.string.urlPropertyCompany);
        syncCompany(companiesLinkUrl, company_id);
    }

    /**
     * Syncs products for a company, and fetches tags only when the company has no local tag rows
     * at all.
     */
    public void syncCompanyProducts(String company_id) {
        String serverUrl = sm3MDNew.core.serverUrl;
        ensureToken(serverUrl);

        String privateUrl = serverUrl + context.getResources().getString(R.string.apiFolderOpen);

        // Get tags if never synced
        long lastUpdated = 0;
        // Once any tag row exists for the company, later calls skip the tag request entirely, so
        // tag changes reach the device only through the other sync methods.
        if (!sm3MDNew.core.repository.rowExists("tbl_tags", "company_id = " + company_id)) {
            lastUpdated = sm3MDNew.core.repository.getLastUpdateTime("tbl_tags", "company_id = " + company_id);
            String tagUrl = privateUrl + context.getResources().getString(R.string.urlPropertyTag);
            syncTable(tagUrl, 0, "tbl_tags", true, company_id, lastUpdated, null, null);
        }

        // Get products
        lastUpdated = sm3MDNew.core.repository.getLastUpdateTime("tbl_product", "company_id = " + company_id);
        String productUrl = privateUrl + context.getResources().getString(R.string.urlPropertyProduct);
        syncTable(productUrl, 0, "tbl_product", true, company_id, lastUpdated, null, null);
    }

    /**
     * Sync Tables
     *
     * @param url   The url where to get data
     * @param page  The page no
     * @param table The table to keep synced data, ie: tbl_category | tbl_tags | tbl_article | ...
     * @param many  True to keep requesting the following pages
     */
    private void syncTable(String url, int page, String table, boolean many, String company_id, long lastUpdated, String[] addParams, String[] addValues) {
        // Runs in this order: core exists, company id set, target table created if missing. Only
        // then are the request parameters built and the network called, so the save methods can
        // assume the main table is present.
        ensureInstance();
        sm3MDNew.core.setCompanyId(company_id);
        ensureTable(table);

        // Returns parameter names from a resource array and nine values. Value slot 3 is the page
        // slot that is overwritten below.
        String[][] requestParams = buildRequestParams(table, lastUpdated, company_id);

        if (requestParams[0] == null || requestParams[1] == null) return;

        // Appends extra names and values after the base ones. For example, 9 base pairs plus 2
        // extras give arrays of 11. The originals are copied first, so their order is kept.
        if (addParams != null && addValues != null) {
            int aParamLength = requestParams[0].length;
            int aValueLength = requestParams[1].length;
            String[] params = requestParams[0];
            String[] values = requestParams[1];

            requestParams[0] = new String[aParamLength + addParams.length];
            System.arraycopy(params.clone(), 0, requestParams[0], 0, aParamLength);
            System.arraycopy(addParams, 0, requestParams[0], aParamLength, addParams.length);

            requestParams[1] = new String[aValueLength + addValues.length];
            System.arraycopy(values.clone(), 0, requestParams[1], 0, aValueLength);
            System.arraycopy(addValues, 0, requestParams[1], aValueLength, addValues.length);
        }

        // Slot 3 starts as "1", so the first call (page 0) asks for page 1. Recursive calls pass
        // nextPage, so page 3 puts "3" here.
        if (page > 0) requestParams[1][3] = String.valueOf(page);

        String resp = fetchUrl(url, requestParams[0], requestParams[1]);

        // fetchUrl returns null on any network or read failure. In that case the sync status and
        // time stay untouched.
        if (resp == null) return;

        // A bare JSON array means the server sent all rows at once. They are saved in one go and
        // the table's sync time is stamped with the current time.
        int jsonT = jsonType(resp);
        if (jsonT == 2) { // JSON Array

            saveByTable(resp.trim(), lastUpdated, table, company_id);
            // -- Save last synced time
            sm3MDNew.core.updateSyncTime(tableIndex(table), System.currentTimeMillis(), company_id);
            // --

        } else try {// JSON Object
            // Any non-array reply lands here. Plain text, including the "404" or "500" strings
            // that fetchUrl returns, fails to parse as an object and goes to the catch block
            // below.
            JSONObject jResult = new JSONObject(resp.trim());

            // Key positions are fixed by the resource array. Index 0 holds the row data, index 1
            // the current page and index 2 the total pages, and index 3 is passed on to
            // updateSyncStatus.
            String[] keys = context.getResources().getStringArray(R.array.jObjectKeys);

            String[] respVals = new String[keys.length];
            for (int i = 0, len = respVals.length; i < len; i++) {
                if (jResult.has(keys[i])) {
                    // Keys missing from the reply leave their slot null. Integer.parseInt(null)
                    // below then throws, and the catch block resets the status.
                    respVals[i] = jResult.getString(keys[i]);
                }
            }

            // Each page is saved before any paging decision, so rows from earlier pages stay
            // stored even if a later page fails.
            saveByTable(respVals[0], lastUpdated, table, company_id);

            int currentPage = Integer.parseInt(respVals[1]);
            int totalPage = Integer.parseInt(respVals[2]);
            int tableIndex = tableIndex(table);

            // On the last page the status is reset to "0","0","0" and the sync time to 0L.
            // Unfinished pages instead record the page numbers and the current time.
            if (currentPage == totalPage) {
                /* Job Done, reset checking vars */
                sm3MDNew.core.updateSyncStatus("0", "0", "0", tableIndex, false);
                sm3MDNew.core.updateSyncTime(tableIndex, 0L, company_id);
            } else {
                sm3MDNew.core.updateSyncStatus(String.valueOf(currentPage), String.valueOf(totalPage), respVals[3], tableIndex, false);
                sm3MDNew.core.updateSyncTime(tableIndex, System.currentTimeMillis(), company_id);

                int nextPage = currentPage + 1;
                // Recursion adds one call frame per page. For example, currentPage 2 of 5 requests
                // page 3, and currentPage 6 of 5 fails the check and stops. many=false saves only
                // the single page requested.
                if (many && (nextPage <= Integer.parseInt(respVals[2]))) {
                    syncTable(url, nextPage, table, many, company_id, lastUpdated, addParams, addValues);
                }
            }

        } catch (Exception e) {
            // Any parse or save failure resets this table's status to zeros and stamps the current
            // time, so the run ends without requesting further pages.
            e.printStackTrace();
            int tableIndex = tableIndex(table);
            sm3MDNew.core.updateSyncStatus("0", "0", "0", tableIndex, false);
            sm3MDNew.core.updateSyncTime(tableIndex, System.currentTimeMillis(), company_id);
        }
    }

    /**
     * Requests one company by id, passing the first two values from core.getScreenSize and an
     * empty third value. It reacts to the literal "404" and "500" strings that fetchUrl returns
     * for those status codes.
     */
    private void syncCompany(String url, String company_id) {
        ensureInstance();
        if (!sm3MDNew.core.repository.tableExists("tbl_company")) {
            sm3MDNew.core.repository.createCompanyTable();
        }

        final int[] params = sm3MDNew.core.getScreenSize(context);

        // Create company Request Parameters
        String[] requestParams = context.getResources().getStringArray(R.array.requestParamCompany);
        String[] requestValues = new String[]{
                String.valueOf(params[0]),
                String.valueOf(params[1]),
                ""
        };
        // The id is appended straight to the endpoint path. For example, a company URL ending in
        // "/" plus "12" gives ".../12".
        url = url + company_id;

        String resp = fetchUrl(url, requestParams, requestValues);
        if (resp == null) return;

        // A 404 reply changes nothing unless the company row already exists. In that case the
        // current time is recorded through updateCompanyTime.
        if (resp.equalsIgnoreCase("404")) {
            if (sm3MDNew.core.repository.rowExists("tbl_company", "_id = " + company_id)) {
                // Set deleted Time
                long deleteTime = System.currentTimeMillis();
                sm3MDNew.core.repository.updateCompanyTime("tbl_company", Integer.parseInt(company_id), deleteTime);
            }
            return;
        }
        if (resp.equalsIgnoreCase("500")) {
            return;
        }

        int jsonT = jsonType(resp);
        // Only a JSON object reply is saved, with lastSynced 0. Arrays and plain text are ignored.
        if (jsonT == 1) { // JSON Object
            saveByTable(resp, 0L, "tbl_company", company_id);
        }
    }

    /**
     * Fetches the company list page by page into the table created by createDefaultTable. The page
     * number is left empty for page 0, and the two other parameters are fixed to "1".
     */
    private void syncPagedCompanies(String url, int page) {
        ensureInstance();
        if (!sm3MDNew.core.repository.tableExists("tbl_md_company")) {
            sm3MDNew.core.repository.createDefaultTable();
        }

        String[][] requestParams = new String[][]{
                // Param Name
                new String[]{context.getResources().getString(R.string.urlParam_pageNo),
                        context.getResources().getString(R.string.urlParam_with_trashed),
                        context.getResources().getString(R.string.urlParam_bare)},
                // Param Value
                new String[]{page > 0 ? String.valueOf(page) : "", "1", "1"}
        };

        String resp = fetchUrl(url, requestParams[0], requestParams[1]);

        if (resp == null) return;

        // Only a paged JSON object is handled here. A bare array or text reply is dropped without
        // saving or stamping a sync time.
        int jsonT = jsonType(resp);
        if (jsonT == 1) { // JSON Object
            try {
                JSONObject jResult = new JSONObject(resp.trim());

                String[] keys = context.getResources().getStringArray(R.array.jObjectKeys);

                String[] respVals = new String[keys.length];
                for (int i = 0, len = respVals.length; i < len; i++) {
                    if (jResult.has(keys[i])) {
                        respVals[i] = jResult.getString(keys[i]);
                    }
                }

                // The data field holds a JSON array. Each element is written by saveMdCompany.
                saveCompanies(respVals[0]);

                int currentPage = Integer.parseInt(respVals[1]);
                int totalPage = Integer.parseInt(respVals[2]);

                if (currentPage != totalPage) {
                    int nextPage = currentPage + 1;
                    if (nextPage <= Integer.parseInt(respVals[2])) {
                        // Recursion happens before the sync time is saved below. The deepest page
                        // stamps first and the first page's frame stamps last, each with its own
                        // current time.
                        syncPagedCompanies(url, nextPage);
                    }
                }

                /* Save last synced time */
                sm3MDNew.core.saveLastSync(context, System.currentTimeMillis());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Routes one JSON payload to the save method for the table name. Names not listed, such as
     * tbl_currency, are ignored. The tags and category savers ignore company_id, and the
     * product-category saver ignores lastSynced.
     */
    public void saveByTable(String jsonArray, long lastSynced, String table, String company_id) {
        switch (table) {
            case "tbl_category":
                saveCategories(jsonArray, lastSynced);
                break;
            case "tbl_app_setting":
                saveAppSettings(jsonArray, lastSynced, company_id);
                break;
            case "tbl_feature":
                saveFeatures(jsonArray, lastSynced, company_id);
                break;
            case "tbl_article":
                saveArticles(jsonArray, lastSynced, company_id);
                break;
            case "tbl_product":
                saveProducts(jsonArray, lastSynced, company_id);
                break;
            case "tbl_tags":
                saveTags(jsonArray, lastSynced);
                break;
            case "tbl_product_category":
                saveProductCategories(jsonArray, company_id);
                break;
            case "tbl_company":
                saveCompany(jsonArray, company_id);
                break;
        }
    }

    /**
     * Create the request parameter names and values for the given table
     */
    private String[][] buildRequestParams(String table, long lastUpdated, String company_id) {
        // The first two screen-size values are sent as values 1 and 2 of every table request.
        final int[] params = sm3MDNew.core.getScreenSize(context);

        // tagName lists the related data to embed in each row, with names separated by "|".
        // Categories keep this default of attachments plus tags.
        String tagName = context.getResources().getString(R.string.jsonParam_attachments) + "|tags";

        switch (table) {
            case "tbl_category":
                break;
            case "tbl_tags":
            case "tbl_currency":
                // Tags and currencies request no related data.
                tagName = "";
                break;
            case "tbl_product":
                tagName = context.getResources().getString(R.string.jsonParam_attachments)
                        + "|tags|currency|promotion_type|product_status|filterTags|groups";
                break;
            case "tbl_feature":
                tagName = context.getResources().getString(R.string.jsonParam_attachments)
                        + "|tags|filterTags|groups|product_categories";
                break;
            case "tbl_product_category":
                tagName = "product_ids|feature_ids";
                break;
        }

        // fetchUrl indexes values by name position, so the resource name array must list names in
        // this order and must not be longer than these nine values.
        return new String[][]{
                // Param Name
                context.getResources().getStringArray(R.array.requestParam),
                // Param Value
                new String[]{
                        company_id,
                        String.valueOf(params[0]),
                        String.valueOf(params[1]),
                        "1",
                        context.getResources().getString(R.string.urlParam_orderUpdateTimeAscendingValue),
                        lastUpdated > 0 ? sm3MDNew.core.formatDate(lastUpdated, context.getResources().getString(R.string.jsonDateTimeFormatFromServer), true) : context.getResources().getString(R.string.urlParam_defaultDateValue),
                        tagName,
                        lastUpdated > 0 ? "1" : "0",
                        "1"
                }
        };
    }

    /**
     * Upserts one currency object embedded in a product. Non-object input, such as an empty field,
     * returns after making sure the table exists.
     */
    private void saveCurrencies(String jsonObject) {
        ensureInstance();
        if (!sm3MDNew.core.repository.tableExists("tbl_currency")) {
            sm3MDNew.core.repository.createCurrencyTable();
        }

        if (jsonType(jsonObject) != 1) return;

        try {
            JSONObject jResult = new JSONObject(jsonObject);

            String standardDatePattern = context.getResources().getString(R.string.jsonDateTimeFormatFromServer);

            String[] values = parseJsonFields(jResult, context.getResources().getStringArray(R.array.currencyJsonResultHeader));
            boolean rowExists = sm3MDNew.core.repository.rowExists("tbl_currency", "_id = " + values[0]);

            // A non-empty field 6 marks the currency as deleted. The local row is removed if
            // present and nothing is written.
            if (!values[6].isEmpty()) {
                if (rowExists) {
                    sm3MDNew.core.repository.deleteById("tbl_currency", Integer.parseInt(values[0]));
                }
                return;
            }

            if (rowExists) {
                // An update rewrites fields 2 and 3 and the time in field 5 but keeps the time
                // inserted from field 4.
                sm3MDNew.core.repository.updateCurrency(new String[]{
                        values[2],
                        values[3],
                        String.valueOf(sm3MDNew.core.parseTimestamp(values[5], standardDatePattern, true))
                }, values[0]);
            } else {
                sm3MDNew.core.repository.insertCurrency(new String[]{
                        values[0],
                        values[1],
                        values[2],
                        values[3],
                        String.valueOf(sm3MDNew.core.parseTimestamp(values[4], standardDatePattern, true)),
                        String.valueOf(sm3MDNew.core.parseTimestamp(values[5], standardDatePattern, true))
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts each category of a JSON array. Deleted categories are removed together with their
     * tag links, and the tag links of kept categories are rebuilt.
     */
    private void saveCategories(String jsonArray, long lastSynced) {
        ensureInstance();
        int jsonT = jsonType(jsonArray);
        if (jsonT != 2) return;

        try {
            JSONArray jArray = new JSONArray(jsonArray.trim());
            int aLen = jArray.length();

            JSONObject jItem;
            String standardDatePattern = context.getResources().getString(R.string.jsonDateTimeFormatFromServer);

            String[] headerLabels = context.getResources().getStringArray(R.array.categoryJsonResultHeader);

            for (int i = 0; i < aLen; i++) {
                jItem = jArray.getJSONObject(i);

                if (jItem == null) continue;

                String[] values = parseJsonFields(jItem, headerLabels);
                // A non-empty field 6 marks deletion. The category row and its tbl_category_tag
                // rows are deleted, and the category's tags are not processed.
                if (values[6].length() > 0) {
                    boolean rowExists = sm3MDNew.core.repository.rowExists("tbl_category", String.format("%s = %s", "_id", values[0]));
                    if (rowExists) {
                        sm3MDNew.core.repository.deleteById("tbl_category", Integer.parseInt(values[0]));
                        if (sm3MDNew.core.repository.tableExists("tbl_category_tag")) {
                            sm3MDNew.core.repository.deleteRows("tbl_category_tag", String.format("%s = %s", "category_id", values[0]));
                        }
                    }

                    continue;
                }

                boolean rowExists = false;
                // A full download (lastSynced 0) skips the lookup and always inserts. Only an
                // incremental sync checks for an existing row to update.
                if (lastSynced > 0) {
                    rowExists = sm3MDNew.core.repository.rowExists("tbl_category", String.format("%s = %s", "_id", values[0]));
                }

                if (rowExists) {
                    sm3MDNew.core.repository.updateCategory(new String[]{
                            values[1],
                            values[2],
                            values[3],
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[4], standardDatePattern, true)),
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[5], standardDatePattern, true))
                    }, Integer.parseInt(values[0]));
                } else {
                    sm3MDNew.core.repository.insertCategory(new String[]{
                            values[0],
                            values[1],
                            values[2],
                            values[3],
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[4], standardDatePattern, true)),
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[5], standardDatePattern, true))
                    });
                }

                // The last header field holds the category's tag array, so the resource key list
                // must end with it.
                saveCategoryTags(values[0], values[values.length - 1]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces a category's tag links with the ids in the array. Non-array input returns before
     * the delete, so existing links stay.
     */
    private void saveCategoryTags(String category_id, String jsonArray) {
        ensureInstance();
        if (!sm3MDNew.core.repository.tableExists("tbl_category_tag")) {
            sm3MDNew.core.repository.createCategoryTagTable();
        }

        int jsonT = jsonType(jsonArray);
        if (jsonT != 2) return;

        if (sm3MDNew.core.repository.rowExists("tbl_category_tag", String.format("%s = %s", "category_id", category_id))) {
            sm3MDNew.core.repository.deleteRows("tbl_category_tag", String.format("%s = %s", "category_id", category_id));
        }

        try {
            JSONArray jArray = new JSONArray(jsonArray.trim());
            int aLen = jArray.length();

            JSONObject jItem;

            String[] headerLabels = new String[]{
                    context.getResources().getString(R.string.jsonParam_id)
            };

            for (int i = 0; i < aLen; i++) {
                jItem = jArray.getJSONObject(i);

                if (jItem == null) continue;

                String[] values = parseJsonFields(jItem, headerLabels);

                // One link row per tag element. Only the id field is read, so tag names are not
                // stored here.
                sm3MDNew.core.repository.insertCategoryTag(new String[]{
                        category_id,
                        values[0]
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts each tag of a JSON array. A non-empty field 5 marks deletion and removes the local
     * row. Incremental syncs update existing rows and full downloads only insert.
     */
    private void saveTags(String jsonArray, long lastSynced) {
        ensureInstance();
        int jsonT = jsonType(jsonArray);
        if (jsonT != 2) return;

        try {
            JSONArray jArray = new JSONArray(jsonArray.trim());
            int aLen = jArray.length();

            JSONObject jItem;
            String standardDatePattern = context.getResources().getString(R.string.jsonDateTimeFormatFromServer);

            String[] headerLabels = context.getResources().getStringArray(R.array.tagJsonResultHeader);

            for (int i = 0; i < aLen; i++) {
                jItem = jArray.getJSONObject(i);

                if (jItem == null) continue;

                String[] values = parseJsonFields(jItem, headerLabels);
                if (values[5].length() > 0) {
                    boolean rowExists = sm3MDNew.core.repository.rowExists("tbl_tags", String.format("%s = %s", "_id", values[0]));
                    if (rowExists) {
                        sm3MDNew.core.repository.deleteById("tbl_tags", Integer.parseInt(values[0]));
                    }

                    continue;
                }

                boolean rowExists = false;
                if (lastSynced > 0) {
                    rowExists = sm3MDNew.core.repository.rowExists("tbl_tags", String.format("%s = %s", "_id", values[0]));
                }

                if (rowExists) {
                    sm3MDNew.core.repository.updateTag(new String[]{
                            values[1],
                            values[2],
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[3], standardDatePattern, true)),
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[4], standardDatePattern, true))
                    }, Integer.parseInt(values[0]));
                } else {
                    sm3MDNew.core.repository.insertTag(new String[]{
                            values[0],
                            values[1],
                            values[2],
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[3], standardDatePattern, true)),
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[4], standardDatePattern, true))
                    });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves articles. Each item's attachment rows and files are removed first, then the article is
     * inserted, updated or deleted, and then attachments and tags are stored again.
     */
    private void saveArticles(String jsonArray, long lastSynced, String company_id) {
        ensureInstance();
        int jsonT = jsonType(jsonArray);
        if (jsonT != 2) return;

        try {
            JSONArray jArray = new JSONArray(jsonArray.trim());
            int aLen = jArray.length();

            JSONObject jItem;
            String[] headerLabels = context.getResources().getStringArray(R.array.articleJsonResultHeader);
            String brandFolder = sm3MDNew.core.getImagePath("tbl_article", company_id);
            String standardDatePattern = context.getResources().getString(R.string.jsonDateTimeFormatFromServer);
            long minValidTime = sm3MDNew.core.minValidTimestamp();

            for (int i = 0; i < aLen; i++) {
                jItem = jArray.getJSONObject(i);

                if (jItem == null) continue;

                String[] values = parseJsonFields(jItem, headerLabels);

                // An empty sort order becomes "-10". For example, "" or "  " is stored as -10,
                // while "3" is kept.
                values[4] = values[4].trim().length() < 1 ? "-10" : values[4]; // Sort order
                // Field 14 is split on commas into start and end parts. Text without a comma gives
                // itself as the start and "" as the end.
                String[] hotParts = splitCsv(values[14]);
                long deletedTime = sm3MDNew.core.parseTimestamp(values[11], standardDatePattern, true);

                String[] dbValues = null;
                if (lastSynced > 0) {
                    // Existing rows are looked up only on incremental syncs. A full download
                    // treats every article as new.
                    dbValues = sm3MDNew.core.repository.findRow("tbl_article", Integer.parseInt(values[0]));
                }
                // Attachment files and rows are deleted for every item, including skipped ones,
                // before saveArticleAttachments inserts the current set.
                removeArticleFiles(values[0], company_id);

                // Still not deleted, just insert or update
                if (dbValues == null) { // Insert
                    // An article is not inserted when it is closed (field 5 is 1), when it has a
                    // deletion time earlier than core.minValidTimestamp(), or when field 15 is
                    // non-empty. An empty field 5 makes parseInt throw, and the outer catch then
                    // stops the rest of the page.
                    if (Integer.parseInt(values[5]) == 1 || (deletedTime > 0 && deletedTime < minValidTime) || values[15].length() > 0) continue;

                    sm3MDNew.core.repository.insertArticle(new String[]{
                            values[0], // id
                            values[1], // name
                            values[2], // description
                            values[3], // detail
                            values[4], // sort order
                            values[5], // is_close
                            "0", // is_update_attach
                            values[6], // thumbnail
                            values[7], // banner
                            sm3MDNew.core.buildFileName(values[6], 11, values[0]), // thumbnail_ext
                            sm3MDNew.core.buildFileName(values[7], 15, values[0]), // banner_ext
                            values[8], // sort order home
                            hotParts[0], // start time
                            hotParts[1], // end time
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[9], standardDatePattern, true)),
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[10], standardDatePattern, true)),
                            String.valueOf(deletedTime),
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[12], standardDatePattern, true)),
                            values[13]
                    });
                } else { // Update or Delete
                    // The previous thumbnail and banner files from the stored row are deleted
                    // before the row is updated or removed, so stale images do not stay on disk.
                    sm3MDNew.core.deleteFile(brandFolder + dbValues[1]);
                    sm3MDNew.core.deleteFile(brandFolder + dbValues[2]);

                    // The same three rules as for insert decide deletion. A deletion time later
                    // than core.minValidTimestamp() does not by itself remove the row.
                    if (Integer.parseInt(values[5]) == 1 || (deletedTime > 0 && deletedTime < minValidTime) || values[15].length() > 0) {
                        sm3MDNew.core.repository.deleteById("tbl_article", Integer.parseInt(values[0]));
                        continue;
                    } else {
                        sm3MDNew.core.repository.updateArticle(new String[]{
                                values[1], // name
                                values[2], // description
                                values[3], // detail
                                values[4], // sort order
                                values[5], // is_close
                                values[6], // thumbnail
                                values[7], // banner
                                sm3MDNew.core.buildFileName(values[6], 11, values[0]), // thumbnail_ext
                                sm3MDNew.core.buildFileName(values[7], 15, values[0]), // banner_ext
                                values[8], // sort order home
                                hotParts[0], // start time
                                hotParts[1], // end time
                                String.valueOf(sm3MDNew.core.parseTimestamp(values[9], standardDatePattern, true)),
                                String.valueOf(sm3MDNew.core.parseTimestamp(values[10], standardDatePattern, true)),
                                String.valueOf(deletedTime),
                                String.valueOf(sm3MDNew.core.parseTimestamp(values[12], standardDatePattern, true)),
                                values[13]
                        }, Integer.parseInt(values[0]));
                    }
                }

                // The second-to-last and last header fields hold attachments and tags. Skipped and
                // deleted articles reach continue earlier and never get here.
                saveArticleAttachments(values[values.length - 2]);
                saveArticleTags(values[0], values[values.length - 1]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts every attachment row of the array. The path and basename_ext values are built from
     * id, name and owner id joined by "_", for example id 7, name a and article 3 give "7_a_3".
     */
    private void saveArticleAttachments(String jsonArray) {
        if (!sm3MDNew.core.repository.tableExists("tbl_article_attach")) {
            sm3MDNew.core.repository.createArticleAttachTable();
        }
        String[][] values = parseJsonRows(jsonArray, context.getResources().getStringArray(R.array.articleAttachJsonResultHeader));
        // parseJsonRows returns null when the text is not a JSON array. For an empty attachment
        // field, nothing is inserted.
        if (values == null) return;
        String standardDatePattern = context.getResources().getString(R.string.jsonDateTimeFormatFromServer);

        for (String[] row : values) {
            sm3MDNew.core.repository.insertArticleAttachment(new String[]{
                    row[0], // id
                    row[1], // name
                    row[2], // description
                    row[3], // type
                    sm3MDNew.core.buildFileName(row[3], 14, (row[0] + "_" + row[1] + "_" + row[5])), // path
                    row[4], // basename
                    sm3MDNew.core.buildFileName(row[4], 12, (row[0] + "_" + row[1] + "_" + row[5])), // basename_ext
                    row[8], // sort order
                    row[5], // article_id
                    String.valueOf(sm3MDNew.core.parseTimestamp(row[6], standardDatePattern, true)), // added_on
                    String.valueOf(sm3MDNew.core.parseTimestamp(row[7], standardDatePattern, true)), // updated_on
            });
        }
    }

    /**
     * Replaces an article's tag links, splitting them into filter tags and normal tags. Both link
     * tables are created if missing, even when the input is not an array.
     */
    private void saveArticleTags(String article_id, String jsonArray) {
        ensureInstance();
        if (!sm3MDNew.core.repository.tableExists("tbl_article_tag")) {
            sm3MDNew.core.repository.createTable("tbl_article_tag");
        }
        if (!sm3MDNew.core.repository.tableExists("tbl_article_filter_tag")) {
            sm3MDNew.core.repository.createTable("tbl_article_filter_tag");
        }

        int jsonT = jsonType(jsonArray);
        if (jsonT != 2) return;

        if (sm3MDNew.core.repository.rowExists("tbl_article_tag", String.format("%s = %s", "article_id", article_id))) {
            sm3MDNew.core.repository.deleteRows("tbl_article_tag", String.format("%s = %s", "article_id", article_id));
        }
        if (sm3MDNew.core.repository.rowExists("tbl_article_filter_tag", String.format("%s = %s", "article_id", article_id))) {
            sm3MDNew.core.repository.deleteRows("tbl_article_filter_tag", String.format("%s = %s", "article_id", article_id));
        }

        try {
            JSONArray jArray = new JSONArray(jsonArray.trim());
            int aLen = jArray.length();

            JSONObject jItem;

            String[] headerLabels = new String[]{
                    context.getResources().getString(R.string.jsonParam_id),
                    context.getResources().getString(R.string.jsonParam_name)
            };

            for (int i = 0; i < aLen; i++) {
                jItem = jArray.getJSONObject(i);

                if (jItem == null) continue;

                String[] values = parseJsonFields(jItem, headerLabels);

                // If Tag is [*** FILTER ***] -> save to filter tags else save to normal tags
                if (values[1].startsWith("[") && values[1].endsWith("]")) {
                    sm3MDNew.core.repository.insertTagLink(new String[]{
                            article_id,
                            values[0]
                    }, "tbl_article_filter_tag");
                } else {
                    sm3MDNew.core.repository.insertTagLink(new String[]{
                            article_id,
                            values[0]
                    }, "tbl_article_tag");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves one company object. It writes the company list rows first, then the settings and about
     * sub-objects, and then inserts the company row, or updates it only when the server's update
     * time differs.
     */
    private void saveCompany(String jsonObject, String company_id) {
        ensureInstance();
        try {
            JSONObject jResult = new JSONObject(jsonObject.trim());
            String[] headerLabels = context.getResources().getStringArray(R.array.companyJsonResultHeader);
            String standardDatePattern = context.getResources().getString(R.string.jsonDateTimeFormatFromServer);
            String[] values = parseJsonFields(jResult, headerLabels);
            String brandFolder = sm3MDNew.core.getImagePath("tbl_company", company_id);

            // The same JSON object is read a second time with the company list key set, so the
            // company list rows for this id are refreshed even when the company row itself is
            // unchanged.
            saveMdCompany(parseJsonFields(jResult, context.getResources().getStringArray(R.array.mdCompanyHeader)), standardDatePattern);

            if (values == null) return;

            // Company settings object
            String[] settingValues = new String[]{"", ""};
            // The second-to-last header field is the settings object. Its last two fields become
            // the two image names stored in the company row, and the whole object goes to
            // core.saveCompanySettings.
            String settingJson = values[values.length - 2];
            if (jsonType(settingJson) == 1) {
                JSONObject jSetting = new JSONObject(settingJson);
                String[] settings = parseJsonFields(jSetting, context.getResources().getStringArray(R.array.companySettingJsonResultHeader));
                if (settings != null) {
                    settingValues = new String[]{settings[settings.length - 2], settings[settings.length - 1]};
                }
                sm3MDNew.core.saveCompanySettings(jSetting, values[0]);
            }

            // Company about object
            String aboutJson = values[values.length - 1];
            String[] aboutValues;
            if (jsonType(aboutJson) == 1) {
                aboutValues = parseJsonFields(new JSONObject(aboutJson), context.getResources().getStringArray(R.array.companyAboutJsonResultHeader));
            } else {
                aboutValues = new String[]{"", ""};
            }

            String[] dbValues = sm3MDNew.core.repository.findRow("tbl_company", Integer.parseInt(values[0]));
            long updatedTime = sm3MDNew.core.parseTimestamp(values[4], standardDatePattern, true);
            long validTime = sm3MDNew.core.parseTimestamp(values[3], standardDatePattern, true);
            // When the field 3 time is before core.minValidTimestamp(), a toast is posted to the
            // main looper, so it shows on the main thread whatever thread runs the sync. The
            // company is still saved.
            if (validTime < sm3MDNew.core.minValidTimestamp()) {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> sm3MDNew.core.viewBuilder.showToast(context, context.getResources().getString(R.string.vPswd), 0, false, R.drawable.transparent_rounded_rectangle, null, -1));
            }

            if (dbValues != null) {
                // Unchanged since last sync
                if (updatedTime == Long.parseLong(dbValues[3])) return;

                if (dbValues[1].trim().length() > 0) {
                    // Old image files are deleted only when the stored name is non-blank, so the
                    // bare folder path is never passed to deleteFile.
                    sm3MDNew.core.deleteFile(brandFolder + dbValues[1]);
                }
                if (dbValues[2].trim().length() > 0) {
                    sm3MDNew.core.deleteFile(brandFolder + dbValues[2]);
                }

                sm3MDNew.core.repository.updateCompany(new String[]{
                        values[1],
                        values[6],
                        aboutValues[0],
                        aboutValues[1],
                        settingValues[0],
                        settingValues[1],
                        sm3MDNew.core.buildFileName(settingValues[0], 11, values[0]),
                        sm3MDNew.core.buildFileName(settingValues[1], 15, values[0]),
                        String.valueOf(validTime),
                        String.valueOf(updatedTime)
                }, Integer.parseInt(values[0]));
            } else {
                // Only an insert stores the field 2 time. Updates keep whatever time was inserted
                // first.
                sm3MDNew.core.repository.insertCompany(new String[]{
                        values[0],
                        values[1],
                        values[6],
                        aboutValues[0],
                        aboutValues[1],
                        settingValues[0],
                        settingValues[1],
                        sm3MDNew.core.buildFileName(settingValues[0], 11, values[0]),
                        sm3MDNew.core.buildFileName(settingValues[1], 15, values[0]),
                        String.valueOf(sm3MDNew.core.parseTimestamp(values[2], standardDatePattern, true)),
                        String.valueOf(validTime),
                        String.valueOf(updatedTime)
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes company list rows for every object in the array through saveMdCompany. Non-array text
     * is ignored.
     */
    private void saveCompanies(String jsonArray) {
        ensureInstance();
        if (jsonType(jsonArray) != 2) return;

        try {
            JSONArray jArray = new JSONArray(jsonArray.trim());
            int aLen = jArray.length();

            JSONObject jItem;
            String standardDatePattern = context.getResources().getString(R.string.jsonDateTimeFormatFromServer);
            String[] headerLabels = context.getResources().getStringArray(R.array.mdCompanyHeader);

            for (int i = 0; i < aLen; i++) {
                jItem = jArray.getJSONObject(i);

                if (jItem == null) continue;

                saveMdCompany(parseJsonFields(jItem, headerLabels), standardDatePattern);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the company list rows for one company id. Old rows are deleted first, then one row
     * is inserted per comma-separated part of field 1.
     */
    private void saveMdCompany(String[] values, String standardDatePattern) {
        ensureInstance();
        if (values == null) return;

        try {
            sm3MDNew.core.repository.deleteMdCompanies(values[0]);

            // After the delete, an empty normalized field 1 leaves the company with no list rows.
            if ((values[1] = sm3MDNew.core.normalizeText(values[1], false)).isEmpty()) return;

            String[] parts = sm3MDNew.core.split(values[1], ",");
            if (parts == null) return;

            long deletedTime = sm3MDNew.core.parseTimestamp(values[4], standardDatePattern, true);
            // A deletion time earlier than core.minValidTimestamp() is written to tbl_company
            // through updateCompanyTime, and no list rows are inserted.
            if (deletedTime > 0L && deletedTime < sm3MDNew.core.minValidTimestamp()) {
                sm3MDNew.core.repository.updateCompanyTime("tbl_company", Integer.parseInt(values[0]), deletedTime);
                return;
            }

            for (String part : parts) {
                // Empty parts are skipped. For example, "a,,b" gives rows for a and b only, each
                // with the same fields 2 and 3 and times.
                if (part.isEmpty()) continue;

                sm3MDNew.core.repository.insertMdCompany(new String[]{
                        values[0],
                        part,
                        values[2],
                        values[3],
                        String.valueOf(sm3MDNew.core.parseTimestamp(values[5], standardDatePattern, true)),
                        String.valueOf(deletedTime)
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves products embedded in a product-category reply through saveProductRecord. For products
     * that are closed or marked deleted, it also removes their tag links and both filter-group
     * link types.
     */
    private void saveProductsOfCategory(String jsonArray, String standardDatePattern, String company_id) {
        String[] headerLabels = context.getResources().getStringArray(R.array.pdCategoryProductJsonHeader);
        String brandFolder = sm3MDNew.core.getImagePath("tbl_product", company_id);
        String osControlId = context.getString(R.string.dirOSControlCompanyID);

        try {
            // Only the company whose id equals the resource's control id parses the brand category
            // id in saveProductRecord. Every other company stores 0.
            boolean isPrivateCompany = osControlId.equals(company_id);
            JSONArray jArray = new JSONArray(jsonArray.trim());

            int aLen = jArray.length();
            // An empty array returns before any lookup.
            if (aLen < 1) return;

            JSONObject jItem;
            for (int i = 0; i < aLen; i++) {
                jItem = jArray.getJSONObject(i);

                if (jItem == null) continue;

                String[] values = parseJsonFields(jItem, headerLabels);

                String[] dbValues = sm3MDNew.core.repository.findRow("tbl_product", Integer.parseInt(values[0]));

                saveProductRecord(values, dbValues, standardDatePattern, brandFolder, company_id, isPrivateCompany);

                // Delete tags, group filters on update | delete
                if (Integer.parseInt(values[4]) == 1 || !values[14].isEmpty()) {
                    sm3MDNew.core.repository.deleteRows("tbl_product_tag", String.format("%s = %s", "product_id", values[0]));
                    sm3MDNew.core.repository.deleteRows("tbl_product_filter_tag", String.format("%s = %s", "product_id", values[0]));
                    sm3MDNew.core.repository.clearProductFilterGroups(values[0], 1);
                    sm3MDNew.core.repository.clearProductFilterGroups(values[0], 2);
                }
            }

        } catch (Exception e) {
            System.out.println("PdCategory - " + e.getMessage());
        }
    }

    /**
     * Saves each product, then its attachments, tags, currency, promotion type, status, and filter
     * groups of types 1 and 2, all taken from fixed header positions.
     */
    private void saveProducts(String jsonArray, long lastSynced, String company_id) {
        ensureInstance();
        int jsonT = jsonType(jsonArray);
        if (jsonT != 2) return;

        try {
            JSONArray jArray = new JSONArray(jsonArray.trim());
            int aLen = jArray.length();

            JSONObject jItem;
            String[] headerLabels = context.getResources().getStringArray(R.array.productJsonResultHeader);
            String brandFolder = sm3MDNew.core.getImagePath("tbl_product", company_id);
            String standardDatePattern = context.getResources().getString(R.string.jsonDateTimeFormatFromServer);

            final boolean isPrivateCompany = context.getString(R.string.dirOSControlCompanyID).equals(company_id);

            for (int i = 0; i < aLen; i++) {
                jItem = jArray.getJSONObject(i);

                if (jItem == null) continue;

                String[] values = parseJsonFields(jItem, headerLabels);
                // Unlike articles and features, the existing row is looked up on every sync,
                // including full downloads.
                String[] dbValues = sm3MDNew.core.repository.findRow("tbl_product", Integer.parseInt(values[0]));

                saveProductRecord(values, dbValues, standardDatePattern, brandFolder, company_id, isPrivateCompany);

                saveProductAttachments(values[values.length - 2]);
                saveProductTags(values[0], values[values.length - 1]);
                // Fields 24 to 26 are single JSON objects, and fields 27 and 28 are arrays of
                // filter groups stored as group types 1 and 2. A change in header order moves
                // them.
                saveCurrencies(values[24]);
                savePromoTypes(values[25]);
                saveProductStatus(values[26]);
                saveProductFilterGroups(values[0], values[27], 1, lastSynced);
                saveProductFilterGroups(values[0], values[28], 2, lastSynced);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same attachment layout as articles, with field 5 stored as the product id.
     */
    private void saveProductAttachments(String jsonArray) {
        if (!sm3MDNew.core.repository.tableExists("tbl_product_attach")) {
            sm3MDNew.core.repository.createProductAttachTable();
        }
        String[][] values = parseJsonRows(jsonArray, context.getResources().getStringArray(R.array.productAttachJsonResultHeader));
        if (values == null) return;
        String standardDatePattern = context.getResources().getString(R.string.jsonDateTimeFormatFromServer);

        for (String[] row : values) {
            sm3MDNew.core.repository.insertProductAttachment(new String[]{
                    row[0], // id
                    row[1], // name
                    row[2], // description
                    row[3], // type
                    sm3MDNew.core.buildFileName(row[3], 14, (row[0] + "_" + row[1] + "_" + row[5])), // path
                    row[4], // basename
                    sm3MDNew.core.buildFileName(row[4], 12, (row[0] + "_" + row[1] + "_" + row[5])), // basename_ext
                    row[8], // sort order
                    row[5], // product_id
                    String.valueOf(sm3MDNew.core.parseTimestamp(row[6], standardDatePattern, true)), // added_on
                    String.valueOf(sm3MDNew.core.parseTimestamp(row[7], standardDatePattern, true)), // updated_on
            });
        }
    }

    /**
     * @param brandCategory Format: 'category_id - category_name'
     * @param after         Separator that follows the id
     * @return category_id
     */
    private int parseIntBefore(String brandCategory, String after) {
        int category_id = 0;

        if (brandCategory != null && !brandCategory.equalsIgnoreCase("null") && !brandCategory.isEmpty()) {
            int separatorIndex = brandCategory.indexOf(after);
            if (separatorIndex >= 0) {
                String catId = brandCategory.substring(0, separatorIndex).trim();
                if (!catId.isEmpty()) {
                    try {
                        category_id = Integer.parseInt(catId);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    category_id = Integer.parseInt(brandCategory.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        return category_id;
    }

    /**
     * Saves each product-category object in the array. Text that is not an array fails to parse
     * and is caught, so nothing is saved.
     */
    private void saveProductCategories(String jsonArray, String company_id) {
        ensureInstance();
        try {
            JSONArray jArray = new JSONArray(jsonArray.trim());
            int aLen = jArray.length();

            JSONObject jItem;
            String[] headerLabels = context.getResources().getStringArray(R.array.productCategoryJsonResultHeader);
            String brandFolder = sm3MDNew.core.getImagePath("tbl_product_category", company_id);
            String standardDatePattern = context.getResources().getString(R.string.jsonDateTimeFormatFromServer);

            for (int i = 0; i < aLen; i++) {
                jItem = jArray.getJSONObject(i);
                if (jItem == null) continue;

                String[] values = parseJsonFields(jItem, headerLabels);

                String[] dbValues = sm3MDNew.core.repository.findRow("tbl_product_category", Integer.parseInt(values[0]));

                saveProductCategoryRecord(values, dbValues, standardDatePattern, brandFolder, company_id);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveProductCategoryRecord(String[] values, String[] dbValues, String standardDatePattern, String brandFolder, String company_id) {
        // An empty parent id becomes "0" (root), and an empty is_searchable becomes "1". Both
        // defaults are written back into the caller's array.
        if (values[2].isEmpty()) values[2] = "0"; // if no parent category, set to root '0'
        if (values[12].isEmpty()) values[12] = "1"; // is_searchable default is 1

        String products = "";
        // Embedded products in field 14 are saved before the category row itself, so they are
        // stored even when the category is later skipped or deleted.
        if (jsonType(values[14]) == 2) {
            saveProductsOfCategory(values[14], standardDatePattern, company_id);
        }

        if (jsonType(values[13]) == 2 && values[13].startsWith("[") && values[13].endsWith("]")) {
            // The product id list is kept as the text inside the brackets. For example, "[1, 2,
            // 3]" is stored as "1, 2, 3".
            products = values[13].substring(values[13].indexOf("[") + 1, values[13].indexOf("]"));
            products = products.trim();
        }

        // Still not deleted, just insert or update
        if (dbValues == null) {
            // A non-empty field 6 marks deletion. A category not yet stored is simply not
            // inserted.
            if (values[6].length() > 0) return;

            sm3MDNew.core.repository.insertProductCategory(new String[]{
                    values[0], // id
                    values[1], // name
                    values[2], // parent_id
                    products, // products
                    values[3], // description: summernote content
                    values[7], // brand_category
                    values[8], // brand_category_ext
                    sm3MDNew.core.buildFileName(values[7], 11, values[0]), // brand_category_path
                    sm3MDNew.core.buildFileName(values[8], 15, values[0]), // brand_category_banner
                    String.valueOf(sm3MDNew.core.parseTimestamp(values[4], standardDatePattern, true)),
                    String.valueOf(sm3MDNew.core.parseTimestamp(values[5], standardDatePattern, true)),
                    String.valueOf(sm3MDNew.core.parseTimestamp(values[10], standardDatePattern, true)),
                    String.valueOf(sm3MDNew.core.parseTimestamp(values[11], standardDatePattern, true)),
                    values[9], // sort order
                    values[12] // is_searchable
            });
        } else {
            if (values[6].length() > 0) {
                sm3MDNew.core.repository.deleteById("tbl_product_category", Integer.parseInt(values[0]));
                return;
            }

            // The stored image files are deleted before the update, because new names are built
            // from the incoming fields.
            sm3MDNew.core.deleteFile(brandFolder + dbValues[1]);
            sm3MDNew.core.deleteFile(brandFolder + dbValues[2]);

            sm3MDNew.core.repository.updateProductCategory(new String[]{
                    values[1], // name
                    values[2], // parent_id
                    products, // products
                    values[3], // description: summernote content
                    values[7], // brand_category
                    values[8], // brand_category_ext
                    sm3MDNew.core.buildFileName(values[7], 11, values[0]), // brand_category_path
                    sm3MDNew.core.buildFileName(values[8], 15, values[0]), // brand_category_banner
                    String.valueOf(sm3MDNew.core.parseTimestamp(values[5], standardDatePattern, true)),
                    String.valueOf(sm3MDNew.core.parseTimestamp(values[10], standardDatePattern, true)),
                    String.valueOf(sm3MDNew.core.parseTimestamp(values[11], standardDatePattern, true)),
                    values[9], // sort order
                    values[12]
            }, values[0]);
        }
    }

    /**
     * Saves features using the same skip and delete rules as articles. It then stores attachments
     * and four kinds of filter groups taken from fixed header positions.
     */
    private void saveFeatures(String jsonArray, long lastSynced, String company_id) {
        ensureInstance();
        int jsonT = jsonType(jsonArray);
        if (jsonT != 2) return;

        try {
            JSONArray jArray = new JSONArray(jsonArray.trim());
            int aLen = jArray.length();

            JSONObject jItem;

            String[] headerLabels = context.getResources().getStringArray(R.array.featureJsonResultHeader);
            String brandFolder = sm3MDNew.core.getImagePath("tbl_feature", company_id);
            String standardDatePattern = context.getResources().getString(R.string.jsonDateTimeFormatFromServer);

            long minValidTime = sm3MDNew.core.minValidTimestamp();

            for (int i = 0; i < aLen; i++) {
                jItem = jArray.getJSONObject(i);
                if (jItem == null) continue;

                String[] values = parseJsonFields(jItem, headerLabels);

                // An empty sort order becomes "-10", as for articles and app settings.
                values[4] = values[4].trim().length() < 1 ? "-10" : values[4]; // Sort order
                String[] hotParts = splitCsv(values[14]);
                long deletedTime = sm3MDNew.core.parseTimestamp(values[11], standardDatePattern, true);

                String[] dbValues = null;
                if (lastSynced > 0) {
                    dbValues = sm3MDNew.core.repository.findRow("tbl_feature", Integer.parseInt(values[0]));
                }
                // Attachment files live in a per-feature subfolder, and they and their rows are
                // removed before new attachments are inserted.
                removeFeatureFiles(values[0], company_id);

                // Still not deleted, just insert or update
                if (dbValues == null) {
                    // Field 1 is not stored. The row takes its name from field 2, and fields 16
                    // and 17 hold product id lists.
                    if (Integer.parseInt(values[5]) == 1 || (deletedTime > 0 && deletedTime < minValidTime) || values[15].length() > 0) continue;

                    sm3MDNew.core.repository.insertFeature(new String[]{
                            values[0], // id
                            values[2], // name
                            values[3], // description
                            values[4], // sort order
                            values[5], // is_close
                            values[6], // thumbnail
                            values[7], // banner
                            sm3MDNew.core.buildFileName(values[6], 11, values[0]), // thumbnail_ext
                            sm3MDNew.core.buildFileName(values[7], 15, values[0]), // banner_ext
                            values[8], // sort order home
                            hotParts[0], // start time
                            hotParts[1], // end time
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[9], standardDatePattern, true)),
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[10], standardDatePattern, true)),
                            String.valueOf(deletedTime),
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[12], standardDatePattern, true)),
                            values[13],
                            values[16],
                            values[17] // filter_product_ids
                    });
                } else {
                    sm3MDNew.core.deleteFile(brandFolder + dbValues[1]);
                    sm3MDNew.core.deleteFile(brandFolder + dbValues[2]);

                    if (Integer.parseInt(values[5]) == 1 || (deletedTime > 0 && deletedTime < minValidTime) || values[15].length() > 0) {
                        sm3MDNew.core.repository.deleteById("tbl_feature", Integer.parseInt(values[0]));
                        continue;
                    } else {
                        // An update leaves the field 9 time as first inserted and rewrites the
                        // rest.
                        sm3MDNew.core.repository.updateFeature(new String[]{
                                values[2], // name
                                values[3], // description
                                values[4], // sort order
                                values[5], // is_close
                                values[6], // thumbnail
                                values[7], // banner
                                sm3MDNew.core.buildFileName(values[6], 11, values[0]), // thumbnail_ext
                                sm3MDNew.core.buildFileName(values[7], 15, values[0]), // banner_ext
                                values[8], // sort order home
                                hotParts[0], // start time
                                hotParts[1], // end time
                                String.valueOf(sm3MDNew.core.parseTimestamp(values[10], standardDatePattern, true)),
                                String.valueOf(deletedTime),
                                String.valueOf(sm3MDNew.core.parseTimestamp(values[12], standardDatePattern, true)),
                                values[13],
                                values[16],
                                values[17] // filter_product_ids
                        }, values[0]);
                    }
                }

                saveFeatureAttachments(values[values.length - 2]);
                // The last header field becomes filter group type 3, fields 18 and 19 types 1 and
                // 2, and field 22 type 4. Each call first clears that type's links for this
                // feature.
                saveFilterGroups(values[0], values[values.length - 1], 3, lastSynced);

                saveFilterGroups(values[0], values[18], 1, lastSynced);
                saveFilterGroups(values[0], values[19], 2, lastSynced);

                saveFilterGroups(values[0], values[22], 4, lastSynced);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same attachment layout as articles, with field 5 stored as the feature id.
     */
    private void saveFeatureAttachments(String jsonArray) {
        if (!sm3MDNew.core.repository.tableExists("tbl_feature_attach")) {
            sm3MDNew.core.repository.createFeatureAttachTable();
        }
        String[][] values = parseJsonRows(jsonArray, context.getResources().getStringArray(R.array.featureAttachJsonResultHeader));
        if (values == null) return;
        String standardDatePattern = context.getResources().getString(R.string.jsonDateTimeFormatFromServer);

        for (String[] row : values) {
            sm3MDNew.core.repository.insertFeatureAttachment(new String[]{
                    row[0], // id
                    row[1], // name
                    row[2], // description
                    row[3], // type
                    sm3MDNew.core.buildFileName(row[3], 14, (row[0] + "_" + row[1] + "_" + row[5])), // path
                    row[4], // basename
                    sm3MDNew.core.buildFileName(row[4], 12, (row[0] + "_" + row[1] + "_" + row[5])), // basename_ext
                    row[8], // sort order
                    row[5], // feature_id
                    String.valueOf(sm3MDNew.core.parseTimestamp(row[6], standardDatePattern, true)), // added_on
                    String.valueOf(sm3MDNew.core.parseTimestamp(row[7], standardDatePattern, true)), // updated_on
            });
        }
    }

    /**
     * Inserts, updates or deletes one product row. The array is changed in place first: sort order
     * defaults to -10, price, brand category and currency to 0, and is_searchable to 1. Callers
     * read fields 24 to 28 afterwards, and these are not changed here.
     */
    private void saveProductRecord(String[] values, String[] dbValues, String standardDatePattern, String brandFolder, String companyId, boolean privateCompany) {
        values[3] = values[3].trim().length() < 1 ? "-10" : values[3]; // Sort order
        values[13] = values[13].trim().length() < 1 ? "0" : values[13]; // Price
        values[17] = values[17].trim().length() < 1 ? "0" : values[17]; // Brand category
        values[18] = values[18].trim().length() < 1 ? "0" : values[18]; // Currency id
        values[21] = values[21].trim().length() < 1 ? "1" : values[21]; // Is searchable

        // Only the OS control company sends the brand category as 'id - name'
        int brand_category_id = privateCompany ? parseIntBefore(values[11], "-") : 0;

        String[] hotParts = splitCsv(values[12]);

        // The product's attachment files and rows are always removed, so the following
        // saveProductAttachments call rebuilds them from the reply.
        removeProductFiles(values[0], companyId);

        // Still not deleted, just insert or update
        if (dbValues == null) {
            // A closed product (field 4 is 1) or one with a non-empty field 14 is not inserted.
            if (Integer.parseInt(values[4]) == 1 || values[14].length() > 0) return;

            sm3MDNew.core.repository.insertProduct(new String[]{
                    values[0], // id
                    values[1], // name
                    values[2], // description
                    values[3], // sort order
                    values[21], // is_searchable
                    "0", // is_update_attach
                    values[5], // thumbnail
                    values[6], // banner
                    sm3MDNew.core.buildFileName(values[5], 11, values[0]), // thumbnail_ext
                    sm3MDNew.core.buildFileName(values[6], 15, values[0]), // banner_ext
                    values[7], // linked_id
                    hotParts[0], // start time
                    hotParts[1], // end time
                    values[11], // brand category
                    String.valueOf(sm3MDNew.core.parseTimestamp(values[8], standardDatePattern, true)),
                    String.valueOf(sm3MDNew.core.parseTimestamp(values[9], standardDatePattern, true)),
                    values[10], // brand category name
                    values[13], // price
                    values[16], // promotion type id
                    values[17], // brand category
                    values[18], // currency id
                    values[19], // product status id
                    values[20], // unit
                    String.valueOf(sm3MDNew.core.parseTimestamp(values[15], standardDatePattern, true)),
                    String.valueOf(sm3MDNew.core.parseTimestamp(values[22], standardDatePattern, true)),
                    values[23], // product_category_ids
                    String.valueOf(brand_category_id)
            });
        } else {
            // The old image files are removed before either branch, so a deleted product leaves no
            // thumbnail or banner behind.
            sm3MDNew.core.deleteFile(brandFolder + dbValues[1]);
            sm3MDNew.core.deleteFile(brandFolder + dbValues[2]);

            if (Integer.parseInt(values[4]) == 1 || values[14].length() > 0) {
                sm3MDNew.core.repository.deleteById("tbl_product", Integer.parseInt(values[0]));
            } else {
                sm3MDNew.core.repository.updateProduct(new String[]{
                        values[1], // name
                        values[2], // description
                        values[3], // sort order
                        values[21], // is_searchable
                        values[5], // thumbnail
                        values[6], // banner
                        sm3MDNew.core.buildFileName(values[5], 11, values[0]), // thumbnail_ext
                        sm3MDNew.core.buildFileName(values[6], 15, values[0]), // banner_ext
                        values[7], // linked_id
                        hotParts[0], // start time
                        hotParts[1], // end time
                        values[11], // brand_category
                        String.valueOf(sm3MDNew.core.parseTimestamp(values[8], standardDatePattern, true)),
                        String.valueOf(sm3MDNew.core.parseTimestamp(values[9], standardDatePattern, true)),
                        values[10], // brand category name
                        values[13], // price
                        values[16], // promotion type id
                        values[17], // brand category
                        values[18], // currency id
                        values[19], // product status id
                        values[20], // unit
                        String.valueOf(sm3MDNew.core.parseTimestamp(values[15], standardDatePattern, true)),
                        String.valueOf(sm3MDNew.core.parseTimestamp(values[22], standardDatePattern, true)),
                        values[23], // product_category_ids
                        String.valueOf(brand_category_id)
                }, Integer.parseInt(values[0]));
            }
        }
    }

    /**
     * Splits comma separated text; text with no comma gives itself and an empty part.
     */
    private String[] splitCsv(String text) {
        // Split limit -1 keeps trailing empty parts, so text ending in the separator still yields
        // a second element. Text with no comma returns the text and "", so callers can always read
        // index 0 and index 1.
        String[] pair = new String[]{text, ""};
        if (!text.contains(",")) return pair;
        return text.split(new util.StringSplitter(",").pattern(), -1);
    }

    /**
     * Deletes each stored attachment's two files from the company folder and then its row. Nothing
     * happens when the table does not exist or the lookup returns null.
     */
    private void removeProductFiles(String product_id, String brand) {
        if (!sm3MDNew.core.repository.tableExists("tbl_product_attach")) return;
        String[][] dbValues1 = sm3MDNew.core.repository.findProductAttachments(product_id);
        if (dbValues1 == null) return;
        String brandFolder = sm3MDNew.core.getImagePath("tbl_product_attach", brand);
        for (String[] row : dbValues1) {
            if (row == null) continue;
            if (row[1] != null && !row[1].isEmpty()) sm3MDNew.core.deleteFile(brandFolder + row[1]);
            if (row[2] != null && !row[2].isEmpty()) sm3MDNew.core.deleteFile(brandFolder + row[2]);
            sm3MDNew.core.repository.deleteById("tbl_product_attach", Integer.parseInt(row[0]));
        }
    }

    /**
     * Same as removeProductFiles, except that the folder adds the feature id. For example, the
     * feature 5 files are under the attach folder plus "5/".
     */
    private void removeFeatureFiles(String feature_id, String brand) {
        if (!sm3MDNew.core.repository.tableExists("tbl_feature_attach")) return;
        String[][] dbValues1 = sm3MDNew.core.repository.findFeatureAttachments(feature_id);
        if (dbValues1 == null) return;
        String brandFolder = sm3MDNew.core.getImagePath("tbl_feature_attach", brand) + feature_id + "/";
        for (String[] row : dbValues1) {
            if (row == null) continue;
            if (row[1] != null && !row[1].isEmpty()) sm3MDNew.core.deleteFile(brandFolder + row[1]);
            if (row[2] != null && !row[2].isEmpty()) sm3MDNew.core.deleteFile(brandFolder + row[2]);
            sm3MDNew.core.repository.deleteById("tbl_feature_attach", Integer.parseInt(row[0]));
        }
    }

    private void removeArticleFiles(String article_id, String brand) {
        if (!sm3MDNew.core.repository.tableExists("tbl_article_attach")) return;
        String[][] dbValues1 = sm3MDNew.core.repository.findArticleAttachments(article_id);
        if (dbValues1 == null) return;
        String brandFolder = sm3MDNew.core.getImagePath("tbl_article_attach", brand);
        for (String[] row : dbValues1) {
            if (row == null) continue;
            if (row[1] != null && !row[1].isEmpty()) sm3MDNew.core.deleteFile(brandFolder + row[1]);
            if (row[2] != null && !row[2].isEmpty()) sm3MDNew.core.deleteFile(brandFolder + row[2]);
            sm3MDNew.core.repository.deleteById("tbl_article_attach", Integer.parseInt(row[0]));
        }
    }

    private void removeAppSettingFiles(String app_setting_id, String brand) {
        if (!sm3MDNew.core.repository.tableExists("tbl_app_setting_attach")) return;
        String[][] dbValues1 = sm3MDNew.core.repository.findAppSettingAttachments(app_setting_id);
        if (dbValues1 == null) return;
        String brandFolder = sm3MDNew.core.getImagePath("tbl_app_setting_attach", brand);
        for (String[] row : dbValues1) {
            if (row == null) continue;
            if (row[1] != null && !row[1].isEmpty()) sm3MDNew.core.deleteFile(brandFolder + row[1]);
            if (row[2] != null && !row[2].isEmpty()) sm3MDNew.core.deleteFile(brandFolder + row[2]);
            sm3MDNew.core.repository.deleteById("tbl_app_setting_attach", Integer.parseInt(row[0]));
        }
    }

    /**
     * Replaces one product's links of one group type. Links are cleared first, then groups marked
     * deleted are removed, and the others are upserted and linked again.
     */
    private void saveProductFilterGroups(String product_id, String jsonArray, int group_type, long lastSynced) {
        ensureInstance();
        if (!sm3MDNew.core.repository.tableExists("tbl_filter_group")) {
            sm3MDNew.core.repository.createFilterGroupTable();
        }
        if (!sm3MDNew.core.repository.tableExists("tbl_product_filter_group")) {
            sm3MDNew.core.repository.createProductFilterGroupTable();
        }

        int jsonT = jsonType(jsonArray);
        if (jsonT != 2) return;

        try {
            JSONArray jArray = new JSONArray(jsonArray.trim());
            int aLen = jArray.length();

            JSONObject jItem;
            String standardDatePattern = context.getResources().getString(R.string.jsonDateTimeFormatFromServer);
            String[] headerLabels = context.getResources().getStringArray(R.array.filterGroupJsonResultHeader);

            // Delete old filter groups of current product
            sm3MDNew.core.repository.clearProductFilterGroups(product_id, group_type);

            for (int i = 0; i < aLen; i++) {
                jItem = jArray.getJSONObject(i);

                if (jItem == null) continue;

                String[] values = parseJsonFields(jItem, headerLabels);

                // A non-empty field 5 marks the group as deleted. It is removed for this type and
                // no link is made.
                if (values[5].length() > 0) {
                    if (sm3MDNew.core.repository.hasFilterGroup(values[0], group_type)) {
                        sm3MDNew.core.repository.removeFilterGroup(values[0], group_type);
                    }
                    continue;
                }

                boolean rowExists = false;
                if (lastSynced > 0) {
                    // Full downloads skip the lookup and insert. Incremental syncs update the name
                    // and update time of a group already stored for this type.
                    rowExists = sm3MDNew.core.repository.hasFilterGroup(values[0], group_type);
                }

                // Save filter group
                if (rowExists) {
                    sm3MDNew.core.repository.updateFilterGroup(new String[]{
                            values[2], // name
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[4], standardDatePattern, true))
                    }, values[0], group_type);
                } else {
                    sm3MDNew.core.repository.insertFilterGroup(new String[]{
                            values[0],
                            values[1],
                            values[2],
                            String.valueOf(group_type), // type
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[3], standardDatePattern, true)),
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[4], standardDatePattern, true))
                    });
                }

                // Save Product Filter
                sm3MDNew.core.repository.insertProductFilterGroup(new String[]{
                        product_id, values[0], String.valueOf(group_type)
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as saveProductFilterGroups, but it links groups to a feature and has no delete
     * marker check. Every listed group is upserted and linked.
     */
    private void saveFilterGroups(String feature_id, String jsonArray, int group_type, long lastSynced) {
        ensureInstance();
        if (!sm3MDNew.core.repository.tableExists("tbl_filter_group")) {
            sm3MDNew.core.repository.createFilterGroupTable();
        }
        if (!sm3MDNew.core.repository.tableExists("tbl_feature_tag_filter_group")) {
            sm3MDNew.core.repository.createFeatureTagFilterGroupTable();
        }

        int jsonT = jsonType(jsonArray);
        if (jsonT != 2) return;

        try {
            JSONArray jArray = new JSONArray(jsonArray.trim());
            int aLen = jArray.length();

            JSONObject jItem;
            String standardDatePattern = context.getResources().getString(R.string.jsonDateTimeFormatFromServer);
            String[] headerLabels = context.getResources().getStringArray(R.array.filterGroupJsonResultHeader);

            // Delete old filter groups of current feature
            sm3MDNew.core.repository.clearFilterGroups(feature_id, group_type);

            for (int i = 0; i < aLen; i++) {
                jItem = jArray.getJSONObject(i);

                if (jItem == null) continue;

                String[] values = parseJsonFields(jItem, headerLabels);

                boolean rowExists = false;
                if (lastSynced > 0) {
                    rowExists = sm3MDNew.core.repository.hasFilterGroup(values[0], group_type);
                }

                // Save filter group
                if (rowExists) {
                    sm3MDNew.core.repository.updateFilterGroup(new String[]{
                            values[2], // name
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[4], standardDatePattern, true))
                    }, values[0], group_type);
                } else {
                    sm3MDNew.core.repository.insertFilterGroup(new String[]{
                            values[0],
                            values[1],
                            values[2],
                            String.valueOf(group_type), // type
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[3], standardDatePattern, true)),
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[4], standardDatePattern, true))
                    });
                }

                // Save Feature Filter
                sm3MDNew.core.repository.insertFeatureFilterGroup(new String[]{
                        feature_id, values[0], String.valueOf(group_type)
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces a product's tag links, routing bracketed names to the filter-tag table, in the same
     * way as saveArticleTags.
     */
    private void saveProductTags(String product_id, String jsonArray) {
        ensureInstance();
        if (!sm3MDNew.core.repository.tableExists("tbl_product_tag")) {
            sm3MDNew.core.repository.createTable("tbl_product_tag");
        }
        if (!sm3MDNew.core.repository.tableExists("tbl_product_filter_tag")) {
            sm3MDNew.core.repository.createTable("tbl_product_filter_tag");
        }

        int jsonT = jsonType(jsonArray);
        if (jsonT != 2) return;

        // Clear existing tags
        if (sm3MDNew.core.repository.rowExists("tbl_product_tag", String.format("%s = %s", "product_id", product_id))) {
            sm3MDNew.core.repository.deleteRows("tbl_product_tag", String.format("%s = %s", "product_id", product_id));
        }
        if (sm3MDNew.core.repository.rowExists("tbl_product_filter_tag", String.format("%s = %s", "product_id", product_id))) {
            sm3MDNew.core.repository.deleteRows("tbl_product_filter_tag", String.format("%s = %s", "product_id", product_id));
        }

        try {
            JSONArray jArray = new JSONArray(jsonArray.trim());
            int aLen = jArray.length();

            JSONObject jItem;

            String[] headerLabels = new String[]{
                    context.getResources().getString(R.string.jsonParam_id),
                    context.getResources().getString(R.string.jsonParam_name)
            };

            for (int i = 0; i < aLen; i++) {
                jItem = jArray.getJSONObject(i);

                if (jItem == null) continue;

                String[] values = parseJsonFields(jItem, headerLabels);

                // If Tag is [*** FILTER ***] -> save to filter tags else save to normal tags
                if (values[1].startsWith("[") && values[1].endsWith("]")) {
                    sm3MDNew.core.repository.insertTagLink(new String[]{
                            product_id,
                            values[0]
                    }, "tbl_product_filter_tag");
                } else {
                    sm3MDNew.core.repository.insertTagLink(new String[]{
                            product_id,
                            values[0]
                    }, "tbl_product_tag");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts one product status object. There is no delete marker, and an update rewrites the
     * name and the field 3 time.
     */
    private void saveProductStatus(String jsonArray) {
        ensureInstance();
        if (!sm3MDNew.core.repository.tableExists("tbl_productStatus")) {
            sm3MDNew.core.repository.createProductStatusTable();
        }

        if (jsonType(jsonArray) != 1) return;

        try {
            JSONObject jResult = new JSONObject(jsonArray);

            String standardDatePattern = context.getResources().getString(R.string.jsonDateTimeFormatFromServer);

            String[] values = parseJsonFields(jResult, context.getResources().getStringArray(R.array.productStatusJsonResultHeader));
            boolean rowExists = sm3MDNew.core.repository.rowExists("tbl_productStatus", "_id = " + values[0]);

            if (rowExists) {
                sm3MDNew.core.repository.updateProductStatus(new String[]{
                        values[1],
                        String.valueOf(sm3MDNew.core.parseTimestamp(values[3], standardDatePattern, true))
                }, values[0]);
            } else {
                sm3MDNew.core.repository.insertProductStatus(new String[]{
                        values[0],
                        values[1],
                        String.valueOf(sm3MDNew.core.parseTimestamp(values[2], standardDatePattern, true)),
                        String.valueOf(sm3MDNew.core.parseTimestamp(values[3], standardDatePattern, true))
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts one promotion type object. A non-empty field 5 deletes the local row instead.
     */
    private void savePromoTypes(String jsonArray) {
        ensureInstance();
        if (!sm3MDNew.core.repository.tableExists("tbl_promoType")) {
            sm3MDNew.core.repository.createPromoTypeTable();
        }

        if (jsonType(jsonArray) != 1) return;

        try {
            JSONObject jResult = new JSONObject(jsonArray);

            String standardDatePattern = context.getResources().getString(R.string.jsonDateTimeFormatFromServer);

            String[] values = parseJsonFields(jResult, context.getResources().getStringArray(R.array.promoTypeJsonResultHeader));

            boolean rowExists = sm3MDNew.core.repository.rowExists("tbl_promoType", "_id = " + values[0]);

            if (!values[5].isEmpty()) {
                if (rowExists) {
                    sm3MDNew.core.repository.deleteById("tbl_promoType", Integer.parseInt(values[0]));
                }
                return;
            }

            if (rowExists) {
                sm3MDNew.core.repository.updatePromoType(new String[]{
                        values[1],
                        values[2],
                        String.valueOf(sm3MDNew.core.parseTimestamp(values[4], standardDatePattern, true))
                }, values[0]);
            } else {
                sm3MDNew.core.repository.insertPromoType(new String[]{
                        values[0],
                        values[1],
                        values[2],
                        String.valueOf(sm3MDNew.core.parseTimestamp(values[3], standardDatePattern, true)),
                        String.valueOf(sm3MDNew.core.parseTimestamp(values[4], standardDatePattern, true))
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves app settings using the same skip and delete rules as articles, with type in field 1.
     * The existing row is looked up on every sync.
     */
    private void saveAppSettings(String jsonArray, long lastSynced, String company_id) {
        ensureInstance();
        int jsonT = jsonType(jsonArray);
        if (jsonT != 2) return;

        try {
            JSONArray jArray = new JSONArray(jsonArray.trim());
            int aLen = jArray.length();

            JSONObject jItem;

            String[] headerLabels = context.getResources().getStringArray(R.array.appSettingResultHeader);
            String brandFolder = sm3MDNew.core.getImagePath("tbl_app_setting", company_id);
            String standardDatePattern = context.getResources().getString(R.string.jsonDateTimeFormatFromServer);

            long minValidTime = sm3MDNew.core.minValidTimestamp();

            for (int i = 0; i < aLen; i++) {
                jItem = jArray.getJSONObject(i);
                if (jItem == null) continue;

                String[] values = parseJsonFields(jItem, headerLabels);

                values[4] = values[4].trim().length() < 1 ? "-10" : values[4]; // Sort order
                String[] hotParts = splitCsv(values[14]);
                long deletedTime = sm3MDNew.core.parseTimestamp(values[11], standardDatePattern, true);

                String[] dbValues = sm3MDNew.core.repository.findRow("tbl_app_setting", Integer.parseInt(values[0]));
                removeAppSettingFiles(values[0], company_id);

                // Still not deleted, just insert or update
                if (dbValues == null) {
                    if (Integer.parseInt(values[5]) == 1 || (deletedTime > 0 && deletedTime < minValidTime) || values[15].length() > 0) continue;

                    sm3MDNew.core.repository.insertAppSetting(new String[]{
                            values[0], // id
                            values[1], // type
                            values[2], // name
                            values[3], // description
                            values[4], // sort order
                            values[5], // is_close
                            values[6], // thumbnail
                            values[7], // banner
                            sm3MDNew.core.buildFileName(values[6], 11, values[0]), // thumbnail_ext
                            sm3MDNew.core.buildFileName(values[7], 15, values[0]), // banner_ext
                            values[8], // sort order home
                            hotParts[0], // start time
                            hotParts[1], // end time
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[9], standardDatePattern, true)),
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[10], standardDatePattern, true)),
                            String.valueOf(deletedTime),
                            String.valueOf(sm3MDNew.core.parseTimestamp(values[12], standardDatePattern, true)),
                            values[13]
                    });
                } else {
                    sm3MDNew.core.deleteFile(brandFolder + dbValues[1]);
                    sm3MDNew.core.deleteFile(brandFolder + dbValues[2]);

                    if (Integer.parseInt(values[5]) == 1 || (deletedTime > 0 && deletedTime < minValidTime) || values[15].length() > 0) {
                        sm3MDNew.core.repository.deleteById("tbl_app_setting", Integer.parseInt(values[0]));
                        continue;
                    } else {
                        sm3MDNew.core.repository.updateAppSetting(new String[]{
                                values[1], // type
                                values[2], // name
                                values[3], // description
                                values[4], // sort order
                                values[5], // is_close
                                values[6], // thumbnail
                                values[7], // banner
                                sm3MDNew.core.buildFileName(values[6], 11, values[0]), // thumbnail_ext
                                sm3MDNew.core.buildFileName(values[7], 15, values[0]), // banner_ext
                                values[8], // sort order home
                                hotParts[0], // start time
                                hotParts[1], // end time
                                String.valueOf(sm3MDNew.core.parseTimestamp(values[10], standardDatePattern, true)),
                                String.valueOf(deletedTime),
                                String.valueOf(sm3MDNew.core.parseTimestamp(values[12], standardDatePattern, true)),
                                values[13]
                        }, Integer.parseInt(values[0]));
                    }
                }

                // The last two header fields hold attachments and tags. Skipped or deleted
                // settings continue before reaching this point.
                saveAppSettingAttachments(values[values.length - 2]);
                saveAppSettingTags(values[0], values[values.length - 1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveAppSettingAttachments(String jsonArray) {
        if (!sm3MDNew.core.repository.tableExists("tbl_app_setting_attach")) {
            sm3MDNew.core.repository.createAppSettingAttachTable();
        }

        String[][] values = parseJsonRows(jsonArray, context.getResources().getStringArray(R.array.appSettingAttachJsonResultHeader));
        if (values == null) return;
        String standardDatePattern = context.getResources().getString(R.string.jsonDateTimeFormatFromServer);

        // Same attachment layout as the other savers, with field 5 stored as the owner id.
        for (int i = 0, col = values.length; i < col; i++) {
            sm3MDNew.core.repository.insertAppSettingAttachment(new String[]{
                    values[i][0], // id
                    values[i][1], // name
                    values[i][2], // description
                    values[i][3], // type
                    sm3MDNew.core.buildFileName(values[i][3], 14, (values[i][0] + "_" + values[i][1] + "_" + values[i][5])), // path
                    values[i][4], // basename
                    sm3MDNew.core.buildFileName(values[i][4], 12, (values[i][0] + "_" + values[i][1] + "_" + values[i][5])), // basename_ext
                    values[i][8], // sort order
                    values[i][5],
                    String.valueOf(sm3MDNew.core.parseTimestamp(values[i][6], standardDatePattern, true)), // added_on
                    String.valueOf(sm3MDNew.core.parseTimestamp(values[i][7], standardDatePattern, true)), // updated_on
            });
        }
    }

    /**
     * Replaces an app setting's tag links with the ids in the array. All tags go to one table,
     * whatever their name.
     */
    private void saveAppSettingTags(String app_setting_id, String jsonArray) {
        ensureInstance();
        if (!sm3MDNew.core.repository.tableExists("tbl_app_setting_tag")) {
            sm3MDNew.core.repository.createAppSettingTagTable();
        }

        int jsonT = jsonType(jsonArray);
        if (jsonT != 2) return;

        if (sm3MDNew.core.repository.rowExists("tbl_app_setting_tag", String.format("%s = %s", "app_setting_id", app_setting_id))) {
            sm3MDNew.core.repository.deleteRows("tbl_app_setting_tag", String.format("%s = %s", "app_setting_id", app_setting_id));
        }

        try {
            JSONArray jArray = new JSONArray(jsonArray.trim());
            String[] headerLabels = new String[]{
                    context.getResources().getString(R.string.jsonParam_id),
                    context.getResources().getString(R.string.jsonParam_name)
            };

            for (int i = 0, col = jArray.length(); i < col; i++) {
                JSONObject jItem = jArray.getJSONObject(i);
                if (jItem != null) {
                    String[] values = parseJsonFields(jItem, headerLabels);
                    sm3MDNew.core.repository.insertAppSettingTag(new String[]{
                            app_setting_id,
                            values[0]
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a table name to the slot used by core's sync status and time calls: articles 1 and tags
     * 4. Every other table shares slot 0.
     */
    private int tableIndex(String tableName) {
        return switch (tableName) {
            case "tbl_article" -> 1;
            case "tbl_tags" -> 4;
            default -> 0;
        };
    }

    /**
     * Parses a JSON array into one field array per element, using fieldNames as the keys. Returns
     * null when the text is not a valid array, and an empty array for "[]".
     */
    public String[][] parseJsonRows(String jsonArray, String[] fieldNames) {
        String[][] rows = null;
        try {
            JSONArray jArray = new JSONArray(jsonArray.trim());
            int aLen = jArray.length();
            rows = new String[aLen][];

            JSONObject jItem;
            for (int i = 0; i < aLen; i++) {
                jItem = jArray.getJSONObject(i);
                if (jItem == null) continue;
                rows[i] = parseJsonFields(jItem, fieldNames);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rows;
    }

    /**
     * Returns one trimmed string per key, in key order, with "" for missing keys. If reading a key
     * throws, that slot stays null.
     */
    private String[] parseJsonFields(JSONObject jsonItem, String[] keys) {
        String[] values = new String[keys.length];

        String key;
        String content;
        for (int i = 0, len = keys.length; i < len; i++) {
            try {
                key = keys[i];
                content = "";
                if (jsonItem.has(key)) {
                    content = jsonItem.getString(key).trim();

                    if (jsonType(content) < 1) { // Ignore JSONObject or JSONArray but text
                        // For plain values, every occurrence of the text null is removed, so a
                        // JSON null read as the string null becomes "". Nested objects and arrays
                        // are left as they are.
                        content = content.replaceAll("null", "");
                    }

                    /* Summernote html content */
                    content = content.replaceAll("<div><br></div>", "")
                            .replaceAll("<div>", "")
                            .replaceAll("</div>", "")
                            .replaceAll("", "")
                            .replaceAll("", "")
                            .replaceAll("", "")
                            .replaceAll("", "")
                            .replaceAll("\r\n", "\n");
                }
                values[i] = content;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    /**
     * Reads only the first JSON value. For example, "[1]" gives 2, "{}" gives 1, and "404" or
     * "abc" give 0. A JSONException prints a stack trace and still returns 0 through the finally
     * block.
     */
    public int jsonType(String jsonString) {
        int type = 0; // 0 - Text; 1 - JSONObject; 2 - JSONArray
        Object json = null;
        try {
            json = new JSONTokener(jsonString).nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            return 0;
        } finally {
            if (json == null) {
                type = 0;
            } else if (json instanceof JSONObject) {
                type = 1;
            } else if (json instanceof JSONArray) {
                type = 2;
            }
        }
        return type;
    }

    /**
     * Appends URL-encoded query parameters and sends a GET request. It returns the response body,
     * the literal "404" or "500" for those statuses, or null on failure.
     */
    public String fetchUrl(String url, String[] paramNames, String[] paramValues) {
        String content = null;

        int paramsLen = paramNames != null ? paramNames.length : 0;

        for (int i = 0; i < paramsLen; i++) {
            url = url + (i == 0 ? "?" : "&");
            try {
                // For example, a base URL with names a and b and values "1" and "x y" becomes
                // base?a=1&b=x+y. A null value makes URLEncoder throw, and the exception is not
                // caught in this loop.
                url = url + paramNames[i] + "=" + URLEncoder.encode(paramValues[i], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        try {
            BasicHttpParams httpParameters = new BasicHttpParams();
            // Waits up to 10 seconds for a pooled connection and 60 seconds each for connecting
            // and for socket reads.
            ConnManagerParams.setTimeout(httpParameters, 10000L);
            HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
            HttpConnectionParams.setSoTimeout(httpParameters, 60000);

            DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

            HttpResponse response = executeGet(httpclient, url);

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 401) {
                // The 401 body is consumed so the connection can be reused. A new token is
                // requested and the same URL is tried once more, and the second reply's body is
                // returned whatever its status.
                EntityUtils.consumeQuietly(response.getEntity());
                // 1. Login and get new Token
                refreshToken(sm3MDNew.core.serverUrl);
                // 2. Try again with new token
                response = executeGet(httpclient, url);
            } else if (statusCode == 404) {// Server is not found
                return "404";
            } else if (statusCode == 500) {// Server Error
                return "500";
            }

            // Any other status, for example 403, falls through and its body is returned as
            // content. If executeGet returned null, the status read above throws and the method
            // returns null.
            content = readResponseBody(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Sends a JSON-accepting GET with the authorization header built from resource strings and the
     * current token. Returns null when execute throws.
     */
    private HttpResponse executeGet(HttpClient httpClient, String url) {
        HttpResponse response = null;

        try {
            HttpGet httpGet = new HttpGet(url);
            String headerName = context.getResources().getString(R.string.apiAuthorizationHeader);
            String headerContent = context.getResources().getString(R.string.apiAuthorizationType) + " " + token;
            httpGet.addHeader(headerName, headerContent);
            httpGet.addHeader("Accept", "application/json");

            response = httpClient.execute(httpGet);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Get Token
     */
    private void requestToken(String serverUrl) {
        // Posts the login payload from core to the authentication endpoint. The token and expiry
        // are read from the reply and saved through core. On any failure the token field keeps its
        // previous value.
        String url = serverUrl + context.getResources().getString(R.string.urlPropertyAuthenticate);
        try {
            JSONObject loginMessage = new JSONObject(sm3MDNew.core.buildLoginPayload(context));

            HttpResponse resp = executePost(url, loginMessage.toString());
            String respText = readResponseBody(resp);

            JSONObject jResult = new JSONObject(respText.trim());
            token = jResult.getString(context.getResources().getString(R.string.respParam_token));
            String expire = jResult.getString(context.getResources().getString(R.string.respParam_expire));

            /* Save to local storage */
            sm3MDNew.core.saveToken(context, token, expire);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ensureToken(String serverUrl) {
        // Does nothing when a token is already held in memory. With network available a fresh
        // token is requested, and offline the stored token is loaded first.
        if (token == null || token.isEmpty()) {
            if (sm3MDNew.core.isNetworkAvailable(context)) {
                refreshToken(serverUrl);
            } else {
                // Try to load token from local storage then request new token
                token = sm3MDNew.core.loadToken(context);
                if (token == null || token.isEmpty()) {
                    refreshToken(serverUrl);
                }
            }
        }
    }

    /**
     * Get new Token, Save to local & keep it in memory object
     */
    private void refreshToken(String serverUrl) {
        requestToken(serverUrl);
    }

    /**
     * Posts the JSON body to the given url
     */
    private HttpResponse executePost(String url, String jsonInput) {
        // Posts a JSON body with both the request header and the entity content type set to
        // application/json. No timeouts are set on this client, unlike fetchUrl.
        HttpResponse response = null;

        try {
            BasicHttpParams httpParameters = new BasicHttpParams();
            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            HttpPost httpPost = new HttpPost(url);

            httpPost.addHeader("Accept", "application/json");
            httpPost.addHeader("Content-type", "application/json");

            AbstractHttpEntity entity = new StringEntity(jsonInput, "UTF-8");

            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            httpPost.setEntity(entity);

            response = httpclient.execute(httpPost);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Reads the whole body line by line and joins the lines without separators. For example,
     * "a\nb" becomes "ab". Returns null when the response is null or reading fails.
     */
    private String readResponseBody(HttpResponse response) {
        InputStream is;
        BufferedReader br;
        StringBuilder sbResp;
        String line;
        String respText = null;
        try {
            is = response.getEntity().getContent();

            br = new BufferedReader(new InputStreamReader(is));
            sbResp = new StringBuilder();

            while ((line = br.readLine()) != null) {
                sbResp.append(line);
            }

            is.close();
            respText = sbResp.toString().trim();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return respText;
    }

    private void ensureInstance() {
        // Creates the shared core controller on first use. Every method that reads
        // sm3MDNew.core.repository depends on this having run.
        if (sm3MDNew.core == null) sm3MDNew.core = new AppController(context);
    }

    private void ensureTable(String table) {
        // Creates the main table for the names listed below. Other names, such as tbl_currency,
        // are left to their own save methods.
        if (!sm3MDNew.core.repository.tableExists(table)) {
            switch (table) {
                case "tbl_category":
                    sm3MDNew.core.repository.createCategoryTable();
                    break;
                case "tbl_app_setting":
                    sm3MDNew.core.repository.createAppSettingTable();
                    break;
                case "tbl_feature":
                    sm3MDNew.core.repository.createFeatureTable();
                    break;
                case "tbl_feature_attach":
                    sm3MDNew.core.repository.createFeatureAttachTable();
                    break;
                case "tbl_article":
                    sm3MDNew.core.repository.createArticleTable();
                    break;
                case "tbl_product":
                    sm3MDNew.core.repository.createProductTable();
                    break;
                case "tbl_tags":
                    sm3MDNew.core.repository.createTagsTable();
                    break;
                case "tbl_product_category":
                    sm3MDNew.core.repository.createProductCategoryTable();
                    break;
                case "tbl_feature_tag_filter_group":
                    sm3MDNew.core.repository.createFeatureTagFilterGroupTable();
                    break;
            }
        }
    }
}
