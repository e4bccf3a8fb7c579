/*
 * The activity lists the movies of one cinema, whose details arrive as the "CinemaInfo" string
 * array extra, in a now-showing section and a coming-soon section, each led by a header row.
 * onCreate reads the extras before building the views. initViews sets up shared styling and calls
 * loadMovies, which queries the database on a background thread. UiHandler then hides the wait
 * dialog and attaches MoviesAdapter, which reads the nowShowing and comingSoon fields directly.
 * Tapping a movie opens MovieDetail with both lists; when it returns RESULT_OK with a non-empty
 * "FavPositions" list, both arrays are reloaded and the list refreshed.
 */
package com.sm3.MDNew.MoviesGuide;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.evsato.AppController;
import app.evsato.ViewBuilder;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.MyLinearLayout;

import analytics.AnalyticsKeys;
import phone.CallState;
import text.TextFormatter;

import java.util.ArrayList;

public class Cinema_Movie_List extends Activity {

    /**
     * One drawable, created once in initViews, is shared as the background of every booking-icon
     * label.
     */
    private GradientDrawable background;
    private Dialog dialog;
    private MoviesAdapter adapter;
    private Typeface typeface;
    /**
     * requestCode 1 both starts MovieDetail and is matched against its result in onActivityResult.
     */
    private int padding, languageIndex, requestCode = 1;
    private CallState helper;
    private ListView listView;

    /**
     * Index 0 is passed to the database queries, 1 is shown as the cinema name, 4 goes to the call
     * dialog, and a value of "0" at 5 hides booking.
     */
    private String[] cinemaInfo;
    /**
     * Each inner array holds one movie's string fields; the adapter treats a null array as a
     * section with neither header nor rows.
     */
    private String[][] nowShowing, comingSoon;
    /**
     * Created without a looper argument inside initViews, so its messages are handled on the
     * thread that ran onCreate.
     */
    private Handler handler;

    /**
     * Must run after setContentView and readIntentExtras, since it finds views by id and reads
     * cinemaInfo[1].
     */
    private void initViews() {

        if (sm3MDNew.core == null) {
            sm3MDNew.core = new AppController(this);
            sm3MDNew.core.initialize();
        }

        languageIndex = sm3MDNew.core.getLanguageIndex(this);
        typeface = sm3MDNew.core.typeface;
        helper = new CallState(this);
        padding = (int) getResources().getDimension(R.dimen.Padding8);
        background = sm3MDNew.core.createBackground(this, 1, getResources().getColor(R.color.Movie_Control_Btn_Red), 0, 0, 0, null);
        handler = new UiHandler();

        setupTitleBar();

        TextView lblCinemaName = (TextView) findViewById(R.id.CinemaMovieListLblCinemaName);
        lblCinemaName.setText(TextFormatter.format(cinemaInfo[1]));
        lblCinemaName.setTypeface(typeface);

        findViewById(R.id.CinemaMovieListScV).setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.CinemaMovieListLstV);
        listView.setVisibility(View.VISIBLE);
        // Removing the divider drawable but keeping a Padding6 height leaves an empty gap between
        // rows.
        listView.setDivider(null);
        listView.setDividerHeight((int) getResources().getDimension(R.dimen.Padding6));
        listView.setPadding(padding, 0, padding, 0);

