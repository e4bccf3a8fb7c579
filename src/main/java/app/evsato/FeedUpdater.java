/*
 * Pulls changed records from a set of feed endpoints over HTTP GET and mirrors them into the local
 * database held by sm3MDNew.appUtils, deleting, updating or inserting rows and removing or
 * queueing downloads of their pictures. Most sync methods follow one shape. Each makes sure the
 * database is open and turns the table's last update time into a comma-separated timestamp. It
 * then calls fetchRecords with that time and walks the returned string rows by fixed field index.
 * fetchRecords sits on httpGet and fillTemplate, and postJson backs the two POST helpers. The
 * public fields hold query keys and folder names shared by these methods, and updating keeps
 * syncAll from starting again while it runs.
 */
package app.evsato;

import android.app.Activity;
import android.content.Context;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import analytics.AnalyticsKeys;
import com.sm3.model.Tables;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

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

public class FeedUpdater {
    /**
     * Joins the date parts of the timestamp pattern "yyyy" + separator + "MM" and so on, giving
     * "yyyy,MM,dd,HH,mm,ss", and is handed to parseTime to split the server's time values. It is
     * static, so the sync methods and outside code read one value; changing it changes both the
     * outgoing time query and how replies are parsed.
     */
    public static String separator = ",";
    /**
     * Query names for the last sync time and the device MAC address; fillTemplate appends them as
     * "time=..." and "mac_address=...".
     */
    private String timeKey = "time";
    private String macAddressKey = "mac_address";
    public boolean syncEnabled;
    public boolean logEnabled;
    public boolean marketSyncing;
    /**
     * Picture URLs ending with this text are stored but not queued for download by
     * syncAdvertisementImages, syncMovies or syncSplashImages.
     */
    public String phpExtension = ".php";
    /**
     * Appended to a movie's local image path so that syncMovies deletes the matching preview file
     * along with the image.
     */
    public String previewSuffix = "_preV";
    /**
     * Query names sent with downloadImage requests. width and height carry the screen size from
     * getScreenSize, and animatedExtensionKey takes the place of extensionKey for splash images
     * that have an animated extension.
     */
    public String idKey = "id";
    public String priorityKey = "priority";
    public String widthKey = "width";
    public String heightKey = "height";
    public String extensionKey = "extension";
    public String animatedExtensionKey = "animated_extension";
    /**
     * Folder names appended directly to the storage root, which is why they keep their trailing
     * slash; advPath, for example, gives the root followed by "adv/" as the advertisement download
     * folder.
     */
    public String movieGuidePath = "mvGuide/";
    public String currencyPath = "curcy/";
    public String fuelPath = "fuel/";
    public String splashPath = "spl/";
    public String advPath = "adv/";
    protected String bannerPath = "MDbBnr/";
    protected String dealPath = "MDbPd/";
    /**
     * Built from bannerPath and dealPath when the object is constructed, giving "MDbBnr/Img/",
     * "MDbPd/Thumb/" and "MDbPd/Img/". Assigning new values to bannerPath or dealPath later does
     * not change these.
     */
    public String bannerImagePath = bannerPath + "Img/";
    public String dealThumbPath = dealPath + "Thumb/";
    public String dealImagePath = dealPath + "Img/";
    /**
     * syncPromoRows uses this as the single folder for every promotion picture, joined straight
     * onto the storage root.
     */
    public String promotionPath = "npPromo";
    /**
     * Each business profile gets its own folder, profilePath followed by the profile id (for id
     * 42, "npProfile/42"), which syncPromoRows fills and deleteCachedImage empties and removes.
     */
    public String profilePath = "npProfile/";
    /**
     * Set by syncAll for the span of its three syncs and the data load; while it is true, a
     * further syncAll call returns without doing anything.
     */
    public boolean updating;

