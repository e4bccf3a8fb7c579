package app.evsato;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import analytics.AnalyticsKeys;
import app.data.DataStore;
import app.storage.DatabaseManager;
import com.sm3.MDNew.ygn.sm3MDNew;
import text.TextFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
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
    private static final String PREFS = "sm3MDNew";
    private static final String LANGUAGE = "language";

    private final Context context;
    public Typeface typeface;
    public AnalyticsKeys database;
    public DataStore store;
    public DataLoader dataLoader;
    public ViewBuilder viewBuilder;

    public AppController(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sm3MDNew.core == null) sm3MDNew.core = this;
        if (sm3MDNew.appUtils == null) sm3MDNew.appUtils = this;
        if (sm3MDNew.helper == null) sm3MDNew.helper = this;
        if (sm3MDNew.dfc == null) sm3MDNew.dfc = this;
        if (sm3MDNew.mainHelper == null) sm3MDNew.mainHelper = this;
        if (sm3MDNew.controller == null) sm3MDNew.controller = this;
        if (sm3MDNew.appHelper == null) sm3MDNew.appHelper = this;
        database = new AnalyticsKeys(this.context);
        store = new DataStore(this.context);
        dataLoader = new DataLoader(this);
        viewBuilder = new ViewBuilder(this);
    }

    /** Loads the fonts and opens the local database. */
    public void initialize() {
        refresh(context);
        dataLoader.load(context);
    }

    /** Takes up the fonts again and reopens the local database if it was closed. */
    public void refresh(Context ctx) {
        typeface = TextFormatter.getTypeface(ctx);
        if (!database.isOpen()) database.open();
    }

    /** Runs the shipped directory data into the database when its tables are not there yet. */
    public void prepareData(Context ctx) {
        DatabaseManager manager = new DatabaseManager(ctx);
        manager.openDatabase();
        SQLiteDatabase db = manager.getDatabase();
        if (manager.tableExists(DIRECTORY_CHECK_TABLE)) {
            db.close();
            return;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ctx.getAssets().open(DIRECTORY_DATA), StandardCharsets.UTF_8))) {
            db.beginTransaction();
            StringBuilder statement = new StringBuilder();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith("--") || line.trim().isEmpty()) continue;
                statement.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    db.execSQL(statement.toString());
                    statement.setLength(0);
                }
            }
            db.setTransactionSuccessful();
        } catch (IOException e) {
            throw new IllegalStateException("directory data " + DIRECTORY_DATA + " unreadable", e);
        } finally {
            if (db.inTransaction()) db.endTransaction();
            db.close();
        }
    }

    /** 0 English, 1 Myanmar, 2 Chinese (CN), 3 Chinese (TW): the saved choice, else the device language. */
    public int getLanguageIndex(Context ctx) {
        int saved = prefs(ctx).getInt(LANGUAGE, -1);
        if (saved >= 0) return saved;
        Locale locale = ctx.getResources().getConfiguration().getLocales().get(0);
        if ("my".equals(locale.getLanguage())) return 1;
        if ("zh".equals(locale.getLanguage())) {
            String script = locale.getScript(), country = locale.getCountry();
            return "Hant".equals(script) || "TW".equals(country) || "HK".equals(country) ? 3 : 2;
        }
        return 0;
    }

    public void saveLanguage(Context ctx, int index) {
        prefs(ctx).edit().putInt(LANGUAGE, index).apply();
    }

    /** A row's text in the given language (its column of that index), "" when it has none. */
    public String getLocalizedName(String[] row, int language) {
        if (row == null || language < 0 || language >= row.length || row[language] == null) return "";
        return row[language];
    }

    /** Splits at every separator, keeping empty parts. */
    public String[] split(String text, String separator) {
        return text.split(Pattern.quote(separator), -1);
    }

    public int getIntSetting(int key) {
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
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