        // Runs last because the handler it triggers attaches the adapter to listView, which must
        // already be assigned.
        loadMovies();
    }

    private void setupTitleBar() {
        TextView lblBackIcon = (TextView) findViewById(R.id.CinemaMovieListLblBackIcon);
        lblBackIcon.setTypeface(typeface);

        TextView lblTitle = (TextView) findViewById(R.id.CinemaMovieListLblTitle);
        lblTitle.setText(TextFormatter.format(sm3MDNew.core.getLabels(languageIndex, 5)[1]));
        lblTitle.setShadowLayer(0, 0, 0, Color.WHITE);
        lblTitle.setTypeface(typeface);

        // Tapping anywhere on the title area closes the activity.
        findViewById(R.id.CinemaMovieListRlTitleText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void loadMovies() {
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One timestamp is used for both queries so both sections are cut at the same
                // moment.
                long currentTime = System.currentTimeMillis();
                nowShowing = sm3MDNew.core.database.getNowShowing(cinemaInfo[0], currentTime);
                comingSoon = sm3MDNew.core.database.getComingSoon(cinemaInfo[0], currentTime);

                // The message content is ignored; UiHandler hides the dialog and builds the
                // adapter from the fields just set.
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * If there are no extras, cinemaInfo keeps its previous value.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            cinemaInfo = extras.getStringArray("CinemaInfo");
        }
    }

    private void setupAdapter() {
        adapter = new MoviesAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Rows are laid out as header, now-showing movies, header, coming-soon movies; with 3
     * now-showing and 2 coming-soon movies the headers sit at 0 and 4, movies at 1-3 and 5-6, and
     * getCount is 7.
     */
    private class MoviesAdapter extends BaseAdapter {

        /**
         * A value of -1 marks a header that does not exist.
         */
        private int headerPosition = -1, secondHeaderPosition = -1;

        public MoviesAdapter() {
            if (nowShowing != null) {
                headerPosition = 0;
                secondHeaderPosition = nowShowing.length + 1;
            } else {
                // With no now-showing list, headerPosition stays -1 and the coming-soon header
                // takes position 0.
                secondHeaderPosition = 0;
            }
        }

        @Override
        public int getCount() {
            // When comingSoon is null, secondHeaderPosition equals this count and so never matches
            // a real position.
            int count = (nowShowing != null ? (nowShowing.length + 1) : 0) + (comingSoon != null ? (comingSoon.length + 1) : 0);
            return count;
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
        public int getItemViewType(int position) {
            // Header rows are type 0 and movie rows type 1; with getViewTypeCount returning 2, a
            // recycled view always matches its row's type.
            if (position == headerPosition || position == secondHeaderPosition) {
                return 0;
            }

            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            // Typefaces and the shared background are applied only when a view is first built,
            // since recycled views keep them.
            if (convertView == null) {
                if (type == 0) {
                    convertView = sm3MDNew.core.createTextView(Cinema_Movie_List.this, "", R.style.MyTextStyleRedNormal, getResources().getColor(R.color.RedShadowColor), 8, Color.WHITE);
                } else {
                    convertView = getLayoutInflater().inflate(R.layout.movies_guide_fragment, null);
                    ((TextView) convertView.findViewById(R.id.MoviesGuideMoviesLblName)).setTypeface(typeface);
                    ((TextView) convertView.findViewById(R.id.MoviesGuideMoviesLblDescript)).setTypeface(typeface);
                    ((TextView) convertView.findViewById(R.id.MoviesGuideCinemaLblBooking)).setTypeface(typeface);
                    ((TextView) convertView.findViewById(R.id.MoviesGuideMoviesLblNextSymbol)).setTypeface(typeface);
                    ((TextView) convertView.findViewById(R.id.MoviesGuideCinemasLblName)).setTypeface(typeface);
                    ((TextView) convertView.findViewById(R.id.MoviesGuideCinemasLblAddress)).setTypeface(typeface);

                    TextView lblBooking = (TextView) convertView.findViewById(R.id.MoviesGuideCinemaLblBookingIcon);
                    lblBooking.setTypeface(typeface);
                    lblBooking.setBackgroundDrawable(background);
                }
            }

            if (type == 0) {
                // Only the now-showing label gets the "/ " prefix and formatHeaderText; the
                // coming-soon label is used as is.
                String header = position == headerPosition ? sm3MDNew.core.formatHeaderText("/ " + getResources().getStringArray(R.array.MovieListNowShowingLabels)[languageIndex]) : getResources().getStringArray(R.array.MovieListComingSoonLabels)[languageIndex];
                ((TextView) convertView).setText(TextFormatter.format(header));
            } else {
                bindItem(convertView, position);
            }

            return convertView;
        }

        // Positions before the second header belong to the now-showing list, the rest to coming-soon
        private View bindItem(View view, int position) {

            // With 3 now-showing movies, position 2 gives index 1 in nowShowing, and position 5
            // gives 5 - (3 + 2) = 0 in comingSoon; with nowShowing null, position 1 gives index 0
            // in comingSoon.
            boolean isItem1Active = position < secondHeaderPosition;

            int tempPos = isItem1Active ? position - 1 : (nowShowing != null ? position - (nowShowing.length + 2) : position - 1);
            String[] movieData = isItem1Active ? (nowShowing != null ? nowShowing[tempPos] : null) : (comingSoon != null ? comingSoon[tempPos] : null);

            // The inflated layout holds both a cinema block and a movie block; only the movie
            // block is used here.
            view.findViewById(R.id.MoviesGuideCinemasLl).setVisibility(View.GONE);
            MyLinearLayout mll = (MyLinearLayout) view.findViewById(R.id.MoviesGuideMoviesLl);
            mll.setVisibility(View.VISIBLE);

            // The language index, as a string, selects the localized text in fields 4, 5 and 11.
            String lang = "" + languageIndex;
            String date = sm3MDNew.core.getLocalizedValue(movieData[4], lang);
            String locality = sm3MDNew.core.getLocalizedValue(movieData[5], lang);
            String name = sm3MDNew.core.getLocalizedValue(movieData[11], lang);
            // Fields 9 and 10 are parsed as longs and formatted as a range joined by "~".
            String date_time = sm3MDNew.core.formatDateRange(Long.parseLong(movieData[9]), Long.parseLong(movieData[10]), "~");

            ((TextView) view.findViewById(R.id.MoviesGuideMoviesLblName)).setText(TextFormatter.format(movieData[1]));
            ImageView imageView = (ImageView) view.findViewById(R.id.MoviesGuideMoviesImgV);
            // A recycled view is reset to the placeholder so the previous row's image is not shown
            // while the queued download for this movie runs.
            imageView.setImageResource(R.drawable.wait);
            imageView.setAdjustViewBounds(true);

            sm3MDNew.core.queueDownload(Cinema_Movie_List.this, AnalyticsKeys.MOVIE_TABLE, movieData[0], imageView, locality, date, name, movieData[6], "android.widget.LinearLayout", 3, -1, (sm3MDNew.core.store.getStorageRoot() + (sm3MDNew.core.feedUpdater.movieGuidePath)));

            TextView lblDescript = (TextView) view.findViewById(R.id.MoviesGuideMoviesLblDescript);
            lblDescript.setText(date_time + "\n");
            // Windows line endings in field 8 are normalized to "\n" before formatting.
            lblDescript.append(TextFormatter.format(movieData[8].replaceAll("\r\n", "\n")));
            RelativeLayout rlBooking = (RelativeLayout) view.findViewById(R.id.MoviesGuideCinemaRlBooking);
            // Booking is shown per cinema, not per movie.
            if (cinemaInfo[5].equals("0")) {
                rlBooking.setVisibility(View.GONE);
            } else {
                rlBooking.setVisibility(View.VISIBLE);
                TextView lblBooking = (TextView) view.findViewById(R.id.MoviesGuideCinemaLblBooking);
                lblBooking.setText(TextFormatter.format("Booking"));

                TextView lblBookingIcon = (TextView) view.findViewById(R.id.MoviesGuideCinemaLblBookingIcon);
                lblBookingIcon.setText(TextFormatter.format(getResources().getString(R.string.mdLblCallIcon)));
                lblBookingIcon.setTag(tempPos);
                lblBookingIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewBuilder vb = sm3MDNew.core.viewBuilder;
                        vb.createFreeCallSponsorDialog(Cinema_Movie_List.this, cinemaInfo[1], cinemaInfo[4], helper).show();
                    }
                });
            }

            // The index is stored on the layout so the click listener reads it back from the
            // clicked view, not from a captured variable.
            mll.setPosition(tempPos);
            mll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current field arrays are passed, so the detail screen gets the lists as
                    // they are at click time.
                    openMovieDetail(((MyLinearLayout) view).getPosition(), nowShowing, comingSoon, isItem1Active);
                }
            });
            // Field 7 equal to 1 selects the favourite colour and yellow background; anything else
            // is reset to white, which recycled views need.
            if (Integer.parseInt(movieData[7]) == 1) {
                mll.setColorAndBackground(getResources().getColor(R.color.FavouriteColor), R.drawable.rounded_square_yellow_dropshadow_privileges, false);
            } else {
                mll.setColorAndBackground(Color.WHITE, R.drawable.rounded_square_white_dropshadow, false);
            }
            // Only the last row gets bottom padding; other rows are reset to zero because views
            // are reused.
            if (position >= getCount() - 1) {
                view.setPadding(0, 0, 0, padding);
            } else {
                view.setPadding(0, 0, 0, 0);
            }
            return view;
        }
    }

    /**
     * The first call only creates the dialog; later calls show it again only if it is hidden.
     */
    private void showLoading() {
        if (dialog == null) {
            dialog = sm3MDNew.core.viewBuilder.createWaitDialog(this, getResources().getStringArray(R.array.PleaseWaitLabels)[languageIndex]);
        } else if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void hideLoading() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            // Only a non-empty "FavPositions" list triggers a reload.
            if (data.getExtras() != null && ((ArrayList<String>) data.getExtras().get("FavPositions")).size() > 0) {
                // A null adapter means the first load has not finished, so there is nothing to
                // refresh.
                if (adapter == null) {
                    return;
                }

                long currentTime = System.currentTimeMillis();
                // Unlike loadMovies, this reload runs on the main thread without the wait dialog.
                nowShowing = sm3MDNew.core.database.getNowShowing(cinemaInfo[0], currentTime);
                comingSoon = sm3MDNew.core.database.getComingSoon(cinemaInfo[0], currentTime);

                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((sm3DIRApplication) getApplication()).getFirebaseAnalytics().setCurrentScreen(Cinema_Movie_List.this, getResources().getString(R.string.Cinema_Movie_ListScreenName), null /* class override */);

        // Extras are read first because initViews depends on cinemaInfo.
        readIntentExtras();

        // Window features must be requested before setContentView adds content.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cinema_movie_list);
        initViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared controller is recreated if it was cleared while the activity was in the
        // background.
        if (sm3MDNew.core == null) {
            sm3MDNew.core = new AppController(this);
            sm3MDNew.core.initialize();
        }
    }

    /**
     * Flattens both lists into the Bundle as counts plus one string array per row under indexed
     * keys; MovieDetail must read back exactly these key names, including "Itme1Count".
     */
    public void openMovieDetail(int tempPos, String[][] nowShowing, String[][] comingSoon, boolean isItem1Active) {

        Bundle movieDetail = new Bundle();
        int len = nowShowing != null ? nowShowing.length : 0;
        movieDetail.putInt("Itme1Count", len);
        String[] tempArray;
        int i;
        for (i = 0; i < len; i += 1) {
            tempArray = nowShowing[i];
            movieDetail.putStringArray("Item1Data" + i, tempArray);
        }
        len = comingSoon != null ? comingSoon.length : 0;
        movieDetail.putInt("Item2Count", len);
        for (i = 0; i < len; i += 1) {
            tempArray = comingSoon[i];
            movieDetail.putStringArray("Item2Data" + i, tempArray);
        }

        movieDetail.putInt("SelectedPosition", tempPos);
        movieDetail.putBoolean("IsItem1Active", isItem1Active);
        movieDetail.putBoolean("IsFromCinema", true);
        // Only cinema fields 0, 1, 4 and 5 are passed on, in that order.
        movieDetail.putStringArray("CinemaInfoForDetail", new String[]{cinemaInfo[0], cinemaInfo[1], cinemaInfo[4], cinemaInfo[5]});
        movieDetail.putBoolean("IsFromFavList", false);

        Intent intent = new Intent(Cinema_Movie_List.this, MovieDetail.class);
        intent.putExtras(movieDetail);
        // Started for a result so onActivityResult can refresh the list after favourites change.
        startActivityForResult(intent, requestCode);
    }

    /**
     * Every message, whatever its content, hides the wait dialog and builds a fresh adapter from
     * the current arrays.
     */
    private class UiHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            hideLoading();
            setupAdapter();
        }
    }
}
