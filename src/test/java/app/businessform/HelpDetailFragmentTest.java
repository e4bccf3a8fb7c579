/*
 * Drives the Help screens under Robolectric against the feed server that the rule runs. Each test
 * opens Help, clicks one of its rows, builds HelpDetailPaging from the intent Help recorded, and
 * picks the fragment whose "HelpDetailFragInfo" argument equals that row. Row 6 is the business
 * form: the tests cover its sender check, the confirm dialog, sending and clearing, a draft that
 * comes back on the next opening, and a load that ends after a recreate. Row 4 holds the update
 * button and row 2 a list whose first item runs the version check. Background work is awaited with
 * waitFor, which idles the main looper between polls.
 */
package app.businessform;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.evsato.FeedServerRule;
import com.sm3.MDNew.ygn.R;
import com.sm3.sm3MobileDirectory.Help.Help;
import com.sm3.sm3MobileDirectory.Help.HelpDetailPaging;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static app.evsato.FeedServerRule.text;
import static app.evsato.FeedServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Help pages: the business submission form, the version check. */
@RunWith(RobolectricTestRunner.class)
public class HelpDetailFragmentTest {
    /**
     * Each test gets a freshly started server. Afterwards the app's static controller fields are
     * nulled, so the next test's first screen builds them again.
     */
    @Rule
    public final FeedServerRule server = new FeedServerRule();

    /** The page of Help's row, as Help opens it; the sender's phone state readable, as the app asks at its start. */
    private static View open(int row) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // setup() takes Help through create, start and resume, so its list exists before the click
        // below.
        Help menu = Robolectric.buildActivity(Help.class).setup().get();
        ((ListView) menu.findViewById(R.id.ListviewWithCustomTitleLstV)).performItemClick(null, row, row);
        // Help starts the detail for a result, and the shadow only records that intent, so the
        // test builds the activity from it.
        Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
        HelpDetailPaging pages = Robolectric.buildActivity(HelpDetailPaging.class, intent).setup().get();
        // A one-cell array, because the lambda may only capture effectively final locals yet must
        // hand the found view out.
        View[] page = new View[1];
        waitFor(() -> {
            // The pager may hold fragments for more than one row; only the one whose argument
            // equals row is kept.
            for (Fragment f : pages.getSupportFragmentManager().getFragments()) {
                if (f.getArguments().getInt("HelpDetailFragInfo") == row) page[0] = f.getView();
            }
            // For the form, a view alone is not enough: its sub-category spinner gets an adapter
            // only when its load ends. Other rows return as soon as their view exists.
            return page[0] != null && (row != 6 || ((Spinner) page[0].findViewById(R.id.UserSubmitBusiFormSpinSubCategory)).getAdapter() != null);
        });
        // waitFor fails the test on timeout, so this line is reached only with a non-null view.
        return page[0];
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Fills the form but for the sender, adds the first sub-category and presses Send. */
    private static void fillAndSend(View form) {
        type(form, R.id.UserSubmitBusiFormTxtBusiNameEng, "Shwe Lin Tea House");
        type(form, R.id.UserSubmitBusiFormTxtAddress, "No. 12, Pyay Road");
        type(form, R.id.UserSubmitBusiFormTxtPhone, "09-420001234");
        form.findViewById(R.id.UserSubmitBusiFormImgAddSubcategory).performClick();
        // The sender fields are left alone, so each caller decides whether Send meets an empty
        // sender or a filled one.
        form.findViewById(R.id.UserSubmitBusiFormBtnSend).performClick();
    }

    @Test
    public void theFormWantsItsSenderThenSendsTheBusinessToTheServer() throws Exception {
        View form = open(6);
        fillAndSend(form);
        // With no sender, Send stops at the form: it makes the name warning visible instead of
        // asking for confirmation.
        assertEquals(View.VISIBLE, form.findViewById(R.id.UserSubmitBusiFormSenderInfoImgNameWarn).getVisibility());

        type(form, R.id.UserSubmitBusiFormSenderInfoTxtName, "Aye Aye");
        type(form, R.id.UserSubmitBusiFormSenderInfoTxtPhone, "09-450001111");
        type(form, R.id.UserSubmitBusiFormSenderInfoTxtEmail, "aye@example.com");
        form.findViewById(R.id.UserSubmitBusiFormBtnSend).performClick();
        // The second Send, now with a sender, shows the confirm dialog; text() collects the words
        // of its whole window.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(confirm.getWindow().getDecorView()).contains("Business Name - Shwe Lin Tea House"));
        // The positive button sends the business to the server in the background, hence the wait
        // on the toast rather than an immediate check.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Data Submit Successful, Thank You.".equals(ShadowToast.getTextOfLatestToast()));
        // The address stands for the whole form: after a successful send it reads empty.
        assertEquals("the form is cleared", "", ((EditText) form.findViewById(R.id.UserSubmitBusiFormTxtAddress)).getText().toString());
    }

