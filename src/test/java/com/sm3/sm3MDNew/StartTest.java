/*
 * Robolectric tests of the app's start: the launcher's SplashScreen, Expire, the tutorial and the
 * home screen MainVerHzScroll with its rows, language chooser, update label, market cards and
 * ticker. Started activities are read off the application's shadow through next(), which takes one
 * intent at a time. Most tests build home() and then call settle, which alternates real sleeps for
 * background threads with main-looper time for posted work. Rows are reached through
 * shownInTheRows, because the list only holds views for rows scrolled into view. The sm3MDNew
 * statics are cleared after each test.
 */
package com.sm3.sm3MDNew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.sm3MDNew.Tutorial.MainVerHzScrollTutorial;

import app.evsato.FeedServerRule;

import static app.evsato.FeedServerRule.find;
import static app.evsato.FeedServerRule.online;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start from the launcher: SplashScreen, Expire (the shipped data's expiry check as written), the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @ClassRule
    public static final FeedServerRule server = new FeedServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetTheController() { // a new start of the app makes its own
        // Nulls every static sm3MDNew field in one chained assignment.
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    private Class<?> next() {
        Intent started = shadowOf(app).getNextStartedActivity();
        // Loads the class by name, so tests compare Class objects; a null result means nothing was
        // started.
        return started == null ? null : ReflectionHelpers.loadClass(getClass().getClassLoader(), started.getComponent().getClassName());
    }

    /**
     * Twenty rounds of 50 ms of real sleep and 100 ms of main-looper time: about 1 s of wall clock
     * and 2 s of looper time. The sleep lets other threads progress, and idleFor runs the
     * main-thread tasks that fall due.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private MainVerHzScroll home() throws InterruptedException {
        MainVerHzScroll home = Robolectric.buildActivity(MainVerHzScroll.class, new Intent(app, MainVerHzScroll.class)).setup().get();
        settle();
        return home;
    }

    @Test
    public void theLauncherIsTheSplashAndTheExpiredDataGoesToExpire() {
        // The launch intent comes from the manifest, so this checks which activity the launcher
        // opens.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreen.class.getName(), launcher.getComponent().getClassName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        // The private method is called by name, so a rename breaks the test only when it runs.
        ReflectionHelpers.callInstanceMethod(splash, "launchNext"); // the shipped data has expired, as isExpired reads it
        assertEquals(Expire.class, next());
        // The splash finishes itself after starting Expire.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void expiresSkipGoesHome() {
        Expire expire = Robolectric.buildActivity(Expire.class, new Intent(app, Expire.class)).setup().get();
        find(expire.getWindow().getDecorView(), "Skip").performClick();
        assertEquals(MainVerHzScroll.class, next());
    }

    @Test
    public void setting1RoutesToHomeOrTheTutorialFirst() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, new Intent(app, SplashScreen.class)).setup().get();
        // The first launchMain goes to the tutorial; after the tutorial's next icon has run, the
        // same call goes straight home.
        ReflectionHelpers.callInstanceMethod(splash, "launchMain");
        assertEquals(MainVerHzScrollTutorial.class, next());

        MainVerHzScrollTutorial tutorial = Robolectric.buildActivity(MainVerHzScrollTutorial.class).setup().get();
        tutorial.findViewById(com.sm3.MDNew.ygn.R.id.TutorialLayerLblNextIcon).performClick();
        assertEquals(MainVerHzScroll.class, next());
        // The tutorial's next icon leaves 22 in setting 1.
        assertEquals(22, sm3MDNew.core.getIntSetting(1));

        splash = Robolectric.buildActivity(SplashScreen.class, new Intent(app, SplashScreen.class)).setup().get();
        ReflectionHelpers.callInstanceMethod(splash, "launchMain");
        assertEquals(MainVerHzScroll.class, next());
    }

    @Test
    public void theHomeRowsOpenTheirScreensAndBackAsksFirst() throws InterruptedException {
        // Location is granted first, so the around-me tile opens its map directly rather than
        // asking.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        MainVerHzScroll home = home();
        View screen = home.getWindow().getDecorView();
        for (String row : new String[]{"Yangon", "Other cities", "Around Me", "Emergency", "Police"})
            assertNotNull(row, find(screen, row));
        // Each pair holds a tile's text and the simple name of the activity it must start.
        String[][] tiles = {{"Yangon", "CityCoverSplashScreen"}, {"Hospitals & Clinics", "ShowNearestBusinessLocation"},
                {"Police", "EmergencyDetailPaging"}, {"Online Shops", "OnlineShopList"}, {"Trunk codes", "PhoneCallDetailPaging"}};
        for (String[] tile : tiles) { // a tile of each row with text
            // The text view itself may not take clicks, so the loop below climbs to the nearest
            // clickable ancestor.
            View shown = shownInTheRows(home, tile[0]);
            while (!shown.isClickable()) shown = (View) shown.getParent();
            shown.performClick();
            settle();
            // The tile text is the failure message, naming which tile started the wrong screen.
            assertEquals(tile[0], tile[1], next().getSimpleName());
        }

        home.onBackPressed();
        // Back on home shows an exit dialog rather than finishing, so the latest dialog must be
        // showing.
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit != null && exit.isShowing());
        assertNotNull(find(exit.getWindow().getDecorView(), "Do you want to exit?"));
    }

    @Test
    public void theLanguageChooserChangesTheRowLabels() throws InterruptedException {
        MainVerHzScroll home = home();
        assertNotNull(find(home.getWindow().getDecorView(), "Directory"));
        home.findViewById(com.sm3.MDNew.ygn.R.id.vHzScrollMainLlTitleLng).performClick();
        home.findViewById(com.sm3.MDNew.ygn.R.id.LanguageChoiceCN).performClick();
        settle();
        // Choosing the CN option sets the language index to 2.
        assertEquals(2, sm3MDNew.core.getLanguageIndex(home));
        assertNotNull(find(home.getWindow().getDecorView(), "黄页")); // DirectoryLabel in Chinese
        assertNotNull(find(home.getWindow().getDecorView(), "医院和诊所")); // an around-me tile, its category's name
    }

    @Test
    public void anAroundMeTileOpensItsMapOnlyOnceTheLocationIsAllowed() throws InterruptedException {
        MainVerHzScroll home = home(); // the location not allowed yet: the tile asks for it
        View tile = shownInTheRows(home, "Hospitals & Clinics");
        while (!tile.isClickable()) tile = (View) tile.getParent();
        tile.performClick();
        settle();
        // The permission request appears as a started activity with this action; taking it here
        // leaves next() to see only what the results start.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // The results use the platform values: -1 is PERMISSION_DENIED and 0 is
        // PERMISSION_GRANTED.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1}); // denied
        // A denial starts nothing; the later grant opens the map from the same request.
        assertEquals(null, next());
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        assertEquals("ShowNearestBusinessLocation", next().getSimpleName());
    }

    @Test
    public void aNewerVersionFoundShowsTheUpdateLabel() throws InterruptedException {
        new app.evsato.AppController(app).saveVersionInfo(app, // as the version check answers: {status, link, version}
                new String[]{"0", "https://www.sm3.example.com/download/sm3-mobile-directory.apk", "2"});
        MainVerHzScroll home = home();
        // The label shows once the stored version "2" counts as newer.
        TextView label = home.findViewById(com.sm3.MDNew.ygn.R.id.vHzScrollMainLblUpdateVersion);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("sm3 Mobile Directory A new version is available.", label.getText().toString());
    }

    @Test
    public void aPinnedCurrencyShowsItsRateCardInTheMarketRow() throws InterruptedException {
        // A separate AppController on the same application; initialize runs before its database is
        // used.
        app.evsato.AppController core = new app.evsato.AppController(app);
        core.initialize();
        String now = "" + System.currentTimeMillis();
        core.database.insertCurrency(new String[]{"5", "US Dollar", "USD", "", "", now, "1"});
        core.database.insertExchangeRate(new String[]{"1", "5", "3500", "3550", now, now});
        core.database.insertExchangeRate(new String[]{"2", "5", "3520", "3560", now, now});
        // For example, as text "998" would beat "3520" for the best buy and "10000" would beat
        // "3550" for the best sell, so the expected 3520 and 3550 show that prices are compared as
        // numbers.
        core.database.insertExchangeRate(new String[]{"3", "5", "998", "10000", now, now}); // best by number, not by text
        core.database.togglePinned(new String[]{"5", "1"});
        // The two parents reach the card that holds the rate texts as well as the currency name.
        View market = (View) shownInTheRows(home(), "US Dollar").getParent().getParent();
        assertNotNull(find(market, "3520")); // the best buy
        assertNotNull(find(market, "3550")); // the best sell
    }

    @Test
    public void aCurrencyPinnedInTheMarketScreenShowsInTheMarketRowOnTheWayBack() throws InterruptedException {
        MainVerHzScroll home = home();
        shownInTheRows(home, "Trunk codes"); // the rows down to the useful numbers, the market row among them
        String now = "" + System.currentTimeMillis();
        // The currency goes in after home has been built, so it shows only if the result below
        // makes home reload the row.
        sm3MDNew.core.database.insertCurrency(new String[]{"5", "US Dollar", "USD", "", "", now, "1"});
        sm3MDNew.core.database.insertExchangeRate(new String[]{"1", "5", "3500", "3550", now, now});
        sm3MDNew.core.database.togglePinned(new String[]{"5", "1"}); // as the market screen pins it
        // Request code 3 with RESULT_OK, delivered straight to home, stands in for the return from
        // the market screen.
        home.onActivityResult(3, Activity.RESULT_OK, null); // back from the market screen
        shownInTheRows(home, "US Dollar");
    }

    /** The view showing the text in the home's rows, scrolled to. */
    private static View shownInTheRows(MainVerHzScroll home, String text) throws InterruptedException {
        // A ListView holds views only for rows on screen, so each row in turn is selected and
        // settled before the text is searched for.
        android.widget.ListView rows = home.findViewById(com.sm3.MDNew.ygn.R.id.vHzScrollMainLstV);
        View shown = null;
        // Stops at the first match; if no row yields the text, the assertion fails with the text
        // as its message.
        for (int i = 0; i < rows.getCount() && shown == null; i++) {
            rows.setSelection(i);
            settle();
            shown = find(home.getWindow().getDecorView(), text);
        }
        assertNotNull(text, shown);
        return shown;
    }

    @Test
    public void pinnedGoldAndFuelShowTheirCardsFromTheSyncedRates() throws InterruptedException {
        online();
        app.evsato.AppController core = new app.evsato.AppController(app);
        core.initialize();
        core.saveSelection(new String[]{"1", "3"}); // Yangon's gold market, as the market screen pins it
        core.saveSelection(new String[]{"1", "4", "7"}); // Octane 92 at Max Energy Yangon
        MainVerHzScroll home = home();
        FeedServerRule.waitFor(() -> core.database.findMarketRecord("1", "7") != null); // the home's check synced it
        shownInTheRows(home, "Octane 92");
        // These prices were not inserted by the test; they come from the rates home synced.
        assertNotNull(find(home.getWindow().getDecorView(), "2290"));
        assertNotNull(find(home.getWindow().getDecorView(), "4850000")); // Yangon's best gold price
    }

    @Test
    public void theBottomBarShowsTheTickerSyncedFromTheServer() throws InterruptedException {
        online();
        MainVerHzScroll home = home();
        TextView ticker = home.findViewById(com.sm3.MDNew.ygn.R.id.vHzScrollMainLblCrawler);
        // The ticker is waited for because its text arrives from the server after home has
        // started.
        FeedServerRule.waitFor(() -> ticker.getText().toString().startsWith("Gold price in Yangon steady at 4,850,000"));
        assertEquals(View.VISIBLE, home.findViewById(com.sm3.MDNew.ygn.R.id.vHzScrollMainRlBottom).getVisibility());
    }
}
