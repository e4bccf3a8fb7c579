package app.evsato;

import android.content.Context;

import analytics.AnalyticsKeys;

import java.util.HashMap;
import java.util.Map;

/** Loads what the screens show from the local database: the in-house ads running now, by ad slot. */
public class DataLoader {
    /**
     * Shared with the rest of the app; the database and its manager are reached through it.
     */
    private final AppController core;
    /**
     * At most one ad per slot: the first row a load finds for it.
     */
    private final Map<Integer, String[]> ads = new HashMap<>();

    DataLoader(AppController core) {
        this.core = core;
    }

    /** Reads the ads whose run covers now: per slot {slot, business name, title, body, image file}. */
    public void load(Context ctx) {
        // The database may have been closed since the last load, so it is opened here when needed.
        if (!core.database.isOpen()) core.database.open();
        // Epoch ms; each run's start and end dates are stored as text and cast to integers to
        // compare against this.
        long now = System.currentTimeMillis();
        String[][] rows = core.database.manager.queryRows(
                "select p.page_id, a.business_name, a.title, a.body, i.image from " + AnalyticsKeys.AD_PAGE_TABLE
                        + " p join " + AnalyticsKeys.AD_TABLE + " a on a._id = p.advertisement_id left join "
                        + AnalyticsKeys.AD_IMAGE_TABLE + " i on i.advertisement_id = a._id where cast(p.start_date as integer) <= " + now
                        + " and cast(p.end_date as integer) >= " + now + " order by cast(i.priority as integer)",
                new String[]{"page_id", "business_name", "title", "body", "image"});
        // Cleared before the null check, so a load that finds no rows leaves no ad from an earlier
        // load.
        ads.clear();
        if (rows == null) return;
        // The query gives one row per image of an ad, ordered by image priority, so putIfAbsent
        // keeps the lowest-priority image. A slot with several running ads keeps only its first
        // row.
        for (String[] row : rows) ads.putIfAbsent(Integer.parseInt(row[0].trim()), row);
    }

    /** The ad loaded for the slot, or null. */
    String[] getAdvertise(int slot) {
        return ads.get(slot);
    }
}
