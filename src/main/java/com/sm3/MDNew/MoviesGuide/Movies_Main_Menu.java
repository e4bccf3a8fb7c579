/*
 * Shows the movies section menu and opens the screen for the tapped entry. onCreate builds the
 * titled frame, then populateMenu fills the list with labels, icons and stripe colors. Because the
 * labels and the screens it opens read from the shared sm3MDNew.core controller, both populateMenu
 * and onResume create and initialize it when it is null.
 */
package com.sm3.MDNew.MoviesGuide;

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

import app.evsato.AppController;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;

import app.adapter.RowAdapter;
import theme.ThemeColors;
import text.TextFormatter;

public class Movies_Main_Menu extends Activity implements AdapterView.OnItemClickListener {

    private ListView mListView;

    private void populateMenu() {
        if (sm3MDNew.core == null) {
            sm3MDNew.core = new AppController(Movies_Main_Menu.this);
            sm3MDNew.core.initialize();
        }

        mListView = (ListView) findViewById(R.id.ListviewWithCustomTitleLstV);
        mListView.setOnItemClickListener(this);
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_bottom_to_top_slide);
        mListView.setLayoutAnimation(controller);

        int language = sm3MDNew.core.getLanguageIndex(this);
        String[] menu = getResources().getStringArray(R.array.MoviesList_Eng);
        String[] subMenu;
        // The three icons are paired with the menu entries in order.
        int[] img = new int[]{R.drawable.movie_movie, R.drawable.movie_cinema, R.drawable.movie_favourite};

        RowAdapter adapter;
        // For language 0 with the flag set, the subtitles repeat the menu text; otherwise they
        // come from the controller, with language 0 replaced by 1.
        if (language == 0 && sm3MDNew.flag)
            adapter = new RowAdapter(this, menu, menu, img);
        else {
            subMenu = sm3MDNew.core.getLabels(language == 0 ? 1 : language, 5);
            adapter = new RowAdapter(this, menu, subMenu, img);
        }

        ThemeColors tc = new ThemeColors();
        int[] colors = tc.getColors();
        adapter.setStripeColors(colors);
        mListView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((sm3DIRApplication)getApplication()).getFirebaseAnalytics().setCurrentScreen(Movies_Main_Menu.this,
                getResources().getString(R.string.Movies_Main_MenuScreenName),
                null);

        // The no-title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.listview_with_custom_title);

        TextView txt = (TextView) this.findViewById(R.id.ListviewWithCustomTitleLblBackArrow);
        txt.setTypeface(TextFormatter.getTypeface(this));

        txt = (TextView) this.findViewById(R.id.ListviewWithCustomTitleLblTitle);
        String[] labels = getResources().getStringArray(R.array.MovieLabel);
        txt.setText(TextFormatter.format(labels[0]));
        txt.setTypeface(TextFormatter.getTypeface(this));

        // Tapping the title area, which holds the back arrow, closes this screen.
        this.findViewById(R.id.ListviewWithCustomTitleRlTitleText).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Movies_Main_Menu.this.finish();
            }
        });

        this.findViewById(R.id.ListviewWithCustomTitleRlTitle).setBackgroundResource(R.drawable.main_movie_gradient);

        View v = this.findViewById(R.id.ListViewWithCustomTitleLlSeparator);
        ThemeColors tc = new ThemeColors();
        int[] colors = tc.getColors();
        // The separator takes the second theme color, the same set that stripes the list rows.
        v.setBackgroundColor(colors[1]);

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.ViewPagerWholeBgColor));
        populateMenu();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i;

        // Position 2 opens the favourites screen; every other position opens MoviesGuide.
        if (position == 2) {
            i = new Intent();
            i.setClass(this, MovieFavourite.class);
        } else {
            i = new Intent();
            i.setClass(this, MoviesGuide.class);
            // MoviesGuide receives the tapped position under "MovieInfo".
            i.putExtra("MovieInfo", position);
        }

        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the screen is resumed, the controller is rebuilt if it is null, so code run after
        // returning here can rely on it.
        if (sm3MDNew.core == null) {
            sm3MDNew.core = new AppController(Movies_Main_Menu.this);
            sm3MDNew.core.initialize();
        }
    }
}
