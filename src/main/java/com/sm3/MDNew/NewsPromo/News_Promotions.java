/*
 * Hosts a tabbed pager of promotions (tab 0) and business profiles (tab 1), optionally limited to
 * favourites. onCreate reads the extras, and initScreen measures the tab bar, creates missing
 * tables and, when local rows exist, builds the adapter from cached data. Unless in favourite mode
 * it also starts a background sync of promotions, profiles and crawler items, followed by cleanup
 * of expired rows and files. Each worker posts to PromotionsHandler, which attaches the adapter on
 * the main thread. The shared feedUpdater.updating flag stops a second sync from starting while
 * one runs. Menu actions open NewsPromoBusinessDetail for a result, and onActivityResult reloads
 * the affected tab and recounts new items in the tab titles.
 */
package com.sm3.MDNew.NewsPromo;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.model.Tables;
import app.evsato.AppController;
import listener.DetailPagingListener;
import text.TextFormatter;

import java.io.File;
import java.util.ArrayList;

public class News_Promotions extends FragmentActivity implements View.OnClickListener, DetailPagingListener {
    private int requestCodeFirstType;
    private int requestCodeSecondType;
    private ViewPager viewPager;
    private Handler handler;
    private Dialog progressDialog;
    private NewsPromoPagerAdapter adapter;
    private int initialPage;
    private boolean favouriteStatus;
    private int languageIndex;
    private int delayMillis;
    private int tabBarHeight;

    /**
     * Request code 1 marks a promotions detail and 2 a business-profile detail; delayMillis is the
     * pause before the cached adapter is built.
     */
    public News_Promotions() {
        requestCodeFirstType = 1;
        requestCodeSecondType = 2;
        delayMillis = 500;
    }

    /**
     * For each expired row returned by getExpiredItems, deletes the local file mapped from column
     * 1 under the storage root, then the record keyed by column 0. A null result means a count of
     * zero, so its loop is skipped.
     */
    private void cleanExpiredCache() {
        long timeNow = System.currentTimeMillis();

        String[][] cacheVideos = null;
        int videoCount = 0;
        int i = 0;

        // deletion of expired entries of the first type
        cacheVideos = sm3MDNew.mainHelper.database.getExpiredItems(Tables.PROMOTIONS_TABLE, timeNow, "0");
        if (cacheVideos != null)
            videoCount = cacheVideos.length;
        String cacheFolder = sm3MDNew.mainHelper.store.getStorageRoot();
        for (i = 0; i < videoCount; i++) {
            File deleteFile = new File(sm3MDNew.mainHelper.toLocalPath(cacheVideos[i][1], cacheFolder));
            if (deleteFile.exists()) {
                deleteFile.delete();
            }
            sm3MDNew.mainHelper.database.deleteRecord(Tables.PROMOTIONS_TABLE, cacheVideos[i][0]);
        }

        String[][] cacheImages = null;
        int imageCount = 0;
        // deletion of expired business profiles and their images
        cacheImages = sm3MDNew.mainHelper.database.getExpiredItems(Tables.BUSINESS_PROFILES_TABLE, timeNow, "0");
        if (cacheImages != null)
            imageCount = cacheImages.length;
        for (i = 0; i < imageCount; i++) {
            File deleteFile = new File(sm3MDNew.mainHelper.toLocalPath(cacheImages[i][1], cacheFolder));
            if (deleteFile.exists()) {
                deleteFile.delete();
            }
            sm3MDNew.mainHelper.database.deleteRecord(Tables.BUSINESS_PROFILES_TABLE, cacheImages[i][0]);
            // Profiles additionally have their cached image removed through feedUpdater.
            sm3MDNew.mainHelper.feedUpdater.deleteCachedImage(cacheFolder, cacheImages[i][0]);
        }
    }

