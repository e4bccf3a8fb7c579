/*
 * Shows a swipeable pager of detail pages, one BusinessDetailFragment for each row handed over in
 * the launching intent, and reports back which pages were viewed. onCreate reads the extras and
 * inflates the layout, then initViews styles the header and records a view for the starting row.
 * It then builds the adapter on a worker thread and posts to DetailHandler, which attaches the
 * adapter on the main thread and jumps to the starting page. Each page selection records a view
 * and adds its position to clickPositions, which finish returns to the caller as "ClickPositions".
 * onItemClick toggles a row's favourite flag, restyles its page and stores the new flag.
 */
package com.sm3.MDNew.NewsPromo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.model.Tables;
import listener.DetailPagingListener;
import com.sm3.myCom.ui.MyLinearLayout;
import app.evsato.AppController;
import text.TextFormatter;

import java.util.ArrayList;
import java.util.Vector;

public class NewsPromoBusinessDetail extends FragmentActivity implements DetailPagingListener {
    private ViewPager viewPager;
    private Handler handler;
    private Dialog progressDialog;
    private int padding;
    private DetailPagerAdapter adapter;
    private int currentPosition;
    /**
     * Rows of the shown items: column 0 is passed as the row key, column 9 holds the favourite
     * flag, and column 12 or 13 (depending on itemType) goes to recordItemView.
     */
    private String[][] businessData;
    private int languageIndex;
    private String itemType;
    private Typeface typeface;
    /**
     * Distinct page positions visited, in visit order; returned through finish.
     */
    private ArrayList<Integer> clickPositions = new ArrayList<Integer>();

