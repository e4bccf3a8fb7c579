/*
 * Drives the movie guide's screens under Robolectric, one screen after another. `open` builds the
 * movie menu and clicks one of its rows. It then builds the screen that click started, dismisses
 * that screen's first-use notice if it is showing, and waits for an expected text. `next` turns
 * the Intent an activity last started into a running activity, so a test can follow a chain of
 * screens. `shown` and the two `find` overloads read a window's texts and locate a view by type or
 * by label; the tests build their checks on these.
 */
package com.sm3.MDNew.MoviesGuide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import app.evsato.FeedServerRule;
import com.sm3.MDNew.ygn.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static app.evsato.FeedServerRule.text;
import static app.evsato.FeedServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The movie guide: movies and cinemas synced from the feed, a movie's detail, favourites. */
@RunWith(RobolectricTestRunner.class)
public class MoviesGuideTest {
    @Rule
    public final FeedServerRule server = new FeedServerRule();


    /** The screen the movie menu's row opens, its first-use notice dismissed and its data synced. */
    private static Activity open(int row, String shown) throws InterruptedException {
        // `setup()` runs create, start and resume, so the menu's list is laid out before the
        // click.
        Movies_Main_Menu menu = Robolectric.buildActivity(Movies_Main_Menu.class).setup().get();
        ((ListView) menu.findViewById(R.id.ListviewWithCustomTitleLstV)).performItemClick(null, row, row);
        // In Robolectric the click only records the started Intent; `next` is what actually
        // creates that screen.
        Activity screen = next(menu);
        View notice = screen.findViewById(R.id.TutorialLayerLblNextIcon);
        // The notice is clicked only when it exists and is shown, because a screen may lack it or
        // hide it.
        if (notice != null && notice.isShown()) notice.performClick();
        // Returning only after the expected text appears means callers see the screen with its
        // data filled in.
        waitFor(() -> shown(screen).contains(shown));
        return screen;
    }

    /** The screen the activity started. */
    private static Activity next(Activity from) {
        // This takes the Intent off the shadow's queue, so each started screen is built once; with
        // nothing started it is null and the next line fails.
        Intent started = shadowOf(from).getNextStartedActivity();
        try {
            // The class is loaded by the name in the Intent's component and built with that same
            // Intent, so the screen gets its starter's extras.
            return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class),
                    started).setup().get();
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded fails the test as an assertion instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    private static String shown(Activity a) {
        // The text of everything under the decor view; tests use it both to assert on and as the
        // failure message.
        return text(a.getWindow().getDecorView());
    }


    /**
     * Depth-first and pre-order: returns the first view of the type, the root itself included, or
     * null.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        // Checking `instanceof` in the loop condition lets plain views skip the loop.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The nearest clickable view around the label showing the text. */
    private static View find(View v, String label) {
        // Matches the whole text exactly, then climbs to the first clickable ancestor, so the
        // click reaches the row's or button's listener rather than the bare label.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) {
            while (!v.isClickable()) v = (View) v.getParent();
            return v;
        }
        if (v instanceof ViewGroup) {
            // Children are searched in layout order and the first match wins, so duplicate labels
            // resolve to the earliest one.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aMovieShowingNowOpensItsDetailWhereItsCinemaIsCalled() throws Exception {
        // Waiting for "Monsoon Letters" first ensures the list holds its data before any other
        // title is checked.
        Activity guide = open(0, "Monsoon Letters");
        assertTrue(shown(guide), shown(guide).contains("Night Bus to Mandalay\n"));
        find(guide.getWindow().getDecorView(), "Dragon of the Irrawaddy").performClick();

        Activity detail = next(guide);
        // Here the notice is clicked unconditionally, so the detail screen must have it.
        detail.findViewById(R.id.TutorialLayerLblNextIcon).performClick();
        // The cinema name appears only once the detail's cinema rows are filled, so the assertions
        // below wait on it.
        waitFor(() -> shown(detail).contains("JCGV Junction City\n"));
        assertTrue(shown(detail), shown(detail).contains("Dragon of the Irrawaddy\n")
                && shown(detail).contains("11:00 AM, 2:00 PM, 5:00 PM") && shown(detail).contains("Thwin Cinema\n"));

        find(detail.getWindow().getDecorView(), "☎").performClick();
        // The phone label opens an `AlertDialog` of numbers; choosing item 0 starts a call for the
        // first one.
        AlertDialog numbers = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(numbers).clickOnItem(0);
        Intent call = shadowOf(detail).getNextStartedActivity();
        // The call is recorded as a started activity whose data is a `tel:` URI.
        assertEquals("tel:09-420000101", call.getDataString());
    }

    @Test
    public void aMovieMadeAFavouriteIsListedInFavourites() throws Exception {
        Activity guide = open(0, "Monsoon Letters");
        find(guide.getWindow().getDecorView(), "Night Bus to Mandalay").performClick();
        Activity detail = next(guide);
        detail.findViewById(R.id.TutorialLayerLblNextIcon).performClick();
        // The favourite control may not exist right after the notice is dismissed, so the click
        // waits until the view appears.
        waitFor(() -> detail.findViewById(R.id.CustomImageView) != null);
        detail.findViewById(R.id.CustomImageView).performClick();
        detail.finish();

        // Menu row 2 must now list the favourited movie; the movie that was not marked must be
        // absent.
        Activity favourites = open(2, "Night Bus to Mandalay");
        assertFalse(shown(favourites), shown(favourites).contains("Monsoon Letters"));
    }

    @Test
    public void aCinemaListsItsMoviesWithTheirShowtimes() throws Exception {
        // Row 1 groups cinemas under a city; group 0 is expanded so its cinemas become rows that
        // can be found.
        Activity guide = open(1, "Yangon");
        find(guide.getWindow().getDecorView(), ExpandableListView.class).expandGroup(0);
        waitFor(() -> shown(guide).contains("JCGV Junction City\n"));
        find(guide.getWindow().getDecorView(), "JCGV Junction City").performClick();

        Activity cinema = next(guide);
        waitFor(() -> shown(cinema).contains("Monsoon Letters\n"));
        String shown = shown(cinema);
        // Only this cinema's movies and showtimes may appear; "Night Bus" shows only at other
        // cinemas.
        assertTrue(shown, shown.contains("Dragon of the Irrawaddy\n") && shown.contains("10:00 AM, 1:00 PM, 4:00 PM, 7:00 PM")
                && !shown.contains("Night Bus"));
    }
}