    /**
     * Sends data as a UTF-8 JSON body in a POST to url through a new DefaultHttpClient and returns
     * the raw response. It returns null when building or executing the request throws, and both
     * callers rely on that null to tell a failed send from a reply.
     */
    private HttpResponse postJson(String url, JSONObject data) {
        HttpResponse response = null;
        try {
            BasicHttpParams params = new BasicHttpParams();
            HttpClient httpClient = new DefaultHttpClient(params);
            HttpPost request = new HttpPost(url);
            // The JSON content type is set both as a request header and on the entity itself.
            request.setHeader("Content-type", "application/json");

            AbstractHttpEntity entity = new StringEntity(data.toString(), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            request.setEntity(entity);

            response = httpClient.execute(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Removes, rather than fetches, the stored images of one business-online record. Each row from
     * getBusinessImageRows is deleted from the database, and the two files it names are removed
     * from under localRoot. Returns at once when the image table has no rows or the lookup gives
     * null.
     */
    private void downloadBusinessImages(String localRoot, String businessID) {
        // Counting first lets an empty image table skip the per-business query entirely.
        int totalRows = sm3MDNew.appUtils.database.countRows("tbl_MD_onlineB_Img");
        if (totalRows < 1) {
            return;
        }
        String[][] items = sm3MDNew.appUtils.database.getBusinessImageRows(businessID);
        if (items == null) {
            return;
        }

        int totalItems = items.length;
        for (int a = 0; a < totalItems; a++) {
            // Row columns used: [0] and [7] identify the image row to delete, while [2] and [5]
            // hold relative file paths that toLocalPath resolves against localRoot before
            // deleteFile runs.
            sm3MDNew.appUtils.database.deleteImageRow(items[a][0], items[a][7]);
            sm3MDNew.appUtils.deleteFile(sm3MDNew.appUtils.toLocalPath(items[a][2], localRoot));
            sm3MDNew.appUtils.deleteFile(sm3MDNew.appUtils.toLocalPath(items[a][5], localRoot));
        }
    }

    /**
     * Pairs info values with the field names by position, then adds the MAC address and phone info
     * under the next two names. With 12 values, BusinessName through SenderEmail take them, MacAdd
     * gets index 12 and PhoneInfo index 13. With fewer values the device fields shift up: 5 values
     * put the MAC address under "Email" and phone info under "Website". info may hold at most 12
     * values, since fields has 14 names and two are needed after them.
     */
    private JSONObject buildUserInfoJson(Context context, String[] info) {
        String[] fields = {"BusinessName", "Subcategory", "Address", "Phone", "Fax", "Email", "Website",
                "Remark", "User_time_log", "SenderName", "SenderPhoneNo", "SenderEmail", "MacAdd", "PhoneInfo"};
        int totalInfo = info.length;
        JSONObject data = new JSONObject();
        try {
            for (int a = 0; a < totalInfo; a++) {
                data.put(fields[a], info[a]);
            }
            // totalInfo is already the first free name index here and is stepped once between the
            // two device values.
            data.put(fields[totalInfo], sm3MDNew.appUtils.getMacAddress(context));
            totalInfo++;
            data.put(fields[totalInfo], sm3MDNew.appUtils.getPhoneInfo(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Mirrors the advertisements changed since the last sync, sending the MAC address along with
     * the time. An existing advertisement first loses its logo and image files. A deleted value of
     * "0" then removes it, and anything else rewrites it. An unknown id is inserted unless marked
     * "0". Each stored row with a logo URL gets its logo queued for download into the adv folder.
     */
    private void syncAdvertisements(Activity context) {
        if (context.isFinishing()) {
            return;
        }
        String link = context.getResources().getString(R.string.sm3feedLink) + "advertisement.php";
        // When the shared database object is missing, initAnalytics is called with the context;
        // when it exists but is closed, it is reopened before any query below.
        if (sm3MDNew.appUtils.database == null) {
            sm3MDNew.appUtils.initAnalytics(context);
        } else if (!sm3MDNew.appUtils.database.isOpen()) {
            sm3MDNew.appUtils.database.open();
        }

        String localRoot = sm3MDNew.appUtils.store.getStorageRoot();
        long lastUpdate = sm3MDNew.appUtils.database.getLastUpdateTime(AnalyticsKeys.AD_TABLE);
        // The stored last update time becomes text in the "yyyy,MM,dd,HH,mm,ss" shape, which the
        // endpoint receives as the time query value.
        String lastTime = sm3MDNew.appUtils.formatDate(lastUpdate, "yyyy" + separator + "MM" + separator + "dd" + separator + "HH" + separator + "mm" + separator + "ss", false);
        String macAddress = sm3MDNew.appUtils.getMacAddress(context);

        // The fields array fixes the column order read below: [0] id, [1] business id, [2]
        // business name, [3] title, [4] body, [5] logo URL, [6] deleted flag, [7] time_log.
        String[][] items = fetchRecords(link, new String[]{timeKey, macAddressKey},
                new String[]{lastTime, macAddress},
                new String[]{"id", "business_id", "business_name", "title", "body", "logo", "deleted", "time_log"});
        if (items == null) {
            return;
        }
        int totalItems = items.length;
        if (totalItems < 1) {
            return;
        }
        // fetchRecords returns null for a failed request or an empty list, and a row with one cell
        // holding an error message when the reply is not a JSON array. This length check catches
        // that message so it is never read as a record.
        if (items[0].length < 2) {
            return;
        }

        String downloadFolder = sm3MDNew.appUtils.store.getStorageRoot() + advPath;
        for (int a = 0; a < totalItems; a++) {
            String[] item = sm3MDNew.appUtils.database.getRecord(AnalyticsKeys.AD_TABLE, items[a][0]);
            // The target file name comes from uniqueFileName on the logo URL. It is computed
            // before the branch because the update, insert and download steps all use it.
            String currentFile = downloadFolder + sm3MDNew.appUtils.uniqueFileName(items[a][5]);

            // A stored advertisement loses its logo file and its advertisement image files first,
            // whichever way the feed row then goes.
            if (item != null) {
                item[1] = sm3MDNew.appUtils.toLocalPath(item[1], localRoot);
                sm3MDNew.appUtils.deleteFile(item[1]);
                deleteImageFiles(localRoot, item[0]);
                // "0" in the deleted column means the advertisement is gone, so the row is removed
                // and no download is queued. Any other value rewrites the row with the new texts,
                // the local logo path, the logo URL and the parsed time.
                if (items[a][6].equals("0")) {
                    sm3MDNew.appUtils.database.deleteRecord(AnalyticsKeys.AD_TABLE, item[0]);
                    continue;
                } else {
                    sm3MDNew.appUtils.database.updateAdvertisement(items[a][0], new String[]{items[a][1],
                            items[a][2], items[a][3], items[a][4], sm3MDNew.appUtils.toRelativePath(localRoot, currentFile),
                            sm3MDNew.appUtils.toRelativePath(localRoot, items[a][5]), "" + sm3MDNew.appUtils.parseTime(items[a][7], separator)});
                }
            } else if (!items[a][6].equals("0")) {
                sm3MDNew.appUtils.database.insertAdvertisement(new String[]{items[a][0], items[a][1],
                        items[a][2], items[a][3], items[a][4], sm3MDNew.appUtils.toRelativePath(localRoot, currentFile),
                        sm3MDNew.appUtils.toRelativePath(localRoot, items[a][5]), "" + sm3MDNew.appUtils.parseTime(items[a][7], separator)});
            } else {
                continue;
            }

            // A row with a blank logo URL stays stored but gets no download.
            if (items[a][5] == null || items[a][5].trim().length() <= 0) {
                continue;
            }
            sm3MDNew.appUtils.queueDownload(context, AnalyticsKeys.AD_TABLE, items[a][0], null, items[a][5],
                    currentFile, null, "", "", 1, -1, downloadFolder);
        }

    }

    /**
     * Mirrors the advertisement images changed since the last sync. Images are keyed by
     * advertisement id and priority, so one advertisement can hold several. Any stored image for a
     * fetched pair is reset and its file deleted. Only rows whose deleted value is exactly "1" are
     * then asked for a screen-sized picture URL and inserted again. A download is queued when a
     * usable URL came back.
     */
    private void syncAdvertisementImages(Activity context) {
        if (context.isFinishing()) {
            return;
        }
        String link = context.getResources().getString(R.string.sm3feedLink) + "advertisement_image.php";
        if (sm3MDNew.appUtils.database == null) {
            sm3MDNew.appUtils.initAnalytics(context);
        } else if (!sm3MDNew.appUtils.database.isOpen()) {
            sm3MDNew.appUtils.database.open();
        }

        String localRoot = sm3MDNew.appUtils.store.getStorageRoot();
        long lastUpdate = sm3MDNew.appUtils.database.getLastUpdateTime(AnalyticsKeys.AD_IMAGE_TABLE);
        String lastTime = sm3MDNew.appUtils.formatDate(lastUpdate, "yyyy" + separator + "MM" + separator + "dd" + separator + "HH" + separator + "mm" + separator + "ss", false);

        String[][] items = fetchRecords(link, new String[]{timeKey}, new String[]{lastTime},
                new String[]{"advertisement_id", "txtUp", "txtDown", "image", "priority", "extension", "deleted", "time_log"});
        if (items == null) {
            return;
        }
        int totalItems = items.length;
        if (totalItems < 1) {
            return;
        }
        if (items[0].length < 2) {
            return;
        }

        String downloadFolder = sm3MDNew.appUtils.store.getStorageRoot() + advPath;

        String[] imagePaths;
        int[] screenSize = sm3MDNew.appUtils.getScreenSize(context);
        for (int a = 0; a < totalItems; a++) {
            // The lookup uses advertisement id [0] and priority [4].
            String[] item = sm3MDNew.appUtils.database.getAdImage(items[a][0], items[a][4]);

            // updateImageRecord runs on the stored pair and its file is deleted before the feed
            // row's flag is checked, so an image marked removed has already lost its file.
            if (item != null) {
                sm3MDNew.appUtils.database.updateImageRecord(item[0], item[1]);
                item[2] = sm3MDNew.appUtils.toLocalPath(item[2], localRoot);
                sm3MDNew.appUtils.deleteFile(item[2]);
            }

            // downloadImage asks the row's image endpoint [3] for the picture URL, sending id,
            // priority, screen width and height, and extension. When the endpoint answers nothing,
            // the local path falls back to "/" + id + "_" + priority, for example "/12_3".
            if (items[a][6].equals("1")) {
                imagePaths = downloadImage(items[a][3], new String[]{idKey, priorityKey, widthKey, heightKey, extensionKey},
                        new String[]{items[a][0], items[a][4], "" + screenSize[0], "" + screenSize[1], items[a][5]},
                        "/" + items[a][0] + "_" + items[a][4], downloadFolder);

                sm3MDNew.appUtils.database.insertAdImage(new String[]{items[a][0], items[a][4], items[a][1], items[a][2],
                        items[a][5], sm3MDNew.appUtils.toRelativePath(localRoot, imagePaths[1]), sm3MDNew.appUtils.toRelativePath(localRoot, imagePaths[0]),
                        "" + sm3MDNew.appUtils.parseTime(items[a][7], separator), sm3MDNew.appUtils.toRelativePath(localRoot, items[a][3])});

                // The row is inserted either way; a download is queued only when the endpoint
                // returned a URL that does not end in ".php". The priority is parsed as an int
                // here, so it must be whole-number text.
                if (imagePaths[0].trim().length() > 0 && !imagePaths[0].endsWith(phpExtension)) {
                    sm3MDNew.appUtils.queueDownload(context, AnalyticsKeys.AD_IMAGE_TABLE, items[a][0], null,
                            imagePaths[0], imagePaths[1], items[a][3], items[a][5], "", 6, Integer.parseInt(items[a][4]), downloadFolder);
                }
            }
        }

    }

    /**
     * Replaces the whole advertisement-to-page table with the feed's list. No time query is sent,
     * so every assignment comes back. Start and end dates are stored as parseTime results in text
     * form.
     */
    private void syncAdvertisementPages(Activity context) {
        if (context.isFinishing()) {
            return;
        }
        String link = context.getResources().getString(R.string.sm3feedLink) + "advertisement_page.php";
        if (sm3MDNew.appUtils.database == null) {
            sm3MDNew.appUtils.initAnalytics(context);
        } else if (!sm3MDNew.appUtils.database.isOpen()) {
            sm3MDNew.appUtils.database.open();
        }

        String[][] items = fetchRecords(link, null, null,
                new String[]{"advertisement_id", "page_id", "start_date", "end_date"});
        if (items == null) {
            return;
        }
        int totalItems = items.length;
        if (totalItems < 1) {
            return;
        }
        if (items[0].length < 2) {
            return;
        }

        // The table is cleared only after a non-empty, well-formed reply, so a failed or empty
        // fetch keeps the old page assignments.
        sm3MDNew.appUtils.database.clearTable(AnalyticsKeys.AD_PAGE_TABLE);
        for (int a = 0; a < totalItems; a++) {
            sm3MDNew.appUtils.database.insertAdPage(new String[]{items[a][0], items[a][1],
                    "" + sm3MDNew.appUtils.parseTime(items[a][2], separator), "" + sm3MDNew.appUtils.parseTime(items[a][3], separator)});
        }
    }

    /**
     * Turns a JSON array reply into a table of strings with one row per element and one column per
     * name in fields. Returns null when httpGet failed or the array is empty. When the reply does
     * not start with "[", it returns a single one-cell row holding an error message. Each value
     * has its div and p tags turned into "<br>" breaks and CRLF into LF before storage.
     */
    private String[][] fetchRecords(String link, String[] params, String[] values, String[] fields) {
        String response = httpGet(link, params, values);
        if (response == null) {
            return null;
        }

        // httpGet trims the body, so only a reply whose first non-blank character is "[" counts as
        // data. Anything else, such as an HTML error page, yields the one-cell row that callers
        // spot by its length.
        if (!response.startsWith("[")) {
            return new String[][]{{"Server Error. Please try again later or contact support\ufffd(+95)09-00000000"}};
        }

        // Because the body starts with "[", the first bracket is at index 0. Cutting at the last
        // "]" drops any text after the array, so "[{..}]x" becomes "[{..}]".
        int firstBracketIndex = response.indexOf("[");
        int lastBracketIndex = response.lastIndexOf("]");
        int jsonStringLength = lastBracketIndex - firstBracketIndex;
        // An empty array "[]" means there is nothing to return
        if (lastBracketIndex > firstBracketIndex && jsonStringLength == 1) {
            return null;
        }
        String jsonString = response.substring(firstBracketIndex, lastBracketIndex + 1);

        JSONArray jsonArray;
        String[][] items = null;
        try {
            jsonArray = new JSONArray(jsonString);
            int jsonArrLength = jsonArray.length();
            if (jsonArrLength < 1) {
                return null;
            }

            int totalFields = fields.length;
            // Columns follow the order of fields, which is what the callers' fixed indexes refer
            // to.
            items = new String[jsonArrLength][totalFields];
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            for (int b = 0; b < jsonArrLength; b++) {
                jsonObject = jsonArray.getJSONObject(b);

                for (int a = 0; a < totalFields; a++) {
                    // getString throws when a field is missing, which ends parsing in the catch
                    // below and leaves the later cells null in the returned array. A JSON null
                    // comes back as the text "null".
                    String value = jsonObject.getString(fields[a]);
                    if (value != null) {
                        // Example: "<div>a</div><div><br></div>" first becomes "<div>a</div><br>",
                        // then "<br>a</div><br>", then "<br>a<br>". The patterns are regular
                        // expressions but hold no special characters.
                        value = value.replaceAll("<div><br></div>", "<br>").replaceAll("<div>", "<br>").replaceAll("</div>", "").replaceAll("<p>", "<br>").
                                replaceAll("</p>", "").replaceAll("<P>", "<br>").replaceAll("</P>", "").replaceAll("\r\n", "\n");
                    }
                    items[b][a] = value;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Does not fetch the picture itself. It calls relativePath with the query values and takes the
     * reply body as the picture URL in paths[0], with paths[1] the local target, downloadFolder
     * plus uniqueFileName of that URL. When the reply is null or blank, paths[0] is "" and
     * paths[1] is defaultPath. In syncMovies, for id 7, that gives {"", "/7"}.
     */
    private String[] downloadImage(String relativePath, String[] params, String[] values, String defaultPath, String downloadFolder) {
        String[] paths = new String[2];

        paths[0] = httpGet(relativePath, params, values);
        if (paths[0] == null || paths[0].trim().length() < 1) {
            paths[0] = "";
            paths[1] = defaultPath;
        } else {
            paths[1] = downloadFolder + sm3MDNew.appUtils.uniqueFileName(paths[0]);
        }
        return paths;
    }

    /** The link with the query of the given parameters and values appended. */
    public String fillTemplate(String link, String[] params, String[] values) {
        int totalValues = 0;
        if (params != null) {
            totalValues = params.length;
        }
        for (int a = 0; a < totalValues; a++) {
            // Example: params {"time", "mac_address"} and values {"t", "m"} turn "x.php" into
            // "x.php?time=t&mac_address=m". null params leave the link unchanged, and values must
            // hold at least as many entries as params.
            String link2 = (a == 0) ? "?" : "&";
            link += link2 + params[a] + "=" + values[a];
        }
        return link;
    }

    /**
     * Fetches link with the query from fillTemplate and returns the whole body as one trimmed
     * string, or null when connecting, executing or reading throws.
     */
    public String httpGet(String link, String[] params, String[] values) {
        link = fillTemplate(link, params, values);
        String output = null;
        try {
            BasicHttpParams params2 = new BasicHttpParams();
            // Waits at most 10 s for a pooled connection, 60 s to connect and 60 s between reads.
            ConnManagerParams.setTimeout(params2, 10_000L);
            HttpConnectionParams.setConnectionTimeout(params2, 60_000);
            HttpConnectionParams.setSoTimeout(params2, 60_000);

            HttpClient httpClient = new DefaultHttpClient(params2);
            HttpGet request = new HttpGet(link);

            // The body is read whatever the HTTP status, so an error page also comes back as text.
            HttpResponse rm = httpClient.execute(request);
            InputStream inputStream = rm.getEntity().getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            StringBuilder builder = new StringBuilder();

            // readLine strips line breaks and they are not added back, so "a\nb" becomes "ab".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            inputStream.close();
            output = builder.toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Posts a one-field JSON object and returns the HTTP status code. When postJson gives null,
     * reading its status throws inside the try, so the result stays 0. A put failure also leaves
     * it 0.
     */
    public int postFieldForCode(String url, String field, String value) {
        HttpResponse response;
        int statusCode = 0;
        JSONObject data = new JSONObject();
        try {
            data.put(field, value);

            response = postJson(url, data);
            statusCode = response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusCode;
    }

    /**
     * Posts the user info JSON from buildUserInfoJson and returns the reply body as text. The
     * result is null when no response came back or reading the entity threw.
     */
    public String postForResponse(Context context, String url, String[] info) {
        HttpResponse response;
        JSONObject data = buildUserInfoJson(context, info);
        String output = null;

        response = postJson(url, data);
        if (response == null) {
            return output;
        }

        try {
            output = EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Asks the RequestLink endpoint about a product version with type=version, version_no and
     * product_code. It returns the first row as [version_status, filepath, version_no], or null
     * when fetchRecords gave null.
     */
    public String[] checkVersion(Context context, String productCode, String versionNo) {
        String link = context.getResources().getString(R.string.RequestLink);

        String[][] items = fetchRecords(link, new String[]{"type", "version_no", "product_code"},
                new String[]{"version", versionNo, productCode},
                new String[]{"version_status", "filepath", "version_no"});
        // When the reply was not a JSON array, this first row is the one-cell error message and
        // has no index 1 or 2.
        return items != null ? items[0] : null;
    }

    /**
     * For one advertisement, each image row is passed to updateImageRecord with its column [6],
     * and the file at its relative path [3] is deleted under localRoot. syncAdvertisements calls
     * this on every stored advertisement it touches.
     */
    protected void deleteImageFiles(String localRoot, String advertisementID) {
        int totalRows = sm3MDNew.appUtils.database.countRows(AnalyticsKeys.AD_IMAGE_TABLE);
        if (totalRows < 1) {
            return;
        }
        String[][] items = sm3MDNew.appUtils.database.getAdImageRows(advertisementID);
        if (items == null) {
            return;
        }

        int totalItems = items.length;
        for (int a = 0; a < totalItems; a++) {
            sm3MDNew.appUtils.database.updateImageRecord(advertisementID, items[a][6]);
            String imagePath = sm3MDNew.appUtils.toLocalPath(items[a][3], localRoot);
            File imageFile = new File(imagePath);
            // A file already gone is skipped; the row update has already happened by then.
            if (imageFile.exists()) {
                imageFile.delete();
            }
        }
    }

    /**
     * Runs the advertisement syncs and then the data loader, once at a time. A null context, a
     * finishing activity, or a destroyed one when canCheckDestroyed allows the check, all skip the
     * run. So does a run already marked by updating.
     */
    public void syncAll(Activity context) {
        if (context == null) {
            return;
        } else if (!context.isFinishing() && !updating && (!sm3MDNew.appUtils.canCheckDestroyed() || !context.isDestroyed())) {
            updating = true;
            // Advertisements go first because they clear the image files of each touched
            // advertisement. The image sync then rebuilds them, and the loader runs last so it
            // reads the tables after all three wrote them.
            syncAdvertisements(context);
            syncAdvertisementImages(context);
            syncAdvertisementPages(context);
            sm3MDNew.appUtils.dataLoader.load(context);
            updating = false;
        }
    }

    /**
     * Mirrors the cinemas changed since the last sync. Rows use [0] ID, [1] city, [2] name, [3]
     * address, [4] phone, [5] call-button flag, [6] deleted and [7] time_log.
     */
    public void syncCinemas(Activity context) {
        if (context.isFinishing()) {
            return;
        }
        String link = context.getResources().getString(R.string.sm3feedLink) + "cinema.php";
        if (sm3MDNew.appUtils.database == null) {
            sm3MDNew.appUtils.initAnalytics(context);
        } else if (!sm3MDNew.appUtils.database.isOpen()) {
            sm3MDNew.appUtils.database.open();
        }

        long lastUpdate = sm3MDNew.appUtils.database.getLastUpdateTime(AnalyticsKeys.CINEMA_TABLE);
        String lastTime = sm3MDNew.appUtils.formatDate(lastUpdate, "yyyy" + separator + "MM" + separator + "dd" + separator + "HH" + separator + "mm" + separator + "ss", false);

        String[][] items = fetchRecords(link, new String[]{timeKey}, new String[]{lastTime},
                new String[]{"ID", "city", "name", "address", "ph", "callbtnonoff", "deleted", "time_log"});
        if (items == null) {
            return;
        }
        int totalItems = items.length;
        if (totalItems < 1) {
            return;
        }
        if (items[0].length < 2) {
            return;
        }

        String cinemaID;
        for (int a = 0; a < totalItems; a++) {
            // findRecordId gives the local id as text, blank when the feed id is not stored. A
            // deleted value of "0" removes a known cinema, and any other value rewrites its fields
            // and parsed time.
            cinemaID = sm3MDNew.appUtils.database.findRecordId(AnalyticsKeys.CINEMA_TABLE, items[a][0]);
            if (cinemaID.trim().length() > 0) {
                if (items[a][6].equals("0")) {
                    sm3MDNew.appUtils.database.deleteRecord(AnalyticsKeys.CINEMA_TABLE, cinemaID);
                } else {
                    sm3MDNew.appUtils.database.updateCinema(cinemaID, new String[]{items[a][1],
                            items[a][2], items[a][3], items[a][4], items[a][5], "" + sm3MDNew.appUtils.parseTime(items[a][7], separator)});
                }
            } else if (!items[a][6].equals("0")) {
                sm3MDNew.appUtils.database.insertCinema(new String[]{items[a][0], items[a][1],
                        items[a][2], items[a][3], items[a][4], items[a][5],
                        "" + sm3MDNew.appUtils.parseTime(items[a][7], separator)});
            }
        }
    }

    /**
     * Rebuilds the cinema-movie table from the feed, storing cinema, movie, showtimes and parsed
     * start and end dates for each row.
     */
    public void syncCinemaMovies(Activity context) {
        if (context.isFinishing()) {
            return;
        }
        String link = context.getResources().getString(R.string.sm3feedLink) + "cinema_movie.php";
        if (sm3MDNew.appUtils.database == null) {
            sm3MDNew.appUtils.initAnalytics(context);
        } else if (!sm3MDNew.appUtils.database.isOpen()) {
            sm3MDNew.appUtils.database.open();
        }

        // The time query is sent with an empty value, so the request carries "time=" and no last
        // sync time.
        String[][] items = fetchRecords(link, new String[]{timeKey}, new String[]{""},
                new String[]{"cinema", "movie", "showtimes", "start_date", "end_date", "deleted"});
        if (items == null) {
            return;
        }
        int totalItems = items.length;
        if (totalItems < 1) {
            return;
        }
        if (items[0].length < 2) {
            return;
        }

        long startDate, endDate;
        // This is a full replace: the table is emptied only after a usable reply, and every
        // fetched row is inserted again.
        sm3MDNew.appUtils.database.clearTable(AnalyticsKeys.CINEMA_MOVIE_TABLE);
        for (int a = 0; a < totalItems; a++) {
            startDate = sm3MDNew.appUtils.parseTime(items[a][3], FeedUpdater.separator);
            // A blank end date is stored as 0; a set one goes through parseTime.
            endDate = (items[a][4].trim().length() < 1) ? 0 : sm3MDNew.appUtils.parseTime(items[a][4], FeedUpdater.separator);
            sm3MDNew.appUtils.database.insertCinemaMovie(new String[]{items[a][0], items[a][1], items[a][2],
                    startDate + "", endDate + ""});
        }
    }

    /**
     * Mirrors the cities changed since the last sync: [0] ID, [1] name, [2] deleted, [3] time_log.
     * A deleted value of "0" removes a known city or skips an unknown one. Any other value updates
     * or inserts it.
     */
    public void syncCities(Activity context) {
        if (context.isFinishing()) {
            return;
        }
        String link = context.getResources().getString(R.string.sm3feedLink) + "city.php";
        if (sm3MDNew.appUtils.database == null) {
            sm3MDNew.appUtils.initAnalytics(context);
        } else if (!sm3MDNew.appUtils.database.isOpen()) {
            sm3MDNew.appUtils.database.open();
        }

        long lastUpdate = sm3MDNew.appUtils.database.getLastUpdateTime(AnalyticsKeys.CITY_TABLE);
        String lastTime = sm3MDNew.appUtils.formatDate(lastUpdate, "yyyy" + separator + "MM" + separator + "dd" + separator + "HH" + separator + "mm" + separator + "ss", false);

        String[][] items = fetchRecords(link, new String[]{timeKey}, new String[]{lastTime}, new String[]{"ID", "name", "deleted", "time_log"});
        if (items == null) {
            return;
        }
        int totalItems = items.length;
        if (totalItems < 1) {
            return;
        }
        if (items[0].length < 2) {
            return;
        }

        String cityID;
        for (int a = 0; a < totalItems; a++) {
            cityID = sm3MDNew.appUtils.database.findRecordId(AnalyticsKeys.CITY_TABLE, items[a][0]);
            if (cityID.trim().length() > 0) {
                if (items[a][2].equals("0")) {
                    sm3MDNew.appUtils.database.deleteRecord(AnalyticsKeys.CITY_TABLE, cityID);
                } else {
                    sm3MDNew.appUtils.database.updateCity(cityID, new String[]{items[a][1],
                            "" + sm3MDNew.appUtils.parseTime(items[a][3], separator)});
                }
            } else if (!items[a][2].equals("0")) {
                sm3MDNew.appUtils.database.insertCity(new String[]{items[a][0], items[a][1],
                        "" + sm3MDNew.appUtils.parseTime(items[a][3], separator)});
            }
        }
    }

    /**
     * Mirrors crawler items, creating their table when missing. A stored item is removed or
     * rewritten with a recomputed lifetime. A new one is inserted only when it passes several
     * checks: its end date is not past, it is not marked deleted, its lifetime reaches the cutoff
     * and its status is "1". Line breaks in the body become spaces before storage.
     */
    public void syncCrawlerItems(Activity context) {
        if (context == null || context.isFinishing()) {
            return;
        }
        String link = context.getResources().getString(R.string.sm3feedLink) + "crawler.php";
        if (sm3MDNew.appUtils.database == null) {
            sm3MDNew.appUtils.initAnalytics(context);
        } else if (!sm3MDNew.appUtils.database.isOpen()) {
            sm3MDNew.appUtils.database.open();
        }

        // The crawler table is created before its last update time is read, so the time lookup has
        // a table to query.
        if (!sm3MDNew.appUtils.database.tableExists(AnalyticsKeys.CRAWLER_TABLE)) {
            sm3MDNew.appUtils.database.createCrawlerTable();
        }

        String localRoot = sm3MDNew.appUtils.store.getStorageRoot();
        long lastUpdate = sm3MDNew.appUtils.database.getLastUpdateTime(AnalyticsKeys.CRAWLER_TABLE);
        String lastTime = sm3MDNew.appUtils.formatDate(lastUpdate, "yyyy" + separator + "MM" + separator + "dd" + separator + "HH" + separator + "mm" + separator + "ss", false);

        String[][] items = fetchRecords(link, new String[]{timeKey}, new String[]{lastTime},
                new String[]{"ID", "body", "lifetime", "type", "start_date", "end_date", "deleted", "time_log", "status"});

        if (items == null) {
            return;
        }
        int totalItems = items.length;
        // Unlike most syncs here, a zero-length result is let through and the loop does nothing.
        // Only the one-cell error row stops the method.
        if (totalItems > 0 && items[0].length < 2) {
            return;
        }

        String[] savedItem;
        long currentTime;
        long totalLifetime;
        long startDate, endDate;
        currentTime = System.currentTimeMillis();

        long minuteLifetime;
        // getCutoffTime gives the lower bound that a new item's lifetime end must reach.
        long minEndDate = sm3MDNew.appUtils.getCutoffTime();

        for (int a = 0; a < totalItems; a++) {
            savedItem = sm3MDNew.appUtils.database.getCrawlerItem(items[a][0]);
            // The end date is parsed for every row, but only the new-item branch compares it with
            // the current time.
            endDate = sm3MDNew.appUtils.parseTime(items[a][5], FeedUpdater.separator);

            if (savedItem != null) {
                // A stored item is removed when deleted is "0" or status is anything but "1".
                // Otherwise it is rewritten with its body's CRLFs turned into spaces.
                if (items[a][6].equals("0") || items[a][8].equals("1") == false) {
                    sm3MDNew.appUtils.database.deleteRecord(AnalyticsKeys.CRAWLER_TABLE, items[a][0]);
                } else {
                    startDate = sm3MDNew.appUtils.parseTime(items[a][4], FeedUpdater.separator);
                    if (items[a][1].contains("\r\n")) {
                        items[a][1] = items[a][1].replaceAll("\r\n", " ");
                    }
                    // addLifetime takes the saved value in column 0 and the feed lifetime [2]
                    // parsed as an int, so a non-numeric lifetime throws out of the method. The
                    // saved value is written back unchanged in the update.
                    totalLifetime = sm3MDNew.appUtils.addLifetime(Long.parseLong(savedItem[0]), Integer.parseInt(items[a][2]));

                    sm3MDNew.appUtils.database.updateCrawler(items[a][0], new String[]{sm3MDNew.appUtils.toRelativePath(localRoot, items[a][1]), items[a][2],
                            items[a][3], startDate + "", endDate + "", savedItem[0], totalLifetime + "", "" + sm3MDNew.appUtils.parseTime(items[a][7], FeedUpdater.separator)});
                }
            } else {
                // For a new item, type "0" takes the cutoff itself as its lifetime end, so it
                // always passes the cutoff test below. Other types end at the current time plus
                // their lifetime, via addLifetime.
                if (items[a][3].equals("0")) {
                    minuteLifetime = minEndDate;
                } else {
                    minuteLifetime = sm3MDNew.appUtils.addLifetime(currentTime, Integer.parseInt(items[a][2]));
                }
                // An item whose end date is already past is skipped before any other test.
                if (currentTime > endDate) {
                    continue;
                }
                if (items[a][6].equals("0") || minuteLifetime < minEndDate || items[a][8].equals("1") == false) {
                    continue;
                }
                startDate = sm3MDNew.appUtils.parseTime(items[a][4], FeedUpdater.separator);
                if (items[a][1].contains("\r\n")) {
                    items[a][1] = items[a][1].replaceAll("\r\n", " ");
                }

                // Columns inserted: id, body as a relative path, lifetime, type, start and end
                // dates, the current time, the computed lifetime end and the parsed time_log.
                sm3MDNew.appUtils.database.insertCrawler(new String[]{items[a][0], sm3MDNew.appUtils.toRelativePath(localRoot, items[a][1]),
                        items[a][2], items[a][3], startDate + "", endDate + "", currentTime + "",
                        minuteLifetime + "", "" + sm3MDNew.appUtils.parseTime(items[a][7], FeedUpdater.separator)});
            }
        }

    }

    /**
     * Mirrors the currencies changed since the last sync, guarded like syncAll against a finished
     * or destroyed activity. A stored currency loses its logo file, then is removed along with its
     * exchange rates, or rewritten. An unknown id is inserted unless marked "0". Logos are queued
     * only when defaultCurrency is set.
     */
    public void syncCurrencies(final Activity context, final boolean defaultCurrency) {
        if (context == null) {
            return;
        } else if (!context.isFinishing() && (!sm3MDNew.appUtils.canCheckDestroyed() || !context.isDestroyed())) {
            String link = context.getResources().getString(R.string.sm3feedLink) + "currency.php";
            if (sm3MDNew.appUtils.database == null) {
                sm3MDNew.appUtils.initAnalytics(context);
            } else if (!sm3MDNew.appUtils.database.isOpen()) {
                sm3MDNew.appUtils.database.open();
            }

            long lastUpdate = sm3MDNew.appUtils.database.getLastUpdateTime(AnalyticsKeys.CURRENCY_TABLE);
            String lastTime = sm3MDNew.appUtils.formatDate(lastUpdate, "yyyy" + separator + "MM" + separator + "dd" + separator + "HH" + separator + "mm" + separator + "ss", false);

            String[][] items = fetchRecords(link, new String[]{timeKey}, new String[]{lastTime},
                    new String[]{"ID", "name", "short_code", "logo", "deleted", "time_log", "base_unit"});
            if (items == null) {
                return;
            }
            int totalItems = items.length;
            if (totalItems < 1) {
                return;
            }
            if (items[0].length < 2) {
                return;
            }

            String localRoot = sm3MDNew.appUtils.store.getStorageRoot();
            String downloadFolder = sm3MDNew.appUtils.store.getStorageRoot() + currencyPath;
            for (int a = 0; a < totalItems; a++) {
                String[] item = sm3MDNew.appUtils.database.getRecord(AnalyticsKeys.CURRENCY_TABLE, items[a][0]);
                if (item != null) {
                    item[1] = sm3MDNew.appUtils.toLocalPath(item[1], localRoot);
                    sm3MDNew.appUtils.deleteFile(item[1]);

                    if (items[a][4].equals("0")) {
                        sm3MDNew.appUtils.database.deleteRecord(AnalyticsKeys.CURRENCY_TABLE, item[0]);

                        // Exchange rates are deleted for the currency only when that table exists
                        // and holds rows.
                        if (sm3MDNew.appUtils.database.tableExists(AnalyticsKeys.EXCHANGE_RATE_TABLE) && sm3MDNew.appUtils.database.countRows(AnalyticsKeys.EXCHANGE_RATE_TABLE) > 0) {
                            sm3MDNew.appUtils.database.deleteExchangeRates(item[0]);
                        }
                        continue;
                    } else {
                        sm3MDNew.appUtils.database.updateCurrency(item[0],
                                new String[]{items[a][1], items[a][2],
                                        sm3MDNew.appUtils.toRelativePath(localRoot, downloadFolder + sm3MDNew.appUtils.uniqueFileName(items[a][3])),
                                        sm3MDNew.appUtils.toRelativePath(localRoot, items[a][3]), "" + sm3MDNew.appUtils.parseTime(items[a][5], separator), items[a][6]});
                    }
                } else if (!items[a][4].equals("0")) {
                    sm3MDNew.appUtils.database.insertCurrency(new String[]{items[a][0], items[a][1],
                            items[a][2], sm3MDNew.appUtils.toRelativePath(localRoot, downloadFolder + sm3MDNew.appUtils.uniqueFileName(items[a][3])),
                            sm3MDNew.appUtils.toRelativePath(localRoot, items[a][3]), "" + sm3MDNew.appUtils.parseTime(items[a][5], separator), items[a][6]});
                } else {
                    continue;
                }

                // The logo is queued only for a row whose deleted value is exactly "1" and when
                // the caller passes defaultCurrency. The row itself is stored regardless of
                // defaultCurrency.
                if (items[a][4].equals("1") && defaultCurrency) {
                    sm3MDNew.appUtils.queueDownload(context, AnalyticsKeys.CURRENCY_TABLE, items[a][0], null, items[a][3],
                            downloadFolder + sm3MDNew.appUtils.uniqueFileName(items[a][3]), null, "", "", 4, -1, downloadFolder);
                }
            }
        }
    }

    /**
     * For every stored currency id, fetches that currency's rates and replaces the stored ones
     * with the fetched rows not marked deleted "0". Returns early when no currencies are stored
     * locally.
     */
    public void syncExchangeRates(Activity context) {
        if (context == null) {
            return;
        } else if (!context.isFinishing() && (!sm3MDNew.appUtils.canCheckDestroyed() || !context.isDestroyed())) {
            String link = context.getResources().getString(R.string.sm3feedLink) + "exrate.php";
            if (sm3MDNew.appUtils.database == null) {
                sm3MDNew.appUtils.initAnalytics(context);
            } else if (!sm3MDNew.appUtils.database.isOpen()) {
                sm3MDNew.appUtils.database.open();
            }
            String[][] localCurrencies = sm3MDNew.appUtils.database.listIds(AnalyticsKeys.CURRENCY_TABLE);
            int totalCurrencies = 0;
            if (localCurrencies != null) {
                totalCurrencies = localCurrencies.length;
            }
            if (totalCurrencies < 1) {
                return;
            }

            String[][] items;
            int totalItems;
            String localRoot = sm3MDNew.appUtils.store.getStorageRoot();
            for (int a = 0; a < totalCurrencies; a++) {
                items = fetchRecords(link, new String[]{"currency_id"}, new String[]{localCurrencies[a][0]},
                        new String[]{"source", "currency", "buy", "sell", "time", "deleted", "time_log"});
                // A failed or empty fetch moves on to the next currency and keeps its stored
                // rates. The error row instead ends the whole method, so later currencies keep
                // their old rates.
                if (items == null) {
                    continue;
                }
                totalItems = items.length;
                if (totalItems > 0 && items[0].length < 2) {
                    return;
                }

                // Old rates are deleted only once a usable reply is in hand; each fetched row not
                // marked "0" is then inserted with parsed time and time_log.
                if (sm3MDNew.appUtils.database.countExchangeRates(localCurrencies[a][0]) > 0) {
                    sm3MDNew.appUtils.database.deleteExchangeRates(localCurrencies[a][0]);
                }

                for (int b = 0; b < totalItems; b++) {
                    if (!items[b][5].equals("0")) {
                        sm3MDNew.appUtils.database.insertExchangeRate(new String[]{items[b][0], items[b][1],
                                sm3MDNew.appUtils.toRelativePath(localRoot, items[b][2]), sm3MDNew.appUtils.toRelativePath(localRoot, items[b][3]),
                                "" + sm3MDNew.appUtils.parseTime(items[b][4], separator), "" + sm3MDNew.appUtils.parseTime(items[b][6], separator)});
                    }
                }

            }
        }
    }

    /**
     * For every stored fuel type id, fetches its rates and replaces the stored ones with the
     * fetched rows not marked "0". A null fetch keeps that type's old rates, and the error row
     * ends the method.
     */
    public void syncFuelRates(Activity context) {
        if (context == null) {
            return;
        } else if (!context.isFinishing() && (!sm3MDNew.appUtils.canCheckDestroyed() || !context.isDestroyed())) {
            String link = context.getResources().getString(R.string.sm3feedLink) + "fuelrate.php";
            if (sm3MDNew.appUtils.database == null) {
                sm3MDNew.appUtils.initAnalytics(context);
            } else if (!sm3MDNew.appUtils.database.isOpen()) {
                sm3MDNew.appUtils.database.open();
            }
            String[][] localFuelTypes = sm3MDNew.appUtils.database.listIds(AnalyticsKeys.FUEL_TYPE_TABLE);
            int totalFuelTypes = 0;
            if (localFuelTypes != null) {
                totalFuelTypes = localFuelTypes.length;
            }
            if (totalFuelTypes < 1) {
                return;
            }

            String[][] items;
            int totalItems;
            String localRoot = sm3MDNew.appUtils.store.getStorageRoot();
            for (int a = 0; a < totalFuelTypes; a++) {
                items = fetchRecords(link, new String[]{"fueltype_id"}, new String[]{localFuelTypes[a][0]},
                        new String[]{"source", "fueltype", "sell", "time", "deleted", "time_log"});
                if (items == null) {
                    continue;
                }
                totalItems = items.length;
                if (totalItems > 0 && items[0].length < 2) {
                    return;
                }

                if (sm3MDNew.appUtils.database.countFuelRates(localFuelTypes[a][0]) > 0) {
                    sm3MDNew.appUtils.database.deleteFuelRates(localFuelTypes[a][0]);
                }

                for (int b = 0; b < totalItems; b++) {
                    if (!items[b][4].equals("0")) {
                        sm3MDNew.appUtils.database.insertFuelRate(new String[]{items[b][0], items[b][1],
                                sm3MDNew.appUtils.toRelativePath(localRoot, items[b][2]),
                                "" + sm3MDNew.appUtils.parseTime(items[b][3], separator), "" + sm3MDNew.appUtils.parseTime(items[b][5], separator)});
                    }
                }

            }
        }
    }

    /**
     * Mirrors the fuel types changed since the last sync, in the same way as syncCurrencies. A
     * stored type loses its logo file, then is removed together with its fuel rates when that
     * table has rows, or is rewritten. Logos of rows marked "1" are queued only when defaultType
     * is set.
     */
    public void syncFuelTypes(Activity context, final boolean defaultType) {
        if (context == null) {
            return;
        } else if (!context.isFinishing() && (!sm3MDNew.appUtils.canCheckDestroyed() || !context.isDestroyed())) {
            String link = context.getResources().getString(R.string.sm3feedLink) + "fueltype.php";
            if (sm3MDNew.appUtils.database == null) {
                sm3MDNew.appUtils.initAnalytics(context);
            } else if (!sm3MDNew.appUtils.database.isOpen()) {
                sm3MDNew.appUtils.database.open();
            }

            long lastUpdate = sm3MDNew.appUtils.database.getLastUpdateTime(AnalyticsKeys.FUEL_TYPE_TABLE);
            String lastTime = sm3MDNew.appUtils.formatDate(lastUpdate, "yyyy" + separator + "MM" + separator + "dd" + separator + "HH" + separator + "mm" + separator + "ss", false);

            String[][] items = fetchRecords(link, new String[]{timeKey}, new String[]{lastTime},
                    new String[]{"ID", "name", "short_code", "logo", "deleted", "time_log", "base_unit"});
            if (items == null) {
                return;
            }
            int totalItems = items.length;
            if (totalItems < 1) {
                return;
            }
            if (items[0].length < 2) {
                return;
            }

            String localRoot = sm3MDNew.appUtils.store.getStorageRoot();
            String downloadFolder = sm3MDNew.appUtils.store.getStorageRoot() + fuelPath;
            for (int a = 0; a < totalItems; a++) {
                String[] item = sm3MDNew.appUtils.database.getRecord(AnalyticsKeys.FUEL_TYPE_TABLE, items[a][0]);
                String currentFile = downloadFolder + sm3MDNew.appUtils.uniqueFileName(items[a][3]);

                if (item != null) {
                    item[1] = sm3MDNew.appUtils.toLocalPath(item[1], localRoot);
                    sm3MDNew.appUtils.deleteFile(item[1]);

                    if (items[a][4].equals("0")) {
                        sm3MDNew.appUtils.database.deleteRecord(AnalyticsKeys.FUEL_TYPE_TABLE, item[0]);

                        if (sm3MDNew.appUtils.database.tableExists(AnalyticsKeys.FUEL_RATE_TABLE) && sm3MDNew.appUtils.database.countRows(AnalyticsKeys.FUEL_RATE_TABLE) > 0) {
                            sm3MDNew.appUtils.database.deleteFuelRates(item[0]);
                        }
                        continue;
                    } else {
                        sm3MDNew.appUtils.database.updateFuelType(item[0],
                                new String[]{items[a][1], items[a][2],
                                        sm3MDNew.appUtils.toRelativePath(localRoot, currentFile),
                                        sm3MDNew.appUtils.toRelativePath(localRoot, items[a][3]), "" + sm3MDNew.appUtils.parseTime(items[a][5], separator), items[a][6]});
                    }
                } else if (!items[a][4].equals("0")) {
                    sm3MDNew.appUtils.database.insertFuelType(new String[]{items[a][0], items[a][1],
                            items[a][2], sm3MDNew.appUtils.toRelativePath(localRoot, currentFile),
                            sm3MDNew.appUtils.toRelativePath(localRoot, items[a][3]), "" + sm3MDNew.appUtils.parseTime(items[a][5], separator), items[a][6]});
                } else {
                    continue;
                }

                if (items[a][4].equals("1") && defaultType) {
                    sm3MDNew.appUtils.queueDownload(context, AnalyticsKeys.FUEL_TYPE_TABLE, items[a][0], null, items[a][3],
                            currentFile, null, "", "", 4, -1, downloadFolder);
                }
            }
        }
    }

    /**
     * Mirrors the gold markets changed since the last sync. A deleted value of "0" removes a known
     * market and, when the gold price table exists and holds rows, its prices. Other values update
     * a known market or insert a new one with name, short code, parsed time and currency unit.
     */
    public void syncGoldMarkets(Activity context) {
        if (context == null) {
            return;
        } else if (!context.isFinishing() && (!sm3MDNew.appUtils.canCheckDestroyed() || !context.isDestroyed())) {
            String link = context.getResources().getString(R.string.sm3feedLink) + "goldmarket.php";
            if (sm3MDNew.appUtils.database == null) {
                sm3MDNew.appUtils.initAnalytics(context);
            } else if (!sm3MDNew.appUtils.database.isOpen()) {
                sm3MDNew.appUtils.database.open();
            }

            long lastUpdate = sm3MDNew.appUtils.database.getLastUpdateTime(AnalyticsKeys.GOLD_MARKET_TABLE);
            String lastTime = sm3MDNew.appUtils.formatDate(lastUpdate, "yyyy" + separator + "MM" + separator + "dd" + separator + "HH" + separator + "mm" + separator + "ss", false);

            String[][] items = fetchRecords(link, new String[]{timeKey}, new String[]{lastTime},
                    new String[]{"ID", "name", "short_code", "deleted", "time_log", "currency_unit"});
            if (items == null) {
                return;
            }
            int totalItems = items.length;
            if (totalItems < 1) {
                return;
            }
            if (items[0].length < 2) {
                return;
            }

            String marketID;
            for (int a = 0; a < totalItems; a++) {
                marketID = sm3MDNew.appUtils.database.findRecordId(AnalyticsKeys.GOLD_MARKET_TABLE, items[a][0]);
                if (marketID.trim().length() > 0) {
                    if (items[a][3].equals("0")) {
                        sm3MDNew.appUtils.database.deleteRecord(AnalyticsKeys.GOLD_MARKET_TABLE, marketID);

                        if (sm3MDNew.appUtils.database.tableExists(AnalyticsKeys.GOLD_PRICE_TABLE) && sm3MDNew.appUtils.database.countRows(AnalyticsKeys.GOLD_PRICE_TABLE) > 0) {
                            sm3MDNew.appUtils.database.deleteGoldPrices(marketID);
                        }
                    } else {
                        sm3MDNew.appUtils.database.updateGoldMarket(marketID, new String[]{items[a][1],
                                items[a][2], "" + sm3MDNew.appUtils.parseTime(items[a][4], separator), items[a][5]});
                    }
                } else if (!items[a][3].equals("0")) {
                    sm3MDNew.appUtils.database.insertGoldMarket(new String[]{items[a][0],
                            items[a][1], items[a][2], "" + sm3MDNew.appUtils.parseTime(items[a][4], separator), items[a][5]});
                }
            }

        }
    }

    /**
     * For every stored gold market id, fetches its prices and replaces the stored ones with the
     * fetched rows not marked "0". A null fetch keeps that market's old prices, and the error row
     * ends the method.
     */
    public void syncGoldPrices(Activity context) {
        if (context == null) {
            return;
        } else if (!context.isFinishing() && (!sm3MDNew.appUtils.canCheckDestroyed() || !context.isDestroyed())) {
            String link = context.getResources().getString(R.string.sm3feedLink) + "goldprice.php";
            if (sm3MDNew.appUtils.database == null) {
                sm3MDNew.appUtils.initAnalytics(context);
            } else if (!sm3MDNew.appUtils.database.isOpen()) {
                sm3MDNew.appUtils.database.open();
            }
            String[][] localMarkets = sm3MDNew.appUtils.database.listIds(AnalyticsKeys.GOLD_MARKET_TABLE);
            int totalMarkets = 0;
            if (localMarkets != null) {
                totalMarkets = localMarkets.length;
            }
            if (totalMarkets < 1) {
                return;
            }

            String[][] items;
            int totalItems;
            String localRoot = sm3MDNew.appUtils.store.getStorageRoot();
            for (int a = 0; a < totalMarkets; a++) {
                items = fetchRecords(link, new String[]{"market_id"}, new String[]{localMarkets[a][0]},
                        new String[]{"source", "market", "price", "time", "deleted", "time_log"});
                if (items == null) {
                    continue;
                }
                totalItems = items.length;
                if (totalItems > 0 && items[0].length < 2) {
                    return;
                }

                if (sm3MDNew.appUtils.database.countGoldPrices(localMarkets[a][0]) > 0) {
                    sm3MDNew.appUtils.database.deleteGoldPrices(localMarkets[a][0]);
                }
                for (int b = 0; b < totalItems; b++) {
                    if (!items[b][4].equals("0")) {
                        sm3MDNew.appUtils.database.insertGoldPrice(new String[]{items[b][0], items[b][1],
                                sm3MDNew.appUtils.toRelativePath(localRoot, items[b][2]),
                                "" + sm3MDNew.appUtils.parseTime(items[b][3], separator), "" + sm3MDNew.appUtils.parseTime(items[b][5], separator)});
                    }
                }

            }
        }
    }

    /**
     * Replaces the international rate table with the feed's full list; no time query is sent. A
     * null fetch returns before the table is cleared, so old rates stay.
     */
    public void syncInternationalRates(Activity context) {
        if (context == null) {
            return;
        } else if (!context.isFinishing() && (!sm3MDNew.appUtils.canCheckDestroyed() || !context.isDestroyed())) {
            String link = context.getResources().getString(R.string.sm3feedLink) + "international_exrate.php";
            if (sm3MDNew.appUtils.database == null) {
                sm3MDNew.appUtils.initAnalytics(context);
            } else if (!sm3MDNew.appUtils.database.isOpen()) {
                sm3MDNew.appUtils.database.open();
            }

            String[][] items = fetchRecords(link, null, null,
                    new String[]{"currency", "rate", "base_unit", "time", "src_short_code", "src_desc"});

            if (items == null) {
                return;
            }
            int totalItems = items.length;
            if (totalItems > 0 && items[0].length < 2) {
                return;
            }
            String localRoot = sm3MDNew.appUtils.store.getStorageRoot();

            if (sm3MDNew.appUtils.database.countRows(AnalyticsKeys.INTERNATIONAL_RATE_TABLE) > 0) {
                sm3MDNew.appUtils.database.clearTable(AnalyticsKeys.INTERNATIONAL_RATE_TABLE);
            }
            for (int a = 0; a < totalItems; a++) {
                sm3MDNew.appUtils.database.insertInternationalRate(new String[]{items[a][0], sm3MDNew.appUtils.toRelativePath(localRoot, items[a][1]),
                        items[a][2], "" + sm3MDNew.appUtils.parseTime(items[a][3], separator), items[a][4], items[a][5]});
            }
        }
    }

    /**
     * Mirrors business-online records changed since the last sync, taking a plain Context with no
     * finishing check. A record is kept only while its deleted value is not "0", its end date is
     * not past and its status parses to 1. A stored record first loses its file and its business
     * images. Two empty video paths are stored in every row.
     */
    public void syncBusinessOnline(Context context) {
        String link = context.getResources().getString(R.string.sm3MDBusinessOnlineLink) + "Mdbusinessonline";
        if (sm3MDNew.appUtils.database == null) {
            sm3MDNew.appUtils.initAnalytics(context);
        } else if (!sm3MDNew.appUtils.database.isOpen()) {
            sm3MDNew.appUtils.database.open();
        }

        String localRoot = sm3MDNew.appUtils.store.getStorageRoot();
        long lastUpdate = sm3MDNew.appUtils.database.getLastUpdateTime(AnalyticsKeys.BUSINESS_ONLINE_TABLE);
        String lastTime = sm3MDNew.appUtils.formatDate(lastUpdate, "yyyy" + separator + "MM" + separator + "dd" + separator + "HH" + separator + "mm" + separator + "ss", false);

        String[][] items = fetchRecords(link, new String[]{timeKey}, new String[]{lastTime}, new String[]{"id", "business_id", "sub_cat_id",
                "start_date", "end_date", "img_path", "extension", "status", "type", "deleted", "time_log", "city_id"});
        if (items == null) {
            return;
        }
        int totalItems = items.length;
        if (totalItems < 1) {
            return;
        }
        if (items[0].length < 2) {
            return;
        }
        String[] videoPaths = {"", ""};

        String[] item = null;
        long currentTime = System.currentTimeMillis(), endDate;
        for (int a = 0; a < totalItems; a++) {
            // With no earlier sync time the lookup is skipped, so item stays null and every row
            // goes down the insert branch.
            if (lastUpdate > 0) {
                item = sm3MDNew.appUtils.database.getBusinessOnline(items[a][0]);
            }

            // A missing sub-category or city id, whether null, the text "null" or blank, is stored
            // as "0".
            if (items[a][2] == null || items[a][2].equalsIgnoreCase("null") || items[a][2].trim().length() < 1) {
                items[a][2] = "0";
            }

            if (items[a][11] == null || items[a][11].equalsIgnoreCase("null") || items[a][11].trim().length() < 1) {
                items[a][11] = "0";
            }

            endDate = sm3MDNew.appUtils.parseTime(items[a][4], FeedUpdater.separator);
            if (item != null) {
                sm3MDNew.appUtils.deleteFile(sm3MDNew.appUtils.toLocalPath(item[0], localRoot));

                downloadBusinessImages(localRoot, items[a][0]);

                // Any one of a deleted value of "0", an end date before now, or a status other
                // than 1 removes the stored record. The status is parsed as an int, so non-numeric
                // text throws.
                if (items[a][9].equals("0") || endDate < currentTime || Integer.parseInt(items[a][7]) != 1) {
                    sm3MDNew.appUtils.database.deleteRecord(AnalyticsKeys.BUSINESS_ONLINE_TABLE, items[a][0]);
                    continue;
                } else {
                    // Without an extension the image path [5] is blanked before storage; the same
                    // rule applies on insert.
                    if (items[a][6].trim().length() < 1) {
                        items[a][5] = "";
                    }
                    sm3MDNew.appUtils.database.updateBusinessOnline(items[a][0], new String[]{items[a][1],
                            items[a][2], "" + sm3MDNew.appUtils.parseTime(items[a][3], FeedUpdater.separator), endDate + "", items[a][7],
                            sm3MDNew.appUtils.toRelativePath(localRoot, items[a][5]), sm3MDNew.appUtils.toRelativePath(localRoot, videoPaths[0]),
                            sm3MDNew.appUtils.toRelativePath(localRoot, videoPaths[1]), items[a][6], items[a][8],
                            "" + sm3MDNew.appUtils.parseTime(items[a][10], FeedUpdater.separator), items[a][11]});
                }
            } else if (!items[a][9].equals("0") && endDate >= currentTime && Integer.parseInt(items[a][7]) == 1) {
                if (items[a][6].trim().length() < 1) {
                    items[a][5] = "";
                }
                sm3MDNew.appUtils.database.insertBusinessOnline(new String[]{items[a][0], items[a][1],
                        items[a][2], sm3MDNew.appUtils.parseTime(items[a][3], FeedUpdater.separator) + "",
                        endDate + "", items[a][7], sm3MDNew.appUtils.toRelativePath(localRoot, items[a][5]),
                        sm3MDNew.appUtils.toRelativePath(localRoot, videoPaths[0]), sm3MDNew.appUtils.toRelativePath(localRoot, videoPaths[1]),
                        items[a][6], items[a][8], "" + sm3MDNew.appUtils.parseTime(items[a][10], FeedUpdater.separator), items[a][11]});
            }
        }

    }

    /**
     * Mirrors business-online images changed since the last sync inside one database transaction.
     * Each stored image for an id and priority pair loses its row and two files. Rows whose
     * deleted value is exactly "1" are inserted again with a thumbnail path under dealThumbPath. A
     * failed insert stops the loop and rolls the transaction back.
     */
    public void syncBusinessOnlineImages(Context context) {
        String link = context.getResources().getString(R.string.sm3MDBusinessOnlineLink) + "Mdbusinessonline_image";
        if (sm3MDNew.appUtils.database == null) {
            sm3MDNew.appUtils.initAnalytics(context);
        } else if (!sm3MDNew.appUtils.database.isOpen()) {
            sm3MDNew.appUtils.database.open();
        }

        String localRoot = sm3MDNew.appUtils.store.getStorageRoot();
        long lastUpdate = sm3MDNew.appUtils.database.getLastUpdateTime("tbl_MD_onlineB_Img");
        String lastTime = sm3MDNew.appUtils.formatDate(lastUpdate, "yyyy" + separator + "MM" + separator + "dd" + separator + "HH" + separator + "mm" + separator + "ss", false);

        String[][] items = fetchRecords(link, new String[]{timeKey}, new String[]{lastTime},
                new String[]{"mdbusinessonline_id", "image_thumbnail", "img_path", "extension", "prio", "deleted", "time_log"});
        if (items == null) {
            return;
        }
        int totalItems = items.length;
        if (items.length < 1) {
            return;
        }
        if (items[0].length < 2) {
            return;
        }
        String downloadFolder = sm3MDNew.appUtils.store.getStorageRoot() + dealThumbPath;
        boolean insertFailed = false;
        String[] videoPaths = {"", ""};

        String[] item;
        // All row deletions and inserts share this transaction, which the finally block always
        // ends.
        sm3MDNew.appUtils.database.getDatabase().beginTransaction();
        try {
        for (int a = 0; a < totalItems; a++) {
            item = sm3MDNew.appUtils.database.getBusinessOnlineImage(items[a][0], items[a][4]);

            // Pause every 100 rows to ease memory pressure during large imports
            if (a % 100 == 0) {
                try {
                    System.gc();
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Rows are matched by [0] record id and [4] priority, and both stored files are
            // resolved against localRoot before deletion.
            if (item != null) {
                sm3MDNew.appUtils.database.deleteImageRow(items[a][0], items[a][4]);
                sm3MDNew.appUtils.deleteFile(sm3MDNew.appUtils.toLocalPath(item[0], localRoot));
                sm3MDNew.appUtils.deleteFile(sm3MDNew.appUtils.toLocalPath(item[1], localRoot));
            }

            if (items[a][5].equals("1")) {
                if (items[a][3].trim().length() < 1) {
                    items[a][2] = "";
                }

                // The assignment records whether insertBusinessOnlineImage reported fewer than one
                // row. If so, the loop stops and later rows are not processed.
                if (insertFailed = (sm3MDNew.appUtils.database.insertBusinessOnlineImage(new String[]{items[a][0], sm3MDNew.appUtils.toRelativePath(localRoot, items[a][1]),
                        sm3MDNew.appUtils.toRelativePath(localRoot, downloadFolder + sm3MDNew.appUtils.uniqueFileName(items[a][1])),
                        sm3MDNew.appUtils.toRelativePath(localRoot, items[a][2]), sm3MDNew.appUtils.toRelativePath(localRoot, videoPaths[0]),
                        sm3MDNew.appUtils.toRelativePath(localRoot, videoPaths[1]), items[a][3], items[a][4],
                        "" + sm3MDNew.appUtils.parseTime(items[a][6], separator)}) < 1)) {
                    break;
                }
            }
        }
        // Without setTransactionSuccessful, endTransaction rolls back every row change in the
        // batch. File deletions made earlier in the loop stay done.
        if (!insertFailed) {
            sm3MDNew.appUtils.database.getDatabase().setTransactionSuccessful();
        }
        } finally {
            sm3MDNew.appUtils.database.getDatabase().endTransaction();
        }

    }

    /**
     * Mirrors the movies changed since the last sync. A stored movie loses its image and preview
     * files. It is then removed when mobile_deleted or deleted is "0", or rewritten with a new
     * screen-sized picture URL. New movies not marked "0" are inserted, and pictures are queued
     * when a usable URL comes back.
     */
    public void syncMovies(Activity context) {
        if (context.isFinishing()) {
            return;
        }
        String link = context.getResources().getString(R.string.sm3feedLink) + "movie.php";
        if (sm3MDNew.appUtils.database == null) {
            sm3MDNew.appUtils.initAnalytics(context);
        } else if (!sm3MDNew.appUtils.database.isOpen()) {
            sm3MDNew.appUtils.database.open();
        }

        String localRoot = sm3MDNew.appUtils.store.getStorageRoot();
        long lastUpdate = sm3MDNew.appUtils.database.getLastUpdateTime(AnalyticsKeys.MOVIE_TABLE);
        String lastTime = sm3MDNew.appUtils.formatDate(lastUpdate, "yyyy" + separator + "MM" + separator + "dd" + separator + "HH" + separator + "mm" + separator + "ss", false);

        String[][] items = fetchRecords(link, new String[]{timeKey}, new String[]{lastTime},
                new String[]{"id", "name", "actors", "description", "dimension", "image", "mobile_deleted", "deleted", "extension", "time_log"});
        if (items == null) {
            return;
        }
        int totalItems = items.length;
        if (totalItems < 1) {
            return;
        }
        if (items[0].length < 2) {
            return;
        }

        String downloadFolder = sm3MDNew.appUtils.store.getStorageRoot() + movieGuidePath;
        String[] item, imagePaths;

        int[] screenSize = sm3MDNew.appUtils.getScreenSize(context);
        for (int a = 0; a < totalItems; a++) {
            item = sm3MDNew.appUtils.database.getMovie(items[a][0]);

            if (item != null) {
                item[1] = sm3MDNew.appUtils.toLocalPath(item[1], localRoot);
                sm3MDNew.appUtils.deleteFile(item[1]);
                sm3MDNew.appUtils.deleteFile(item[1] + previewSuffix);

                // Either flag at "0" removes the movie; the same test skips an unknown one.
                if (items[a][6].equals("0") || items[a][7].equals("0")) {
                    sm3MDNew.appUtils.database.deleteRecord(AnalyticsKeys.MOVIE_TABLE, item[0]);
                    continue;
                }

                // When the image endpoint answers nothing, the local path falls back to "/" + id.
                // The update keeps the stored column 2, while an insert puts "0" there.
                imagePaths = downloadImage(items[a][5], new String[]{idKey, widthKey, heightKey, extensionKey},
                        new String[]{items[a][0], "" + screenSize[0], "" + screenSize[1], items[a][8]},
                        "/" + items[a][0], downloadFolder);
                sm3MDNew.appUtils.database.updateMovie(item[0], new String[]{items[a][1],
                        items[a][2], items[a][3], items[a][4], sm3MDNew.appUtils.toRelativePath(localRoot, imagePaths[1]),
                        sm3MDNew.appUtils.toRelativePath(localRoot, imagePaths[0]), sm3MDNew.appUtils.parseTime(items[a][9], separator) + "",
                        items[a][8], item[2], sm3MDNew.appUtils.toRelativePath(localRoot, items[a][5])});
            } else {
                if (items[a][6].equals("0") || items[a][7].equals("0")) {
                    continue;
                }
                imagePaths = downloadImage(items[a][5], new String[]{idKey, widthKey, heightKey, extensionKey},
                        new String[]{items[a][0], "" + screenSize[0], "" + screenSize[1], items[a][8]},
                        "/" + items[a][0], downloadFolder);
                sm3MDNew.appUtils.database.insertMovie(new String[]{items[a][0], items[a][1], items[a][2],
                        items[a][3], items[a][4], sm3MDNew.appUtils.toRelativePath(localRoot, imagePaths[1]),
                        sm3MDNew.appUtils.toRelativePath(localRoot, imagePaths[0]), sm3MDNew.appUtils.parseTime(items[a][9], separator) + "",
                        items[a][8], "0", sm3MDNew.appUtils.toRelativePath(localRoot, items[a][5])});
            }

            if (imagePaths[0].trim().length() > 0 && !imagePaths[0].endsWith(phpExtension)) {
                sm3MDNew.appUtils.queueDownload(context, AnalyticsKeys.MOVIE_TABLE, items[a][0], null,
                        imagePaths[0], imagePaths[1], items[a][5], items[a][8], "", 3, -1, downloadFolder);
            }
        }
    }

    /** The promotions of the directory's businesses changed since the last one kept (promotion.php), each with its picture. */
    public void syncPromotions(Activity context) {
        // syncPromoRows reads these by index, so the order must hold [0] id, [8] image, [9]
        // extension, [10] deleted and [11] time_log, with dates among [1] to [7].
        syncPromoRows(context, "promotion.php", Tables.PROMOTIONS_TABLE, new String[]{"id", "business_id", "business_name",
                "title", "body", "phone", "start_date", "end_date", "image", "extension", "deleted", "time_log"});
    }

    /** The business profiles changed since the last one kept (business_profile.php), each with its picture. */
    public void syncProfiles(Activity context) {
        // Same index layout as promotions; here end_date at [7] is the only date that
        // syncPromoRows converts.
        syncPromoRows(context, "business_profile.php", Tables.BUSINESS_PROFILES_TABLE, new String[]{"id", "business_id",
                "name", "body", "address", "phone", "website", "end_date", "image", "extension", "deleted", "time_log"});
    }

    /**
     * Replaces the table's rows by the changed ones of the endpoint ([0] id, seven texts (dates "*_date" kept in ms),
     * image, extension, deleted, time_log): a deleted row goes with its picture; a row keeps its favourite flag and
     * counts as new (viewed "0"). A promotion keeps its picture's extension; a profile's pictures have its own folder.
     */
    private void syncPromoRows(Activity context, String endpoint, String table, String[] fields) {
        if (context.isFinishing()) {
            return;
        }
        String localRoot = sm3MDNew.appUtils.store.getStorageRoot();
        long lastUpdate = sm3MDNew.appUtils.database.getLastUpdateTime(table);
        String lastTime = sm3MDNew.appUtils.formatDate(lastUpdate, "yyyy" + separator + "MM" + separator + "dd" + separator + "HH" + separator + "mm" + separator + "ss", false);
        String[][] items = fetchRecords(context.getResources().getString(R.string.sm3feedLink) + endpoint,
                new String[]{timeKey}, new String[]{lastTime}, fields);
        // A null reply, including an empty list, or the one-cell error row ends the sync with no
        // rows touched.
        if (items == null || items[0].length < 2) {
            return;
        }
        // The table name picks the variant: a promotion row has one more column, for the
        // extension, and all promotions share one picture folder.
        boolean promotion = table.equals(Tables.PROMOTIONS_TABLE);
        int[] screenSize = sm3MDNew.appUtils.getScreenSize(context);
        for (String[] item : items) {
            // The stored image value is what cacheImage returned at insert, so it is passed to
            // deleteFile as is. The favourite flag is read before the row is deleted so it can be
            // carried over.
            String[][] old = AnalyticsKeys.rows(sm3MDNew.appUtils.database.getDatabase(), "select image, favourite from " + table + " where _id = ?", item[0]);
            if (old != null) {
                sm3MDNew.appUtils.deleteFile(old[0][0]);
                sm3MDNew.appUtils.database.deleteRecord(table, item[0]);
            }
            // Every fetched id loses its old row first; a deleted value of "0" then leaves it out,
            // and any other value inserts it fresh.
            if (item[10].equals("0")) {
                continue;
            }
            // A promotion picture goes to the root plus "npPromo". A profile picture goes to the
            // root plus "npProfile/" plus its id.
            String folder = localRoot + (promotion ? promotionPath : profilePath + item[0]);
            String[] imagePaths = downloadImage(item[8], new String[]{idKey, widthKey, heightKey, extensionKey},
                    new String[]{item[0], "" + screenSize[0], "" + screenSize[1], item[9]}, "", folder);
            // An empty picture URL stores ""; otherwise cacheImage gets the folder, the URL and a
            // unique file name, and its result is stored.
            String image = imagePaths[0].isEmpty() ? "" : sm3MDNew.appUtils.cacheImage(folder, imagePaths[0], sm3MDNew.appUtils.uniqueFileName(imagePaths[0]));
            // Layout for a promotion, 14 columns: 0 to 7 from the feed, 8 cached image, 9
            // favourite, 10 picture URL, 11 extension, 12 parsed time_log, 13 "0". A profile has
            // 13 columns and puts time_log at 11 and "0" at 12, since row.length - 2 and
            // row.length - 1 follow the size.
            String[] row = java.util.Arrays.copyOf(item, promotion ? 14 : 13);
            for (int a = 1; a < 8; a++) {
                if (fields[a].endsWith("_date")) row[a] = "" + sm3MDNew.appUtils.parseTime(item[a], separator);
            }
            row[8] = image;
            row[9] = old == null ? "0" : old[0][1];
            row[10] = imagePaths[0];
            if (promotion) row[11] = item[9];
            row[row.length - 2] = "" + sm3MDNew.appUtils.parseTime(item[11], separator);
            row[row.length - 1] = "0";
            // The placeholder count follows the row size: 13 "?," and a final "?" give 14 for a
            // promotion.
            sm3MDNew.appUtils.database.getDatabase().execSQL("insert into " + table + " values (" + "?,".repeat(row.length - 1) + "?)", row);
        }
    }

    /** Deletes the folder of an expired business profile's pictures (under the storage root). */
    public void deleteCachedImage(String folder, String id) {
        // listFiles gives null for a missing folder, which skips the loop. The files are deleted
        // first because File.delete cannot remove a non-empty directory; nested folders are not
        // descended into.
        File[] files = new File(folder + profilePath + id).listFiles();
        for (int a = 0; files != null && a < files.length; a++) {
            files[a].delete();
        }
        new File(folder + profilePath + id).delete();
    }

    /**
     * Mirrors the rate sources changed since the last sync: [0] ID, [1] name, [2] deleted, [3]
     * time_log, [4] short_code. A source marked "0" is removed, and refreshSource is run for it on
     * the exchange rate and gold price tables when they exist and hold rows.
     */
    public void syncSources(Activity context) {
        if (context == null) {
            return;
        } else if (!context.isFinishing() && (!sm3MDNew.appUtils.canCheckDestroyed() || !context.isDestroyed())) {
            String link = context.getResources().getString(R.string.sm3feedLink) + "source.php";
            if (sm3MDNew.appUtils.database == null) {
                sm3MDNew.appUtils.initAnalytics(context);
            } else if (!sm3MDNew.appUtils.database.isOpen()) {
                sm3MDNew.appUtils.database.open();
            }

            long lastUpdate = sm3MDNew.appUtils.database.getLastUpdateTime(AnalyticsKeys.SOURCE_TABLE);
            String lastTime = sm3MDNew.appUtils.formatDate(lastUpdate, "yyyy" + separator + "MM" + separator + "dd" + separator + "HH" + separator + "mm" + separator + "ss", false);

            String[][] items = fetchRecords(link, new String[]{timeKey}, new String[]{lastTime},
                    new String[]{"ID", "name", "deleted", "time_log", "short_code"});
            if (items == null) {
                return;
            }
            int totalItems = items.length;
            if (totalItems < 1) {
                return;
            }
            if (items[0].length < 2) {
                return;
            }

            String sourceID;
            for (int a = 0; a < totalItems; a++) {
                sourceID = sm3MDNew.appUtils.database.findRecordId(AnalyticsKeys.SOURCE_TABLE, items[a][0]);
                if (sourceID.trim().length() > 0) {
                    if (items[a][2].equals("0")) {
                        sm3MDNew.appUtils.database.deleteRecord(AnalyticsKeys.SOURCE_TABLE, sourceID);

                        if (sm3MDNew.appUtils.database.tableExists(AnalyticsKeys.EXCHANGE_RATE_TABLE) && sm3MDNew.appUtils.database.countRows(AnalyticsKeys.EXCHANGE_RATE_TABLE) > 0) {
                            sm3MDNew.appUtils.database.refreshSource(AnalyticsKeys.EXCHANGE_RATE_TABLE, sourceID);
                        }
                        if (sm3MDNew.appUtils.database.tableExists(AnalyticsKeys.GOLD_PRICE_TABLE) && sm3MDNew.appUtils.database.countRows(AnalyticsKeys.GOLD_PRICE_TABLE) > 0) {
                            sm3MDNew.appUtils.database.refreshSource(AnalyticsKeys.GOLD_PRICE_TABLE, sourceID);
                        }
                    } else {
                        sm3MDNew.appUtils.database.updateSource(sourceID, new String[]{items[a][1], items[a][4], "" + sm3MDNew.appUtils.parseTime(items[a][3], separator)});
                    }
                } else if (!items[a][2].equals("0")) {
                    sm3MDNew.appUtils.database.insertSource(new String[]{items[a][0],
                            items[a][1], items[a][4], "" + sm3MDNew.appUtils.parseTime(items[a][3], separator)});
                }
            }
        }
    }

    /**
     * Mirrors splash images changed since the last sync, with no finishing check. It sends the MAC
     * address with the time. A stored image loses its file, then is removed when deleted is "0" or
     * its end date is past, or else rewritten. New images pass the same test before insert. A
     * download is queued when the endpoint returns a usable URL.
     */
    public void syncSplashImages(Activity context) {
        String link = context.getResources().getString(R.string.sm3feedLink) + "splash_images.php";
        if (sm3MDNew.appUtils.database == null) {
            sm3MDNew.appUtils.initAnalytics(context);
        } else if (!sm3MDNew.appUtils.database.isOpen()) {
            sm3MDNew.appUtils.database.open();
        }

        String localRoot = sm3MDNew.appUtils.store.getStorageRoot();
        long lastUpdate = sm3MDNew.appUtils.database.getLastUpdateTime(AnalyticsKeys.SPLASH_TABLE);
        String lastTime = sm3MDNew.appUtils.formatDate(lastUpdate, "yyyy" + separator + "MM" + separator + "dd" + separator + "HH" + separator + "mm" + separator + "ss", false);
        String macAddress = sm3MDNew.appUtils.getMacAddress(context);

        String[][] items = fetchRecords(link, new String[]{timeKey, macAddressKey}, new String[]{lastTime, macAddress},
                new String[]{"id", "img_title", "image", "time_start", "time_end", "time_log", "deleted", "extension", "animated_extension"});
        if (items == null) {
            return;
        }
        int totalItems = items.length;
        if (totalItems < 1) {
            return;
        }
        if (items[0].length < 2) {
            return;
        }

        String downloadFolder = sm3MDNew.appUtils.store.getStorageRoot() + splashPath;
        String[] item;
        long currentTime = System.currentTimeMillis(), endDate;
        int[] screenSize = sm3MDNew.appUtils.getScreenSize(context);
        for (int a = 0; a < totalItems; a++) {
            item = sm3MDNew.appUtils.database.getSplashImage(items[a][0]);
            // The end date [4] is parsed up front because both branches compare it with the
            // current time.
            endDate = sm3MDNew.appUtils.parseTime(items[a][4], FeedUpdater.separator);

            String[] imagePaths;
            if (item != null) {
                item[1] = sm3MDNew.appUtils.toLocalPath(item[1], localRoot);
                sm3MDNew.appUtils.deleteFile(item[1]);

                if (items[a][6].equals("0") || endDate < currentTime) {
                    sm3MDNew.appUtils.database.deleteRecord(AnalyticsKeys.SPLASH_TABLE, item[0]);
                    continue;
                }

                // A non-empty animated extension [8] is sent under animatedExtensionKey in place
                // of the plain extension [7]; the same choice sets the file extension passed to
                // queueDownload below.
                if (items[a][8] != null && (!items[a][8].equals(""))) {
                    imagePaths = downloadImage(items[a][2], new String[]{idKey, widthKey, heightKey, animatedExtensionKey},
                            new String[]{items[a][0], "" + screenSize[0], "" + screenSize[1], items[a][8]},
                            "/" + items[a][0], downloadFolder);
                } else {
                    imagePaths = downloadImage(items[a][2], new String[]{idKey, widthKey, heightKey, extensionKey},
                            new String[]{items[a][0], "" + screenSize[0], "" + screenSize[1], items[a][7]},
                            "/" + items[a][0], downloadFolder);
                }
                sm3MDNew.appUtils.database.updateSplashImage(item[0], new String[]{items[a][1],
                        sm3MDNew.appUtils.toRelativePath(localRoot, imagePaths[1]),
                        sm3MDNew.appUtils.toRelativePath(localRoot, imagePaths[0]),
                        "" + sm3MDNew.appUtils.parseTime(items[a][3], FeedUpdater.separator), "" + sm3MDNew.appUtils.parseTime(items[a][4], FeedUpdater.separator),
                        sm3MDNew.appUtils.parseTime(items[a][5], FeedUpdater.separator) + "",
                        items[a][7], items[a][8], sm3MDNew.appUtils.toRelativePath(localRoot, items[a][2])});
            } else {
                if (items[a][6].equals("0") || endDate < currentTime) {
                    continue;
                }

                if (items[a][8] != null && (!items[a][8].equals(""))) {
                    imagePaths = downloadImage(items[a][2], new String[]{idKey, widthKey, heightKey, animatedExtensionKey},
                            new String[]{items[a][0], "" + screenSize[0], "" + screenSize[1], items[a][8]},
                            "/" + items[a][0], downloadFolder);
                } else {
                    imagePaths = downloadImage(items[a][2], new String[]{idKey, widthKey, heightKey, extensionKey},
                            new String[]{items[a][0], "" + screenSize[0], "" + screenSize[1], items[a][7]},
                            "/" + items[a][0], downloadFolder);
                }
                sm3MDNew.appUtils.database.insertSplashImage(new String[]{items[a][0], items[a][1],
                        sm3MDNew.appUtils.toRelativePath(localRoot, imagePaths[1]),
                        sm3MDNew.appUtils.toRelativePath(localRoot, imagePaths[0]),
                        sm3MDNew.appUtils.parseTime(items[a][3], FeedUpdater.separator) + "",
                        endDate + "",
                        sm3MDNew.appUtils.parseTime(items[a][5], FeedUpdater.separator) + "",
                        items[a][7], items[a][8], sm3MDNew.appUtils.toRelativePath(localRoot, items[a][2])});
            }

            // Queued only when the endpoint returned a URL that does not end in ".php"; the row is
            // stored either way.
            if (imagePaths[0].trim().length() > 0 && !imagePaths[0].endsWith(phpExtension)) {
                String fileExt = items[a][7];
                if (items[a][8] != null && (!items[a][8].equals(""))) {
                    fileExt = items[a][8];
                }
                sm3MDNew.appUtils.queueDownload(context, AnalyticsKeys.SPLASH_TABLE, items[a][0], null,
                        imagePaths[0], imagePaths[1], items[a][2], fileExt, "", 5, -1, downloadFolder);
            }
        }
    }
}