    /**
     * Drops the last entry of label group 31, then appends the count of new promotions to title 0
     * and of new profiles to title 1. For example, labels A, B, C with 3 new promotions and none
     * new give "A 3" and "B". The group needs at least three entries, or the indexing fails.
     */
    private String[] buildTabTitles() {
        String[] tabTitles = sm3MDNew.mainHelper.getLabels(languageIndex, 31);
        int tabTitlesLength = tabTitles.length;
        String[] trimmedTabTitles = new String[tabTitlesLength - 1];
        System.arraycopy(tabTitles, 0, trimmedTabTitles, 0, tabTitlesLength - 1);

        int promosCount = sm3MDNew.mainHelper.database.countNewPromotions(sm3MDNew.mainHelper.getTodayMillis());
        int privilegesCount = sm3MDNew.mainHelper.database.countNewBusinessProfiles();
        if (promosCount > 0) {
            String newPromos = "" + promosCount;
            // Language index 1 gets its digits converted by TextFormatter.localize.
            if (languageIndex == 1) {
                newPromos = TextFormatter.localize(newPromos);
            }
            trimmedTabTitles[0] += " " + newPromos;
        }
        if (privilegesCount > 0) {
            String newPrivileges = "" + privilegesCount;
            if (languageIndex == 1) {
                newPrivileges = TextFormatter.localize(newPrivileges);
            }
            trimmedTabTitles[1] += " " + newPrivileges;
        }

        return trimmedTabTitles;
    }

    private void initScreen() {
        if (sm3MDNew.mainHelper == null) {
            sm3MDNew.mainHelper = new AppController(this);
            sm3MDNew.mainHelper.initialize();
        }
        // Registers this screen with the shared helper before any work that may call back into it.
        sm3MDNew.mainHelper.setCurrentActivity(this);
        languageIndex = sm3MDNew.mainHelper.getLanguageIndex(this);

        TextFormatter.getTypeface(this);

        // Created here on the main thread so the worker threads' messages are handled on the main
        // thread.
        handler = new PromotionsHandler();

        findViewById(R.id.PagerHolderMainRlTitle).setVisibility(View.GONE);

        // Computes tabBarHeight first, because every adapter constructor below receives it.
        setupPagerTabs();

        // create the tables that are still missing
        if (!sm3MDNew.mainHelper.database.tableExists(Tables.PROMOTIONS_TABLE)) sm3MDNew.mainHelper.database.createPromotionsTable();
        // Tables are created before loadPromotionsIfNeeded counts their rows.
        if (!sm3MDNew.mainHelper.database.tableExists(Tables.BUSINESS_PROFILES_TABLE)) sm3MDNew.mainHelper.database.createBusinessProfilesTable();
        if (!sm3MDNew.mainHelper.database.tableExists("H_Images")) sm3MDNew.mainHelper.database.createImagesTable();

        loadPromotionsIfNeeded();
        // Favourite mode shows stored data only and never starts a sync.
        if (favouriteStatus) return;
        new Thread(new Runnable() {
            public void run() {
                // a sync is already running: show what is cached
                if (sm3MDNew.mainHelper.feedUpdater.updating) {
                    // The cached-data thread may already have built the adapter, in which case it
                    // is reused.
                    if (adapter == null)
                        adapter = new NewsPromoPagerAdapter(getSupportFragmentManager(), News_Promotions.this, tabBarHeight, favouriteStatus);
                    handler.sendEmptyMessage(0);
                    return;
                }

                // Raised before syncing and cleared after cleanup, so another instance that starts
                // meanwhile takes the early branch above.
                sm3MDNew.mainHelper.feedUpdater.updating = true;
                sm3MDNew.mainHelper.refresh(News_Promotions.this);
                sm3MDNew.mainHelper.feedUpdater.syncPromotions(News_Promotions.this);

                sm3MDNew.mainHelper.feedUpdater.syncProfiles(News_Promotions.this);
                sm3MDNew.mainHelper.feedUpdater.syncCrawlerItems(News_Promotions.this);

                cleanExpiredCache();

                sm3MDNew.mainHelper.feedUpdater.updating = false;

                // A second message means showPager runs again after the sync, refreshing and
                // reattaching the same adapter.
                if (adapter == null)
                    adapter = new NewsPromoPagerAdapter(getSupportFragmentManager(), News_Promotions.this, tabBarHeight, favouriteStatus);
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Missing keys give page 0 and false, the Bundle defaults.
            initialPage = bundle.getInt("NewsPromoInfo");
            favouriteStatus = bundle.getBoolean("NewsPromoFavStatus");
        }
    }

    private void setupPagerTabs() {

        viewPager = (ViewPager) findViewById(R.id.PagerHolderMainPagerView);

        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.PagerHolderMainPageTapStrip);
        // -1 as an ARGB int is opaque white, and gravity 16 is Gravity.CENTER_VERTICAL.
        pagerTabStrip.setTabIndicatorColor(-1);
        pagerTabStrip.setTextColor(-1);
        pagerTabStrip.setGravity(16);
        pagerTabStrip.setBackgroundResource(R.drawable.main_privileges_gradient);
        View tabStripChild = pagerTabStrip.getChildAt(0);
        tabStripChild.measure(-2, -2);
        int tabBarTextHeight = tabStripChild.getMeasuredHeight();

        RelativeLayout rlHead = (RelativeLayout) findViewById(R.id.PagerHolderMainRlTitle);
        rlHead.measure(-1, -2);
        int rlHeadHeight = rlHead.getMeasuredHeight();

        // For example, a title height of 56, a strip text height of 40 and a status bar of 24 give
        // 56+40+24-32 = 88, which equals 40 + 2×24.
        int statusBarHeight = sm3MDNew.mainHelper.getStatusBarHeight(this);

        // tab strip height plus twice the smaller of title and status bar heights
        tabBarHeight = rlHeadHeight
                + tabBarTextHeight
                + statusBarHeight
                - ((rlHeadHeight - statusBarHeight) < 0 ? ((rlHeadHeight - statusBarHeight) * -1) : (rlHeadHeight - statusBarHeight));

    }

    private void setupContentView() {
        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pager_holder_main);
    }

