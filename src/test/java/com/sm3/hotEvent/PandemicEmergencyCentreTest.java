/*
 * Drives the help-centre screen under Robolectric, built with an intent whose item-type extra is
 * "COVID 19", and checks its centre list, its Myanmar labels, what a tap starts, the chooser for
 * several numbers and the advertisement header. Each test gets a fresh, fully set-up screen
 * through screen(), which first asserts that the title shows the item type, so a wrong extra fails
 * before any list check. The ad test writes its rows into the database before building the screen.
 * The static controller fields on sm3MDNew are cleared after every test.
 */
package com.sm3.hotEvent;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import analytics.AnalyticsKeys;
import app.storage.DatabaseManager;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The COVID-19 help centres, opened as the home screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class PandemicEmergencyCentreTest {
    /**
     * Robolectric's application serves both as the context for intents and as the place where
     * started activities are recorded, read back with shadowOf(app).
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetTheController() {
        // The chained assignment sets all seven static controller fields to null, so state kept by
        // one test's controller cannot carry into the next.
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    private PandemicEmergencyCentre screen() {
        Intent intent = new Intent(app, PandemicEmergencyCentre.class)
                .putExtra(app.getString(R.string.IntentExtra_ItemType), "COVID 19");
        // setup() runs the activity through create, start and resume, so the list and title are
        // filled before the assertions read them.
        PandemicEmergencyCentre screen = Robolectric.buildActivity(PandemicEmergencyCentre.class, intent).setup().get();
        assertEquals("COVID 19", ((TextView) screen.findViewById(R.id.DIRMainCategoryLblTitle)).getText().toString());
        return screen;
    }

    private ListView open() {
        return screen().findViewById(R.id.DIRMainCategoryLstV);
    }

    private static String label(ListView list, int position) {
        // Passing null as the convertView makes the adapter inflate a fresh row, so any position
        // can be read even if it is not laid out on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.r1_Lbl)).getText().toString();
    }

    @Test
    public void listsTheCentresBelowTheAdHeader() {
        ListView list = open();
        // Position 0 is the ad header, so seven centres give a count of 8, and centre labels start
        // at position 1.
        assertEquals(1 + 7, list.getAdapter().getCount());
        assertEquals("MoHS COVID-19 Hotline", label(list, 1));
        assertEquals("WHO COVID-19 Advice", label(list, 7));
    }

    @Test
    public void aMyanmarReaderSeesTheNamesInMyanmar() {
        // Language index 1 is saved before open() builds the screen, so the rows are created with
        // their Myanmar names.
        sm3MDNew.core.saveLanguage(app, 1);
        assertEquals("ရန်ကုန်ပြည်သူ့ဆေးရုံကြီး", label(open(), 2));
    }

    @Test
    public void aTapDialsTheCentreOrOpensItsLink() {
        ListView list = open();
        // A tap on the header at position 0 starts no activity.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        list.performItemClick(null, 1, 0);
        Intent dial = shadowOf(app).getNextStartedActivity();
        // ACTION_DIAL only fills in the dialer, so this tap needs no call permission.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2019", dial.getDataString());
        // Position 6 holds a link rather than a number, so it opens with ACTION_VIEW.
        list.performItemClick(null, 6, 0);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://mohs.gov.mm", view.getDataString());
    }

    @Test
    public void severalNumbersAreOfferedAndThePickedOneIsCalledOnceAllowed() {
        // With CALL_PHONE granted, picking a number starts ACTION_CALL directly.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ListView list = open();
        // The centre at position 2 has two numbers, so the tap shows a chooser AlertDialog instead
        // of starting an intent.
        list.performItemClick(null, 2, 0);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView numbers = choice.getListView();
        assertEquals(2, numbers.getAdapter().getCount());
        // Index 1 is the second number in the chooser.
        numbers.performItemClick(null, 1, 0);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01-256123", call.getDataString());
    }

    @Test
    public void theAdRunningNowHeadsTheListAndATapOpensItsText() {
        DatabaseManager db = new DatabaseManager(app);
        db.openDatabase();
        // An hour in milliseconds: 60 × 60 × 1000 = 3600000; ad start and end times are stored as
        // millisecond strings.
        long now = System.currentTimeMillis(), hour = 3600000;
        String[] ad = {"_id", "business_name", "title", "body"}, page = {"advertisement_id", "page_id", "start_date", "end_date"};
        db.insertRow(AnalyticsKeys.AD_TABLE, ad, new String[]{"7", "Asia Royal Hospital", "Free COVID-19 test", "Daily 8:00-16:00"});
        // Ad 7's window on page 16 runs from an hour ago to an hour ahead, so it is running now.
        db.insertRow(AnalyticsKeys.AD_PAGE_TABLE, page, new String[]{"7", "16", "" + (now - hour), "" + (now + hour)});
        db.insertRow(AnalyticsKeys.AD_TABLE, ad, new String[]{"8", "Old Clinic", "Ended", "-"});
        // Ad 8's window ran from 48 to 24 hours ago, so it has ended and must not head the list.
        db.insertRow(AnalyticsKeys.AD_PAGE_TABLE, page, new String[]{"8", "16", "" + (now - 48 * hour), "" + (now - 24 * hour)});

        PandemicEmergencyCentre first = screen();
        // Advancing the main looper by 200 ms lets the ad header's posted work run before its
        // title is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The header title joins the business name and the ad title with " - ".
        assertEquals("Asia Royal Hospital - Free COVID-19 test",
                ((TextView) first.findViewById(R.id.AdvertiseLblTitle)).getText().toString());

        PandemicEmergencyCentre again = screen();
        View body = again.findViewById(R.id.AdvertiseLlBodyMain);
        // The ad body starts collapsed.
        assertEquals(View.GONE, body.getVisibility());
        ((View) again.findViewById(R.id.AdvertiseBannerView).getParent()).performClick();
        assertEquals(View.VISIBLE, body.getVisibility());
        // A click on the banner's parent expands the body to show the ad's text.
        assertEquals("Daily 8:00-16:00", ((TextView) again.findViewById(R.id.AdvertiseLblBody)).getText().toString());
    }
}
