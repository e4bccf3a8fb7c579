/*
 * Drives the update notice through Robolectric with a two-string extra: the first string picks a
 * normal ("0") or forced ("1") update, and the second is the link to open. Each test builds the
 * screen to its resumed state, checks the second button's label, clicks a button, and then checks
 * the started Intent or that the screen is finishing.
 */
package com.sm3.sm3MDNew;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update notice: OK opens the new version's link; a forced update's second button reads Exit and closes. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFormShowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same constant goes into the extra and is compared with the VIEW Intent's data, so the
     * two cannot drift apart.
     */
    private static final String LINK = "https://play.google.com/store/apps/details?id=com.sm3.MDNew.ygn";

    @After
    public void forgetTheController() {
        // The chained assignment sets all seven static fields to null in one statement, so the
        // next test does not reuse objects built in this one.
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    /**
     * setup() runs create, start, resume and makes the window visible, so the buttons can be found
     * and clicked as soon as this returns.
     */
    private UpdateFormShow show(String force) {
        return Robolectric.buildActivity(UpdateFormShow.class, new Intent(app, UpdateFormShow.class)
                .putExtra("UpdateInfo", new String[]{force, LINK})).setup().get();
    }

    @Test
    public void okOpensTheLink() {
        UpdateFormShow notice = show("0");
        // With "0" the second button keeps its Cancel label; the forced case below expects Exit on
        // the same view id.
        assertEquals("Cancel", ((Button) notice.findViewById(R.id.MainSplashBtnCancel)).getText().toString());
        notice.findViewById(R.id.MainSplashBtnOK).performClick();
        Intent view = shadowOf(notice).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(LINK, view.getDataString());
        // Besides starting the VIEW Intent, the OK click must also finish the notice.
        assertTrue(notice.isFinishing());
    }

    @Test
    public void aForcedUpdatesExitCloses() {
        UpdateFormShow notice = show("1");
        Button exit = notice.findViewById(R.id.MainSplashBtnCancel);
        assertEquals("Exit", exit.getText().toString());
        exit.performClick();
        // In the forced case no Intent is checked, only that Exit finishes the screen.
        assertTrue(notice.isFinishing());
    }
}
