/*
 * Saves one favourite through the shared core, then opens the favourites screen, so its list is
 * read with the entry already stored. Tapping the entry must start the business detail screen with
 * a parcel carrying the business, its sub-category and its main category. A long press, the delete
 * icon and the confirm button must then remove the entry from the screen and from what
 * getFavourites returns.
 */
package com.sm3.sm3MobileDirectory.Favourite;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.sm3.MDNew.Category.BusinessDetailMain;
import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static app.evsato.FeedServerRule.find;
import static app.evsato.FeedServerRule.shown;
import static app.evsato.FeedServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The favourites, as the home screen opens them, with a business saved from its detail page. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetTheController() {
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    @Test
    public void aFavouriteSavedFromBusinessDetailMainShowsInFavouriteAndIsGoneAfterDelete() throws Exception {
        // as BusinessDetailFragment.saveFavourite: the business (line no, sub-category), its name in English|Myanmar,
        // its sub-category (code, id), no branches, its main category (code, id), kind, favourite key
        sm3MDNew.core.saveFavourite(app, "101", "1", "Yangon General Hospital|ရန္ကုန္ျပည္သူ့ေဆးရုံျကီး", "21", "1",
                false, "11", "1", "1", "101");
        // The screen is matched below on the English part of the saved name alone.
        Favourite screen = Robolectric.buildActivity(Favourite.class, new Intent(app, Favourite.class)).setup().get();

        // shown returns the view holding the text, so it can be clicked directly.
        shown(screen, "Yangon General Hospital").performClick();
        // The start happens after the click returns. peek leaves the Intent queued, so
        // getNextStartedActivity below can still take it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(BusinessDetailMain.class.getName(), detail.getComponent().getClassName());
        // The parcel is read with the same string-resource key the screens use. Index 8 of
        // getPhones holds "101", the first argument given to saveFavourite.
        BusinessIntentExtraInfo info = detail.getParcelableExtra(app.getString(R.string.IntentExtra_BusinessIntentInfo));
        assertEquals("101", info.getPhones()[8]);        // the business
        assertEquals("General Hospitals", info.getNotes()[0]); // its sub-category
        assertEquals("Hospitals & Clinics", info.getHeaders()[0]); // its main category

        View row = find(screen.getWindow().getDecorView(), "Yangon General Hospital");
        // The long press brings up the row's controls. The delete icon is then looked up in the
        // row's parent, not in the row view itself.
        row.performLongClick();
        ((View) row.getParent()).findViewById(R.id.r1_ImgDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The delete must ask for confirmation before removing anything.
        assertEquals("Are you sure you want to delete?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal finishes after the click returns, so the screen is polled until the row is gone.
        waitFor(() -> find(screen.getWindow().getDecorView(), "Yangon General Hospital") == null);
        // Once nothing is saved, getFavourites(false) returns null, not an empty array.
        assertNull(sm3MDNew.core.dataQuery.getFavourites(false));
    }
}
