/*
 * Robolectric tests of two views built from a business's stored data. One is the branch dialog
 * opened by a row's speed-dial icon, where each phone entry of a branch becomes a call button and
 * buttons sit two to a row. The other is the detail screen's QR code. The first test reaches the
 * dialog through BusinessTest's commercial-banks launch and inspects rows freshly inflated by the
 * dialog's adapter. The second walks from a business list to the detail screen, decodes the shown
 * bitmap with ZXing and compares the MECARD text. Static singletons are cleared after each test.
 */
package com.sm3.MDNew.Category;

import android.Manifest;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sm3.MDNew.ygn.GooglePlayDevice;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static app.evsato.FeedServerRule.shown;
import static app.evsato.FeedServerRule.text;
import static app.evsato.FeedServerRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A listing's phone field "label|type|number;..." as the grid of call buttons, and a business's QR code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayDevice.class)
public class CallGridAndQrTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetTheController() {
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    @Test
    public void eachPhoneEntryIsAButtonTwoToARow() throws InterruptedException {
        // Reusing BusinessTest's Intent gives this test the same three banks in the same order.
        Business business = Robolectric.buildActivity(Business.class, BusinessTest.commercialBanks(app)).setup().get();
        ListView list = business.findViewById(R.id.DIRBListLstV);
        shown(business, "KBZ Bank");
        // Row 1's phone icon opens the branch list dialog instead of dialing.
        list.getChildAt(1).findViewById(R.id.TopListItemLblPh).performClick(); // KBZ Bank's speed dial: its branches
        // The dialog's list appears asynchronously, so the test polls until the latest dialog
        // holds it.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ListviewWithCustomTitleLstV) != null);
        ListView branches = ShadowDialog.getLatestDialog().findViewById(R.id.ListviewWithCustomTitleLstV);

        // Calling getView with no convertView builds each branch row fresh, whichever rows the
        // dialog has laid out.
        ViewGroup bahan = branches.getAdapter().getView(0, null, branches).findViewById(R.id.BusinessDetailItemLlRaw);
        assertEquals(2, bahan.getChildCount()); // its name, one row: the button and an empty half
        assertEquals("Bahan Branch\n", text(bahan.getChildAt(0)));
        ViewGroup row = (ViewGroup) bahan.getChildAt(1);
        // A row's text has a label line and a number line for the button, then a lone newline for
        // the empty half.
        assertEquals("Tel\n01-559311\n\n", text(row));
        // Each button carries its entry as a tag: label, type code, number, then an empty fourth
        // field.
        assertArrayEquals(new String[]{"Tel", "1", "01-559311", ""}, (String[]) row.getChildAt(0).getTag());

        ViewGroup dagon = branches.getAdapter().getView(1, null, branches).findViewById(R.id.BusinessDetailItemLlRaw);
        assertEquals(2, dagon.getChildCount()); // two numbers side by side
        // With two buttons in one row, each adds a label line and a number line and no empty half
        // is left.
        assertEquals("Tel\n01-381122\nTel\n01-381123\n", text(dagon.getChildAt(1)));

        View second = ((ViewGroup) dagon.getChildAt(1)).getChildAt(1);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        second.performClick(); // asks before calling (no direct calls chosen): the branch and the number
        AlertDialog call = (AlertDialog) ShadowDialog.getLatestDialog();
        // AlertDialog exposes no title view, so the platform's internal alertTitle id is looked up
        // by name; the title joins business and branch with " - ".
        assertEquals("KBZ Bank - Dagon Branch\n", text(call.findViewById(call.getContext().getResources()
                .getIdentifier("alertTitle", "id", "android"))));
        // The single list item shows the label and the number separated by two spaces.
        assertEquals("Tel  01-381123", call.getListView().getAdapter().getItem(0).toString());
    }

    /** The picture the latest dialog shows in its middle; null while none. */
    private static Bitmap shownPicture() {
        ImageView image = ShadowDialog.getLatestDialog().findViewById(R.id.ShareDialogCenterImgV);
        // Returns null both when the dialog has no centre ImageView and when that view has no
        // drawable yet; a filled view must hold a BitmapDrawable for the cast.
        return image == null || image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void theQrCodeHoldsTheBusinessAsAContactCard() throws Exception {
        BusinessIntentExtraInfo info = new BusinessIntentExtraInfo(); // Business of "Myanmar Food"
        // Row 2 of getMainCategories(0) and row 1 of getSubcategories(3, 0) select the food
        // sub-category, with empty sponsor groups as in BusinessTest.
        info.setHeaders(sm3MDNew.core.dataQuery.getMainCategories(0)[2]);
        info.setNotes(sm3MDNew.core.dataQuery.getSubcategories(3, 0)[1]);
        info.setNearbyItems(new String[3][][]);
        info.setFeaturedItems(new String[3][][]);
        Business business = Robolectric.buildActivity(Business.class, new Intent(app, Business.class)
                .putExtra(app.getString(R.string.IntentExtra_BusinessIntentInfo), info)).setup().get();
        shown(business, "Shan Yoe Yar");
        // Clicking row 2 starts BusinessDetailMain, and that activity is then built from the
        // started Intent.
        shadowOf((ListView) business.findViewById(R.id.DIRBListLstV)).performItemClick(2);
        BusinessDetailMain detail = Robolectric.buildActivity(BusinessDetailMain.class,
                shadowOf(business).getNextStartedActivity()).setup().get();
        // The QR button appears only after the detail has loaded, so the test polls for it before
        // clicking.
        waitFor(() -> detail.findViewById(R.id.id_DIR_detailQR) != null);
        detail.findViewById(R.id.id_DIR_detailQR).performClick();
        waitFor(() -> shownPicture() != null);

        Bitmap qr = shownPicture();
        // getPixels fills one ARGB int per pixel, row by row, which is the layout
        // RGBLuminanceSource expects; a 300×300 bitmap, for example, gives a 90 000-entry array.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // HybridBinarizer thresholds the luminance into black and white, and QRCodeReader then
        // decodes the single code, throwing if none is found.
        String card = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // In MECARD, commas and colons inside values are escaped with a backslash (doubled here
        // for Java), each field ends with ";" and the card ends with ";;"; each phone number
        // becomes its own TEL field and the app adds a NOTE.
        assertEquals("MECARD:N:Shan Yoe Yar;ADR:No. 169\\, Dhammazedi Road\\, Bahan Township\\, Yangon;"
                + "TEL:01-549163;TEL:09-777007788;EMAIL:info@shanyoeyar.com;URL:https\\://www.shanyoeyar.com;"
                + "URL:https\\://www.facebook.com/shanyoeyar;NOTE:Shared from sm3 Mobile Directory;;", card);
    }
}
