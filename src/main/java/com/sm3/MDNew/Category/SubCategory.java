/*
 * Shows a scrolling list of subcategory rows for the business and category passed in the launching
 * Intent, with an optional sponsor banner as list header and a reusable "more" row as footer. The
 * data queries run in the background LoadTask, which writes the shared fields items,
 * previousItems, selectedIndices, selectedRow, bannerResId and canShowMore; its onPostExecute then
 * rebuilds or rebinds the list, or opens the next screen. The "more" row and the back key swap
 * items with previousItems, and viewState records which of the two lists is showing. Row taps load
 * sponsor groups into businessInfo before launching a business screen, and the search bar hands
 * its text to CitySearch. readIntent must run before initialize, because the first load reads the
 * id arrays it fills.
 */
package com.sm3.MDNew.Category;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import app.evsato.AppController;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.MyParallaxListView;
import com.sm3.sm3MobileDirectory.search.CitySearch;

import theme.ThemeColors;

import text.TextFormatter;

/**
 * Acts as its own row click listener, so taps arrive in onItemClick with header positions still
 * counted.
 */
public class SubCategory extends Activity implements OnItemClickListener {

  private Typeface typeface;
  private ThemeColors theme;
  /**
   * Each row is a string array: index 0 is the name, index 1 a second label, index 8 an integer
   * id, and the last element the id passed to the sponsor queries.
   */
  private String[][] items;
  /**
   * Holds the list that is not on screen, so "more" and back can swap the two lists without
   * querying again.
   */
  private String[][] previousItems;
  private View moreRowView;
  private View bannerView;
  private View searchBarView;

  private MyParallaxListView listView;

  /**
   * Parcelable passed to every screen launched from here; LoadTask fills its icons, notes, nearby
   * and featured items before it is sent.
   */
  private BusinessIntentExtraInfo businessInfo;
  /**
   * Taken from businessInfo headers and footers; the last element of each is parsed as the
   * category id and the business id.
   */
  private String[] parentIds;
  private String[] businessIds;
  /**
   * Sponsor pair for the category: index 0 selects the sponsor row and index 1 the notes row. It
   * is null when there are no parent ids or no sponsor.
   */
  private int[] selectedIndices;
  /**
   * Sponsor row: index 8 picks the icon resources and index 11 holds a branch id.
   */
  private String[] selectedRow;

  private int language;
  private int selectedPosition;
  private TextView searchLabel;
  private InputMethodManager inputManager;
  private EditText searchEdit;
  private int bannerResId;
  private int listItem;
  private boolean isItemType;

  private FirebaseAnalytics analytics;

  private Dialog waitDialog;
  /*ViewState*/
  private final int modeLoad = 1;
  private final int modeOpen = 2;
  private final int modeMore = 3;
  private String screenTag = "CatSub";
  /**
   * Changes to modeMore only when the footer is tapped, and back to modeLoad on the back key or on
   * restore.
   */
  private int viewState = modeLoad;

  private boolean canShowMore = false;
  private boolean showDetail;
  /**
   * Set only when onPause finds the app is being left, and cleared in the next onResume.
   */
  private boolean wasPaused = false;

  private void hideSearchBar()
  {
    searchBarView.setVisibility(View.GONE);
    searchLabel.setVisibility(View.VISIBLE);
  }

  /**
   * Returns true when any row of items shares its column-8 integer with any row of previousItems.
   * It returns false when either array is null or empty. For example, ids {5,7} against {7,9} give
   * true. A column 8 that is not a number throws NumberFormatException.
   */
  private boolean hasCommonItem(String[][] previousItems, String[][] items)
  {
    if (previousItems != null && items != null) {
      int count = items.length;
      boolean find = false;
      for (int i = 0; i < count; i++) {
        for (int j = 0; j < previousItems.length; j++) {
          if (Integer.parseInt(previousItems[j][8]) == Integer
              .parseInt(items[i][8])) {
            find = true;
            // Leaves only the inner loop; the outer loop keeps going, but find never goes back to
            // false.
            break;
          }
        }
      }
      return (find);
    }
    return (false);

  }

