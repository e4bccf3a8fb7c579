/*
 * Builds one detail page from its arguments: the row, its position in the pager and the item type.
 * Only BUSINESS_PROFILES_TABLE means a profile; any other type means a promotion. A profile takes
 * its title from [2] and its text from [3], [4], [5], and [6] when that is not empty. A promotion
 * takes its title from [3] and its text from [2], [4], [5] and the date range of [6] and [7];
 * those two must parse as longs, or Long.parseLong throws.
 */
package com.sm3.MDNew.NewsPromo;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.model.Tables;
import com.sm3.myCom.ui.MyLinearLayout;

import text.TextFormatter;

/**
 * A page of NewsPromoBusinessDetail: a promotion or a business profile (arguments "BusinessInfo" its row,
 * "FragmentInfo" its position, the item type its table) with its picture, texts and favourite mark, whose tap is
 * the screen's onItemClick(view, 2, position).
 */
public class BusinessDetailFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String[] row = requireArguments().getStringArray("BusinessInfo");
        int position = requireArguments().getInt("FragmentInfo");
        boolean profile = Tables.BUSINESS_PROFILES_TABLE.equals(requireArguments().getString(getString(R.string.IntentExtra_ItemType)));
        View view = inflater.inflate(R.layout.np_business_detail_fragment, container, false);
        MyLinearLayout main = view.findViewById(R.id.npPrivilegesLlMain);
        TextView favourite = view.findViewById(R.id.npPrivilegesExtractLblFavourite);
        // Profile pages give the container and the favourite label other ids, so the two kinds of
        // page carry different view ids.
        if (profile) {
            main.setId(R.id.npBusinessMainLl);
            favourite.setId(R.id.CustomImageView);
        }
        // Only the exact text "1" marks a favourite, which gets the yellow card and a black label;
        // any other value gets the white card.
        boolean isFavourite = "1".equals(row[9]);
        main.setColorAndBackground(isFavourite ? getResources().getColor(R.color.FavouriteColor) : Color.WHITE,
                isFavourite ? R.drawable.rounded_square_yellow_dropshadow_privileges : R.drawable.rounded_square_white_dropshadow, true);
        favourite.setTextColor(isFavourite ? Color.BLACK : getResources().getColor(R.color.ViewPagerWholeBgColor));
        // The position is captured so that the tap reports this page's index, with 2 always as the
        // second argument.
        favourite.setOnClickListener(v -> sm3MDNew.core.actions.onItemClick(v, 2, position));
        ((ImageView) view.findViewById(R.id.npDetailImg)).setImageBitmap(sm3MDNew.core.readBitmap(row[8]));
        ((TextView) view.findViewById(R.id.npDetailLblTitle)).setText(TextFormatter.format(profile ? row[2] : row[3]));
        ((TextView) view.findViewById(R.id.npDetailLblInfo)).setText(TextFormatter.format(profile
                ? row[3] + "\n\n" + row[4] + "\n" + row[5] + (row[6].isEmpty() ? "" : "\n" + row[6])
                : row[2] + "\n\n" + row[4] + "\n\n" + row[5] + "\n"
                + sm3MDNew.core.formatDateRange(Long.parseLong(row[6]), Long.parseLong(row[7]), "~")));
        return view;
    }
}
