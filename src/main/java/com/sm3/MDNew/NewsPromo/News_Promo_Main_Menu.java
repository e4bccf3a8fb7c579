/*
 * Shows a four-row menu list and opens a different screen for each row tapped. On creation it
 * reports the screen name to Firebase Analytics, drops the window title and makes sure the shared
 * core controller exists. It then reads the language index from that controller, which picks both
 * the header text and the row captions. The title bar and list are built next, and onItemClick
 * later routes taps by row position. onResume repeats the core check.
 */
package com.sm3.MDNew.NewsPromo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.adapter.RowAdapter;
import app.evsato.AppController;

import com.sm3.MDNew.NewsPromo.utba.OnlineShops.OnlineShopList;
import com.sm3.MDNew.NewsPromo.utba.UTBAHome;
import com.sm3.MDNew.NewsPromo.utba.favourite.FavouriteTabActivity;
import com.sm3.MDNew.NewsPromo.utba.highlight.ProductHighlightActivity;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;

import theme.ThemeColors;

import text.TextFormatter;

public class News_Promo_Main_Menu extends Activity implements AdapterView.OnItemClickListener
{
    private ListView listView;

    /**
     * Language index from the core controller, set in onCreate before setupTitle and setupList;
     * both read it as an index into label arrays.
     */
    private int privilegeIndex;

    private ThemeColors colors = new ThemeColors();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        sm3DIRApplication application = (sm3DIRApplication) getApplication();
        application.getFirebaseAnalytics().setCurrentScreen(this,getResources().getString(R.string.News_Promo_Main_MenuScreenName), null);

        // requestFeature must run before setContentView, or Android throws an
        // AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.listview_with_custom_title);

        // The core controller is a shared static field; it is built and initialized here if
        // absent, because the lines after it read the language index and typeface from it.
        if (sm3MDNew.core == null)
        {
            sm3MDNew.core = new AppController(this);
            sm3MDNew.core.initialize();
        }

        privilegeIndex = sm3MDNew.core.getLanguageIndex(this);

        setupTitle();

        this.getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.ViewPagerWholeBgColor));

        setupList();
    }

    private void onBackClick(View v)
    {
        finish();
    }

    private void setupTitle()
    {
        ((TextView) findViewById(R.id.ListviewWithCustomTitleLblBackArrow)).setTypeface(sm3MDNew.core.typeface);

        TextView lblTitle = (TextView) findViewById(R.id.ListviewWithCustomTitleLblTitle);
        // The header text is the privilegeIndex-th entry of PrivilegeLabel, so that array needs at
        // least privilegeIndex + 1 entries.
        lblTitle.setText(TextFormatter.format(this.getResources().getStringArray(R.array.PrivilegeLabel)[privilegeIndex]));
        lblTitle.setTypeface(sm3MDNew.core.typeface);

        // Tapping the title text area finishes the activity, so it acts as the back control.
        findViewById(R.id.ListviewWithCustomTitleRlTitleText).setOnClickListener(v -> onBackClick(v));

        findViewById(R.id.ListviewWithCustomTitleRlTitle).setBackgroundResource(R.drawable.main_privileges_gradient);
        // The separator uses the second colour of the theme palette.
        findViewById(R.id.ListViewWithCustomTitleLlSeparator).setBackgroundColor(colors.getColors()[1]);
    }

    private void setupList()
    {
        listView = (ListView) findViewById(R.id.ListviewWithCustomTitleLstV);
        listView.setOnItemClickListener(this);

        // List View Animation
        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_bottom_to_top_slide);
        listView.setLayoutAnimation(animation);

        String[] titleValues = this.getResources().getStringArray(R.array.UTBAPrivilegesTitle_Eng);

        RowAdapter adapter;
        String[] captionValues;
        // The four icons are in the same order as the positions handled in onItemClick.
        int[] iconValues = {R.drawable.b2b_os, R.drawable.food_bev, R.drawable.business_updates, R.drawable.privileges_favourite};

        // With language index 0 and the flag set, the English titles double as captions. Otherwise
        // captions come from the core labels, with index 0 raised to 1: privilegeIndex 0 without
        // the flag uses labels set 1, and privilegeIndex 2 uses set 2.
        if (privilegeIndex == 0 && sm3MDNew.flag)
            adapter = new RowAdapter(this, titleValues, iconValues, titleValues);
        else
        {
            int index = privilegeIndex;

            if (index == 0)
                index = 1;

            captionValues = sm3MDNew.core.getLabels(index, 3);

            adapter = new RowAdapter(this, titleValues, iconValues, captionValues);
        }

        adapter.setStripeColors(colors.getColors());

        listView.setAdapter(adapter);
    }


    /**
     * Rows 0 to 3 each start one screen; any other position starts nothing. Row 1 also passes item
     * type 6 under the item-type extra key.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent;

        switch (position)
        {
            case 0:
                intent = new Intent(this, OnlineShopList.class);
                startActivity(intent);
                break;
            case 1:
                intent = new Intent(this, UTBAHome.class);
                intent.putExtra(this.getResources().getString(R.string.intentExtraItemType), 6);
                startActivity(intent);
                break;
            case 2:
                intent = new Intent(this, ProductHighlightActivity.class);
                startActivity(intent);
                break;
            case 3:
                intent = new Intent(this, FavouriteTabActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Rebuilds and initializes the shared core if it is null when the activity resumes, using the
     * same steps as onCreate.
     */
    protected void onResume()
    {
        super.onResume();
        if (sm3MDNew.core == null)
        {
            sm3MDNew.core = new AppController(this);
            sm3MDNew.core.initialize();
        }
    }
}
