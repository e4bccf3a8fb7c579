/*
 * Shows the detail screen for one business listing, built from a parcelable info object and extras
 * passed in the launching Intent. onCreate reads those extras, then initViews prepares the
 * parallax list and its header, and starts a DetailLoaderTask. The task's background step fills
 * the shared fields currentItem, detailItem, itemFlags, the row views in itemViews and the
 * parallel shortcut vectors; its onPostExecute then attaches them to the screen. Shortcut buttons
 * go to onShortcutClick, which either acts directly or starts another task code. Choosing another
 * branch reruns the load for that branch and redraws the rows and the shortcut bar.
 */
package com.sm3.MDNew.Category;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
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

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.MyParallaxListView;
import com.sm3.myCom.ui.ScrollingTextView;
import com.sm3.sm3MobileDirectory.Map.ShowCustomItemLocation;

import app.evsato.AppController;
import app.evsato.QrCodeBuilder;
import business.detail.BannerPagerAdapter;
import phone.CallState;
import text.TextFormatter;
import util.StringSplitter;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * Serves as the click listener only for the gallery thumbnails, whose views carry the
 * CustomImageView id; shortcut buttons get their own listeners, which forward to onShortcutClick.
 */
public class BusinessDetailShow extends FragmentActivity implements View.OnClickListener{

	/**
	 * Source of the title, the phones row, the branch lists and the notes; it is saved and
	 * restored across recreation so that loadIntentInfo can derive the other fields again.
	 */
	private BusinessIntentExtraInfo intentInfo; 
	/**
	 * The last element is parsed as an int month and passed to every data query, and element 8 is
	 * passed as a second key to favourites, logging and photo lookups.
	 */
	private String[] intentData;
	/**
	 * Checked by shareViaSms, which quietly does nothing when canCall returns false.
	 */
	private CallState stateHelper;

	private MyParallaxListView listView;

	private String listItemText;

	private int languageIndex;
	private Typeface typeface;
	private ViewPager galleryPager;
	private int itemId;
	private View headerView;
	private Dialog shareDialog, waitDialog;
	/**
	 * detailItem is the group row when branches exist; otherwise it is the same array as
	 * currentItem. altItem keeps the most recently resolved branch row.
	 */
	private String[] currentItem, altItem, detailItem, photoUrls;
	/**
	 * subItems holds six-field rows (id, display name, field 13, phones, latitude, longitude) for
	 * the map screen; element 2 of each galleryItems row is turned into a local photo path.
	 */
	private String[][] subItems, galleryItems;
	private String shareMessage;
	private FirebaseAnalytics analytics;
	/**
	 * isReadOnly hides the favourite and branch shortcuts and skips view logging; hasBranchList
	 * needs at least two entries in the first branch list; isPremium must be true for the location
	 * shortcut to appear.
	 */
	private boolean hasBranches, isReadOnly, hasBranchList, isPremium;
	private ListView shareList;
	/**
	 * categoryType holds the count returned by countItems for the flags, and the value 2 switches
	 * the header row to a multi-line address; selectedIndex indexes the first branch list.
	 */
	private int categoryType, selectedIndex=-1;
	private LinearLayout shortcutHolder, onlineThumbnailHolder;
	private LinearLayout shortcutRow;
	private ScrollingTextView headerScrollText;
	private TextView headerNameLabel;
	private View tutorialView;
	private String[] phoneNumbers;
	private HorizontalScrollView shortcutScroll;

