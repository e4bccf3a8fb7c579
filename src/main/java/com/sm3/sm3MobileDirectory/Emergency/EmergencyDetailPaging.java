/*
 * Shows an emergency directory for one category, picked by the integer extra
 * "EmergencyDetailInfo", as swipeable tabs of DirectoryFragment pages with a floating search bar,
 * a banner ad and a first-run tutorial overlay. onCreate reads the category and then calls
 * initState, which builds the views, starts the ad load and queues two LoadDataTask loads behind a
 * wait dialog. Each task loads shared data through sm3MDNew.core, sets the sponsor flag and builds
 * a DetailPagerAdapter in the background, then attaches it to the ViewPager on the UI thread.
 * Searching and closing the search change currentSearchState and call notifyDataSetChanged, so the
 * adapter's getItemPosition passes the filter to the fragment on the current page.
 */
package com.sm3.sm3MobileDirectory.Emergency;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;

import app.evsato.AppController;
import app.directory.DirectoryFragment;
import text.TextFormatter;
import theme.ThemeColors;

public class EmergencyDetailPaging extends FragmentActivity {
    /**
     * Category label sent with every view_item analytics event.
     */
    private static final String ANALYTICS_CATEGORY = "Emergency";
    /**
     * Boundary on type: categories below 3 use label set 21 for the tabs and the city names in
     * logItemView, while 3 and above use label set 22 and the service names.
     */
    private static final int ANALYTICS_CAT = 3;

    /**
     * getItemPosition reads this state: SEARCH_ACTIVE filters the current fragment and SEARCH_NONE
     * resets its filter.
     */
    private static final int SEARCH_NONE = 1;
    private static final int SEARCH_ACTIVE = 2;
    /**
     * Tag values on the tutorial's next label. The first click shows the second layer and retags
     * the label TUT_SKIP, and the second click hides the overlay.
     */
    private static final int TUT_NEXT = 1;
    private static final int TUT_SKIP = 2;

    /**
     * Request codes passed through LoadDataTask; only REQUEST_SECONDARY_DATA makes onPostExecute
     * reselect currentPage.
     */
    private static final int REQUEST_MAIN_DATA = 0;
    private static final int REQUEST_SECONDARY_DATA = 1;

    /**
     * One flag per top-level label from set 2, so each page index is logged at most once per
     * activity instance.
     */
    private boolean[] viewedPages;
    private String[] pageNames;
    private int pageCount;

    /**
     * Drawable resource chosen from type in initState and handed to every page fragment.
     */
    private int iconType;

    private View mainView;

    private FirebaseAnalytics dgaTracker;

    private DetailPagerAdapter pagerAdapter;
    private ViewPager pagerView;

    private TextView lblSearch;
    private View searchView;
    private EditText txtSearch;
    private int currentSearchState = SEARCH_NONE;
    private Dialog waitDialog;
    private InputMethodManager inputMgr;

    private Drawable background;
    private ThemeColors colors;
    private Typeface typeface;
    private int language;
    /**
     * Category index from the intent, or 0 when there are no extras. It picks the tab labels,
     * phone number, icon and sponsor key.
     */
    private int type;

    private int padding10;
    private int topOffset;
    /**
     * Indexed by type after initState may drop the leading entry.
     */
    private String[] emergencyPhoneNumbers;

    private AdView mAdView;

    /**
     * True when the category is sponsored at load time, which keeps the banner hidden.
     */
    private boolean adIsDisable;
    /**
     * Stays -1 until an ad load fails; onPageSelected re-syncs ad visibility only while it is
     * still -1.
     */
    private int adErrorCode = -1;

    private int currentPage;
    /**
     * When true, the first finished load reveals the tutorial overlay. initState clears it when
     * the tutorial was already completed, so mainView is never touched in that case.
     */
    private boolean firstTime = true;

    /**
     * Supplies one DirectoryFragment per tab label for the current category.
     */
    private class DetailPagerAdapter extends FragmentStatePagerAdapter {
        private String[] pageNames;

