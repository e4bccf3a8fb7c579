package app.evsato;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.AnalyticsKeys;
import app.data.DataStore;
import app.listener.OnViewClickListener;
import app.storage.DatabaseManager;
import app.storage.ImageRequest;
import app.storage.UtbaDBControl;
import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.ygn.Prefs;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;
import data.DataQuery;
import listener.ActionListener;
import listener.DetailPagingListener;
import text.TextFormatter;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

/** The app's one controller: settings, language, fonts, device checks, the local data and the shared UI builders. */
public class AppController {
    /** Joins the language versions of one text ("English|Myanmar"). */
    public static final String SEPARATOR = "|";
    /** Joins the entries of a saved list. */
    public static final String LIST_SEPARATOR = ",";
    /** The directory data shipped with the app, run into the database on the first start. */
    static final String DIRECTORY_DATA = "directory.sql";
    /** A table of that file: present once the file has been run. */
    private static final String DIRECTORY_CHECK_TABLE = "tbl_city";
    /**
     * The SharedPreferences file every setting here is kept in.
     */
    private static final String PREFS = "sm3MDNew";
    private static final String LANGUAGE = "language";

    /**
     * 86,400,000 ms. The L makes the last multiplication long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Context context;
    public Typeface typeface;
    public AnalyticsKeys database;
    public DataStore store;
    public UtbaDBControl repository;
    public DataLoader dataLoader;
    public ViewBuilder viewBuilder;
    public DataQuery dataQuery;
    public FeedUpdater feedUpdater = new FeedUpdater();
    public AdRequest adRequest = new AdRequest.Builder().build();
    /** The fuel-price cities by their key (the last word of a station's name): {English, Myanmar, key}. */
    public Map<String, String[]> cityMap = new HashMap<>();
    /**
     * Weak, so a closed screen can still be collected. It starts empty, so taps go nowhere until
     * setCurrentActivity.
     */
    private WeakReference<Context> currentActivity = new WeakReference<>(null);

    /** Hands the taps of lists and pages on to the screen in front when it listens for them. */
    public final DetailPagingListener actions = new DetailPagingListener() {
        private DetailPagingListener screen() {
            Context c = currentActivity.get();
            // Taps are dropped when the screen is gone or does not listen for them.
            return c instanceof DetailPagingListener ? (DetailPagingListener) c : null;
        }

        @Override
        public void onItemLongClick(View view, int caller, int position, int extra) {
            if (screen() != null) screen().onItemLongClick(view, caller, position, extra);
        }

        @Override
        public void onItemClick(View view, int caller, int position) {
            if (screen() != null) screen().onItemClick(view, caller, position);
        }

        @Override
        public void onMenuAction(int action, int index, String[][] data) {
            if (screen() != null) screen().onMenuAction(action, index, data);
        }

        @Override
        public void onListUpdated(int what, String[][] first, String[][] second, boolean flag) {
            if (screen() != null) screen().onListUpdated(what, first, second, flag);
        }
    };

    public AppController(Context context) {
        // The application context outlives screens, so the controller holds no Activity. The given
        // context is used when it has none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Only empty slots are filled, so the first controller made stays in every one.
        if (sm3MDNew.core == null) sm3MDNew.core = this;
        if (sm3MDNew.appUtils == null) sm3MDNew.appUtils = this;
        if (sm3MDNew.helper == null) sm3MDNew.helper = this;
        if (sm3MDNew.dfc == null) sm3MDNew.dfc = this;
        if (sm3MDNew.mainHelper == null) sm3MDNew.mainHelper = this;
        if (sm3MDNew.controller == null) sm3MDNew.controller = this;
        if (sm3MDNew.appHelper == null) sm3MDNew.appHelper = this;
        database = new AnalyticsKeys(this.context);
        store = new DataStore(this.context);
        repository = new UtbaDBControl(this.context, this);
        serverUrl = this.context.getString(R.string.utbaServerLink);
        evsaTo = new DataSyncer(this.context);
        dataQuery = new DataQuery(this.context);
        // Made last: they receive this controller, whose other fields are set by now.
        dataLoader = new DataLoader(this);
        viewBuilder = new ViewBuilder(this);
    }

    /** Loads the fonts and opens the local database. */
    public void initialize() {
        // Fonts and database first, then the loader.
        refresh(context);
        dataLoader.load(context);
    }

    /** Takes up the fonts again and reopens the local database if it was closed. */
    public void refresh(Context ctx) {
        typeface = TextFormatter.getTypeface(ctx);
        // Opened only when closed, so repeated calls open it at most once.
        if (!database.isOpen()) database.open();
    }

