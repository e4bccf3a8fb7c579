/*
 * Robolectric tests of the older business detail screen and of the app's splash screen. The detail
 * test reaches a business through the same list launch as CallGridAndQrTest, then redirects the
 * started Intent to BusinessDetailShow so that screen gets the same extras. Three helpers read
 * that screen's list through its adapter. The splash tests either seed a picture file plus a
 * splash database row or seed nothing, then check whether the screen shows the picture or finishes
 * at once.
 */
package com.sm3.MDNew.Category;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.evsato.FeedServerRule;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static app.evsato.FeedServerRule.shown;
import static app.evsato.FeedServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older business detail screen, given what the business list gives the detail; the app splash screen. */
@RunWith(RobolectricTestRunner.class)
public class DetailAndSplashTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetTheController() {
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    @Test
    public void businessDetailShowShowsTheBusinessAndItsShortcuts() throws Exception {
        BusinessIntentExtraInfo info = new BusinessIntentExtraInfo(); // Business of "Myanmar Food"
        info.setHeaders(sm3MDNew.core.dataQuery.getMainCategories(0)[2]);
        info.setNotes(sm3MDNew.core.dataQuery.getSubcategories(3, 0)[1]);
        info.setNearbyItems(new String[3][][]);
        info.setFeaturedItems(new String[3][][]);
        Business business = Robolectric.buildActivity(Business.class, new Intent(app, Business.class)
                .putExtra(app.getString(R.string.IntentExtra_BusinessIntentInfo), info)).setup().get();
        shown(business, "Shan Yoe Yar");
        shadowOf((ListView) business.findViewById(R.id.DIRBListLstV)).performItemClick(2);
        // setClass changes only the target and keeps the extras, so the older screen gets exactly
        // what the newer detail screen would.
        Intent intent = shadowOf(business).getNextStartedActivity().setClass(app, BusinessDetailShow.class);
        BusinessDetailShow detail = Robolectric.buildActivity(BusinessDetailShow.class, intent).setup().get();
        ListView list = detail.findViewById(R.id.GalleryViewListParallaxLstV);
        // The call button serves as the sign that the business has loaded into the list.
        waitFor(() -> find(rows(list), R.id.id_DIR_detailCall) != null);
        assertEquals("Shan Yoe Yar", ((TextView) find(rows(list), R.id.MDBusinessDetailHeaderLblName)).getText().toString());
        assertTrue(allText(rows(list)).contains("No. 169, Dhammazedi Road, Bahan Township, Yangon"));
        // Each shortcut button only has to exist in some row; their order is not checked.
        for (int id : new int[]{R.id.id_DIR_detailSMSShare, R.id.id_DIR_detailQR, R.id.id_DIR_detailFavourite})
            assertNotNull(find(rows(list), id));
    }

    /** The list's rows (its header and items), as its adapter makes them. */
    private static View[] rows(ListView list) {
        // With no adapter yet the array is empty, so find returns null and a caller's wait keeps
        // polling.
        View[] rows = new View[list.getAdapter() == null ? 0 : list.getAdapter().getCount()];
        // Passing a null convertView inflates every row anew, including rows off screen, so each
        // call yields fresh views.
        for (int i = 0; i < rows.length; i++) rows[i] = list.getAdapter().getView(i, null, list);
        return rows;
    }

    private static View find(View[] rows, int id) {
        // Returns the first matching view in row order and skips rows the adapter returned as
        // null.
        for (View row : rows) if (row != null && row.findViewById(id) != null) return row.findViewById(id);
        return null;
    }

    private static String allText(View[] rows) {
        StringBuilder s = new StringBuilder();
        // Rows are joined with no separator beyond the line ends that text itself adds.
        for (View row : rows) if (row != null) s.append(FeedServerRule.text(row));
        return s.toString();
    }

    @Test
    public void theAppSplashShowsTheCurrentSplashPictureThenCloses() throws Exception {
        // The picture is written under the store's root at the same relative path that the row
        // below records.
        String root = sm3MDNew.core.store.getStorageRoot();
        // mkdirs returns false when the folder already exists, so its result is ignored.
        new File(root + "spl").mkdirs();
        try (FileOutputStream out = new FileOutputStream(root + "spl/1.png")) {
            // An 8×8 blank ARGB bitmap is enough for a decodable PNG; PNG is lossless and ignores
            // the quality value of 100.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        long now = System.currentTimeMillis();
        // The two timestamps lie 60 000 ms before now and 86 400 000 ms (one day) after now, so
        // the present falls between them.
        sm3MDNew.core.database.insertSplashImage(new String[]{"1", "Thingyan", "spl/1.png", "http://127.0.0.1/spl/1.png",
                "" + (now - 60000), "" + (now + 86400000), "" + now, ".png", "", "http://127.0.0.1/spl/1.png"});
        AppSplashScreen splash = Robolectric.buildActivity(AppSplashScreen.class, new Intent(app, AppSplashScreen.class))
                .setup().get();
        // The second splash layout is the one expected to show for a stored picture.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.MainSplashRlSplash2).getVisibility());
        assertNotNull(((ImageView) splash.findViewById(R.id.MainSplashImg2)).getDrawable());
        waitFor(splash::isFinishing); // after 5 s
    }

    @Test
    public void withNoSplashTheAppSplashClosesAtOnce() {
        AppSplashScreen splash = Robolectric.buildActivity(AppSplashScreen.class, new Intent(app, AppSplashScreen.class))
                .setup().get();
        // With no splash row, setup alone leaves the activity finishing, so no wait is needed.
        assertTrue(splash.isFinishing());
    }
}
