/*
 * Turns two string tables, now-showing and coming-soon movies, into one ListView with a header row
 * in front of each non-null table. The constructor and setData work out the two header positions,
 * and getCount, getItemViewType and bindMovieRow all turn list positions into table indexes from
 * them, so the tables should be replaced only through setData. getView builds a view once per type
 * and then binds it: headers get a localized label, and movie rows get text, an image download
 * request and a click handler that passes the table index back to the shared controller. A third
 * view type inflates a cinema card whose text and share buttons are read from the nowShowingRows
 * columns.
 */
package com.sm3.MDNew.MoviesGuide;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.MyLinearLayout;

import java.io.File;

import analytics.AnalyticsKeys;
import text.TextFormatter;

public class MoviesGuideAdapter extends BaseAdapter {
    private Activity activity;
    private Typeface typeface;
    private GradientDrawable buttonBackground;
    private int padding;
    private String[][] nowShowingRows;
    private String[][] comingSoonRows;
    /**
     * List position of the now-showing header; -1 means there is no now-showing section.
     */
    private int firstHeaderIndex = -1;
    /**
     * List position of the coming-soon header; it follows the now-showing rows, or is 0 when there
     * are none.
     */
    private int secondHeaderIndex = -1;

    public MoviesGuideAdapter(Activity activity, String[][] nowShowingRows, String[][] comingSoonRows) {
        this.activity = activity;
        this.nowShowingRows = nowShowingRows;
        this.comingSoonRows = comingSoonRows;
        typeface = TextFormatter.getTypeface(activity);
        padding = (int) activity.getResources().getDimension(R.dimen.Padding8);
        // Header rows: one before the now-showing rows, one after them
        if (nowShowingRows != null) {
            firstHeaderIndex = 0;
            // Example: 3 now-showing rows put the headers at 0 and 4, the movies at 1 to 3 and the
            // coming-soon rows from 5 on.
            secondHeaderIndex = nowShowingRows.length + 1;
        } else
            secondHeaderIndex = 0;
    }

