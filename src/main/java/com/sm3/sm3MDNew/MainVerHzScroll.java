/*
 * Builds the app's main screen. It is a vertical list in which each row is a horizontally
 * scrolling strip of square tiles for one section, with an optional calendar header above the
 * list, a language picker overlay, and a bottom bar. The bar shows a looping news crawler, an
 * update prompt or a version line. onCreate calls initViews, which posts menuViewer to load the
 * category data and build the adapter, and starts a worker thread for the feed and market check.
 * That thread's result returns through uiHandler to refresh the bar and the market row. Every tile
 * carries an int[] tag {section, strip, index}, which onTagClick passes to onMenuAction; that
 * method picks the goto/open method for the section and starts the next activity. The shared state
 * is menuItems, menuRowTypes, langIndex, crawlerText and the adapter's cached row views.
 */
package com.sm3.sm3MDNew;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.evsato.AppController;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.Category.CityCoverSplashScreen;
import com.sm3.MDNew.Category.MainCategoryNearest;
import com.sm3.MDNew.MarketData.MarketData;
import com.sm3.MDNew.MarketData.Market_Main_Menu;
import com.sm3.MDNew.MoviesGuide.MovieFavourite;
import com.sm3.MDNew.MoviesGuide.MoviesGuide;
import com.sm3.MDNew.MoviesGuide.Movies_Main_Menu;
import com.sm3.MDNew.NewsPromo.News_Promo_Main_Menu;
import com.sm3.MDNew.NewsPromo.utba.OnlineShops.OnlineShopList;
import com.sm3.MDNew.NewsPromo.utba.UTBAHome;
import com.sm3.MDNew.NewsPromo.utba.favourite.FavouriteTabActivity;
import com.sm3.MDNew.NewsPromo.utba.highlight.ProductHighlightActivity;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.hotEvent.PandemicEmergencyCentre;
import com.sm3.myCom.ui.ScrollingTextView;
import com.sm3.sm3MobileDirectory.Emergency.Emergency;
import com.sm3.sm3MobileDirectory.Emergency.EmergencyDetailPaging;
import com.sm3.sm3MobileDirectory.Favourite.Favourite;
import com.sm3.sm3MobileDirectory.Help.Help;
import com.sm3.sm3MobileDirectory.Help.HelpDetailPaging;
import com.sm3.sm3MobileDirectory.Map.ShowNearestBusinessLocation;
import com.sm3.sm3MobileDirectory.PhoneCall.PhoneCall;
import com.sm3.sm3MobileDirectory.PhoneCall.PhoneCallDetailPaging;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import theme.ThemeColors;

import text.TextFormatter;

import listener.DetailPagingListener;

import lang.LanguageSelector;

public class MainVerHzScroll extends Activity implements DetailPagingListener{
	 //---Variables
	private String[][] menuItems =null;
	private ListView mainList = null;
	/**
	 * Section codes, one per list row and in display order. The adapter's count, getSectionType
	 * and the market row lookups (indexOf(marketType)) all read this vector, so it must be filled
	 * before an adapter is created.
	 */
	private Vector<Integer> menuRowTypes = new Vector<Integer>();
	private MainListAdapter adp = null;
	private LanguageSelector langSelector;
	/**
	 * Column chosen from every per-language label array, both tile label arrays (items[langIndex])
	 * and string-array resources such as PleaseWaitLabels. It starts from the saved value and
	 * changes in setLangValue.
	 */
	private int langIndex;
	private Typeface typeface = null;
	/**
	 * Current crawler offset in pixels. scrollText advances it by scrollStep each tick and wraps
	 * it to 0 at scrollLimit.
	 */
	private int scrollX;
	/**
	 * Half the width of the doubled crawler text, set in setupCrawler. Wrapping at this point puts
	 * the second copy exactly where the first one started.
	 */
	private int scrollLimit;
	/**
	 * Pixels moved per crawler tick, taken from the base text size in initViews.
	 */
	private int scrollStep;
	private int crawlerWidth;
	private int viewWidth;
	private int margin;
	private int padding;
	private Dialog progressDialog = null;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Stays null until startCrawler runs. onResume and the message handler only call setupCrawler
	 * while it is null, so one timer drives the crawler.
	 */
	private Timer scrollTimer = null;
	private String locale;
	private View headerView=null;
	
	//---Section types
	private final int directoryType			= 0;
	private final int emergencyType			= 1;
	private final int privilegeType			= 2;
	private final int marketType				= 3;
	private final int movieType				= 4;
	private final int usefulType				= 5;
	private final int newsType				= 6;
	private final int aboutType				= 8;
	//------------------------------------------------------------------
	
	private final int defaultDelay = 20;
	
	/**
	 * Set to false in initViews. When true, onActivityResult shifts the row positions by one and
	 * createMenuItem draws around-me tile labels in black.
	 */
	private boolean isDarkTheme = false;
	
	/**
	 * Makes onScroll refresh the adapter only once per arrival at the list end.
	 * onScrollStateChanged clears it when scrolling goes idle.
	 */
	private boolean isEndReached;
	
	//---Bottom bar states
	private int stateUpdate		= 1 << 1;	//Update
	private int stateCrawler		= 1 << 2;	//Crawler
	private int stateVersion		= 1 << 3;	//Version
	private int stateHidden		= 1 << 4;	//Hidden
	
	private RelativeLayout
    crawlerHolder, bottomBar, langChoiceLayer;
	private HorizontalScrollView hzScrollCrawler;
	private LinearLayout langChoiceList	;
	private ImageView curLangImage;
	private TextView crawlerLabel, updateAppLabel;
	private ScrollingTextView updateVersionLabel;
	/**
	 * Text sizes in dip: the calendar lines, single-line tile labels, and the two lines of header
	 * tiles.
	 */
	private int dateTextSize			=19;
	private int listTextSize		=13;
	private int titleTextSize			=18;
	private int subTextSize			=16;
	
	/**
	 * Index carried by a strip's header tile in place of a tile position. Every goto/open method
	 * treats it as "open this section's full screen".
	 */
	private final int moreItemCode		=1024;
	private final int defaultColumns =4;

	//-------------------------------------------------------------------------------------------
	private String updateUrl ="", crawlerText="";
	/**
	 * Number of strips stacked in the directory row. openDirectory also uses it to work out where
	 * the second strip's items start in menuItems.
	 */
	private int columnsPerRow = 2;
	private Handler uiHandler, scrollHandler;
	private int crawlerAnimCount = 0;
	/**
	 * Item waiting on a runtime permission prompt. onRequestPermissionsResult reads it back to
	 * open the right page.
	 */
	private int pendingItemType;
	/**
	 * Set in onPause when the user leaves the app. onResume clears it after deciding whether a
	 * refresh check is due.
	 */
	private boolean resumeFromSettings = false;

	//-------------------------------------------------------------------------------------------
	private void startEmergencyDetailActivity(int position, String[][] data) {
		Intent intent = null;

		if (getResources().getBoolean(R.bool.isContainHotEvent)) {
			if (position == 0) {
				intent = new Intent(MainVerHzScroll.this, PandemicEmergencyCentre.class);
				intent.putExtra(getResources().getString(R.string.IntentExtra_ItemType), "COVID 19");
			} else if (position == 1 || position == 2 || position == 3 || position == 4) {
				intent = new Intent(MainVerHzScroll.this, EmergencyDetailPaging.class);
				intent.putExtra("EmergencyDetailInfo", position - 1);
			} else if (position == moreItemCode) {
				intent = new Intent(MainVerHzScroll.this, Emergency.class);
			}
		}else {
			if (position == 0 || position == 1 || position == 2 || position == 3) {
				intent = new Intent(MainVerHzScroll.this, EmergencyDetailPaging.class);
				intent.putExtra("EmergencyDetailInfo", position);
			} else if (position == moreItemCode) {
				intent = new Intent(MainVerHzScroll.this, Emergency.class);
			}
		}
		
		if(intent!=null)
			startActivity(intent);
	}
	/**
	 * Applies a language picked in the overlay. The chosen row, found by comparing view ids with
	 * resid, gets the highlight colour and black text, and every other row gets a transparent
	 * background and white text. The index is then saved and the list redrawn.
	 */
	private void setLangValue(int resid, int resImg, int resBgColor) {
		curLangImage.setImageResource(resImg);
		
		int cnt = langChoiceList.getChildCount();
		
		for (int i = 0; i < cnt; i++) {
			View v = langChoiceList.getChildAt(i);
			
			if(v==null){
				continue;
			}
			
			TextView lbl = (TextView) v.findViewById(R.id.r1Img1F_Lbl);
					
			if(v.getId()== resid){
				v.setBackgroundColor(resBgColor);
				 
				lbl.setTextColor(ContextCompat.getColor(MainVerHzScroll.this, R.color.appColorBlack));
			}
			else{
				v.setBackgroundColor(Color.TRANSPARENT);
				
				 lbl.setTextColor(ContextCompat.getColor(MainVerHzScroll.this, R.color.appColorWhite));
			}
		}
		
		// langIndex must be updated before notifyDataSetChanged. getView then calls refreshRow,
		// and refreshRowLabels relabels every tile whose stored language tag differs from the new
		// index.
		langIndex = langSelector.indexOf(resid);
		
		sm3MDNew.core.saveLanguage(MainVerHzScroll.this, langIndex);
		
		adp.notifyDataSetChanged();
		
		mainList.invalidate();
		
		langChoiceLayer.setVisibility(View.GONE);		
	}
	
	/**
	 * Items 0 to 3 open MarketData for a result with request code marketType, so onActivityResult
	 * can drop and rebuild the cached market row. The header tile opens the market menu without a
	 * result. Rate cards from addRowItems also land here with their feed type minus one; a fuel
	 * row (type 3), for example, opens market item 2.
	 */
	private void gotoBusinessMarket(int itemType, String[][] data) {
		Intent intent = null ;
		
		if (itemType == 0 || itemType == 1 || itemType == 2 || itemType == 3) {
			intent = new Intent(MainVerHzScroll.this, MarketData.class);
			intent.putExtra(getResources().getString(R.string.IntentExtra_ItemType), itemType);
		}else if(itemType == moreItemCode){
			startActivity(new Intent(MainVerHzScroll.this, Market_Main_Menu.class));
			return;
		}
		
		if(intent!=null)
			startActivityForResult(intent, marketType);
	}
	/**
	 * Items 0 and 1 open the movie guide with that index, 2 opens movie favourites, and the header
	 * tile opens the movies menu.
	 */
	private void gotoBusinessMovie(int itemType, String[][] data) {
		Intent intent = null ;
		if(itemType == 0 || itemType == 1){
			intent = new Intent(MainVerHzScroll.this, MoviesGuide.class);
			intent.putExtra("MovieInfo",itemType);
		}else if(itemType == 2){
			intent = new Intent(MainVerHzScroll.this, MovieFavourite.class);
		}else if(itemType == moreItemCode){
			intent = new Intent(MainVerHzScroll.this, Movies_Main_Menu.class);
		}
		
		if(intent!=null)
			startActivity(intent);
	}
	
	/**
	 * Items 0 to 3 open the online shop list, the UTBA home (with item-type extra 6), product
	 * highlights and favourites. The header tile opens the news and promotions menu.
	 */
	private void gotoBizGuide(int itemType){
		Intent intent = null ;
		
		if (itemType == 0) {
			intent = new Intent(MainVerHzScroll.this, OnlineShopList.class);
		} else if (itemType == 1) {
			intent = new Intent(MainVerHzScroll.this, UTBAHome.class);
			intent.putExtra(getString(R.string.intentExtraItemType), 6);
		}else if(itemType == 2){
			intent = new Intent(MainVerHzScroll.this, ProductHighlightActivity.class);
		}else if(itemType == 3){
			intent = new Intent(MainVerHzScroll.this, FavouriteTabActivity.class);
		} else if (itemType == moreItemCode) {
			intent = new Intent(MainVerHzScroll.this, News_Promo_Main_Menu.class);
		}
		
		if(intent!=null)
			startActivity(intent);
	}
	