        public DetailPagerAdapter(FragmentManager fm, Activity activity) {
            super(fm);

            // The page count equals the length of the chosen label set.
            if (type < ANALYTICS_CAT)
                pageNames = sm3MDNew.core.getLabels(language, 21);
            else
                pageNames = sm3MDNew.core.getLabels(language, 22);

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Before each page is created, gives every TextView child of the pager's first child,
            // when that child is a ViewGroup, top padding and the app typeface.
            View view = container.getChildAt(0);
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;

                int count = viewGroup.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = viewGroup.getChildAt(i);
                    if (child instanceof TextView) {
                        TextView textView = (TextView) viewGroup.getChildAt(i);
                        textView.setPadding(0, padding10, 0, 0);

                        textView.setTypeface(typeface);
                    }
                }
            }

            return super.instantiateItem(container, position);
        }

        @Override
        public Fragment getItem(int position) {
            // The ListItem argument holds the page position, and getItemPosition later uses it to
            // find the current page's fragment. The pair {type, position} and the category phone
            // number travel with it.
            Fragment fragment = new DirectoryFragment();

            Bundle fragmentArguments = new Bundle();
            fragmentArguments.putIntArray(getResources().getString(R.string.IntentExtra_Arritem), new int[]{type, position});
            fragmentArguments.putInt(getResources().getString(R.string.IntentExtra_ItemType), iconType);
            fragmentArguments.putInt(getResources().getString(R.string.IntentExtra_ListItem), position);
            fragmentArguments.putString(getResources().getString(R.string.IntentExtra_DetailShow), emergencyPhoneNumbers[type]);

            fragment.setArguments(fragmentArguments);

            return fragment;
        }

        @Override
        public int getCount() {
            return pageNames.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TextFormatter.format(pageNames[position]);
        }

        @Override
        public int getItemPosition(Object object) {
            // notifyDataSetChanged calls this for each live fragment, and only the fragment whose
            // ListItem equals currentPage is updated. The inherited result keeps fragments in
            // place rather than recreating them.
            if (object instanceof DirectoryFragment) {
                boolean showBanner;
                int listItem;

                DirectoryFragment fragment = (DirectoryFragment) object;
                listItem = fragment.getArguments().getInt(getResources().getString(R.string.IntentExtra_ListItem));

                // Bundle.getBoolean returns false for a missing key, so the banner refreshes only
                // when the fragment carries a true ArrCount argument.
                showBanner = fragment.getArguments().getBoolean(getResources().getString(R.string.IntentExtra_ArrCount));

                if (listItem == currentPage) {
                    if (currentSearchState == SEARCH_ACTIVE) {
                        int lng = getResources().getInteger(R.integer.kbLngZawgyi);

                        // The text is read from the field at refresh time rather than stored when
                        // the search ran.
                        String inputValue = sm3MDNew.core.getInputText(txtSearch, true, lng);
                        fragment.filter(inputValue);
                    } else {
                        fragment.resetFilter();
                    }

                    if (showBanner)
                        fragment.refreshBanner();
                }
            }
            return super.getItemPosition(object);
        }
    }

    /**
     * Runs the data load off the UI thread and returns the request code to onPostExecute.
     */
    private class LoadDataTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            int requestID = params[0];

            // Both request codes run the same load; they differ only in what onPostExecute does
            // afterwards.
            if (requestID == REQUEST_MAIN_DATA) {
                sm3MDNew.core.dataLoader.load(EmergencyDetailPaging.this);

            } else {
                sm3MDNew.core.dataLoader.load(EmergencyDetailPaging.this);
            }

            // The sponsor flag is computed before the adapter exists, so the ad listener and
            // onPageSelected see the value for this category.
            updateAdFlag();
            // The adapter is stored in the shared field and attached in onPostExecute;
            // refreshPages relies on this field.
            pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager(), EmergencyDetailPaging.this);

            return requestID;
        }

        @Override
        protected void onPostExecute(Integer requestID) {
            // Skips UI work once the activity is finishing or destroyed; the isDestroyed check
            // runs only when core.canCheckDestroyed() allows it.
            if (isFinishing()) {
                return;
            } else if (sm3MDNew.core.canCheckDestroyed() && isDestroyed()) {
                return;
            }

            pagerView.setAdapter(pagerAdapter);
            // After the secondary load swaps in a new adapter, the user's page is reselected
            // instead of jumping back to page 0.
            if (requestID == REQUEST_SECONDARY_DATA) {
                pagerView.setCurrentItem(currentPage);
            }

            hideWaitDialog();

            // Reveals the tutorial overlay once, after the first load completes.
            if (firstTime) {
                mainView.setVisibility(View.VISIBLE);
                firstTime = false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before initState, which uses type for the icon, search-icon visibility and
        // phone number.
        readIntentExtras();

        // Android requires requestFeature before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pager_holder_main);

        // initState looks up views, so it must follow setContentView. It also logs page 0 and
        // queues the data loads.
        initState();
        // Top-level labels: their length sizes viewedPages and bounds logItemView, and logItemView
        // takes the item name from them by type.
        pageNames = sm3MDNew.core.getLabels(language, 2);
        pageCount = pageNames.length;

        viewedPages = new boolean[pageCount];
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open search bar first, which may clear an active filter; otherwise it
        // finishes. Returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchView.getVisibility() == View.VISIBLE) {
                closeSearch();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds the shared static controller if it is no longer set.
        if (sm3MDNew.core == null) {
            sm3MDNew.core = new AppController(this);
            sm3MDNew.core.initialize();
        }

        // The tracker is fetched lazily here, and logItemView does nothing until it is set.
        if (dgaTracker == null)
            dgaTracker = ((sm3DIRApplication) getApplication()).getFirebaseAnalytics();

        dgaTracker.setCurrentScreen(this, getResources().getString(R.string.EmergencyDetailPagingScreenName), null);
    }

    private void initState() {
        if (sm3MDNew.core == null) {
            sm3MDNew.core = new AppController(this);
            sm3MDNew.core.initialize();
        }

        // The language index selects entries from the per-language string arrays, such as the wait
        // label and tutorial texts.
        language = sm3MDNew.core.getLanguageIndex(this);
        typeface = sm3MDNew.core.typeface;

        colors = new ThemeColors();
        emergencyPhoneNumbers = getResources().getStringArray(R.array.emergency_ph);
        inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        padding10 = (int) getResources().getDimension(R.dimen.Padding10);

        background = sm3MDNew.core.createBackground(this,
                1, colors.getColors()[0],
                0, 0, 0, null);

        // Drop the leading entry when the hot event item is present
        if (getResources().getBoolean(R.bool.isContainHotEvent)) {
            // Example: with five entries at indexes 0 to 4, the copy keeps entries 1 to 4 at
            // indexes 0 to 3, so type 0 then maps to the second original entry.
            String[] tempContent = new String[emergencyPhoneNumbers.length - 1];

            System.arraycopy(emergencyPhoneNumbers, 1, tempContent, 0, tempContent.length);
            emergencyPhoneNumbers = tempContent;
        }

        initSearchViews();

        // Types 0 to 3 each get their own icon; any other type falls back to cb_0.
        switch (type) {
            case 0:
                iconType = R.drawable.cb_ad_fd_6;
                break;
            case 1:
                iconType = R.drawable.cb_ad_fd_7;
                break;
            case 2:
                iconType = R.drawable.cb_ad_fd_8;
                break;
            case 3:
                iconType = R.drawable.cb_ad_fd_9;
                break;
            default:
                iconType = R.drawable.cb_0;
                break;
        }

        initPager();
        initAdView();

        logItemView(0);

        // Setting 6 is set to 22 by onTutorialClick after the tutorial's second click; any other
        // stored value shows the tutorial.
        int backKeyState = sm3MDNew.core.getIntSetting(6);
        if (backKeyState != 22)
            initTutorial();
        else
            firstTime = false;

        // The dialog goes up before both loads, and onPostExecute hides it.
        showWaitDialog();

        // AsyncTask.execute uses the serial executor, so the main load finishes before the
        // secondary load starts.
        new LoadDataTask().execute(REQUEST_MAIN_DATA);
        new LoadDataTask().execute(REQUEST_SECONDARY_DATA);
    }

    private void initAdView() {
        mAdView = (AdView) findViewById(R.id.PagerHolderMainAdView);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // A sponsored category keeps the banner hidden even after an ad loads.
                if (!adIsDisable) {
                    mAdView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Recording the code stops onPageSelected from changing the banner's visibility
                // later.
                adErrorCode = errorCode;
            }
        });
        mAdView.loadAd(sm3MDNew.core.adRequest);
    }

    private void readIntentExtras() {
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt yields 0 when the key is absent.
            type = extras.getInt("EmergencyDetailInfo");
        }
    }

    private void initSearchViews() {
        View v = findViewById(R.id.PagerHolderMainRlOption);
        v.setVisibility(View.VISIBLE);

        v = findViewById(R.id.PagerHolderMainRlTitle);
        v.setVisibility(View.GONE);

        lblSearch = (TextView) findViewById(R.id.PagerHolderMainLblSearch);
        lblSearch.setText(TextFormatter.format(getResources().getString(
                R.string.mdLblSearchIcon)));
        lblSearch.setTextColor(getResources().getColor(android.R.color.white));
        lblSearch.setTypeface(typeface);
        lblSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSearchView();
            }
        });
        lblSearch.setBackground(background);

        // initState runs while currentPage is still 0, so the icon shows for types 0, 1 and
        // anything above 2, and type 2 hides it. Example: type 3 gives type > 2 with page 0, so
        // the icon is visible.
        if (type < 2 || (type > 2 && currentPage < 1)) {
            lblSearch.setVisibility(View.VISIBLE);
        } else {
            lblSearch.setVisibility(View.GONE);
        }

        searchView = findViewById(R.id.PagerHolderMainFloatingSearchView);
        View view = searchView.findViewById(R.id.DirSearchBarRlMain);
        view.setBackgroundColor(colors.getColors()[0]);

        txtSearch = (EditText) searchView
                .findViewById(R.id.DirSearchBarTxtSearch);
        // A null typeface leaves the input field on the default system font.
        txtSearch.setTypeface(null);

        txtSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Any editor action, including the IME search key, runs the search.
        txtSearch
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        performSearch();
                        return true;
                    }
                });

        // This local lblSearch shadows the field and is reused for the bar's back, delete and
        // search labels.
        TextView lblSearch = (TextView) searchView
                .findViewById(R.id.DirSearchBarLblBack);
        lblSearch.setTypeface(typeface);

        lblSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeSearch();
            }
        });

        lblSearch = (TextView) searchView
                .findViewById(R.id.DirSearchBarLblDelete);
        lblSearch.setTypeface(typeface);

        lblSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtSearch.setText("");
            }
        });

        lblSearch = (TextView) searchView
                .findViewById(R.id.DirSearchBarLblSearch);
        lblSearch.setTypeface(typeface);
        lblSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performSearch();
            }
        });
    }

    private void initPager() {
        pagerView = (ViewPager) findViewById(R.id.PagerHolderMainPagerView);
        PagerTabStrip tabBarView = (PagerTabStrip) findViewById(R.id.PagerHolderMainPageTapStrip);

        tabBarView.setTabIndicatorColor(Color.WHITE);
        tabBarView.setTextColor(Color.WHITE);
        tabBarView.setGravity(Gravity.CENTER_VERTICAL);

        tabBarView.setBackgroundColor(colors.getColors()[1]);

        pagerView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Hides an open search bar and recomputes icon visibility; for types above 2 the icon
            // shows on pages 0 and 3. Example: type 3 on page 2 hides it, while type 1 on any page
            // shows it.
            public void onPageSelected(int arg0) {
                currentPage = arg0;

                if (searchView != null
                        && searchView.getVisibility() == View.VISIBLE)
                    searchView.setVisibility(View.GONE);

                if (type < 2
                        || (type > 2 && (currentPage == 0 || currentPage == 3))) {
                    lblSearch.setVisibility(View.VISIBLE);
                } else {
                    lblSearch.setVisibility(View.GONE);
                }

                logItemView(currentPage);

                if (mAdView == null) {
                    return;
                }

                // Banner visibility is re-synced only while no load error has been recorded.
                if (adErrorCode == -1)
                    if (adIsDisable) {
                        mAdView.setVisibility(View.GONE);
                    } else {
                        if (mAdView.getVisibility() != View.VISIBLE) {
                            mAdView.setVisibility(View.VISIBLE);
                        }
                    }
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    private void initTutorial() {
        mainView = findViewById(R.id.PagerHolderMainFreeCallSponsorView);
        // Returning true consumes every touch, so the pager underneath can't be used while the
        // overlay is visible.
        mainView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        View view = mainView.findViewById(R.id.FreeCallSponsorRlMain);
        view.setVisibility(View.GONE);

        View tutorialView = mainView.findViewById(R.id.FreeCallSponsorTutorialView);
        tutorialView.setVisibility(View.VISIBLE);

        TextView lblSearch = (TextView) tutorialView
                .findViewById(R.id.TutorialLayerLblSearch);
        lblSearch.setText(TextFormatter.format(getResources().getString(
                R.string.mdLblSearchIcon)));
        lblSearch.setTextColor(getResources().getColor(R.color.SplashDotInactive));
        lblSearch.setTypeface(typeface);
        lblSearch.setBackground(background);

        TextView lbl = (TextView) tutorialView
                .findViewById(R.id.TutorialLayerLbl45PointedFinger);
        lbl.setText(TextFormatter.format(getResources().getString(
                R.string.lblTuto45Pointed)));
        lbl.setTypeface(typeface);

        lbl = (TextView) tutorialView.findViewById(R.id.TutorialLayerLblText);
        lbl.setText(TextFormatter
                .format(getResources().getStringArray(
                                R.array.TutoEmergencySearchText)[language]));
        lbl.setTypeface(typeface);

        lblSearch = (TextView) tutorialView
                .findViewById(R.id.TutorialLayerLblNextIcon);
        lblSearch.setText(TextFormatter.format(getResources().getString(
                R.string.lblTutoNext)));
        lblSearch.setTextColor(getResources().getColor(R.color.SplashDotInactive));
        lblSearch.setTypeface(typeface);
        lblSearch.setBackground(background);
        // The tag drives the two-step flow in onTutorialClick.
        lblSearch.setTag(TUT_NEXT);

        lblSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onTutorialClick(v);
            }
        });
    }

    /**
     * Logs a view_item event at most once per page index. item_name comes from pageNames[type],
     * and item_variant comes from the page index within the category group; an unmatched index
     * leaves the variant empty. Example: type 4 on page 3 logs label 4 with "Maintenance".
     */
    private void logItemView(int pagerIndex) {
        if (dgaTracker == null)
            return;

        // Indexes at or above pageCount would overrun viewedPages, so they are ignored.
        if (pagerIndex >= pageCount) {
            return;
        }

        if (viewedPages[pagerIndex]) {
            return;
        }

        viewedPages[pagerIndex] = true;

        String itemName = pageNames[type];
        String itemName2 = "";

        if (type < ANALYTICS_CAT) {
            switch (pagerIndex) {
                case 0:
                    itemName2 = "Yangon";
                    break;
                case 1:
                    itemName2 = "Mandalay";
                    break;
                case 2:
                    itemName2 = "Naypyitaw";
                    break;
            }
        } else {
            switch (pagerIndex) {
                case 0:
                    itemName2 = "Police Station";
                    break;
                case 1:
                    itemName2 = "Emergency";
                    break;
                case 2:
                    itemName2 = "Car Workshop";
                    break;
                case 3:
                    itemName2 = "Maintenance";
                    break;
            }
        }

        Bundle parm = new Bundle();
        parm.putString("item_category", ANALYTICS_CATEGORY);
        parm.putString("item_name", itemName);
        parm.putString("item_variant", itemName2);

        dgaTracker.logEvent("view_item", parm);
    }

    /**
     * Opening the bar only clears the text; the search state changes only in performSearch.
     */
    private void showSearchView() {
        lblSearch.setVisibility(View.INVISIBLE);
        searchView.setVisibility(View.VISIBLE);

        txtSearch.setText("");
    }

    /**
     * Fragments are refreshed only if a filter was applied, so they drop it via resetFilter.
     */
    private void closeSearch() {
        lblSearch.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.GONE);

        if (currentSearchState == SEARCH_ACTIVE) {
            currentSearchState = SEARCH_NONE;
            refreshPages();
        }
    }

    /**
     * notifyDataSetChanged makes getItemPosition visit each fragment, which applies or resets the
     * filter on the current page.
     */
    private void refreshPages() {
        pagerAdapter.notifyDataSetChanged();

        pagerView.invalidate();
    }

    /**
     * Hides the keyboard and then ignores empty input, leaving the search state unchanged.
     * Non-empty input sets SEARCH_ACTIVE, and getItemPosition re-reads the text during the
     * refresh.
     */
    private void performSearch() {
        inputMgr.hideSoftInputFromWindow(txtSearch.getApplicationWindowToken(),
                0);

        int lng = getResources().getInteger(R.integer.kbLngZawgyi);
        String word = sm3MDNew.core.getInputText(txtSearch, true, lng);

        if (word.length() < 1)
            return;

        currentSearchState = SEARCH_ACTIVE;
        refreshPages();
    }

    private void showWaitDialog() {
        // The first call only creates the dialog through the core view builder; later calls
        // re-show it if it is hidden.
        if (waitDialog == null)
            waitDialog = sm3MDNew.core.viewBuilder.createWaitDialog(this,
                    getResources().getStringArray(R.array.PleaseWaitLabels)[language]);
        else {
            if (!waitDialog.isShowing())
                waitDialog.show();
        }
    }

    private void hideWaitDialog() {
        if (waitDialog == null)
            return;

        if (waitDialog.isShowing())
            waitDialog.dismiss();
    }

    private void updateAdFlag() {
        long currentTime = System.currentTimeMillis();
        // The sponsor key is type + 6 as a string (type 2 gives "8"), checked against the current
        // time.
        String key = "" + (type + 6);

        adIsDisable = sm3MDNew.core.database.isSponsored(key, currentTime, sm3MDNew.playDir);
    }

    /**
     * TUT_NEXT shows the call-tutorial layer and retags the label. TUT_SKIP hides the overlay and
     * stores 22 in setting 6, so initState skips the tutorial next time.
     */
    private void onTutorialClick(View v) {
        int moduleID = (Integer) v.getTag();
        if (moduleID == TUT_NEXT) {
            showTutorialLayer();
            v.setTag(TUT_SKIP);
        } else {
            mainView.setVisibility(View.GONE);

            sm3MDNew.core.setIntSetting(6, 22);
        }
    }

    private void showTutorialLayer() {
        int screenHt = sm3MDNew.core.getScreenSize(this)[1];

        int extraHt = (int) getResources().getDimension(R.dimen.map_custom_icon_size);
        // Places the label near the screen bottom. Example: height 1920, padding10 30, icon size
        // 96 and topOffset 0 give 1920 - 60 - 96 = 1764.
        int topMgn = topOffset + screenHt - padding10 * 2 - extraHt;

        View lp = mainView.findViewById(R.id.FreeCallSponsorTutorialView);
        TextView view = (TextView) lp.findViewById(R.id.TutorialLayerLblSearch);

        view.setBackground(sm3MDNew.core.createBackground(this,
                1, colors.getColors()[0],
                0, 0, 0, null));
        // The search label is reused to show the category's emergency number in the call text
        // style.
        view.setText(TextFormatter.format(emergencyPhoneNumbers[type]));
        view.setTextAppearance(this, R.style.MyTextStyleEmergencyDirectCall);
        view.setTypeface(typeface, Typeface.BOLD);

        RelativeLayout.LayoutParams lp_lbl = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp_lbl.topMargin = topMgn;
        view.setLayoutParams(lp_lbl);

        lp = mainView.findViewById(
                R.id.FreeCallSponsorTutorialView);
        view = (TextView) lp.findViewById(R.id.TutorialLayerLblText);
        view.setText(TextFormatter
                .format(getResources().getStringArray(
                                R.array.TutoEmergencyCallText)[language]));
    }
}