  /**
   * Sets up the views and starts loading the list.
   */
  private void initialize()
  {
    // Creates the shared controller if the static field is empty, because every later step
    // dereferences it.
    if (sm3MDNew.core == null) {
      sm3MDNew.core = new AppController(this);
    }

    // language and typeface must be set before setupSearchBar and setupMoreRow, which style and
    // label views with them.
    language = sm3MDNew.core.getLanguageIndex(this);
    typeface = sm3MDNew.core.typeface;
    theme = new ThemeColors();

    inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    getWindow()
        .getDecorView()
        .setBackgroundColor(theme.getBackgroundColor());
    setupSearchBar();
    setupMoreRow();
    listView = (MyParallaxListView) findViewById(R.id.DIRMainCategoryLstV);
    listView.setOnItemClickListener(this);
    // The dialog is shown before the task starts, and onPostExecute hides it whatever the mode.
    showWaitDialog();
    new LoadTask().execute(modeLoad);
  }

  private void readIntent()
  {
    // loadInfoArrays copies the id arrays only when the extra was found, so without it parentIds
    // and businessIds keep their old values.
    businessInfo = (BusinessIntentExtraInfo) getIntent().getParcelableExtra(
        getResources().getString(R.string.IntentExtra_BusinessIntentInfo));
    loadInfoArrays();
    Bundle bundle = getIntent().getExtras();
    // Without extras, listItem, isItemType and showDetail keep their defaults of 0 and false.
    if (bundle != null) {
      listItem = bundle.getInt(getResources().getString(
          R.string.IntentExtra_ListItem));
      isItemType = bundle.getBoolean(getResources().getString(
          R.string.IntentExtra_ItemType));
      showDetail = bundle.getBoolean(getResources().getString(R.string.IntentExtra_DetailShow));
    }

  }

