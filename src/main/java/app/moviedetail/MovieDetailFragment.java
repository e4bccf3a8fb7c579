/*
 * Builds a movie detail screen from string arrays passed in the fragment's arguments, using the
 * shared static controller sm3MDNew.core for styling, downloads and actions. onCreate creates that
 * controller if it is absent, then reads the movie row, the now-showing and coming cinema rows,
 * and the labels picked by the language index. onCreateView then stacks the list label and the
 * inflated detail card in a scroll view and overlays a pin icon at the top right. The card holds
 * the movie name, a poster queued for download, detail text and one item per cinema. Contact icon
 * clicks and the pin click are forwarded to core.actions. All view building relies on the fields
 * that onCreate has already filled.
 */
package app.moviedetail;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import analytics.AnalyticsKeys;

import app.evsato.AppController;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.MyLinearLayout;

import java.util.Vector;

import text.TextFormatter;
import theme.ThemeColors;

public class MovieDetailFragment
  extends Fragment
{
  private String comingSoonLabel;
  /**
   * Stays null when comingCinemaCount is 0 or absent; each row is read at columns 1 to 6 when
   * items are built.
   */
  private String[][] comingCinemas;
  /**
   * One drawable instance is set as the background of every contact icon in every icon row.
   */
  private GradientDrawable buttonBackground;
  private int activeTextColor;
  private int inactiveTextColor;
  private boolean isNowShowing;
  /**
   * When true, column 11 of movieData replaces column 8 as the third download path.
   */
  private boolean itemTypeFlag;
  private String listLabel;
  private String nowShowingLabel;
  private String[][] nowShowingCinemas;
  /**
   * Columns 0 to 8 and 11 are read; column 7 is parsed as an int and decides the favourite styling
   * of both the card and the pin.
   */
  private String[] movieData;
  private Typeface typeface;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Every later call goes through this static controller, so the fragment creates and
    // initializes it when it is the first to need it.
    if (sm3MDNew.core == null)
    {
      sm3MDNew.core = new AppController(requireContext());
      sm3MDNew.core.initialize();
    }
    int languageIndex = sm3MDNew.core.getLanguageIndex(requireContext());
    // Each label array is indexed by the language index, so every array needs an entry for every
    // index the controller can return.
    nowShowingLabel = getResources().getStringArray(R.array.MovieDetailNowShowingLabels)[languageIndex];
    comingSoonLabel = getResources().getStringArray(R.array.MovieDetailComingSoonLabels)[languageIndex];
    buttonBackground = sm3MDNew.core.createBackground(requireActivity(), 1, getResources().getColor(R.color.Movie_Control_Btn_Red), 0, 0, 0, null);
    Bundle arguments = getArguments();
    if (arguments != null)
    {
      // The movie arrives as one string array, and each cinema arrives as a separate array under a
      // numbered key.
      movieData = arguments.getStringArray("MVDetailData");
      isNowShowing = arguments.getBoolean("isNowShowing");
      if (isNowShowing) {
        listLabel = getResources().getStringArray(R.array.MovieListNowShowingLabels)[languageIndex];
      } else {
        listLabel = getResources().getStringArray(R.array.MovieListComingSoonLabels)[languageIndex];
      }
      // For example, a count of 2 reads "nowShowCinema_0" and then "nowShowCinema_1" in order; a
      // missing key makes getInt return 0, which leaves the field null.
      int nowShowCount = arguments.getInt("nowShowCinemaCount");
      if (nowShowCount > 0)
      {
        Vector cinemas = new Vector();
        for (int j = 0; j < nowShowCount; j++) {
          cinemas.add(arguments.getStringArray("nowShowCinema_" + j));
        }
        // Passing an empty String[0][] lets toArray return a String[][] sized to the vector.
        nowShowingCinemas = ((String[][])cinemas.toArray(new String[0][]));
      }
      int comingCount = arguments.getInt("comingCinemaCount");
      if (comingCount > 0)
      {
        Vector cinemas = new Vector();
        for (int j = 0; j < comingCount; j++) {
          cinemas.add(arguments.getStringArray("comingCinema_" + j));
        }
        comingCinemas = ((String[][])cinemas.toArray(new String[0][]));
      }
      itemTypeFlag = arguments.getBoolean(getResources().getString(R.string.IntentExtra_ItemType));
    }
    typeface = sm3MDNew.core.typeface;
    // -16777216 is the ARGB int for opaque black, used for the favourite pin.
    activeTextColor = -16777216;
    inactiveTextColor = getResources().getColor(R.color.ViewPagerWholeBgColor);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    RelativeLayout rootLayout = new RelativeLayout(requireContext());
    // -1 is MATCH_PARENT for both width and height.
    rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
    ScrollView scrollView = new ScrollView(requireContext());
    scrollView.removeAllViews();
    scrollView.setVerticalScrollBarEnabled(false);
    scrollView.setVerticalFadingEdgeEnabled(false);
    LinearLayout contentLayout = new LinearLayout(requireContext());
    // Orientation 1 is vertical, so the label sits above the detail card and both scroll together.
    contentLayout.setOrientation(1);
    contentLayout.removeAllViews();
    contentLayout.addView(sm3MDNew.core.createTextView(requireActivity(), listLabel, R.style.MyTextStyleRedNormal, getResources().getColor(R.color.RedShadowColor), 8, -1));
    contentLayout.addView(createDetailView(inflater, container, savedInstanceState));
    scrollView.addView(contentLayout);
    int i = (int)getResources().getDimension(R.dimen.Padding8);
    scrollView.setPadding(i, 0, i, 0);
    // The pin is added after the scroll view, so the RelativeLayout draws it on top, and it stays
    // in place while the content scrolls.
    rootLayout.addView(scrollView, new RelativeLayout.LayoutParams(-1, -1));
    int iconSize = (int)getResources().getDimension(R.dimen.map_custom_icon_size);
    RelativeLayout.LayoutParams pinParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
    pinParams.topMargin = i;
    // The extra Padding5 moves the pin further in than the scroll view's own side padding.
    pinParams.rightMargin = i + (int)getResources().getDimension(R.dimen.Padding5);
    // aligned to the parent's right edge
    pinParams.addRule(11);
    rootLayout.addView(createPinIcon(), pinParams);
    return rootLayout;
  }
  
  private View createDetailView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // With a null root, the layout's root params are not applied, and the view takes
    // contentLayout's default params when it is added.
    View view = inflater.inflate(R.layout.movie_detail_fragment, null);
    TextView nameLabel = (TextView)view.findViewById(R.id.MovieDetailLblMvName);
    nameLabel.setText(TextFormatter.format(movieData[1]));
    nameLabel.setTypeface(typeface);
    ImageView posterImage = (ImageView)view.findViewById(R.id.MovieDetailImgV);
    posterImage.setImageResource(R.drawable.wait);
    posterImage.setAdjustViewBounds(true);
    String baseUrl = sm3MDNew.core.store.getStorageRoot();
    // All three paths resolve against the same storage root.
    String firstUrl = sm3MDNew.core.buildPath(movieData[4], baseUrl);
    String secondUrl = sm3MDNew.core.buildPath(movieData[5], baseUrl);
    String thirdUrl;
    if (itemTypeFlag) {
      thirdUrl = sm3MDNew.core.buildPath(movieData[11], baseUrl);
    } else {
      thirdUrl = sm3MDNew.core.buildPath(movieData[8], baseUrl);
    }
    // The "wait" drawable shows until the queued download fills posterImage; note that secondUrl
    // is passed before firstUrl.
    sm3MDNew.core.queueDownload(requireActivity(), AnalyticsKeys.MOVIE_TABLE, movieData[0], posterImage, secondUrl, firstUrl, thirdUrl, movieData[6], "android.widget.LinearLayout", 3, -1, sm3MDNew.core.store.getStorageRoot() + sm3MDNew.core.feedUpdater.movieGuidePath);
    TextView detailLabel = (TextView)view.findViewById(R.id.MovieDetailLblDetailInfo);
    // Shows column 3 first, then column 2 on the next line.
    detailLabel.setText(sm3MDNew.core.formatDetail(movieData[3]));
    detailLabel.append("\n" + sm3MDNew.core.formatDetail(movieData[2]));
    detailLabel.setTypeface(typeface);
    LinearLayout cinemasLayout = (LinearLayout)view.findViewById(R.id.MovieDetailLlCinemas);
    int i;
    if (nowShowingCinemas != null) {
      i = nowShowingCinemas.length;
    } else {
      i = 0;
    }
    int j;
    if (comingCinemas != null) {
      j = comingCinemas.length;
    } else {
      j = 0;
    }
    int k = (int)getResources().getDimension(R.dimen.Padding6);
    // A null array counts as 0; the section is shown (visibility 0) if either list has an item and
    // hidden (8, GONE) otherwise.
    if ((i >= 1) || (j >= 1))
    {
      cinemasLayout.setVisibility(0);
      // Clears any children from the inflated layout before the cinema views are added.
      cinemasLayout.removeAllViews();
      if (i > 0)
      {
        cinemasLayout.addView(sm3MDNew.core.createTextView(requireActivity(), nowShowingLabel, R.style.MyTextStyleRedNormal, getResources().getColor(R.color.RedShadowColor), 0, -1));
        cinemasLayout.addView(sm3MDNew.core.createSpacer(requireContext(), -1, k, -1));
        for (int n = 0; n < i; n++)
        {
          // Reorders the row so columns 1, 4, 2 and 3 become indices 0 to 3: the name, extra text,
          // the value the icon click reads, and the contact switch; columns 5 and 6 hold the start
          // and end of the show period.
          String[] cinemaInfo = new String[] { nowShowingCinemas[n][1], nowShowingCinemas[n][4], nowShowingCinemas[n][2], nowShowingCinemas[n][3] };
          cinemasLayout.addView(createCinemaItem(n, cinemaInfo, new String[] { nowShowingCinemas[n][5], nowShowingCinemas[n][6] }));
          // Spacers go only between items, never after the last one.
          if (n < i - 1) {
            cinemasLayout.addView(sm3MDNew.core.createSpacer(requireContext(), -1, k, -1));
          }
        }
      }
      if (j > 0)
      {
        // This spacer is added even when there are no now-showing items, so the coming section
        // then starts with a gap.
        cinemasLayout.addView(sm3MDNew.core.createSpacer(requireContext(), -1, k, -1));
        cinemasLayout.addView(sm3MDNew.core.createTextView(requireActivity(), comingSoonLabel, R.style.MyTextStyleRedNormal, getResources().getColor(R.color.RedShadowColor), 0, -1));
        cinemasLayout.addView(sm3MDNew.core.createSpacer(requireContext(), -1, k, -1));
        for (int n = 0; n < j; n++)
        {
          String[] cinemaInfo = new String[] { comingCinemas[n][1], comingCinemas[n][4], comingCinemas[n][2], comingCinemas[n][3] };
          // The position is offset by i so numbering continues; for example, 2 now-showing and 3
          // coming cinemas give positions 2, 3 and 4.
          cinemasLayout.addView(createCinemaItem(i + n, cinemaInfo, new String[] { comingCinemas[n][5], comingCinemas[n][6] }));
          if (n < j - 1) {
            cinemasLayout.addView(sm3MDNew.core.createSpacer(requireContext(), -1, k, -1));
          }
        }
      }
    }
    else
    {
      cinemasLayout.setVisibility(8);
    }
    MyLinearLayout mainLayout = (MyLinearLayout)view.findViewById(R.id.MovieDetailLlMain);
    // Column 7 must parse as an int: 1 selects the favourite colour and the yellow background, and
    // any other value selects white.
    if (Integer.parseInt(movieData[7]) == 1) {
      mainLayout.setColorAndBackground(getResources().getColor(R.color.FavouriteColor), R.drawable.rounded_square_yellow_dropshadow_privileges, true);
    } else {
      mainLayout.setColorAndBackground(-1, R.drawable.rounded_square_white_dropshadow, true);
    }
    view.setPadding(0, 0, 0, (int)getResources().getDimension(R.dimen.Padding8));
    return view;
  }
  
  private LinearLayout createCinemaItem(int position, String[] cinemaInfo, String[] showPeriod)
  {
    LinearLayout itemLayout = new LinearLayout(requireContext());
    itemLayout.setOrientation(1);
    itemLayout.setBackgroundResource(R.drawable.rounded_square_white_dropshadow);
    int i = (int)getResources().getDimension(R.dimen.Padding5);
    itemLayout.setPadding(i, i, i, i);
    TextView nameView = new TextView(requireContext());
    nameView.setText(TextFormatter.format(cinemaInfo[0]));
    nameView.setTextAppearance(requireContext(), R.style.MyTextStyleRedNormal);
    nameView.setTypeface(typeface);
    nameView.setPadding(i, 0, i, i);
    itemLayout.addView(nameView);
    TextView infoView = new TextView(requireContext());
    // Both period values must parse as long or a NumberFormatException is thrown; the trailing
    // newline pushes cinemaInfo[1] onto its own line.
    infoView.setText(String.format("%s\n", TextFormatter.format(sm3MDNew.core.formatDateRange(Long.parseLong(showPeriod[0]), Long.parseLong(showPeriod[1]), "~"))));
    infoView.append(TextFormatter.format(cinemaInfo[1]));
    infoView.setTextAppearance(requireContext(), R.style.MyTextStyleBlack);
    infoView.setTypeface(TextFormatter.getTypeface(requireContext()));
    infoView.setPadding(i, 0, i, 0);
    itemLayout.addView(infoView);
    LinearLayout.LayoutParams iconRowParams = new LinearLayout.LayoutParams(-2, -2);
    // Gravity 5 is RIGHT, which aligns the icon row to the item's right edge.
    iconRowParams.gravity = 5;
    // contact icons are only shown when the cinema allows contact
    if (cinemaInfo[3].equals("1"))
    {
      // The call, email and SMS icons keep this order, and their index 0 to 2 becomes iconPosition
      // on click.
      String[] icons = new String[] { getResources().getString(R.string.mdLblCallIcon), getResources().getString(R.string.mdLblEmailIcon), getResources().getString(R.string.mdLblSMSIcon) };
      itemLayout.addView(createIconRow(icons, cinemaInfo), iconRowParams);
    }
    return itemLayout;
  }
  
  private View createIconRow(String[] icons, String[] cinemaInfo)
  {
    LinearLayout rowLayout = new LinearLayout(requireContext());
    // Orientation 0 lays the icons out horizontally.
    rowLayout.setOrientation(0);
    int k = icons.length;
    int i = (int)getResources().getDimension(R.dimen.map_custom_icon_size);
    int j = (int)getResources().getDimension(R.dimen.Padding5);
    int m = (int)getResources().getDimension(R.dimen.Padding2);
    for (int n = 0; n < k; n++)
    {
      TextView iconView = new TextView(requireContext());
      iconView.setText(TextFormatter.format(icons[n]));
      iconView.setTextAppearance(requireContext(), R.style.MyTextStyleIcon);
      iconView.setTypeface(typeface);
      iconView.setGravity(17);
      iconView.setPadding(m, m, m, m);
      iconView.setBackgroundDrawable(buttonBackground);
      LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(i, i);
      // The right margin is applied only between icons, so the last icon sits flush against the
      // row padding.
      if (n < k - 1) {
        iconParams.rightMargin = j;
      }
      iconView.setLayoutParams(iconParams);
      // The position and the cinema info are stored as tags, and the listener reads them back from
      // the clicked view.
      iconView.setTag(R.id.id_list_position, Integer.valueOf(n));
      iconView.setTag(R.id.id_list_type, cinemaInfo);
      iconView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View clickedView)
        {
          int iconPosition = (Integer)clickedView.getTag(R.id.id_list_position);
          String[] info = (String[])clickedView.getTag(R.id.id_list_type);
          // Sends action code 4 with the icon index and a one-row table holding cinemaInfo[0] and
          // cinemaInfo[2], which are cinema columns 1 and 2.
          sm3MDNew.core.actions.onMenuAction(4, iconPosition, new String[][] { { info[0], info[2] } });
        }
      });
      rowLayout.addView(iconView);
    }
    rowLayout.setPadding(j, j, j, j);
    return rowLayout;
  }
  
  private View createPinIcon()
  {
    int i = (int)getResources().getDimension(R.dimen.map_custom_icon_size);
    int j = (int)getResources().getDimension(R.dimen.Padding2);
    TextView pinView = new TextView(requireContext());
    pinView.setId(R.id.CustomImageView);
    // The background colour is the first entry of ThemeColors.getColors().
    pinView.setBackgroundDrawable(sm3MDNew.core.createBackground(requireActivity(), 1, new ThemeColors().getColors()[0], 0, 0, 0, null));
    pinView.setGravity(17);
    pinView.setTextAppearance(requireContext(), R.style.MyTextStyleIcon);
    pinView.setTypeface(typeface);
    pinView.setPadding(j, j, j, j);
    pinView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View clickedView)
      {
        // A pin click only notifies onListUpdated with 0, no data and false.
        sm3MDNew.core.actions.onListUpdated(0, null, null, false);
      }
    });
    pinView.setLayoutParams(new RelativeLayout.LayoutParams(i, i));
    pinView.setText(TextFormatter.format(getResources().getString(R.string.mdLblPinIcon)));
    // The pin uses the same column 7 test as the card: black when it is 1, ViewPagerWholeBgColor
    // otherwise.
    if (Integer.parseInt(movieData[7]) == 1) {
      pinView.setTextColor(activeTextColor);
    } else {
      pinView.setTextColor(inactiveTextColor);
    }
    return pinView;
  }
}