	/**
	 * Each code is passed to DetailLoaderTask.execute and echoed back in Message.what, so
	 * onPostExecute can pick the matching UI step.
	 */
	private static final int Task_FillDetlRecord=1, Task_OpenBranches=2, Task_SelectBranch=3, Task_OpenQR=4;
	private static final int Task_SaveContact=5;
	/**
	 * Appended to the external storage root path to name the vCard file written by shareVcard.
	 */
	private String vcfFileName="/contact_card.vcf";
	private int favouriteColorOn, favouriteColorOff, padding;
	private int screenWidth;
	/**
	 * Both request codes are matched in onRequestPermissionsResult to resume the action that asked
	 * for the permission.
	 */
	private int writeContactsRequestCode=10;
	private int callPhoneRequestCode=11;
	/**
	 * shortcutLabels and shortcutIds are parallel: index x in both describes one button, so they
	 * are only changed together through addShortcut and clearShortcuts.
	 */
	private Vector<String> shortcutLabels;
	private LinearLayout itemsContainer;
	private Vector<View> itemViews;
	private Vector<Integer> shortcutIds;
	private ItemAdapter itemAdapter;
	/**
	 * While this stays false, the tutorial layer's touch listener returns true and swallows
	 * touches meant for the screen beneath it.
	 */
	private boolean tutorialBlocking=false;
	private boolean wasPaused=false;
	private String favouriteKey;
	private String addressText, titleText;
	private double latitude,longitude;
	/**
	 * Passed to the dataQuery has* checks, which decide which rows and shortcuts buildDetailItems
	 * produces.
	 */
	private int itemFlags[];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initViews, which reads intentInfo for hasBranchList and isReadOnly to
		// decide whether the tutorial is shown.
		readIntentExtras();
		// Android requires requestWindowFeature to come before setContentView; calling it
		// afterwards throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gallery_view_list);
		initViews();
	}

	private void readIntentExtras() {
		// loadIntentInfo parses element 8 of the phones row as an int, so that element must be
		// numeric whenever intentInfo is present.
		intentInfo=getIntent().getParcelableExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo));
		loadIntentInfo();
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			// Bundle.getInt returns 0 for a missing key, so without the extra the first branch is
			// the one resolved.
			selectedIndex=bundle.getInt(getResources().getString(R.string.IntentExtra_Arritem));
			isReadOnly=bundle.getBoolean(getResources().getString(R.string.IntentExtra_ItemType));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(getResources().getString(
				R.string.IntentExtra_BusinessIntentInfo), intentInfo);
		outState.putInt(getResources().getString(R.string.IntentExtra_Arritem), selectedIndex);
		outState.putBoolean(getResources().getString(R.string.IntentExtra_ItemType), isReadOnly);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		if(inState!=null){
			intentInfo= inState.getParcelable(getResources().getString(
					R.string.IntentExtra_BusinessIntentInfo));
			loadIntentInfo();
			selectedIndex=inState.getInt(getResources().getString(R.string.IntentExtra_Arritem));
			isReadOnly=inState.getBoolean(getResources().getString(R.string.IntentExtra_ItemType));
			if(sm3MDNew.core==null)sm3MDNew.core=new AppController(this);			
		}
	}

	/**
	 * Does nothing when intentInfo is null, leaving itemId, hasBranches, listItemText and
	 * intentData at their previous values.
	 */
	private void loadIntentInfo(){
		if(intentInfo!=null){
			listItemText=intentInfo.getTitle();
			itemId=Integer.parseInt(intentInfo.getPhones()[8]);
			hasBranches=intentInfo.getAllItems()!=null;
			intentData=intentInfo.getNotes();
		}
	}

	private void initViews() {
		// The shared core is created lazily here, because every later step in this class goes
		// through sm3MDNew.core.
		if(sm3MDNew.core==null)sm3MDNew.core=new AppController(this);
		languageIndex=sm3MDNew.core.getLanguageIndex(this);
		typeface=sm3MDNew.core.typeface;
		stateHelper=new CallState(this);
		padding=(int) getResources().getDimension(R.dimen.Padding10);
		itemViews=new Vector<View>();
		shortcutIds=new Vector<Integer>();
		shortcutLabels=new Vector<String>();
		favouriteColorOn=Color.BLACK;
		favouriteColorOff=getResources().getColor(R.color.ViewPagerWholeBgColor);
		screenWidth=sm3MDNew.core.getScreenSize(this)[0];
		isPremium=((sm3DIRApplication)getApplication()).isPlayServicesAvailable();
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.MainCategoryListDark));
		findViewById(R.id.GalleryViewListSearchBarView).setVisibility(View.GONE);
		// A branch list with exactly one entry yields false, which hides the branches and
		// group-location shortcuts in buildDetailItems.
		if(intentInfo!=null && intentInfo.getAllItems()!=null) hasBranchList=intentInfo.getAllItems()[0].length>1;
		else hasBranchList=false;
		TextView lblSearchIcon=(TextView) findViewById(R.id.GalleryViewListLblSearch);
		lblSearchIcon.setVisibility(View.GONE);
		listView=(MyParallaxListView) findViewById(R.id.GalleryViewListParallaxLstV);
		listView.setCacheColorHint(getResources().getColor(R.color.MainCategoryListDark));

		itemsContainer=new LinearLayout(this);
		itemsContainer.setOrientation(LinearLayout.VERTICAL);
		itemsContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
		itemsContainer.setPadding(padding, 0, padding, 0);

		// The header may be null; the header labels and holders are then left unset.
		headerView=sm3MDNew.core.viewBuilder.createBusinessDetailHeader(this);				
		if(headerView!=null){
			headerNameLabel=(TextView) headerView.findViewById(R.id.MDBusinessDetailHeaderLblName);
			headerNameLabel.setTypeface(typeface);
			headerNameLabel.setText("");
			headerScrollText=(ScrollingTextView) headerView.findViewById(R.id.MDBusinessDetailHeaderLblScrollText);
			headerScrollText.setSingleLine(false);
			headerScrollText.setTypeface(typeface);
			headerScrollText.setText("");
			headerScrollText.setPadding(headerScrollText.getPaddingLeft(), padding, padding, padding);
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin=padding;
			lp.topMargin=padding;
			lp.rightMargin=padding;
			headerScrollText.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_light);
			headerScrollText.setLayoutParams(lp);

			onlineThumbnailHolder=(LinearLayout)headerView.findViewById(R.id.MDBusinessDetailHeaderLlOnlineThumbnailHolder);
			onlineThumbnailHolder.removeAllViews();

			shortcutHolder=(LinearLayout)headerView.findViewById(R.id.MDBusinessDetailHeaderLlHzScroll);
			shortcutHolder.removeAllViews();
		}

		initGalleryPager();

		shortcutRow=new LinearLayout(this);
		shortcutRow.setOrientation(LinearLayout.HORIZONTAL);

		// The tutorial appears only when setting 1 equals 22 and setting 3 does not; its OK button
		// later writes 22 into setting 3, so the condition fails on later visits.
		if(!isReadOnly){
			int tutoStage=sm3MDNew.core.getIntSetting(1);
			int howToUseStage=sm3MDNew.core.getIntSetting(3);
			if(tutoStage==22 && howToUseStage!=22) showTutorial();
		}
		// The wait dialog stays up until onPostExecute calls dismissWaitDialog.
		showWaitDialog();
		new DetailLoaderTask().execute(Task_FillDetlRecord);
		
		// The rest of this method only positions the tutorial overlay, so it is skipped when
		// showTutorial did not run.
		if(tutorialView==null) return;
		
		// The Boolean tag acts as a one-shot flag: global layout callbacks fire on every layout
		// pass, and the listener clears the tag after its first run.
		headerView.setTag(true);
		ViewTreeObserver vto=headerView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// Positions the tutorial layer once, over the laid-out header
				if(! (Boolean)headerView.getTag()) return;
				headerView.setTag(false);
				shortcutScroll.setVisibility(View.VISIBLE);
				RelativeLayout upperText=(RelativeLayout) tutorialView.findViewById(R.id.TutorialLayerRlShortcutUpperTextHolder);
				upperText.setVisibility(View.VISIBLE);
				int height=headerView.getHeight();
				// The subtitle height counts only while the subtitle is visible, because
				// refreshDetailView sets it to GONE when there is no subtitle to show.
				int subtraction=headerScrollText.getVisibility()==View.VISIBLE?headerScrollText.getHeight():0;				
				int shortcutHeight=shortcutHolder.getHeight();
				
				// Measured explicitly because it was only just made visible and has no laid-out
				// height yet.
				upperText.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				int upTextHeight=upperText.getMeasuredHeight();
				// Puts the mirrored shortcut bar at the header's shortcut strip; for example,
				// height 600, subtitle 100, shortcuts 80 and padding 20 give a top of 400.
				int shortcutTop=height-(subtraction+shortcutHeight+padding);
				
				RelativeLayout.LayoutParams lp;				
				lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.topMargin=shortcutTop;
				shortcutScroll.setLayoutParams(lp);
				
				RelativeLayout labels=(RelativeLayout) tutorialView.findViewById(R.id.TutorialLayerRlLabels);
				lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lp.addRule(RelativeLayout.BELOW,shortcutScroll.getId());
				labels.setLayoutParams(lp);
				
				lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				// Places the upper text directly above the strip; continuing the example, an upper
				// text of 60 gives 400 - (60 + 80) = 260.
				lp.topMargin=shortcutTop-(upTextHeight+shortcutHeight);
				upperText.setLayoutParams(lp);
				
				// Triggers another layout pass, which the cleared tag turns into a no-op.
				headerView.requestLayout();
			}
		});	
		
	}


	private void initGalleryPager() {
		galleryPager=(ViewPager) findViewById(R.id.GalleryViewListVPager);
		// A false tag means no adapter is set yet; showGalleryAt builds one lazily on the first
		// thumbnail click.
		galleryPager.setTag(false);
	}

	/**
	 * Shows the full-screen pager holder; the back key hides it again before it would finish the
	 * activity.
	 */
	private void showGalleryAt(int mgCurrentPageIndex) {
		findViewById(R.id.GalleryViewListRlBannerPagerHolder).setVisibility(View.VISIBLE);
		boolean isSet=(Boolean)galleryPager.getTag();
		if(!isSet)setupGalleryAdapter();
		galleryPager.setCurrentItem(mgCurrentPageIndex);

	}

	private void setupGalleryAdapter() {
		if(galleryPager!=null){
			// The adapter is built from galleryItems as they are at that moment, and the true tag
			// keeps it from being built again.
			galleryPager.setAdapter(new BannerPagerAdapter(
					getSupportFragmentManager(),BusinessDetailShow.this,galleryItems));
			galleryPager.setTag(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// The clicked view's tag must be an Integer page index, since it is unboxed directly.
		case R.id.CustomImageView:showGalleryAt((Integer) v.getTag());break;
		}
	}

	private View inflateItemView(){
		// With a null parent the root's XML layout params are not applied; each caller then
		// chooses whether the Main or the Raw section of the row is shown.
		View view=getLayoutInflater().inflate(R.layout.business_detail_item, null);
		TextView mainLabel=(TextView)view.findViewById(R.id.BusinessDetailItemLblName);
		mainLabel.setTypeface(typeface);
		TextView address=(TextView) view.findViewById(R.id.BusinessDetailItemLblAddress);
		address.setTypeface(typeface);
		TextView location=(TextView) view.findViewById(R.id.BusinessDetailItemLblLocation);
		location.setTypeface(typeface);

		LinearLayout mainLl=(LinearLayout)view.findViewById(R.id.BusinessDetailItemLlMain);
		mainLl.setPadding(0, padding, 0, 0);
		view.setPadding(0, 0, 0, padding);
		return view;
	}

	private void recordView() {
		// Read-only screens are never logged; when headers are missing, "0" strings stand in for
		// both header fields.
		if(isReadOnly)return;
		String[] onlineData=intentInfo.getHeaders();
		sm3MDNew.core.logEvent(this, currentItem[8], currentItem[12], addressText, intentData[8], intentData[intentData.length-1], 
				hasBranches, onlineData!=null?onlineData[8]:"0", onlineData!=null?onlineData[onlineData.length-1]:"0", categoryType+"", favouriteKey);
	}	

	/**
	 * Picks the header image: with no intentInfo it returns the default. When the links row's
	 * element 8 equals itemId, it tries icon table 4, then the type, then the default. Otherwise
	 * it uses the type or the default. For example, itemId 57 with links[8] "57", icon 0 and type
	 * 0 gives the default.
	 */
	private int resolveHeaderImageId() {
		BusinessIntentExtraInfo info=intentInfo;
		if(info==null) return sm3MDNew.core.getDefaultValue(1, 0);
		String[] parentItem=info.getLinks();
		if(parentItem!=null && parentItem[8].equals(""+itemId)){
			int iconId=sm3MDNew.core.getIconResource(4, itemId);
			if(iconId==0) iconId=intentInfo.getType();
			return iconId==0?sm3MDNew.core.getDefaultValue(1, 0):iconId;
		}
		int imageId=intentInfo.getType();
		return imageId==0?sm3MDNew.core.getDefaultValue(1, 0):imageId;
	}

	/**
	 * doInBackground writes activity fields such as currentItem and itemViews, and onPostExecute
	 * reads them on the UI thread; the Message carries the task code in what and any result in
	 * obj.
	 */
	private class DetailLoaderTask extends AsyncTask<Integer, Integer, Message>{

		@Override
		protected Message doInBackground(Integer... params) {
			int task=params[0];
			Message returnedMessage=new Message();			

			switch(task){
			case Task_FillDetlRecord:loadDetailData();break;
			case Task_SelectBranch:
				// Repeats the branch part of loadDetailData for the new selectedIndex, keeping the
				// detailItem and itemFlags from the first load.
				int month=Integer.parseInt(intentData[intentData.length-1]);

				altItem=sm3MDNew.core.dataQuery.resolveItem(intentInfo.getAllItems()[0][selectedIndex], month,false);
				currentItem=altItem;
				shareMessage=sm3MDNew.core.dataQuery.formatAddress(detailItem, currentItem, itemFlags, languageIndex==1?1:0);
				addressText=sm3MDNew.core.dataQuery.getDisplayName(detailItem, currentItem, 2, 0);
				favouriteKey=sm3MDNew.core.getFavouriteKey(detailItem, currentItem);
				// A blank or missing coordinate becomes 0, and buildDetailItems then leaves out
				// the location shortcut because it needs both values to be non-zero.
				latitude=currentItem[22]==null || currentItem[22].trim().length()<1?0:
					Double.parseDouble(currentItem[22]);
				longitude=currentItem[23]==null || currentItem[23].trim().length()<1?0:
					Double.parseDouble(currentItem[23]);
				buildDetailItems(currentItem);
				break;
			case Task_OpenBranches:
				// The map receives a clone of intentInfo whose branch group is replaced by
				// subItems.
				BusinessIntentExtraInfo clonedIntentInfo=null;
				try {
					clonedIntentInfo= intentInfo.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				clonedIntentInfo.setAllItems(new String[][][]{subItems});
				returnedMessage.obj=clonedIntentInfo;
				break;
			case Task_OpenQR:
				// Blanks the Facebook, email and website fields of currentItem itself when their
				// flags are off, so later reads of currentItem see the blanks too.
				if(!sm3MDNew.core.dataQuery.hasFacebook(itemFlags))currentItem[17]="";
				if(!sm3MDNew.core.dataQuery.hasEmail(itemFlags))currentItem[15]="";
				if(!sm3MDNew.core.dataQuery.hasWebsite(itemFlags))currentItem[16]="";
				returnedMessage.obj=new QrCodeBuilder(BusinessDetailShow.this)
				.buildQrCode(currentItem, getResources().getString(R.string.sm3AdvText), shareMessage);
				break;
			case Task_SaveContact:
				// The tag holds the groupItem set in loadDetailData, which is null for a listing
				// without branches.
				Object prevObject=shortcutHolder.getTag(R.id.id_AroundMe_onFavouriteClick);
				String[] normalItem=prevObject!=null?(String[]) prevObject:null;
				returnedMessage.obj=sm3MDNew.core.saveContact(currentItem, languageIndex, getResources().getString(R.string.sm3AdvText), normalItem, listItemText);

			}
			returnedMessage.what=task;
			return returnedMessage;
		}

		@Override
		protected void onPostExecute(Message result) {
			super.onPostExecute(result);
			dismissWaitDialog();

			switch(result.what){

			case Task_FillDetlRecord:refreshDetailView();break;
			case Task_SelectBranch:
				// Branch rows live in shareDialog, so it is closed once the new branch has loaded.
				if(shareDialog!=null && shareDialog.isShowing()){shareDialog.dismiss();}
				showDetailItems();
				break;
			case Task_OpenBranches:
				// When listItemText is non-blank it must be a numeric string; blank gives 0.
				int currentPos=listItemText!=null && listItemText.trim().length()>0?
						Integer.parseInt(listItemText):0;
				openLocationMap(true, (BusinessIntentExtraInfo) result.obj, latitude, longitude, currentPos);
				break;
			case Task_OpenQR:
				showQrDialog((Bitmap) result.obj);
				break;
			case Task_SaveContact:
				// saveContact returns a Long row id, and any value above 0 counts as success for
				// the message shown.
				long rowId=(Long) result.obj;
				String msg;
				if(rowId>0)msg=getResources().getStringArray(R.array.save_contact_success_text)[languageIndex];
				else msg=getResources().getStringArray(R.array.save_contact_fail_text)[languageIndex];
				sm3MDNew.core.viewBuilder.showToast(BusinessDetailShow.this, msg
						, 0, false, R.drawable.transparent_rounded_rectangle_with_border,null, -1);
				break;
			}
		}

	}

	/**
	 * Without branches, the phones row is resolved and detailItem is the same array as item. With
	 * branches, detailItem comes from getEmails and item is the branch at selectedIndex, whose
	 * element 12 selects the flags.
	 */
	private void loadDetailData() {
		int month=Integer.parseInt(intentData[intentData.length-1]);
		String[] item, groupItem;
		if(hasBranches){
			detailItem=intentInfo.getEmails();
			item=sm3MDNew.core.dataQuery.resolveItem(intentInfo.getAllItems()[0][selectedIndex], month,false);
			altItem=item;
			groupItem=detailItem;
			itemFlags=sm3MDNew.core.dataQuery.getBranchIdsFor(Integer.parseInt(item[12]), month);
		}else{
			item=sm3MDNew.core.dataQuery.resolveDetail(intentInfo.getPhones(),month,false,languageIndex);
			detailItem=item;
			itemFlags=sm3MDNew.core.dataQuery.getIdsFor(Integer.parseInt(item[12])
					, month);
			groupItem=null;
		}
		categoryType=sm3MDNew.core.dataQuery.countItems(itemFlags);
		int lang=languageIndex==1?1:0;
		shareMessage=sm3MDNew.core.dataQuery.formatAddress(groupItem, item, itemFlags, lang);
		addressText=sm3MDNew.core.dataQuery.getDisplayName(groupItem, item, 2, 0);
		favouriteKey=sm3MDNew.core.getFavouriteKey(groupItem, item);
		// The header title uses the group row when branches exist, while shareMessage and
		// addressText describe the current branch.
		titleText=sm3MDNew.core.dataQuery.formatAddress(null, hasBranches?groupItem:item, itemFlags, lang);
		shortcutHolder.setTag(R.id.id_AroundMe_onFavouriteClick, groupItem);
		currentItem=item;
		// The coordinates are set before buildDetailItems because its location shortcut checks
		// that both are non-zero.
		latitude=currentItem[22]==null || currentItem[22].trim().length()<1?0:
			Double.parseDouble(currentItem[22]);
		longitude=currentItem[23]==null || currentItem[23].trim().length()<1?0:
			Double.parseDouble(currentItem[23]);
		buildDetailItems(currentItem);
		// buildSubItems reads currentItem's length and detailItem, so it runs after both are
		// assigned.
		buildSubItems();		
		long currTime=System.currentTimeMillis();
		// Gallery data takes precedence over thumbnails. When a branch has no photos, the same
		// load is retried with the group's itemId.
		if(sm3MDNew.core.dataQuery.hasGallery(itemFlags)){
			loadPhotoLists(currentItem[8],currTime);
			if(photoUrls==null && galleryItems==null && hasBranches)loadPhotoLists(itemId+"",currTime);
		}else if(sm3MDNew.core.dataQuery.hasThumbnails(itemFlags)){
			loadPhotoCache(currentItem[8],currTime);
			if(photoUrls==null && hasBranches)loadPhotoCache(itemId+"",currTime);
		}
	}
	
	private void refreshDetailView() {
		if(detailItem!=null){
			headerNameLabel.setText(TextFormatter.format(titleText));
			// With playDir set, the header also lists the detail id and the formatted flag list.
			if(sm3MDNew.playDir){
				headerNameLabel.append("\n"+detailItem[8]);
				int[] flags=sm3MDNew.core.dataQuery.getIdsFor(Integer.parseInt(detailItem[12])
						, Integer.parseInt(intentData[intentData.length-1])
						);
				headerNameLabel.append("\n"+formatIntArray(flags));
			}

			// Prefers the subtitle for the current language and falls back to the other one; for
			// example, language 1 with [25] blank and [24] "Open" shows "Open".
			String subTitle;
			if(languageIndex==1)subTitle=detailItem[25].trim();
			else subTitle=detailItem[24].trim();
			if(subTitle.length()<1){
				if(languageIndex==1)subTitle=detailItem[24].trim();
				else subTitle=detailItem[25].trim();
			}

			if(subTitle.length()>0 && sm3MDNew.core.dataQuery.showsSubtitle(itemFlags)){
				headerScrollText.setText(TextFormatter.format(subTitle));
			}
			else{
				headerScrollText.setVisibility(View.GONE);
			}	
		}

		// The whole detail body is a single list row: itemsContainer holds every row view, and
		// ItemAdapter in mode 1 returns it as position 0.
		int c= itemViews.size();
		itemsContainer.removeAllViews();
		for (int i = 0; i < c; i++) {
			itemsContainer.addView(itemViews.get(i));
		}
		itemAdapter=new ItemAdapter(null,1);
		// The header is removed and the adapter cleared before the header is added again, since
		// older ListView versions reject addHeaderView after an adapter is set.
		if(headerView!=null) listView.removeHeaderView(headerView);
		listView.setAdapter(null);
		// The header only receives the numeric listItemText colour value when hasParentId holds
		// for the flags; otherwise it gets 0.
		int headerColor=listItemText!=null && listItemText.trim().length()>0
				&& sm3MDNew.core.dataQuery.hasParentId(itemFlags)?Integer.parseInt(listItemText):0;
		sm3MDNew.core.viewBuilder.bindBusinessDetailHeader(headerView, this, resolveHeaderImageId(), headerColor, photoUrls);
		if(headerView!=null){
			listView.addHeaderView(headerView);
			listView.setParallaxView(headerView.findViewById(R.id.MDBusinessDetailHeaderLlParallaxMain));
		}
		listView.setAdapter(itemAdapter);
		recordView();
		if(tutorialView!=null) tutorialView.setVisibility(View.VISIBLE);

		if(shortcutHolder!=null){
			shortcutHolder.removeAllViews();
			buildShortcutBar();
		}

		if(galleryItems!=null && onlineThumbnailHolder!=null){
			// While offline, thumbnails are shown only if every gallery file is already stored
			// locally; this early return also skips the analytics event below.
			if(!sm3MDNew.core.isNetworkAvailable(this) && !allPhotosExist()){
				onlineThumbnailHolder.setVisibility(View.GONE);
				return;
			}

			onlineThumbnailHolder.setVisibility(View.VISIBLE);
			int thumbColor=listItemText!=null && listItemText.trim().length()>0?Integer.parseInt(listItemText):0;
			sm3MDNew.core.viewBuilder.populateImageList(this, onlineThumbnailHolder, thumbColor, galleryItems, this);
		}
		else onlineThumbnailHolder.setVisibility(View.GONE);

		// Builds a pipe-joined label such as "10|11|a|b" from the detail id, the branch id (or the
		// detail id again), notes[0] and notes[8].
		String eventLabel=new StringBuilder().append(detailItem[8]).append("|").append(hasBranches?altItem[8]:detailItem[8])
				.append("|").append(intentData[0]).append("|").append(intentData[8]).toString();
		sm3MDNew.core.logEvent(analytics, 3, sm3MDNew.core.getAnalyticsKey(itemFlags), eventLabel);
	}

	/**
	 * Runs inside doInBackground. It clears and refills itemViews in display order: header,
	 * phones, hours, contact links, then description. The shortcut vectors are refilled alongside,
	 * so the bar's button order follows the order of the addShortcut calls.
	 */
	private void buildDetailItems(String[] currentItem){
		itemViews.clear();
		clearShortcuts();
		if(currentItem==null){
			return;
		}
		String temp;
		View view;
		int id=0;
		view=inflateItemView();
		fillHeaderItem(id, view, currentItem);
		itemViews.add(view);
		id++;
		String phoneNumbers=currentItem[14];
		// A phone row and the call shortcut are added only when findPhoneInfo returns non-null for
		// the raw phone field.
		temp=sm3MDNew.core.findPhoneInfo(phoneNumbers);
		if(temp!=null){
			view=inflateItemView();
			fillRawDetailRow(id, view, phoneNumbers, false);
			itemViews.add(view);
			id++;
			addShortcut(R.id.id_DIR_detailCall, getResources().getString(R.string.mdLblCallIcon));
		}

		//If lat-lng is valid and premium version is enabled
		boolean isLocatable=sm3MDNew.core.dataQuery.hasMap(itemFlags);
		if(isPremium && latitude!=0D && longitude!=0D && isLocatable) addShortcut(R.id.id_DIR_detailLocation, getResources().getString(R.string.mdLblLocationIcon));
		// The branches and group-location shortcuts need at least two branches and a screen that
		// is not read-only.
		if(hasBranchList & !isReadOnly){
			addShortcut(R.id.id_DIR_detailBranches, getResources().getString(R.string.mdLblBranchesIcon));
			if(isLocatable) addShortcut(R.id.id_DIR_detailGroupLocation, getResources().getString(R.string.mdLblAllLocationIcon));
		}
		// Elements 18 and 19 must be non-null. A non-blank element 18 selects the fixed label from
		// md24HrOpenLabels; otherwise element 19 is parsed into label and value pairs.
		String openingHours=currentItem[18].trim();
		String timeCombined=currentItem[19];		
		if((openingHours.length()>0 || timeCombined.length()>0) && sm3MDNew.core.dataQuery.hasHours(itemFlags)){
			String text;
			String[][] openTimes=null;
			if(openingHours!=null && openingHours.length()>=1){
				text=getResources().getStringArray(R.array.md24HrOpenLabels)[languageIndex];
			}else{
				openTimes=sm3MDNew.core.dataQuery.parseHours(timeCombined);
				text="";
			}
			// Elements 20 and 21 are language variants of one extra line; the current language's
			// variant is used and the other one when it is blank, appended on a new line.
			if(currentItem[20].trim().length()>0 || currentItem[21].trim().length()>0){
				String saturdayText=languageIndex==1?currentItem[20]:currentItem[21];
				if(saturdayText!=null && saturdayText.trim().length()<1)
					saturdayText=languageIndex==1?currentItem[21]:currentItem[20];

				if(saturdayText!=null){
					text+=(text.trim().length()>0?"\n":"")+saturdayText;
				}
			}
			id++;
			view=inflateItemView();
			fillLabeledRows(view, openTimes, text);
			itemViews.add(view);
		}

		String email=currentItem[15];
		String website=currentItem[16];
		String facebook=currentItem[17];
		boolean isEmail=sm3MDNew.core.dataQuery.hasEmail(itemFlags);
		boolean isWebsite=sm3MDNew.core.dataQuery.hasWebsite(itemFlags);
		boolean isFacebook=sm3MDNew.core.dataQuery.hasFacebook(itemFlags);

		// Since && binds tighter than ||, this reads as "all three fields blank, or all three
		// flags off"; in that case only the QR and save-contact shortcuts are added and no links
		// row.
		if(email.trim().length()<=0 && website.trim().length()<=0 &&
				facebook.trim().length()<=0 || !isEmail && !isWebsite && !isFacebook){
			addShortcut(R.id.id_DIR_detailQR, getResources().getString(R.string.mdLblQRIcon));
			addShortcut(R.id.id_DIR_detailSaveContact, getResources().getString(R.string.mdLblSaveContactIcon));
		}else{
			view=inflateItemView();
			fillContactLinks(id, view, currentItem);
			itemViews.add(view);
			id++;
			if(facebook.trim().length()>0 && isFacebook) 
				addShortcut(R.id.id_DIR_detailFacebook, getResources().getString(R.string.mdLblFacebookIcon));

			addShortcut(R.id.id_DIR_detailQR, getResources().getString(R.string.mdLblQRIcon));
			addShortcut(R.id.id_DIR_detailSaveContact, getResources().getString(R.string.mdLblSaveContactIcon));

			if(website.trim().length()>0 && isWebsite) 
				addShortcut(R.id.id_DIR_detailWebsite, getResources().getString(R.string.mdLblWebsiteIcon));
			if(email.trim().length()>0 && isEmail) 
				addShortcut(R.id.id_DIR_detailEmail, getResources().getString(R.string.mdLblEmailIcon));
		}

		// Share and SMS are added in every case, after the contact shortcuts and before favourite.
		addShortcut(R.id.id_DIR_detailShare, getResources().getString(R.string.mdLblShareIcon));
		addShortcut(R.id.id_DIR_detailSMSShare, getResources().getString(R.string.mdLblSMSIcon));

		if(!isReadOnly)addShortcut(R.id.id_DIR_detailFavourite, getResources().getString(R.string.mdLblFavouriteIcon));
		
		if(this.detailItem!=null && sm3MDNew.core.dataQuery.hasDescription(itemFlags)){ //Show comment among detail items
			// The description uses element 27 for language 1 and element 26 otherwise, falling
			// back to the other element when blank, and only a non-empty result adds a row.
			String comment;
			if(languageIndex==1)comment=this.detailItem[27].trim();
			else comment=this.detailItem[26].trim();
			if(comment.length()<1){
				if(languageIndex==1)comment=this.detailItem[26].trim();
				else comment=this.detailItem[27].trim();
			}
			if(comment.length()>0){
				view=inflateItemView();
				bindSimpleItem(id, view, comment);
				itemViews.add(view);
			}
		}

	}

	/**
	 * Collects one six-field row per locatable branch for the map screen. A branch array shorter
	 * than currentItem is treated as partial: its coordinates come from getCoordPair and its
	 * phones from loadRow, joined with the data delimiter. A full array uses its own elements 22,
	 * 23 and 14.
	 */
	private void buildSubItems() {
		String[][] allBranches=intentInfo.getAllItems()!=null?intentInfo.getAllItems()[0]:null;
		int c=allBranches!=null?allBranches.length:0;
		int len=currentItem.length;
		Vector<String[]> tsubGrp=new Vector<String[]>();
		String[] branch, location;
		String phones, lat, longi;
		String itemSeparator=sm3MDNew.core.dataQuery.getDelimiter();
		int month=Integer.parseInt(intentData[intentData.length-1]);
		if(hasBranches){
			for(int x=0;x<c;x++){
				branch=allBranches[x];
				if(branch==null)continue;
				int branchCategoryId=Integer.parseInt(branch[12]);
				// Partial rows are dropped when getCoordPair returns null.
				if(branch.length<len){
					location=sm3MDNew.core.dataQuery.getCoordPair(branchCategoryId);
					if(location==null)continue;
					String[] branchPhones=sm3MDNew.core.dataQuery.loadRow(branchCategoryId
							,month,false);
					phones=branchPhones==null?"":android.text.TextUtils.join(itemSeparator, branchPhones);
					lat=location[0];
					longi=location[1];
				}else{
					lat=branch[22];
					longi=branch[23];
					phones=branch[14];
					// Only null coordinates trigger the getCoordPair fallback; empty strings skip
					// the branch outright.
					if(lat==null || longi==null){
						location=sm3MDNew.core.dataQuery.getCoordPair(Integer.parseInt(branch[12]));
						if(location==null)continue;
						lat=location[0];
						longi=location[1];
					}else if(lat.length()<1 || longi.length()<1)continue;

				}

				String[] parts={
						branch[8],
						sm3MDNew.core.dataQuery.getDisplayName(detailItem, branch, 1, languageIndex==1?1:0),
						branch[13], phones, lat, longi
				};
				tsubGrp.add(parts);
			}
		}else{
			// Without branches the single listing follows the same coordinate rules, and a listing
			// with no usable coordinates adds no row.
			lat=currentItem[22];
			longi=currentItem[23];
			boolean hasLatLng=true;
			if(lat==null || longi==null){
				location=sm3MDNew.core.dataQuery.getCoordPair(Integer.parseInt(currentItem[12]));
				if(location!=null){
					lat=location[0];
					longi=location[1];
				}else{
					hasLatLng=false;
				}
			}else if(lat.length()<1 || longi.length()<1) hasLatLng=false;
			if(hasLatLng){
				String[] subItem={currentItem[8], sm3MDNew.core.dataQuery.getDisplayName(null, currentItem, 1, languageIndex==1?1:0),
						currentItem[13], currentItem[14], lat, longi
				};
				tsubGrp.add(subItem);
			}
		}


		len=tsubGrp.size();
		// An empty result is stored as null rather than a zero-length array.
		if(len<1){
			subItems=null;
			return;
		}
		subItems=new String[len][];
		tsubGrp.copyInto(subItems);
	}

	/**
	 * Used after a branch switch; unlike refreshDetailView it leaves the header in place and only
	 * replaces the adapter and the shortcut bar.
	 */
	private void showDetailItems() {
		int c = itemViews.size();
		View view;
		itemsContainer.removeAllViews();
		for (int i = 0; i < c; i++) {
			view=itemViews.get(i);
			itemsContainer.addView(view);
		}
		
		itemAdapter = new ItemAdapter(null,1);		
		listView.setAdapter(itemAdapter);
		
		if(shortcutHolder!=null){
			shortcutHolder.removeAllViews();
			buildShortcutBar();
		}
		
		recordView();
		
	}

	private void addShortcut(int id, String label) {
		// Both vectors grow together, so index x in each describes the same button.
		shortcutIds.add(id);
		shortcutLabels.add(label);
	}

	private void clearShortcuts() {
		shortcutIds.clear();
		shortcutLabels.clear();
	}

	/**
	 * Builds one circular button per shortcut, with its view id set to the shortcut id so that
	 * onShortcutClick can dispatch on it. It returns early when either vector is empty, leaving
	 * the holder as it was.
	 */
	private void buildShortcutBar() {
		if(shortcutIds==null || shortcutIds.size()<1 ||
				shortcutLabels==null || shortcutLabels.size()<1)return;
		int w=(int) getResources().getDimension(R.dimen.DIR_DetailShortcutIconSizePh);
		TextView shortcutView;
		// A local padding that shadows the field; it reads the same dimension.
		int padding=(int) getResources().getDimension(R.dimen.Padding10);
		shortcutHolder.getLayoutParams().height=w;
		shortcutRow.removeAllViews();
		shortcutRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,w));

		int btnCount=shortcutIds.size();
		LinearLayout.LayoutParams lp;
		for(int x=0;x<btnCount;x++){

			shortcutView=sm3MDNew.core.viewBuilder.createStyledTextView(this, shortcutLabels.get(x)
					, R.style.MyTextStyleDIR_DetailShortcutPh);
			shortcutView.setGravity(Gravity.CENTER);			
			shortcutView.setBackgroundResource(R.drawable.circle_md_light_yellow);
			shortcutView.setId(shortcutIds.get(x));
			shortcutView.setPadding(0,0,0,0);

			// The favourite button is dark when the screen is read-only or findFavourite finds a
			// match, and uses the off colour otherwise.
			if(shortcutIds.get(x)==R.id.id_DIR_detailFavourite){ 
				if(isReadOnly) shortcutView.setTextColor(favouriteColorOn);
				else if(sm3MDNew.core.dataQuery.findFavourite(currentItem[8], intentData[8])!=null)
					shortcutView.setTextColor(favouriteColorOn);
				else shortcutView.setTextColor(favouriteColorOff);
			}
			shortcutView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onShortcutClick(v);
				}		
			});

			// Every button gets a left margin and only the last one also gets a right margin; the
			// same params object is passed to the tutorial mirror button as well.
			lp=new LinearLayout.LayoutParams(w, w);
			lp.gravity=Gravity.CENTER_VERTICAL;
			lp.leftMargin=padding;
			if(x==btnCount-1)lp.rightMargin=padding;

			shortcutHolder.addView(shortcutView, lp);
			
			// Mirror of the shortcut bar shown on the tutorial layer
			if(tutorialView!=null){
				shortcutView=sm3MDNew.core.viewBuilder.createStyledTextView(this, shortcutLabels.get(x)
						, R.style.MyTextStyleDIR_DetailShortcutPh);
				shortcutView.setGravity(Gravity.CENTER);			
				shortcutView.setBackgroundResource(R.drawable.circle_md_light_yellow);
				shortcutView.setPadding(0,0,0,0);
				
				if(shortcutIds.get(x)==R.id.id_DIR_detailFavourite){ 
					if(isReadOnly) shortcutView.setTextColor(favouriteColorOn);
					else if(sm3MDNew.core.dataQuery.findFavourite(currentItem[8], intentData[8])!=null)
						shortcutView.setTextColor(favouriteColorOn);
					else shortcutView.setTextColor(favouriteColorOff);
				}
				
				shortcutRow.addView(shortcutView, lp);
			}
			
		}
		// The mirror row is placed in the tutorial's scroll view only after all of its buttons
		// exist.
		if(tutorialView!=null){
			shortcutScroll.removeAllViews();
			shortcutScroll.addView(shortcutRow);
		}
	}

	private void onShortcutClick(View v) {
		String[] phoneNbrs;
		switch(v.getId()){
		case R.id.id_DIR_detailQR:				
			showWaitDialog();

			new DetailLoaderTask().execute(Task_OpenQR);			 
			break;

		case R.id.id_DIR_detailCall:
			// The limit -1 keeps trailing empty parts, so any stored delimiter yields at least two
			// entries and opens the chooser; a single entry is parsed and dialled directly.
			phoneNbrs=currentItem[14].split(new StringSplitter(sm3MDNew.core.dataQuery.getDelimiter()).pattern(),-1);
			if(phoneNbrs==null)return;			
			if(phoneNbrs.length>1)showPhoneChooser();
			else{
				phoneNbrs=sm3MDNew.core.dataQuery.parsePhone(phoneNbrs[0]);
				callNumber(phoneNbrs);
			}
			break;

		case R.id.id_DIR_detailSaveContact:
			// From Android 6 onwards the contacts permission must be granted at runtime; once it
			// is granted, onRequestPermissionsResult starts the same task.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {			  
				if(checkSelfPermission(Manifest.permission.WRITE_CONTACTS)!= PackageManager.PERMISSION_GRANTED){
					requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS},writeContactsRequestCode);
					return;
				}
			}			

			showWaitDialog();
			new DetailLoaderTask().execute(Task_SaveContact);
			break;
		case R.id.id_DIR_detailFavourite:
			// The button turns dark right after saveFavourite returns, whatever the toast reports.
			saveFavourite();  
			((TextView)v).setTextColor(favouriteColorOn);
			break;
		case R.id.id_DIR_detailEmail:	
			emailContact();
			break;
		case R.id.id_DIR_detailFacebook:
			openExternalLink(currentItem[17],getResources().getString(R.string.mdLblFacebookIcon)
					,getResources().getString(R.string.facebookPrefix), true);
			break;
		case R.id.id_DIR_detailLocation:
			// Like the other map launches, a non-blank listItemText must be numeric.
			int currentPos=listItemText!=null && listItemText.trim().length()>0?
					Integer.parseInt(listItemText):0;
			
			BusinessIntentExtraInfo newIntentInfo = null;
			try {
				newIntentInfo = this.intentInfo.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}

			int lang=languageIndex==1?1:0;
			String title=hasBranches?sm3MDNew.core.dataQuery.getDisplayName(detailItem, currentItem, 1, lang)
					:sm3MDNew.core.dataQuery.getDisplayName(null, currentItem, 1, lang);

			// Builds a one-row, six-field list in the same layout as subItems, so the map screen
			// shows just this item.
			String[] item={currentItem[8],title,currentItem[13],currentItem[14],currentItem[22],currentItem[23]};
			newIntentInfo.setAllItems(new String[][][]{{item}});
				
			openLocationMap(true, newIntentInfo, latitude, longitude, currentPos);
			break;
		case R.id.id_DIR_detailGroupLocation:
			showWaitDialog();

			new DetailLoaderTask().execute(Task_OpenBranches); 
			break;
		case R.id.id_DIR_detailWebsite:
			openExternalLink(currentItem[16],getResources().getString(R.string.mdLblWebsiteIcon)
					, "http://", false);
			break;
		case R.id.id_DIR_detailShare:			
			shareVcard();
			break;
		case R.id.id_DIR_detailBranches:
			showBranchesDialog();
			break;
		case R.id.id_DIR_detailSMSShare:
			shareViaSms();
			break;

		}
	}	

	/**
	 * Every stored phone number is split out and passed to buildShareText together with
	 * shareMessage and the address, email, website and Facebook fields.
	 */
	private void shareViaSms() {
		if(!stateHelper.canCall())return;		
		String phoneNumbers[]=currentItem[14].split(new StringSplitter(sm3MDNew.core.dataQuery.getDelimiter()).pattern(),-1);
		String msgtobesent=sm3MDNew.core.buildShareText(shareMessage, currentItem[13]
				, currentItem[15], currentItem[16], currentItem[17]
				, phoneNumbers);
		sm3MDNew.core.sendSms(this, msgtobesent, true, null);
	}

	/**
	 * Writes the vCard to the external storage root, then shares its path along with the same text
	 * used for SMS sharing.
	 */
	private void shareVcard() {
		File file=new File(Environment.getExternalStorageDirectory()
				.toString()+vcfFileName);
		String[] currentPhNumber=currentItem[14].split(new StringSplitter(sm3MDNew.core.dataQuery.getDelimiter()).pattern(),-1);
		sm3MDNew.core.writeVCard(shareMessage, currentItem[13], currentItem[15]
				, currentItem[16], currentItem[17], currentPhNumber, file);
		String msgToBeSent=sm3MDNew.core.buildShareText(shareMessage, currentItem[13]
				, currentItem[15], currentItem[16], currentItem[17], currentPhNumber);
		sm3MDNew.core.shareContent(this, shareMessage, msgToBeSent, new String[]{file.getPath()});
	}

	private void saveFavourite() {
		String[] onlineData=intentInfo.getHeaders();
		if(sm3MDNew.core.saveFavourite(this, currentItem[8], currentItem[12], addressText, intentData[8], intentData[intentData.length-1], 
				hasBranches, onlineData!=null?onlineData[8]:"0", onlineData!=null?onlineData[onlineData.length-1]:"0", categoryType+"", favouriteKey))
		{
			sm3MDNew.core.viewBuilder.showToast(this, getResources().getStringArray(R.array.insert_favourite_success_text)[languageIndex]
					, 0, false, R.drawable.transparent_rounded_rectangle_option_dialog,null, -1);
		}else{
			sm3MDNew.core.viewBuilder.showToast(this, getResources().getStringArray(R.array.insert_favourite_fail_text)[languageIndex]
					, 0, false, R.drawable.transparent_rounded_rectangle_option_dialog,null, -1);
		}
	}

	/**
	 * Reuses shareDialog, showing a mode-2 ItemAdapter whose rows start Task_SelectBranch; without
	 * a branch list the dialog shrinks to wrap its content.
	 */
	private void showBranchesDialog() {
		if(shareDialog==null) createShareDialog();
		shareDialog.findViewById(R.id.ShareDialogRlMain).setVisibility(View.VISIBLE);
		shareDialog.findViewById(R.id.ShareDialogRlImage).setVisibility(View.GONE);
		if(hasBranchList && !isReadOnly){
			shareList.setVisibility(View.VISIBLE);
			shareList.setAdapter(new ItemAdapter(intentInfo.getAllItems()[0], 2));

		}else{
			shareList.setVisibility(View.GONE);
			RelativeLayout mainRl=(RelativeLayout) shareDialog.findViewById(R.id.ShareDialogRlMain);
			mainRl.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		if(!shareDialog.isShowing())
			shareDialog.show();

	}

	/**
	 * A field holding one address, or empty, sends an ACTION_SEND aimed at the package named in
	 * the resources and shows a toast when that app cannot handle it. Several addresses open a
	 * dialog of link rows instead.
	 */
	private void emailContact() {
		String[] mEmails = currentItem[15].split(new StringSplitter(
				getResources()
				.getString(
						R.string.md_EmailWebsite_deli)).pattern(), -1);
		if(mEmails==null)return;

		if (mEmails.length<2){
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, mEmails);
			i.setPackage(getResources().getString(R.string.GmailAppPackageName));
			if (i.resolveActivity(getPackageManager()) != null) {
				startActivity(i);
			}else sm3MDNew.core.viewBuilder.showToast(this,getResources().getString(R.string.NoGmailAppText)
					, 0, false, -1,null, -1);

		}else{		
			Dialog mDialog = new ProgressDialog(this,R.style.CustomDialogTheme);
			mDialog.show();
			mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			View view=inflateItemView();
			view.setPadding(0, 0, 0, 0);
			mDialog.setContentView(view);
			mDialog.setCancelable(true);
			mDialog.setCanceledOnTouchOutside(true);
			fillEmailItems(view, mEmails, getResources().getString(R.string.mdLblEmailIcon)
					, null, false);
		}
	} 


	/**
	 * Uses the same listItemText colour rule as the header, which needs hasParentId to hold for
	 * the flags.
	 */
	private void createShareDialog() {
		int colorInt=listItemText!=null && listItemText.trim().length()>0
				&& sm3MDNew.core.dataQuery.hasParentId(itemFlags)?Integer.parseInt(listItemText):0;
		shareDialog=sm3MDNew.core.viewBuilder.createShareDialogWithLogo(this,colorInt);
		shareList=(ListView)shareDialog.findViewById(R.id.ShareDialogLstV);				
	}

	/**
	 * Hides the list parts of the shared dialog, shows the QR bitmap and scales it with
	 * getScaledSize to fit within a square of the screen width.
	 */
	private void showQrDialog(Bitmap qrBitmap) {	
		if(shareDialog==null) createShareDialog();
		shareDialog.findViewById(R.id.ShareDialogRlMain).setVisibility(View.GONE);
		shareDialog.findViewById(R.id.ShareDialogRlCenterView).setVisibility(View.GONE);
		RelativeLayout imgLayout=(RelativeLayout) shareDialog.findViewById(R.id.ShareDialogRlImage);
		imgLayout.setVisibility(View.VISIBLE);
		ImageView imgV=(ImageView)shareDialog.findViewById(R.id.ShareDialogCenterImgV);
		imgV.setAdjustViewBounds(true);
		imgV.setImageBitmap(qrBitmap);

		int imgESize[]=sm3MDNew.core.getScaledSize(qrBitmap, new int[]{
				screenWidth,screenWidth}, true);
		imgV.getLayoutParams().width=imgESize[0];
		imgV.getLayoutParams().height=imgESize[1];
		if(!shareDialog.isShowing())
			shareDialog.show();
	}

	/**
	 * Sets up the overlay's texts for the current language; buildShortcutBar fills its mirrored
	 * shortcut row later, and refreshDetailView makes the overlay visible.
	 */
	private void showTutorial() {
		tutorialView=findViewById(R.id.GalleryViewListTutorialView);
		tutorialView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return !tutorialBlocking;
			}
		});
		tutorialView.findViewById(R.id.TutorialLayerRlOption).setVisibility(View.GONE);
		tutorialView.findViewById(R.id.TutorialLayerLblText).setVisibility(View.GONE);

		shortcutScroll=(HorizontalScrollView) tutorialView.findViewById(R.id.TutorialLayerScVShortcutHolder);
		TextView upperText=(TextView) tutorialView.findViewById(R.id.TutorialLayerLblShortcutTitle);
		upperText.setText(TextFormatter
				.format(getResources().getStringArray(R.array.TutoDIRDetailShortcutUpperText)[languageIndex]));
		upperText.setTypeface(typeface);

		TextView lowerText=(TextView) tutorialView.findViewById(R.id.TutorialLayerLblShortcutText);
		lowerText.setText(TextFormatter
				.format(getResources().getStringArray(R.array.TutoDIRDetailShortcutBtmText)[languageIndex]));
		lowerText.setTypeface(typeface);

		TextView leftRightPointedFingerLabel=(TextView) tutorialView.findViewById(R.id.TutorialLayerLbl45PointedFinger);
		leftRightPointedFingerLabel.setText(TextFormatter.format(getResources().getString(R.string.lblTutoLeftRightPointed)));
		leftRightPointedFingerLabel.setTypeface(typeface);
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin=-padding;
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		leftRightPointedFingerLabel.setLayoutParams(lp);

		TextView okLabel=(TextView) tutorialView.findViewById(R.id.TutorialLayerLblNextIcon);
		okLabel.setTypeface(typeface);
		okLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writing 22 into setting 3 makes the start condition in initViews fail next time,
				// so the tutorial is not shown again.
				sm3MDNew.core.setIntSetting(3, 22);
				tutorialView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Tries the category-keyed thumbnail list first and then the uncategorised one. Clearing
	 * galleryItems keeps the online thumbnail strip hidden.
	 */
	private void loadPhotoCache(String id, long time) {
		galleryItems=null;
		if((photoUrls=sm3MDNew.core.dataQuery.loadThumbnailList(id, intentData[8], time))==null)
			photoUrls=sm3MDNew.core.dataQuery.loadThumbnailList(id, null, time);
		if(photoUrls!=null && sm3MDNew.core.isNetworkAvailable(this))
			sm3MDNew.core.recordViewed(Integer.parseInt(id));
	}

	// Loads header photos and gallery items, falling back to the lists stored without category
	private void loadPhotoLists(String id, long time) {
		String[][][] lists=sm3MDNew.core.dataQuery.loadGalleryData(id, intentData[8], time);
		String[] urls=null;
		if(lists!=null){
			// When both lists come back, they are used as they are. Otherwise the uncategorised
			// query fills whichever of photos or gallery items is missing, preferring the
			// categorised part when present.
			if(lists[0]!=null && lists[1]!=null){
				photoUrls=lists[0][0];
				galleryItems=lists[1];
			}else{
				String[][][] fallback=sm3MDNew.core.dataQuery.loadGalleryData(id, null, time);
				if(fallback!=null){
					if(lists[0]!=null) urls=lists[0][0];
					else if(fallback[0]!=null) urls=fallback[0][0];
					photoUrls=urls;
					galleryItems=lists[1]!=null?lists[1]:fallback[1];
				}else{
					photoUrls=lists[0][0];
					galleryItems=lists[1];
				}
			}
		}else{
			// With no categorised data, the uncategorised result is used, or both fields are
			// cleared when there is none.
			String[][][] fallback=sm3MDNew.core.dataQuery.loadGalleryData(id, null, time);
			if(fallback==null){
				photoUrls=null;
				galleryItems=null;
			}else{
				photoUrls=fallback[0]!=null?fallback[0][0]:urls;
				galleryItems=fallback[1];
			}
		}
		// A view is recorded only when something was found and the network is available.
		if((photoUrls!=null || galleryItems!=null) && sm3MDNew.core.isNetworkAvailable(this))
			sm3MDNew.core.recordViewed(Integer.parseInt(id));
	}
	
	/**
	 * The parameters shadow the fields of the same names; isGroupLocation is sent under the
	 * Arritem key.
	 */
	private void openLocationMap(boolean isGroupLocation,
			BusinessIntentExtraInfo intentInfo, double latitude,
			double longitude, int listItemText) {
		Intent intent = new Intent(BusinessDetailShow.this,
				ShowCustomItemLocation.class);
		intent.putExtra(getResources().getString(
				R.string.IntentExtra_BusinessIntentInfo), intentInfo);
		intent.putExtra(getResources().getString(
				R.string.IntentExtra_Arritem), isGroupLocation);
		intent.putExtra(getResources().getString(R.string.IntentExtra_CurrentLatitude), latitude);
		intent.putExtra(getResources().getString(R.string.IntentExtra_CurrentLongitude), longitude);
		intent.putExtra(getResources().getString(R.string.IntentExtra_ListItem), listItemText);
		startActivity(intent);
	}
										
	/**
	 * Entries whose local path is null or blank are skipped, and a gallery with no rows counts as
	 * all present.
	 */
	private boolean allPhotosExist() {
		boolean allExists=true;
		String photoPath=sm3MDNew.core.store.getStorageRoot();
		int c=galleryItems.length;
		String str;
		for(int x=0;x<c;x++){
			str=sm3MDNew.core.toLocalPath(galleryItems[x][2], photoPath);
			// An entry that is missing on disk clears the result, but the loop still checks every
			// remaining entry.
			if(str==null || str.trim().length()<1)continue;
			if(!(new File(str)).exists()){
				allExists=false;
			}
		}
		return allExists;
	}
	
	/**
	 * Back first closes the gallery pager, is ignored while the tutorial overlay is visible, and
	 * otherwise finishes; every back press is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			View frmV=findViewById(R.id.GalleryViewListRlBannerPagerHolder);
			if(frmV!=null && frmV.getVisibility()==View.VISIBLE)
				frmV.setVisibility(View.GONE);
			else{
				if(findViewById(R.id.GalleryViewListTutorialView)!=null && findViewById(R.id.GalleryViewListTutorialView).getVisibility()==View.VISIBLE)
					return true;
				else finish();
			}
			return true;
		}else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Removes the brackets from Arrays.toString, so ids a and b become "a, b"; a null id list
	 * gives "".
	 */
	private String formatIntArray(int[] arr){
		String[] _arr=sm3MDNew.core.dataQuery.formatIdList(arr);
		if(_arr==null)return "";
		String str=Arrays.toString(_arr);
		return str.replaceAll("\\[","").replaceAll("\\]","");
	}

	/**
	 * The dialog is built on the first call; later calls show the same instance again.
	 */
	private void showWaitDialog() {
		if(waitDialog==null)waitDialog=sm3MDNew.core.viewBuilder.createWaitDialog(this, getResources().getStringArray(R.array.PleaseWaitLabels)
				[languageIndex]);
		else waitDialog.show();
	}

	/**
	 * Skipped while the activity is finishing, so no dismiss is attempted on a window that is
	 * going away.
	 */
	private void dismissWaitDialog() {
		if(!isFinishing())
			if(waitDialog!=null && waitDialog.isShowing()) waitDialog.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The session is checked only after onPause has found isLeavingApp true.
		if(wasPaused){
			wasPaused=false;
			long visitTime=sm3MDNew.core.getSessionTime(this);
			if(visitTime>0){
				// Refresh after three hours in the background
				if(System.currentTimeMillis()-visitTime>=10800000L){
					sm3MDNew.core.restartSession(this);
				}
			}
		}
		
		// The analytics instance is fetched once, and the screen name is set again on every
		// resume.
		if(analytics==null){
			analytics = ((sm3DIRApplication) getApplication()).getFirebaseAnalytics();
		}
		analytics.setCurrentScreen(this, getResources().getString(R.string.BusinessDetailShowForMapScreenName), null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// wasPaused is set only when isLeavingApp reports true, which is what lets onResume check
		// the session time.
		boolean hasExpired=sm3MDNew.core.isLeavingApp(this);
		if(hasExpired){
			sm3MDNew.core.markPaused(this);
			wasPaused=true;
		}
	}
	
	/**
	 * Lays out the delimited phone entries two per row, each as a tappable block that calls
	 * callNumber with its parsed parts. When degree is true, used by the chooser, the text is 18dp
	 * instead of 19dp and the gaps are smaller.
	 */
	private void fillRawDetailRow(int currentIndex, View eRow, String detail,boolean degree){
		eRow.findViewById(R.id.BusinessDetailItemLlMain).setVisibility(View.GONE);
		String[] parts=sm3MDNew.core.split(detail, sm3MDNew.core.dataQuery.getDelimiter());
		int c=parts!=null?parts.length:0;
		String defLabel="";
		String[] p;
		int rawValuePart=1;
		LinearLayout rawLl=(LinearLayout) eRow.findViewById(R.id.BusinessDetailItemLlRaw);
		rawLl.setBackgroundColor(getResources().getColor(R.color.TransparentColor));
		rawLl.removeAllViews();
		rawLl.setOrientation(LinearLayout.VERTICAL);
		rawLl.setVisibility(View.VISIBLE);
		LinearLayout itemContainer=sm3MDNew.core.viewBuilder.createEmptyRow(this);
		int[] colorArr=sm3MDNew.core.getContactIconSize();
		int pSize=degree?18:19;
		int gap=(int) getResources().getDimension(R.dimen.Padding2);
		int gap1=degree?(int) getResources().getDimension(R.dimen.Padding2):padding;
		for(int x=0;x<c;x++){
			p=sm3MDNew.core.dataQuery.parsePhone(parts[x]);
			
			LinearLayout leftSideContainer=sm3MDNew.core.viewBuilder.createEmptyRow(this);
			LinearLayout.LayoutParams sideLp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			sideLp.gravity=Gravity.CENTER_VERTICAL;
			// Part 1 above 1 selects an icon from table 0; otherwise part 0 is shown as red icon
			// text.
			if(Integer.parseInt(p[rawValuePart])>1){
				ImageView circleImg=(ImageView) sm3MDNew.core.viewBuilder.createSizedImage(this,
						sm3MDNew.core.getIconResource(0, Integer
								.parseInt(p[rawValuePart]))
								, colorArr,LinearLayout.class.getName());
				circleImg.setPadding(gap1,0,0,0);
				leftSideContainer.addView(circleImg);				
			}else{
				TextView sideTxt=sm3MDNew.core.viewBuilder.createStyledTextView(this, defLabel, R.style.MyTextStyleRedNormal);
				sideTxt.setText(sm3MDNew.core.formatIconText(p[0], 0, 1,1.8f));
				sideTxt.setPadding(gap1,0,0,0);
				leftSideContainer.addView(sideTxt,sideLp);		
			}
			
			TextView mainTxt=sm3MDNew.core.viewBuilder.createStyledTextView(this,
					sm3MDNew.core.formatPhone(p[2],true),R.style.MyTextStyleBlack);
			mainTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, pSize);
			mainTxt.setSingleLine(true);
			mainTxt.setPadding(gap,padding,0,padding);					
			leftSideContainer.addView(mainTxt,sideLp);
			leftSideContainer.setTag(p);
			leftSideContainer.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_light);
			leftSideContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String[] p=(String[]) v.getTag();
					callNumber(p);
				}
			});

			// Two phone entries per row
			LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(0,(int) getResources().getDimension(R.dimen.DIR_DetailPhHeight),1);
			// Even positions get a right margin as the left cell. Only the last row has no bottom
			// margin: with four entries, positions 0 and 1 get one; with three, positions 0 and 1
			// do.
			if(x%2==0)lp1.rightMargin=degree?padding/2:padding;
			if(c%2==0){
				if(x<c-2)lp1.bottomMargin=padding;
			}else{
				if(x<c-1) lp1.bottomMargin=padding;
			}
			itemContainer.addView(leftSideContainer,lp1);
			
			// An odd count pads the last row with an empty weighted view so the final phone keeps
			// half the width.
			if(c%2!=0 && x>=c-1){
				TextView nullView=sm3MDNew.core.viewBuilder.createStyledTextView(this, "", R.style.MyTextStyle);
				nullView.setPadding(padding, padding, padding, padding);
				itemContainer.addView(nullView,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
			}

			// A single entry adds its row and stops here.
			if(c<2){
				rawLl.addView(itemContainer);
				break;
			}
			// Odd positions close a full row and start a new container; an even last position, as
			// in the third of three entries, adds the half-filled row.
			if(x>0){
				if(x%2>0){
					rawLl.addView(itemContainer);
					itemContainer=sm3MDNew.core.viewBuilder.createEmptyRow(this);
				}else{
					if(x==c-1){
						rawLl.addView(itemContainer);
					}
				}
				
			}
		}
	}
	
	/**
	 * The numbers are kept in a field so that the permission callback can show the call dialog
	 * after the request returns.
	 */
	private void callNumber(String[] item){
		phoneNumbers=item;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
			requestPermissions(new String[]{Manifest.permission.CALL_PHONE}
				,callPhoneRequestCode);
		}else{
			sm3MDNew.core.viewBuilder.showDirectCallDialog(BusinessDetailShow.this, shareMessage
				, phoneNumbers, languageIndex, analytics
				, sm3MDNew.core.getAnalyticsKey(itemFlags), intentData, sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE));
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grant array, as from a cancelled request, is ignored.
		if(grantResults==null || grantResults.length<1) return;
		if (requestCode == writeContactsRequestCode) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showWaitDialog();
				new DetailLoaderTask().execute(Task_SaveContact);
			}
		}else if (requestCode == callPhoneRequestCode) {

			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				sm3MDNew.core.viewBuilder.showDirectCallDialog(BusinessDetailShow.this, shareMessage
						, phoneNumbers, languageIndex, analytics
						, sm3MDNew.core.getAnalyticsKey(itemFlags), intentData, sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE));
			} else {
				// When the call permission is refused, the dialog is still shown, but with false
				// as its permission flag.
				sm3MDNew.core.viewBuilder.showDirectCallDialog(BusinessDetailShow.this, shareMessage
						, phoneNumbers, languageIndex, analytics
						, sm3MDNew.core.getAnalyticsKey(itemFlags), intentData, false);
			}
		}
	}
	

	/**
	 * The dialog is shown before its rows are filled by fillRawDetailRow in its smaller chooser
	 * style.
	 */
	private void showPhoneChooser() {
		AlertDialog.Builder builder;
		AlertDialog alertDialog;
		View listItems;
		builder = new AlertDialog.Builder(BusinessDetailShow.this, R.style.CustomDialogTheme);
		listItems=inflateItemView();
		listItems.setPadding(0,0,0,0);
		builder.setView(listItems);
		builder.setCancelable(true);
		alertDialog = builder.create();
		alertDialog.show();
		fillRawDetailRow(1, listItems, currentItem[14], true);
        
		LinearLayout mainLl=(LinearLayout)listItems.findViewById(R.id.BusinessDetailItemLlRaw);
		mainLl.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark);
		mainLl.setPadding(padding/2, padding, padding/2, padding);
	}
	
	private void openExternalLink(String s, String intentChooserDialogTitle
			, String prefixUrlIfOneItem, boolean facebook) {
		final String[] mLinks = s.split(new StringSplitter(
				getResources().getString(R.string.md_EmailWebsite_deli)).pattern(),
				 -1);
		if(mLinks==null)return;
		if(mLinks.length<2){
			mLinks[0]=mLinks[0].toLowerCase();
			if(facebook){
				openWebLink(mLinks[0]);
			}else{
				startActivity(new Intent (Intent.ACTION_VIEW , 
						Uri.parse( mLinks[0].startsWith("http")?mLinks[0]:(prefixUrlIfOneItem==null?"":prefixUrlIfOneItem)+mLinks[0])));
			}
			
			return;
		}
		
		// Several links open a cancellable dialog of link rows instead of launching anything
		// straight away.
		Dialog mDialog = new ProgressDialog(this,R.style.CustomDialogTheme);
		mDialog.show();
		mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		View view=inflateItemView();
		view.setPadding(0, 0, 0, 0);
		mDialog.setContentView(view);
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(true);
		fillEmailItems(view, mLinks, intentChooserDialogTitle
				, prefixUrlIfOneItem, facebook);
	}

	
	private void openWebLink(String code) {        
		String urlToLoaded=code;
		int i=urlToLoaded.lastIndexOf("/");
		if(i>0)urlToLoaded=urlToLoaded.substring(i+1);
		Intent i1=createFacebookIntent(urlToLoaded);
		startActivity(i1);
	}
	
	// Opens the page in the Facebook app when installed, otherwise in the browser
	private Intent createFacebookIntent(String url) {
		try {
			// getPackageInfo throws when the package is not installed, and the catch then builds
			// the browser URL instead.
			getPackageManager().getPackageInfo("com.facebook.katana", 0);
			return new Intent(Intent.ACTION_VIEW,
					Uri.parse(getResources()
							.getString(R.string.facebookAppDirectLink)
							+ url));
		} catch (Exception e) {
			return new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(getResources().getString(
							R.string.facebookPrefix)
							+ url));
		}
	}
	
	/**
	 * Without branches the name label is hidden; with branches, categoryType 2 shows a multi-line
	 * formatted address and any other value shows the display name. A blank element 13 hides the
	 * address label.
	 */
	private void fillHeaderItem(int currentIndex, View eRow, String[] detail) {
		eRow.findViewById(R.id.BusinessDetailItemLlMain).setVisibility(View.VISIBLE);
		eRow.findViewById(R.id.BusinessDetailItemLlRaw).setVisibility(View.GONE);
		eRow.findViewById(R.id.BusinessDetailItemLblLocation).setVisibility(View.GONE);
		TextView mainTxtV=(TextView) eRow.findViewById(R.id.BusinessDetailItemLblName);
		if(!hasBranches)mainTxtV.setVisibility(View.GONE);
		else{
			String mainLabelNumber=detail[8];
			StringBuffer titleTextBf=new StringBuffer();
			if(categoryType==2){
				titleTextBf.append(sm3MDNew.core.dataQuery.formatAddress(null, detail, itemFlags, languageIndex==1?1:0));
				if(sm3MDNew.playDir){
					titleTextBf.append("\n"+mainLabelNumber);
					titleTextBf.append("\n"+formatIntArray(itemFlags));
				}
				mainTxtV.setText(TextFormatter.format(titleTextBf.toString()));
				mainTxtV.setSingleLine(false);
			}else{
				titleTextBf.append(sm3MDNew.core.dataQuery.getDisplayName(null, detail, 1, languageIndex==1?1:0));
				if(sm3MDNew.playDir){
					titleTextBf.append("\n"+mainLabelNumber);
					titleTextBf.append("\n"+formatIntArray(itemFlags));
					mainTxtV.setSingleLine(false);
				}else mainTxtV.setSingleLine(true);
				mainTxtV.setText(TextFormatter.format(titleTextBf.toString()));
			}
		}
		mainTxtV=(TextView) eRow.findViewById(R.id.BusinessDetailItemLblAddress);
		String rawText=detail[13];
		
		if(rawText==null || rawText.trim().length()<1)mainTxtV.setVisibility(View.GONE);
		else{
			mainTxtV.setVisibility(View.VISIBLE);
			mainTxtV.setText(TextFormatter.format(rawText));
			mainTxtV.setPadding(padding, 0, padding, padding);
		}
	}

	/**
	 * Facebook rows are coloured as links and open through openWebLink using the text stored in
	 * the tag; other rows are linkified in mode 3.
	 */
	private View createLinkRow(String icon, String link, int style, boolean isFacebook) {
		LinearLayout row=new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER_VERTICAL;
		TextView iconV=sm3MDNew.core.viewBuilder.createStyledTextView(this, icon, R.style.MyTextStyleBlackIcon);
		iconV.setPadding(padding, padding, 0, padding);
		row.addView(iconV, lp);
		TextView linkV=sm3MDNew.core.viewBuilder.createStyledTextView(this, link, style);
		linkV.setPadding(padding, padding, padding, padding);
		linkV.setTag(link);
		if(isFacebook){
			linkV.setText(sm3MDNew.core.colorizeText(link, 0, link.length(),
					getResources().getColor(R.color.TextLinkColor)));
			linkV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openWebLink((String) v.getTag());
				}
			});
		}else{
			sm3MDNew.core.linkify(linkV, 3, getResources().getColor(R.color.TextLinkColor));
		}
		row.addView(linkV, lp);
		return row;
	}

	/**
	 * splitContactFields returns three groups: the first two get the email and website icons here,
	 * and the last is passed to addFacebookLinks.
	 */
	private void fillContactLinks(int pos, View eRow, String[] detail) {
		eRow.findViewById(R.id.BusinessDetailItemLlMain).setVisibility(View.GONE);
		
		LinearLayout rawLl=(LinearLayout) eRow.findViewById(R.id.BusinessDetailItemLlRaw);
		rawLl.removeAllViews();
		rawLl.setOrientation(LinearLayout.VERTICAL);
		rawLl.setVisibility(View.VISIBLE);
		String[][] linkGroups=splitContactFields(detail[15], detail[16], detail[17]);
		
		int c=linkGroups.length;
		int currentC;
		String ESign=getResources().getString(R.string.mdLblEmailIcon);
		String WSign=getResources().getString(R.string.mdLblWebsiteIcon);
		String[] currentSign={ESign,WSign};
		// Emails and websites; the last group holds the Facebook pages
		for(int x=0;x<c-1;x++){			
			currentC=linkGroups[x]!=null?linkGroups[x].length:0;
			for(int y=0;y<currentC;y++){								
				rawLl.addView(createLinkRow(currentSign[x],linkGroups[x][y],R.style.MyTextStyleBlack,false));
			}
		}
		addFacebookLinks(rawLl, linkGroups[c-1]);
	}
	
	private void addFacebookLinks(LinearLayout rawLl, String[] facebookLinks) {
		if(facebookLinks==null)return;
		int c=facebookLinks.length;
		String mainLabel=getResources().getString(R.string.mdLblFacebookIcon);
		String prefix=getResources().getString(R.string.facebookPrefix);
		
		for(int x=0;x<c;x++){
			// The Facebook prefix resource is prepended to each stored page name before the row is
			// built.
			rawLl.addView(createLinkRow(mainLabel,prefix+facebookLinks[x]
					,R.style.MyTextStyleBlack,true));
		}
	}

	/**
	 * Each field is split with the limit -1 and blank parts are dropped. A group with nothing left
	 * stays null in the returned three-slot array, so with delimiter d, "a@x d d b@y" gives two
	 * email entries.
	 */
	private String[][] splitContactFields(String emails, String websites, String facebookPages) {
		Vector<String> emailVt=new Vector<String>();
		Vector<String> websiteVt=new Vector<String>();
		Vector<String> pageVt=new Vector<String>();
		
		String delimiter=getResources().getString(R.string.md_EmailWebsite_deli);
		int c;
		String[] targetList;
		
		c=emails!=null && emails.trim().length()>0?emails.split(
				new StringSplitter(delimiter).pattern(),-1).length:0;
		targetList=c>0?emails.split(
				new StringSplitter(delimiter).pattern(),-1):null;				
		c=targetList!=null?targetList.length:0;
		for(int x=0;x<c;x++){
			if(targetList[x]!=null && targetList[x].trim().length()>0)emailVt.add(targetList[x]);
		}

		c=websites!=null && websites.trim().length()>0?websites.split(
				new StringSplitter(delimiter).pattern(),-1).length:0;
		targetList=c>0?websites.split(
				new StringSplitter(delimiter).pattern(),-1):null;
		c=targetList!=null?targetList.length:0;
		for(int x=0;x<c;x++){
			if(targetList[x]!=null && targetList[x].trim().length()>0)websiteVt.add(targetList[x]);
		}

		c=facebookPages!=null && facebookPages.trim().length()>0?facebookPages.split(
				new StringSplitter(delimiter).pattern(),-1).length:0;
		targetList=c>0?facebookPages.split(
				new StringSplitter(delimiter).pattern(),-1):null;
		c=targetList!=null?targetList.length:0;
		for(int x=0;x<c;x++){
			if(targetList[x]!=null && targetList[x].trim().length()>0)pageVt.add(targetList[x]);
		}

		String[][] links=new String[3][];
		int len=emailVt.size();
		if(len>0){
			links[0]=new String[len];
			emailVt.copyInto(links[0]);
		}
		len=websiteVt.size();
		if(len>0){
			links[1]=new String[len];
			websiteVt.copyInto(links[1]);
		}

		len=pageVt.size();
		if(len>0){
			links[2]=new String[len];
			pageVt.copyInto(links[2]);
		}
		return links;
	}
	
	/**
	 * Each label and value pair is one row with weights 1 and 2, giving the value two thirds of
	 * the width; closeTimes, when not blank, follows as one full-width row.
	 */
	private void fillLabeledRows(View eRow,  String[][] openingTimes,String closeTimes) {
			eRow.findViewById(R.id.BusinessDetailItemLlMain).setVisibility(View.GONE);
			LinearLayout rawLl=(LinearLayout) eRow.findViewById(R.id.BusinessDetailItemLlRaw);
			rawLl.removeAllViews();
			rawLl.setOrientation(LinearLayout.VERTICAL);
			rawLl.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams lp30=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1);
			LinearLayout.LayoutParams lp70=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,2);
			if(openingTimes!=null){
				LinearLayout llTemp;
				TextView label, value;
				for(String[] p:openingTimes){
					if(openingTimes==null) continue;
					llTemp=sm3MDNew.core.viewBuilder.createEmptyRow(this);
					label=sm3MDNew.core.viewBuilder.createStyledTextView(this, p[0], R.style.MyTextStyleBlack);
					label.setPadding(padding, padding, padding, padding);
					llTemp.addView(label, lp30);
					value=sm3MDNew.core.viewBuilder.createStyledTextView(this, p[1], R.style.MyTextStyleBlack);
					value.setPadding(padding, padding, padding, padding);
					llTemp.addView(value, lp70);
					
					rawLl.addView(llTemp);
				}
			}
			
			if(closeTimes!=null && closeTimes.trim().length()>0){
				LinearLayout llTemp=sm3MDNew.core.viewBuilder.createEmptyRow(this);
				TextView value=sm3MDNew.core.viewBuilder.createStyledTextView(this, closeTimes, R.style.MyTextStyleBlack);
				value.setPadding(padding, padding, padding, padding);				
				llTemp.addView(value);
				
				rawLl.addView(llTemp);
			}
	}
	
	private void fillEmailItems(View eRow, String[] mLinks, String intentChooserDialogTitle,
			String prefixUrlIfOneItem, boolean isFacebook) {

		eRow.findViewById(R.id.BusinessDetailItemLlMain).setVisibility(View.GONE);
		
		LinearLayout rawLl=(LinearLayout) eRow.findViewById(R.id.BusinessDetailItemLlRaw);
		rawLl.removeAllViews();
		
		rawLl.setOrientation(LinearLayout.VERTICAL);
		rawLl.setVisibility(View.VISIBLE);
		
		for (String mLink : mLinks) {
			// A non-null prefix is prepended to every link; emailContact passes null, so addresses
			// stay as stored.
			rawLl.addView(createLinkRow(intentChooserDialogTitle,(prefixUrlIfOneItem!=null?
					(prefixUrlIfOneItem+mLink):mLink)
			,R.style.MyTextStyleBlack,isFacebook));
		}
	}
	
	/**
	 * Reuses the name label for multi-line text with 1dp extra line spacing and hides the address
	 * and location labels.
	 */
	private void bindSimpleItem(int currentIndex, View eRow, String msg) {
			eRow.findViewById(R.id.BusinessDetailItemLlMain).setVisibility(View.VISIBLE);
			eRow.findViewById(R.id.BusinessDetailItemLlRaw).setVisibility(View.GONE);
			TextView mainTxtV=(TextView) eRow.findViewById(R.id.BusinessDetailItemLblName);
			mainTxtV.setText(TextFormatter.format(msg));
			
	            mainTxtV.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(float) 1.0, getResources().getDisplayMetrics())
	                    , (float)1.0);
	            mainTxtV.setSingleLine(false);
	            
	            eRow.findViewById(R.id.BusinessDetailItemLblAddress).setVisibility(View.GONE);
				eRow.findViewById(R.id.BusinessDetailItemLblLocation).setVisibility(View.GONE);
	}

	// Mode 1 shows the detail item container as a single row, mode 2 lists the branches
	private class ItemAdapter extends BaseAdapter{
		private String[][] items;
		private int mode;

		public ItemAdapter(String[][] items, int mode){
			this.items=items;
			this.mode=mode;
		}

		/**
		 * convertView is reused when given; the click listener is replaced on every bind, and
		 * tapping the branch that is already selected does nothing.
		 */
		private View createBranchRow(int position, View convertView, ViewGroup parent){
			if(convertView==null){
				convertView=getLayoutInflater().inflate(R.layout.row1, parent, false);
				TextView label=(TextView) convertView.findViewById(R.id.r1_Lbl);
				label.setTextAppearance(BusinessDetailShow.this, R.style.MyTextStyleBlack);
				label.setTypeface(typeface);
				RelativeLayout holder=(RelativeLayout) convertView.findViewById(R.id.r1RlTextViewHolder);
				holder.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark);
				((LinearLayout.LayoutParams) holder.getLayoutParams()).bottomMargin=padding;
			}
			TextView label=(TextView) convertView.findViewById(R.id.r1_Lbl);
			label.setText(TextFormatter.format(sm3MDNew.core.dataQuery.getDisplayName(null, items[position], 1, languageIndex==1?1:0)));
			label.setTag(position);
			label.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index=(Integer) v.getTag();
					if(index==selectedIndex) return;
					selectedIndex=index;
					showWaitDialog();
					new DetailLoaderTask().execute(Task_SelectBranch);
				}
			});
			return convertView;
		}

		@Override
		public int getCount() {
			// Mode 1 has one row, and getView returns the same itemsContainer for it.
			if(mode==1) return 1;
			return items!=null?items.length:0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(mode==1) return itemsContainer;
			return createBranchRow(position, convertView, parent);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
}