	/**
	 * Section code 2, the privilege row, arrives here from onMenuAction and uses the same mapping
	 * as gotoBizGuide.
	 */
	private void gotoNewsPromo(int itemType, String[][] data){
		gotoBizGuide(itemType);
	}
	
	//-------------------------------------------------------------------------------------------
	private void startURL(){
		if(updateUrl.trim().length()<1){
			return;
		}
			
		Intent ii = new Intent(Intent.ACTION_VIEW);
		ii.setData(Uri.parse(updateUrl));
		startActivity(ii);
	}
		
	/**
	 * Useful-numbers section (code 5). Items 0 to 3 open the phone call detail pager at that page,
	 * and the header tile opens the full phone call list.
	 */
	private void gotoPhoneCall(int itemType, String[][] data){
		Intent intent = null;
		
		if(itemType == 0||itemType == 1||itemType == 2||itemType == 3){
			intent = new Intent(MainVerHzScroll.this, PhoneCallDetailPaging.class);
			intent.putExtra("PhoneCallDetailInfo",itemType);
		}else if(itemType == moreItemCode){
			intent = new Intent(MainVerHzScroll.this, PhoneCall.class);
		}
		
		if(intent!=null)
			startActivity(intent);
	}
	
	/**
	 * Returns early until initCrawlerViews has bound the label. The text is formatted, given the
	 * app typeface, and linkified with the crawler link colour.
	 */
	private void setCrawlerText(String text){
		if(crawlerLabel==null)
			return;
		
		crawlerLabel.setText(TextFormatter.format(text));
		crawlerLabel.setTypeface(typeface);
		
		sm3MDNew.core.linkify(crawlerLabel, 15,
				ContextCompat.getColor(MainVerHzScroll.this, R.color.MainCrawlerTextLinkColor));
	}
	
	/**
	 * A new adapter throws away every cached row view, so all rows are rebuilt from current data.
	 * The header is removed and re-added while no adapter is set, because ListView on older
	 * platform versions refuses a header added after setAdapter.
	 */
	private void refreshAdapter(){
		mainList.setAdapter(null);
        
		adp = new MainListAdapter();
		
		if(headerView!=null){
			mainList.removeHeaderView(headerView);
		
			mainList.setAdapter(null);
			
			mainList.addHeaderView(headerView);
		}
		
		mainList.setAdapter(adp);
	}
	
	/**
	 * Marks the activity's intent action as "Show" so that later updateVersionState passes do not
	 * pop the dialog again. onCreate resets the action to "". The dialog cannot be dismissed by
	 * back or an outside tap, only by its two buttons.
	 */
	private void showUpdateDialog(){
		getIntent().setAction("Show");
		int p = padding;
		
		TextView textView = new TextView(this);
		textView.setText(TextFormatter.format(getResources().getStringArray(R.array.VersionDialogText)[langIndex]));
		
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        	textView.setTextAppearance(this, R.style.MyTextStyle);
        }
        else {
        	textView.setTextAppearance(R.style.MyTextStyle);
        }
        
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTypeface(typeface);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(p, p, p, p);
        textView.setLineSpacing(1, 1.3f);
        