    public class DetailPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Sized through getCount() during construction, so businessData must already be set when
         * the adapter is created (readIntentExtras runs first). Each fragment is cached here so
         * getItem hands back the same instance, and updateFavouriteState relies on that to reach
         * the live view.
         */
        private BusinessDetailFragment[] fragments = new BusinessDetailFragment[getCount()];

        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return businessData.length;
        }

        @Override
        public Fragment getItem(int position) {
            if (fragments[position] != null) {
                return fragments[position];
            }

            fragments[position] = new BusinessDetailFragment();
            Bundle bundle = new Bundle();
            // The fragment receives its position, its own row and the item type, the last under
            // the same resource-string key this activity reads.
            bundle.putInt("FragmentInfo", position);
            bundle.putStringArray("BusinessInfo", businessData[position]);
            bundle.putString(getResources().getString(R.string.IntentExtra_ItemType), itemType);
            fragments[position].setArguments(bundle);

            return fragments[position];
        }

        /**
         * Goes through getItem, so a page that was never built gets a fresh fragment with no view
         * yet, and the early return below applies.
         */
        public void updateFavouriteState(int position, int txtColor, int backgroundResource, boolean valuesAreFavourites) {
            BusinessDetailFragment fragment = (BusinessDetailFragment) getItem(position);

            View fragmentView = fragment.getView();
            if (fragmentView == null) {
                return;
            }

            MyLinearLayout mainLayout;
            // Profiles and promotions use different layouts, so both the container and the
            // favourite label are looked up by itemType.
            if (itemType.equals(Tables.BUSINESS_PROFILES_TABLE)) {
                mainLayout = (MyLinearLayout) fragmentView.findViewById(R.id.npBusinessMainLl);
            } else {
                mainLayout = (MyLinearLayout) fragmentView.findViewById(R.id.npPrivilegesLlMain);
            }
            mainLayout.setShadowPadding(padding, padding, padding, padding);

            mainLayout.setColorAndBackground(txtColor, backgroundResource, true);
            mainLayout.setPadding(padding, padding, padding, padding);

            TextView lblFav = null;
            if (itemType.equals(Tables.BUSINESS_PROFILES_TABLE)) {
                lblFav = (TextView) fragmentView.findViewById(R.id.CustomImageView);
            } else {
                lblFav = (TextView) fragmentView.findViewById(R.id.npPrivilegesExtractLblFavourite);
            }
            // A favourite label is drawn black; otherwise it takes the ViewPagerWholeBgColor
            // resource color.
            if (valuesAreFavourites) {
                lblFav.setTextColor(Color.BLACK);
            } else {
                lblFav.setTextColor(getResources().getColor(R.color.ViewPagerWholeBgColor));
            }
        }
    }

    private void initViews() {
        // mainHelper is a shared static and may be null here, so it is built and initialised
        // before first use.
        if (sm3MDNew.mainHelper == null) {
            sm3MDNew.mainHelper = new AppController(this);
            sm3MDNew.mainHelper.initialize();
        }
        sm3MDNew.mainHelper.setCurrentActivity(this);
        languageIndex = sm3MDNew.mainHelper.getLanguageIndex(this);
        typeface = sm3MDNew.mainHelper.typeface;
        handler = new DetailHandler();
        padding = (int) getResources().getDimension(R.dimen.Padding8);
        // Defaults for promotions: title label 0 and column 13; business profiles switch to label
        // 1 and column 12.
        int iTitleText       = 0;
        int iRestrictiveCol  = 13;

        if (itemType.equals(Tables.BUSINESS_PROFILES_TABLE)) {
            // business profiles use another title and column
            iTitleText = 1;
            iRestrictiveCol  = 12;
        }

        int iWhiteColor;
        // Resources.getColor(int) is deprecated from API 23, so ContextCompat is used there.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            iWhiteColor = ContextCompat.getColor(this, R.color.appColorWhite);
        } else {
            iWhiteColor = getResources().getColor(R.color.appColorWhite);
        }

        TextView lblBackIcon = (TextView) findViewById(R.id.npBusinessDetailLblBackIcon);
        lblBackIcon.setTextColor(iWhiteColor);
        lblBackIcon.setTypeface(typeface);

        TextView lblTitle = (TextView) findViewById(R.id.npBusinessDetailLblTitle);

        // Label group 31 from mainHelper supplies the header title for the current language.
        lblTitle.setText(TextFormatter.format(sm3MDNew.mainHelper.getLabels(languageIndex, 31)[iTitleText]));
        lblTitle.setTextColor(iWhiteColor);
        lblTitle.setTypeface(TextFormatter.getTypeface(this));

        View rlTitleText = findViewById(R.id.npBusinessDetailRlTitleText);
        // Tapping the title area closes the screen through finish, so the visited positions are
        // still returned.
        rlTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View rlTitle = findViewById(R.id.npBusinessDetailRlTitle);
        rlTitle.setBackgroundResource(R.drawable.main_privileges_gradient);
        // The starting page is recorded up front so it is reported even if the user never swipes.
        if (!clickPositions.contains(currentPosition)) {
            clickPositions.add(Integer.valueOf(currentPosition));
        }
        viewPager = (ViewPager) findViewById(R.id.npBusinessDetailViewPager);
        // Counts the starting row as viewed, passing its key (column 0) and the type-specific
        // column.
        sm3MDNew.mainHelper.recordItemView(this, itemType, businessData[currentPosition][0], businessData[currentPosition][iRestrictiveCol]);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // currentPosition is kept in step with the pager so finish and later recordings
                // use the page now shown.
                currentPosition = position;
                if (!clickPositions.contains(currentPosition)) {
                    clickPositions.add(Integer.valueOf(currentPosition));
                }
                // Repeats the column choice from initViews, because that local variable is not
                // visible here.
                int iRestrictiveCol = 13;
                if (itemType.equals(Tables.BUSINESS_PROFILES_TABLE))
                    iRestrictiveCol = 12;
                sm3MDNew.mainHelper.recordItemView(NewsPromoBusinessDetail.this, itemType, businessData[currentPosition][0], businessData[currentPosition][iRestrictiveCol]);
            }
        });

        // Runs last, after viewPager is assigned, because DetailHandler dereferences viewPager
        // when the message arrives.
        loadAdapterInBackground();
    }

    /**
     * The adapter field is written on the worker thread and read on the main thread only after
     * message 0 reaches DetailHandler.
     */
    private void loadAdapterInBackground() {
        showProgress();
        new Thread(new Runnable() {
            public void run() {
                adapter = new DetailPagerAdapter(getSupportFragmentManager());
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * The launching intent has to supply all four extras; without a bundle, businessData and
     * itemType stay null.
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            currentPosition = bundle.getInt(getResources().getString(R.string.IntentExtra_Arritem));
            // The list arrives as ArrayList<String[]> and is copied row by row into the array that
            // the adapter indexes.
            ArrayList<String[]> list = (ArrayList<String[]>) bundle.get(getResources().getString(R.string.IntentExtra_ListItem));
            int size = list.size();
            businessData = new String[size][];
            for (int i = 0; i < size; i++)
                businessData[i] = list.get(i);
            String val = bundle.getString(getResources().getString(R.string.IntentExtra_ItemType));
            itemType = val;
        }
    }

    /**
     * The first call builds the dialog with the wait label for the current language; later calls
     * show it again only if it is hidden.
     */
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

    /**
     * Every close goes through here, so the caller always gets RESULT_OK with the visited
     * positions under "ClickPositions".
     */
    public void finish() {
        Intent data = getIntent();
        data.putExtra("ClickPositions", clickPositions);
        setResult(RESULT_OK, data);
        super.finish();
    }

    /**
     * These DetailPagingListener callbacks are ignored on this screen.
     */
    @Override
    public void onMenuAction(int type, int iItemCode, String[][] itemData) {
    }

    @Override
    public void onListUpdated(int type, String[][] cache, String[][] expired, boolean internetIsWired) {
    }

    @Override
    public void onItemLongClick(View v, int callerObject, int row, int col) {
    }

    @Override
    public void onItemClick(View v, int row, int parentIndex) {
        // Row 2 is the favourite control; parentIndex selects both the page and the row in
        // businessData.
        if (row == 2) {
            // column 9 holds the favourite flag
            if (Integer.parseInt(businessData[parentIndex][9]) == 1)
                adapter.updateFavouriteState(parentIndex, getResources().getColor(android.R.color.white), R.drawable.rounded_square_white_dropshadow, false);
            else
                adapter.updateFavouriteState(parentIndex, getResources().getColor(R.color.FavouriteColor), R.drawable.rounded_square_yellow_dropshadow_privileges, true);
            // The page is restyled from the old flag first, then the value returned by
            // updateFavourite replaces column 9, so the next click compares against the new state.
            businessData[parentIndex][9] = sm3MDNew.mainHelper.updateFavourite(this, itemType, businessData[parentIndex][0], businessData[parentIndex][9]);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((sm3DIRApplication) getApplication()).getFirebaseAnalytics()
                .setCurrentScreen(this, getResources().getString(R.string.NewsPromoBusinessDetailScreenName), null);
        // Extras are read before initViews, which needs itemType, businessData and
        // currentPosition.
        readIntentExtras();
        // The window feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.np_business_detail_main);
        initViews();
    }

    protected void onResume() {
        super.onResume();
        // Rebuilds the shared helper if it is null when the screen comes back.
        if (sm3MDNew.mainHelper == null) {
            sm3MDNew.mainHelper = new AppController(this);
            sm3MDNew.mainHelper.initialize();
        }
    }

    /**
     * Created in initViews on the main thread, so handleMessage runs there even though the message
     * comes from the worker thread.
     */
    private class DetailHandler extends Handler {
        public void handleMessage(Message message) {
            hideProgress();
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(currentPosition);
        }
    }
}
