/*
 * Shows a scrollable list that joins rows passed in by the launching intent with rows fetched from
 * the shared core's data query, lets the user filter it by text, and opens a category screen when
 * a row is tapped. onCreate reads the intent rows into items, sets the layout, and initialize
 * wires the views and starts a LoadTask that builds allItems. LoadTask does its lookups off the UI
 * thread and hands back a Message whose what field picks the UI-thread follow-up in onPostExecute.
 * The activity, its adapter and LoadTask all read and replace the same items, allItems and
 * selectedItem fields, and they all use the static sm3MDNew.core.
 */
package com.sm3.sm3MDNew;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.evsato.AppController;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.Category.CityCoverSplashScreen;
import com.sm3.MDNew.Category.MainCategoryNearest;
import com.sm3.MDNew.ygn.Prefs;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;

import java.util.Vector;

import theme.ThemeColors;

import text.TextFormatter;

/**
 * The activity is its own list click listener, so a tap only records the position and leaves the
 * category lookup to LoadTask.
 */
public class MainMenu extends Activity implements AdapterView.OnItemClickListener {

    /**
     * onKeyDown reads this mode, so Back leaves search mode before it closes the activity.
     */
    private int viewMode;
    private final int MODE_LIST = 1;
    private final int MODE_DETAIL = 2;
    private final int MODE_SEARCH = 3;
    private ListAdapter2 adapter;
    private int languageIndex;
    /**
     * items is the array the adapter draws, which is either allItems or a search result. allItems
     * is the full joined list. Rows are read by index: 0 and 1 for labels, 6 and 7 for search, 8
     * for the icon id, and the last element for the category lookup key.
     */
    private String[][] items, allItems;
    private TextView searchLabel;
    private RelativeLayout titleHolder;
    private View searchBarView;
    private EditText searchEditText;
    private int selectedItem = -1;// keeps the selected item of list;
    private boolean tutorialDone = false; // when user closes the tutorial this
    // variable used to keep the state that
    // tutorial may not appear again.
    private InputMethodManager inputMethodManager;
    /**
     * Built lazily and reused, so repeated loads share one dialog instance.
     */
    private Dialog waitDialog;
    private Typeface typeface;
    private ListView listView;
    /**
     * Set only when onPause learns from the core that the app is being left. onResume clears it
     * after the session-time check.
     */
    private boolean resumedFromBackground = false;
    private FirebaseAnalytics analytics;

    /**
     * Only swaps the visible header for the search bar and empties the field. items is left alone,
     * so the previous rows stay listed until a search finishes.
     */
    private void showSearchBar() {
        viewMode = MODE_SEARCH;
        searchLabel.setVisibility(View.GONE);
        titleHolder.setVisibility(View.GONE);
        searchBarView.setVisibility(View.VISIBLE);
        searchEditText.setText("");

    }

    /**
     * Each non-null row whose fields 6 or 7, lower-cased, contain the query as passed in is kept.
     * For example, query "bank" keeps a row whose field 6 is "City Bank", because "city bank"
     * contains "bank". No match returns null, not an empty array, and onPostExecute relies on that
     * null to show its toast.
     */
    private String[][] filterItems(String query) {
        int resultCount = 0;
        if (allItems != null)
            resultCount = allItems.length;

        Vector<String[]> searchResult = new Vector<String[]>();

        for (String[] item : allItems) {
            if (item == null)
                continue;
            if (item[6].toLowerCase().contains(query)
                    || item[7].toLowerCase().contains(query))
                searchResult.add(item);
        }

        resultCount = searchResult.size();

        if (resultCount < 1) {
            return null;
        }

        // copyInto fills the array in insertion order, so results keep the order they had in
        // allItems.
        String[][] found = new String[resultCount][];
        searchResult.copyInto(found);
        return found;
    }

    /**
     * This function is used to show the Please Wait screen while an activity
     * performs A time-consuming task in a background thread.
     */
    private void showWaitDialog() {
        // The first call builds the dialog with the label picked by languageIndex. Later calls
        // reuse that instance and show it again only when it is hidden.
        if (waitDialog == null)
            waitDialog = sm3MDNew.core.viewBuilder.createWaitDialog(this,
                    getResources().getStringArray(R.array.PleaseWaitLabels)[languageIndex]);
        else if (!waitDialog.isShowing())
            waitDialog.show();
    }