    @Test
    public void aDraftAndItsSenderAreKeptForTheNextVisit() throws Exception {
        // The sender is typed first here, so Send goes straight to the dialog, whose negative
        // button sends nothing.
        View form = open(6);
        type(form, R.id.UserSubmitBusiFormSenderInfoTxtName, "Aye Aye");
        type(form, R.id.UserSubmitBusiFormSenderInfoTxtPhone, "09-450001111");
        type(form, R.id.UserSubmitBusiFormSenderInfoTxtEmail, "aye@example.com");
        fillAndSend(form);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // A second full opening, with a new Help and a new pager, so the values can come only from
        // what the first visit kept.
        View again = open(6);
        assertEquals("No. 12, Pyay Road", ((EditText) again.findViewById(R.id.UserSubmitBusiFormTxtAddress)).getText().toString());
        assertEquals("Shwe Lin Tea House", ((EditText) again.findViewById(R.id.UserSubmitBusiFormTxtBusiNameEng)).getText().toString());
        // text() ends each TextView's text with a newline, so the expected string ends with one
        // too.
        assertEquals("Aye Aye\n09-450001111\naye@example.com\n", text(again.findViewById(R.id.UserSubmitBusiFormLblSenderInfoDetailShow)));
    }

    @Test
    public void aDraftsOtherCityAndOtherSubCategoryWithACommaComeBack() throws Exception {
        View form = open(6);
        Spinner city = form.findViewById(R.id.UserSubmitBusiFormSpinCity);
        // The last index is used, so the test does not depend on how many cities the list holds.
        city.setSelection(city.getAdapter().getCount() - 1); // Other
        // The free-text city row appears only once the selection's listener has run on the main
        // looper, which waitFor idles.
        waitFor(() -> form.findViewById(R.id.UserSubmitBusiFormRlCityText).getVisibility() == View.VISIBLE);
        type(form, R.id.UserSubmitBusiFormTxtCity, "Bago");
        // A sub-category holding a comma; the reopened page is checked only for its first part.
        type(form, R.id.UserSubmitBusiFormTxtSubCategory, "Shoes, Bags");
        form.findViewById(R.id.UserSubmitBusiFormImgAddText).performClick(); // kept in the draft

        View again = open(6);
        // The restored sub-category shows only after the new form's loads, so the wait searches
        // the whole page.
        waitFor(() -> text(again).contains("Shoes"));
        assertEquals("Bago", ((EditText) again.findViewById(R.id.UserSubmitBusiFormTxtCity)).getText().toString());
    }

    @Test
    public void aFormLoadEndingAfterARotationMadeTheFormAgainIsDroppedAndTheNewFormLoads() throws Exception {
        // Queued loads let the test choose when they end relative to the recreate.
        java.util.List<Runnable> later = new java.util.ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(later::add); // the loads wait until the test runs them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Help menu = Robolectric.buildActivity(Help.class).setup().get();
        ((ListView) menu.findViewById(R.id.ListviewWithCustomTitleLstV)).performItemClick(null, 6, 6);
        ActivityController<HelpDetailPaging> pages = Robolectric.buildActivity(HelpDetailPaging.class,
                shadowOf(menu).getNextStartedActivityForResult().intent).setup();
        // recreate destroys the activity and its fragments and builds new ones; each new fragment
        // queues its own load too.
        pages.recreate(); // a rotation while the form loads
        while (!later.isEmpty()) later.remove(0).run();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the left form's load ends after the rotation
        View form = null;
        // pages.get() now returns the recreated activity, so the form is looked up there and not
        // in the destroyed one.
        for (Fragment f : pages.get().getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("HelpDetailFragInfo") == 6) form = f.getView();
        // A set adapter shows the new form's load finished despite the old load's late result. A
        // form not found would fail here with a NullPointerException.
        assertNotNull(((Spinner) form.findViewById(R.id.UserSubmitBusiFormSpinSubCategory)).getAdapter());
    }

    @Test
    public void theVersionCheckOpensANewerVersionElseSaysThereIsNone() throws Exception {
        View version = open(4);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) continue;
        version.findViewById(R.id.AboutBtnUpdate).performClick();
        // peek waits without consuming the start; the get below then takes it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://www.sm3.example.com/download/sm3-mobile-directory.apk", download.getDataString());

        // Row 2's page is itself a ListView. Its first item runs a check that finds nothing newer,
        // shown only as a toast.
        ListView products = (ListView) open(2);
        products.performItemClick(null, 0, 0);
        waitFor(() -> "You have the latest version.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