        AlertDialog.Builder b=new AlertDialog.Builder(MainVerHzScroll.this, R.style.ExitDialogTheme);
        b.setView(textView)
		 .setCancelable(false)
		 .setPositiveButton("Update", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	startURL();
		        	
		        	dialog.cancel();		            
		        }
		    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	dialog.cancel();
		        }
		    });
		 
        AlertDialog alertDialog = b.create();	           
        alertDialog.show();
	}
	
	//---------------------------------------------------------------------
	//Handlers
	private class MenuLoadTask extends AsyncTask<Integer, Integer, Message>{

		@Override
		protected Message doInBackground(Integer... data) {
			
			if(data.length>1){
				Message msg = new Message();
				
				// fillMessage runs the category lookup here, off the main thread, and puts the
				// menuItems position in arg1 and the category id in arg2.
				if(data[0]==0)//Business menu
					fillMessage(msg, data[1]);				
				else if(data[0]==8)//Nearest
					msg.what = 8;
				
				return msg;
			}
			
			return new Message();
		}
		
		@Override
		protected void onPostExecute(Message msg) {
			
			super.onPostExecute(msg);
			
			if(msg.what==0){	    
			    openMenuFromMessage(msg);
			}
		}
	}
	
	//---------------------------------------------------------------------
	
	private class MainMessageHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what!=0){//The update check is done: the ticker's rows as it synced them
				loadCrawlerItems();
				updateVersionState();
				if(crawlerText.trim().length()>0 && scrollTimer==null) setupCrawler();
			}
			
			switch (msg.what){
				case 0://Open the selected business menu
		
					openMenuFromMessage(msg);
					
				break;
				
				case 3://Market rates were refreshed
					
					if(adp==null){
						break;
					}
					
					// Clearing the cached view makes the next getView rebuild the market row
					// through getRowView, and with it the rate cards from addRowItems, so the
					// freshly synced rates show.
					adp.rowViews[menuRowTypes.indexOf(marketType)] = null;
					
					adp.notifyDataSetChanged();
					break;
			}
		}
	}
	
	private void hideProgressDialog(){
		if(progressDialog!=null && progressDialog.isShowing()){	
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Called on the main thread once the category id is known, and closes the wait dialog first. A
	 * positive id opens the city cover splash with that category's icon. Zero or less opens the
	 * nearest-category screen. Both receive the tapped row's labels in a BusinessIntentExtraInfo.
	 */
	private void openMenuFromMessage(Message msg) {

		hideProgressDialog();
		
		int itemType = msg.arg2;
		int position = msg.arg1;

	    BusinessIntentExtraInfo busIntentInfo= new BusinessIntentExtraInfo();
	    
	    busIntentInfo.setHeaders(menuItems[position]);
	    
	    Intent intent;
	    
	    if(itemType>0){
	    	intent = new Intent(this,
					CityCoverSplashScreen.class);
	
			intent.putExtra(
					getResources().getString(
							R.string.IntentExtra_Arritem), sm3MDNew.core
									.getIconResource(6, itemType));
	    }else{
	    	intent = new Intent(this,
					MainCategoryNearest.class);	    
	    }
	    
	    intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo),busIntentInfo);
	    
		startActivity(intent);	    
	}
	//---------------------------------------------------------------------
	
	private void showProgressDialog(){		
		// The first call only creates the dialog through createWaitDialog. Later calls update its
		// message to the current language and show it again if it is hidden.
		if(progressDialog==null){
			progressDialog = sm3MDNew.core.viewBuilder
					.createWaitDialog(
							MainVerHzScroll.this,
							getResources().getStringArray(
									R.array.PleaseWaitLabels)[langIndex]);
		}
		else{
			((TextView)progressDialog.findViewById(R.id.txtWaitMessage)).setText(TextFormatter.format(getResources().getStringArray(
					R.array.PleaseWaitLabels)[langIndex]));
			
			if(!progressDialog.isShowing()){
				progressDialog.show();
			}
		}
	}
	
	//---------------------------------------------------------------------
	
	private void updateVersionState(){
		
		// Reads getUpdateInfo as [0] version, [1] URL and [2] a force flag equal to 1. If row[0]
		// is set and isVersionMatch accepts the installed version code against it, a forced update
		// pops the dialog once, and the bar shows Update with the crawler (crawler text present)
		// or the version line (no text). Otherwise the bar shows the crawler if there is text and
		// hides if there is none. Example: {"12", url, "1"}, a match, and crawlerText "Gold up"
		// give the dialog once and stateUpdate.
		String[] updateInfoRow = sm3MDNew.core.getUpdateInfo(this);
		
		updateUrl = updateInfoRow[1].trim().length()>0?updateInfoRow[1]:"";
		
		
		int vState = stateHidden;
		
		if(updateInfoRow[0]!=null && updateInfoRow[0].length()>0){
			
			if(sm3MDNew.core.isVersionMatch(sm3MDNew.core
					.getVersionCode(this)+"", updateInfoRow[0])){
				
				if(Integer.parseInt(updateInfoRow[2])==1){
					// The action is "Show" after showUpdateDialog has run in this activity
					// instance. onCreate sets it to "", so the equals call never sees a null
					// action.
					if(getIntent().getAction().equals("Show")==false){
						showUpdateDialog();
					}
				}
				
				if(crawlerText.trim().length()>0){
					vState = stateUpdate;
				}
				else{
					vState = stateVersion;
				}
			}
			else{				
				if(crawlerText.trim().length()>0){
					vState = stateCrawler;
				}
				else{
					vState = stateHidden;
				}
			}
		}
		else{			
			if(crawlerText.trim().length()>0){
				vState = stateCrawler;
			}
			else{
				vState = stateHidden;
			}
		}
		
		// Every state except hidden makes the bar visible first, so the branches below only switch
		// the pieces inside it.
		if(vState!=stateHidden){
			if(bottomBar.getVisibility()!=View.VISIBLE)
				bottomBar.setVisibility(View.VISIBLE);
		}
		
		if(vState==stateUpdate){
			updateAppLabel.setText(TextFormatter.format("Update"));
			updateAppLabel.setVisibility(View.VISIBLE);
			
			updateVersionLabel.setVisibility(View.INVISIBLE);
			crawlerHolder.setVisibility(View.VISIBLE);

			setCrawlerText(crawlerText);
			
			// Resetting the counter lets the next layout pass in setupCrawler double the newly set
			// text for a seamless loop.
			crawlerAnimCount = 0;
		}
		else if(vState==stateCrawler){
			updateAppLabel.setVisibility(View.GONE);
			updateVersionLabel.setVisibility(View.GONE);
			crawlerHolder.setVisibility(View.VISIBLE);

			setCrawlerText(crawlerText);
			
			crawlerAnimCount = 0;
		}
		else if(vState==stateVersion){
			updateAppLabel.setVisibility(View.GONE);
			updateVersionLabel.setVisibility(View.VISIBLE);			

			updateVersionLabel.setText(TextFormatter.format(getResources().getString(R.string.app_name) +" "+ 
													(sm3MDNew.flag?
													getResources().getString(
															R.string.VersionUpdateTextPlaystore):
													getResources().getString(R.string.VersionUpdateText))));
			crawlerHolder.setVisibility(View.GONE);
		}
		else if(vState==stateHidden){
			bottomBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Measures the crawler content and blocks touch input, so only the timer scrolls it. A layout
	 * listener stays registered; the first time the content is wider than the visible area, it
	 * appends a gap and a second copy of the text, measures again, and sets scrollLimit to half
	 * the new width before starting the timer. When scrollX wraps to 0, the second copy sits where
	 * the first one began. Example: 900 px of text in a 480 px view doubles to roughly 1,800 px
	 * plus the gap, so the text wraps at about 900 px.
	 */
	private void setupCrawler() {
		hzScrollCrawler.measure(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		crawlerWidth = hzScrollCrawler.getMeasuredWidth();
		scrollX = hzScrollCrawler.getLeft();

		//Crawler is scrolled by the timer only
		hzScrollCrawler.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so a user drag cannot move the crawler
				// against the timer's offset.
				return true;
			}
		});

		ViewTreeObserver vto = hzScrollCrawler.getViewTreeObserver();

		vto.addOnGlobalLayoutListener(
				
				new ViewTreeObserver.OnGlobalLayoutListener() {
					
					@Override
					public void onGlobalLayout() {

						viewWidth = hzScrollCrawler.getWidth();						

						// The listener is never removed and fires on every later layout.
						// crawlerAnimCount < 1 limits the doubling to once per text until
						// updateVersionState resets the counter.
						if(crawlerWidth > viewWidth && crawlerAnimCount<1){
							
							crawlerAnimCount++;
							
							String orgText = crawlerLabel.getText().toString();
							
							String mText = TextFormatter.addMarqueeGap(orgText) + " " + crawlerText;
							
							setCrawlerText(mText);
							
							//Measure again after setting the doubled text
							hzScrollCrawler.measure(RelativeLayout.LayoutParams.MATCH_PARENT, 
								RelativeLayout.LayoutParams.WRAP_CONTENT);
							
							crawlerWidth = hzScrollCrawler.getMeasuredWidth();

							scrollLimit = crawlerWidth / 2;
							
							startCrawler();
						}
					}
				});
	}
	
	/**
	 * Cancels any earlier timer, then ticks every defaultDelay ms (50 times a second at 20). The
	 * Timer thread only posts scrollText to scrollHandler, which initViews creates on the main
	 * thread, because views may only be touched there. Example: with scrollStep 14 and scrollLimit
	 * 700, scrollX reaches 700 after 50 ticks, one second, and goes back to 0.
	 */
	private void startCrawler() {

		if (scrollTimer != null) {
			scrollTimer.cancel();
		}

		scrollTimer = new Timer();
		
		scrollTimer.schedule(new TimerTask() {
			private void scrollText() {
				hzScrollCrawler.smoothScrollTo(scrollX, hzScrollCrawler.getBottom());
				scrollX = scrollX + scrollStep;
				
				if (scrollX >= scrollLimit) {
					scrollX = 0;
				}

			}

			@Override
			public void run() {
				scrollHandler.post(new Runnable() {
					public void run() {
						scrollText();
					}
				});
			}
		}, 0, defaultDelay);
	}
	//---------------------------------------------------------------------
	
	private void fillMessage(Message msg, int position){
		msg.what = 0;
		msg.arg1 = position;		
		msg.arg2=sm3MDNew.core.dataQuery.getCategoryId(Integer.parseInt(
				menuItems[position][menuItems[position].length-1]));			
	}
	
	//---------------------------------------------------------------------
	
	private int checkUpdateStatus(){
		long checkTime = System.currentTimeMillis();

		if (!sm3MDNew.core.isNetworkAvailable(MainVerHzScroll.this)) {
			sm3MDNew.core.database.logSync(checkTime, 1);
			return defaultDelay;
		}
		
		// logEnabled works as a busy flag. A caller that finds it set skips the crawler sync and
		// only logs the time.
		if(sm3MDNew.core.feedUpdater.logEnabled==false){
			sm3MDNew.core.feedUpdater.logEnabled=true;
			
			sm3MDNew.core.feedUpdater.syncCrawlerItems(this);
			
			sm3MDNew.core.database.logSync(checkTime, 1);
			
			sm3MDNew.core.feedUpdater.logEnabled=false;
		}
		else{
			sm3MDNew.core.database.logSync(checkTime, 1);
		}		

		String[][] crawlerRows = sm3MDNew.core.getUpdateRows();

		if (crawlerRows == null){
			return defaultDelay;
		}
		
		String hharr[] = null;

		boolean isDifferent = false;
		
		String sDate = sm3MDNew.core.formatDate(checkTime,
				"dd/MM/yyyy HH", false);

		// A row is stale when its time is 0 (unknown), or when it falls in a different clock hour,
		// lies in the past and is more than 3,600,000 ms (one hour) old. Example at 10:05: 09:50
		// differs in hour but is only 15 minutes old, so it is fresh. 08:50 is 75 minutes old and
		// stale.
		for (int i = 0, cnt = crawlerRows.length; i < cnt; i++) {
			hharr = crawlerRows[i];
			
			if (hharr == null){
				continue;
			}
			
			long lViewDt = parseItemTime(hharr);
			
			//Outdated when no time is known or it is older than one hour
			if (lViewDt < 1
					|| (!sm3MDNew.core.formatDate(lViewDt,
							"dd/MM/yyyy HH", false)
								.equals(sDate)
							&& lViewDt < checkTime
							&& checkTime - lViewDt > 3600000L)) {
				isDifferent = true;
				break;
			}
		}
		
		if(isDifferent){
			// marketSyncing keeps two checks from running the eight feed syncs at once. A check
			// that finds it set falls through and returns defaultDelay.
			if(sm3MDNew.core.feedUpdater.marketSyncing==false){
					sm3MDNew.core.feedUpdater.marketSyncing = true;
					
					sm3MDNew.core.feedUpdater.syncSources(this);
					sm3MDNew.core.feedUpdater.syncCurrencies(this, false);
					sm3MDNew.core.feedUpdater.syncGoldMarkets(this);
					sm3MDNew.core.feedUpdater.syncExchangeRates(this);
					sm3MDNew.core.feedUpdater.syncGoldPrices(this);
					sm3MDNew.core.feedUpdater.syncInternationalRates(this);
					sm3MDNew.core.feedUpdater.syncFuelTypes(this, false);
					sm3MDNew.core.feedUpdater.syncFuelRates(this);
					sm3MDNew.core.feedUpdater.marketSyncing = false;

				// 3 tells MainMessageHandler to drop and rebuild the cached market row as well as
				// refreshing the bar.
				return 3;				
			}
		}
		
		return defaultDelay;
	}
	
	/**
	 * item[0] is the record key and item[1] the feed type: 1 currency (time in column 5), 2
	 * exchange or 3 fuel (time in column 4). A non-numeric type, a missing record or any other
	 * type, such as market rows of type 4, returns 0, which checkUpdateStatus counts as stale.
	 */
	private long parseItemTime(String[] item){
		int itemType;
		
		try{
			itemType = Integer.parseInt(item[1]);
		}catch (Exception ex){
			ex.printStackTrace();
			return 0L;
		}
		
		String[] rData;
		
		switch(itemType){
			case 1:
				rData = sm3MDNew.core.database.findCurrencyRecord(item[0]);
				
				if(rData==null)
					return 0L;
				
				return Long.parseLong(rData[5]);
			case 2:
				rData = sm3MDNew.core.database.findExchangeRecord(item[0]);
				
				if(rData==null)
					return 0L;
				
				return Long.parseLong(rData[4]);
			case 3:
				rData = sm3MDNew.core.database.findFuelRecord(item[0]);
				
				if(rData==null)
					return 0L;
				
				return Long.parseLong(rData[4]);
			default:
				return 0L;
		}
	}
	
	/**
	 * The check's result becomes the what of an empty message. MainMessageHandler runs on the main
	 * thread, so the bar and list are updated there.
	 */
	private void runUpdateCheck(){
		int clockTime = checkUpdateStatus();
		
		uiHandler.sendEmptyMessage(clockTime);
	}
	
	//---------------------------------------------------------------------
	private class MainListAdapter extends BaseAdapter{
		protected View[] rowViews = new View[getCount()];
		
		@Override
		public int getCount() {
			return menuRowTypes.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * The first request for a row builds and caches it. Later requests return the cached view
		 * after refreshRow has relabelled it for the current language. Setting an entry to null
		 * forces a rebuild.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(rowViews[position]==null){
				rowViews[position] = getRowView(position, null, null);
			}
			else{
				refreshRow(position, rowViews[position]);
			}
			
			return rowViews[position];
		}
		
		private int getSectionType(int position){
			return menuRowTypes.get(position);
		}
		
		/**
		 * Position 0 is always the directory row, which buildMenuRowTypes adds first. Its
		 * multi-strip group (MainHzScrollList) holds several MainListRow strips. Every other row's
		 * scroll view holds a single MainListRow strip. Spacers and rate cards have other ids and
		 * are skipped.
		 */
		private void refreshRow(int position, View row) {
			if (position == 0) {
				LinearLayout grid = row.findViewById(R.id.MainHzScrollList);
				if (grid == null)
					return;
				int cntChild = grid.getChildCount();
				for (int i = 0; i < cntChild; i++) {
					View childView = grid.getChildAt(i);
					if (childView == null)
						continue;
					if (childView.getId() == R.id.MainListRow) {
						refreshRowLabels(childView);
					}
				}
			} else {
				View listRow = row.findViewById(R.id.MainListRow);
				refreshRowLabels(listRow);
			}
		}

		/**
		 * Each tile's default tag holds the language it was drawn in, so only stale tiles are
		 * relabelled. A one-line icon tile shows items[langIndex]. For a two-line header tile,
		 * language 0 shows items[0] with items[1] below, hidden when sm3MDNew.flag is set; any
		 * other language shows items[langIndex] above items[0]. Example: langIndex 2 gives
		 * items[2] over items[0].
		 */
		private void refreshRowLabels(View listItem) {
			if (listItem == null)
				return;
			ViewGroup listGroup = (LinearLayout) listItem;
			int cntGrid = listGroup.getChildCount();
			for (int i = 0; i < cntGrid; i++) {
				View childView = listGroup.getChildAt(i);
				if (childView == null)
					continue;
				if (childView.getId() == R.id.MainGridItem) {
					int cLang = (Integer) childView.getTag();
					int cType = (Integer) childView
							.getTag(R.id.MainGridItemType);
					String[] items = (String[]) childView
							.getTag(R.id.MainGridItemLabels);
					if (cLang != langIndex) {
						if (cType == R.id.MainGrid1Line) {
							((TextView) childView
									.findViewById(R.id.MainGridItemLbl1))
											.setText(TextFormatter
													.format(items[langIndex]));
						} else {
							TextView lbl1 = (TextView) childView
									.findViewById(R.id.MainGridItemLbl1);
							TextView lbl2 = (TextView) childView
									.findViewById(R.id.MainGridItemLbl2);
							if (langIndex == 0) {
								lbl1.setText(
										TextFormatter
												.format(items[0]));
								if(sm3MDNew.flag){
									lbl2.setVisibility(View.INVISIBLE);
								}										
								else{
									lbl2.setVisibility(View.VISIBLE);									
									lbl2.setText(TextFormatter.format(
											items[1]));									
								}
							} else {
								lbl2.setVisibility(View.VISIBLE);
								lbl1.setText(TextFormatter.format(
										items[langIndex]));
								lbl2.setText(TextFormatter.format(
										items[0]));
							}
						}
						// Storing the new index stops the next refresh from relabelling the same
						// tile again.
						childView.setTag(langIndex);
					}
				}
			}
		}
		
		/**
		 * getView always passes null for convertView, so a row view is built each time. The
		 * directory row gets two strips, headed by the section header and the favourites header.
		 * Every other section gets one strip with its own header.
		 */
		private View getRowView(int position, View convertView, ViewGroup parent){
			
			int sectionType = getSectionType(position);
			
			if (convertView == null) {
				
				Object[] sectionInfo = buildSection(sectionType);
				
				Integer gResBg = (Integer)sectionInfo[0];
				String[] rHeader = (String[])sectionInfo[1];
				String[][] arrBusinessGridItem = (String[][])sectionInfo[2];
				
				if(sectionType == 0){//Business category
					
					String[] favHeader = buildFavouriteLabels();
					
					String[][] additionalHeaders = {
						rHeader,
						favHeader	
					};
				
					// showHeaders 2 gives both directory strips a header tile:
					// additionalHeaders[0] on strip 0 and additionalHeaders[1] on strip 1.
					convertView = createGridRow(
							MainVerHzScroll.this,
							gResBg,
							arrBusinessGridItem, 
							additionalHeaders,
							columnsPerRow, 
							sectionType,
							2,
							MainVerHzScroll.this,
							langIndex);
				}
				else{
									
					convertView = createGridRow(
							MainVerHzScroll.this,
							gResBg,
							arrBusinessGridItem, 
							new String[][]{rHeader},
							1,
							sectionType,
							-1,
							MainVerHzScroll.this,
							langIndex);					
				}				
			}
			
			return convertView;
		}
				
		/**
		 * Returns {background drawable id, header labels, tile rows} for a section code. Code 8
		 * builds the around-me row, and every code without its own case, including 6, builds the
		 * About row.
		 */
		private Object[] buildSection(int categoryIdx){
			
			Object[] sectionData;
			
			switch(categoryIdx){
				case 0:
					sectionData = new Object[]{
							R.drawable.main_directory_gradient,
							getResources().getStringArray(R.array.DirectoryLabel),
							getMarketGridItemBusiness()
					};
					
					break;
					
				case 1:					
					sectionData = new Object[]{
							R.drawable.main_emergency_gradient,
							getResources().getStringArray(R.array.EmergencyLabel),
							getMarketGridItemEmergency()
					};
					
					break;
				
				case 2:
					
					sectionData = new Object[]{
							R.drawable.main_privileges_gradient,
							getResources().getStringArray(R.array.PrivilegeLabel),
							getMarketGridItemPrivilege()
					};
					
					break;
					
				case 3:
					sectionData = new Object[]{
							R.drawable.main_market_gradient,
							getResources().getStringArray(R.array.MarketLabel),
							getMarketGridItemMarket()
					};
					break;
				
				case 4:				
					
					sectionData = new Object[]{
							R.drawable.main_movie_gradient,
							getResources().getStringArray(R.array.MovieLabel),
							getMarketGridItemMovie()
					};
					
					break;
				
				case 5:
					sectionData = new Object[]{
							R.drawable.main_useful_gradient,
							getResources().getStringArray(R.array.UsefulNumbersLabel),
							getMarketGridItemUseful()
					};
					
					break;
					
				case 8:
					sectionData = new Object[]{
							R.drawable.main_nearest_loc_gradient,
							getResources().getStringArray(R.array.AroundMeLabel),
							getMarketGridItemAroundMe()
					};
					
					break;
					
				default:				
					sectionData = new Object[]{
							R.drawable.main_about_gradient,
							getResources().getStringArray(R.array.AboutLabel),
							getMarketGridItemAbout()
					};
					
					break;
			}
			
			return sectionData;
		}
		
		/**
		 * Wraps one section in a horizontal scroll view. With more than one column, it stacks
		 * `columns` strips vertically; with one column, it uses a single strip, and the market
		 * section also gets its live rate cards. Each strip's tiles are tagged with the section
		 * and the strip index.
		 */
		private View createGridRow(Activity mainApp, 
									int resBg, 
									String[][] array, 
									String[][] headers, 
									int columns,
									int listType, 
									int showHeaders, 
									DetailPagingListener pagingListener, 
									int curLangIndex){
			HorizontalScrollView hzList = new HorizontalScrollView(mainApp);
			hzList.setHorizontalScrollBarEnabled(false);
			hzList.setHorizontalFadingEdgeEnabled(false);
			hzList.setBackgroundResource(resBg);
			
			LinearLayout baseItem, listGroup;
			int cnt = array.length;
			
			int gridSpacer = (int)mainApp.getResources().getDimension(R.dimen.Padding5);
			
			if(columns>1){
				listGroup = new LinearLayout(mainApp);
				listGroup.setOrientation(LinearLayout.VERTICAL);
				listGroup.setId(R.id.MainHzScrollList);
				// Ceiling division gives the first strip ceil(cnt/columns) items. Example: 7 items
				// in 2 columns gives div 4.
				int div = cnt/columns;
				div+= cnt%columns>0?1:0;
				
				// The later strips take what remains after the first. With 7 items and 2 columns,
				// strip 0 copies items 0 to 3, then startPos becomes 4 and div becomes 3, so strip
				// 1 copies items 4 to 6.
				for(int startPos=0, i=0; i<columns; i++){
					String[][] subItem = new String[div][];
					
					System.arraycopy(array, startPos, subItem, 0, div);
					
					// The strip index i becomes tagArr[1] and reaches openDirectory as data[0][1],
					// which picks between the category and favourites handling.
					int[] listInfo = {listType,i};
					
					//Headers are shown for the first rows only
					if(i<showHeaders)
						baseItem = (LinearLayout) createRowLayout(mainApp, subItem, headers[i], listInfo, pagingListener, curLangIndex);
					else
						baseItem = (LinearLayout) createRowLayout(mainApp, subItem, null, listInfo, pagingListener, curLangIndex);
					
					listGroup.addView(baseItem);

					// Spacers go only between strips, not after the last one.
					if(i<columns-1)
						listGroup.addView(sm3MDNew.core.createSpacer(mainApp, LinearLayout.LayoutParams.MATCH_PARENT, gridSpacer, LinearLayout.LayoutParams.MATCH_PARENT));
					
					//-----------------------------
					startPos = (i+1)* div;
					
					int remainCnt = cnt-startPos;

					div = remainCnt;					
				}
			}
			else{
				
				int[] listInfo = {listType,-1};
				baseItem = (LinearLayout) createRowLayout(mainApp, array, headers[0], listInfo, pagingListener, curLangIndex);
				listGroup = baseItem;
				
				// The market rate cards are inserted at child index 2, right after the leading
				// spacer and the header tile and before the section's own tiles.
				if(listType==marketType)
					addRowItems(mainApp, listGroup, 2,
							sm3MDNew.core.isCompactMode(
									MainVerHzScroll.this));
			}
			
			hzList.removeAllViews();
			
			hzList.addView(listGroup);
			
			hzList.setPadding(0, gridSpacer, 0, gridSpacer);
			
			return hzList;
		}
		
		/**
		 * Lays out one strip: an optional leading spacer and a header tile tagged moreItemCode,
		 * then one tile per row tagged with its index within the strip, then a trailing spacer
		 * after the last tile. The index counts from 0 in every strip, so openDirectory converts
		 * the second strip's indices back to menuItems positions. An empty tArr gets no trailing
		 * spacer.
		 */
		private View createRowLayout(Activity mainApp, String[][] tArr, String[] hArr, int[] typeInfo, DetailPagingListener pagingListener, int curLangIndex){
			LinearLayout baseItem = new LinearLayout(mainApp);
			baseItem.setId(R.id.MainListRow);
			baseItem.setOrientation(LinearLayout.HORIZONTAL);
			
			int cnt = tArr.length;
			
			int gridSpacer = padding;
			
			int[] tagArr;
			
			if (hArr != null) {
				// Add the spacer--------------------------
				baseItem.addView(sm3MDNew.core.createSpacer(mainApp, gridSpacer,
						gridSpacer,
						LinearLayout.LayoutParams.MATCH_PARENT));
				// ------------------------	

				tagArr= new int[]{typeInfo[0],typeInfo[1], moreItemCode};
				
				baseItem.addView(createMenuItem(mainApp, hArr, tagArr, pagingListener, curLangIndex));
			}				
			
			for (int i = 0; i < cnt; i++) {
				tagArr= new int[]{typeInfo[0],typeInfo[1], i};
				baseItem.addView(createMenuItem(mainApp, tArr[i], tagArr, pagingListener, curLangIndex));
				
				if(i==cnt-1){
					//Trailing space
					baseItem.addView(sm3MDNew.core.createSpacer(mainApp, gridSpacer,
							gridSpacer,
							LinearLayout.LayoutParams.MATCH_PARENT));
				}				
			}
			
			return baseItem;
		}
		
		/**
		 * Builds one horizontal row of rate cards from getUpdateRows and inserts it into baseItem
		 * at the given child index. Rows that are null, have a non-numeric type or no matching
		 * record, or use an unknown type give no card. The spacer depends on i, not on how many
		 * cards were already added. Each card is tagged with its type minus one, so a tap opens
		 * market item 0 to 3.
		 */
		private void addRowItems(Activity mainApp, LinearLayout baseItem, int position, boolean isCompact){
			LinearLayout rowItem = new LinearLayout(mainApp);
			rowItem.setOrientation(LinearLayout.HORIZONTAL);
			
			String[][] items = sm3MDNew.core.getUpdateRows();
			int cntItem = items==null?0:items.length;						
			
			int gridSpacer = (int)getResources().getDimension(R.dimen.Padding2);
			
			View gridView = null;
			String[] rData = null;
			
			for(int i=0; i<cntItem; i++){
				String[] item = items[i];
								
				if(item==null){
					continue;
				}
				
				int itemType;
				
				try{
					itemType = Integer.parseInt(item[1]);
				}catch (Exception ex){
					continue;
				}
				
				if(i>0){
					//Add the spacer--------------------------						
					rowItem.addView(sm3MDNew.core.createSpacer(mainApp, gridSpacer,
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT));
					//------------------------
				}
				
				gridView = null;
				
				switch(itemType){
					case 1:
						rData = sm3MDNew.core.database
								.findCurrencyRecord(item[0]);
						
						if(rData==null)
							continue;
						
						// Buy and sell values are localized for the current locale before display,
						// which overwrites those entries in the array the database returned.
						rData[3] = sm3MDNew.core.localize(rData[3], locale);
							
						rData[4] = sm3MDNew.core.localize(rData[4], locale);
						
						gridView = buildCurrencyCard(rData, isCompact);					
						
						break;						

					case 2:
						rData = sm3MDNew.core.database
								.findExchangeRecord(item[0]);
						
						if(rData==null)
							continue;
						
						rData[2] = sm3MDNew.core.localize(rData[2], locale);						
												
						gridView = buildExchangeCard(rData, isCompact);							
						
						break;
	
					case 3://Fuel
						rData = sm3MDNew.core.database
								.findFuelRecord(item[0]);
						
						if(rData==null)
							continue;
						
						rData[3] = sm3MDNew.core.localize(rData[3], locale);
						
						gridView = buildFuelCard(rData, isCompact);							
						break;
						
					case 4:
						String marketShortName = null;
						
						// Market rows with more than two fields carry the market short name as
						// their last element. Two-field rows look the record up with a null short
						// name.
						if(item.length>2){
							marketShortName = item[item.length-1];
						}
						
						rData = sm3MDNew.core.database
								.findMarketRecord(item[0], marketShortName);
						
						if(rData==null)
							continue;
						
						rData[2] = sm3MDNew.core.localize(rData[2], locale);
						
						gridView = buildMarketSellCard(rData, isCompact);							
						break;
				}
				
						
				if(gridView!=null){
					gridView.setTag(itemType-1);
					gridView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							int marketItem = (Integer)v.getTag();
							
							gotoBusinessMarket(marketItem, null);
						}
					});
					
					rowItem.addView(gridView);
				}
			}
			
			baseItem.addView(rowItem, position);
		}
		
		/**
		 * Reads the currency record as [0] icon key, [1] name, [3] buy and [4] sell. When buy
		 * equals sell, only one value shows. An icon lookup that returns 0 falls back to the blank
		 * tile background.
		 */
		private View buildCurrencyCard(String[] rData, boolean isCompact){					
			View row = inflateGridCard(isCompact);
			
			TextView lblTypeName = (TextView)row.findViewById(R.id.MainMenuGridItemMarketLblSrcName);
			lblTypeName.setText(TextFormatter.format(rData[1]));
			
			TextView lblBuy = (TextView)row.findViewById(R.id.MainMenuGridItemMarketLblBuyValue);
			TextView lblSell = (TextView)row.findViewById(R.id.MainMenuGridItemMarketLblSellValue);
			
			if(rData[3].equals(rData[4])){//Buy and sell rate are same
				lblBuy.setText(TextFormatter.format(rData[3]));
				lblSell.setVisibility(View.GONE);
			}
			else{
				lblBuy.setText(TextFormatter.format(rData[3]));
				lblSell.setText(TextFormatter.format(rData[4]));
				lblSell.setVisibility(View.VISIBLE);
							
			}
			int itemIcon = sm3MDNew.core
					.getIconResource(3,Integer.parseInt(rData[0]));
			
			if (itemIcon == 0){
				itemIcon = R.drawable.main_menu_blank;
			}
			
			View rlMain = row.findViewById(R.id.MainMenuGridItemMarketRlMain);
			rlMain.setBackgroundResource(itemIcon);
			
			return row;
		}
		
		/**
		 * An exchange card shows a single value, rData[2] under the name rData[3], so the sell
		 * block is hidden. The icon is looked up from rData[0] the same way as for currency cards.
		 */
		private View buildExchangeCard(String[] rData, boolean isCompact){
			View row = inflateGridCard(isCompact);
			
			View linearLayout = row.findViewById(R.id.MainMenuGridItemMarketLlSell);
			linearLayout.setVisibility(View.GONE);
			
			TextView lblTypeName = (TextView)row.findViewById(R.id.MainMenuGridItemMarketLblSrcName);
			lblTypeName.setText(TextFormatter.format(rData[3]));

			TextView lblBuy = (TextView)row.findViewById(R.id.MainMenuGridItemMarketLblBuyValue);			
			lblBuy.setText(TextFormatter.format(rData[2]));
						
			int itemIcon = sm3MDNew.core
					.getIconResource(3,Integer.parseInt(rData[0]));
			
			if (itemIcon == 0){
				itemIcon = R.drawable.main_menu_blank;
			}		
			
			View rlMain = row.findViewById(R.id.MainMenuGridItemMarketRlMain);
			rlMain.setBackgroundResource(itemIcon);
			
			return row;
		}
		
		/**
		 * A fuel card shows rData[3] under the name rData[1] on a fixed background, with the sell
		 * block hidden.
		 */
		private View buildFuelCard(String[] rData, boolean isCompact){					
			View row = inflateGridCard(isCompact);

			View linearLayout = row.findViewById(R.id.MainMenuGridItemMarketLlSell);
			linearLayout.setVisibility(View.GONE);
			
			TextView lblTypeName = (TextView)row.findViewById(R.id.MainMenuGridItemMarketLblSrcName);
			lblTypeName.setText(TextFormatter.format(rData[1]));

			TextView lblBuy = (TextView)row.findViewById(R.id.MainMenuGridItemMarketLblBuyValue);
			
			lblBuy.setText(TextFormatter.format(rData[3]));
			
			View rlMain = row.findViewById(R.id.MainMenuGridItemMarketRlMain);
			rlMain.setBackgroundResource(R.drawable.gl_local);
			
			return row;
		}
		
		/**
		 * A market card shows rData[2] under the centred name rData[1] on a fixed background, with
		 * the sell block hidden.
		 */
		private View buildMarketSellCard(String[] rData, boolean isCompact){					
			View row = inflateGridCard(isCompact);
			
			View linearLayout = row.findViewById(R.id.MainMenuGridItemMarketLlSell);
			linearLayout.setVisibility(View.GONE);
			
			TextView lblTypeName = (TextView)row.findViewById(R.id.MainMenuGridItemMarketLblSrcName);
			lblTypeName.setText(TextFormatter.format(rData[1]));
		    lblTypeName.setGravity(Gravity.CENTER_HORIZONTAL);
			
			TextView lblBuy = (TextView)row.findViewById(R.id.MainMenuGridItemMarketLblBuyValue);
			
			lblBuy.setText(TextFormatter.format(rData[2]));
			
			View rlMain = row.findViewById(R.id.MainMenuGridItemMarketRlMain);
			rlMain.setBackgroundResource(R.drawable.mk_fuel);
			
			return row;
		}
		
		/**
		 * Both the new layout params and the width and height set afterwards use iconSize, so the
		 * icon fills the square tile. FIT_CENTER keeps the image's aspect ratio.
		 */
		private ImageView createIconView(Context context, int iconResId, int[] iconSize){
			ImageView iconView = new ImageView(context);
			
			iconView.setImageResource(iconResId);
			iconView.setAdjustViewBounds(true);
			iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iconView.setLayoutParams(new AbsListView.LayoutParams(iconSize[0], iconSize[1]));
			
			iconView.getLayoutParams().width = iconSize[0];
			iconView.getLayoutParams().height = iconSize[1];
			
			return iconView;
		}
		
		/**
		 * Draws a text label onto the blank tile image and captures it as a bitmap of iconSize.
		 * The text size is 35% of the icon width, read as dip; a 200 px icon, for example, gets 70
		 * dip text. The text is centred horizontally only, instead of on both axes.
		 */
		private Bitmap renderTextIcon(String label, int[] iconSize){
			View customIcon = getLayoutInflater().inflate(R.layout.custom_multi_icon, null);
			
			ImageView imgV = customIcon.findViewById(R.id.CustomMultiIconImgV);
			
			imgV.setImageResource(R.drawable.main_menu_blank);
			imgV.setAdjustViewBounds(true);
			imgV.getLayoutParams().width = iconSize[0];
			imgV.getLayoutParams().height = iconSize[1];
						
			int labelSize = iconSize[0]*35/100;
			
			TextView txtV = customIcon.findViewById(R.id.text);
			
			txtV.setTextAppearance(MainVerHzScroll.this, R.style.MyTextStyleBlack);
			
			txtV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelSize);
            
			txtV.setTypeface(typeface);
			txtV.setText(TextFormatter.format(label));
			txtV.setPadding(0, 0, 0, 0);
			
			RelativeLayout.LayoutParams rlParam = (RelativeLayout.LayoutParams)txtV.getLayoutParams();			
			rlParam.removeRule(RelativeLayout.CENTER_IN_PARENT);
			rlParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			txtV.setLayoutParams(rlParam);
			
			return sm3MDNew.core.captureView(customIcon.findViewById(R.id.CustomMultiIconRlMain), iconSize[0], iconSize[1]);
		}
		
		/**
		 * Inflates a square rate card gridSize wide. The type labels use the base text size plus
		 * 13 dip and the value labels 21 dip in bold with a shadow. The body is inset by padding
		 * on each axis, and compact mode adds bottom padding inside it.
		 */
		private View inflateGridCard(boolean isCompact){
			int gridSize = sm3MDNew.core.getGridItemSize(MainVerHzScroll.this);

			int textSizeSmall = sm3MDNew.core.getBaseTextSize(MainVerHzScroll.this)+13;
			int textSize = 21;
			
			View row = getLayoutInflater().inflate(
					R.layout.mainmenu_grid_item_market, null);
			
			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblIcon)).setTypeface(typeface);
			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblIcon)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSmall);

			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblMarketSC)).setTypeface(typeface);
			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblMarketSC)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSmall);
			
			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblSrcName)).setTypeface(typeface);
			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblSrcName)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSmall);
			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblSrcName)).setShadowLayer(1.5f, 1, 1, Color.BLACK);

			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblBuy)).setTypeface(typeface);
			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblBuy)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSmall);

			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblBuyValue)).setTypeface(typeface, Typeface.BOLD);
			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblBuyValue)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblBuyValue)).setShadowLayer(1.5f, 1, 1, Color.BLACK);

			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblBuySeparator)).setTypeface(typeface);
			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblBuySeparator)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSmall);

			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblSell)).setTypeface(typeface);
			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblSell)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSmall);

			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblSellValue)).setTypeface(typeface, Typeface.BOLD);
			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblSellValue)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblSellValue)).setShadowLayer(1.5f, 1, 1, Color.BLACK);

			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblSellSeparator)).setTypeface(typeface);
			((TextView)row.findViewById(R.id.MainMenuGridItemMarketLblSellSeparator)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSmall);
			
			View rlMain = row.findViewById(R.id.MainMenuGridItemMarketRlMain);
			rlMain.getLayoutParams().width = gridSize;
			rlMain.getLayoutParams().height = gridSize;

			int dSize = padding;
			int iconSize = gridSize - dSize;
			View rlBody = row.findViewById(R.id.MainMenuGridItemMarketRlBodyMain);
			rlBody.getLayoutParams().width = iconSize;
			rlBody.getLayoutParams().height = iconSize;
			
			if(isCompact){
				int pSize = (int) getResources().getDimension(R.dimen.Padding5);
				
				rlBody.setPadding(0, 0, 0, pSize);
			}			
			
			return row;			
		}
		
		/**
		 * Builds one square tile with several tags: the language it was drawn in (default tag),
		 * its labels, its line type, and tagArr under id_list_type for the click. Label arrays
		 * with more than four entries become icon tiles with a bottom label. Shorter ones, such as
		 * the four-field around-me rows, become two-line header-style tiles. Tapping either kind
		 * calls onTagClick.
		 */
		private View createMenuItem(Activity mainApp, String[] items, int[] tagArr, DetailPagingListener pagingListener, int defLangIndex) {
			int gridSize = sm3MDNew.core.getGridItemSize(mainApp);
			
			RelativeLayout gridItem=new RelativeLayout(mainApp);			
			gridItem.setId(R.id.MainGridItem);
			gridItem.setTag(defLangIndex);
			gridItem.setTag(R.id.MainGridItemLabels,items);
			gridItem.setLayoutParams(new RelativeLayout.LayoutParams(gridSize, gridSize));
			
			if(items.length>4){//Icon item with a single line label
				gridItem.setTag(R.id.MainGridItemType, R.id.MainGrid1Line);
				
				int[] iconSize = {gridSize,gridSize};
				
				// items[4] is normally a drawable id. When it is not a number, a value containing
				// "/" is handed to createDynamicView with items[5], and any other text is drawn
				// into a bitmap by renderTextIcon.
				try{
					gridItem.addView(
							createIconView(mainApp,
									Integer.parseInt(items[4]),
									iconSize));
				}
				catch(NumberFormatException nf){
					if (items[4].contains("/")) {								
						gridItem.addView(
							sm3MDNew.core.createDynamicView(mainApp, new String[]{items[4],items[5],""},
								iconSize,
								2,
								"android.widget.RelativeLayout",
								new String[]{"", "", "-1", ""},sm3MDNew.core.fallbackStyle,0));
					} else {
						gridItem.addView(
								createBitmapView(mainApp, 
										renderTextIcon(items[4], iconSize), 
										iconSize));
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
				
				int lColor = R.color.color_white;
				if(isDarkTheme){
					if(tagArr[0]==aboutType){
						lColor = R.color.color_black;
					}		
				}

				TextView lbl1 = sm3MDNew.core.createTextView(mainApp, items[defLangIndex],
						R.style.MyTextStyleSmall, 
						-1, 
						5, 
						1);
				
				lbl1.setId(R.id.MainGridItemLbl1);
				lbl1.setTextColor(ContextCompat.getColor(mainApp,lColor));
				lbl1.setSingleLine(true);
				lbl1.setLines(1);
				lbl1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, listTextSize);
				lbl1.setGravity(Gravity.CENTER);
				
				// Example with gridSize 200: the side padding is 15, the label width 170 and the
				// bottom gap 6, so 15 + 170 + 15 fills the tile. The top margin is 200 minus the
				// measured label height minus 6.
				int gHPadding = (int) (gridSize * 7.5 / 100.0);
				int labelWidth = gridSize * 85 / 100;
				int gVPadding = gridSize*3/100;
				
				lbl1.measure(labelWidth,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				
				//Label sits at the bottom of the item
				int topMargin = gridSize - lbl1.getMeasuredHeight() - gVPadding;
				
				RelativeLayout.LayoutParams textParam = new RelativeLayout.LayoutParams(labelWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
				textParam.setMargins(gHPadding, topMargin, gHPadding, 0);
				textParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
				
				gridItem.addView(lbl1, textParam);
				
				RelativeLayout gridSelector = new RelativeLayout(mainApp);
				
				// The selector covers 90% of the tile, centred, and is added last so it draws over
				// the icon and the label.
				RelativeLayout.LayoutParams selectorParam = new RelativeLayout.LayoutParams(gridSize-gridSize/10, gridSize-gridSize/10);
				selectorParam.addRule(RelativeLayout.CENTER_IN_PARENT);
				gridSelector.setLayoutParams(selectorParam);
				gridSelector.setBackgroundResource(R.drawable.layout_selector);						
				gridItem.addView(gridSelector);														
			}
			else{//Header item with two labels
				gridItem.setTag(R.id.MainGridItemType, R.id.MainGrid2Line);

				LinearLayout gridItemDetail = new LinearLayout(mainApp);
				gridItemDetail.setOrientation(LinearLayout.VERTICAL);
					
				TextView lbl1, lbl2;
				
				// For language 0 the first line is items[0] in the large style with items[1]
				// below. For other languages the current language's label comes first, in the
				// small style, with items[0] below in the large style. The sizes set just after
				// override both.
				if(defLangIndex==0){
					lbl1 = sm3MDNew.core.createTextView(mainApp, items[0],
							R.style.MyTextStyleBlack, 
							-1, 
							3, 
							-1);
					
					lbl2 = sm3MDNew.core.createTextView(mainApp, items[1],
							R.style.MyTextStyleBlackSmall, 
							-1, 
							3, 
							-1);
				}
				else{
					lbl1 = sm3MDNew.core.createTextView(mainApp, items[defLangIndex],
							R.style.MyTextStyleBlackSmall, 
							-1, 
							3, 
							-1);
					
					lbl2 = sm3MDNew.core.createTextView(mainApp, items[0],
							R.style.MyTextStyleBlack, 
							-1, 
							3, 
							-1);
				}
				
				lbl1.setId(R.id.MainGridItemLbl1);					
				lbl1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
				
				lbl2.setId(R.id.MainGridItemLbl2);
				lbl2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, subTextSize);
				
				if(defLangIndex==0 && sm3MDNew.flag){
					lbl2.setVisibility(View.INVISIBLE);
				}
				else{
					lbl2.setVisibility(View.VISIBLE);
				}
				
				gridItemDetail.addView(lbl1);
				gridItemDetail.addView(lbl2);
				gridItem.addView(gridItemDetail);
			}
			
			// tagArr is {section code, strip index, tile index or moreItemCode}, the layout
			// onTagClick and onMenuAction expect.
			gridItem.setTag(R.id.id_list_type, tagArr);
			
			gridItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onTagClick(pagingListener, v);
				}
			});			
			
			return gridItem;
		}
		
		private ImageView createBitmapView(Context context, Bitmap bitmap, int[] iconSize){
			ImageView iconView = new ImageView(context);
			
			iconView.setImageBitmap(bitmap);
			iconView.setAdjustViewBounds(true);
			iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iconView.setLayoutParams(new AbsListView.LayoutParams(iconSize[0], iconSize[1]));
			
			iconView.getLayoutParams().width = iconSize[0];
			iconView.getLayoutParams().height = iconSize[1];
			
			return iconView;
		}
	}
	//---------------------------------------------------------------------
	
	private static void onTagClick(DetailPagingListener pagingListener, View v){
		int[] tagArr = (int[]) v.getTag(R.id.id_list_type);
		
		pagingListener.onMenuAction(16,tagArr[2],new String[][]{{tagArr[0]+"",tagArr[1]+""}});		
	}
	//---------------------------------------------------------------------
	
	private void openNearest(int itemType, String[][] data){
		if(itemType==moreItemCode){
			return;
		}
		
		Intent brIntent = new Intent(this, ShowNearestBusinessLocation.class);
		brIntent.putExtra(getResources().getString(R.string.IntentExtra_Arritem), false);
		brIntent.putExtra(getResources().getString(R.string.IntentExtra_ListItem),
				R.mipmap.ic_default_icon);
		brIntent.putExtra(getResources().getString(R.string.IntentExtra_ItemType), itemType);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if(checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
					!=PackageManager.PERMISSION_GRANTED ||
					checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
					!=PackageManager.PERMISSION_GRANTED){
				requestPermissions(new String[]{
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION}, 
						8);
				
				pendingItemType = itemType;
				
				brIntent = null;
			}
		}
		
		if(brIntent!=null){
			startActivity(brIntent);			
		}
	}
	
	/**
	 * Items open the help detail pager at that index, and the header tile opens the help list.
	 * Item 6 needs READ_PHONE_STATE on Android 6.0 and later; without it the permission is
	 * requested with code 6 and the item is stored for onRequestPermissionsResult. Both screens
	 * start for result with code 6, which onActivityResult uses to rebuild the list.
	 */
	private void openItem(int itemType, String[][] data){
		Intent intent;
		
		if(itemType!=moreItemCode){
			intent = new Intent(this, HelpDetailPaging.class);
			
			intent.putExtra("HelpDetailPagingInfo", itemType);
			
			String permission = "";
			
			boolean needsPermission = false;
			
			if(itemType==6){
				permission = Manifest.permission.READ_PHONE_STATE;
				needsPermission = true;
			}				
			
			if(needsPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& checkCallingOrSelfPermission(permission)!=PackageManager.PERMISSION_GRANTED){
				requestPermissions(new String[]{permission}, 6);
				
				pendingItemType = itemType;
				
				intent = null;
			}
		}
		else{
			intent = new Intent(this, Help.class);
		}
		
		if(intent!=null){
			startActivityForResult(intent, 6);
		}			
	}
	
	//---------------------------------------------------------------------
	
	private String[][] getMarketGridItemBusiness(){
		int cnt = getMenuCount();
		
		String[][] arrItems = new String[cnt][];
		
		for(int i=0; i<cnt; i++){
			int iconRes = sm3MDNew.core.getIconResource(2, Integer.parseInt(menuItems[i][8]));
			
			if(iconRes==0){
				iconRes = R.drawable.md_0;
			}
			
			arrItems[i] = new String[]{
					menuItems[i][0],
					menuItems[i][1],
					menuItems[i][2],
					menuItems[i][3],
					"" + iconRes,
					""
			};
		}
		
		return arrItems;
	}
	
	/**
	 * Four tiles with fixed backgrounds and empty labels, filled by labelTiles from the four
	 * MarketHeaders arrays, one array per language column.
	 */
	private String[][] getMarketGridItemMarket(){
		int[] gridMarketBg = {
				R.drawable.market_local,
				R.drawable.market_inter,
				R.drawable.market_gold,
				R.drawable.market_fuel,
		};
		
		return labelTiles(new String[][]{
				{"", "", "", "", "" + gridMarketBg[0], ""},
				{"", "", "", "", "" + gridMarketBg[1], ""},
				{"", "", "", "", "" + gridMarketBg[2], ""},
				{"", "", "", "", "" + gridMarketBg[3], ""}
		}, R.array.MarketHeaders_Eng, R.array.MarketHeaders_Mm, R.array.MarketHeaders_CN, R.array.MarketHeaders_TW);
	}
	
	/**
	 * Three tiles, labelled from the MoviesList arrays in the same way as the market tiles.
	 */
	private String[][] getMarketGridItemMovie(){
		int[] gridMarketBg = {
				R.drawable.movie_movie,
				R.drawable.movie_cinema,
				R.drawable.movie_favourite,
		};

		return labelTiles(new String[][]{
				{"", "", "", "", "" + gridMarketBg[0], ""},
				{"", "", "", "", "" + gridMarketBg[1], ""},
				{"", "", "", "", "" + gridMarketBg[2], ""}
		}, R.array.MoviesList_Eng, R.array.MoviesList_Mm, R.array.MoviesList_CN, R.array.MoviesList_TW);
	}
	
	/** The tiles without a label (their pictures, not in the sources, carried their words) get the label arrays' items. */
	private String[][] labelTiles(String[][] tiles, int... labelArrays){
		// Language column l is filled from labelArrays[l], so the arrays must come in column order
		// and each must have at least tiles.length entries. Only empty labels are replaced, so a
		// label set in advance, such as the privilege tiles' fixed names, stays. The same array is
		// filled and returned.
		for(int l=0; l<labelArrays.length; l++){
			String[] labels = getResources().getStringArray(labelArrays[l]);
			for(int i=0; i<tiles.length; i++)
				if(tiles[i][l].isEmpty()) tiles[i][l] = labels[i];
		}
		return tiles;
	}
	
	private String[]  buildFavouriteLabels(){
		
		String[] labels = getResources().getStringArray(R.array.FavouriteLable);
		
		// Two extra slots follow the favourites labels: an icon id string and an empty field. With
		// four labels, the icon lands at index 4, where createMenuItem reads it for an icon tile.
		String[] headers = new String[labels.length+2];
		
		System.arraycopy(labels, 0, headers, 0, labels.length);
		
		int idx = labels.length;
		
		headers[idx++] = "2131232710";//Grid image icon
		headers[idx++] = "";
				
		return headers;
	}

	/**
	 * One tile per English title. Each title array and the icon list must be at least that long.
	 * With the hot-event flag, an extra icon leads the list, matching
	 * startEmergencyDetailActivity's shifted positions. The last tile always uses the highway
	 * labels from single string resources.
	 */
	private String[][] getMarketGridItemEmergency(){
		String[] titlesEng = getResources().getStringArray(R.array.emergency_title_eng);
		String[] titlesMm = getResources().getStringArray(R.array.emergency_title_Mm);
		String[] titlesCN = getResources().getStringArray(R.array.emergency_title_CN);
		String[] titlesTW = getResources().getStringArray(R.array.emergency_title_TW);
		
		int[] gridEmergencySubIcon;
		
		if(getResources().getBoolean(R.bool.isContainHotEvent)){
			gridEmergencySubIcon = new int[]{
					R.drawable.main_convid19,
					R.drawable.main_police,
					R.drawable.main_fire,
					R.drawable.main_ambulance,
					R.drawable.main_highway,
			};
		}
		else{
			gridEmergencySubIcon = new int[]{
					R.drawable.main_police,
					R.drawable.main_fire,
					R.drawable.main_ambulance,
					R.drawable.main_highway,
			};
		}
		
		int cnt = titlesEng.length;
		
		String arrEmgItem[][] = new String[cnt][];
		
		for (int i = 0; i < cnt; i++) {
			if(i==cnt-1){//Highway
				arrEmgItem[i] = new String[]{
						getResources().getString(R.string.Main_HighwayIconLblEng),
						getResources().getString(R.string.Main_HighwayIconLblMm),
						getResources().getString(R.string.Main_HighwayIconLblCN),
						getResources().getString(R.string.Main_HighwayIconLblTW),
						"" + gridEmergencySubIcon[i],
						""
				};
			}
			else{
				arrEmgItem[i] = new String[]{
						titlesEng[i],
						titlesMm[i],
						titlesCN[i],
						titlesTW[i],
						"" + gridEmergencySubIcon[i],
						""
				};
			}
		}
		
		return arrEmgItem;
	}

	private String[][] getMarketGridItemAbout(){
		int[] arrGridItemImage = new int[]{
				R.drawable.about_sm3_dir,
				R.drawable.about_sm3,
				R.drawable.about_sm3_apps,
				R.drawable.about_contact_sm3,
				R.drawable.about_version,
				R.drawable.about_terms_conditions
										};
		
		// Eight tiles. The first six use the about drawables and the last two fixed icon id
		// strings. All labels come from the HelpTitles arrays, so those need at least eight
		// entries.
		String arr[][] = new String[8][];
		
		for(int i=0; i<6; i++){
			arr[i] = new String[]{"","","","",arrGridItemImage[i]+"",""};
		}
		
		arr[6] = new String[]{"","","","","2131232720",""};
		arr[7] = new String[]{"","","","","2131232838",""};
		
		return labelTiles(arr, R.array.HelpTitles_Eng, R.array.HelpTitles_Mm, R.array.HelpTitles_CN, R.array.HelpTitles_TW);
	}
	
	/**
	 * Each page becomes a four-field row, which createMenuItem draws as a two-line header-style
	 * tile, not an icon tile.
	 */
	private String[][] getMarketGridItemAroundMe(){
		String [][] pageList = sm3MDNew.core.dataQuery.getPages();
		
		String[][] arrItems = new String[pageList.length][];
		
		for(int i=0, cnt=pageList.length; i<cnt; i++){
			arrItems[i] = new String[]{
					pageList[i][0],
					pageList[i][1],
					pageList[i][2],
					pageList[i][3]};
		}
		
		return arrItems;
	}
	
	//---------------------------------------------------------------------
	private String[][] getMarketGridItemUseful(){
		String[][] txtUsefulHeader = new String[][]{
				getResources().getStringArray(R.array.UsefulLabelEng),
				getResources().getStringArray(R.array.UsefulLabelMm),
				getResources().getStringArray(R.array.UsefulLabelCN),
				getResources().getStringArray(R.array.UsefulLabelTW),
		};

		int[] gridUsefulSubIcon = new int[] { 
				R.drawable.main_trunk,
				R.drawable.main_idd,
				R.drawable.main_complain,
				R.drawable.main_weather,
		};
		
		String[][] arr = new String[4][];
		
		for(int i=0; i<4; i++){
			arr[i] = new String[]{
					txtUsefulHeader[0][i],
					txtUsefulHeader[1][i],
					txtUsefulHeader[2][i],
					txtUsefulHeader[3][i],
					gridUsefulSubIcon[i]+"",
					""
			};
		}
		
		return arr;
	}
	
	/**
	 * Tile 0 uses the OS name resource in all four language columns and tile 1 a fixed label.
	 * Tiles 2 and 3 are left empty so labelTiles takes their labels from the UTBAPrivilegesTitle
	 * arrays.
	 */
	private String[][] getMarketGridItemPrivilege(){
		int[] gridPrivilegeSubIcon = new int[] { 
				R.drawable.b2b_os,
				R.drawable.food_bev,
				R.drawable.business_updates,
				R.drawable.privileges_favourite,
		};
		
		String[][] arr = new String[4][];
		
		for(int i=0; i<4; i++){
			if(i==0){
				String osName = getResources().getString(R.string.UTBAosName);
				
				arr[i] = new String[]{
						osName,
						osName,
						osName,
						osName,
						gridPrivilegeSubIcon[i]+"",
						""
				};
			}
			else if(i==1){
				arr[i] = new String[]{
						"F&B",
						"F&B",
						"F&B",
						"F&B",
						gridPrivilegeSubIcon[i]+"",
						""
				};
			}
			else{
				arr[i] = new String[]{
						"",
						"",
						"",
						"",
						gridPrivilegeSubIcon[i]+"",
						""
				};				
			}
		}
		
		return labelTiles(arr, R.array.UTBAPrivilegesTitle_Eng, R.array.UTBAPrivilegesTitle_Mm, R.array.UTBAPrivilegesTitle_CN, R.array.UTBAPrivilegesTitle_TW);
	}
	
	/**
	 * Scrolling redraws rows, and getView relabels cached rows for the current language. The
	 * adapter is refreshed once on reaching the end of the list and again when scrolling stops,
	 * and the stop also re-arms the end check.
	 */
	private AbsListView.OnScrollListener mainScrollListener = new AbsListView.OnScrollListener() {

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			if (firstVisibleItem + visibleItemCount == totalItemCount && !isEndReached) {
				
				isEndReached = true;
				
				if(adp!=null)
					adp.notifyDataSetChanged();
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				
				if(adp!=null)
					adp.notifyDataSetChanged();
				
				isEndReached =false;
			}
		}
	};
	
	//---------------------------------------------------------------------
	private void initViews(){

		
		if(sm3MDNew.core==null){
			sm3MDNew.core = new AppController(this);
			
			sm3MDNew.core.initialize();
		}
		
				
		padding = (int) getResources().getDimension(R.dimen.Padding10);
		
		locale = sm3MDNew.core.dataQuery.getLocale();
		
		typeface = sm3MDNew.core.typeface;		

		// Both handlers are created here, on the main thread, so messages and posted scroll steps
		// from the worker and Timer threads run on the main thread.
		uiHandler = new MainMessageHandler();
		
		scrollHandler = new Handler();
		
		langIndex = sm3MDNew.core.getLanguageIndex(this);
		
		isDarkTheme = false;
		
		scrollStep = sm3MDNew.core.getBaseTextSize(this);
		
		//Main list
		mainList = (ListView)findViewById(R.id.vHzScrollMainLstV);
		
		mainList.setOnScrollListener(mainScrollListener);

		sm3MDNew.core.setCurrentActivity(this);
		
		sm3MDNew.core.setCurrentActivity(this);
		
		sm3MDNew.core.refresh(this);
		
		//Title 
		TextView lblTitle = (TextView) findViewById(R.id.vHzScrollMainLblTitle);
		lblTitle.setText(TextFormatter.format(getResources().getString(R.string.app_name)));
		lblTitle.setShadowLayer(0, 0, 0, Color.WHITE);
		lblTitle.setTypeface(typeface);
		
		//Change Language
		setupLanguageChoices();
		
		loadCrawlerItems();			

		bottomBar = (RelativeLayout) findViewById(R.id.vHzScrollMainRlBottom);
		
		initCrawlerViews();
		
		initUpdateViews();
		
		showProgressDialog();		

		Handler refHandler = new Handler();
		refHandler.removeCallbacks(menuViewer);
		// Posting defers initData to a later main-thread turn, after onCreate returns, so the wait
		// dialog can appear before the list is built.
		refHandler.postDelayed(menuViewer, 1);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				runUpdateCheck();
			}
		}).start();
	}
	
	/**
	 * Both the Update label and the version line open updateUrl. The Update label's top and right
	 * margins come from margin.
	 */
	private void initUpdateViews() {
		updateAppLabel = (TextView) findViewById(R.id.vHzScrollMainLblUpdateApp);
		updateAppLabel.setText(TextFormatter.format("Update"));
		updateAppLabel.setTypeface(typeface);
		updateAppLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startURL();
			}
		});
		
		RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams)updateAppLabel.getLayoutParams();
		rlParams.topMargin=margin*2;
		rlParams.rightMargin=margin;
		
		updateAppLabel.setLayoutParams(rlParams);
		
		updateVersionLabel = (ScrollingTextView) findViewById(R.id.vHzScrollMainLblUpdateVersion);
		
		updateVersionLabel.setTypeface(typeface);
		updateVersionLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startURL();
			}
		});
	}
	
    //---------------------------------------------------------------------
	private Runnable menuViewer = new Runnable() {
		
		@Override
		public void run() {
			initData();
		}
	};
	
	/**
	 * Categories are queried only when menuItems is still null, so rows restored from saved state
	 * are kept. buildMenuRowTypes must run before refreshAdapter, because the adapter sizes its
	 * cache from the row count. The calendar header is built only when the helper reports a
	 * calendar.
	 */
	private void initData(){

		if(menuItems==null){
			menuItems = sm3MDNew.core.dataQuery.getCategories(langIndex);
		}	
				
		buildMenuRowTypes();
				
		headerView = sm3MDNew.helper.hasCalendar() ? buildCalendarRow() : null;
		
		//------------------------------------------------------------------------------
		hideProgressDialog();
		
		refreshAdapter();
	}
	
	//---------------------------------------------------------------------------------
	private View buildCalendarRow(){
		View row= getLayoutInflater().inflate(R.layout.row2img1fb, null);
		View calendarC = (RelativeLayout) row.findViewById(R.id.r2Img1FBRlCalendar);
		row.findViewById(R.id.r2Img1FBNormalView).setVisibility(View.GONE);
		
		int[] calendarMetrics = sm3MDNew.core.getCalendarMetrics(this);
		
		String[] calendarValues = sm3MDNew.core.getCalendarStrings(this);
		
		if(calendarValues==null){//No calendar data, hide the calendar view
				
			calendarC.setVisibility(View.GONE);
			calendarC.getLayoutParams().width = 0;
			calendarC.getLayoutParams().height = 0;
			row.setPadding(0, 0, 0, 0);
		} else{//For calendar view
			calendarC.setVisibility(View.VISIBLE);
		
			//For calendar 1st row
			TextView engDate = (TextView) row.findViewById(R.id.r2Img1FBCalendarLblEngDate);
			engDate.setText(
					calendarValues[0]+
					" (" + TextFormatter.format(calendarValues[2]) + ")");
			engDate.setTypeface(typeface);
			engDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dateTextSize);
			
			//For calendar 2nd row
			TextView mmDate = (ScrollingTextView) row.findViewById(R.id.r2Img1FBCalendarLblMmDate);
			mmDate.setText(TextFormatter.format(
					calendarValues[1]
					));
			mmDate.setTypeface(typeface);
			mmDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dateTextSize);
			
			//For calendar 3rd row
			TextView dragonDay = (ScrollingTextView) row.findViewById(R.id.r2Img1FBCalendarLblGB_DragonDay);
			dragonDay.setText(TextFormatter.format(
					calendarValues[3]
					));
			dragonDay.setTypeface(typeface);
			dragonDay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dateTextSize);
			
			//For calendar 4th row
			ScrollingTextView hDay = (ScrollingTextView) row.findViewById(R.id.r2Img1FBCalendarLblHDay);
			
			// Only arrays with six or more entries have the fourth line, so shorter ones hide it.
			if(calendarValues.length<6){
				hDay.setVisibility(View.GONE);
			}
			else{			
				hDay.setVisibility(View.VISIBLE);
				
				hDay.setText(TextFormatter.format(
					calendarValues[5]
					));
				
				hDay.setTypeface(typeface);
				hDay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dateTextSize);
			}
			
			row.setBackgroundColor(
								new ThemeColors()
										.getColors()[
											Integer.parseInt(calendarValues[4])]);
			
			int p = calendarMetrics[1];
			
			row.setPadding(0, p, 0, p);
		}
		
		return row;
	}
	//---------------------------------------------------------------------------------

	private void loadCrawlerItems(){
		
		long currentTime =System.currentTimeMillis();
		
		String[][] crawlerData = sm3MDNew.core.database.getCrawlerRecords(currentTime);
		
		int cnt = crawlerData==null?0:crawlerData.length;
		
		if(cnt==0){
			crawlerText = "";
			return;
		}
		
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < cnt; i++) {
			
			String[] row = crawlerData[i];
			
			sb.append(
					sm3MDNew.core.localize(row[0], locale));
			
			sb.append(i<cnt-1?" ":"");
		}
		
		crawlerText = sb.toString().trim();
	}
	
	//---------------------------------------------------------------------------------
	private void initCrawlerViews(){
	
		crawlerHolder = (RelativeLayout) findViewById(R.id.vHzScrollMainRlCrawlerHolder);
		hzScrollCrawler = (HorizontalScrollView) findViewById(R.id.vHzScrollMainHzScrollCrawler);
		crawlerLabel = (TextView) findViewById(R.id.vHzScrollMainLblCrawler);
				
		if(crawlerText.trim().length()<1){
			return;
		}
		
		setCrawlerText(crawlerText);
		
		setupCrawler();
	}
			
	//---------------------------------------------------------------------
	private void openSelectBusiness(final int menuCode){
		
		showProgressDialog();
		
		getIntent().putExtra(getResources().getString(R.string.IntentExtra_ItemType), menuCode);
		
		if(sm3MDNew.core.hasLocalData()){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					Message msg = new Message();
					
					int itemType = getIntent().getIntExtra(getResources().getString(R.string.IntentExtra_ItemType),0);
					
					fillMessage(msg, itemType);
					
					uiHandler.sendMessage(msg);
				}
			}).start();
				
		}
		else{
			new MenuLoadTask().execute(new Integer[]{0, menuCode});
		}		
	}
	
	//---------------------------------------------------------------------------------
	private void setupLanguageChoices(){
		findViewById(R.id.vHzScrollMainLlTitleLng).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleLanguageMenu(v);
			}
		});
		
		TextView dummyLbl = (TextView) findViewById(R.id.vHzScrollMainLblLngChoice);		
		dummyLbl.setTypeface(typeface);
		
			    
		curLangImage=(ImageView)findViewById(R.id.vHzScrollMainImgCurLng);		
		
		langChoiceLayer = (RelativeLayout) findViewById(R.id.vHzScrollMainRlLngChoiceMain);
		
		langChoiceLayer.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				return hideLanguageMenu(v, event);
			}
		});
		
		langChoiceList = (LinearLayout) findViewById(R.id.vHzScrollMainLlLngChoice);
		
		langChoiceList.removeAllViews();
		
		String[] langNames = langSelector.getNames();
		
		int[] langIds = langSelector.getIds();
		
		int[] langIcons = langSelector.getIcons();
		
		int dColor = ContextCompat.getColor(this, R.color.MainCategoryListDark);
		
		for (int i = 0,ilen=langNames.length; i<ilen; i++) {
			
			int resid = langIds[i];
			int resImg = langIcons[i];
			int langIndexVal = langSelector.indexOf(resid);
			
			View v = createLanguageView(resid,resImg,langNames[i],
							langIndexVal==langIndex?dColor:-1);
			
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onLanguageSelected(dColor,v);
				}
			});
			
			langChoiceList.addView(v);
		}
	}
	
	/**
	 * Appends the section codes in display order. Directory comes first because refreshRow treats
	 * position 0 as the multi-strip row. Around-me (code 8), privileges, market and movies are
	 * added only when the helper enables them, and useful (5) and code 6 always close the list.
	 */
	private void buildMenuRowTypes(){
		
		menuRowTypes.add(directoryType);
		
		if(sm3MDNew.helper.hasAroundMe()){
			menuRowTypes.add(aboutType);
		}
		
		menuRowTypes.add(emergencyType);
		
		if(sm3MDNew.helper.hasPrivilege()){
			menuRowTypes.add(privilegeType);
		}
		
		if(sm3MDNew.helper.hasMarket()){
			menuRowTypes.add(marketType);
		}
		
		if(sm3MDNew.helper.hasMovies()){
			menuRowTypes.add(movieType);
		}
		
		menuRowTypes.add(usefulType);
		
		menuRowTypes.add(newsType);
	}
	
	private void toggleLanguageMenu(View v){
		if(langChoiceLayer.getVisibility()!=View.VISIBLE){
			langChoiceLayer.setVisibility(View.VISIBLE);
		}			
		else{	
			langChoiceLayer.setVisibility(View.GONE);
		}
	}
		
	/**
	 * Any touch on the overlay outside a language row closes it and is consumed, so it does not
	 * reach the list below.
	 */
	private boolean hideLanguageMenu(View v,MotionEvent event){
		langChoiceLayer.setVisibility(View.GONE);
		return true;
	}
	
	/**
	 * The row's id identifies the language. Its id_selected_item tag, set in createLanguageView,
	 * holds the flag image for the title bar.
	 */
	private void onLanguageSelected(int dColor,View v){
		setLangValue(v.getId(), 
					(Integer) v.getTag(R.id.id_selected_item), //second parameter for selected image 
					dColor);
	}
	
	/**
	 * -1 for resBgColor means "not the current language"; any other value highlights the row and
	 * updates the title bar flag.
	 */
	private View createLanguageView(int resid, int resImg, String language, int resBgColor){
		View row = getLayoutInflater().inflate(R.layout.row1img1front,
				null,
				false);
		
		row.setId(resid);

		row.setTag(R.id.id_selected_item, resImg);	
		
		ImageView flagImg = (ImageView)row.findViewById(R.id.r1Img1F_img);
		
		flagImg.setImageResource(resImg);
		
		 TextView lbl = (TextView)row.findViewById(R.id.r1Img1F_Lbl);
		 
		 lbl.setText(TextFormatter.format(language));
		
		 lbl.setTypeface(typeface);
		
		 if(resBgColor!=-1){
			lbl.setTextColor(ContextCompat.getColor(MainVerHzScroll.this, 
					R.color.appColorBlack));
				
			row.setBackgroundColor(resBgColor);
			 
			 curLangImage.setImageResource(resImg);
		 }
		 
		 int p=padding/2;
		 
		 row.setPadding(p, p, p, p);
	
		 return row;
	}
	
	//----------------------------------------------------------------------------------------------------------------------
	private void openDirectory(int menuType, String[][] data) {
		int intentPosition = Integer.parseInt(data[0][1]);//Row index
		
		Intent intent;
		
		if (intentPosition == 0) {
			if(menuType==moreItemCode){//Move to Main Menu
				intent = new Intent(MainVerHzScroll.this, MainMenu.class);
				
				int itemCnt = menuItems.length-1;
				
				intent.putExtra(
						getResources().getString(
								R.string.IntentExtra_ArrCount), itemCnt);	
				
				for(int i=0; i<itemCnt; i++){
					intent.putExtra(
							getResources().getString(R.string.IntentExtra_Arritem) + i, menuItems[i]);
				}
			}
			else{
				openSelectBusiness(menuType);
				
				intent = null;
			}
		} else if (intentPosition == 1) {//Favourites				
			if (menuType == moreItemCode) {
				intent = new Intent(MainVerHzScroll.this, Favourite.class);
			} else {
				int itemCnt = menuItems.length;
				int menuCount = getMenuCount();

				//Second row continues after the items of the first row
				int pos = menuType + (menuCount / columnsPerRow
						+ (menuCount % columnsPerRow > 0 ? 1 : 0));

				if (pos == itemCnt - 1) {// Click from Other Cities
					intent = new Intent(MainVerHzScroll.this,
							OtherCitiesMain.class);
				} else {
					openSelectBusiness(pos);
					
					intent = null;
				}
			}

		}
		
		else{
			intent = null;
		}
		
		if(intent!=null)
			startActivity(intent);
	}
	
	/**
	 * Count of category rows. Callers need menuItems loaded by initData or restored from saved
	 * state first.
	 */
	private int getMenuCount(){
		return menuItems.length;
	}
	
	/**
	 * Only action 16, sent by onTagClick, is handled. data[0][0] is the section code: 0 directory,
	 * 1 emergency, 2 privileges through gotoNewsPromo, 3 market, 4 movies, 5 useful numbers, 6
	 * help items and 8 nearest. Any other code does nothing.
	 */
	@Override
	public void onMenuAction(int actionType, int itemType,
			String[][] data) {
		if(actionType == 16){
			switch (Integer.parseInt(data[0][0])) {//Section			
				case 0:
					openDirectory(itemType, data);
					break;
				case 4:
					gotoBusinessMovie(itemType, data);
					break;	
				case 8:
					openNearest(itemType, data);
					break;		
				case 3:
					gotoBusinessMarket(itemType, data);
					break;
				case 5:			
					gotoPhoneCall(itemType, data);
					break;	
				case 1:	
					startEmergencyDetailActivity(itemType, data);
					break;			
				case 2:
					gotoNewsPromo(itemType, data);
					break;
				case 6:	
					openItem(itemType, data);
					break;				
			}
		}
	}
	
	@Override
	public void onItemLongClick(View itemView,
			int itemType, int sectionType, int itemCode) {
	}
	
	@Override
	public void onListUpdated(int itemType, String[][] oldItems,
			String[][] newItems, boolean selfUpdate) {
	}

	@Override
	public void onItemClick(View itemView, int itemType, int menuCode) {			
	}
	
	//---------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		
		if(grantResults==null)
			return;
		
		Intent brIntent = null;
		
		switch(requestCode){
			case 6:
				brIntent = new Intent(this, HelpDetailPaging.class);
				brIntent.putExtra("HelpDetailPagingInfo", pendingItemType);
				
				if(grantResults.length>0 && grantResults[0]!=PackageManager.PERMISSION_GRANTED){
					String deniedPermission = permissions[0];
				}
				break;
			case 8:
				if(grantResults.length<1 || grantResults[0]!=PackageManager.PERMISSION_GRANTED)
					break; // denied: the map's my-location layer needs it
				brIntent = new Intent(this, ShowNearestBusinessLocation.class);
				brIntent.putExtra(
						getResources().getString(R.string.IntentExtra_Arritem), false);
				brIntent.putExtra(
						getResources().getString(R.string.IntentExtra_ListItem),
						R.mipmap.ic_default_icon);
				
				brIntent.putExtra(getResources().getString(R.string.IntentExtra_ItemType), pendingItemType);
				break;
		}
		
		if(brIntent!=null){
			startActivityForResult(brIntent, requestCode);
		}
	}
	
	/**
	 * A successful return from a help page (code 6) rebuilds the whole list and jumps to row 6, or
	 * 7 when isDarkTheme is set. A return from a market screen clears only the cached market row
	 * so its rates are rebuilt, then scrolls to it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		if(requestCode==6 && resultCode == Activity.RESULT_OK){
			int position =6;
			
			if(isDarkTheme)
				position++;
			
			refreshAdapter();
			
			mainList.setSelection(position);
		}
		else if(requestCode==marketType ){
			
			int position = menuRowTypes.indexOf(marketType);
			
			if (isDarkTheme) {
				position++;
			}
			
			if(adp==null)
				return;
			
			if(adp.rowViews==null)
				return;
			
			adp.rowViews[position] = null;
			
			adp.notifyDataSetChanged();
			
			mainList.setSelection(position);
		}				
	}
	
	//---------------------------------------------------------------------
	@Override
	public void onBackPressed(){
		
		if(langChoiceLayer.getVisibility()==View.VISIBLE){
			//hide the language menu
			langChoiceLayer.setVisibility(View.GONE);
			return;
		}
		else{
			int p = padding;
			
			TextView textView = new TextView(this);
			textView.setText(TextFormatter.format(getResources().getStringArray(R.array.ExitWarningText)[langIndex]));
			
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
	        	textView.setTextAppearance(this, R.style.MyTextStyle);
	        }
	        else {
	        	textView.setTextAppearance(R.style.MyTextStyle);
	        }
	        
	        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
	        textView.setTypeface(typeface);
	        textView.setGravity(Gravity.CENTER);
	        textView.setPadding(p, p, p, p);
			
			AlertDialog.Builder b=new AlertDialog.Builder(MainVerHzScroll.this, R.style.ExitDialogTheme);
		    b.setView(textView)
			 .setCancelable(false)
			 .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			        	finish();		            
			        }
			    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			        	dialog.cancel();
			        }
			    });
			 
            AlertDialog alertDialog = b.create();	           
            alertDialog.show();			
		}
	}
	
	//---------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.ver_hz_scroll_main);
			
			langSelector = new LanguageSelector(this);
			
		    mFirebaseAnalytics = ((sm3DIRApplication) getApplication()).getFirebaseAnalytics();
		    
		    getIntent().setAction("");
		    
		    initViews();
	}
	
	/**
	 * Cancelling the timer stops the 20 ms scroll ticks that would otherwise keep posting to
	 * scrollHandler after the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		if(scrollTimer!=null){
			scrollTimer.cancel();
		}		
		
		super.onDestroy();
	}

	/**
	 * When isLeavingApp reports the user is leaving, the pause is recorded, and resumeFromSettings
	 * makes the next onResume consider a refresh check.
	 */
	@Override
	protected void onPause() {	
		super.onPause();
		
        if (sm3MDNew.core.isLeavingApp(this)) {
            sm3MDNew.core.markPaused(this);
            
            resumeFromSettings = true;
        }
	}
	
	/**
	 * Rebuilds menuItems from the count and numbered arrays written by onSaveInstanceState, and
	 * recreates the shared core if it is missing.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if(savedInstanceState!=null){
			int itemCount = savedInstanceState.getInt(getResources().getString(R.string.IntentExtra_ArrCount));
			if(itemCount>0){
				menuItems = new String[itemCount][];
				for(int i=0; i<itemCount; i++){
					menuItems[i] = savedInstanceState.getStringArray(getResources().getString(R.string.IntentExtra_Arritem)+i);
				}
			}
			
			if(sm3MDNew.core==null){
				sm3MDNew.core = new AppController(this);
				
				sm3MDNew.core.initialize();
			}
		}
	}
	
	/**
	 * The refresh check runs only after leaving the app, and only when the last check is known and
	 * 10,800,000 ms (3 × 3,600,000, three hours) or more old. The crawler text is then reloaded
	 * and the bottom bar updated, and the crawler is set up if no timer is running yet.
	 */
	@Override
	protected void onResume() {		
		super.onResume();
		
		System.gc();
		
		// Reports this screen's name to Firebase Analytics on every resume.
		if(mFirebaseAnalytics!=null){
			mFirebaseAnalytics.setCurrentScreen(this, 
					getResources().getString(R.string.MainVerHzScrollScreenName), null /* class override */);
		}
			
		if(adp!=null)
			adp.notifyDataSetChanged();		
		
		if(sm3MDNew.core==null){
			sm3MDNew.core = new AppController(this);
			
			sm3MDNew.core.initialize();
		}
		
		if (resumeFromSettings) {
			resumeFromSettings = false;
			long lastCheck = sm3MDNew.core.getLastCheckTime(this);
			
			if (lastCheck > 0
					&& System.currentTimeMillis() - lastCheck >= 10800000L) {
				sm3MDNew.core.refreshCheck(this);
			}
		}
				
		loadCrawlerItems();
		
		updateVersionState();
				
		if(crawlerText.trim().length()>0 && scrollTimer==null){
			setupCrawler();
		}
	}
	
	//---------------------------------------------------------------------
	//Save the values before menu dies
	@Override
	protected void onSaveInstanceState(Bundle outState) {			
		super.onSaveInstanceState(outState);
		
		if(menuItems==null){
			return;
		}
		
		outState.putInt(getResources().getString(R.string.IntentExtra_ArrCount), menuItems.length);
		
		int i=0;
		
		for(String[] item :menuItems){
			outState.putStringArray(
					getResources().getString(R.string.IntentExtra_Arritem)+i, item);	
			i++;
		}						
	}	
}