    /**
     * Should be called before moving to the next screen.
     */
    private void hideWaitDialog() {
        // Checking isShowing lets every onPostExecute call this without regard to the dialog's
        // state.
        if (waitDialog != null && waitDialog.isShowing())
            waitDialog.dismiss();
    }

    /**
     * Undoes a search filter by pointing items back at allItems and rebuilding the adapter.
     */
    private void showMainList() {
        viewMode = MODE_LIST;
        searchLabel.setVisibility(View.VISIBLE);
        titleHolder.setVisibility(View.VISIBLE);
        searchBarView.setVisibility(View.GONE);
        items = allItems;
        refreshAdapter();
    }

    /**
     * Creates the shared core if it does not exist yet, because the language index, typeface and
     * settings below all come from it. It has to run after setContentView, since it looks up
     * views.
     */
    private void initialize() {
        if (sm3MDNew.core == null) {
            sm3MDNew.core = new AppController(this);
            sm3MDNew.core.initialize();
        }
        languageIndex = sm3MDNew.core.getLanguageIndex(this);

        ThemeColors themeColors = new ThemeColors();

        typeface = sm3MDNew.core.typeface;
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        viewMode = MODE_LIST;

        // ThemeColors supplies only the window background here.
        getWindow().getDecorView().setBackgroundColor(themeColors.getBackgroundColor());

        setupTitleBar();
        listView = (ListView) findViewById(R.id.MainmenuLstV);
        listView.setOnItemClickListener(this);

        LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(
                this, R.anim.layout_bottom_to_top_slide);
        listView.setLayoutAnimation(animationController);

        // show the tutorial layer unless it was already dismissed
        if (sm3MDNew.core.getIntSetting(10)
                != 22) {
            setupTutorial();
            findViewById(R.id.MainmenuTutorialView).setVisibility(View.VISIBLE);
        } else {
            tutorialDone = true;
            findViewById(R.id.MainmenuTutorialView).setVisibility(View.GONE);

        }
        // The load starts last, after listView exists, because onPostExecute for TASK_LOAD_LIST
        // calls refreshAdapter on it.
        showWaitDialog();
        LoadTask loadTask = new LoadTask();
        loadTask.execute(LoadTask.TASK_LOAD_LIST);

    }

    /**
     * Rebuilds items from a count plus one string array per index, under keys formed from the
     * Arritem string followed by the index. For example, a count of 3 reads the suffixes 0, 1 and
     * 2. With no extras or a zero count, items stays unset. onCreate calls this before initialize
     * because TASK_LOAD_LIST clones items.
     */
    private void readIntentExtras() {
        Intent prevIntent = getIntent();
        Bundle b = prevIntent.getExtras();
        if (b == null)
            return;

        int arrItemsCount = b.getInt(getResources().getString(
                R.string.IntentExtra_ArrCount));
        if (arrItemsCount > 0) {

            items = new String[arrItemsCount][];
            for (int i = 0; i < arrItemsCount; i++)
                items[i] = b.getStringArray(getResources().getString(
                        R.string.IntentExtra_Arritem)
                        + i);

        }
    }

