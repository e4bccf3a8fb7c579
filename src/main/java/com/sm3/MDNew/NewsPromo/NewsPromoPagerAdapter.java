package com.sm3.MDNew.NewsPromo;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.sm3.MDNew.ygn.sm3MDNew;

import text.TextFormatter;

/** The two pages of News_Promotions: the promotions running today and the business profiles (only the favourite
 *  ones in the favourites view), under the tab titles the screen gives (first the labels of group 31). */
public class NewsPromoPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Both pages exist from the start, so refresh() can fill them before the pager asks for them.
     */
    private final NewsPromoFragment[] pages = {new NewsPromoFragment(), new NewsPromoFragment()};
    private final boolean favourites;
    private String[] titles;

    public NewsPromoPagerAdapter(FragmentManager fm, News_Promotions screen, int tabBarHeight, boolean favourites) {
        super(fm);
        this.favourites = favourites;
        // The first two labels of group 31 are the titles until setTitles replaces them.
        String[] labels = sm3MDNew.mainHelper.getLabels(sm3MDNew.mainHelper.getLanguageIndex(screen), 31);
        titles = new String[]{labels[0], labels[1]};
    }

    /** Reads the pages' rows again from the database. */
    public void refresh() {
        long today = sm3MDNew.mainHelper.getTodayMillis();
        // The favourites view takes every favourite promotion, with no date filter and no images.
        // Otherwise it takes today's promotions with their images.
        pages[0].refreshPromotions(favourites ? sm3MDNew.mainHelper.database.getFavouritePromotions()
                : sm3MDNew.mainHelper.database.getPromotions(today), favourites ? null : sm3MDNew.mainHelper.database.getPromotionImages(today));
        pages[1].refreshBusinessProfiles(sm3MDNew.mainHelper.database.getBusinessProfiles(favourites));
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return pages[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // After a state restore, the FragmentManager returns its restored fragments instead of
        // those in pages. They replace the array's entries and are filled again, since a restored
        // page has lost its rows.
        if (pages[position] != item) {
            pages[position] = (NewsPromoFragment) item;
            refresh();
        }
        return item;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles needs at least two entries. Fewer throws on the second page.
        return TextFormatter.format(titles[position]);
    }
}