  private void setupSearchBar()
  {
    searchLabel = (TextView) findViewById(R.id.DIRMainCategoryLblSearch);
    searchLabel.setTypeface(typeface);
    // Stays hidden until bindList finds parent ids.
    searchLabel.setVisibility(View.GONE);
    searchLabel.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v)
      {
        showSearchBar();
      }
    });
    searchBarView = findViewById(R.id.DirMainCategoryFloatingSearchView);
    searchEdit = ((EditText) searchBarView
        .findViewById(R.id.DirSearchBarTxtSearch));
    // A null typeface gives the edit field the platform default font instead of the custom one.
    searchEdit.setTypeface(null);

    searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    // Any editor action, not only search, runs performSearch, and returning true consumes it.
    searchEdit.setOnEditorActionListener(new OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        performSearch();
        return (true);
      }
    });

    TextView _back = (TextView) searchBarView
        .findViewById(R.id.DirSearchBarLblBack);
    _back.setTypeface(typeface);
    _back.setOnClickListener(new OnClickListener() {

      public void onClick(View paramView)
      {
        hideSearchBar();
      }
    });

    TextView _delete = (TextView) searchBarView
        .findViewById(R.id.DirSearchBarLblDelete);
    _delete.setTypeface(typeface);
    _delete.setOnClickListener(new OnClickListener() {

      public void onClick(View paramView)
      {
        searchEdit.setText("");
      }
    });

    TextView _search = (TextView) searchBarView
        .findViewById(R.id.DirSearchBarLblSearch);
    _search.setTypeface(typeface);
    _search.setOnClickListener(new OnClickListener() {

      public void onClick(View paramView)
      {
        performSearch();
      }
    });
  }

  private void setupMoreRow()
  {
    // Inflated once and reused as the footer on every rebuild; the right-hand label of the row2
    // layout is hidden.
    moreRowView = getLayoutInflater().inflate(R.layout.row2, null);
    moreRowView.findViewById(R.id.r2_Rlbl).setVisibility(View.GONE);
    String[] MDMoreCategoryLables=getResources()
        .getStringArray(R.array.MDMoreCategoryLables);
    
    TextView lbl1 = (TextView) this.moreRowView.findViewById(R.id.r2_lbl1);
    lbl1.setTextAppearance(this, R.style.MyTextStyleBlack);
    lbl1.setTypeface(typeface);

    TextView lbl2 = (TextView) this.moreRowView.findViewById(R.id.r2_lbl2);
    lbl2.setTextAppearance(this, R.style.MyTextStyleBlack);
    lbl2.setTypeface(typeface);

    // Language 0 shows label 0, plus label 1 unless sm3MDNew.flag is set. Any other language shows
    // the label at its own index over label 0; for example, language 2 gives
    // MDMoreCategoryLables[2] and MDMoreCategoryLables[0].
    if (language == 0) {
      lbl1.setText(TextFormatter.format(MDMoreCategoryLables[0]));
      if (sm3MDNew.flag)
        lbl2.setVisibility(View.GONE);
      else {
        lbl2.setVisibility(View.VISIBLE);
        lbl2.setText(TextFormatter.format(MDMoreCategoryLables[1]));
      }
    } else {
      lbl2.setVisibility(View.VISIBLE);
      lbl1.setText(TextFormatter.format(MDMoreCategoryLables[language]));
      lbl2.setText(TextFormatter.format(MDMoreCategoryLables[0]));
    }

    this.moreRowView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v)
      {
        // Set before the task, so the bindList that follows hides the footer.
        viewState = modeMore;
        showWaitDialog();
        new LoadTask().execute(modeMore);
      }
    });
  }

  /**
   * Depends on selectedIndices and selectedRow from a modeLoad run. The title carries the sponsor
   * icon resource id as text.
   */
  private void openBusinessDetail()
  {
    businessInfo.setNotes(sm3MDNew.core.dataQuery
        .typeRow(selectedIndices[1]));
    businessInfo.setPhones(selectedRow);
    businessInfo.setTitle(""
        + sm3MDNew.core.getIconResource(2,
            Integer.parseInt(selectedRow[8])));
    String branchId = selectedRow[11];
    // A non-blank branch id in column 11 sends the user to Branch; otherwise BusinessDetailMain
    // opens.
    if (branchId!=null&&branchId.trim().length()>0) {
      Intent intent = new Intent(this, Branch.class);
      intent.putExtra(
          getResources().getString(R.string.IntentExtra_BusinessIntentInfo),
          businessInfo);
      intent.putExtra(getResources().getString(R.string.IntentExtra_Arritem),false);
      startActivity(intent);
    } else {
      Intent intent = new Intent(this, BusinessDetailMain.class);
      intent.putExtra(
          getResources().getString(R.string.IntentExtra_BusinessIntentInfo),
          businessInfo);
      startActivity(intent);

    }
  }

  private void performSearch()
  {
    inputManager.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);
    String searchText = sm3MDNew.core.getInputText(
        searchEdit, false, getResources().getInteger(R.integer.kbLngUnicode));
    // Blank or whitespace-only input closes the keyboard and launches nothing.
    if (searchText.trim().length() < 1) {
      return;
    }
    Intent intent = new Intent(this, CitySearch.class);
    intent.putExtra(
        getResources().getString(R.string.IntentExtra_BusinessIntentInfo),
        businessInfo);
    intent.putExtra(getResources().getString(R.string.IntentExtra_Arritem),
        searchText);
    // The banner resource id travels under the ListItem key.
    intent.putExtra(getResources().getString(R.string.IntentExtra_ListItem), bannerResId);
    startActivity(intent);
  }

  private void setBannerImage(int imageId)
  {
    ImageView _bannerImg = (ImageView) bannerView
        .findViewById(R.id.SubcategoryBannerViewImgV);
    _bannerImg.setImageResource(imageId);
    _bannerImg.setAdjustViewBounds(true);
    int[] screenSize = sm3MDNew.core.getScreenSize(this);
    // Sizes the banner to the screen size, index 0 as width and index 1 as height.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenSize[0], screenSize[1]);
    _bannerImg.setLayoutParams(params);
  }

  private void trackItemView()
  {
    // Skipped when sm3MDNew.playDir is set or analytics is missing. A row named "Food" with id
    // "12" is logged as "Food_12".
    if (!sm3MDNew.playDir && analytics != null) {
      String itemName = items[selectedPosition][0] + "_" + items[selectedPosition][8];
      Bundle bundle = new Bundle();
      bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, screenTag);
      bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
      bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, businessIds[0] + "_" + businessIds[8]);
      analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }
  }

  private void rebuildList()
  {  if(bannerView!=null){
       listView.removeHeaderView(bannerView);
    }
    if(moreRowView!=null){
      listView.removeFooterView(moreRowView);
    }
    // Clearing the adapter lets the header and footer be added before bindList sets the new
    // adapter.
    listView.setAdapter(null);

    if(bannerResId!=0){
      bannerView = sm3MDNew.core.viewBuilder.createBannerView(this, bannerResId);
      // The banner is clickable only when a sponsor row was found.
      if(selectedRow!=null){
        bannerView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v)
          {openBusinessDetail();

          }
        });
      }
      listView.addHeaderView(bannerView);
    }else{
      bannerView = null;
    }
    int count = items.length;
    int[] list_color = getResources().getIntArray(R.array.MainCategoryList);
    // Colours the footer by row count parity to continue the stripes: 3 rows use stripes 0,1,0, so
    // the footer gets list_color[1].
    moreRowView.setBackgroundColor(list_color[count % 2]);
    listView.addFooterView(moreRowView);
    bindList();
    if (bannerResId != 0) {
      // Parallax is attached after binding, and only when a banner header exists.
      listView.setParallaxView(bannerView.findViewById(R.id.SubcategoryBannerViewImgV));
    }
  }

  private void loadInfoArrays()
  {  if(businessInfo!=null){
    parentIds = businessInfo.getHeaders();
    businessIds = businessInfo.getFooters();
  }
  }
  /**
   * Sets a fresh adapter on every call. The footer is visible only in load mode, with parent ids,
   * for item-type lists, when canShowMore is true.
   */
  private void bindList()
  {
    listView.setAdapter(new ListAdapter2());
    if(parentIds!=null)
    searchLabel.setVisibility(View.VISIBLE);
    if (viewState == modeLoad && parentIds != null && isItemType) {
      if (canShowMore)
        moreRowView.setVisibility(View.VISIBLE);
      else
        moreRowView.setVisibility(View.GONE);
    } else
      moreRowView.setVisibility(View.GONE);
  }

  private void showSearchBar()
  {
    searchBarView.setVisibility(View.VISIBLE);
    searchLabel.setVisibility(View.GONE);
    searchEdit.setText("");
  }

  private void showWaitDialog()
  {
    // The first call only creates the dialog through the view builder; later calls show the
    // existing one again.
    if (waitDialog == null)
      waitDialog = sm3MDNew.core.viewBuilder.createWaitDialog(this,
          getResources().getStringArray(R.array.PleaseWaitLabels)[language]);
    else
      waitDialog.show();
  }

  private void hideWaitDialog()
  {
    if (waitDialog != null && waitDialog.isShowing()) {
      waitDialog.dismiss();
    }
  }

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    analytics = ((sm3DIRApplication) getApplication()).getFirebaseAnalytics();
    analytics.setCurrentScreen(this, getResources().getString(R.string.SubCategoryScreenName), null);
    // Must precede initialize, since the first LoadTask reads businessIds and parentIds.
    readIntent();
    // The window feature has to be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dir_main_category);
    initialize();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view,
      int contentPosition, long id)
  {
    // Positions include header views. With one banner header, tapping position 3 gives row 2, and
    // tapping position 0 hits the banner, which opens the sponsor only when a sponsor pair exists.
    selectedPosition = contentPosition;
    int viewCount = listView.getHeaderViewsCount();
    if (viewCount > 0) {
      if (selectedPosition < viewCount) {
        if (selectedIndices != null)
          openBusinessDetail();
        return;
      } else
        selectedPosition = selectedPosition - viewCount;
    }
    // Logs and loads using the header-adjusted row index.
    trackItemView();
    showWaitDialog();
    new LoadTask().execute(modeOpen);

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back first closes the search bar, then undoes "more" by swapping the lists back, and
    // otherwise finishes. It is consumed in every case.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (searchBarView.getVisibility() == View.VISIBLE) {
        hideSearchBar();
      } else if (viewState == modeMore) {
        viewState = modeLoad;
        // clone copies only the outer array. After the swap, previousItems again holds the longer
        // list, so the next "more" tap swaps instead of querying.
        String[][] _temp = (String[][]) items.clone();
        items = previousItems;
        previousItems = _temp;
        if (bannerView != null)
          setBannerImage(businessInfo.getType());
        bindList();
      }
      else
        finish();
      return true;
    } else
      return super.onKeyDown(keyCode, event);

  }

  @Override
  protected void onPause()
  {
    super.onPause();
    if (sm3MDNew.core.isLeavingApp(this)) {
      sm3MDNew.core.markPaused(this);
      wasPaused = true;
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state)
  {
    super.onRestoreInstanceState(state);
    if (state != null) {
      // Reads back the keys written in onSaveInstanceState. A missing count reads as 0 and leaves
      // that array as it was.
      businessInfo = state.getParcelable(getResources().getString(R.string.IntentExtra_BusinessIntentInfo));
      loadInfoArrays();
      listItem = state.getInt(getResources().getString(R.string.IntentExtra_ListItem),
          -1);
      isItemType = state.getBoolean(getResources().getString(R.string.IntentExtra_ItemType),
          false);
      // Restored state always comes back in load mode, even if "more" was showing when it was
      // saved.
      viewState = modeLoad;
      if (sm3MDNew.core == null) {
        sm3MDNew.core = new AppController(this);
      }
      int count = state.getInt(getResources().getString(R.string.IntentExtra_ArrCount) + "sub");
      String arrKey = getResources().getString(R.string.IntentExtra_Arritem) + "sub_";
      if (count > 0) {
        items = new String[count][];
        for (int i = 0; i < count; i++) {
          items[i] = state.getStringArray(arrKey + i);
        }
      }
      count = state.getInt(getResources().getString(R.string.IntentExtra_ArrCount) + "temp");
      arrKey = getResources().getString(R.string.IntentExtra_Arritem) + "temp_";
      if (count > 0) {
        previousItems = new String[count][];
        for (int i = 0; i < count; i++) {
          previousItems[i] = state.getStringArray(arrKey + i);
        }
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    if (wasPaused) {
      wasPaused = false;
      long lastRefreshTime = sm3MDNew.core.getSessionTime(this);
      // refresh after three hours
      if (lastRefreshTime > 0 && (System.currentTimeMillis() - lastRefreshTime) >= 10800000L) {
        sm3MDNew.core.restartSession(this);
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle state)
  {
    super.onSaveInstanceState(state);
    state.putParcelable(getResources().getString(R.string.IntentExtra_BusinessIntentInfo),
        businessInfo);
    state.putInt(getResources().getString(R.string.IntentExtra_ListItem), listItem);
    state.putBoolean(getResources().getString(R.string.IntentExtra_ItemType),
        isItemType);
    // Rows are saved one by one under a counted key: 3 rows give a count of 3 and keys ending
    // "sub_0" to "sub_2", and previousItems uses "temp" the same way.
    if (items != null) {
      int count = items.length;
      state.putInt(getResources().getString(R.string.IntentExtra_ArrCount) + "sub",
          count);
      String arrKey = getResources().getString(R.string.IntentExtra_Arritem) + "sub_";
      for (int i = 0; i < count; i++) {
        state.putStringArray(arrKey + i, items[i]);
      }
    }
    if (previousItems != null) {
      int count = previousItems.length;
      state.putInt(getResources().getString(R.string.IntentExtra_ArrCount) + "temp",
          count);
      String arrKey = getResources().getString(R.string.IntentExtra_Arritem) + "temp_";
      for (int i = 0; i < count; i++) {
        state.putStringArray(arrKey + i, previousItems[i]);
      }
    }
  }

  /**
   * doInBackground runs the queries off the main thread and writes the activity fields. It returns
   * a Message whose what is the mode, which onPostExecute uses on the main thread to pick the UI
   * step.
   */
  private class LoadTask extends AsyncTask<Integer, Void, Message> {

    @Override
    protected Message doInBackground(Integer... params)
    {
      int state = params[0];
      Message msg = new Message();
      // The category id stays 0 when there are no parent ids, and the queries below receive that
      // 0.
      int business_id = Integer
          .parseInt(businessIds[businessIds.length - 1]);
      int category_id = 0;
      if (parentIds != null)
        category_id = Integer
          .parseInt(parentIds[parentIds.length - 1]);

      switch (state) {
        case modeLoad:

          if (parentIds != null) {
            selectedIndices = sm3MDNew.core.dataQuery
                .getSponsorPair(category_id);
          } else {
            selectedIndices = null;
          }
          // The banner comes from the sponsor's icon when there is a sponsor, and from the
          // business type otherwise.
          if (selectedIndices != null) {
            selectedRow = sm3MDNew.core.dataQuery
                .getSponsorRow(selectedIndices[0]);
            businessInfo.setIcons(selectedRow);

            bannerResId = sm3MDNew.core.getIconResource(4, Integer.parseInt(selectedRow[8]));
          } else
            bannerResId = businessInfo.getType();

          // Item-type lists load shortcut items. With parent ids and showDetail, the full
          // subcategories are kept in previousItems, and "more" is offered only if the two lists
          // share no id.
          if (isItemType) {
            items = sm3MDNew.core.dataQuery.getShortcutItems(
                listItem);
            if (parentIds != null && showDetail) {
              previousItems = sm3MDNew.core.dataQuery
                  .getSubcategories(category_id,
                      language);
              canShowMore = hasCommonItem(previousItems, items) ? false : true;
            } else {
              canShowMore = true;
            }
          } else {
            // Other lists load the subcategories directly and leave previousItems untouched.
            items = sm3MDNew.core.dataQuery.getSubcategories(category_id, language);
          }
          break;
        case modeOpen:
          // Keys both sponsor queries on the last element of the tapped row; the speed-dial query
          // runs only when the resource flag is set.
          String[][][] mostSearchBusiness = sm3MDNew.core.dataQuery
              .getSponsorGroups(Integer
                  .parseInt(items[selectedPosition][items[selectedPosition].length - 1]));
          businessInfo.setNearbyItems(mostSearchBusiness);
          businessInfo.setNotes(items[selectedPosition]);
          if (getResources().getBoolean(R.bool.isContainSpeedDial)) {
            String[][][] mostFeaturedBusiness = sm3MDNew.core.dataQuery
                .getSponsorDials(Integer
                    .parseInt(items[selectedPosition][items[selectedPosition].length - 1]));
            businessInfo.setFeaturedItems(mostFeaturedBusiness);
          }
          break;
        case modeMore:
          // The first "more" keeps the current list and queries the subcategories; later calls
          // only swap the two lists.
          if (previousItems != null) {
            String[][] _temp = (String[][]) items.clone();
            items = previousItems;
            previousItems = _temp;
          } else {
            previousItems = (String[][]) items.clone();
            items = sm3MDNew.core.dataQuery
                .getSubcategories(category_id, language);
          }
          break;
        default:
          break;
      }
      msg.what = state;
      return (msg);
    }

    @Override
    protected void onPostExecute(Message result)
    {
      super.onPostExecute(result);
      hideWaitDialog();
      switch (result.what) {
        case modeOpen:
          // Column 8 of the first row of the first nearby group picks the screen: "0", or no
          // group, opens Business, and "3" opens CategorySplashScreen.
          String[][] selectBusiness = businessInfo.getNearbyItems()[0];
          int openChoice = 0;
          if (selectBusiness != null) {
            openChoice = Integer.parseInt(selectBusiness[0][8]);
          }
          Intent intent;
          if (openChoice < 1) {
            intent = new Intent(SubCategory.this, Business.class);
          } else {
            intent = new Intent(SubCategory.this, CategorySplashScreen.class);
          }
          intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo),
              businessInfo);
          startActivityForResult(intent, 0);
          break;
        case modeLoad:
          rebuildList();
          break;
        // Only rebinds the adapter; the header and footer stay in place and the banner image is
        // refreshed.
        case modeMore:
          if(bannerView!=null)
            setBannerImage(bannerResId);
          bindList();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Reads the outer items field directly, so each bindList shows whichever list is current.
   */
  private class ListAdapter2 extends BaseAdapter {

    private int selectedRowIndex = -1;
    /**
     * Stripe colours are loaded once per adapter, and bindList makes a new adapter on every call.
     */
    private int[] stripeColors = getResources().getIntArray(R.array.MainCategoryList);
    private int clickColor = getResources().getColor(R.color.listOnClickColor);

    private View bindRow(int position, View v, ViewGroup paramParent)
    {

      // Styling is applied only when a view is first inflated; recycled views keep it, and the
      // text is reset on every call.
      if (v == null) {
        v = getLayoutInflater().inflate(R.layout.row2, null);
        v.findViewById(R.id.r2_Rlbl).setVisibility(View.GONE);
        TextView l1 = (TextView) v.findViewById(R.id.r2_lbl1);
        TextView l2 = (TextView) v.findViewById(R.id.r2_lbl2);
        l1.setTextAppearance(SubCategory.this,
            R.style.MyTextStyleBlack);
        l2.setTextAppearance(SubCategory.this,
            R.style.MyTextStyleBlack);
        l1.setTypeface(typeface);
        l2.setTypeface(typeface);

      }

      TextView lbl2 = (TextView) v.findViewById(R.id.r2_lbl2);
      // Language 0 shows column 0, plus column 1 unless sm3MDNew.flag is set. Other languages show
      // the localized name over column 0.
      if (SubCategory.this.language == 0) {
        ((TextView) v.findViewById(R.id.r2_lbl1))
            .setText(TextFormatter
                .format(SubCategory.this.items[position][0]));
        if (sm3MDNew.flag)
          lbl2.setVisibility(View.GONE);
        else {
          lbl2.setVisibility(View.VISIBLE);
          lbl2.setText(TextFormatter
              .format(SubCategory.this.items[position][1]));
        }
      } else {
        lbl2.setVisibility(View.VISIBLE);
        ((TextView) v.findViewById(R.id.r2_lbl1))
            .setText(TextFormatter
                .format(sm3MDNew.core.getLocalizedName(
                    SubCategory.this.items[position],
                        SubCategory.this.language)));
        lbl2.setText(TextFormatter
            .format(SubCategory.this.items[position][0]));
      }

      // Rows alternate stripe colours by position parity; a row matching selectedRowIndex gets the
      // click colour.
      if (position == selectedRowIndex) {
        v.setBackgroundColor(clickColor);
      } else if ((position % 2) == 0) {
        v.setBackgroundColor(stripeColors[0]);
      } else {
        v.setBackgroundColor(stripeColors[1]);
      }

      v.setTag(position);
      return v;
    }

    @Override
    public int getCount()
    {

      // A null list shows as empty rather than failing.
      return items != null ? items.length : 0;
    }

    @Override
    public Object getItem(int paramInt)
    {

      return null;
    }

    @Override
    public long getItemId(int paramInt)
    {

      return 0;
    }

    @Override
    public View getView(final int position, View v, final ViewGroup paramParent)
    {

      return bindRow(position, v, paramParent);
    }

  }

}
