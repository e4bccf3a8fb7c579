/*
 * Shows one of two movie-guide screens, picked by the "MovieGuideIndex" argument: a parallax list
 * of showing and coming movies, or an expandable list of cinema groups with the cinemas in each
 * group. onCreate makes sure the shared AppController exists and reads padding, region and guide
 * index. onCreateView then builds just the chosen screen, loading its data from the controller's
 * database for the current time. When bindAdvertise returns a view and there is data, the view
 * becomes a tappable header above the list. Both screens keep their data in guideData, in the
 * slots listIndex and expandIndex, and the inner adapter reads the expand slot directly, so that
 * slot must be filled before the adapter is built.
 */
package com.sm3.MDNew.MoviesGuide;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapter.StyledListAdapter;
import app.evsato.AppController;
import text.TextFormatter;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.MyLinearLayout;
import com.sm3.myCom.ui.MyParallaxExpandableListView;
import com.sm3.myCom.ui.MyParallaxListView;

public class MoviesGuideFragment extends Fragment {
	/**
	 * Created only by createListView when there is data to show; it stays null otherwise, which is
	 * why updateData checks it.
	 */
	private MoviesGuideAdapter movieAdapter;
	
	private MyParallaxListView listView;
	/**
	 * Two slots, each a table of rows of string fields; only the slot for the chosen screen is
	 * filled, and the other stays null.
	 */
	private String[][][] guideData = new String[2][][];
	/**
	 * Coming-movies table, passed to MoviesGuideAdapter as its second dataset; inside
	 * CinemaExpandableAdapter a field with the same name hides this one.
	 */
	private String[][] cinemaData;
	private int padding,regionId;
	/**
	 * Ad type codes passed to bindAdvertise, one for each screen.
	 */
	private int listAdType = 2, expandAdType = 1;
	
	// positions of the list guide and the expandable guide inside guideData
	private int listIndex = 0, expandIndex = 1;
	
	/**
	 * Read from the arguments; 0 when there are none. A value equal to listIndex selects the movie
	 * list, and any other value selects the expandable cinema list.
	 */
	private int guideIndex;
	
	/**
	 * Works in two modes: with a non-null title it is a placeholder with one group that shows the
	 * title and has no children; with a null title its groups come from guideData[expandIndex],
	 * and each group's cinemas are loaded when the adapter is constructed.
	 */
	private class CinemaExpandableAdapter extends BaseExpandableListAdapter {
		private int padding;
		private String title;
		private GradientDrawable background;
		private Typeface typeface;
		/**
		 * Per group, rows of cinema fields: index 0 is the id, 1 the name, 2 to 4 are joined into
		 * the address, and 5 is a flag that shows the share buttons. Stays null in title mode.
		 */
		private String[][][] cinemaData;
		
		public CinemaExpandableAdapter(String title){
			padding = (int) getResources().getDimension(R.dimen.Padding8);
			AppController core = sm3MDNew.core;
			typeface = core.typeface;
			background = core.createBackground(requireActivity(), 1, getResources().getColor(R.color.Movie_Control_Btn_Red), 0, 0, 0, null);
			this.title = title;
			// Title mode loads nothing, and the null guards in getChild and getChildId cover the
			// unset table.
			if(title != null) return;
			
			// getGroupCount reads guideData[expandIndex], so the groups must already be stored.
			// Integer.parseInt throws if a group id is not numeric.
			final int size = getGroupCount();
			cinemaData = new String[size][][];
			long timeInMillis = System.currentTimeMillis();
			for(int i = 0 ; i < size; i++ ){
				cinemaData[i] = core.database.getCinemasOfGroup(Integer.parseInt(guideData[expandIndex][i][0]), timeInMillis); //[0] is the group id
			}		
		}
		
		public Object getChild(int groupPosition, int childPosition) {
			if(cinemaData == null) return null;
			return cinemaData[groupPosition][childPosition];
		}

		public long getChildId(int groupPosition, int childPosition) {
			if(cinemaData == null) return 0;
			// A group with no cinemas may hold a null entry; getChildrenCount reports 0 for it.
			if(cinemaData[groupPosition] == null) return 0;
			return Long.parseLong(cinemaData[groupPosition][childPosition][0]); //index0 is cinema's id
		}

