/*
 * Fills company 7's cart with two products, opens the order screen on it and checks the discounted
 * total. It also checks checkout: an empty buyer name is refused, a named buyer sends the order by
 * SMS and empties the cart. The rows go straight into the repository before the activity starts,
 * because the screen reads the cart when it is created. After each test the app's static objects
 * are cleared so the next test starts fresh.
 */
package com.sm3.MDNew.NewsPromo.utba;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A shop's cart and its order, as the shop page opens it. */
@RunWith(RobolectricTestRunner.class)
public class ProductOrderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ProductOrder order;

    @Before
    public void openCartOfTwoProducts() {
        // Both rows get the same timestamp from the current time.
        String now = "" + System.currentTimeMillis();
        // Company "7" matches the company id extra below; columns 4 and 5 are the discount percent
        // and the quantity, as the total test shows.
        sm3MDNew.core.repository.insertOrderInfo(new String[]{"7", "102", "Shan Noodles with Chicken", "4000", "15", "2", "", "0", now, now});
        // A discount of -10 adds nothing off: the whole 1200 off comes from the noodles.
        sm3MDNew.core.repository.insertOrderInfo(new String[]{"7", "101", "Mohinga", "3500", "-10", "1", "", "0", now, now});
        Intent intent = new Intent(app, ProductOrder.class)
                .putExtra(app.getString(R.string.intentExtraCompanyInfo), "09-420000501") // the shop's order contact
                .putExtra(app.getString(R.string.intentExtraCurLat), "7");                 // its company id
        order = Robolectric.buildActivity(ProductOrder.class, intent).setup().get();
        // Runs the tasks the screen has posted, so the totals are filled in before the tests read
        // them.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void forgetTheController() { // a new start of the app makes its own
        // Clears the statics in one chained assignment, so the next app start makes new ones.
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    private String text(int id) {
        return ((TextView) order.findViewById(id)).getText().toString();
    }

    @Test
    public void theTotalTakesTheDiscountOff() {
        assertEquals("- 1200", text(R.id.OrderFormLblDiscountPrice)); // 15% of 2 x 4000
        // Worked out as 2 × 4000 = 8000, plus 1 × 3500, minus 15% of 8000 = 1200, giving 10300.
        assertEquals("10300", text(R.id.OrderFormLblTotalPrice));     // 8000 + 3500 - 1200
    }

    @Test
    public void checkoutNeedsTheBuyersNameThenSendsTheOrderToTheShopAndEmptiesTheCart() {
        order.findViewById(R.id.OrderFormLblCheckout).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.BuyerForm2LblSubmit).performClick();
        // Without a name the form shows only a toast and starts nothing.
        assertEquals("Please insert the require fields!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(order).getNextStartedActivity());

        ((EditText) form.findViewById(R.id.BuyerForm2TxtName)).setText("Ko Aung");
        form.findViewById(R.id.BuyerForm2LblSubmit).performClick();
        // The started Intent wraps the SMS Intent in its `EXTRA_INTENT`, as a chooser does.
        Intent sms = shadowOf(order).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("smsto:09-420000501", sms.getDataString());
        // The body is the buyer's name, then each product's name and price × quantity on its own
        // lines, with prices using thousands separators.
        assertEquals("Ko Aung\nShan Noodles with Chicken\n4,000 Ks x 2\nMohinga\n3,500 Ks x 1", sms.getStringExtra("sms_body"));
        // A null query result for company 7 means the sent order emptied the cart.
        assertNull(sm3MDNew.core.repository.queryItems(0, null, "7"));
    }
}
