/*
 * Robolectric tests of the directory's MainMenu list and the OtherCitiesMain city pager, as the
 * home screen opens them. The tests cover searches in English and in Myanmar script and the city
 * cover screen that follows a pick. Screens are started on other threads or after delays, so
 * opened waits with a peek before it takes the intent. joinThreadsOf waits for the cover screen's
 * threads before a test asks what it started. After each test, the static sm3MDNew fields are
 * cleared, so the next test's screens build their own.
 */
package com.sm3.sm3MDNew;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.Category.CityCoverSplashScreen;
import com.sm3.MDNew.Category.MainCategoryNearest;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import data.DataQuery;

import static app.evsato.FeedServerRule.joinThreadsOf;
import static app.evsato.FeedServerRule.text;
import static app.evsato.FeedServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The directory's full list and the city list, as the home screen opens them; their searches in English and Myanmar. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetTheController() {
        // Clears the static sm3MDNew fields so the next test does not reuse objects built for this
        // one.
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    private Intent opened(Activity screen, Class<?> target) throws InterruptedException {
        // peekNextStartedActivity leaves the intent in place, so waiting does not consume it;
        // getNextStartedActivity then takes it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(target.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * City headers travel as a BusinessIntentExtraInfo parcelable; the tests expect the city name
     * at index 0.
     */
    private static String[] headers(Intent intent) {
        return ((BusinessIntentExtraInfo) intent.getParcelableExtra(RuntimeEnvironment.getApplication()
                .getString(R.string.IntentExtra_BusinessIntentInfo))).getHeaders();
    }

    /** Types the text in the screen's search bar (opened by the label) and searches. */
    private static void search(Activity screen, int label, String text) {
        // The label is clicked first, then the text is typed into the bar, then the bar's search
        // label is clicked.
        screen.findViewById(label).performClick();
        ((EditText) screen.findViewById(R.id.DirSearchBarTxtSearch)).setText(text);
        screen.findViewById(R.id.DirSearchBarLblSearch).performClick();
    }

    /** MainMenu as MainVerHzScroll's "more" opens it: its directory rows but the last ("Other cities"), here Yangon's. */
    private MainMenu yangonsMenu() throws InterruptedException {
        // Builds the extras as an array of one: the count 1 under IntentExtra_ArrCount, and the
        // first city from getCities(0) under the Arritem key with index 0 appended.
        MainMenu menu = Robolectric.buildActivity(MainMenu.class, new Intent(app, MainMenu.class)
                .putExtra(app.getString(R.string.IntentExtra_ArrCount), 1)
                .putExtra(app.getString(R.string.IntentExtra_Arritem) + 0, new DataQuery(app).getCities(0)[0])).setup().get();
        ListView list = menu.findViewById(R.id.MainmenuLstV);
        waitFor(() -> list.getCount() == 3); // Yangon, then the cities with no directory of their own
        return menu;
    }

    @Test
    public void mainMenusSearchNarrowsTheListAndACityOpensItsCoverThenItsDirectory() throws Exception {
        MainMenu menu = yangonsMenu();
        ListView list = menu.findViewById(R.id.MainmenuLstV);

        search(menu, R.id.MainmenuLblSearch, "\u1019\u1014\u1039\u1010\u101C\u1031\u1038"); // "မန္တလေး" typed in Unicode
        waitFor(() -> list.getCount() == 1);
        assertTrue(text(list).contains("Mandalay\n"));
        // The same bar is searched again; the new result replaces the Mandalay list with Yangon
        // alone.
        search(menu, R.id.MainmenuLblSearch, "YAN");
        waitFor(() -> text(list).contains("Yangon\n"));
        assertEquals(1, list.getCount());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent cover = opened(menu, CityCoverSplashScreen.class);
        // The cover gets an int drawable under the Arritem key and the city's headers under the
        // business-info key.
        assertEquals(R.drawable.icon_6_1, cover.getIntExtra(app.getString(R.string.IntentExtra_Arritem), 0));
        assertEquals("Yangon", headers(cover)[0]);
        // opened waits until this cover screen has started MainCategoryNearest, which it passes
        // the same city headers.
        CityCoverSplashScreen shown = Robolectric.buildActivity(CityCoverSplashScreen.class, cover).setup().get();
        assertEquals("Yangon", headers(opened(shown, MainCategoryNearest.class))[0]);
        CityCoverSplashScreen left = Robolectric.buildActivity(CityCoverSplashScreen.class, cover).setup().get();
        left.onBackPressed(); // the user leaves during the cover: nothing opens
        // Waits for the cover screen's threads to end, so a missing start is not just a start that
        // has not happened yet.
        joinThreadsOf(CityCoverSplashScreen.class);
        assertNull(shadowOf(left).getNextStartedActivity());
        ActivityController<CityCoverSplashScreen> turned = Robolectric.buildActivity(CityCoverSplashScreen.class, cover).setup();
        turned.recreate(); // turned during the cover: the city opens once
        joinThreadsOf(CityCoverSplashScreen.class);
        // Exactly one start: the first read finds an intent and the second finds none, so the
        // recreated cover does not open the city twice.
        assertNotNull(shadowOf(turned.get()).getNextStartedActivity());
        assertNull(shadowOf(turned.get()).getNextStartedActivity());
    }

    @Test
    public void mainMenusSearchChangesTheListShownOnlyWhenItsResultIsShown() throws Exception {
        MainMenu menu = yangonsMenu();
        ListView list = menu.findViewById(R.id.MainmenuLstV);
        // The override makes the background part run at once on the calling thread, leaving only
        // the posted result pending.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the search runs at once; its result is posted
        search(menu, R.id.MainmenuLblSearch, "YAN");
        // The adapter still counts all 3 rows right after the search, so the shown list changes
        // only when the posted result is applied.
        assertEquals("the list shown is unchanged meanwhile", 3, list.getAdapter().getCount());
        waitFor(() -> list.getCount() == 1);
    }

    @Test
    public void aCityChosenInTheCityListIsListedAsRecentAndFoundByItsMyanmarName() throws Exception {
        OtherCitiesMain cities = Robolectric.buildActivity(OtherCitiesMain.class, new Intent(app, OtherCitiesMain.class))
                .setup().get();
        waitFor(() -> cities.getSupportFragmentManager().getFragments().size() == 2); // all cities, the recent ones
        // Fragment 0 holds the list of all cities and fragment 1 the recent ones; each fragment's
        // view is the ListView itself.
        ListView all = (ListView) cities.getSupportFragmentManager().getFragments().get(0).getView();
        waitFor(() -> text(all).startsWith("Yangon\n"));
        all.performItemClick(all.getChildAt(1), 1, 0); // Mandalay
        assertEquals("Mandalay", headers(opened(cities, CityCoverSplashScreen.class))[0]);
        ListView recent = (ListView) cities.getSupportFragmentManager().getFragments().get(1).getView();
        // The recent list gains its single entry only after a pick, so the test waits for it.
        waitFor(() -> recent.getCount() == 1);
        assertTrue(text(recent).startsWith("Mandalay\n"));

        search(cities, R.id.PagerHolderMainLblSearch, "\u101B\u1014\u103A\u1000\u102F\u1014\u103A"); // "ရန်ကုန်", Unicode
        waitFor(() -> all.getCount() == 1);
        assertTrue(text(all).startsWith("Yangon\n"));
        // The Myanmar search for Yangon must exclude Mandalay, even though Mandalay is now recent.
        assertFalse(text(all).contains("Mandalay"));
    }
}