    /**
     * The wait dialog is shown in every case, but the adapter is built here only when either table
     * has rows or favourite mode is on; otherwise the sync thread's message hides the dialog.
     */
    private void loadPromotionsIfNeeded() {
        showProgress();
        if (sm3MDNew.mainHelper.database.countRows(Tables.PROMOTIONS_TABLE) > 0 || sm3MDNew.mainHelper.database.countRows(Tables.BUSINESS_PROFILES_TABLE) > 0 || favouriteStatus) {
            new Thread(new Runnable() {
                public void run() {
                    cleanExpiredCache();
                    try {
                        // An interrupted sleep is only logged, and the adapter is still built.
                        Thread.sleep(delayMillis);
                    } catch (InterruptedException xe) {
                        xe.printStackTrace();
                    }
                    adapter = new NewsPromoPagerAdapter(getSupportFragmentManager(), News_Promotions.this, tabBarHeight, favouriteStatus);
                    handler.sendEmptyMessage(0);
                }
            }).start();
        }
    }

    private void showPager() {
        // Messages can arrive after the user has left, so a finishing screen or a missing pager is
        // skipped.
        if (isFinishing()) return;
        if (viewPager == null) return;
        adapter.refresh();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(initialPage);
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = sm3MDNew.mainHelper.viewBuilder.createWaitDialog(this, getResources().getStringArray(R.array.PleaseWaitLabels)[languageIndex]);
        } else if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onMenuAction(int requestCode, int iItemCode, String[][] itemData) {
        // iItemCode becomes the detail's starting page, and itemData is copied into an ArrayList
        // to travel as the list extra.
        Intent intent = new Intent(this, NewsPromoBusinessDetail.class);
        intent.putExtra(getResources().getString(R.string.IntentExtra_Arritem), iItemCode);
        ArrayList<String[]> alItems = new ArrayList<String[]>();
        for (String[] rowValues : itemData)
            alItems.add(rowValues);
        intent.putExtra(getResources().getString(R.string.IntentExtra_ListItem), alItems);
        String itemType = Tables.BUSINESS_PROFILES_TABLE;
        // Code 8 opens profiles with request code 2 and code 4 opens promotions with request code
        // 1; any other code starts nothing.
        if (requestCode == 8) {
            intent.putExtra(getResources().getString(R.string.IntentExtra_ItemType), itemType);
            startActivityForResult(intent, requestCodeSecondType);
        } else if (requestCode == 4) {
            itemType = Tables.PROMOTIONS_TABLE;
            intent.putExtra(getResources().getString(R.string.IntentExtra_ItemType), itemType);
            startActivityForResult(intent, requestCodeFirstType);
        }
    }

    public void finish() {
        super.finish();
    }


    @Override
    public void onItemClick(View v, int newrequestCode, int iItemCode) {
        if (favouriteStatus)
            return;

        String[] tabTitles = buildTabTitles();
        adapter.setTitles(tabTitles);
        adapter.notifyDataSetChanged();
        viewPager.invalidate();
    }