    /** Runs the shipped directory data into the database when its tables are not there yet. */
    public void prepareData(Context ctx) {
        // A separate manager, whose database is closed again below either way.
        DatabaseManager manager = new DatabaseManager(ctx);
        manager.openDatabase();
        SQLiteDatabase db = manager.getDatabase();
        // The whole file runs in one transaction, so this table exists only once all of it has
        // run.
        if (manager.tableExists(DIRECTORY_CHECK_TABLE)) {
            db.close();
            return;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ctx.getAssets().open(DIRECTORY_DATA), StandardCharsets.UTF_8))) {
            db.beginTransaction();
            StringBuilder statement = new StringBuilder();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // Only whole comment lines are skipped; a "--" after code stays in the statement.
                if (line.startsWith("--") || line.trim().isEmpty()) continue;
                statement.append(line).append('\n');
                // A statement may span lines and runs when a line ends in ";". A ";" mid-line does
                // not split it.
                if (line.trim().endsWith(";")) {
                    db.execSQL(statement.toString());
                    statement.setLength(0);
                }
            }
            db.setTransactionSuccessful();
        } catch (IOException e) {
            throw new IllegalStateException("directory data " + DIRECTORY_DATA + " unreadable", e);
        } finally {
            // Without setTransactionSuccessful (a read or SQL error) every statement is rolled
            // back here.
            if (db.inTransaction()) db.endTransaction();
            db.close();
        }
    }

    /** 0 English, 1 Myanmar, 2 Chinese (CN), 3 Chinese (TW): the saved choice, else the device language. */
    public int getLanguageIndex(Context ctx) {
        // -1 means no saved choice.
        int saved = prefs(ctx).getInt(LANGUAGE, -1);
        if (saved >= 0) return saved;
        // The first of the device's preferred locales.
        Locale locale = ctx.getResources().getConfiguration().getLocales().get(0);
        if ("my".equals(locale.getLanguage())) return 1;
        if ("zh".equals(locale.getLanguage())) {
            String script = locale.getScript(), country = locale.getCountry();
            // The Traditional script, Taiwan or Hong Kong gives 3; other Chinese gives 2.
            return "Hant".equals(script) || "TW".equals(country) || "HK".equals(country) ? 3 : 2;
        }
        return 0;
    }

    public void saveLanguage(Context ctx, int index) {
        prefs(ctx).edit().putInt(LANGUAGE, index).apply();
    }

    /** A row's text in the given language (its column of that index), "" when it has none. */
    public String getLocalizedName(String[] row, int language) {
        // The language indexes the row's columns directly: [0] English, [1] Myanmar, and so on.
        if (row == null || language < 0 || language >= row.length || row[language] == null) return "";
        return row[language];
    }

    /** Splits at every separator, keeping empty parts. */
    public String[] split(String text, String separator) {
        // quote is needed because "|" is regex alternation. The limit -1 keeps trailing empties:
        // "a||" gives {"a", "", ""}.
        return text.split(Pattern.quote(separator), -1);
    }

    public int getIntSetting(int key) {
        // Kept under "setting<key>"; 0 when never set.
        return prefs(context).getInt("setting" + key, 0);
    }

    public void setIntSetting(int key, int value) {
        prefs(context).edit().putInt("setting" + key, value).apply();
    }

    /** {width, height} of the screen in pixels. */
    public int[] getScreenSize(Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network.
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Only the internet capability is asked; the network need not be validated.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens a new local database helper (the feed's syncs write through it). */
    public void initAnalytics(Context ctx) {
        database = new AnalyticsKeys(ctx);
        // Replaces the helper made in the constructor; the old one is not closed here.
        database.open();
    }

    /** Whether Activity.isDestroyed() can be asked (API 17 and later). */
    public boolean canCheckDestroyed() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /** The screen in front, to which {@link #actions} hands the taps on. */
    public void setCurrentActivity(Context activity) {
        // Kept weakly, as currentActivity is.
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * The labels of a group of screens or tabs in the language: 2 emergency services, 4 market tabs, 5 movie
     * sections, 6 useful numbers, 7 help pages, 21 emergency cities, 22 highway sections, 31 news and promotions tabs;
     * 1 the city lists.
     */
    public String[] getLabels(int language, int group) {
        int[] arrays;
        switch (group) {
            case 1:
                arrays = new int[]{R.array.CityTabs_Eng, R.array.CityTabs_Mm, R.array.CityTabs_CN, R.array.CityTabs_TW};
                break;
            case 2:
                arrays = new int[]{R.array.emergency_title_eng, R.array.emergency_title_Mm, R.array.emergency_title_CN, R.array.emergency_title_TW};
                break;
            case 3:
                arrays = new int[]{R.array.UTBAPrivilegesTitle_Eng, R.array.UTBAPrivilegesTitle_Mm, R.array.UTBAPrivilegesTitle_CN, R.array.UTBAPrivilegesTitle_TW};
                break;
            case 4:
                arrays = new int[]{R.array.MarketHeaders_Eng, R.array.MarketHeaders_Mm, R.array.MarketHeaders_CN, R.array.MarketHeaders_TW};
                break;
            case 5:
                arrays = new int[]{R.array.MoviesList_Eng, R.array.MoviesList_Mm, R.array.MoviesList_CN, R.array.MoviesList_TW};
                break;
            case 6:
                arrays = new int[]{R.array.UsefulLabelEng, R.array.UsefulLabelMm, R.array.UsefulLabelCN, R.array.UsefulLabelTW};
                break;
            case 7:
                arrays = new int[]{R.array.HelpTitles_Eng, R.array.HelpTitles_Mm, R.array.HelpTitles_CN, R.array.HelpTitles_TW};
                break;
            case 21:
                arrays = new int[]{R.array.EmergencyCities_Eng, R.array.EmergencyCities_Mm, R.array.EmergencyCities_CN, R.array.EmergencyCities_TW};
                break;
            case 22:
                arrays = new int[]{R.array.HighwayTitles_Eng, R.array.HighwayTitles_Mm, R.array.HighwayTitles_CN, R.array.HighwayTitles_TW};
                break;
            case 31:
                arrays = new int[]{R.array.NewsPromoTabs_Eng, R.array.NewsPromoTabs_Mm, R.array.NewsPromoTabs_CN, R.array.NewsPromoTabs_TW};
                break;
            default:
                // Group 3 is also known; any other group throws.
                throw new IllegalArgumentException("no label group " + group);
        }
        // The language is clamped to 0..3: -1 gives English and 9 gives the last array.
        return context.getResources().getStringArray(arrays[Math.min(Math.max(language, 0), arrays.length - 1)]);
    }

    /** "No data" in the language. */
    public String emptyLabel(int language) {
        // language must be a valid index of that array.
        return context.getResources().getStringArray(R.array.search_result_no_data_found)[language];
    }

    /** The part of a joined text ("English|Myanmar") for the language index, else the whole text. */
    public String getLocalizedValue(String value, String language) {
        String[] parts = split(value, SEPARATOR);
        // language is a number text ("0", "1"). A value with no separator comes back whole.
        int index = Integer.parseInt(language);
        // Example: "A|B" with "1" gives "B"; "A" with "1" gives "A".
        return parts.length > 1 && index < parts.length ? parts[index] : value;
    }

    // ---------------------------------------------------------------- dates

    /** The time in the pattern, in UTC or the device's time zone. */
    public String formatDate(long time, String pattern, boolean utc) {
        // Locale.US keeps digits and month names in ASCII whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (utc) format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** A feed time "yyyy,MM,dd,HH,mm,ss" (fields joined by the separator) in ms; 0 when there is none. */
    public long parseTime(String text, String separator) {
        if (text == null || text.trim().isEmpty()) return 0;
        // With separator ",": "yyyy,MM,dd,HH,mm,ss".
        String pattern = String.join(separator, "yyyy", "MM", "dd", "HH", "mm", "ss");
        try {
            // Read in the device's time zone.
            return new SimpleDateFormat(pattern, Locale.US).parse(text.trim()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** "dd/MM/yyyy ~ dd/MM/yyyy" of a showing period; the start alone when it has no end. */
    public String formatDateRange(long start, long end, String separator) {
        String from = formatDate(start, "dd/MM/yyyy", false);
        // An end of 0 or less means no end.
        return end <= 0 ? from : from + " " + separator + " " + formatDate(end, "dd/MM/yyyy", false);
    }

    /** The time a ticker item's lifetime (minutes) ends. */
    public long addLifetime(long time, int minutes) {
        // minutes is widened by 60_000L, so there is no int overflow: 90 gives 5,400,000 ms.
        return time + minutes * 60_000L;
    }

    /** Midnight of today (ms, the device's time zone): promotions run by the day. */
    public long getTodayMillis() {
        // The device's time zone; the day starts at 00:00:00.000.
        java.util.Calendar today = java.util.Calendar.getInstance();
        today.set(java.util.Calendar.HOUR_OF_DAY, 0);
        today.set(java.util.Calendar.MINUTE, 0);
        today.set(java.util.Calendar.SECOND, 0);
        today.set(java.util.Calendar.MILLISECOND, 0);
        return today.getTimeInMillis();
    }

    /** Marks a promotion or business profile (its table and id) opened, when its viewed flag says it was not: it no
     *  longer counts as new. */
    public void recordItemView(Context ctx, String table, String id, String viewed) {
        // viewed is "1" once opened. Any other value, null too, runs the update. The id is bound
        // as an argument.
        if (!"1".equals(viewed)) database.getDatabase().execSQL("update " + table + " set viewed = '1' where _id = ?", new Object[]{id});
    }

    /** Ticker items whose lifetime ends before this are not kept. */
    public long getCutoffTime() {
        return System.currentTimeMillis();
    }

    /** The market rows shown are those with values of the last days before the time (ms). */
    public String sessionKey() {
        return "" + System.currentTimeMillis();
    }

    public long resolveId(String time, int days) {
        // days * DAY is long. Three days back is time − 259,200,000. time must be a whole number
        // of ms.
        return Long.parseLong(time) - days * DAY;
    }

    // ---------------------------------------------------------------- device

    /** The device's id, sent with the feed requests. */
    public String getMacAddress(Context ctx) {
        // ANDROID_ID; "" when the system gives none.
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public String getPhoneInfo(Context ctx) {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }

    /** The text encoded with the key (xor, then Base64), as stored records keep it. */
    public String encode(String key, String text) {
        // null encodes as "". NO_WRAP keeps the Base64 on one line.
        return Base64.encodeToString(xor((text == null ? "" : text).getBytes(StandardCharsets.UTF_8), key), Base64.NO_WRAP);
    }

    /** A text that {@link #encode} stored, decoded with the same key. */
    public String decrypt(String text, String key) {
        // Must use the key encode used; the bytes are read back as UTF-8.
        return new String(xor(Base64.decode(text, Base64.NO_WRAP), key), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] bytes, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        // XOR with the same key twice gives back the bytes, so encode and decrypt share this. The
        // key repeats over the text (i % k.length).
        for (int i = 0; i < bytes.length; i++) bytes[i] ^= k[i % k.length];
        return bytes;
    }

    public void hideKeyboard(Context ctx) {
        // Only an Activity has a window to change; other contexts are left alone.
        if (ctx instanceof Activity) {
            ((Activity) ctx).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    // ---------------------------------------------------------------- files and images

    /** A local file name for a download link: its last part, kept apart from other links' by their hash. */
    public String uniqueFileName(String url) {
        if (url == null || url.trim().isEmpty()) return "";
        // Example: "x/logo.png" gives "<hash in hex>_logo.png". Links ending in the same name stay
        // apart by their hash.
        return Integer.toHexString(url.hashCode()) + "_" + url.substring(url.lastIndexOf('/') + 1);
    }

    /** A path under the root as the database stores it: relative to the root; other paths and links unchanged. */
    public String toRelativePath(String root, String path) {
        // Example: root "/r/" and path "/r/a/b.jpg" give "a/b.jpg".
        return path != null && path.startsWith(root) ? path.substring(root.length()) : path;
    }

    /** The file of a stored path (the inverse of {@link #toRelativePath}). */
    public String toLocalPath(String path, String root) {
        return buildPath(path, root);
    }

    /** A stored path in the folder; absolute paths and links as they are. */
    public String buildPath(String path, String folder) {
        // Only relative paths get the folder in front, so the folder must end in "/".
        if (path == null || path.isEmpty() || path.startsWith("/") || path.contains("://")) return path;
        return folder + path;
    }

    public void deleteFile(String path) {
        // A missing file just makes delete return false.
        if (path != null && !path.isEmpty()) new File(path).delete();
    }

    public void writeFile(byte[] data, String path) throws IOException {
        File file = new File(path);
        // Creates missing folders; the path must have a parent folder.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** The bytes of a link, or of a file given by its path; null when it can't be had. */
    public byte[] downloadBytes(String url) {
        if (url == null || url.isEmpty()) return null;
        // A path starting with "/" is read as a file, anything else as a URL.
        try (InputStream in = url.startsWith("/") ? Files.newInputStream(new File(url).toPath()) : new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read gives -1 at the end; 0 cannot come with a non-empty buffer.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            // Any read error counts as no data.
            return null;
        }
    }

    public Bitmap downloadBitmap(String url) {
        byte[] data = downloadBytes(url);
        // decodeByteArray gives null for bytes that are no image.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public Bitmap readBitmap(String path) {
        // A missing file gives null without a read.
        return path == null || !new File(path).exists() ? null : downloadBitmap(path);
    }

    /**
     * Writes the picture to the file and gives its path. fitScreen scales it to the screen's width, a preview
     * (not the original) to a list thumbnail's width.
     */
    public String saveBitmap(Bitmap bitmap, boolean fitScreen, boolean createDir, String path, String source,
                             boolean original, String directory, boolean preview) {
        // fitScreen gives the screen width. Otherwise a preview or a non-original gets twice the
        // icon size. An original alone gets 0 and is kept as it is.
        int width = fitScreen ? getScreenSize(context)[0] : preview || !original ? Prefs.getIconSize(context) * 2 : 0;
        // Only shrinks: a picture already narrower is kept.
        if (width > 0 && width < bitmap.getWidth()) {
            // The height is scaled in proportion: 1200×900 to width 600 gives 600×450.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG when the path ends in ".png" (any case), else JPEG at 90. PNG ignores the
            // quality.
            bitmap.compress(path.toLowerCase(Locale.US).endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // On a write failure the caller gets the source back instead of the path.
            return source;
        }
        return path;
    }

    /** {width, height} an image of that kind is shown at: 3 a poster, 4 a logo, 5 a splash, 7 a list thumbnail. */
    public int[] getImageSize(Bitmap bitmap, int type, int subType) {
        int width;
        switch (type) {
            // Example on a 1080-px screen: a poster is 360 wide, a splash 1080; a thumbnail is 1.5
            // × the icon size.
            case 3: width = getScreenSize(context)[0] / 3; break;
            case 4: width = Prefs.getIconSize(context); break;
            case 5: width = getScreenSize(context)[0]; break;
            case 7: width = Prefs.getIconSize(context) * 3 / 2; break;
            // Other types keep the picture's own size.
            default: return new int[]{bitmap.getWidth(), bitmap.getHeight()};
        }
        // The height is kept in proportion; max(1, …) avoids dividing by a zero width.
        return new int[]{width, bitmap.getHeight() * width / Math.max(1, bitmap.getWidth())};
    }

    /**
     * Downloads an image in the background (unless its file is there) into the folder, records it in the table,
     * then shows it in the image view, sized for its type within a parent layout of the given class.
     */
    public void queueDownload(Activity activity, String table, String code, ImageView view, String url,
                              String localPath, String urlTemplate, String extension, String parentLayout,
                              int type, int subType, String directory) {
        // The thread pool runs downloads side by side instead of one at a time.
        new ImageDownloadTask(activity, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ImageRequest(activity,
                code, view, table, url, localPath, urlTemplate, extension, parentLayout, type, subType, directory));
    }

    /** Copies the image under the name into the folder; gives the copy's path, null when there is no image. */
    public String cacheImage(String folder, String imagePath, String name) {
        byte[] data = downloadBytes(imagePath);
        if (data == null) return null;
        try {
            // folder has no trailing "/", so one is added.
            writeFile(data, folder + "/" + name);
            return folder + "/" + name;
        } catch (IOException e) {
            return null;
        }
    }

    public void notifyImageSaved(Context ctx) {
        Toast.makeText(ctx, R.string.imageSavedText, Toast.LENGTH_SHORT).show();
    }

    // ---------------------------------------------------------------- sharing

    public void sendEmail(Context ctx, String subject, String text, String address) {
        // SENDTO with a mailto: link, so only mail apps answer. A null address leaves the
        // recipient empty.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (address == null ? "" : address)))
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
        ctx.startActivity(Intent.createChooser(intent, subject));
    }

    /** Opens a text message with the text (to the number, if any), through a chooser when asked. */
    public void sendSms(Context ctx, String text, boolean chooser, String number) {
        // "sms_body" is the extra messaging apps read the text from.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number == null ? "" : number)))
                .putExtra("sms_body", text);
        // A null chooser title gives the system's default.
        ctx.startActivity(chooser ? Intent.createChooser(intent, null) : intent);
    }

    /** Shares the text and the files (through the app's file provider). */
    public void shareContent(Context ctx, String title, String text, String[] files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String f : files) {
            // The authority is the package name + ".files"; the app's FileProvider must be
            // declared with it.
            if (f != null) uris.add(FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", new File(f)));
        }
        // The MIME type is the first file's. The read grant lets the receiving app open the
        // content links.
        Intent intent = new Intent(uris.isEmpty() ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                .setType(uris.isEmpty() ? "text/plain" : ctx.getContentResolver().getType(uris.get(0)))
                .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, text)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!uris.isEmpty()) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        ctx.startActivity(Intent.createChooser(intent, title));
    }

    // ---------------------------------------------------------------- movies

    /** Turns a movie's favourite flag over; gives the new flag. */
    public String updateFavourite(Context ctx, String table, String id, String flag) {
        // "1" becomes false; anything else, null too, becomes true.
        return database.setFavourite(table, id, !"1".equals(flag));
    }

    /** A feed text (HTML with line breaks) in the displayed form. */
    public CharSequence formatDetail(String text) {
        // HTML ignores plain line breaks, so each becomes <br> first.
        return Html.fromHtml(TextFormatter.format(text).replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY);
    }

    /** A list header whose first character is the film glyph of the original icon font. */
    public String formatHeaderText(String text) {
        // A leading "/" is replaced by the glyph; other texts come back unchanged.
        return text.startsWith("/") ? "\uD83C\uDFAC" + text.substring(1) : text;
    }

    // ---------------------------------------------------------------- market

    /** A price with grouped thousands, followed by the unit when there is one. */
    public String convertUnit(String value, String unitCode) {
        String text;
        try {
            // Up to 4 decimals, grouped in the default locale's symbols: "1234567.5" gives
            // "1,234,567.5" in English.
            text = new DecimalFormat("#,##0.####").format(Double.parseDouble(value));
        } catch (NumberFormatException | NullPointerException e) {
            // A non-number is shown as it came; null as "".
            text = value == null ? "" : value;
        }
        return unitCode == null || unitCode.isEmpty() ? text : text + " " + unitCode;
    }

    /** An entry of R.array.FuelMarketCities ("English|Myanmar|key") as its parts, kept in the map by its key. */
    public String[] parseCity(String entry, Map<String, String[]> map) {
        String[] parts = split(entry, SEPARATOR);
        // The key is the last part whatever the count: "A|B|k" gives key "k". An entry of the same
        // key is replaced.
        map.put(parts[parts.length - 1], parts);
        return parts;
    }

    /** {record id, type} of the market rows pinned to the home screen. */
    public String[][] getPinnedList() {
        return database.getPinned();
    }

    /** Pins a market row {id, type[, city]}, or unpins it. */
    public void saveSelection(String[] info) {
        database.togglePinned(info);
    }

    /** Whether the fuel is pinned for that city. */
    public boolean isAllowed(String fuel, String city, String type) {
        return database.isPinned(fuel, city, type);
    }

    // ---------------------------------------------------------------- text input and search

    /** What was typed, trimmed (lower-cased when asked), in the stored encoding when that is Zawgyi (R.integer.kbLngZawgyi). */
    public String getInputText(android.widget.EditText input, boolean lowerCase, int encoding) {
        // Trimmed and optionally lower-cased before any conversion.
        String text = normalizeText(input.getText().toString(), lowerCase);
        return encoding == context.getResources().getInteger(R.integer.kbLngZawgyi) ? TextFormatter.toStorage(text) : text;
    }

    /** A text as searches compare it: trimmed, lower-cased when asked. */
    public String normalizeText(String text, boolean lowerCase) {
        String trimmed = text == null ? "" : text.trim();
        // Locale.US, so lower-casing does not follow the device language's rules.
        return lowerCase ? trimmed.toLowerCase(Locale.US) : trimmed;
    }

    /** Makes the links of the kinds in the mask (Linkify: 1 web, 2 e-mail, 4 phone) tappable, in the colour. */
    public void linkify(TextView view, int mask, int color) {
        android.text.util.Linkify.addLinks(view, mask);
        view.setLinkTextColor(color);
    }

    public boolean isValidEmail(String address) {
        // address must not be null.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }

    // ---------------------------------------------------------------- about

    /** {day, month, year} of today. */
    public String[] getCurrentDateParts() {
        // "dd,MM,yyyy" split at ",": {day, month, year}, zero-padded.
        return formatDate(System.currentTimeMillis(), "dd,MM,yyyy", false).split(",");
    }

    /** The day the directory data was made. */
    public String getDataDate() {
        return formatDate(dataQuery.getDataDates()[0], "dd/MM/yyyy", false);
    }

    /** The day the directory data expires. */
    public String getDataExpiry() {
        return formatDate(dataQuery.getDataDates()[1], "dd/MM/yyyy", false);
    }

    /** The text size (sp) of the About texts: larger on tablets. */
    public float getTextSize(Context ctx) {
        // smallestScreenWidthDp ≥ 600 is the tablet test isTablet also uses.
        return ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 20 : 16;
    }

    /** The app's version code. */
    public String getVersionCode(Context ctx) {
        try {
            // The whole version code as text; "0" when the package cannot be found.
            return "" + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /** Keeps what the version check answered: {status, download link, version}. */
    public void saveVersionInfo(Context ctx, String[] info) {
        // Stored as "status,link,version"; getUpdateInfo reads it back in that order.
        prefs(ctx).edit().putString("versionInfo", String.join(LIST_SEPARATOR, info)).apply();
    }

    // ---------------------------------------------------------------- settings and the business form

    /** Whether a tap on a number calls it straight away (else the dialler opens with it). */
    public boolean isDirectCall(Context ctx) {
        return prefs(ctx).getBoolean("directCall", false);
    }

    public void setDirectCall(Context ctx, boolean direct) {
        prefs(ctx).edit().putBoolean("directCall", direct).apply();
    }

    /** Keeps the sender of business submissions, encoded. */
    public void saveSenderInfo(Context ctx, String name, String phone, String email) {
        String key = database.getKey();
        // Each part is encoded on its own. Base64 has no comma, so the text splits back into
        // three.
        prefs(ctx).edit().putString("sender", String.join(LIST_SEPARATOR, encode(key, name), encode(key, phone),
                encode(key, email))).apply();
    }

    /** {name, phone, e-mail} of the sender as kept (encoded), or null. */
    public String[] getSenderInfo() {
        String sender = prefs(context).getString("sender", null);
        // Still encoded: each part is decoded with database.getKey().
        return sender == null ? null : split(sender, LIST_SEPARATOR);
    }

    /**
     * Keeps the draft of a business submission, encoded: the sub-categories' codes, names and details, its id,
     * its sub-category text and {names, address, phone, fax, e-mail, website, remark, city code, city, other city}.
     */
    public void saveBusinessForm(Context ctx, String codes, String names, String details, String submitId,
                                 String detailsText, String[] values) {
        // The stored order differs from the parameters: values[9] comes after submitId and
        // detailsText comes last, as loadSavedForm lists.
        String[] form = {codes, names, details, values[0], values[1], values[2], values[3], values[4], values[5],
                values[6], values[7], values[8], submitId, values[9], detailsText};
        String key = database.getKey();
        // Null fields encode as "", so every field keeps its place in the list.
        for (int i = 0; i < form.length; i++) form[i] = encode(key, form[i]);
        prefs(ctx).edit().putString("businessForm", String.join(LIST_SEPARATOR, form)).apply();
    }

    /** The draft as kept (encoded): [0..2] sub-category codes, names, details, [3] names, [4] address, [5] phone,
     *  [6] fax, [7] e-mail, [8] website, [9] remark, [10] city code, [11] city, [12] id, [13] other city; all null
     *  when there is none. */
    public String[] loadSavedForm(Context ctx) {
        String form = prefs(ctx).getString("businessForm", null);
        // 15 nulls when there is no draft, so callers index it like a saved one.
        return form == null ? new String[15] : split(form, LIST_SEPARATOR);
    }

    public void clearSavedForm(Context ctx) {
        prefs(ctx).edit().remove("businessForm").apply();
    }

    /** The dialog that asks to send the business: Send tells the listener (4, 1), Cancel (4, 0). */
    public android.app.Dialog createSubmitDialog(Context ctx, String text, ActionListener listener, int language) {
        return new android.app.AlertDialog.Builder(ctx).setMessage(TextFormatter.format(text))
                .setPositiveButton(TextFormatter.format(ctx.getResources().getStringArray(R.array.UserSubmitSend)[language]),
                        (d, w) -> listener.onAction(4, 1, 0))
                .setNegativeButton(android.R.string.cancel, (d, w) -> listener.onAction(4, 0, 0)).create();
    }

    /** The chosen sub-categories {code, name, ...}, each with a button that tells the listener (64, index); null
     *  when none is chosen. */
    public View createSubcategoryListView(Context ctx, java.util.Vector<String[]> entries, ActionListener listener) {
        // null, not an empty view, when nothing is chosen.
        if (entries.isEmpty()) return null;
        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < entries.size(); i++) {
            // Copied per row, so each button reports its own index.
            final int index = i;
            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Width 0 with weight 1: the name takes the room the button leaves.
            row.addView(createTextView(ctx, entries.get(i)[1], R.style.MyTextStyleBlack, -1, 4, -1),
                    new LinearLayout.LayoutParams(0, -2, 1));
            TextView remove = createTextView(ctx, "\u2715", R.style.MyTextStyleBlack, -1, 4, -1);
            remove.setOnClickListener(v -> listener.onAction(64, index, 0));
            row.addView(remove);
            list.addView(row);
        }
        return list;
    }

    // ---------------------------------------------------------------- views

    /** A shape (0 rectangle, 1 oval) in the colour, with an outline and corner radius when given. */
    public GradientDrawable createBackground(Context ctx, int shape, int color, int strokeWidth, int strokeColor,
                                             int radius, float[] radii) {
        GradientDrawable drawable = new GradientDrawable();
        // 0 and 1 are GradientDrawable's RECTANGLE and OVAL.
        drawable.setShape(shape);
        drawable.setColor(color);
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, strokeColor);
        // radii, when given, wins over radius.
        if (radii != null) drawable.setCornerRadii(radii); else if (radius > 0) drawable.setCornerRadius(radius);
        return drawable;
    }

    /** A label in the style with the app's typeface; a shadow colour (-1: none), padding in dp, selection colour. */
    public TextView createTextView(Context ctx, String text, int style, int shadowColor, int padding, int highlightColor) {
        TextView view = new TextView(ctx);
        view.setTextAppearance(style);
        view.setTypeface(typeface);
        if (shadowColor != -1) view.setShadowLayer(1, 1, 1, shadowColor);
        // dp to px: 4 dp at density 2.75 gives 11 px.
        int px = (int) (padding * ctx.getResources().getDisplayMetrics().density);
        view.setPadding(px, px, px, px);
        view.setHighlightColor(highlightColor);
        view.setText(TextFormatter.format(text));
        return view;
    }

    /** An empty block of the size (-1: match the parent) and colour (-1: none) that spaces other views. */
    public View createSpacer(Context ctx, int width, int height, int color) {
        LinearLayout spacer = new LinearLayout(ctx);
        // -1 is MATCH_PARENT.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        // The minimum height too, so the empty layout keeps its height.
        spacer.setMinimumHeight(height);
        if (color != -1) spacer.setBackgroundColor(color);
        return spacer;
    }

    /** The glyphs that mark a buying and a selling price. */
    public String[] getStatusIcons(Context ctx) {
        return new String[]{"\u25B2", "\u25BC"};
    }

    /**
     * A row of a record's image (its local file, from the table and id of imageInfo) and the values, each after its
     * icon.
     */
    public View createStatusRow(Context ctx, String[] values, String[] icons, int type, String parentLayout,
                                String[] imageInfo, String directory, int gravity) {
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // imageInfo is {table, id}; record[1] is the stored image path.
        String[] record = database.getRecord(imageInfo[0], imageInfo[1]);
        // Stored paths are relative to the storage root (see toRelativePath).
        Bitmap logo = record == null ? null : readBitmap(toLocalPath(record[1], store.getStorageRoot()));
        if (logo != null) {
            ImageView image = new ImageView(ctx);
            image.setImageBitmap(logo);
            int[] size = getImageSize(logo, type, -1);
            // Shown at half the size of its type.
            row.addView(image, new LinearLayout.LayoutParams(size[0] / 2, size[1] / 2));
        }
        // Values beyond the icons' count are left out.
        for (int i = 0; i < values.length && i < icons.length; i++) {
            row.addView(createTextView(ctx, icons[i] + " " + values[i], R.style.MyTextStyleBlackSmall, -1, 4, -1));
        }
        return row;
    }

    /**
     * A table: the headers over the rows' first columns; numbers grouped in the number columns, the time column
     * (ms, -1: none) as "HH:mm dd/MM".
     */
    public View buildTable(Context ctx, String[] headers, String[][] rows, int[] numberColumns, int timeColumn) {
        LinearLayout table = new LinearLayout(ctx);
        table.setOrientation(LinearLayout.VERTICAL);
        table.addView(tableRow(ctx, headers, R.style.MyTextStyleRedSmall));
        for (int r = 0; rows != null && r < rows.length; r++) {
            // Only as many columns as headers; each row must have at least that many.
            String[] cells = new String[headers.length];
            for (int c = 0; c < cells.length; c++) cells[c] = rows[r][c];
            for (int c : numberColumns) cells[c] = convertUnit(cells[c], "");
            // The time column must hold ms as a whole number.
            if (timeColumn >= 0) cells[timeColumn] = formatDate(Long.parseLong(cells[timeColumn]), "HH:mm dd/MM", false);
            table.addView(tableRow(ctx, cells, R.style.MyTextStyleBlackSmall));
        }
        return table;
    }

    public View buildPriceTable(Context ctx, String[] headers, String[][] rows, int priceColumn) {
        return buildTable(ctx, headers, rows, new int[]{priceColumn}, -1);
    }

    private View tableRow(Context ctx, String[] cells, int style) {
        LinearLayout row = new LinearLayout(ctx);
        for (String cell : cells) {
            // Width 0, weight 1: all cells share the row equally.
            row.addView(createTextView(ctx, cell, style, -1, 2, -1), new LinearLayout.LayoutParams(0, -2, 1));
        }
        return row;
    }

    private static SharedPreferences prefs(Context ctx) {
        // MODE_PRIVATE: the file belongs to this app alone.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------- UTBA online shops

    /** The company list is synced again this long after its last sync. */
    private static final long COMPANY_LIST_INTERVAL = 60 * 60 * 1000L;

    /** The UTBA server's base link. */
    public String serverUrl;
    /** The UTBA sync: the shop screens call its sync entry points through it. */
    public DataSyncer evsaTo;
    /** The company whose rows the UTBA sync is storing: the repository's inserts give them its id. */
    public String companyId;

    public void setCompanyId(String id) {
        companyId = id;
    }

    /** A date text of the pattern in ms, read in UTC or the device's time zone; 0 when empty or not of the pattern. */
    public long parseTimestamp(String text, String pattern, boolean utc) {
        if (text == null || text.trim().isEmpty()) return 0;
        // Like parseTime, but for any pattern and optionally in UTC.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (utc) format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text.trim()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** The local file name of a downloaded image: the key, the size type and the server file's extension; "" for none. */
    public String buildFileName(String serverFile, int sizeType, String key) {
        // An empty name tells the caller there is no file to look for.
        if (serverFile == null || serverFile.trim().isEmpty()) return "";
        String name = serverFile.substring(serverFile.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Example: "img/p.jpg", size 15, key "7" gives "7_15.jpg"; with no dot, "7_15".
        return key + "_" + sizeType + (dot < 0 ? "" : name.substring(dot));
    }

    /** The folder (ending in "/") of the images of a UTBA table's rows of one company. */
    public String getImagePath(String table, String companyId) {
        // Example: root + "utba/3/tbl_product/", one folder per company and table.
        return store.getStorageRoot() + "utba/" + companyId + "/" + table + "/";
    }

    /** UTBA rows deleted, or valid only until, before this time (ms) are gone. */
    public long minValidTimestamp() {
        return System.currentTimeMillis();
    }

    /** Keeps when a UTBA table (DataSyncer's index) of the company was last synced; 0 once its pages are all in. */
    public void updateSyncTime(int tableIndex, long time, String companyId) {
        // The key holds both table and company, so each company's sync time is kept apart.
        prefs(context).edit().putLong("utbaSyncTime" + tableIndex + "_" + companyId, time).apply();
    }

    /** Keeps how far the paged sync of a UTBA table got: page, last page, the server's extra value and a flag. */
    public void updateSyncStatus(String page, String total, String extra, int tableIndex, boolean flag) {
        // Only the table index is in the key, so one status per table whatever the company. flag
        // is stored as "true" or "false".
        prefs(context).edit().putString("utbaSyncStatus" + tableIndex,
                String.join(LIST_SEPARATOR, page, total, extra, "" + flag)).apply();
    }

    /** Whether the company was deleted on the server or its validity has passed. */
    public boolean isCompanyDisabled(String companyId) {
        // A valid_until of 0 means no end. The id is quoted by sqlEscapeString.
        return repository.rowExists("tbl_company", "_id = " + android.database.DatabaseUtils.sqlEscapeString(companyId)
                + " and (deleted_at > 0 or (valid_until > 0 and valid_until < " + minValidTimestamp() + "))");
    }

    /** Keeps the UTBA server's login token and its expiry as the server gave them. */
    public void saveToken(Context ctx, String token, String expire) {
        prefs(ctx).edit().putString("utbaToken", token).putString("utbaTokenExpire", expire).apply();
    }

    public String loadToken(Context ctx) {
        return prefs(ctx).getString("utbaToken", null);
    }

    /** Keeps when the company list was last synced. */
    public void saveLastSync(Context ctx, long time) {
        prefs(ctx).edit().putLong("utbaLastSync", time).apply();
    }

    /** Whether the company list was synced less than an hour ago (it is then not synced again). */
    public boolean isSyncDisabled(Context ctx) {
        // 60 × 60 × 1000 = 3,600,000 ms. Never synced (0) is always longer ago than that, so the
        // first sync runs.
        return System.currentTimeMillis() - prefs(ctx).getLong("utbaLastSync", 0) < COMPANY_LIST_INTERVAL;
    }

    /** Keeps a company's settings object as the server sent it. */
    public void saveCompanySettings(JSONObject settings, String companyId) {
        // One setting per company, replaced on each save.
        prefs(context).edit().putString("utbaCompanySettings" + companyId, settings.toString()).apply();
    }

    /** The UTBA server login of the app's account: {"email", "password"}. */
    public Map<String, String> buildLoginPayload(Context ctx) {
        Map<String, String> payload = new HashMap<>();
        payload.put("email", ctx.getString(R.string.apiLoginEmail));
        payload.put("password", ctx.getString(R.string.apiLoginPassword));
        return payload;
    }

    // ---------------------------------------------------------------- online shops: images and rows

    /** {width, height} of an online-shop image slot: 11 logo, 12 thumbnail, 14 attachment, 15 banner, 17 product, 19 strip. */
    public int[] getImageSize(int slot) {
        // Example on a 1080-px screen: 11 gives 216×216, 12 gives 360×270, 14 gives 1080×810, 15
        // and 21 give 1080×540, 17 gives 540×540, 19 gives 270×270, others 360×360.
        int width = getScreenSize(context)[0];
        switch (slot) {
            case 11: return new int[]{width / 5, width / 5};
            case 12: return new int[]{width / 3, width / 4};
            case 14: return new int[]{width, width * 3 / 4};
            case 15: case 21: return new int[]{width, width / 2};
            case 17: return new int[]{width / 2, width / 2};
            case 19: return new int[]{width / 4, width / 4};
            default: return new int[]{width / 3, width / 3};
        }
    }

    /** The picture of the file, no wider than the size; null when there is none. */
    public Bitmap loadBitmap(String path, int[] size) {
        Bitmap bitmap = readBitmap(path);
        // Only shrinks. A size width below 1 keeps the picture as read.
        if (bitmap == null || size == null || bitmap.getWidth() <= size[0] || size[0] < 1) return bitmap;
        // 1600×1200 to width 540 gives 540×405.
        return Bitmap.createScaledBitmap(bitmap, size[0], bitmap.getHeight() * size[0] / bitmap.getWidth(), true);
    }

    /** The picture's size fitted to the width (byWidth) or to the height of the size, its shape kept. */
    public int[] getScaledSize(Bitmap bitmap, int[] size, boolean byWidth) {
        // By width, 800×600 into width 400 gives 400×300. By height, 800×600 into height 300 also
        // gives 400×300.
        return byWidth ? new int[]{size[0], bitmap.getHeight() * size[0] / Math.max(1, bitmap.getWidth())}
                : new int[]{bitmap.getWidth() * size[1] / Math.max(1, bitmap.getHeight()), size[1]};
    }

    public void setDefaultImage(ImageView view, int resource, boolean adjustBounds) {
        view.setImageResource(resource);
        view.setAdjustViewBounds(adjustBounds);
    }

    /** A text's HTML page for a web view, in the size and left- or right-aligned. */
    public String buildHtmlBody(String text, String size, boolean leftAligned) {
        // Empty text gives "" rather than an empty page.
        if (text == null || text.trim().isEmpty()) return "";
        return "<html><body style=\"margin:0;font-size:" + size + ";text-align:" + (leftAligned ? "left" : "right")
                + "\">" + TextFormatter.format(text) + "</body></html>";
    }

    /** A text-size code (1 small, 2 normal, 3 large) as a CSS size. */
    public String toHtmlSize(String code) {
        // Null and unknown codes give "medium".
        switch (code == null ? "" : code.trim()) {
            case "1": return "small";
            case "3": return "large";
            default: return "medium";
        }
    }

    /** The screen's pixels per dp, at least 1. */
    public int getDensity(Context ctx) {
        // Rounded: 2.75 gives 3 and 0.75 gives 1.
        return Math.max(1, Math.round(ctx.getResources().getDisplayMetrics().density));
    }

    /** The text's HTML for a TextView: line breaks kept. */
    public String formatHtml(String text) {
        // "\r\n" goes first so it becomes one <br> and no "\r" is left.
        return text.replace("\r\n", "<br>").replace("\n", "<br>");
    }

    /** How much smaller than a label's text a badge's text is. */
    public float getTextSizeOffset(Context ctx) {
        // 2 sp in px.
        return 2 * ctx.getResources().getDisplayMetrics().scaledDensity;
    }

    /** Whether the currency (its id) is one the shops' data knows. */
    public boolean isValidCurrency(String currencyId) {
        return repository.rowExists("tbl_currency", "_id = " + android.database.DatabaseUtils.sqlEscapeString(currencyId));
    }

    /** A price as shown: grouped thousands, no decimals. */
    public String formatPrice(double price) {
        // No decimals; DecimalFormat rounds half-even: 4500.5 gives "4,500" and 4501.5 gives
        // "4,502".
        return new DecimalFormat("#,##0").format(price);
    }

    /** The text with its part from start to end struck through (a price before its discount). */
    public CharSequence applyStrikeSpan(String text, int start, int end) {
        android.text.SpannableString span = new android.text.SpannableString(text);
        // end is exclusive; start..end must lie within the text.
        span.setSpan(new android.text.style.StrikethroughSpan(), start, end, 0);
        return span;
    }

    /** {price after the discount of value %, the discount's text (value and the promotion's label)}. */
    public String[] createPriceInfo(String value, String label, double price, String rate, String promotionType) {
        double percent = value == null || value.isEmpty() ? 0 : Double.parseDouble(value);
        // Example: value "10" and price 5000 give "4500.0", a double as text. The discount text is
        // value and label with no space.
        return new String[]{"" + price * (100 - percent) / 100, TextFormatter.format(value + label)};
    }

    /** The text without the separators at its ends or doubled. */
    public String removeExtraText(String text, String separator) {
        String quoted = Pattern.quote(separator);
        // "|a||b|" gives "a|b": runs collapse to one, then a separator at either end is dropped.
        return text.replaceAll("(" + quoted + ")+", separator).replaceAll("^" + quoted + "|" + quoted + "$", "");
    }

    /** The ids, joined by commas. */
    public String joinIds(String[] ids) {
        return android.text.TextUtils.join(LIST_SEPARATOR, ids);
    }

    /** The ids found at least count times in the list (those in every one of count selections), once each. */
    public String[] groupIds(String[] ids, int count) {
        // LinkedHashMap keeps the order ids were first seen in.
        Map<String, Integer> seen = new java.util.LinkedHashMap<>();
        // Blank ids are skipped. Ids are trimmed, so " 2" and "2" count together.
        for (String id : ids) if (!id.trim().isEmpty()) seen.merge(id.trim(), 1, Integer::sum);
        List<String> found = new ArrayList<>();
        // Example: {"1","2","1"," 2","3"} with count 2 gives {"1","2"}.
        for (Map.Entry<String, Integer> e : seen.entrySet()) if (e.getValue() >= count) found.add(e.getKey());
        return found.toArray(new String[0]);
    }

    /** A filter chip: the text on the background (0: none), tappable when asked. */
    public TextView getFilterTextItem(String text, int background, boolean clickable) {
        TextView chip = new com.sm3.myCom.ui.ScrollingTextView(context, null);
        chip.setTypeface(typeface);
        chip.setText(TextFormatter.format(text));
        // 0 leaves the chip without a background.
        if (background != 0) chip.setBackgroundResource(background);
        chip.setClickable(clickable);
        return chip;
    }

    /**
     * The chips of the filters, a row for each title (shown when asked) of the map, each chip the text at textIndex of
     * its row (kept in its R.id.id_item_info tag); a tap selects it or not (its tag) and tells the listener.
     */
    public LinearLayout createTagFilterView(boolean showTitle, HashMap<String, java.util.Vector<String[]>> map,
                                           OnViewClickListener listener, int textIndex) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) context.getResources().getDimension(R.dimen.Padding5);
        // Rows follow the HashMap's iteration order, which is not fixed.
        for (Map.Entry<String, java.util.Vector<String[]>> group : map.entrySet()) {
            LinearLayout row = viewBuilder.createEmptyRow(context);
            if (showTitle) row.addView(getFilterTextItem(group.getKey() + " :", 0, false));
            for (String[] item : group.getValue()) {
                TextView chip = getFilterTextItem(item[textIndex], R.drawable.filter_text_bg, true);
                chip.setPadding(padding * 2, padding, padding * 2, padding);
                // The plain tag holds the selection (false at first) and the keyed tag the item;
                // they are separate slots, so setting one keeps the other.
                chip.setTag(false);
                chip.setTag(R.id.id_item_info, item);
                chip.setOnClickListener(v -> {
                    // The plain tag must stay a Boolean.
                    boolean selected = !(Boolean) v.getTag();
                    v.setTag(selected);
                    v.setBackgroundResource(selected ? R.drawable.cylinder_primary : R.drawable.filter_text_bg);
                    // Told after the tag and background have changed, so it reads the new state.
                    listener.onViewClick(v);
                });
                row.addView(createSpacer(context, padding, padding, -1));
                row.addView(chip);
            }
            layout.addView(row);
        }
        return layout;
    }

    /** The favourite mark: shown, in the size (px), when the row is a favourite. */
    public void bindFavoriteLabel(TextView label, int favourite, float size) {
        label.setText(context.getString(R.string.mdLblPinIcon));
        label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size);
        // Only 1 counts as a favourite.
        label.setVisibility(favourite == 1 ? View.VISIBLE : View.GONE);
    }

    /** How many columns of cards fit: 2 on a screen 600 dp wide or more. */
    public int getColumnCount(Context ctx) {
        // screenWidthDp follows the current orientation, unlike smallestScreenWidthDp.
        return ctx.getResources().getConfiguration().screenWidthDp >= 600 ? 2 : 1;
    }

    /** How many of a shop's categories its menu lists before "More Category". */
    public int categoryLimit = 5;

    /** The ids "id, id" as a clean list of numbers "id,id" (for SQL and links). */
    public String encodeIds(String ids) {
        // " 3, 5,,7 " gives "3,5,7": all but digits and commas are dropped, comma runs joined and
        // end commas removed.
        return ids == null ? "" : ids.replaceAll("[^0-9,]", "").replaceAll(",+", ",").replaceAll("^,|,$", "");
    }

    /** The icon (drawable icon_<group>_<id>) of a category; 0 when it has none. */
    public int getIconResource(int group, int id) {
        // getIdentifier gives 0 when no such drawable exists.
        return context.getResources().getIdentifier("icon_" + group + "_" + id, "drawable", context.getPackageName());
    }

    /** The text with its part from start to end in the colour. */
    public CharSequence colorizeText(String text, int start, int end, int color) {
        android.text.SpannableString span = new android.text.SpannableString(text);
        // An end below start gives an empty span.
        span.setSpan(new android.text.style.ForegroundColorSpan(color), start, Math.max(start, end), 0);
        return span;
    }

    /** The name the buyer gave with the last order. */
    public String getBuyerName(Context ctx) {
        return prefs(ctx).getString("buyerName", null);
    }

    public void saveBuyerName(Context ctx, String name) {
        prefs(ctx).edit().putString("buyerName", name).apply();
    }

    public boolean isAppInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- directory listings

    private static final Random RANDOM = new Random();
    /** The characters a MECARD field and a vCard text escape with a backslash. */
    private static final String MECARD_SPECIALS = "\\;,:", VCARD_SPECIALS = "\\;,\n";
    /** Setting keys: when the app's screen was last left, the map's search radius. */
    private static final String PAUSE_TIME = "pauseTime", RADIUS = "radius";

    /** A number from 0 to below n (0 when n < 2). */
    public int randomIndex(int n) {
        // nextInt needs a bound of at least 1, so n of 1 or less gives 0.
        return n > 1 ? RANDOM.nextInt(n) : 0;
    }

    /** The icon of a group's entry (drawable icon_group_id), else the app's default icon. */
    public int getDefaultValue(int group, int id) {
        int icon = getIconResource(group, id);
        // The fallback when no icon_<group>_<id> drawable exists.
        return icon != 0 ? icon : R.mipmap.ic_default_icon;
    }

    /** The entries of a list row trimmed, the empty ones left out; null when none is left. */
    public String[] normalizeRow(String[] row) {
        List<String> kept = new ArrayList<>();
        // Null rows and null entries count as empty.
        for (int i = 0; row != null && i < row.length; i++) if (row[i] != null && !row[i].trim().isEmpty()) kept.add(row[i].trim());
        return kept.isEmpty() ? null : kept.toArray(new String[0]);
    }

    /** The first phone entry ("label|type|number") of a listing's phone field; null when it holds none. */
    public String findPhoneInfo(String phones) {
        // The entries are blank-free, so [0] is the first real one.
        String[] entries = phones == null ? null : normalizeRow(split(phones, dataQuery.getDelimiter()));
        return entries == null ? null : entries[0];
    }

    /** The rows whose search keys ([6], [7]) hold the query; null when none does. */
    public String[][] filterRows(String query, String[][] rows) {
        // Rows must hold non-null [6] and [7]. Both sides are lower-cased with Locale.US.
        String key = query.toLowerCase(Locale.US);
        List<String[]> found = new ArrayList<>();
        for (String[] row : rows) if (row != null && (row[6].toLowerCase(Locale.US).contains(key) || row[7].toLowerCase(Locale.US).contains(key))) found.add(row);
        return found.isEmpty() ? null : found.toArray(new String[0][]);
    }

    /** Points the screen info at a listing: its row and its logo (drawable id, "" when it has none). */
    public void setBranchData(String[] row, BusinessIntentExtraInfo info) {
        // row[8] must be a number; icons of group 2.
        int logo = getIconResource(2, Integer.parseInt(row[8]));
        info.setPhones(row);
        info.setTitle(logo == 0 ? "" : "" + logo);
    }

    /** The text with its part from start to end (the icon glyph) enlarged by the factor. */
    public CharSequence formatIconText(String text, int start, int end, float factor) {
        android.text.SpannableString span = new android.text.SpannableString(TextFormatter.format(text));
        // start and end are capped at the formatted text's length, since format may change the
        // length.
        span.setSpan(new android.text.style.RelativeSizeSpan(factor), Math.min(start, span.length()), Math.min(end, span.length()), 0);
        return span;
    }

    /** A stored number as shown: the extension dialled after a pause ("p" or ",") as " ext. n" when full, else left out. */
    public String formatPhone(String number, boolean full) {
        // Splits once at a run of p, P or commas and the spaces around it. "123 p 45" gives
        // {"123", "45"}. When full this becomes "123 ext. 45", else "123".
        String[] parts = (number == null ? "" : number).trim().split("\\s*[pP,]+\\s*", 2);
        return full && parts.length > 1 ? parts[0] + " ext. " + parts[1] : parts[0];
    }

    /** A listing's Facebook pages (joined by the e-mail/website separator) as their links, joined the same way. */
    public String formatValue(String pages) {
        List<String> links = new ArrayList<>();
        // Pages not starting with "http" get the facebookPrefix string in front.
        for (String page : listValues(pages)) links.add(page.startsWith("http") ? page : context.getString(R.string.facebookPrefix) + page);
        return android.text.TextUtils.join(context.getString(R.string.md_EmailWebsite_deli), links);
    }

    /** The key a listing's events are logged under: its feature flags ("1,0,1"), "" when it has none. */
    public String getAnalyticsKey(int[] flags) {
        // {1, 0, 1} gives "1,0,1".
        return flags == null ? "" : android.text.TextUtils.join(LIST_SEPARATOR, Arrays.stream(flags).boxed().toArray());
    }

    /** Logs an event (its type) of a listing kind (the key) with the label to Firebase Analytics. */
    public void logEvent(FirebaseAnalytics analytics, int type, String key, String label) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "" + type);
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, key);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
        // A null analytics instance logs nothing.
        if (analytics != null) analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
    }

    /** Logs the view of a listing (the values {@link #saveFavourite} keeps of it) to Firebase Analytics. */
    public void logEvent(Context ctx, String itemId, String itemKey, String name, String subLine, String subId,
                         boolean isBranch, String mainLine, String mainId, String kind, String favouriteKey) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        // mainLine and subLine joined by "|".
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, mainLine + SEPARATOR + subLine);
        params.putString(FirebaseAnalytics.Param.ITEM_VARIANT, favouriteKey);
        FirebaseAnalytics.getInstance(ctx).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
    }

    /** Logs that a listing's online pictures (business-online banner of that id) were shown, to Firebase Analytics. */
    public void recordViewed(int id) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "" + id);
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, AnalyticsKeys.BUSINESS_ONLINE_TABLE);
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
    }

    /** What reopens a favourite listing: its business's line no and its own ("business,branch"), its own alone. */
    public String getFavouriteKey(String[] parent, String[] item) {
        // item[8] and parent[8] are line nos.
        return parent == null ? item[8] : parent[8] + LIST_SEPARATOR + item[8];
    }

    /** Adds a listing to the favourites; false when it is there already (same line no and sub-category line) or failed. */
    public boolean saveFavourite(Context ctx, String itemId, String itemKey, String name, String subLine, String subId,
                                 boolean isBranch, String mainLine, String mainId, String kind, String favouriteKey) {
        // The insert runs only when no favourite with that id and sub-line exists.
        return dataQuery.findFavourite(itemId, subLine) == null && database.insertFavourite(new String[]{itemId, itemKey,
                name, subLine, subId, isBranch ? "1" : "0", mainLine, mainId, kind, favouriteKey, null});
    }

    /** A listing as text to share: its name, address, numbers, e-mails, websites and Facebook pages, a line each. */
    public String buildShareText(String name, String address, String emails, String websites, String facebook, String[] phones) {
        StringBuilder text = new StringBuilder(name);
        for (String line : new String[]{address, android.text.TextUtils.join(", ", phoneNumbers(phones)), emails, websites, formatValue(facebook)}) {
            // Empty fields give no line; the others are trimmed.
            if (line != null && !line.trim().isEmpty()) text.append('\n').append(line.trim());
        }
        return text.toString();
    }

    /** Writes a listing to the file as a vCard 3.0. */
    public void writeVCard(String name, String address, String emails, String websites, String facebook, String[] phones, File file) {
        // vCard lines end in CRLF.
        StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        // N holds the name with its other four parts empty.
        card.append("N:").append(escape(name, VCARD_SPECIALS)).append(";;;;\r\nFN:").append(escape(name, VCARD_SPECIALS)).append("\r\n");
        for (String number : phoneNumbers(phones)) card.append("TEL;TYPE=WORK,VOICE:").append(escape(number, VCARD_SPECIALS)).append("\r\n");
        for (String mail : listValues(emails)) card.append("EMAIL;TYPE=INTERNET:").append(escape(mail, VCARD_SPECIALS)).append("\r\n");
        // Websites and Facebook links both become URL lines.
        for (String url : listValues(websites, formatValue(facebook))) card.append("URL:").append(escape(url, VCARD_SPECIALS)).append("\r\n");
        if (address != null && !address.trim().isEmpty()) card.append("ADR;TYPE=WORK:;;").append(escape(address.trim(), VCARD_SPECIALS)).append(";;;;\r\n");
        try {
            writeFile(card.append("END:VCARD\r\n").toString().getBytes(StandardCharsets.UTF_8), file.getPath());
        } catch (IOException e) {
            // Unchecked, so the method declares no throws.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The text of a listing's QR code, a MECARD: {name, address, e-mails, links}, the phone entries and the note. */
    public String buildQrContent(String[] info, String[] phones, String note) {
        // Each field ends in ";" and the card in ";;".
        StringBuilder card = new StringBuilder("MECARD:N:").append(escape(info[0], MECARD_SPECIALS)).append(';');
        if (info[1] != null && !info[1].trim().isEmpty()) card.append("ADR:").append(escape(info[1].trim(), MECARD_SPECIALS)).append(';');
        for (String number : phoneNumbers(phones)) card.append("TEL:").append(escape(number, MECARD_SPECIALS)).append(';');
        for (String mail : listValues(info[2])) card.append("EMAIL:").append(escape(mail, MECARD_SPECIALS)).append(';');
        for (String url : listValues(info[3])) card.append("URL:").append(escape(url, MECARD_SPECIALS)).append(';');
        // A null note gives an empty NOTE.
        return card.append("NOTE:").append(escape(note, MECARD_SPECIALS)).append(";;").toString();
    }

    /**
     * Saves a listing (a branch with its business as the company) as a phone contact: its name in the language,
     * numbers, e-mails, links, address, the note and the logo (a drawable id, "0" or "": none); gives its raw contact
     * id, -1 when it could not be saved.
     */
    public long saveContact(String[] row, int language, String note, String[] parent, String logo) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A null account type and name make a contact of the device, not of a synced account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        try {
            contactRow(ops, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.DISPLAY_NAME, contactName(row, language));
            if (parent != null) contactRow(ops, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.COMPANY, contactName(parent, language));
            // row[14] holds the phones, [15] e-mails, [16] websites, [17] Facebook pages, [13] the
            // address.
            for (String number : phoneNumbers(split(row[14], dataQuery.getDelimiter()))) {
                contactRow(ops, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER, number, CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_WORK);
            }
            for (String mail : listValues(row[15])) {
                contactRow(ops, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS, mail, CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_WORK);
            }
            for (String url : listValues(row[16], formatValue(row[17]))) {
                contactRow(ops, CommonDataKinds.Website.CONTENT_ITEM_TYPE, CommonDataKinds.Website.URL, url, CommonDataKinds.Website.TYPE, CommonDataKinds.Website.TYPE_WORK);
            }
            // row[13] must not be null.
            if (!row[13].trim().isEmpty()) {
                contactRow(ops, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, row[13].trim(),
                        CommonDataKinds.StructuredPostal.TYPE, CommonDataKinds.StructuredPostal.TYPE_WORK);
            }
            contactRow(ops, CommonDataKinds.Note.CONTENT_ITEM_TYPE, CommonDataKinds.Note.NOTE, note);
            // "0", null and "" mean no logo; any other text must be a drawable id.
            int icon = logo == null || logo.trim().isEmpty() ? 0 : Integer.parseInt(logo.trim());
            android.graphics.drawable.Drawable drawable = icon == 0 ? null : ContextCompat.getDrawable(context, icon);
            if (drawable != null) {
                // The logo is drawn into a square twice the icon size.
                int side = Prefs.getIconSize(context) * 2;
                Bitmap photo = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, side, side);
                drawable.draw(new android.graphics.Canvas(photo));
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // The quality is ignored for PNG.
                photo.compress(Bitmap.CompressFormat.PNG, 100, png);
                contactRow(ops, CommonDataKinds.Photo.CONTENT_ITEM_TYPE, CommonDataKinds.Photo.PHOTO, png.toByteArray());
            }
            // The first result is the raw contact's insert; its URI ends in the new id.
            return android.content.ContentUris.parseId(context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
        } catch (Exception e) {
            // Any failure, in building the rows or in the batch, gives -1.
            return -1;
        }
    }

    /** A listing's name in the language, else in English. */
    private String contactName(String[] row, int language) {
        String name = getLocalizedName(row, language);
        // row[0] is the English name.
        return name.trim().isEmpty() ? row[0] : name;
    }

    /** Adds a data row of the kind (MIME type) and the column/value pairs to the contact the batch inserts first. */
    private static void contactRow(List<ContentProviderOperation> ops, String mimeType, Object... values) {
        // Back-reference 0 points at the raw contact this batch inserts first.
        ContentProviderOperation.Builder row = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, mimeType);
        // values come in pairs, column name then value, so their count must be even.
        for (int i = 0; i < values.length; i += 2) row.withValue((String) values[i], values[i + 1]);
        ops.add(row.build());
    }

    /** The numbers of phone entries ("label|type|number"), the empty entries left out. */
    private List<String> phoneNumbers(String[] entries) {
        List<String> numbers = new ArrayList<>();
        String[] kept = normalizeRow(entries);
        // parsePhone's [2] is the number.
        for (int i = 0; kept != null && i < kept.length; i++) numbers.add(dataQuery.parsePhone(kept[i])[2]);
        return numbers;
    }

    /** The e-mails, websites or pages of listing fields (joined by the e-mail/website separator), the empty ones left out. */
    private List<String> listValues(String... fields) {
        List<String> values = new ArrayList<>();
        for (String field : fields) {
            String[] kept = field == null ? null : normalizeRow(split(field, context.getString(R.string.md_EmailWebsite_deli)));
            if (kept != null) values.addAll(Arrays.asList(kept));
        }
        return values;
    }

    /** The text with each of the special characters after a backslash (a new line as "\n"). */
    private static String escape(String text, String specials) {
        StringBuilder out = new StringBuilder();
        for (char c : (text == null ? "" : text).toCharArray()) {
            // "A;B" gives "A\;B"; a new line becomes "\n".
            out.append(specials.indexOf(c) < 0 ? String.valueOf(c) : "\\" + (c == '\n' ? 'n' : c));
        }
        return out.toString();
    }

    /** Whether an app can take the intent. */
    public boolean canHandle(Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    // ---------------------------------------------------------------- device and session

    /** Whether the screen is a tablet's (600 dp wide or more on its narrow side). */
    public boolean isTablet(Context ctx) {
        return ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Whether the device is of that maker (Build.MANUFACTURER, any case). */
    public boolean matchesBrand(String brand) {
        return Build.MANUFACTURER.equalsIgnoreCase(brand);
    }

    /** Whether the app was installed from a store other than Huawei's AppGallery (Huawei's map services then go unused). */
    public boolean isOtherStore(Context ctx) {
        String installer = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
        // An app with no installer counts as not from another store.
        return installer != null && !installer.equals("com.huawei.appmarket");
    }

    public DisplayMetrics getDisplayMetrics(Context ctx) {
        return ctx.getResources().getDisplayMetrics();
    }

    /** {width, height} of a phone-kind icon in a call row: half the row's height. */
    public int[] getContactIconSize() {
        // Half of DIR_DetailPhHeight, square.
        int side = (int) context.getResources().getDimension(R.dimen.DIR_DetailPhHeight) / 2;
        return new int[]{side, side};
    }

    /** The tallest a dialog may be: two thirds of the screen's height. */
    public int getMaxDialogHeight(Context ctx) {
        // A 2400-px tall screen gives 1600.
        return getScreenSize(ctx)[1] * 2 / 3;
    }

    /** How many paddings (R.dimen.Padding10) an unselected category icon sinks in the map's strip: half an icon. */
    public int getRowGapFactor(Context ctx) {
        // Example: an icon of 96 px with Padding10 of 24 px gives 96 / 2 / 24 = 2; never below 1.
        return Math.max(1, Prefs.getIconSize(ctx) / 2 / (int) ctx.getResources().getDimension(R.dimen.Padding10));
    }

    /** Keeps the chosen search radius of the map (the id of its label). */
    public void saveRadius(Context ctx, int viewId) {
        // The entry name is kept, not the int id, which a later build can renumber.
        prefs(ctx).edit().putString(RADIUS, ctx.getResources().getResourceEntryName(viewId)).apply();
    }

    /** The id of the chosen radius label, the quarter mile's when none was chosen. */
    public int getDefaultRadiusId(Context ctx) {
        int id = ctx.getResources().getIdentifier(prefs(ctx).getString(RADIUS, ""), "id", ctx.getPackageName());
        // An empty or unknown name gives 0 from getIdentifier, hence the fallback.
        return id != 0 ? id : R.id.ShowNearestLocationMapViewLblSmallRadius;
    }

    /** Whether a screen that pauses is left to come back to later (not closing or turning): the time away then counts. */
    public boolean isLeavingApp(Context ctx) {
        // A context that is no Activity counts as leaving.
        return !(ctx instanceof Activity) || !((Activity) ctx).isFinishing() && !((Activity) ctx).isChangingConfigurations();
    }

    /** Keeps when the app's screen was left (see {@link #getSessionTime}). */
    public void markPaused(Context ctx) {
        prefs(ctx).edit().putLong(PAUSE_TIME, System.currentTimeMillis()).apply();
    }

    /** When the app's screen was last left (ms), 0 when never: screens start the app afresh after 3 hours away. */
    public long getSessionTime(Context ctx) {
        return prefs(ctx).getLong(PAUSE_TIME, 0);
    }

    /** Starts the app afresh from its launcher screen, closing its other screens. */
    public void restartSession(Context ctx) {
        Intent start = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // NEW_TASK with CLEAR_TASK closes the task's screens first. With no launch intent nothing
        // happens.
        if (start != null) ctx.startActivity(start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** The height of the app bar (the theme's actionBarSize) in pixels. */
    public int getActionBarHeight(Context ctx) {
        android.util.TypedValue value = new android.util.TypedValue();
        // 0 when the theme has no actionBarSize.
        return ctx.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)
                ? android.util.TypedValue.complexToDimensionPixelSize(value.data, ctx.getResources().getDisplayMetrics()) : 0;
    }

    /** The height of the status bar in pixels, 0 when the system gives none. */
    public int getStatusBarHeight(Context ctx) {
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : ctx.getResources().getDimensionPixelSize(id);
    }

    // ---------------------------------------------------------------- the start and the home screen

    /** Whether the app's manifest asks for the permission. */
    public boolean isPermissionUsed(String permission) {
        try {
            String[] asked = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            // requestedPermissions is null when the manifest asks for none.
            return asked != null && java.util.Arrays.asList(asked).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The dialog that tells why the app asks for permissions; its PermissionReqSm3LblContinue label goes on. */
    public android.app.Dialog showPermissionDialog(Activity activity, int language) {
        android.app.Dialog dialog = new android.app.Dialog(activity);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) activity.getResources().getDimension(R.dimen.Padding10);
        body.setPadding(pad, pad, pad, pad);
        body.addView(createStyledText(activity, activity.getResources().getStringArray(R.array.PermissionReqText)[language]));
        TextView next = createStyledText(activity, activity.getResources().getStringArray(R.array.updExpBtnSkip)[language]);
        // The caller finds the continue label by this id.
        next.setId(R.id.PermissionReqSm3LblContinue);
        next.setGravity(android.view.Gravity.END);
        body.addView(next);
        dialog.setContentView(body);
        // Back and outside taps do not close it.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    private TextView createStyledText(Context ctx, String text) {
        TextView view = new TextView(ctx);
        view.setText(TextFormatter.format(text));
        view.setTypeface(typeface);
        // Padding in raw px, not dp.
        view.setPadding(8, 8, 8, 8);
        return view;
    }

    /** Registration is due once a day until the server has taken it. */
    public boolean isRegistrationDue(Activity activity) {
        // playDir builds are never due. Until the first success "registered" is 0, so a first
        // start is due.
        return !sm3MDNew.playDir && System.currentTimeMillis() - prefs(activity).getLong("registered", 0) > DAY;
    }

    /** The registration's data: the device, the app's version and where it is (when known), as JSON text. */
    public String buildRegisterData(Activity activity, android.location.Location location) {
        JSONObject data = new JSONObject();
        try {
            data.put("mac_address", getMacAddress(activity));
            data.put("phone", getPhoneInfo(activity));
            data.put("version", getVersionCode(activity));
            data.put("package", activity.getPackageName());
            if (location != null) {
                data.put("lat", location.getLatitude());
                data.put("lng", location.getLongitude());
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return data.toString();
    }

    /** Keeps the time of a registration the server took (status 200). */
    public void handleRegisterResult(Activity activity, int status) {
        // Any other status leaves the registration due.
        if (status == 200) prefs(activity).edit().putLong("registered", System.currentTimeMillis()).apply();
    }

    /** Takes up the saved language and the start's settings. */
    public void prepareSettings(Activity activity) {
        // Pins the current choice, saved or from the device, so a later device-language change
        // does not alter it.
        prefs(activity).edit().putInt(LANGUAGE, getLanguageIndex(activity)).apply();
    }

    /** The newer version the last version check found (saveVersionInfo's {status, link, version}), as the home reads
     *  it: {version, download link, status (1: the update is required)}; empty texts when none was found. */
    public String[] getUpdateInfo(Activity activity) {
        String saved = prefs(activity).getString("versionInfo", null);
        // No check result gives an empty version and link and status "0".
        if (saved == null) return new String[]{"", "", "0"};
        String[] info = split(saved, LIST_SEPARATOR);
        // The stored {status, link, version} reordered to {version, link, status}.
        return new String[]{info[2], info[1], info[0]};
    }

    /** Whether the version (a number) is newer than ours. */
    public boolean isVersionMatch(String ours, String other) {
        try {
            // Compared as longs, so "9" < "10". Either not a number gives false.
            return Long.parseLong(other.trim()) > Long.parseLong(ours.trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The market summary rows the home's rate cards show: [0] record id, [1] type (1 currency, 3 gold market, 4 fuel),
     *  [2] extra (a fuel's station). */
    public String[][] getUpdateRows() {
        // type is compared as a number.
        return AnalyticsKeys.rows(database.getDatabase(), "select record_id, type, extra from " + AnalyticsKeys.MARKET_SUMMARY
                + " order by cast(type as integer)");
    }

    /** The server text in the locale: a JSON object's entry for it (else its "en"), or the text as it is. */
    public String localize(String text, String locale) {
        // Only a text starting with "{" is read as JSON.
        if (text == null || !text.trim().startsWith("{")) return text;
        try {
            JSONObject object = new JSONObject(text);
            // Example: {"en":"Hi"} with "my" gives "Hi"; with neither key, "".
            return object.optString(locale, object.optString("en", ""));
        } catch (org.json.JSONException e) {
            // Text that starts with "{" but is no JSON comes back as it is.
            return text;
        }
    }

    /** The home grid's tile size in pixels: a quarter of the screen's width, less on tablets. */
    public int getGridItemSize(Activity activity) {
        int width = getScreenSize(activity)[0];
        // A 1080-px phone gives 270; a 1600-px tablet gives 266.
        return isTablet(activity) ? width / 6 : width / 4;
    }

    /** The base text size (sp) of the home screen's labels. */
    public int getBaseTextSize(Activity activity) {
        // Added to sizes on tablets: the calendar text is 18 there, 14 on phones.
        return isTablet(activity) ? 4 : 0;
    }

    public boolean isCompactMode(Activity activity) {
        return activity.getResources().getConfiguration().screenWidthDp < 360;
    }

    /** {text size, padding} of the calendar row. */
    public int[] getCalendarMetrics(Activity activity) {
        return new int[]{getBaseTextSize(activity) + 14, (int) activity.getResources().getDimension(R.dimen.Padding10)};
    }

    /** The calendar row's texts: none in this build (no calendar data is shipped), so null hides it. */
    public String[] getCalendarStrings(Activity activity) {
        return null;
    }

    /** When the home screen last checked the server (its database.logSync(time, 1)); 0 when it never did. */
    public long getLastCheckTime(Activity activity) {
        return database.getLastSync(1);
    }

    /** Asks the server, in the background, for a newer version of the app (its product code is pdtCds[1]); one found
     *  is kept (saveVersionInfo) for the home's update label. */
    public void refreshCheck(Activity activity) {
        String product = activity.getResources().getStringArray(R.array.pdtCds)[1], version = getVersionCode(activity);
        // Off the main thread, since the check asks the server.
        new Thread(() -> {
            String[] info = feedUpdater.checkVersion(activity, product, version);
            // Only an answer of at least 3 parts with a link is kept; otherwise the earlier one
            // stays.
            if (info != null && info.length > 2 && !info[1].trim().isEmpty()) saveVersionInfo(activity, info);
        }).start();
    }

    /** Whether the market data has been synced (its summary rows are there). */
    public boolean hasLocalData() {
        String[][] rows = getUpdateRows();
        // null and empty both mean nothing synced.
        return rows != null && rows.length > 0;
    }

    /** The home's feature rows this build has: the calendar, around me, privilege, market and movies. */
    public boolean hasCalendar() { return context.getResources().getBoolean(R.bool.hasCalendar); }

    public boolean hasAroundMe() { return context.getResources().getBoolean(R.bool.hasAroundMe); }

    public boolean hasPrivilege() { return context.getResources().getBoolean(R.bool.hasPrivilege); }

    public boolean hasMarket() { return context.getResources().getBoolean(R.bool.hasMarket); }

    public boolean hasMovies() { return context.getResources().getBoolean(R.bool.hasMovies); }

    /** The text style of a tile's picture when it cannot be drawn. */
    public int fallbackStyle = R.style.MyTextStyleSmall;

    /** The view drawn into a bitmap of the size. */
    public Bitmap captureView(View view, int width, int height) {
        // Measure, then layout, then draw; without the first two the view has no size and draws
        // nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /** A tile's picture from a downloaded file (image[0] its path), of the size; the text style's label with the
     *  texts[0] when the file cannot be read. */
    public View createDynamicView(Activity activity, String[] image, int[] size, int type, String parentLayout,
                                  String[] texts, int style, int padding) {
        Bitmap bitmap = readBitmap(image[0]);
        // An unreadable file gives a text label instead.
        if (bitmap == null) return viewBuilder.createStyledTextView(activity, texts[0], style);
        ImageView view = new ImageView(activity);
        view.setImageBitmap(bitmap);
        // Shown at the given size whatever the picture's own.
        view.setLayoutParams(new LinearLayout.LayoutParams(size[0], size[1]));
        view.setPadding(padding, padding, padding, padding);
        return view;
    }
}
