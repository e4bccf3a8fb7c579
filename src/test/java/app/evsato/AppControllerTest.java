/*
 * Checks AppController as reached through the static sm3MDNew.core. The tests cover the
 * first-start load of the shipped directory, the language index chosen from the device locale or a
 * saved pick, and the row text helpers. The @After method nulls every static sm3MDNew field, so no
 * controller or helper carries over from one test to the next.
 */
package app.evsato;

import android.app.Application;

import app.storage.DatabaseManager;
import com.sm3.MDNew.ygn.sm3MDNew;
import text.TextFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetTheController() {
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    @Test
    public void theFirstStartLoadsTheShippedDirectoryOnce() {
        AppController core = sm3MDNew.core;
        core.store.initialize();
        // prepareData runs twice, and the counts below would be higher if the second call loaded
        // the rows again.
        core.prepareData(app);
        core.prepareData(app);
        DatabaseManager db = new DatabaseManager(app);
        db.openDatabase();
        assertEquals(3, db.countRows("tbl_city"));
        assertEquals(12, db.countRows("tbl_business"));
        String[][] rows = db.queryRows("select b.name_en, b.name_mm, s.name_en as sub from tbl_business b join tbl_subcategory s"
                + " on s._id = b.subcategory_id where b._id = 1", new String[]{"name_en", "name_mm", "sub"});
        assertEquals("Yangon General Hospital", rows[0][0]);
        // The Myanmar name is compared after TextFormatter.format, not as stored.
        assertEquals("ရန်ကုန်ပြည်သူ့ဆေးရုံကြီး", TextFormatter.format(rows[0][1]));
        assertEquals("General Hospitals", rows[0][2]);
    }

    @Test
    public void theLanguageFollowsTheDeviceUntilTheUserPicksOne() {
        AppController core = sm3MDNew.core;
        // The default qualifiers give index 0, while Myanmar, simplified Chinese and traditional
        // Chinese give 1, 2 and 3.
        assertEquals(0, core.getLanguageIndex(app));
        RuntimeEnvironment.setQualifiers("my");
        assertEquals(1, core.getLanguageIndex(app));
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals(2, core.getLanguageIndex(app));
        RuntimeEnvironment.setQualifiers("zh-rTW");
        assertEquals(3, core.getLanguageIndex(app));
        // A saved pick overrides the device locale, which is still traditional Chinese at this
        // point.
        core.saveLanguage(app, 0);
        assertEquals(0, core.getLanguageIndex(app));
    }

    @Test
    public void aRowShowsItsTextInTheReadersLanguageOrNothing() {
        AppController core = sm3MDNew.core;
        String[] row = {"Banks", "ဘဏ္မ်ား"};
        assertEquals("ဘဏ္မ်ား", core.getLocalizedName(row, 1));
        // Index 3 has no cell in the two-element row, so the name comes back as "" rather than an
        // exception.
        assertEquals("", core.getLocalizedName(row, 3));
        // "a|b|" gives three parts, so the trailing empty part is kept, unlike String.split(regex)
        // with no limit, which drops it.
        assertEquals(3, core.split("a|b|", AppController.SEPARATOR).length);
    }
}
