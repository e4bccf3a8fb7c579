/*
 * Shows the string rows passed in the launching intent as pages of a full-screen pager, opening on
 * a chosen page. onCreate first reads the extras into the items array and start position, then
 * sets the layout, then builds the pager adapter from those fields, so the reading must come
 * first.
 */
package com.sm3.MDNew.Category;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.evsato.AppController;

import business.detail.BannerPagerAdapter;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

public class BIPBusinessDetail extends FragmentActivity {

    private int selectedPosition;
    /**
     * Row i holds the string array stored under the item prefix key followed by i, for example
     * prefix plus "2" for row 2.
     */
    private String[][] items;

    private ViewPager viewPager;

    private void readIntentExtras(){
        Bundle extras = this.getIntent().getExtras();
        // Without extras, items stays null and selectedPosition stays 0.
        if (extras!=null){
            this.selectedPosition = extras.getInt(this.getResources().getString(R.string.intentExtraSelectedPosition));

            // A missing count reads as 0, which gives an empty array.
            int iCount = extras.getInt(this.getResources().getString(R.string.intentExtraItemCount));
            items = new String[iCount][];
            String keyPrefix = this.getResources().getString(R.string.intentExtraItemPrefix);
            for (int i = 0; i < iCount; i++) {
                String key = keyPrefix+i;
                items[i] = extras.getStringArray(key);
            }
        }
    }

    private void setupViewPager(){

        // Creates the shared static controller only if nothing has set it yet.
        if (sm3MDNew.core == null) sm3MDNew.core = new AppController(this);

        this.viewPager = (ViewPager) this.findViewById(R.id.ArticleDetailVP);

        int ver = Build.VERSION.SDK_INT;
        if (ver > Build.VERSION_CODES.M) {
            this.viewPager.setBackgroundColor(ContextCompat.getColor(this, R.color.appColorBlack));
        } else {
            this.viewPager.setBackgroundColor(getResources().getColor(R.color.appColorBlack));
        }

        this.viewPager.setAdapter(new BannerPagerAdapter(this.getSupportFragmentManager(), this, this.items));
        // Called after setAdapter so the position refers to the adapter's pages.
        this.viewPager.setCurrentItem(this.selectedPosition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.readIntentExtras();

        // Must come before setContentView, or Android throws an exception.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.article_detail_main);

        this.setupViewPager();
    }
}