    @Override
    public void onItemLongClick(View v, int newrequestCode, int row, int col) {
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {

        // A profile detail maps to tab 1 and a promotions detail to tab 0; neither path works
        // until an adapter exists.
        if (reqCode == this.requestCodeSecondType) {
            sm3MDNew.mainHelper.setCurrentActivity(this);

            if (adapter == null)
                return;

            NewsPromoFragment fragment = (NewsPromoFragment) adapter.getItem(1);
            if (fragment == null)
                return;

            // Favourite mode reloads the favourite profiles unconditionally and returns without
            // retitling, since counts are not shown there.
            if (favouriteStatus) {
                fragment.refreshBusinessProfiles(sm3MDNew.mainHelper.database.getBusinessProfiles(favouriteStatus));
                return;
            } else {
                // Outside favourite mode the list reloads only on RESULT_OK with a non-empty
                // "ClickPositions", while the titles are rebuilt either way.
                if (resultCode == RESULT_OK) {
                    if (data.getExtras() != null) {
                        ArrayList<Integer> alPositions = (ArrayList<Integer>) data.getExtras().get("ClickPositions");
                        if (alPositions.size() > 0) {
                            fragment.refreshBusinessProfiles(sm3MDNew.mainHelper.database.getBusinessProfiles(favouriteStatus));
                        }
                    }
                }

                // refresh the tab titles
                String[] tabTitles = buildTabTitles();
                adapter.setTitles(tabTitles);
                adapter.notifyDataSetChanged();
                viewPager.invalidate();
            }
        } else if (reqCode == this.requestCodeFirstType) {
            sm3MDNew.mainHelper.setCurrentActivity(this);

            if (adapter == null)
                return;

            NewsPromoFragment fragment = (NewsPromoFragment) adapter.getItem(0);
            if (fragment == null)
                return;

            if (favouriteStatus) {
                // Favourite promotions are reloaded with no image data.
                fragment.refreshPromotions(sm3MDNew.mainHelper.database.getFavouritePromotions(), null);
                return;
            } else {
                if (resultCode == RESULT_OK) {
                    if (data.getExtras() != null) {
                        ArrayList<Integer> alPositions = (ArrayList<Integer>) data.getExtras().get("ClickPositions");
                        if (alPositions.size() > 0) {
                            // One timestamp from getTodayMillis is used for both the promotions
                            // and their images, so the two queries match.
                            long todayMillis = sm3MDNew.mainHelper.getTodayMillis();
                            fragment.refreshPromotions(sm3MDNew.mainHelper.database.getPromotions(todayMillis), sm3MDNew.mainHelper.database.getPromotionImages(todayMillis));
                        }
                    }
                }
            }
            // refresh the tab titles
            String[] tabTitles = buildTabTitles();
            adapter.setTitles(tabTitles);
            adapter.notifyDataSetChanged();
            viewPager.invalidate();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back-arrow title holder closes the screen.
        if (v.getId() == R.id.PagerHolderMainRlBackArrow_TitleHolder) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((sm3DIRApplication) getApplication()).getFirebaseAnalytics()
                .setCurrentScreen(this, getResources().getString(R.string.News_PromotionsScreenName), null);
        // Extras come first because favouriteStatus decides whether initScreen syncs; the content
        // view must exist before initScreen looks up views.
        readIntentExtras();
        setupContentView();
        initScreen();
    }

    protected void onResume() {
        super.onResume();
        // Rebuilds the shared helper if it is null when the screen comes back.
        if (sm3MDNew.mainHelper == null) {
            sm3MDNew.mainHelper = new AppController(this);
            sm3MDNew.mainHelper.initialize();
        }
    }


    @Override
    public void onListUpdated(int requestCode, String[][] cacheObject, String[][] remoteObjects, boolean procIsWired) {
    }

    private class PromotionsHandler extends Handler {
        public void handleMessage(Message message) {
            // The dialog is hidden before the lifecycle checks, so it is also closed when the
            // pager is not shown.
            hideProgress();
            if (isFinishing()) return;
            // isDestroyed is consulted only when mainHelper.canCheckDestroyed() allows it.
            if (sm3MDNew.mainHelper.canCheckDestroyed() && isDestroyed()) return;
            showPager();
        }
    }
}
