/*
 * Tests how the sync of one company's articles treats the server's rows, and how the company list
 * is followed page by page. Each test builds an AppController on a plain Activity and edits the
 * served articles file through the rule. It then runs syncCompanyFull or syncDefault and reads the
 * local database through the controller's repository.
 */
package app.evsato;

import android.app.Activity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The UTBA sync's rules, against the UTBA server's stand-in (company 7's articles). */
@RunWith(RobolectricTestRunner.class)
public class DataSyncerTest {
    /**
     * A fresh server with a fresh copy of the data files for each test, so one test's edits never
     * reach the next.
     */
    @Rule
    public final FeedServerRule server = new FeedServerRule();
    private AppController core;
    private List<String> articles;

    @Before
    public void start() throws Exception {
        core = new AppController(Robolectric.buildActivity(Activity.class).setup().get());
        core.initialize();
        // Read from the source folder, which holds the same files the rule copied, so edits start
        // from the served content.
        articles = Files.readAllLines(Paths.get("stubs/server/data/utba/articles.tsv"));
    }

    /** Changes cells {column, value, ...} of the served article with the id. */
    private void change(String id, String... cells) throws Exception {
        // The -1 limit keeps trailing empty cells, so every row keeps the header's column count
        // and indexOf finds the right cell.
        List<String> header = Arrays.asList(articles.get(0).split("\t", -1));
        for (int i = 1; i < articles.size(); i++) {
            String[] row = articles.get(i).split("\t", -1);
            if (!row[0].equals(id)) continue;
            // cells is read in pairs, name then value; an odd count throws on cells[c + 1]. For
            // example, ("3", "name", "X", "updated_at", "now-1h") sets two cells.
            for (int c = 0; c < cells.length; c += 2) row[header.indexOf(cells[c])] = cells[c + 1];
            articles.set(i, String.join("\t", row));
        }
        // The whole file is rewritten from articles, so an earlier change in the same test stays
        // in place.
        server.write("utba/articles.tsv", articles.toArray(new String[0]));
    }

    private boolean held(String id) {
        // The id goes into the where clause as written, so it must be numeric.
        return core.repository.rowExists("tbl_article", "_id = " + id);
    }

    private String title(String id) {
        // Column 3 of each article row is taken as the title.
        for (String[] row : core.repository.getArticles("7", "playDIR", false)) if (row[0].equals(id)) return row[3];
        return null;
    }

    @Test
    public void closedAndDeletedRowsAreNotKeptAndLaterSyncsAskForChangesSinceTheNewestHeld() throws Exception {
        core.evsaTo.syncCompanyFull("7");
        assertTrue(held("1") && held("2") && held("3"));
        assertFalse("closed", held("4"));
        assertFalse("deleted", held("5"));

        // Values such as "now-1h" are written as they stand and left to the server to work out.
        change("1", "deleted_at", "now-1h", "updated_at", "now-1h");
        change("2", "name", "Thingyan Special (changed, not newer)");
        change("3", "name", "Our New Shop in Bahan is open", "updated_at", "now-1h");
        core.evsaTo.syncCompanyFull("7");
        assertFalse("deleted since", held("1"));
        // Row 2's name changed without a newer updated_at, so the second sync never receives it.
        assertEquals("not newer than the newest held: not asked for", "Thingyan Special: 20% off Shan Noodles", title("2"));
        assertEquals("Our New Shop in Bahan is open", title("3"));
    }

    @Test
    public void aLocationOfOneValueKeepsItsRowAndTheRowsAfterIt() throws Exception {
        // A location cell holding a single number.
        change("2", "location", "16.7985");
        core.evsaTo.syncCompanyFull("7");
        assertTrue(held("2") && held("3"));
    }

    @Test
    public void aRefusedTokenLogsInAgain() throws Exception {
        core.evsaTo.syncCompanyFull("7");
        server.restart(); // it forgets its tokens: the app's is refused with 401
        change("3", "name", "Our New Shop in Bahan is open", "updated_at", "now-1h");
        core.evsaTo.syncCompanyFull("7");
        assertEquals("Our New Shop in Bahan is open", title("3"));
    }

    @Test
    public void theCompanyListIsFollowedToItsLastPage() {
        // Each page leads to the next. The checks cover a middle company and the deleted one.
        core.evsaTo.syncDefault(); // one company a page: 1, 7, 12, 15 (deleted), then 21
        assertTrue(core.repository.rowExists("tbl_md_company", "company_id = 7"));
        assertTrue(core.repository.rowExists("tbl_md_company", "company_id = 12"));
        assertFalse(core.repository.rowExists("tbl_md_company", "company_id = 15"));
    }
}