    protected void setData(String[][] nowShowingRows, String[][] comingSoonRows) {
        this.nowShowingRows = nowShowingRows;
        this.comingSoonRows = comingSoonRows;
        if (nowShowingRows != null) {
            firstHeaderIndex = 0;
            secondHeaderIndex = nowShowingRows.length + 1;
        } else {
            // The first index has to be reset here, because an earlier call may have set it to 0
            // while the new table is null.
            firstHeaderIndex = -1;
            secondHeaderIndex = 0;
        }

        // Makes the ListView ask again for the count and for every visible row, so the new header
        // positions take effect.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Without any header, the list is just the now-showing rows.
        if (firstHeaderIndex < 0 && secondHeaderIndex < 0)
            return nowShowingRows != null ? nowShowingRows.length : 0;

        // Each non-null table adds its rows plus one header: 3 now-showing and 2 coming-soon rows
        // give 4 + 3 = 7 positions.
        return (nowShowingRows != null ? nowShowingRows.length + 1 : 0) + (comingSoonRows != null ? comingSoonRows.length + 1 : 0);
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
    public int getViewTypeCount() {
        // Three types give the ListView separate recycling pools, so a convertView passed back to
        // getView was always built for the same type, and the casts when binding match it.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (firstHeaderIndex < 0 && secondHeaderIndex < 0)
            return 2;

        // Both header positions use type 0; every other position is a movie row.
        if (position == firstHeaderIndex || position == secondHeaderIndex)
            return 0;

        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        // Views are only built here when nothing can be recycled; styling done once per view
        // happens at creation, and the data for each position is bound below.
        if (convertView == null) {
            if (type == 0)
                convertView = sm3MDNew.core.createTextView(activity, "", R.style.MyTextStyleRedNormal,
                        activity.getResources().getColor(R.color.RedShadowColor), 8, -1);
            else if (type == 1) {
                convertView = activity.getLayoutInflater().inflate(R.layout.row2img1, parent, false);
                initRowViews(convertView);
            } else {
                convertView = activity.getLayoutInflater().inflate(R.layout.movies_guide_fragment, null);
                setupContactIcons(convertView);
            }
        }

        if (type == 0) {
            // The language index picks the label from the string array, so each header array needs
            // an entry for every index this can return.
            int language = sm3MDNew.core.getLanguageIndex(activity);
            String[] headers;
            String label;

            if (position == firstHeaderIndex) {
                headers = activity.getResources().getStringArray(R.array.MovieListNowShowingLabels);
                // Only the now-showing header gets the "/ " prefix and the extra header
                // formatting.
                label = "/ " + headers[language];
                label = sm3MDNew.core.formatHeaderText(label);
            } else {
                headers = activity.getResources().getStringArray(R.array.MovieListComingSoonLabels);
                label = headers[language];
            }

            TextView tv = (TextView) convertView;
            tv.setText(TextFormatter.format(label));
        } else if (type == 1)
            bindMovieRow(position, convertView);
        else
            bindCinemaRow(position, convertView);

        return convertView;
    }

    /**
     * Styling done once for a new movie row: both labels can wrap to two lines, and the "more"
     * label is made visible and pinned to the bottom-right corner.
     */
    private void initRowViews(View convertView) {
        RelativeLayout tHoler = (RelativeLayout) convertView.findViewById(R.id.r2Img1LlTextHolder);
        LinearLayout.LayoutParams lp;
        TextView tv;

        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.TOP;
        tHoler.setLayoutParams(lp);

        tv = (TextView) convertView.findViewById(R.id.r2Img1_lbl1);
        tv.setSingleLine(false);
        tv.setMaxLines(2);
        tv.setTextAppearance(activity, R.style.MyTextStyleRedSmall);
        tv.setTypeface(typeface, Typeface.BOLD);

        tv = (TextView) convertView.findViewById(R.id.r2Img1_lbl2);
        tv.setSingleLine(false);
        tv.setMaxLines(2);
        tv.setTextAppearance(activity, R.style.MyTextStyleBlackSmall);
        tv.setTypeface(typeface);

        tv = (TextView) convertView.findViewById(R.id.r2Img1_lblMore);
        tv.setVisibility(View.VISIBLE);
        tv.setTypeface(typeface);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tv.setLayoutParams(rlp);
    }

    private void bindMovieRow(int position, View convertView) {
        String[] row = null;
        int index;
        boolean isNowShowing;
        TextView tv;
        ImageView img;

        // Positions before the second header belong to the now-showing section; with 3 now-showing
        // rows, positions 1 to 3 qualify.
        isNowShowing = position < secondHeaderIndex;

        if (isNowShowing) {
            if (nowShowingRows != null) {
                // Subtracts the leading header, so position 1 maps to index 0.
                index = position - 1;
                row = nowShowingRows[index];
            } else
                index = position;
        } else {
            // Skips both headers and the now-showing rows: with 3 now-showing rows, position 5
            // maps to 5 - (3 + 2) = 0.
            if (nowShowingRows != null)
                index = position - (nowShowingRows.length + 2);
            else if (position < 1)
                index = position;
            else
                index = position - 1;
            // With no now-showing table the only header is at 0, so position 1 maps to coming-soon
            // index 0.
            row = comingSoonRows[index];
        }

        tv = (TextView) convertView.findViewById(R.id.r2Img1_lbl1);
        tv.setText(TextFormatter.format(row[1]));

        tv = (TextView) convertView.findViewById(R.id.r2Img1_lbl2);
        tv.setText(TextFormatter.format(row[2]));

        img = (ImageView) convertView.findViewById(R.id.r2Img1_img);
        // A placeholder shows until the queued image request supplies the real picture.
        img.setImageResource(R.drawable.wait);

        String dir = sm3MDNew.core.store.getStorageRoot();

        String highResFile = sm3MDNew.core.buildPath(row[4], dir);
        String lowResUrl = sm3MDNew.core.buildPath(row[5], dir);
        String defaultFile = sm3MDNew.core.buildPath(row[8], dir);
        // The preview file sits beside the high-res file, at its path plus the preview suffix.
        String cacheFile = highResFile + sm3MDNew.core.feedUpdater.previewSuffix;

        // Source and target of the image depend on which files are already on disk
        if (!new File(cacheFile).exists()) {
            // With no preview yet, an existing high-res file is used as the source for the
            // preview; if that is missing too, the low-res URL is fetched into the high-res path.
            // Once a preview exists, the low-res URL is queued into the preview path instead.
            if (new File(highResFile).exists())
                sm3MDNew.core.queueDownload(activity, AnalyticsKeys.MOVIE_TABLE, row[0], img,
                        highResFile, cacheFile,
                        defaultFile, row[6],
                        "android.widget.LinearLayout", 7,
                        -1, sm3MDNew.core.store.getStorageRoot() + sm3MDNew.core.feedUpdater.movieGuidePath);
            else
                sm3MDNew.core.queueDownload(activity, AnalyticsKeys.MOVIE_TABLE, row[0], img,
                        lowResUrl, highResFile,
                        defaultFile, row[6],
                        "android.widget.LinearLayout", 7,
                        -1, sm3MDNew.core.store.getStorageRoot() + sm3MDNew.core.feedUpdater.movieGuidePath);
        } else {
            sm3MDNew.core.queueDownload(activity, AnalyticsKeys.MOVIE_TABLE, row[0], img,
                    lowResUrl, cacheFile,
                    defaultFile, row[6],
                    "android.widget.LinearLayout", 7,
                    -1, sm3MDNew.core.store.getStorageRoot() + sm3MDNew.core.feedUpdater.movieGuidePath);
        }

        // The width comes from preferences; adjustViewBounds with FIT_CENTER keeps the image's
        // aspect ratio at that width.
        int iSize = com.sm3.MDNew.ygn.Prefs.getIconSize(activity);
        img.getLayoutParams().width = iSize;
        img.setAdjustViewBounds(true);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);

        LinearLayout LlMain = (LinearLayout) convertView.findViewById(R.id.r2Img1LlMain);
        // The click handler reads the section and index from these tags when clicked, and reads
        // the tables from the adapter fields, so it always uses the data from the latest setData.
        LlMain.setTag(R.id.id_list_position, index);
        LlMain.setTag(R.id.id_list_type, isNowShowing);
        LlMain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean isNowShowing = (boolean) view.getTag(R.id.id_list_type);
                int index = (int) view.getTag(R.id.id_list_position);
                sm3MDNew.core.actions.onListUpdated(index, nowShowingRows, comingSoonRows, isNowShowing);
            }
        });
        // A value of 1 in column 7 picks the highlighted background; a value that is not numeric
        // throws NumberFormatException.
        LlMain.setBackgroundResource(Integer.parseInt(row[7]) == 1
                ? R.drawable.rounded_square_yellow_dropshadow_privileges
                : R.drawable.rounded_square_white_dropshadow);

        LlMain.setPadding(padding, padding, padding, padding);

        // Fresh layout params on every bind make sure a recycled view that was once the last row
        // loses its extra bottom margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = padding;
        lp.rightMargin = padding;
        if (position == getCount() - 1)
            lp.bottomMargin = padding;

        LlMain.setLayoutParams(lp);
    }

    /**
     * Setup done once for a new cinema view: it hides the movie section of the inflated layout,
     * shows the cinema card and fills the call, e-mail and SMS buttons with icon strings and the
     * shared button background.
     */
    private void setupContactIcons(View v) {
        TextView tv;

        v.findViewById(R.id.MoviesGuideMoviesLl).setVisibility(View.GONE);
        v.findViewById(R.id.MoviesGuideCinemasLl).setVisibility(View.VISIBLE);
        v.findViewById(R.id.MoviesGuideCinemasLl).setBackgroundResource(R.drawable.rounded_square_white_dropshadow);

        tv = (TextView) v.findViewById(R.id.MoviesGuideCinemasLblName);
        tv.setTypeface(typeface);

        tv = (TextView) v.findViewById(R.id.MoviesGuideCinemasLblAddress);
        tv.setTypeface(typeface);

        tv = (TextView) v.findViewById(R.id.MoviesGuideCinemasLblBooking);
        tv.setText(TextFormatter.format(activity.getResources().getString(R.string.mdLblCallIcon)));
        tv.setTypeface(typeface);
        tv.setBackgroundDrawable(buttonBackground);

        tv = (TextView) v.findViewById(R.id.MoviesGuideCinemasLblEmail);
        tv.setText(TextFormatter.format(activity.getResources().getString(R.string.mdLblEmailIcon)));
        tv.setTypeface(typeface);
        tv.setBackgroundDrawable(buttonBackground);

        tv = (TextView) v.findViewById(R.id.MoviesGuideCinemasLblSms);
        tv.setText(TextFormatter.format(activity.getResources().getString(R.string.mdLblSMSIcon)));
        tv.setTypeface(typeface);
        tv.setBackgroundDrawable(buttonBackground);
    }

    /**
     * The position is used directly as the nowShowingRows index, with no header offset. Column 1
     * is the name, columns 2 to 4 form the address and column 5 switches sharing on or off.
     */
    private void bindCinemaRow(int position, View convertView) {
        TextView tv;
        LinearLayout ll;

        tv = (TextView) convertView.findViewById(R.id.MoviesGuideCinemasLblName);
        tv.setText(TextFormatter.format(nowShowingRows[position][1]));

        tv = (TextView) convertView.findViewById(R.id.MoviesGuideCinemasLblAddress);
        String text = buildAddress(position);
        tv.setText(TextFormatter.format(text));

        ll = (LinearLayout) convertView.findViewById(R.id.MoviesGuideCinemasLlShare);
        tv = (TextView) convertView.findViewById(R.id.MoviesGuideCinemasLblBooking);
        TextView tv2 = (TextView) convertView.findViewById(R.id.MoviesGuideCinemasLblEmail);
        TextView tv3 = (TextView) convertView.findViewById(R.id.MoviesGuideCinemasLblSms);

        // Each button carries its row position so the handlers read it at click time rather than
        // from the bind call.
        tv.setTag(position);
        tv2.setTag(position);
        tv3.setTag(position);

        // The call, e-mail and SMS bar shows only when column 5 equals 1; otherwise it is hidden
        // and its handlers are left unchanged.
        if (Integer.parseInt(nowShowingRows[position][5]) == 1) {
            ll.setVisibility(View.VISIBLE);

            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    // The booking action receives the name and column 4 as two single-element
                    // rows, together with action code 4.
                    String[][] msgs = new String[][]{
                            {nowShowingRows[pos][1]},
                            {nowShowingRows[pos][4]}
                    };

                    sm3MDNew.core.actions.onMenuAction(4, (int) pos, msgs);
                }
            });
            tv2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    String text = buildShareText(pos);
                    // The e-mail uses the cinema name as the subject and the share text followed
                    // by the advertising string as the body.
                    sm3MDNew.core.sendEmail(activity, nowShowingRows[pos][1], text + "\n" + activity.getResources().getString(R.string.sm3AdvText), null);
                }
            });

            tv3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String text = buildShareText((int) v.getTag());
                    sm3MDNew.core.sendSms(activity, text, true, null);
                }
            });
        } else
            ll.setVisibility(View.GONE);

        MyLinearLayout mLayout = (MyLinearLayout) convertView.findViewById(R.id.MoviesGuideCinemasLl);
        mLayout.setTag(position);
        mLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int pos = (int) v.getTag();
                // Tapping the card hands the whole table and the position to the controller with
                // action code 8.
                sm3MDNew.core.actions.onMenuAction(8, (int) pos, nowShowingRows);
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = padding;
        lp.rightMargin = padding;
        RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.MoviesGuideRlMain);
        // Only the last row gets bottom spacing; other rows reset the padding, because a recycled
        // view may have been the last row before.
        if (position == getCount() - 1) {
            lp.bottomMargin = padding;
            rl.setPadding(0, 0, 0, padding);
        } else
            rl.setPadding(0, 0, 0, 0);

        mLayout.setLayoutParams(lp);
    }

    /**
     * Share text is the cinema name on its own line, followed by the formatted address.
     */
    private String buildShareText(int position) {
        StringBuffer text = new StringBuffer();
        String cinemaName;

        cinemaName = nowShowingRows[position][1];
        text.append(cinemaName + "\n");

        text.append(buildAddress(position));

        return text.toString();
    }

    private String buildAddress(int position) {
        String addLine;
        String text;

        addLine = nowShowingRows[position][2];
        if (addLine.trim().length() > 0)
            addLine += "\u104a ";
        text = addLine;

        addLine = nowShowingRows[position][3];
        addLine += "\u104b";
        text += addLine;

        addLine = nowShowingRows[position][4];
        if (addLine.trim().length() > 0)
            addLine = "\n" + addLine;
        else
            addLine = "";
        text += addLine;

        return text;
    }
}