    /**
     * Tapping the title area closes the activity and the search label opens the search bar. In the
     * bar, back restores the full list, delete empties the field, and search runs performSearch.
     */
    private void setupTitleBar() {
        titleHolder = (RelativeLayout) findViewById(R.id.MainmenuRlTitleTextHolder);

        TextView backArrowLabel = (TextView) findViewById(R.id.MainmenuLblBackArrow);
        backArrowLabel.setTypeface(typeface);

        findViewById(R.id.MainmenuLlSeparator).setBackgroundColor(
                getResources().getColor(R.color.MainCategoryListLight));

        // Only element 0 of DirectoryLabel is used, whatever the language index.
        String[] wholeTitle = getResources().getStringArray(R.array.DirectoryLabel);
        TextView titleLabel = (TextView) findViewById(R.id.MainmenuLblTitle);
        titleLabel.setText(TextFormatter.format(wholeTitle[0]));
        titleLabel.setTextAppearance(this, R.style.MyTextStyleBlack);
        titleLabel.setTypeface(typeface);

        findViewById(R.id.MainmenuRlTitleTextHolder).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        finish();

                    }
                });

        searchLabel = (TextView) findViewById(R.id.MainmenuLblSearch);
        searchLabel.setTypeface(typeface);
        searchLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSearchBar();

            }
        });

        searchBarView = findViewById(R.id.MainmenuSearchBarView);
        searchEditText = (EditText) searchBarView.findViewById(R.id.DirSearchBarTxtSearch);
        // The field uses the default typeface, not the app typeface the labels get.
        searchEditText.setTypeface(null);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The listener ignores actionId and returns true, so every editor action, Enter included,
        // runs a search and is consumed.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                performSearch();
                return true;
            }

        });

        TextView backBtnLabel = (TextView) searchBarView.findViewById(R.id.DirSearchBarLblBack);
        backBtnLabel.setTypeface(typeface);
        backBtnLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMainList();

            }
        });
        TextView deleteBtnLabel = (TextView) searchBarView.findViewById(R.id.DirSearchBarLblDelete);
        deleteBtnLabel.setTypeface(typeface);
        deleteBtnLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchEditText.setText("");

            }
        });
        TextView okBtnLabel = (TextView) searchBarView.findViewById(R.id.DirSearchBarLblSearch);
        okBtnLabel.setTypeface(typeface);
        okBtnLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                performSearch();
            }
        });

    }

    /**
     * While tutorialDone is false, the overlay's touch listener returns true and so swallows
     * touches meant for the list underneath. Once the next button sets the flag and stores the
     * setting, touches pass through again.
     */
    private void setupTutorial() {
        View tutorialView = findViewById(R.id.MainmenuTutorialView);

        tutorialView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !tutorialDone;
            }
        });
        TextView lblSearch = (TextView) tutorialView.findViewById(R.id.TutorialLayerLblSearch);
        lblSearch.setText(TextFormatter.format(getResources().getString(R.string.mdLblSearchIcon)));
        lblSearch.setTypeface(typeface);

        TextView lbl45Point = (TextView) tutorialView
                .findViewById(R.id.TutorialLayerLbl45PointedFinger);
        lbl45Point.setText(TextFormatter.format(getResources().getString(R.string.lblTuto45Pointed)));
        lbl45Point.setTypeface(typeface);

        TextView lblTutoText = (TextView) tutorialView.findViewById(R.id.TutorialLayerLblText);
        lblTutoText.setText(TextFormatter.format(getResources()
                .getStringArray(R.array.TutoDIRSearchText)[languageIndex]));
        lblTutoText.setTypeface(typeface);

        TextView lblNextIcon = (TextView) tutorialView.findViewById(R.id.TutorialLayerLblNextIcon);
        lblNextIcon.setText(TextFormatter.format(getResources().getString(R.string.lblTutoNext)));
        lblNextIcon.setTypeface(typeface);
        lblNextIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tutorialDone = true;

                sm3MDNew.core.setIntSetting(10, 22);

                findViewById(R.id.MainmenuTutorialView).setVisibility(View.GONE);
            }
        });

    }

    /**
     * listIndex indexes the current items, so after a search it points into the filtered array,
     * not allItems. A positive category id opens CityCoverSplashScreen with an icon resource
     * extra, and zero or less opens MainCategoryNearest. Both receive the row as
     * BusinessIntentExtraInfo.
     */
    private void openCategory(int categoryID, int listIndex) {

        BusinessIntentExtraInfo businessInfo = new BusinessIntentExtraInfo();
        businessInfo.setHeaders(items[listIndex]);

        Intent startBusinessList;

        if (categoryID > 0) {

            startBusinessList = new Intent(this, CityCoverSplashScreen.class);
            startBusinessList.putExtra(getResources().getString(R.string.IntentExtra_Arritem),
                    sm3MDNew.core.getIconResource(6, categoryID));
        } else {

            startBusinessList = new Intent(this, MainCategoryNearest.class);
        }
        startBusinessList.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo),
                businessInfo);
        startActivity(startBusinessList);
    }

    /**
     * Hides the keyboard and reads the text with the Unicode keyboard setting only to reject blank
     * input, so whitespace-only text starts no task. The background search reads the field a
     * second time with the kbLngZawgyi setting, and that read supplies the actual query.
     */
    private void performSearch() {
        inputMethodManager.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
        String searchText = sm3MDNew.core.getInputText(searchEditText, true, getResources().getInteger(R.integer.kbLngUnicode));
        if (searchText.trim().length() < 1)
            return;
        showWaitDialog();
        LoadTask loadTask = new LoadTask();
        loadTask.execute(LoadTask.TASK_SEARCH);

    }

    /**
     * A new adapter is made on each refresh, so any highlighted row resets to none.
     */
    private void refreshAdapter() {
        adapter = new ListAdapter2();
        listView.setAdapter(adapter);

    }

    /**
     * requestWindowFeature has to come before setContentView, because Android rejects feature
     * requests once content is added. readIntentExtras uses only the intent and resources, so it
     * can run first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_menu);

        analytics = ((sm3DIRApplication) getApplication()).getFirebaseAnalytics();
        initialize();

    }

    /**
     * index is a position in the current items, which onItemClick stores before the background
     * task reads it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        if (adapter != null)
            adapter.setSelectedIndex(index);
        selectedItem = index;
        showWaitDialog();
        LoadTask loadTask = new LoadTask();
        loadTask.execute(LoadTask.TASK_LOAD_DETAIL);

    }

    /**
     * Back from search returns to the full list, and from the list it finishes the activity. Both
     * paths return true so the framework does nothing more.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (viewMode == MODE_SEARCH)
                showMainList();
            else
                finish();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The pause is recorded only when the core reports the app is being left, not on moves between
     * its own screens.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (sm3MDNew.core.isLeavingApp(this)) {
            sm3MDNew.core.markPaused(this);
            resumedFromBackground = true;
        }
    }

    /**
     * Reads the same keys onSaveInstanceState writes: ArrCount with Arritem plus an index for
     * items, and ItemType with ListItem plus an index for allItems. If the core is missing, it is
     * created here without its initialize call.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            int arrItemsCount = savedInstanceState.getInt(getResources().getString(
                    R.string.IntentExtra_ArrCount));
            if (arrItemsCount > 0) {
                items = new String[arrItemsCount][];
                for (int i = 0; i < arrItemsCount; i++) {
                    items[i] = savedInstanceState.getStringArray(getResources().getString(
                            R.string.IntentExtra_Arritem)
                            + i);

                }
            }

            int listItemCount = savedInstanceState.getInt(getResources().getString(
                    R.string.IntentExtra_ItemType));
            if (listItemCount > 0) {
                allItems = new String[listItemCount][];
                int j = 0;
                for (int i = 0; i < listItemCount; i++, j++)
                    allItems[j] = savedInstanceState.getStringArray(getResources().getString(
                            R.string.IntentExtra_ListItem)
                            + i);

            }
            if (sm3MDNew.core == null)
                sm3MDNew.core = new AppController(this);

        }
    }

    /**
     * After a background pause, the time since the stored pause decides whether the session
     * restarts. For example, 4 hours is 14,400,000 ms, which is at least 10,800,000, so the
     * session restarts. A stored time of 0 or less skips the check.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (resumedFromBackground) {
            resumedFromBackground = false;
            long lastPauseTime = sm3MDNew.core.getSessionTime(this);
            if (lastPauseTime > 0) {
                // restart the session after three hours in the background
                if ((System.currentTimeMillis() - lastPauseTime) >= 10800000L) {
                    sm3MDNew.core.restartSession(this);
                }
            }
        }
        if (analytics != null)
            analytics.setCurrentScreen(this,
                    getResources().getString(R.string.MainMenuScreenName), null);

        if (sm3MDNew.core == null) {
            sm3MDNew.core = new AppController(this);
            sm3MDNew.core.initialize();
        }

        // Clears the tapped-row highlight so the list does not stay marked after returning from a
        // category.
        if (adapter != null)
            adapter.clearSelection();
    }

    /**
     * For example, items holding 2 rows writes ArrCount=2 plus Arritem0 and Arritem1. These are
     * the same keys readIntentExtras and onRestoreInstanceState read.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (items != null) {
            int count = items.length;

            outState.putInt(getResources().getString(R.string.IntentExtra_ArrCount), count);

            int i = 0;
            for (String[] item : items) {
                outState.putStringArray(getResources().getString(R.string.IntentExtra_Arritem) + i,
                        item);
                i++;

            }
        }

        if (allItems != null) {
            int count = allItems.length;
            outState.putInt(getResources().getString(R.string.IntentExtra_ItemType), count);
            int i = 0;
            for (String[] item : allItems) {
                outState.putStringArray(
                        getResources().getString(R.string.IntentExtra_ListItem) + i, item);
                i++;

            }
        }
    }

    /**
     * Draws rows straight from the outer items field. getItem returns null and getItemId returns
     * 0, so callers work by position only.
     */
    private class ListAdapter2 extends BaseAdapter {

        /**
         * Two stripe colors: even positions use index 1 and odd positions use index 0.
         */
        private int[] arrColors = getResources().getIntArray(R.array.MainCategoryList);
        private int selectedIndex = -1;
        private int selectedColor = getResources().getColor(R.color.listOnClickColor);

        /**
         * Inflates and sets up the fixed parts (visibility, styles, square icon size, padding)
         * only for a new row. Recycled rows skip that block and get only their text, icon and
         * background reset.
         */
        private View buildRow(int pos, View v, ViewGroup parent) {

            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.row2img1fb, parent, false);

                v.findViewById(R.id.r2Img1FBNormalView).setVisibility(View.VISIBLE);
                v.findViewById(R.id.r2Img1FBRlCalendar).setVisibility(View.GONE);

                v.findViewById(R.id.r2Img1fbRlImg).setVisibility(View.VISIBLE);
                View emergencyView = v.findViewById(R.id.r2Img1fbRlEmergency);
                emergencyView.setVisibility(View.GONE);
                v.findViewById(R.id.r2Img1fb_imgB).setVisibility(View.GONE);

                TextView lbl1 = (TextView) v.findViewById(R.id.r2Img1fb_Lbl1);
                lbl1.setTextAppearance(MainMenu.this, R.style.MyTextStyleBlack);
                lbl1.setTypeface(typeface);

                TextView lbl2 = (TextView) v.findViewById(R.id.r2Img1fb_Lbl2);
                lbl2.setTextAppearance(MainMenu.this, R.style.MyTextStyleBlack);
                lbl2.setTypeface(typeface);

                ImageView imgF = (ImageView) v.findViewById(R.id.r2Img1fb_imgF);
                imgF.setAdjustViewBounds(true);
                int width = Prefs.getIconSize(getApplicationContext());
                imgF.getLayoutParams().width = width;
                imgF.getLayoutParams().height = width;

                int padding = (int) getResources().getDimension(R.dimen.Padding10);
                v.setPadding(padding, padding, padding, padding);

            }

            TextView lbl2 = (TextView) v.findViewById(R.id.r2Img1fb_Lbl2);
            // Language 0 puts field 0 on the first line and field 1 on the second, unless
            // sm3MDNew.flag hides the second line. Other languages put the core's localized name
            // first and field 0 second. Visibility is set on every call because recycled rows
            // carry the previous state.
            if (languageIndex == 0) {
                TextView lbl1 = (TextView) v.findViewById(R.id.r2Img1fb_Lbl1);

                lbl1.setText(TextFormatter.format(items[pos][0]));
                if (sm3MDNew.flag)
                    lbl2.setVisibility(View.GONE);
                else {
                    lbl2.setVisibility(View.VISIBLE);
                    lbl2.setText(TextFormatter.format(
                            items[pos][1]));

                }
            } else {

                lbl2.setVisibility(View.VISIBLE);
                TextView lbl1 = (TextView) v.findViewById(R.id.r2Img1fb_Lbl1);
                lbl1.setText(TextFormatter.format(sm3MDNew.core.getLocalizedName(
                        items[pos], languageIndex)));
                lbl2.setText(TextFormatter.format(items[pos][0]));

            }
            // Field 8 must hold a decimal integer for parseInt. When the core returns 0 for that
            // id, the icon for id 0 is used instead.
            int imageId = sm3MDNew.core.getIconResource(2,
                    Integer.parseInt(items[pos][8]));

            if (imageId == 0)
                imageId = sm3MDNew.core.getIconResource(2, 0);

            ((ImageView) v.findViewById(R.id.r2Img1fb_imgF)).setImageResource(imageId);

            // The highlight overrides the stripe. For example, position 3 when not selected is odd
            // and gets arrColors[0].
            if (pos == selectedIndex) {

                v.setBackgroundColor(selectedColor);
            } else if (pos % 2 == 0)
                v.setBackgroundColor(arrColors[1]);
            else
                v.setBackgroundColor(arrColors[0]);

            return v;
        }

        /**
         * notifyDataSetChanged redraws the visible rows so the new highlight appears at once.
         */
        private void setSelectedIndex(int index) {

            selectedIndex = index;
            notifyDataSetChanged();

        }

        private void clearSelection() {
            selectedIndex = -1;
            notifyDataSetChanged();

        }

        @Override
        public int getCount() {
            if (items != null)
                return items.length;

            return 0;
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return buildRow(position, convertView, parent);
        }
    }

    /**
     * The first parameter picks the job. The returned Message carries the job in what, a search
     * result in obj, and for details the list index in arg1 and the category id in arg2.
     */
    private class LoadTask extends AsyncTask<Integer, Integer, Message> {
        public static final int TASK_LOAD_DETAIL = 2;
        public static final int TASK_SEARCH = 3;
        public static final int TASK_LOAD_LIST = 1;

        @Override
        protected Message doInBackground(Integer... params) {

            int task = params[0];
            Message msg = new Message();

            switch (task) {
                // Requires items from the intent. For example, 3 intent rows and 5 other-city rows
                // give an allItems of 8, with the cities at positions 3 through 7. clone copies
                // only the outer array, so the rows are shared.
                case TASK_LOAD_LIST:
                    String[][] mainMenuItems = items.clone();

                    int mainMenuItemsCount = mainMenuItems.length;

                    String[][] businessCategoryItems = sm3MDNew.core.dataQuery.getOtherCities(languageIndex);

                    int businessCategoryItemsCount = businessCategoryItems.length;

                    allItems = new String[mainMenuItemsCount + businessCategoryItemsCount][];

                    System.arraycopy(mainMenuItems, 0, allItems, 0, mainMenuItemsCount);
                    System.arraycopy(businessCategoryItems, 0, allItems, mainMenuItemsCount,
                            businessCategoryItemsCount);

                    items = allItems;
                    break;
                // Only the result is stored here, and items is replaced later in onPostExecute.
                case TASK_SEARCH:
                    msg.obj = filterItems(sm3MDNew.core.getInputText(searchEditText, true,
                            getResources().getInteger(R.integer.kbLngZawgyi)));
                    break;
                // The last element of the chosen row is parsed as an int and passed to the data
                // query, which returns the category id that openCategory branches on.
                case TASK_LOAD_DETAIL:
                    msg.arg1 = selectedItem;
                    msg.what = TASK_LOAD_DETAIL;
                    msg.arg2 = sm3MDNew.core.dataQuery.getCategoryId(
                            Integer.parseInt(items[selectedItem][items[selectedItem].length - 1]));

                    break;

                default:
                    break;
            }

            // Set for every job, so onPostExecute can always dispatch on it.
            msg.what = task;
            return msg;

        }

        @Override
        protected void onPostExecute(Message msg) {
            super.onPostExecute(msg);

            // The dialog closes before any outcome is handled, even an empty search.
            hideWaitDialog();
            switch (msg.what) {
                case TASK_LOAD_LIST:
                    refreshAdapter();
                    break;
                case TASK_LOAD_DETAIL:
                    openCategory(msg.arg2, msg.arg1);
                    break;
                case TASK_SEARCH:
                    items = (String[][]) msg.obj; // the list shown changes here, on the UI thread
                    // When nothing matched, items is null and the list is detached, so the screen
                    // stays empty until Back calls showMainList, which restores allItems.
                    if (items == null) {

                        listView.setAdapter(null);

                        Toast.makeText(
                                MainMenu.this,
                                getResources().getStringArray(
                                        R.array.search_result_no_data_found)[languageIndex],
                                Toast.LENGTH_SHORT).show();

                    } else

                        refreshAdapter();

                    break;

                default:
                    break;
            }

        }

    }

}
