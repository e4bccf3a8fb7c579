/*
 * Lists rows as cards in a ScrollView. The refresh methods may run before or after the view
 * exists: each stores its rows and calls show, which draws nothing while list is null.
 * onCreateView calls show once list is built, so whichever comes last draws the cards.
 */
package com.sm3.MDNew.NewsPromo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import text.TextFormatter;

/**
 * A page of News_Promotions: the promotions (with their pictures when given) or the business profiles, a card each;
 * a tap opens the card's row in NewsPromoBusinessDetail through the screen's onMenuAction (4 promotions, 8 profiles).
 */
public class NewsPromoFragment extends Fragment {
    private String[][] items, images;
    /**
     * 4 for promotions and 8 for profiles: it picks the columns each card shows and is the code
     * handed to onMenuAction.
     */
    private int type;
    private LinearLayout list;

    public void refreshPromotions(String[][] promotions, String[][] promotionImages) {
        type = 4;
        items = promotions;
        images = promotionImages;
        show();
    }

    public void refreshBusinessProfiles(String[][] profiles) {
        type = 8;
        items = profiles;
        // Profiles show no pictures; clearing images drops any left from an earlier promotion
        // refresh.
        images = null;
        show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(requireContext());
        list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        show();
        return scroll;
    }

    private void show() {
        if (list == null) return;
        // Every call rebuilds the cards from scratch, so repeated refreshes never duplicate them.
        list.removeAllViews();
        // Null rows show one empty label in the app's language; an empty array shows no card at
        // all.
        if (items == null) {
            list.addView(text(sm3MDNew.core.emptyLabel(sm3MDNew.core.getLanguageIndex(requireContext())), R.style.MyTextStyleBlack));
            return;
        }
        int padding = (int) getResources().getDimension(R.dimen.Padding8);
        for (int i = 0; i < items.length; i++) {
            final int position = i;
            String[] row = items[i];
            LinearLayout card = new LinearLayout(requireContext());
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundResource(R.drawable.rounded_square_white_dropshadow);
            card.setPadding(padding, padding, padding, padding);
            // Pictures match cards by index, and [1] holds the path. With three promotions and two
            // image rows, the third card has text only, as does any card whose picture cannot be
            // read.
            Bitmap picture = images != null && i < images.length ? sm3MDNew.core.readBitmap(images[i][1]) : null;
            if (picture != null) {
                ImageView image = new ImageView(requireContext());
                image.setAdjustViewBounds(true);
                image.setImageBitmap(picture);
                card.addView(image);
            }
            card.addView(text(type == 4 ? row[3] : row[2], R.style.MyTextStyleRedNormal));
            card.addView(text(type == 4 ? row[2] : row[4], R.style.MyTextStyleBlack));
            // The lambda reads type and items at tap time; these match the cards, since each
            // refresh rebuilds them.
            card.setOnClickListener(v -> sm3MDNew.core.actions.onMenuAction(type, position, items));
            list.addView(card);
        }
    }

    private TextView text(String value, int style) {
        TextView view = new TextView(requireContext());
        view.setTextAppearance(style);
        view.setTypeface(TextFormatter.getTypeface(requireContext()));
        view.setText(TextFormatter.format(value));
        return view;
    }
}