		/**
		 * Runs only on newly inflated rows, because recycled rows keep this styling. It hides the
		 * movie section of the shared layout, shows the cinema section, and gives the three share
		 * buttons their icon text, typeface and red background.
		 */
		private void styleCinemaRow(View view) {
			final View guide = view.findViewById(R.id.MoviesGuideMoviesLl);
			guide.setVisibility(View.GONE);
			/******* style and show cinema ll ********/
			final MyLinearLayout movie		= (MyLinearLayout)	view.findViewById(R.id.MoviesGuideCinemasLl);
			movie.setVisibility(View.VISIBLE); 
			movie.setBackgroundResource(R.drawable.rounded_square_white_dropshadow);
			final TextView  nameTv = (TextView)	view.findViewById(R.id.MoviesGuideCinemasLblName);
			nameTv.setTypeface(typeface);
			final TextView  addressTv = (TextView)	view.findViewById(R.id.MoviesGuideCinemasLblAddress);
			addressTv.setTypeface(typeface);
			/*************Share Layout*********************/
			{
				final TextView  bookingTv = (TextView)	view.findViewById(R.id.MoviesGuideCinemasLblBooking);
				final String tele =TextFormatter.format(getResources().getString(R.string.mdLblCallIcon));
				bookingTv.setText(tele);
				bookingTv.setTypeface(typeface);	
				bookingTv.setBackgroundDrawable(background);
				
				final TextView  emialTv = (TextView)	view.findViewById(R.id.MoviesGuideCinemasLblEmail);
				final String emial =TextFormatter.format(getResources().getString(R.string.mdLblEmailIcon));
				emialTv.setText(emial);
				emialTv.setTypeface(typeface);
				emialTv.setBackgroundDrawable(background);
				
				final TextView  smsTv = (TextView)	view.findViewById(R.id.MoviesGuideCinemasLblSms);
				final String sms =TextFormatter.format(getResources().getString(R.string.mdLblSMSIcon));
				smsTv.setText(sms);
				smsTv.setTypeface(typeface);
				smsTv.setBackgroundDrawable(background);
			}
		}
		
		private String buildAddress(int groupPosition , int childPosition){
			String address = cinemaData[groupPosition][childPosition][2].trim().length() >0?
							cinemaData[groupPosition][childPosition][2]  + "\u104A ": 
							cinemaData[groupPosition][childPosition][2] ;
			
			address += cinemaData[groupPosition][childPosition][3] +   "\u104B";
			address += cinemaData[groupPosition][childPosition][4].trim().length() >0? '\n'+ cinemaData[groupPosition][childPosition][4] : ""; 
			return  address;
		}
		
		/**
		 * Text shared by the email body and the SMS: the cinema name, then the address on the next
		 * line.
		 */
		private String tag(int groupPosition , int childPosition){
			return  cinemaData[groupPosition][childPosition][1] +"\n" + 
					buildAddress(groupPosition, childPosition); 
			
		}
		
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// getChildrenCount returns 0 in title mode, so this branch is not reached in normal
			// use.
			if(title != null) return null;
			View selView = convertView;
			if (selView == null) {
				selView = requireActivity().getLayoutInflater().inflate(R.layout.movies_guide_fragment, null);
				styleCinemaRow(selView);
			}
			
			{//Cinema
				//Name
				final TextView nameTv = (TextView) selView.findViewById(R.id.MoviesGuideCinemasLblName);
				final String name = cinemaData[groupPosition][childPosition][1];
				nameTv.setText(TextFormatter.format(name));
				//Address
				final TextView address = (TextView) selView.findViewById(R.id.MoviesGuideCinemasLblAddress);
				String buildAddress = buildAddress(groupPosition, childPosition);
				address.setText(TextFormatter.format(buildAddress));
				/*************Sharing Layout**********************/
				final LinearLayout llShare = (LinearLayout) selView.findViewById(R.id.MoviesGuideCinemasLlShare);
				final TextView  smsTv = (TextView)	selView.findViewById(R.id.MoviesGuideCinemasLblSms);
				final TextView  emailTv = (TextView)	selView.findViewById(R.id.MoviesGuideCinemasLblEmail);
				final TextView  bookingTv = (TextView)	selView.findViewById(R.id.MoviesGuideCinemasLblBooking);
				// Positions are stored on the views and read back at click time, so a click acts
				// on the row currently bound to the recycled view.
				bookingTv.setTag(new int[] {groupPosition,childPosition});
				emailTv.setTag(new int[]   {groupPosition,childPosition});
				smsTv.setTag(new int[]     {groupPosition,childPosition});
				// A field-5 value of 1 shows the share buttons and attaches their listeners; any
				// other value hides them. A non-numeric value makes parseInt throw.
				if(Integer.parseInt(cinemaData[groupPosition][childPosition][5]) == 1){
					llShare.setVisibility(View.VISIBLE);
					bookingTv.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							final int gP = ((int[]) v.getTag())[0];
							final int cP = ((int[]) v.getTag())[1];
							// Action code 4, with guideIndex and a two-row table holding the
							// cinema name and field 4.
							sm3MDNew.core.actions.onMenuAction(4, guideIndex, new String[][] { 
																							{cinemaData[gP][cP][1] }, /*cinemaName*/
																							{cinemaData[gP][cP][4] }
							});
						}
					});
					
