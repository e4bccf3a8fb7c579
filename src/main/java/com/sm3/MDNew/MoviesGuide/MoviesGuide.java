package com.sm3.MDNew.MoviesGuide;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import app.evsato.AppController;
import app.evsato.FeedUpdater;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;

import java.util.ArrayList;

import phone.CallState;
import theme.ThemeColors;
import analytics.AnalyticsKeys;
import text.TextFormatter;
import listener.DetailPagingListener;

/**
 * Two-tab movie guide pager. Analytics names tab 0 "Movie" and tab 1 "Cinema".
 */
public class MoviesGuide extends FragmentActivity
    implements View.OnClickListener, DetailPagingListener {

  // Tab params
  private String itemCategory = "Movie";
  /**
   * Sizes viewedCategories and bounds trackPageView.
   */
  private int tabCount = 2;
  private boolean viewedCategories[];
  private FirebaseAnalytics fAnalytics;

  private ViewPager pager;
  private int languageIndex;
  private Handler handler;
  private TabPagerAdapter pagerAdapter;
  private CallState linkHelper;
  private Dialog loadingDialog;
  private Typeface typeface;
  private int tabPaddingTop;
  private int movieDetailRequestCode = 1;
  private int cinemaRequestCode = 2;
  private int delayMillis = 200;

  // Sponsor
  private boolean sponsorsFlags[] = new boolean[2];
  private View sponsorView;

  // Ad
  private AdView adView;
  /**
   * Stays -1 unless the intent carries extras or a page is selected. The ad listener reads -1 as
   * page 0, and trackPageView ignores it.
   */
  private int selectedPage = -1;
  /**
   * -1 means no ad load failure. Once a failure code is stored, page changes no longer touch the
   * ad's visibility.
   */
  private int adErrorCode = -1;

  /**
   * Flag index matches page index: page 0 uses sponsor id "2" and page 1 uses "1".
   */
  private void loadSponsorFlags() {
    long currentMillis = System.currentTimeMillis();
    this.sponsorsFlags[0] = sm3MDNew.controller.database
        .isSponsored("2", currentMillis, sm3MDNew.playDir);
    this.sponsorsFlags[1] = sm3MDNew.controller.database
        .isSponsored("1", currentMillis, sm3MDNew.playDir);
  }

  private static boolean consumeTouch(View v, MotionEvent e) {
    // Consumes every touch so nothing behind the sponsor tutorial can be
    // reached until the user dismisses it
    return true;
  }

  /**
   * Storing 22 in setting 8 keeps the tutorial from showing again, since initScreen shows it only
   * when the setting is not 22. Ads are not loaded on this path, so adView stays null and
   * onPageSelected leaves ad visibility alone for this screen.
   */
  private void dismissSponsor(View v) {
    sponsorView.setVisibility(View.GONE);
    sm3MDNew.controller.setIntSetting(8, 22);
    // Load data
    loadAllData();
  }

  /**
   * Order matters here. The controller and handler must exist before loadAllData, the pager before
   * any adapter is applied, and the tables before loadAllData counts their rows.
   */
  private void initScreen() {
    // Set controller
    if (sm3MDNew.controller == null) {
      sm3MDNew.controller = new AppController(this);
      sm3MDNew.controller.initialize();
    }
    sm3MDNew.controller.setCurrentActivity(this);
    // Parse language index
    languageIndex = sm3MDNew.controller.getLanguageIndex(this);
    // Get typeface
    typeface = sm3MDNew.controller.typeface;
    // Initialize handler
    handler = new PageLoadHandler();
    // Initialize call state helper instance
    linkHelper = new CallState(this);
    tabPaddingTop =
        (int) getResources().getDimension(R.dimen.Padding10);
    // Hide title bar
    findViewById(R.id.PagerHolderMainRlTitle).setVisibility(View.GONE);
    // Setup pager
    setupPager();
    // Create missing tables
    if (!sm3MDNew.controller.database.tableExists(AnalyticsKeys.CITY_TABLE)) {
      // Each table is created only when absent, so existing rows survive repeated launches.
      sm3MDNew.controller.database.createCityTable();
    }
    if (!sm3MDNew.controller.database.tableExists(AnalyticsKeys.MOVIE_TABLE)) {
      sm3MDNew.controller.database.createMovieTable();
    }
    if (!sm3MDNew.controller.database.tableExists(AnalyticsKeys.CINEMA_TABLE)) {
      sm3MDNew.controller.database.createCinemaTable();
    }
    if (!sm3MDNew.controller.database.tableExists(AnalyticsKeys.CINEMA_MOVIE_TABLE)) {
      sm3MDNew.controller.database.createScheduleTable();
    }
    if (!sm3MDNew.controller.database.tableExists(AnalyticsKeys.FAVOURITE_TABLE)) {
      sm3MDNew.controller.database.createFavouriteTable();
    }
    if (!sm3MDNew.controller.database.tableExists(AnalyticsKeys.SPONSOR_TABLE)) {
      sm3MDNew.controller.database.createSponsorTable();
    }
    if (!sm3MDNew.controller.database.tableExists(AnalyticsKeys.TRAILER_TABLE)) {
      sm3MDNew.controller.database.createTrailerTable();
    }
    // Display sponsor
    boolean needToDisplaySponsor =
        sm3MDNew.controller.getIntSetting(8) != 22;
    // check first use
    if (needToDisplaySponsor) {
      // showSponsorTutorial assigns sponsorView, so it must run before this line.
      showSponsorTutorial();
      sponsorView.setVisibility(View.VISIBLE);
    }
    // Load data
    if (!needToDisplaySponsor) {
      // Prepare ad
      loadAds();
      // Load data
      loadAllData();
    }
  }

  private void loadAds() {
    adView = findViewById(R.id.PagerHolderMainAdView);
    // When the ad loads it is shown unless the current page is sponsored.
    adView.setAdListener(new AdListener() {
      @Override
      public void onAdLoaded() {
        // Show only if needed
        if (!sponsorsFlags[Math.max(selectedPage, 0)]) {
          adView.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onAdFailedToLoad(int adError) {
        super.onAdFailedToLoad(adError);
        adErrorCode = adError;
      }
    });
    // Load ad
    adView.loadAd(sm3MDNew.controller.adRequest);
  }

  /**
   * Up to two pager builds can follow. A quick one reads stored rows after a 200 ms delay, but
   * only when the movie, cinema and schedule tables all have rows. Another comes after the feed
   * sync, or at once if a sync is already running. Each sends message 0, so applyPagerData may run
   * twice, and the loading dialog is hidden on the first.
   */
  private void loadAllData() {
    // Show loading
    showLoading();
    // Load items if any
    if (sm3MDNew.controller.database.countRows(AnalyticsKeys.MOVIE_TABLE) > 0
        && sm3MDNew.controller.database.countRows(AnalyticsKeys.CINEMA_TABLE) > 0
        && sm3MDNew.controller.database.countRows(AnalyticsKeys.CINEMA_MOVIE_TABLE) > 0) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          // Delay action
          try {
            Thread.sleep(delayMillis);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          sm3MDNew.controller.refresh(MoviesGuide.this);
          // Load sponsors
          loadSponsorFlags();
          // Repopulate adapter
          pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
          // Notify the next step
          handler.sendEmptyMessage(0);
        }
      }).start();
    }
    // Take the flag here, before the threads start, so that syncAll below never takes it first
    final FeedUpdater richStore = sm3MDNew.controller.feedUpdater;
    // syncRunning keeps the flag's value from before this call; the worker below syncs only when
    // it was false.
    final boolean syncRunning = richStore.updating;
    richStore.updating = true;
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Skip syncing when a sync is already running
        if (syncRunning) {
          // Load sponsors
          loadSponsorFlags();
          // Repopulate adapter
          pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
          // Notify the next step
          handler.sendEmptyMessage(0);
        } else {
          // Start syncs (the flag is on)
          richStore.syncCinemas(MoviesGuide.this);
          sm3MDNew.controller.feedUpdater.syncCinemaMovies(MoviesGuide.this);
          sm3MDNew.controller.feedUpdater.syncMovies(MoviesGuide.this);
          sm3MDNew.controller.feedUpdater.syncCities(MoviesGuide.this);
          // Put the flag down
          sm3MDNew.controller.feedUpdater.updating = false;
          // Load sponsors
          loadSponsorFlags();
          // Repopulate adapter
          pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
          // Notify the next step
          handler.sendEmptyMessage(0);
        }
      }
    }).start();
    new Thread(new Runnable() {
      @Override
      public void run() {
        sm3MDNew.controller.feedUpdater.syncAll(MoviesGuide.this);
      }
    }).start();
  }

  /**
   * When extras exist but lack "MovieInfo", getInt gives 0, so page 0 is chosen. Without extras,
   * selectedPage stays -1.
   */
  private void readIntentExtras() {
    Bundle extras = this.getIntent().getExtras();
    // Check extras
    if (extras != null) {
      selectedPage = extras.getInt("MovieInfo");
    }
  }

  // Pager view
  private void setupPager() {
    pager = findViewById(R.id.PagerHolderMainPagerView);
    PagerTabStrip pageStripTapStrip = findViewById(R.id.PagerHolderMainPageTapStrip);
    pageStripTapStrip.setTabIndicatorColor(Color.WHITE);
    pageStripTapStrip.setTextColor(Color.WHITE);
    pageStripTapStrip.setGravity(Gravity.CENTER_VERTICAL);
    // Set view background
    pageStripTapStrip.setBackgroundResource(R.drawable.main_movie_gradient);
    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int state) {
        // Do nothing for now
      }

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {
        // Do nothing for now
      }

      @Override
      public void onPageSelected(int pos) {
        // Store current page
        selectedPage = pos;
        // Track page view
        trackPageView(selectedPage);
        if (adView == null) {
          return;
        }
        // Verify if ad is available
        if (adErrorCode != -1) {
          // Don't do anything anymore
          return;
        }
        // Check page flag
        if (sponsorsFlags[pos]) {
          adView.setVisibility(View.GONE);
        } else {
          // Check for current ad visibility if there is no error
          if (adView.getVisibility() != View.VISIBLE) {
            adView.setVisibility(View.VISIBLE);
          }
        }
      }
    });
  }

  private void showSponsorTutorial() {
    sponsorView = findViewById(R.id.PagerHolderMainFreeCallSponsorView);
    // Block clicks here
    sponsorView.setOnTouchListener((v, e) -> consumeTouch(v, e));
    // Hide free call logo support layout
    sponsorView.findViewById(R.id.FreeCallSponsorRlMain).setVisibility(View.GONE);
    // Show tutorial
    View tutorialView = sponsorView.findViewById(R.id.FreeCallSponsorTutorialView);
    tutorialView.setVisibility(View.VISIBLE);
    // Parse views
    tutorialView.findViewById(R.id.TutorialLayerRlCenterLabels).setVisibility(View.VISIBLE);
    tutorialView.findViewById(R.id.TutorialLayerRlOption).setVisibility(View.GONE);
    tutorialView.findViewById(R.id.TutorialLayerRlLabels).setVisibility(View.GONE);
    tutorialView.findViewById(R.id.TutorialLayerRlCenterLabel2Holder).setVisibility(View.GONE);
    // Get label views
    TextView lbl = tutorialView.findViewById(R.id.TutorialLayerCenterLbl1Icon);
    // Set text and typeface
    lbl.setText(TextFormatter.format(getResources().getString(R.string.mdLblWebsiteIcon)));
    lbl.setTypeface(typeface);
    // Internet
    lbl = tutorialView.findViewById(R.id.TutorialLayerCenterLbl1Text);
    lbl.setText(TextFormatter.format(getResources().getStringArray(R.array.TutoInternetNeedText)[languageIndex]));
    lbl.setTypeface(typeface);
    // Next
    lbl = tutorialView.findViewById(R.id.TutorialLayerLblNextIcon);
    lbl.setText(TextFormatter.format(getResources().getString(R.string.lblTutoNext)));
    lbl.setTextColor(getResources().getColor(R.color.SplashDotInactive));
    lbl.setTypeface(typeface);
    lbl.setBackground(sm3MDNew.controller.createBackground(this, 1, new ThemeColors()
        .getColors()[0], 0, 0, 0, null));
    lbl.setOnClickListener(v -> dismissSponsor(v));
  }

  // ***********************************
  // PRIVATE SUB CLASSES
  // ***********************************
  private class PageLoadHandler extends Handler {
    /**
     * Messages arriving while the screen is finishing are dropped. isDestroyed is only called when
     * canCheckDestroyed returns true.
     */
    @Override
    public void handleMessage(Message msg) {
      if (isFinishing()) {
        // Don't send anything
        return;
      }
      if (sm3MDNew.controller.canCheckDestroyed() && isDestroyed()) {
        // Don't send anything
        return;
      }
      // Apply pager data
      MoviesGuide.this.applyPagerData();
      // Hide loading
      MoviesGuide.this.hideLoading();
    }
  }

  // Pager adapter
  private class TabPagerAdapter extends FragmentStatePagerAdapter {
    private String[] titles;

    /**
     * Tabs use every label but the last: with 3 labels there are 2 tabs.
     */
    public TabPagerAdapter(FragmentManager fm) {
      super(fm);
      // Get labels
      String array[] = sm3MDNew.controller.getLabels(languageIndex, 5);
      titles = new String[array.length - 1];
      System.arraycopy(array, 0, titles, 0, titles.length);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Style the tab labels
      View view = container.getChildAt(0);
      if (view instanceof ViewGroup) {
        ViewGroup strip = (ViewGroup) container.getChildAt(0);
        int count = strip.getChildCount();
        for (int i = 0; i < count; i++) {
          if (strip.getChildAt(i) instanceof TextView) {
            // Set padding
            TextView lbl = (TextView) strip.getChildAt(i);
            lbl.setPadding(0, tabPaddingTop, 0, 0);
            // Set typeface
            lbl.setTypeface(typeface);
          }
        }
      }
      return super.instantiateItem(container, position);
    }

    /**
     * A new fragment is made for each position, and the position is passed to it under
     * "MovieGuideIndex".
     */
    @Override
    public Fragment getItem(int position) {
      // Create new fragment
      Fragment fragment = new MoviesGuideFragment();
      // Create bundle for parameters
      Bundle bundle = new Bundle();
      // Store guide index into the bundle for the fragment
      bundle.putInt("MovieGuideIndex", position);
      fragment.setArguments(bundle);
      return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Set page title
      return TextFormatter
          .format(titles[position]);
    }

    @Override
    public int getCount() {
      // Return tab count
      return titles.length;
    }
  }

  /**
   * Logs one view event per tab for the life of this screen. Indexes outside 0 to tabCount-1 are
   * ignored.
   */
  private void trackPageView(int pageIndex) {
    // Log page view
    if (fAnalytics == null) {
      return;
    }
    // Check index
    if (pageIndex < 0 || pageIndex >= tabCount) {
      return;
    }
    // Check flag
    if (viewedCategories[pageIndex]) {
      // already viewed
      return;
    }
    // Page view has not been seen so we send it and set its flag,
    // first get the page name
    String itemName;
    switch (pageIndex) {
      case 0:
        itemName = "Movie";
        break;
      case 1:
        itemName = "Cinema";
        break;
      default:
        itemName = "Movie Main";
        break;
    }
    // Mark the flag
    viewedCategories[pageIndex] = true;
    Bundle bParams = new Bundle();
    bParams.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory);
    bParams.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
    fAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bParams);
  }

  private void setupLayout() {
    // Hide default title bar
    this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    // Set the view
    this.setContentView(R.layout.pager_holder_main);
  }

  /**
   * Each call replaces the pager adapter; a selectedPage of -1 lands on the first page.
   */
  private void applyPagerData() {
    if (isFinishing()) {
      // Don't send anything
      return;
    }
    if (pager != null) {
      // Apply adapter
      pager.setAdapter(pagerAdapter);
      // Select saved page
      pager.setCurrentItem(selectedPage);
      // Track current page view if needed
      trackPageView(selectedPage);
    }
  }

  private void showLoading() {
    if (loadingDialog == null) {
      loadingDialog = sm3MDNew.controller.viewBuilder
          .createWaitDialog(this, getResources().getStringArray(
              R.array.PleaseWaitLabels)[languageIndex]);
    } else {
      if (!loadingDialog.isShowing()) {
        loadingDialog.show();
      }
    }
  }

  private void hideLoading() {
    if (loadingDialog != null && loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }
  }

  /**
   * which 4 opens the sponsor dialog from data[0][0] and data[1][0]. which 8 opens the cinema's
   * movie list with row data[position]. Other values are ignored.
   */
  @Override
  public void onMenuAction(int which, int position, String[][] data) {
    if (which == 4) {
      sm3MDNew.controller.viewBuilder
          .createFreeCallSponsorDialog(this, data[0][0], data[1][0],
              linkHelper).show();
    } else if (which == 8) {
      // Open movie list for a given cinema
      Intent intent =
          new Intent(this, Cinema_Movie_List.class);
      intent.putExtra("CinemaInfo", data[position]);
      startActivityForResult(intent, cinemaRequestCode);
    }
  }

  @Override
  public void onItemLongClick(View view, int which, int prevPosition,
      int favFlag) {
    // DO NOTHING FOR NOW
  }

  @Override
  public void onItemClick(View view, int which, int prevPosition) {
    // DO NOTHING FOR NOW
  }

  /**
   * One string array per row goes under Item1Data0, Item1Data1 and so on, with the row counts
   * stored alongside. Null tables count as 0.
   */
  @Override
  public void onListUpdated(int selectedPosition, String[][] item1Data,
      String[][] item2Data, boolean isItem1Active) {
    Bundle bundle = new Bundle();
    int count = item1Data != null ? item1Data.length : 0;
    bundle.putInt("Itme1Count", count);
    for (int i = 0; i < count; i++) {
      bundle.putStringArray("Item1Data" + i, item1Data[i]);
    }
    count = item2Data != null ? item2Data.length : 0;
    bundle.putInt("Item2Count", count);
    for (int i = 0; i < count; i++) {
      bundle.putStringArray("Item2Data" + i, item2Data[i]);
    }
    // Store positions
    bundle.putInt("SelectedPosition", selectedPosition);
    bundle.putBoolean("IsItem1Active", isItem1Active);
    bundle.putBoolean("IsFromCinema", false);
    Intent intent = new Intent(this, MovieDetail.class);
    intent.putExtras(bundle);
    startActivityForResult(intent, movieDetailRequestCode);
  }

  @Override
  public void finish() {
    super.finish();
  }

  /**
   * Nothing is refreshed until a pager adapter has been built.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Register this screen with the controller
    sm3MDNew.controller.setCurrentActivity(this);
    long currentMillis = System.currentTimeMillis();
    if (pagerAdapter == null) {
      // Make sure we have an adapter initialized
      return;
    }
    // Movie detail request
    if (requestCode == this.movieDetailRequestCode
        && resultCode == RESULT_OK && data.getExtras() != null) {
      ArrayList<?> idsToFav = (ArrayList<?>) data
          .getExtras().get("FavPositions");
      // instantiateItem returns the page 0 fragment the adapter already holds, if there is one.
      MoviesGuideFragment moviesFragment =
          (MoviesGuideFragment) pagerAdapter.instantiateItem(pager, 0);
      if (moviesFragment == null) {
        return;
      }
      // Only added favourites refresh the movie lists here.
      if (idsToFav.size() > 0) {
        // Fetch new data
        String[][] data1 =
            sm3MDNew.controller.database.getShowingMovies(currentMillis, false);
        String[][] data2 =
            sm3MDNew.controller.database.getComingMovies(currentMillis, false);
        moviesFragment.updateData(data1, data2);
      }
    } else if (requestCode == this.cinemaRequestCode) {
      // Cinema request movie list detail
      MoviesGuideFragment moviesFragment =
          (MoviesGuideFragment) pagerAdapter.instantiateItem(pager, 0);
      if (moviesFragment == null) {
        return;
      }
      // Fetch new data
      String[][] data1 =
          sm3MDNew.controller.database.getShowingMovies(currentMillis, false);
      String[][] data2 =
          sm3MDNew.controller.database.getComingMovies(currentMillis, false);
      // A null table counts as 0. When both are empty, the fragment keeps its current lists.
      int count = data1 != null ? data1.length : 0;
      count += data2 != null ? data2.length : 0;
      if (count < 1) {
        // No data
        return;
      }
      // Fill data in the fragment
      moviesFragment.updateData(data1, data2);
    }
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.PagerHolderMainRlBackArrow_TitleHolder) {
      // Close screen
      finish();
    }
  }

  /**
   * Analytics and the viewed flags are set before initScreen, and the intent page is read before
   * the pager and ad listener use it, because trackPageView can run as soon as the pager gets
   * data.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keep track of firebase analytics
    fAnalytics = (
        (sm3DIRApplication) getApplication()).getFirebaseAnalytics();
    // Track which categories have been viewed
    viewedCategories = new boolean[tabCount];
    // Setup the layout
    setupLayout();
    // Read intent extras
    readIntentExtras();
    // Initialize screen
    initScreen();
  }

  /**
   * Back is swallowed while the sponsor tutorial is visible, so the tutorial can only be left
   * through its next button.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent e) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (sponsorView != null && sponsorView
          .getVisibility() == View.VISIBLE) {
        // Ignore back key to sponsor view until
        // user click on next
        return true;
      } else {
        // Close current screen
        finish();
        return true;
      }
    }
    return super.onKeyDown(keyCode, e);
  }

  /**
   * The static controller is rebuilt if it is null, and the screen name is logged on every resume.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (sm3MDNew.controller == null) {
      sm3MDNew.controller = new AppController(this);
      sm3MDNew.controller.initialize();
    }
    // Log screen use
    if (this.fAnalytics == null) {
      this.fAnalytics = ((sm3DIRApplication) this
          .getApplication()).getFirebaseAnalytics();
    }
    fAnalytics.setCurrentScreen(this,
        getResources().getString(R.string.MoviesGuideScreenName),
        null);
  }
}