					emailTv.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							final int gP = ((int[]) v.getTag())[0];
							final int cP = ((int[]) v.getTag())[1];
							// The subject is the cinema name; the body is the tag text followed by
							// a line of advertising text.
							sm3MDNew.core.sendEmail(requireActivity(), cinemaData[gP][cP][1], tag(gP,cP)+'\n'+ getResources().getString(R.string.sm3AdvText), null);
						}
					});
					
					smsTv.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							final int gP = ((int[]) v.getTag())[0];
							final int cP = ((int[]) v.getTag())[1];
							sm3MDNew.core.sendSms(requireContext(), tag(gP,cP), true, null);
						}
					});
				}else{
					llShare.setVisibility(View.GONE);
				}
			/*************************************************/
			}
			
			final MyLinearLayout movie = (MyLinearLayout) selView.findViewById(R.id.MoviesGuideCinemasLl);
			// Tapping the card sends action code 8 with the child position and the whole cinema
			// table for its group.
			movie.setTag(new int[] {groupPosition,childPosition});
			movie.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final int gP = ((int[]) v.getTag())[0];
					final int cP = ((int[]) v.getTag())[1];
					sm3MDNew.core.actions.onMenuAction(8, cP, cinemaData[gP]);
				}
			});
			final RelativeLayout rlMain = (RelativeLayout) selView.findViewById(R.id.MoviesGuideRlMain);
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// The left margin of 4 × padding indents cinemas under their group header; this
			// padding is the adapter's Padding8, not the fragment's Padding6.
			rllp.leftMargin = 4 * padding;
			rllp.rightMargin = padding;
			
			// Only the last child of the last group gets bottom padding and margin, so the list
			// ends with some spacing. Other rows reset both to 0, because a recycled view may
			// still carry them.
			if(groupPosition == getGroupCount() -1  && isLastChild){
				rlMain.setPadding(0, 0, 0, padding);
				rllp.bottomMargin = padding;
			} else {
				rllp.bottomMargin = 0;
				rlMain.setPadding(0, 0, 0, 0);
			}
			
			movie.setLayoutParams(rllp);
			return selView;
		}

		public int getChildrenCount(int groupPosition) {
			if(title != null) return 0; 
			// A null group entry counts as zero children.
			return  cinemaData[groupPosition] == null  ? 0 :cinemaData[groupPosition].length ;
		}

		public Object getGroup(int groupPosition) {
			return  guideData[expandIndex] == null ? null : guideData[expandIndex][groupPosition];
		}

		public int getGroupCount() {
			// With no group data it reports 1, so the placeholder row in title mode still appears.
			return  guideData[expandIndex] != null ? guideData[expandIndex].length  : 1;
		}

		public long getGroupId(int groupPosition) {
			return  guideData[expandIndex] == null ||  guideData[expandIndex][groupPosition] == null? 0: Long.parseLong(guideData[expandIndex][groupPosition][0]);
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View selView = convertView;
			if (selView == null) {
				selView = requireActivity().getLayoutInflater().inflate(R.layout.row1, parent, false);
				selView.findViewById(R.id.r1RlTextViewHolder).setBackgroundResource(R.drawable.rounded_square_white_dropshadow);
				TextView textviewbtn = (TextView) selView.findViewById(R.id.r1_Lbl);
				textviewbtn.setTextAppearance(requireContext(), R.style.MyTextStyleBlack);
				textviewbtn.setShadowLayer(0, 0, 0, Color.WHITE);
				textviewbtn.setTypeface(typeface);
			}
			// Title mode: the single row shows the empty label, with top padding as well.
			if(title != null){
				TextView listLbl = (TextView) selView.findViewById(R.id.r1_Lbl);
				listLbl.setText(TextFormatter.format(title));
				selView.setPadding(padding, padding, padding, 0);
			}else{
				TextView listLbl = (TextView) selView.findViewById(R.id.r1_Lbl);
				String name = guideData[expandIndex][groupPosition][1];
				listLbl.setText(TextFormatter.format(name));
				// Group 0 is checked first, so when there is only one group it never gets bottom
				// padding. Otherwise the last group gets bottom padding only while collapsed; when
				// it is expanded, its last child carries the spacing instead.
				if(groupPosition == 0){
					selView.setPadding(padding, 0, padding, 0);
				}else if(groupPosition >= getGroupCount() -1){
					selView.setPadding(padding, 0, padding, isExpanded ? 0 : padding);
				} else {
					selView.setPadding(padding, 0, padding, 0);
				}
			}
			return selView;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child taps are handled by the card's own click listener instead.
			return false;
		}
	}
	
	private View createExpandableView() {
		final MyParallaxExpandableListView ep = new MyParallaxExpandableListView(requireContext());
		applyListStyle(ep);
		ep.setGroupIndicator(null);
		ep.setOnGroupExpandListener(new OnGroupExpandListener() {
			// Collapses every other group, so only one group stays open.
			public void onGroupExpand(int groupPosition) {
				// keep only one group expanded at a time
				final ExpandableListView expandedListView = ep;
				final ExpandableListAdapter adapter = expandedListView.getExpandableListAdapter();
				if(adapter == null) return;
				final int size = adapter.getGroupCount();
				for(int i = 0 ; i < size; i++ ){
					if (i != groupPosition) expandedListView.collapseGroup(i);
				}
			}
		});
		final long timeInMillis = System.currentTimeMillis() ;
		// Must run before either adapter is constructed, because the adapter reads this slot.
		guideData[expandIndex] = sm3MDNew.core.database.getCinemaGroups(timeInMillis);
		final View ads = sm3MDNew.core.viewBuilder.bindAdvertise(requireActivity(), null, expandAdType, true, R.drawable.cb_ad_fd_1);			
		// With no groups, a placeholder adapter shows the region's empty label, and group clicks
		// are consumed (returning true) so the placeholder can never expand.
		if(guideData[expandIndex] == null ){
			if(ads != null) ep.removeHeaderView(ads);
			ep.setAdapter(new CinemaExpandableAdapter(sm3MDNew.core.emptyLabel(regionId)));
			ep.setOnGroupClickListener(new OnGroupClickListener() {
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					return true;
				}
			});
			return ep;
		}
		
		CinemaExpandableAdapter cinemaAdapter = new CinemaExpandableAdapter(null);
		if(ads != null){
			// Sets Padding8 margins on the left, top and right of the ad body.
			final MyLinearLayout llTemp = (MyLinearLayout) ads.findViewById(R.id.AdvertiseLlBodyMain);
			LinearLayout.LayoutParams llpx = (LinearLayout.LayoutParams) llTemp.getLayoutParams();
			final int px = (int) getResources().getDimension(R.dimen.Padding8); 
			llpx.leftMargin   = px;
			llpx.topMargin    = px;
			llpx.rightMargin  = px;
			llTemp.setLayoutParams(llpx);
			 // Expects bindAdvertise to have stored a Boolean under this key.
			 boolean allowClick = ((Boolean) ads.getTag(R.id.id_isAllow_click)).booleanValue();
			if(allowClick){
				// Each tap toggles the ad body between shown and gone.
				ads.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if(v.findViewById(R.id.AdvertiseLlBodyMain) == null) return;
						final MyLinearLayout temp = (MyLinearLayout) v.findViewById(R.id.AdvertiseLlBodyMain);
						if(temp == null) return;
						
						if(temp.getVisibility() == View.GONE){
							temp.setVisibility(View.VISIBLE);
						}else{
							temp.setVisibility(View.GONE);
						}
					}
				});
			}
			// The header is added before the adapter is set, and the banner inside it is the
			// parallax view.
			ep.addHeaderView(ads);
			ep.setAdapter(cinemaAdapter);
			ep.setParallaxView(ads.findViewById(R.id.AdvertiseBannerView));
		} else{
			ep.setAdapter(cinemaAdapter);
		}
		return ep;
	}
	
	private void applyListStyle(ListView l) {
		// The divider itself is removed, but the divider height still leaves a padding-sized gap
		// between rows.
		l.setCacheColorHint(0);
		l.setSelector(R.drawable.my_list_selector);
		l.setDivider(null);
		l.setDividerHeight(padding);
		l.setVerticalScrollBarEnabled(false);
		l.setVerticalFadingEdgeEnabled(false);
		l.setBackgroundColor(getResources().getColor(R.color.ViewPagerWholeBgColor));
	}
	
	
	/**
	 * A single-row list holding the region's empty label.
	 */
	private StyledListAdapter createEmptyAdapter() {
		return new StyledListAdapter(requireActivity(), new String[] { sm3MDNew.core.emptyLabel(regionId) });
	}
	
	private View createListView(LayoutInflater inflater) {
		listView = new MyParallaxListView(requireContext());
		applyListStyle(listView);
		long timeInMillis = System.currentTimeMillis();
		// Showing movies go into the list slot; coming movies go into the cinemaData field.
		guideData[listIndex] = sm3MDNew.core.database.getShowingMovies(timeInMillis , false);
		cinemaData = sm3MDNew.core.database.getComingMovies(timeInMillis , false);
		final View ads = sm3MDNew.core.viewBuilder.bindAdvertise(requireActivity(), null, listAdType, true, R.drawable.cb_ad_fd_2);			
		// The empty view is used only when both tables are null; if either one is present, it goes
		// to MoviesGuideAdapter.
		if ((guideData[listIndex] == null && cinemaData == null)) {
			if(ads != null)	listView.removeHeaderView(ads);
			listView.setPadding(padding, 0, padding, 0);
			listView.setAdapter(createEmptyAdapter());
			return listView;
		}
		movieAdapter = new MoviesGuideAdapter(requireActivity(),guideData[listIndex],cinemaData);
		if(ads != null){
			final MyLinearLayout llTemp = (MyLinearLayout) ads.findViewById(R.id.AdvertiseLlBodyMain);
			LinearLayout.LayoutParams llpx = (LinearLayout.LayoutParams) llTemp.getLayoutParams();
			final int px = (int) getResources().getDimension(R.dimen.Padding8); 
			llpx.leftMargin   = px;
			llpx.topMargin    = px;
			llpx.rightMargin  = px;
			llTemp.setLayoutParams(llpx);
			// The adapter is cleared, the header added, and then movieAdapter set, so the header
			// is in place when the data is attached.
			listView.setAdapter(null);
			listView.addHeaderView(ads);
			listView.setAdapter(movieAdapter);
			listView.setParallaxView(ads.findViewById(R.id.AdvertiseBannerView));
			 boolean allowClick = ((Boolean) ads.getTag(R.id.id_isAllow_click)).booleanValue();
			if(allowClick){
				ads.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if(v.findViewById(R.id.AdvertiseLlBodyMain) == null) return;
						final MyLinearLayout temp = (MyLinearLayout) v.findViewById(R.id.AdvertiseLlBodyMain);
						if(temp == null) return;
						
						if(temp.getVisibility() == View.GONE){
							temp.setVisibility(View.VISIBLE);
						}else{
							temp.setVisibility(View.GONE);
						}
					}
				});
			}
		} else {
			listView.setAdapter(movieAdapter);
		}
		return listView;
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				// cannot depend on sm3MDNew.core as it may have not been
				// initialized!
				if (sm3MDNew.core == null) {
					sm3MDNew.core = new AppController(requireContext());
					sm3MDNew.core.initialize();
				}
				
				// Padding6 is used for the list divider gap and the side padding of the empty
				// list.
				padding = (int) getResources().getDimension(R.dimen.Padding6);
				// Picks the language used for the empty-label text.
				regionId = sm3MDNew.core.getLanguageIndex(requireContext());
				final Bundle bundle = getArguments();
				if (bundle != null) 	guideIndex = bundle.getInt("MovieGuideIndex");	
			}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return  guideIndex == listIndex ? createListView(inflater) : createExpandableView();  
	}
	
	/**
	 * Replaces the stored list data and passes it to movieAdapter only if one exists, which is
	 * only once createListView has built it with data.
	 */
	protected void updateData(String[][] movienames, String[][] cinemaData1) {
		guideData[listIndex] = movienames;
		cinemaData   = cinemaData1;
		if(movieAdapter != null){
			movieAdapter.setData(movienames, cinemaData1);
		}
	}
}
