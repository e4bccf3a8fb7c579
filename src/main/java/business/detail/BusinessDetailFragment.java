/*
 * Shows one business listing, or one branch of a chain, as a parallax list. Its header holds the
 * title, a subtitle, gallery thumbnails and a horizontal strip of shortcut buttons, and below it
 * come rows for phones, hours, contact links and a description. onCreate reads the intent and the
 * services, and onViewCreated starts DetailLoadTask, which fills the shared detail fields off the
 * main thread; onPostExecute then builds the rows and binds the header. Shortcut taps are
 * dispatched in onShortcutClick, and several of them go back through DetailLoadTask, so most UI
 * code assumes loadDetailData has already filled details, ids and the coordinates.
 */
package business.detail;

import util.StringSplitter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.evsato.AppController;
import app.evsato.QrCodeBuilder;

import phone.CallState;
import theme.ThemeColors;
import text.TextFormatter;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sm3.MDNew.Category.BIPBusinessDetail;
import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.MyParallaxListView;
import com.sm3.myCom.ui.ScrollingTextView;
import com.sm3.sm3MobileDirectory.Map.ShowCustomItemLocation;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * The fragment is also the click listener handed to populateImageList, so taps on gallery
 * thumbnails arrive in onClick.
 */
public class BusinessDetailFragment extends Fragment implements View.OnClickListener {

    //Declarations
    private ThemeColors itemCache;
    /**
     * This list shows headerView as its header and, through RowAdapter in mode 1, the whole
     * rowContainer as its single row.
     */
    private MyParallaxListView parallaxList;
    private View headerView, tutorialView;
    /**
     * Row views that buildRows creates in display order; bindDetails and showContent copy them
     * into rowContainer.
     */
    private Vector<View> rowViews;
    private RowAdapter rowAdapter;
    private Typeface typeface;
    private Dialog progressDialog, shareDialog;
    /**
     * rowContainer holds every detail row, and shortcutRow holds the copies of the shortcut
     * buttons for the tutorial overlay. thumbnailHolder and hzScrollHolder sit inside headerView;
     * hzScrollHolder also carries the parent row as a tag for the save-contact task.
     */
    private LinearLayout rowContainer, shortcutRow,thumbnailHolder, hzScrollHolder;
    private ListView shareList;
    private HorizontalScrollView shortcutScroll;
    private ScrollingTextView headerScrollText;
    private TextView nameLabel;
    /**
     * These two lists run in parallel: the icon id and the label at the same index describe one
     * shortcut button, and addShortcut adds to both so their lengths stay equal.
     */
    private Vector<Integer> shortcutIds;
    private Vector<String> shortcutLabels;
    /**
     * selectedIndex indexes the first branch list of intentInfo. matchKind is 1 when sm3MDNew.flag
     * is set and otherwise the result of countItems, with 2 handled specially by bindNameRow.
     * imageSizePx is the first screen dimension, used to scale the QR image.
     */
    private int padding, langIndex, itemId,selectedIndex,imageSizePx,textColor,defaultColor,matchKind;
    private boolean isHuaweiDevice, hasBranches, hasMapFeature,isCoverItem,hasMultipleBranches,isAppCover;
    private BusinessIntentExtraInfo intentInfo;
    /**
     * codes comes from intentInfo.getNotes(). Its last entry, parsed as an int, is the key passed
     * to the data queries, and codes[8] keys the gallery, thumbnail and favourite lookups. details
     * is the row currently shown.
     */
    private String codes[], parentId, details[], subtitleText,titleText, displayName,phoneNumbers[],extraText;
    private double latitude, longitude;
    private BusinessDetailViewModel viewModel;
    /**
     * mainDetails is the business row and altDetails the selected branch row. branchDetails holds
     * the six-column rows from buildBranchItems for the map, and the third column of each
     * galleryItems entry is a file path.
     */
    private String mainDetails[], altDetails[], thumbnails[],branchDetails[][],galleryItems[][] ;
    private CallState favouriteHelper;
    private FirebaseAnalytics analytics;
    /**
     * Feature ids for the shown row, from getIdsFor or getBranchIdsFor; the has* queries test them
     * to decide which rows and shortcuts appear.
     */
    private int ids[];
    /**
     * Each task code is also stored as Message.what, so onPostExecute knows which type msg.obj
     * holds. The two request codes tie permission requests to onRequestPermissionsResult.
     */
    private final int taskButtonPressShowLocation = 1, taskButtonPressGroupLocation = 2,
            taskIconPressItemChange = 3, taskIconPressSaveQr = 4,taskIconPressSaveContact=5,
            writeContactsRequest = 10,callPhoneRequest = 11;
    /**
     * Appended to the external storage root to form the vCard path in shareVcf.
     */
    private String vcfFileName = "/Acme Contacts.vcf";
    private boolean touchBlocked = false;
    private boolean isReloading = false;


    /**
     * Does the data work in doInBackground and the UI work in onPostExecute on the main thread.
     * Each execute carries one task code, and every caller calls showLoading first so that
     * hideLoading in onPostExecute closes the wait dialog.
     */
    private class DetailLoadTask extends AsyncTask<Integer, Integer,Message>{

        @Override
        protected Message doInBackground(Integer... taskType){
            // One Message carries both the task code and any result object back to onPostExecute.
            Message msg = new Message();
            BusinessIntentExtraInfo iInfo=null;

            switch(taskType[0]){
                case taskIconPressItemChange:

                    // The tapped branch row is resolved again with the last code as the query key.
                    // The display name, subtitle and favourite key are then rebuilt from the
                    // business row together with the new branch.
                    int delim = Integer.parseInt(codes[codes.length-1]);
                    altDetails = sm3MDNew.core.dataQuery.resolveItem(intentInfo.getAllItems()[0][selectedIndex],delim,false);
                    details = altDetails;
                    // Language index 1 selects the alternate area form; any other index passes 0.
                    int isDiffArea = (langIndex==1)?1:0;
                    displayName = sm3MDNew.core.dataQuery.formatAddress(mainDetails,details,ids,isDiffArea);
                    subtitleText = sm3MDNew.core.dataQuery.getDisplayName(mainDetails,details,2,0);
                    extraText = sm3MDNew.core.getFavouriteKey(mainDetails,details);

                    // Null or blank coordinate text becomes 0, and buildRows hides the location
                    // shortcut when either coordinate is 0.
                    latitude = (details[22] != null && details[22].trim().length() > 0)?Double.parseDouble(details[22]):0.0;
                    longitude = (details[23] != null && details[23].trim().length() > 0)?Double.parseDouble(details[23]):0;
                    break;
                case taskButtonPressShowLocation:

                    // The first load of the screen uses this code. It fills every detail field,
                    // and onPostExecute then builds the rows and binds the header.
                    loadDetailData();
                    break;
                case taskButtonPressGroupLocation:
                    try{
                        // The map receives a clone so that the shared intentInfo keeps its own
                        // item list; the clone carries only the branch rows that have coordinates.
                        iInfo = intentInfo.clone();
                    }catch (CloneNotSupportedException e){
                        e.printStackTrace();
                    }
                    iInfo.setAllItems(new String[][][]{branchDetails});
                    msg.obj = iInfo;
                    break;
                case taskIconPressSaveQr:

                    //clear the fields this listing may not show
                    if(!sm3MDNew.core.dataQuery.hasFacebook(ids)) details[17] = "";
                    if(!sm3MDNew.core.dataQuery.hasEmail(ids)) details[15] = "";
                    if(!sm3MDNew.core.dataQuery.hasWebsite(ids)) details[16] = "";

                    // The QR bitmap is built from the detail row, an advert string and the display
                    // name; onPostExecute shows it in the share dialog.
                    QrCodeBuilder qrbuilder = new QrCodeBuilder(requireContext());
                    Bitmap qrImg = qrbuilder.buildQrCode(details,getResources().getString(R.string.sm3AdvText),displayName);
                    msg.obj = qrImg;
                    break;
                case taskIconPressSaveContact:
                    // loadDetailData stored the parent row as this tag; it is null for a listing
                    // without branches.
                    Object tag = hzScrollHolder.getTag(R.id.id_AroundMe_onFavouriteClick);
                    String parent[] = (tag != null)?(String[])tag:null;

                    // onPostExecute casts the returned id to long and treats any value above 0 as
                    // a successful save.
                    msg.obj = sm3MDNew.core.saveContact(details,langIndex,getResources().getString(R.string.sm3AdvText),parent,parentId);
                    break;
            }

            msg.what = taskType[0];
            return msg;
        }

        @Override
        protected void onPostExecute(Message msg){
            super.onPostExecute(msg);
            final int taskID = msg.what;

            // The fragment can be detached while the task runs, and requireContext and
            // getResources below would throw once it is.
            if (getActivity() == null || getActivity().isDestroyed()) return;

            hideLoading();

            switch(taskID){
                case taskIconPressSaveContact:
                    // Example: a result of 0 or less selects the failure text for the current
                    // language, and any positive id selects the success text.
                    long contactId = (long)msg.obj;
                    String str = (contactId > 0)?getResources().getStringArray(R.array.save_contact_success_text)[langIndex]:
                            getResources().getStringArray(R.array.save_contact_fail_text)[langIndex];

                    sm3MDNew.core.viewBuilder.showToast(requireContext(), str, Toast.LENGTH_SHORT, false,
                            R.drawable.transparent_rounded_rectangle_with_border, null, -1);
                    break;
                case taskIconPressItemChange:
                    // A branch change rebuilds only the rows and shortcuts; the header keeps its
                    // earlier binding, and the branch dialog is closed.
                    buildRows(details);

                    if(shareDialog != null && shareDialog.isShowing()) shareDialog.dismiss();
                    showContent();
                    break;
                case taskIconPressSaveQr:
                    Bitmap img = (Bitmap)msg.obj;
                    showShareImage(img);
                    break;
                case taskButtonPressGroupLocation:
                    // A missing or blank parentId gives area 0; otherwise parentId must parse as
                    // an int.
                    int categoryId = (parentId == null || parentId.trim().length() < 1)?0:Integer.parseInt(parentId);
                    BusinessIntentExtraInfo extInfo = (BusinessIntentExtraInfo)msg.obj;
                    showLocation(true,extInfo, latitude, longitude, categoryId);
                    break;
                case taskButtonPressShowLocation:
                    // Rows must exist before bindDetails runs, because it copies rowViews into
                    // rowContainer and draws the shortcuts.
                    buildRows(details);
                    bindDetails();
                    break;
            }

        }
    }

    /**
     * -1 means no branch is chosen until readArguments or the saved state supplies one.
     */
    public BusinessDetailFragment(){
        selectedIndex = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the activity, so it lives longer than this fragment's view
        // and receives markViewed from each full bind.
        viewModel = new ViewModelProvider(requireActivity()).get(BusinessDetailViewModel.class);
        // readArguments must run before initServices, which reads intentInfo to set
        // hasMultipleBranches; initServices also creates sm3MDNew.core when it is null.
        readArguments();
        // the branch chosen before a rotation: the load that onViewCreated starts reads it
        if(savedInstanceState != null) selectedIndex = savedInstanceState.getInt(getResources().getString(R.string.IntentExtra_Arritem));
        initServices();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The generic gallery list layout is reused here, and its search bar views are hidden
        // below.
        View rootView = inflater.inflate(R.layout.gallery_view_list, container, false);
        rootView.setBackgroundColor(getResources().getColor(R.color.MainCategoryListDark));

        //hide the search bar
        (rootView.findViewById(R.id.GalleryViewListSearchBarView)).setVisibility(View.GONE);
        (rootView.findViewById(R.id.GalleryViewListLblSearch)).setVisibility(View.GONE);

        // initHeader reads padding, typeface and isCoverItem, so it relies on onCreate having run
        // first.
        initHeader(rootView);

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int rqCode, String permissions[], int grantResult[]){
        // The result arrays are empty when the request is interrupted, and nothing is done in that
        // case.
        if(grantResult == null || grantResult.length < 1) return;
        if(rqCode == writeContactsRequest){
            if(grantResult[0] == PackageManager.PERMISSION_GRANTED){
                // After the grant, the contact save continues through the same loading and task
                // path as a direct tap.
                showLoading();
                new DetailLoadTask().execute(taskIconPressSaveContact);
            }
        }
        else if(rqCode == callPhoneRequest){
            if(grantResult[0] == PackageManager.PERMISSION_GRANTED){
                // callPhone stored phoneNumbers before making the request, so the dialog shows the
                // entry that was tapped. The final flag tells the dialog whether a direct call is
                // allowed.
                sm3MDNew.core.viewBuilder.showDirectCallDialog(requireContext(),displayName, phoneNumbers, langIndex,analytics,sm3MDNew.core.getAnalyticsKey(ids),codes, sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE));
            }
            else{
                // Without the grant the dialog still opens, with the direct-call flag set to
                // false.
                sm3MDNew.core.viewBuilder.showDirectCallDialog(requireContext(),displayName, phoneNumbers, langIndex,analytics,sm3MDNew.core.getAnalyticsKey(ids),codes, false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // onViewStateRestored reads these three values back; onCreate also reads selectedIndex
        // earlier.
        savedInstanceState.putParcelable(getResources().getString(R.string.IntentExtra_BusinessIntentInfo),intentInfo);
        savedInstanceState.putInt(getResources().getString(R.string.IntentExtra_Arritem),selectedIndex);
        savedInstanceState.putBoolean(getResources().getString(R.string.IntentExtra_ItemType),isCoverItem);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){

        // The analytics instance comes from the application object and is fetched only while the
        // field is still null.
        if(analytics == null) analytics = ((sm3DIRApplication)requireActivity().getApplication()).getFirebaseAnalytics();
        analytics.setCurrentScreen(requireActivity(), getResources().getString(R.string.BusinessDetailShowForMapScreenName), null);

        // Every view creation starts with the show-location task code, whose doInBackground branch
        // runs loadDetailData.
        showLoading();
        new DetailLoadTask().execute(taskButtonPressShowLocation);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState){
        super.onViewStateRestored(savedInstanceState);

        if(savedInstanceState != null){
            // The restored intentInfo replaces the one read from the activity intent, and
            // loadIntentInfo then recomputes parentId, itemId, hasBranches and codes from it.
            intentInfo = savedInstanceState.getParcelable(getResources().getString(R.string.IntentExtra_BusinessIntentInfo));
            loadIntentInfo();

            selectedIndex = savedInstanceState.getInt(getResources().getString(R.string.IntentExtra_Arritem));
            isCoverItem = savedInstanceState.getBoolean(getResources().getString(R.string.IntentExtra_ItemType));

            // The static controller is created again if it is null at the time state is restored.
            if(sm3MDNew.core == null) sm3MDNew.core = new AppController(requireContext());
        }
    }

    @Override
    public void onDestroy(){
        hideLoading();
        super.onDestroy();
    }

    /**
     * Fills the tutorial overlay that lies above the list; initHeader calls it only while the
     * tutorial has not been dismissed.
     */
    private void initTutorial(View rootView){
        tutorialView = rootView.findViewById(R.id.GalleryViewListTutorialView);
        // While touchBlocked stays false, this returns true, so the overlay consumes every touch
        // and the views beneath it receive none.
        tutorialView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return  !touchBlocked;
            }
        });

        tutorialView.findViewById(R.id.TutorialLayerRlOption).setVisibility(View.GONE);
        tutorialView.findViewById(R.id.TutorialLayerLblText).setVisibility(View.GONE);
        shortcutScroll = tutorialView.findViewById(R.id.TutorialLayerScVShortcutHolder);

        TextView lblHoizTitle = tutorialView.findViewById(R.id.TutorialLayerLblShortcutTitle);
        // Each label array is indexed by langIndex, so every array needs an entry for each
        // supported language.
        String htitle = getResources().getStringArray(R.array.TutoDIRDetailShortcutUpperText)[langIndex];
        lblHoizTitle.setText(TextFormatter.format(htitle));
        lblHoizTitle.setTypeface(typeface);

        TextView lblDesc = tutorialView.findViewById(R.id.TutorialLayerLblShortcutText);
        String s = getResources().getStringArray(R.array.TutoDIRDetailShortcutBtmText)[langIndex];
        lblDesc.setText(TextFormatter.format(s));
        lblDesc.setTypeface(typeface);

        TextView lblFinger = tutorialView.findViewById(R.id.TutorialLayerLbl45PointedFinger);
        lblFinger.setText(TextFormatter.format(getResources().getString(R.string.lblTutoLeftRightPointed)));
        lblFinger.setTypeface(typeface);

        RelativeLayout.LayoutParams lblParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // A negative top margin of one padding pulls the finger label up over the element above
        // it.
        lblParams.topMargin = -padding;
        lblParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lblFinger.setLayoutParams(lblParams);

        TextView lblNext = tutorialView.findViewById(R.id.TutorialLayerLblNextIcon);
        lblNext.setTypeface(typeface);
        lblNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Writing 22 to setting 3 makes the check in initHeader fail on later visits, so
                // the tutorial is not built again.
                sm3MDNew.core.setIntSetting(3, 22);
                tutorialView.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Builds the list header and the row container once per view, and bindDetails fills them
     * later. When the tutorial applies, a run-once layout listener positions the overlay's copy of
     * the shortcut strip over the real strip.
     */
    private void initHeader(View rootView){
        parallaxList = (MyParallaxListView)rootView.findViewById(R.id.GalleryViewListParallaxLstV);
        parallaxList.setCacheColorHint(getResources().getColor(R.color.MainCategoryListDark));

        //Row container
        rowContainer = new LinearLayout(requireContext());
        rowContainer.setOrientation(LinearLayout.VERTICAL);
        rowContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        rowContainer.setPadding(padding, 0, padding, 0);

        //The header
        headerView = sm3MDNew.core.viewBuilder.createBusinessDetailHeader(requireActivity());
        // createBusinessDetailHeader may return null, and the labels and holders below are set up
        // only when a header exists.
        if(headerView != null){
            nameLabel  = headerView.findViewById(R.id.MDBusinessDetailHeaderLblName);
            nameLabel.setTypeface(typeface);
            nameLabel.setText("");

            headerScrollText = headerView.findViewById(R.id.MDBusinessDetailHeaderLblScrollText);
            headerScrollText.setSingleLine(false);
            headerScrollText.setTypeface(typeface);
            headerScrollText.setText("");
            // The left padding keeps the layout's own value, and the other three sides use the
            // standard padding.
            headerScrollText.setPadding(headerScrollText.getPaddingLeft(),padding,padding,padding);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = lp.topMargin  = lp.rightMargin= padding;
            headerScrollText.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_light);
            headerScrollText.setLayoutParams(lp);

            thumbnailHolder = headerView.findViewById(R.id.MDBusinessDetailHeaderLlOnlineThumbnailHolder);
            thumbnailHolder.removeAllViews();

            hzScrollHolder = headerView.findViewById(R.id.MDBusinessDetailHeaderLlHzScroll);
            hzScrollHolder.removeAllViews();
        }

        // This row is created even without a tutorial, but populateShortcuts places it in
        // shortcutScroll only when tutorialView exists.
        shortcutRow = new LinearLayout(requireContext());
        shortcutRow.setOrientation(LinearLayout.HORIZONTAL);

        if(! isCoverItem){
            // The tutorial is built only when setting 1 holds 22 and setting 3 does not; cover
            // items never show it.
            boolean hasFirstTutorialShown = (sm3MDNew.core.getIntSetting(1) == 22);
            boolean hasTutorialBeenShown = (sm3MDNew.core.getIntSetting(3) == 22);

            if(hasFirstTutorialShown && !hasTutorialBeenShown) initTutorial(rootView);
        }

        if(tutorialView == null) return;//no tutorial so do not create the onGlobalLayoutChangeListener

        // The tag works as a run-once flag: global layout fires many times, and only the first
        // pass after the header is measured repositions the overlay.
        headerView.setTag(true);

        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if((boolean)headerView.getTag() == false) return;

                headerView.setTag(false);
                shortcutScroll.setVisibility(View.VISIBLE);

                RelativeLayout upperTextHolder = tutorialView.findViewById(R.id.TutorialLayerRlShortcutUpperTextHolder);
                upperTextHolder.setVisibility(View.VISIBLE);

                int headerViewHeight = headerView.getHeight();
                // When bindDetails has hidden the scroll text, it contributes a height of 0.
                int headerTextHeight = (headerScrollText.getVisibility() == View.VISIBLE)?headerScrollText.getHeight():0;
                int hotscrollHeight = hzScrollHolder.getHeight();
                int upperTextHeight = 0;

                // The holder was hidden until now and has no layout yet, so it is measured
                // explicitly to obtain its height.
                upperTextHolder.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                upperTextHeight = upperTextHolder.getMeasuredHeight();

                // Example: a header of 600 px, scroll text of 100, a shortcut strip of 80 and
                // padding of 20 give a top margin of 400, which lines the copied strip up with the
                // real strip inside the header.
                int topMargin = headerViewHeight -(headerTextHeight + hotscrollHeight + padding);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = topMargin;
                shortcutScroll.setLayoutParams(lp);

                //reposition the texts
                RelativeLayout lblLayout = tutorialView.findViewById(R.id.TutorialLayerRlLabels);
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.addRule(RelativeLayout.BELOW, shortcutScroll.getId());
                lblLayout.setLayoutParams(lp);

                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // With that top margin of 400, an upper text block of 60 and a strip of 80 place
                // the upper text at 260, directly above the copied strip.
                lp.topMargin = topMargin - (upperTextHeight + hotscrollHeight);
                upperTextHolder.setLayoutParams(lp);
                headerView.requestLayout();
            }
        });
    }

    /**
     * Derives the identifiers this screen needs from intentInfo; it runs both after the intent is
     * read and after saved state is restored.
     */
    private void loadIntentInfo(){

        if(intentInfo == null) return;

        parentId = intentInfo.getTitle();
        // Entry 8 of the phones array must parse as an int; resolveCategory compares it with entry
        // 8 of the links array.
        itemId = Integer.parseInt((intentInfo.getPhones())[8]);

        // Any non-null branch list puts the screen in branch mode, even when the list holds only
        // one branch.
        hasBranches = (intentInfo.getAllItems() != null)?true:false;
        codes = intentInfo.getNotes();
    }

    private void readArguments(){
        // The arguments come from the hosting activity's intent, not from the fragment's own
        // arguments bundle.
        intentInfo = requireActivity().getIntent().getParcelableExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo));

        loadIntentInfo();

        Bundle args = requireActivity().getIntent().getExtras();

        if(args != null){
            isAppCover =  args.getBoolean(getResources().getString(R.string.IntentExtra_IsAppCoverDetail));
            // Bundle.getInt returns 0 for a missing key, so a missing extra replaces the -1 set in
            // the constructor with 0.
            selectedIndex = args.getInt(getResources().getString(R.string.IntentExtra_Arritem));
            isCoverItem = args.getBoolean(getResources().getString(R.string.IntentExtra_ItemType));
        }
    }

    private void initServices(){

        // The shared controller is static and is created here only if it is still null.
        if(sm3MDNew.core == null) sm3MDNew.core = new AppController(requireContext());

        langIndex = sm3MDNew.core.getLanguageIndex(requireContext());
        typeface = sm3MDNew.core.typeface;
        itemCache = new ThemeColors();
        favouriteHelper = new CallState(requireContext());

        padding = (int) getResources().getDimension(R.dimen.Padding10);
        rowViews = new Vector<View>();
        shortcutIds = new Vector<Integer>();
        shortcutLabels = new Vector<String>();
        textColor = Color.BLACK;
        defaultColor = getResources().getColor(R.color.ViewPagerWholeBgColor);
        // The first screen dimension becomes the side of the square that the QR image is scaled
        // into.
        imageSizePx = sm3MDNew.core.getScreenSize(requireContext())[0];
        hasMapFeature = ((sm3DIRApplication)requireActivity().getApplication()).isPlayServicesAvailable();
        // Tablets always get false. On phones the value depends on the brand check against a
        // configured name, and buildRows treats such devices like those with map services.
        isHuaweiDevice = (!sm3MDNew.core.isTablet(requireContext()))?sm3MDNew.core.matchesBrand(getResources().getString(R.string.HuaweiBrandName)):false;

        // True only when the first branch list holds two or more entries; it controls the branch
        // list in the share dialog and the branch shortcuts.
        hasMultipleBranches = (intentInfo != null && intentInfo.getAllItems() != null)? (intentInfo.getAllItems()[0].length > 1):false;

    }

    /**
     * Opens the shared dialog in list mode. showShareImage puts the same dialog into image mode,
     * so each method sets the visibility of both sections.
     */
    private void showShareDialog(){

        if(shareDialog == null) createShareDialog();

        (shareDialog.findViewById(R.id.ShareDialogRlMain)).setVisibility(View.VISIBLE);
        (shareDialog.findViewById(R.id.ShareDialogRlImage)).setVisibility(View.GONE);

        if(hasMultipleBranches && !isCoverItem){
            shareList.setVisibility(View.VISIBLE);
            // In mode 2, RowAdapter lists the branch names, and tapping one starts the item-change
            // task.
            RowAdapter itemAdapter = new RowAdapter(intentInfo.getAllItems()[0],2);
            shareList.setAdapter(itemAdapter);
        }else{
            // Without the branch list, the main section shrinks to fit its content.
            shareList.setVisibility(View.GONE);
            ((RelativeLayout)shareDialog.findViewById(R.id.ShareDialogRlMain)).getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }

        if(! shareDialog.isShowing()) shareDialog.show();
    }

    private void showShareImage(Bitmap qrImg){
        if(shareDialog == null) createShareDialog();

        (shareDialog.findViewById(R.id.ShareDialogRlMain)).setVisibility(View.GONE);
        (shareDialog.findViewById(R.id.ShareDialogRlCenterView)).setVisibility(View.GONE);
        (shareDialog.findViewById(R.id.ShareDialogRlImage)).setVisibility(View.VISIBLE);

        ImageView shareImg = shareDialog.findViewById(R.id.ShareDialogCenterImgV);
        shareImg.setAdjustViewBounds(true);
        shareImg.setImageBitmap(qrImg);

        // getScaledSize fits the bitmap into a square of imageSizePx per side, and the image view
        // is resized to the returned width and height.
        int computeDim[] = sm3MDNew.core.getScaledSize(qrImg,new int[]{imageSizePx,imageSizePx},true);
        shareImg.getLayoutParams().width = computeDim[0];
        shareImg.getLayoutParams().height = computeDim[1];

        if(! shareDialog.isShowing()) shareDialog.show();
    }

    /**
     * Builds branchDetails, the rows handed to the map for showing all locations: id, display
     * name, address, phone text, latitude and longitude. Rows without coordinates are left out,
     * and branchDetails becomes null when no rows remain.
     */
    private void buildBranchItems(){

        String[][] allItems = (intentInfo.getAllItems() != null)?intentInfo.getAllItems()[0]:null;
        int baseCodeCount = (allItems != null)?allItems.length:0;
        int colCount = details.length;
        String[][] sets=null;
        String[] oneset=null;
        Vector<String[]> vect = new Vector<String[]>();
        String delim = sm3MDNew.core.dataQuery.getDelimiter();
        // The last note entry is the query key; coordKey starts from it and is replaced for each
        // branch by that branch's column 8.
        String mapKey = intentInfo.getNotes()[intentInfo.getNotes().length-1];
        int coordKey = Integer.parseInt(mapKey);
        String lat =null,lng = null,formatted;

        if(hasBranches){
            for(int i = 0; i < baseCodeCount; i++){
                String details[] = allItems[i];
                if(details == null) continue;
                coordKey = Integer.parseInt(details[8]);
                String possibilities[];
                // A branch row shorter than the full detail row has no stored coordinates. They
                // are looked up by its id, and its phone text is rebuilt by joining the loadRow
                // result with the data delimiter.
                if(details.length < colCount){
                    possibilities = sm3MDNew.core.dataQuery.getCoordPair(coordKey);
                    if(possibilities == null) continue;//no location for branch so omit

                    //search for the extra matching coordinates based on coordKey
                    String extraCodes[] = sm3MDNew.core.dataQuery.loadRow(coordKey,Integer.parseInt(mapKey),false);
                    formatted = (extraCodes == null)?"":TextUtils.join(delim,extraCodes);
                    lat = possibilities[0];
                    lng = possibilities[1];
                }else{
                    lat = details[22];
                    lng = details[23];
                    formatted = details[14];

                    // A full row with null coordinates falls back to the lookup, while a row with
                    // blank coordinates is skipped.
                    if(lat==null || lng == null){
                        possibilities = sm3MDNew.core.dataQuery.getCoordPair(Integer.parseInt(details[8]));
                        if(possibilities == null) continue;
                        lat = possibilities[0];
                        lng = possibilities[1];
                    }else{
                        if(lat.length() < 1 || lng.length() < 1) continue;
                    }
                }

                //               0         1         2         3         4      5
                oneset = new String[]{details[8],sm3MDNew.core.dataQuery.getDisplayName(mainDetails,
                        details,1,(langIndex==1)?1:0),details[13],formatted,lat,lng};
                vect.add(oneset);
            }
        }else{
            //the header codes are simulated to have just one row
            boolean addthis=false;
            // Without branches, the single shown row becomes the only map row, with the same six
            // columns and the same coordinate rules as a full branch row.
            oneset = new String[6];
            //-get the coordinates
            lat = details[22];
            lng = details[23];

            if(lat == null || lng==null){
                String possibilities[] = sm3MDNew.core.dataQuery.getCoordPair(Integer.parseInt(details[8]));
                if(possibilities != null){
                    lat = possibilities[0];
                    lng = possibilities[1];
                    addthis = true;
                }
            }else{
                if (lat.length() > 0 && lng.length() > 0) addthis = true;
            }

            if(addthis){
                String data[] = details;
                oneset[0] = data[8];
                oneset[1] = sm3MDNew.core.dataQuery.getDisplayName(null,details,1,(langIndex==1)?1:0);
                oneset[2] = data[13];
                oneset[3] = data[14];
                oneset[4] = lat;
                oneset[5] = lng;
                vect.add(oneset);
            }
        }

        int listCount = vect.size();
        // An empty result stores null rather than an empty array.
        if(listCount < 1){
            branchDetails = null;
        }

        else {
            sets = new String[listCount][];
            vect.copyInto(sets);
            branchDetails = sets;
        }
    }

    /**
     * Rebuilds rowViews and the shortcut lists from one detail row, adding the name and address
     * row first, then phones, hours, contact links and the description. A row or shortcut appears
     * only when the row has text for it and the ids enable that feature. A null row leaves both
     * lists empty.
     */
    private void buildRows(String item[]){

        //create schematics for all the lines
        View line = null;
        int count = 0;

        rowViews.clear();
        // The shortcuts are cleared together with the rows, so a branch change never keeps buttons
        // from the previous branch.
        clearShortcuts();

        if(item == null) return;

        String items[] = item;

        //Row 1 :Title and address
        line = inflateItemView();
        bindNameRow(count,line,items);
        rowViews.add(line);

        count++;

        //line 2 :Telephone
        if(sm3MDNew.core.findPhoneInfo(items[14]) !=null){
            line = inflateItemView();
            fillBranchList(1,line,items[14],false);
            rowViews.add(line);
            count++;

            addShortcut(R.id.id_DIR_detailCall,getResources().getString(R.string.mdLblCallIcon));
        }


        //line 3 :Location
        boolean hasDetailMap = sm3MDNew.core.dataQuery.hasMap(ids);
        // The location shortcut needs map support or the brand-device flag, the map feature in
        // ids, and both coordinates non-zero.
        if((hasMapFeature || isHuaweiDevice) && hasDetailMap) if(latitude!=0 && longitude!=0) addShortcut(R.id.id_DIR_detailLocation,getResources().getString(R.string.mdLblLocationIcon));

        //Branches and all locations
        if(hasMultipleBranches & !isCoverItem){
            addShortcut(R.id.id_DIR_detailBranches,getResources().getString(R.string.mdLblBranchesIcon));
            if(hasDetailMap) addShortcut(R.id.id_DIR_detailGroupLocation,getResources().getString(R.string.mdLblAllLocationIcon));
        }


        //line 4: opening hours
        String ofrs =  items[18].trim();
        String ohrs =  items[19];
        if(ofrs.length()>0 || ohrs.length()>0){
            boolean has24Hrs = sm3MDNew.core.dataQuery.hasHours(ids);
            if(has24Hrs){
                String oData[][] = null;
                String tex="";


                if(ofrs.length() < 1){
                    oData = sm3MDNew.core.dataQuery.parseHours(ohrs);
                    tex = "";
                }else{
                    oData = null;
                    tex = getResources().getStringArray(R.array.md24HrOpenLabels)[langIndex];
                }

                //-check for special notes after hours
                if(items[20].trim().length() > 0 || items[21].trim().length() > 0){
                    // Example: with langIndex 1 the note comes from column 20, or from column 21
                    // when 20 is blank; it goes on a new line after any hours label.
                    String txt = (langIndex == 1)?items[20]:items[21];
                    if(txt != null){
                        if(txt.trim().length() < 1) txt = (langIndex == 1)?items[21]:items[20];
                        if (txt != null) tex += ((tex.trim().length()>0)?"\n":"")+txt;
                    }
                }
                count++;
                line = inflateItemView();

                fillHoursRows(line,oData,tex);
                rowViews.add(line);
            }
        }

        //Line with common mail, facebook and website
        boolean hasMail = sm3MDNew.core.dataQuery.hasEmail(ids);
        boolean hasWeb = sm3MDNew.core.dataQuery.hasWebsite(ids);
        boolean hasFace = sm3MDNew.core.dataQuery.hasFacebook(ids);
        // A contact row needs text in at least one of email, website or social, and at least one
        // of those features enabled; the QR and save-contact shortcuts are added on both paths.
        if((items[15].trim().length() >0 || items[16].trim().length() >0 || items[17].trim().length()>0)
                && (hasMail || hasWeb || hasFace)){

            line = inflateItemView();

            fillContactRows(count,line,items);

            count++;

            rowViews.add(line);

            if(items[17].trim().length() > 0 && hasFace) addShortcut(R.id.id_DIR_detailFacebook,getResources().getString(R.string.mdLblFacebookIcon));
            addShortcut(R.id.id_DIR_detailQR,getResources().getString(R.string.mdLblQRIcon));

            addShortcut(R.id.id_DIR_detailSaveContact,getResources().getString(R.string.mdLblSaveContactIcon));


            if(items[16].trim().length() >0 && hasWeb) addShortcut(R.id.id_DIR_detailWebsite,getResources().getString(R.string.mdLblWebsiteIcon));
            if(items[15].trim().length() >0 && hasMail) addShortcut(R.id.id_DIR_detailEmail,getResources().getString(R.string.mdLblEmailIcon));
        }else{
            addShortcut(R.id.id_DIR_detailQR,getResources().getString(R.string.mdLblQRIcon));
            addShortcut(R.id.id_DIR_detailSaveContact,getResources().getString(R.string.mdLblSaveContactIcon));
        }

        // Share and SMS shortcuts always appear; the favourite shortcut is left out for cover
        // items and for app cover detail.
        addShortcut(R.id.id_DIR_detailShare,getResources().getString(R.string.mdLblShareIcon));
        addShortcut(R.id.id_DIR_detailSMSShare,getResources().getString(R.string.mdLblSMSIcon));
        if(! isCoverItem && ! isAppCover) addShortcut(R.id.id_DIR_detailFavourite,getResources().getString(R.string.mdLblFavouriteIcon));

        //Description
        if(mainDetails == null || !sm3MDNew.core.dataQuery.hasDescription(ids)) return;

        // The description comes from the business row, so it needs mainDetails even when a branch
        // is shown. langIndex 1 reads column 27 first and any other index reads column 26 first;
        // each falls back to the other column when blank.
        String desc = (langIndex == 1)?mainDetails[27].trim():mainDetails[26].trim();
        if(desc.length() < 1){
            desc = (langIndex == 1)?mainDetails[26].trim():mainDetails[27].trim();
        }

        if(desc.length() < 1) return;

        line = inflateItemView();
        fillDescription(count, line, desc);
        rowViews.add(line);

    }

    /**
     * Every row starts from the same item layout, and each fill method then shows either its main
     * section or its raw section.
     */
    private View inflateItemView(){
        View itemView = requireActivity().getLayoutInflater().inflate(R.layout.business_detail_item,null,false);

        ((TextView)itemView.findViewById(R.id.BusinessDetailItemLblName)).setTypeface(typeface);
        ((TextView)itemView.findViewById(R.id.BusinessDetailItemLblAddress)).setTypeface(typeface);
        ((TextView)itemView.findViewById(R.id.BusinessDetailItemLblLocation)).setTypeface(typeface);
        ((LinearLayout)itemView.findViewById(R.id.BusinessDetailItemLlMain)).setPadding(0,padding, 0, 0);
        itemView.setPadding(0, 0, 0, padding);
        return itemView;
    }

    private void clearShortcuts(){
        shortcutIds.clear();
        shortcutLabels.clear();
    }

    private void addShortcut(int iconId,String text){
        shortcutIds.add(iconId);
        shortcutLabels.add(text);
    }

    /**
     * Picks the category value for the header. When entry 8 of the links array matches itemId, the
     * icon lookup is tried first, then the intent type, then the default. Example: an icon lookup
     * of 0 and a type of 0 both fall through to getDefaultValue(1,0).
     */
    private int resolveCategory(){

        if(intentInfo == null) return sm3MDNew.core.getDefaultValue(1,0);

        String parts[] = intentInfo.getLinks();

        int category=0;
        if(parts != null && parts[8].equals(""+itemId)){
            category = sm3MDNew.core.getIconResource(4, itemId);
            if(category == 0) category = intentInfo.getType();
            return (category == 0)?sm3MDNew.core.getDefaultValue(1,0):category;
        }

        category = intentInfo.getType();
        return (category == 0)?sm3MDNew.core.getDefaultValue(1,0):category;
    }

    /**
     * Runs on the background thread and fills mainDetails, details, ids, the names and the
     * coordinates, then the branch rows and the gallery data. With branches, the shown row is the
     * branch at selectedIndex and the parent is the business row; without them, one resolved row
     * serves as both. App cover detail uses the intent rows as they are instead of resolving them.
     */
    private void loadDetailData(){
        int rid = Integer.parseInt(codes[codes.length-1]);
        String item[], parent[];

        if(hasBranches){
            mainDetails = intentInfo.getEmails();

            if(! isAppCover) {
                altDetails = sm3MDNew.core.dataQuery.resolveItem(intentInfo.getAllItems()[0][selectedIndex], rid, false);
            }else{
                altDetails = intentInfo.getAllItems()[0][selectedIndex];
            }
            item = altDetails;
            parent = mainDetails;
            ids = sm3MDNew.core.dataQuery.getBranchIdsFor(Integer.parseInt(item[12]), rid);
        }else{
            if(! isAppCover){
                item = sm3MDNew.core.dataQuery.resolveDetail(intentInfo.getPhones(), rid, false,  langIndex);
            }else{
                item = intentInfo.getPhones();
            }
            mainDetails = item;
            ids = sm3MDNew.core.dataQuery.getIdsFor(Integer.parseInt(item[12]), rid);
            parent = null;
        }

        // matchKind is fixed at 1 when the flag is set; otherwise it is the item count for ids.
        matchKind = (sm3MDNew.flag)?1:sm3MDNew.core.dataQuery.countItems(ids);

        int isDiffArea = (langIndex == 1)?1:0;

        // When the flag is set, the address is formatted without ids.
        displayName = sm3MDNew.core.dataQuery.formatAddress(parent,item,(sm3MDNew.flag)?null:ids, isDiffArea);
        subtitleText = sm3MDNew.core.dataQuery.getDisplayName(parent,item,2,0);
        extraText = sm3MDNew.core.getFavouriteKey(parent,item);
        // With branches, the title uses the business row, so the header names the business rather
        // than the branch.
        titleText = sm3MDNew.core.dataQuery.formatAddress(null,(hasBranches?parent:item),(sm3MDNew.flag)?null:ids, isDiffArea);

        // The parent row is kept on this view as a tag, and the save-contact task reads it later
        // from another call.
        hzScrollHolder.setTag(R.id.id_AroundMe_onFavouriteClick,parent);
        details = item;

        latitude = (details[22] != null && details[22].trim().length() > 0)?Double.parseDouble(details[22]):0.0;
        longitude = (details[23] != null && details[23].trim().length() > 0)?Double.parseDouble(details[23]):0.0;
        // buildBranchItems reads details and mainDetails, so it must run after both are set.
        buildBranchItems();

        long time = System.currentTimeMillis();

        // Gallery data takes priority over thumbnails. When the branch has none and branches
        // exist, the business id is tried next, and both loaders share one timestamp.
        if(sm3MDNew.core.dataQuery.hasGallery(ids)){
            loadGallery(details[8],time);
            if(thumbnails == null && galleryItems == null){
                if(hasBranches){
                    loadGallery(""+itemId,time);
                }
            }
        }else if(sm3MDNew.core.dataQuery.hasThumbnails(ids)){
            loadThumbnailsFromMap(details[8],time);
            if(thumbnails == null){
                if(hasBranches){
                    loadThumbnailsFromMap(""+itemId, time);
                }
            }
        }
    }

    /**
     * Binds the header and the list once details and rows are ready, then sends the view event and
     * marks the ids as viewed in the view model.
     */
    private void bindDetails(){
        if(mainDetails != null){
            nameLabel.setText(TextFormatter.format(titleText));

            if(sm3MDNew.playDir){
                // With playDir set, the title also shows the business id and its formatted id
                // list.
                nameLabel.append('\n'+mainDetails[8]);

                int icon=Integer.parseInt(mainDetails[12]);
                String clist[] = codes;
                int codeList[] = sm3MDNew.core.dataQuery.getIdsFor(icon, Integer.parseInt(clist[clist.length-1]));

                nameLabel.append("\n" + formatIds(codeList));
            }

            String desc = (langIndex == 1)?mainDetails[25].trim():mainDetails[24].trim();
            if(desc.length() < 1){
                desc = (langIndex == 1)?mainDetails[24].trim():mainDetails[25].trim();
            }

            if(desc.length() > 0 && sm3MDNew.core.dataQuery.showsSubtitle(ids)) headerScrollText.setText(TextFormatter.format(desc));
            else headerScrollText.setVisibility(View.GONE);
        }

        int count = rowViews.size();
        rowContainer.removeAllViews();
        for(int i=0; i < count; i++) rowContainer.addView(rowViews.get(i));

        rowAdapter = new RowAdapter(null,1);
        // The header is removed and the adapter cleared before the header is added again, so
        // repeated binds never leave two headers; on older platforms ListView accepts
        // addHeaderView only before setAdapter.
        if(headerView != null) parallaxList.removeHeaderView(headerView);
        parallaxList.setAdapter(null);

        // The header's area id is 0 when parentId is blank or hasParentId rejects it.
        sm3MDNew.core.viewBuilder.bindBusinessDetailHeader(headerView,requireActivity(),resolveCategory(),(parentId == null || parentId.trim().length()<1)?0:(sm3MDNew.core.dataQuery.hasParentId(ids)?Integer.parseInt(parentId):0),thumbnails);

        if(headerView != null){
            parallaxList.addHeaderView(headerView);
            parallaxList.setParallaxView(headerView.findViewById(R.id.MDBusinessDetailHeaderLlParallaxMain));
        }

        parallaxList.setAdapter(rowAdapter);

        trackView();

        // The tutorial overlay becomes visible only now that the header holds its bound content.
        if(tutorialView != null) tutorialView.setVisibility( View.VISIBLE);



        if(hzScrollHolder != null){
            hzScrollHolder.removeAllViews();
            populateShortcuts();
        }

        if(galleryItems != null && thumbnailHolder != null){
            // Thumbnails are hidden when the device is offline and some listed gallery file is not
            // stored locally; the return also skips the analytics event below.
            if(! sm3MDNew.core.isNetworkAvailable(requireContext()) && !hasLocalFiles()){
                thumbnailHolder.setVisibility(View.GONE);
                return;
            }else{
                thumbnailHolder.setVisibility(View.VISIBLE);
                sm3MDNew.core.viewBuilder.populateImageList(requireActivity(), thumbnailHolder,(parentId == null || parentId.trim().length()<1)?0:Integer.parseInt(parentId), galleryItems, this);
            }
        }else{
            thumbnailHolder.setVisibility(View.GONE);
        }

        //log event on firebase
        String values[] = {mainDetails[8], hasBranches?altDetails[8]:mainDetails[8], codes[0], codes[8]};
        // Example: business id A, branch id B, codes[0] C and codes[8] D give the event value
        // A|B|C|D. Without branches, both of the first two fields are A.
        String evVal = values[0]+"|"+values[1]+"|"+values[2]+"|"+values[3];
        sm3MDNew.core.logEvent(analytics, 3,sm3MDNew.core.getAnalyticsKey(ids),evVal);

        // Each full bind records the ids in the activity-scoped view model.
        viewModel.markViewed(ids);
    }

    /**
     * Loads the thumbnail list for one id, first filtered by codes[8] and then without that
     * filter. galleryItems is cleared so that bindDetails shows no gallery.
     */
    private void loadThumbnailsFromMap(String coordId, long now){
        galleryItems = null;

        thumbnails = sm3MDNew.core.dataQuery.loadThumbnailList(coordId,codes[8],now);
        if(thumbnails == null) thumbnails = sm3MDNew.core.dataQuery.loadThumbnailList(coordId,null,now);
        // A view is recorded only when thumbnails were found and a network is available.
        if(thumbnails != null) if(sm3MDNew.core.isNetworkAvailable(requireContext())) sm3MDNew.core.recordViewed(Integer.parseInt(coordId));
    }

    /**
     * Loads gallery data for one id: index 0 holds the thumbnail list at [0][0], and index 1 holds
     * the gallery items. The query filtered by codes[8] is tried first, and an unfiltered query
     * fills whichever half the first result lacks.
     */
    private void loadGallery(String coordId, long now){
        //Check for this cat item
        String data[][][] = sm3MDNew.core.dataQuery.loadGalleryData(coordId,codes[8],now);

        if(data==null){
            String oldData[][][] = sm3MDNew.core.dataQuery.loadGalleryData(coordId,null,now);

            if(oldData == null){
                thumbnails = null;
                galleryItems = null;
            }else{
                thumbnails = (oldData[0] != null)?oldData[0][0]:null;
                galleryItems = oldData[1];
            }
        }else{
            if(data[0] == null || data[1] == null){
                String oldData[][][] = sm3MDNew.core.dataQuery.loadGalleryData(coordId,null,now);

                if(oldData == null){
                    thumbnails = data[0][0];
                    galleryItems = data[1];
                }else{
                    if(data[0] != null){
                        thumbnails = data[0][0];
                    }else{
                        thumbnails = (oldData[0] != null)?oldData[0][0]:null;
                    }

                    galleryItems = (data[1] != null)?data[1]:oldData[1];
                }
            }else{
                thumbnails = data[0][0];
                galleryItems = data[1];
            }
        }



        if(thumbnails != null || galleryItems != null) {
            if(sm3MDNew.core.isNetworkAvailable(requireContext())) sm3MDNew.core.recordViewed(Integer.parseInt(coordId));
        }
    }

    /**
     * Fills the first row with the branch name, shown only with branches, and the address from
     * column 13.
     */
    private void bindNameRow(int position,View v,String details[]){
        int lang = langIndex;

        (v.findViewById(R.id.BusinessDetailItemLlMain)).setVisibility(View.VISIBLE);
        (v.findViewById(R.id.BusinessDetailItemLlRaw)).setVisibility(View.GONE);
        (v.findViewById(R.id.BusinessDetailItemLblLocation)).setVisibility(View.GONE);
        TextView lblName  = (TextView)v.findViewById(R.id.BusinessDetailItemLblName);

        if(!hasBranches ){
            lblName.setVisibility(View.GONE);
        }else{
            String txt = details[8];

            StringBuffer buf = new StringBuffer();
            // When matchKind is 2, the full formatted address is shown over several lines. Other
            // values show the display name on a single line unless playDir adds extra lines.
            if(matchKind == 2){
                buf.append(sm3MDNew.core.dataQuery.formatAddress(null,details,ids,(lang==1)?1:0));
                if(sm3MDNew.playDir){
                    buf.append('\n'+txt);
                    buf.append('\n'+formatIds(ids));
                }
                lblName.setText(TextFormatter.format(buf.toString()));
                lblName.setSingleLine(false);
            }else{
                buf.append(sm3MDNew.core.dataQuery.getDisplayName(null,details,1,(lang==1)?1:0));

                if(sm3MDNew.playDir){
                    buf.append('\n'+txt);
                    buf.append('\n'+formatIds(ids));
                    lblName.setSingleLine(false);
                }else{
                    lblName.setSingleLine(true);
                }
                lblName.setText(TextFormatter.format(buf.toString()));
            }
        }


        TextView lblAddress  = (TextView)v.findViewById(R.id.BusinessDetailItemLblAddress);
        String address = details[13];
        if(address == null || address.trim().length() < 1){
            lblAddress.setVisibility(View.GONE);
        }
        else{
            lblAddress.setVisibility(View.VISIBLE);
            lblAddress.setText(TextFormatter.format(address));
            lblAddress.setPadding(padding,0,padding,padding);
        }
    }

    /**
     * Fills the raw section with one line per email address and website, then one line per social
     * page.
     */
    private void fillContactRows(int position,View v,String items[]){
        (v.findViewById(R.id.BusinessDetailItemLlMain)).setVisibility(View.GONE);
        LinearLayout raw = (LinearLayout)v.findViewById(R.id.BusinessDetailItemLlRaw);
        raw.removeAllViews();
        raw.setOrientation(LinearLayout.VERTICAL);
        raw.setVisibility(View.VISIBLE);
        String arrs[][] = splitContacts(items[15], items[16], items[17]);
        int len = arrs.length;
        String lblEmailIcon = getResources().getString(R.string.mdLblEmailIcon);
        String lblWebIcon = getResources().getString(R.string.mdLblWebsiteIcon);
        String lblics[] = {lblEmailIcon,lblWebIcon};

        // Example: splitContacts always returns three sets, so len is 3 and this loop covers
        // indexes 0 and 1 with the email and website icons; index 2 goes to addFacebookRows.
        for(int i=0,size = len - 1; i < size; i++){
            int max = (arrs[i] != null)?arrs[i].length:0;
            for(int j=0; j < max; j++){
                raw.addView(createLabelRow(lblics[i],arrs[i][j],R.style.MyTextStyleBlack,false));
            }
        }

        len--;//the last set holds the facebook pages
        addFacebookRows(raw,arrs[len]);
    }

    /**
     * Each page name gets the configured web prefix and is shown as a tappable link.
     */
    private void addFacebookRows(LinearLayout raw,String faces[]){
        if(faces == null) return;
        int max = faces.length;
        String lbl = getResources().getString(R.string.mdLblFacebookIcon);
        String web_prefix = getResources().getString(R.string.facebookPrefix);

        for(int i=0; i < max; i++){
            raw.addView(createLabelRow(lbl, web_prefix + faces[i],R.style.MyTextStyleBlack,true));
        }
    }

    /**
     * Places an icon label and a text label side by side and stores the text as the tag. Social
     * links open through openWebLink, and other text is linkified.
     */
    private View createLabelRow(String icon, String data, int syledResId, boolean isFacebook){
        boolean attachClick = (isFacebook)?true:false;

        LinearLayout ll = new LinearLayout(requireContext());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;

        TextView lbl = sm3MDNew.core.viewBuilder.createStyledTextView(requireContext(),icon,R.style.MyTextStyleBlackIcon);
        lbl.setPadding(padding,padding,0,padding);
        ll.addView(lbl,lp);


        lbl = sm3MDNew.core.viewBuilder.createStyledTextView(requireContext(),data,syledResId);
        lbl.setPadding(padding,padding,padding,padding);
        lbl.setTag(data);

        if(attachClick){
            //put the text as a web link
            lbl.setText(sm3MDNew.core.colorizeText(data,0,data.length(),getResources().getColor(R.color.TextLinkColor)));
            lbl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = (String)view.getTag();
                    openWebLink(url);
                }
            });
        }else{

            sm3MDNew.core.linkify(lbl,3,getResources().getColor(R.color.TextLinkColor));
        }
        ll.addView(lbl,lp);

        return ll;
    }

    /**
     * Splits each text on the configured delimiter into its own set and drops blank pieces. A set
     * with no pieces stays null in the result, so callers must allow null entries. Example: text
     * with an empty piece between two delimiters yields only the two non-empty pieces.
     */
    private String[][] splitContacts(String mailTex, String siteTex, String faceTex){
        Vector<String> sets[] = new Vector[]{new Vector<String>(),new Vector<String>(),new Vector<String>()};
        int len;
        String delim = getResources().getString(R.string.md_EmailWebsite_deli);
        // StringSplitter turns the delimiter into a pattern for split, and the limit of -1 keeps
        // trailing empty pieces, which the loop then skips.
        String texes[]  = (mailTex !=null && mailTex.trim().length() > 0)?mailTex.split(new StringSplitter(delim).pattern(), -1):null;
        len = (texes != null)?texes.length:0;
        for(int i = 0; i < len; i++){
            if(texes[i] == null || texes[i].trim().length() < 1) continue;
            sets[0].add(texes[i]);
        }

        texes  = (siteTex !=null && siteTex.trim().length() > 0)?siteTex.split(new StringSplitter(delim).pattern(), -1):null;
        len = (texes != null)?texes.length:0;
        for(int i = 0; i < len; i++){
            if(texes[i] == null || texes[i].trim().length() < 1) continue;
            sets[1].add(texes[i]);
        }

        texes  = (faceTex !=null && faceTex.trim().length() > 0)?faceTex.split(new StringSplitter(delim).pattern(), -1):null;
        len = (texes != null)?texes.length:0;
        for(int i = 0; i < len; i++){
            if(texes[i] == null || texes[i].trim().length() < 1) continue;
            sets[2].add(texes[i]);
        }

        String object[][] = new String[3][];
        int count = sets[0].size();

        if(count>0) sets[0].copyInto(object[0] = new String[count]);
        count = sets[1].size();
        if(count>0) sets[1].copyInto(object[1] = new String[count]);
        count = sets[2].size();
        if(count>0) sets[2].copyInto(object[2] = new String[count]);
        return object;
    }

    /**
     * The chooser dialogs use this to show one labelled row per item, each with the optional
     * prefix.
     */
    private void fillListRows(View v,String parts[],String icon,String pre,boolean isFacebook){
        (v.findViewById(R.id.BusinessDetailItemLlMain)).setVisibility(View.GONE);
        LinearLayout raw = (LinearLayout)v.findViewById(R.id.BusinessDetailItemLlRaw);
        raw.removeAllViews();
        raw.setOrientation(LinearLayout.VERTICAL);
        raw.setVisibility(View.VISIBLE);

        for(String item: parts){
            raw.addView(createLabelRow(icon,((pre!=null)?pre:"")+item,R.style.MyTextStyleBlack,isFacebook));
        }
    }

    /**
     * Opens the map screen, passing the info object, the flag, the centre coordinates and the area
     * id under the fixed extra keys.
     */
    private void showLocation(boolean arrItem,BusinessIntentExtraInfo iInfo,double cLat,double cLng, int areaId){
        Intent t = new Intent(requireContext(),ShowCustomItemLocation.class);

        t.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo),iInfo);
        t.putExtra(getResources().getString(R.string.IntentExtra_Arritem),arrItem);
        t.putExtra(getResources().getString(R.string.IntentExtra_CurrentLatitude),cLat);
        t.putExtra(getResources().getString(R.string.IntentExtra_CurrentLongitude),cLng);
        t.putExtra(getResources().getString(R.string.IntentExtra_ListItem),areaId);
        startActivity(t);
    }

    /**
     * Lays phone entries out two per row in the raw section, each as a tappable box that calls the
     * number. Example with three entries: boxes 0 and 1 fill the first row, and box 2 plus an
     * empty filler label fill the second; only boxes 0 and 1 get a bottom margin. With a single
     * entry, its row gets the box and the filler, and the loop stops.
     */
    private void fillBranchList(int position,View v,String items,boolean isHeader){
        (v.findViewById(R.id.BusinessDetailItemLlMain)).setVisibility(View.GONE);

        ViewGroup row = null;
        TextView lblName;
        String parts[] = sm3MDNew.core.split(items, sm3MDNew.core.dataQuery.getDelimiter());
        int count = (parts != null)?parts.length:0;

        LinearLayout raw =  (LinearLayout)v.findViewById(R.id.BusinessDetailItemLlRaw);
        raw.setBackgroundColor(getResources().getColor(R.color.TransparentColor));
        raw.removeAllViews();
        raw.setOrientation(LinearLayout.VERTICAL);
        raw.setVisibility(View.VISIBLE);

        row = sm3MDNew.core.viewBuilder.createEmptyRow(requireContext());

        LinearLayout.LayoutParams row1Params;
        String phoneData[];
        int screenDims[] = sm3MDNew.core.getContactIconSize();
        int textSize = (isHeader)?18:19;
        int leftPadding = (int) getResources().getDimension(R.dimen.Padding2);

        int startPadding = (int) ((isHeader)?getResources().getDimension(R.dimen.Padding2):padding);

        String title="";
        for(int i=0; i <count; i++){
            phoneData=sm3MDNew.core.dataQuery.parsePhone(parts[i]);

            ViewGroup subRow = sm3MDNew.core.viewBuilder.createEmptyRow(requireContext());
            row1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            row1Params.gravity = Gravity.CENTER_VERTICAL;

            // A phoneData[1] value above 1 selects an icon image for the phone type; otherwise the
            // text in phoneData[0] is drawn as an icon-style label.
            if(Integer.parseInt(phoneData[1]) > 1){
                View ico = sm3MDNew.core.viewBuilder.createSizedImage(requireContext(),sm3MDNew.core.getIconResource(0, Integer.parseInt(phoneData[1])), screenDims, LinearLayout.class.getName());
                ico.setPadding(startPadding, 0, 0, 0);
                subRow.addView(ico);
            }else{
                lblName = sm3MDNew.core.viewBuilder.createStyledTextView(requireContext(),"",R.style.MyTextStyleRedNormal);
                lblName.setText(sm3MDNew.core.formatIconText(phoneData[0], 0, 1,1.8f));
                lblName.setPadding(startPadding, 0, 0, 0);
                subRow.addView(lblName, row1Params);
            }

            title = sm3MDNew.core.formatPhone(phoneData[2], true);

            lblName = sm3MDNew.core.viewBuilder.createStyledTextView(requireContext(),title,R.style.MyTextStyleBlack);
            lblName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            lblName.setSingleLine(true);
            lblName.setPadding(leftPadding,padding, 0, padding);
            subRow.addView(lblName,row1Params);
            subRow.setTag(phoneData);
            subRow.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_light);
            subRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String entry[] = (String[])view.getTag();

                    callPhone(entry);
                }
            });

            LinearLayout.LayoutParams otherParams = new LinearLayout.LayoutParams(0, (int) getResources().getDimension(R.dimen.DIR_DetailPhHeight), 1);
            // Even indexes are the left boxes, so they carry the gap to their right neighbour; the
            // header variant uses half that gap.
            if(i%2 == 0) otherParams.rightMargin = (isHeader)?padding/2:padding;

            // Only the last row has no bottom margin: that means the last two boxes for an even
            // count and the last box for an odd count.
            if(count % 2 == 0){
                if(i < count - 2) otherParams.bottomMargin = padding;
            }else{
                if(i < count - 1) otherParams.bottomMargin = padding;
            }

            row.addView(subRow,otherParams);

            if(count % 2 != 0 && i >= count - 1){
                TextView lbl = sm3MDNew.core.viewBuilder.createStyledTextView(requireContext(),"", R.style.MyTextStyle);
                lbl.setPadding(padding,padding,padding,padding);
                row.addView(lbl, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            }

            if(count < 2){
                raw.addView(row);
                break;
            }else{
                // Odd indexes close a row, which is added and replaced by a fresh one, and the
                // final even index adds its own half-filled row. Example with four entries: rows
                // are added at indexes 1 and 3.
                if(i > 0){
                    if(i % 2 > 0){
                        raw.addView(row);
                        row = sm3MDNew.core.viewBuilder.createEmptyRow(requireContext());
                    }else if(i == count - 1) raw.addView(row);
                }
            }
        }
    }

    /**
     * Example: a formatted list of 12 and 40 becomes "[12, 40]" through Arrays.toString and then
     * "12, 40" once both brackets are stripped.
     */
    private String formatIds(int items[]){
        String txt,list[] = sm3MDNew.core.dataQuery.formatIdList(items);

        if(list == null) return "";

        txt = Arrays.toString(list);
        txt=txt.replaceAll("\\[", "");
        txt=txt.replaceAll("\\]", "");

        return txt;
    }

    /**
     * Each hours entry becomes a two-column row with weights 1 and 2, so the second column takes
     * two thirds of the width. The footer row holds the 24-hour label and the notes.
     */
    private void fillHoursRows(View v,String opinfo[][],String footer){

        (v.findViewById(R.id.BusinessDetailItemLlMain)).setVisibility(View.GONE);
        LinearLayout raw = (LinearLayout)v.findViewById(R.id.BusinessDetailItemLlRaw);
        raw.removeAllViews();
        raw.setOrientation(LinearLayout.VERTICAL);
        raw.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams lp1,lp2;
        lp1 = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);
        lp2 = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,2);

        if(opinfo!=null){
            for(String part[]: opinfo){
                if(part == null) continue;
                ViewGroup row = sm3MDNew.core.viewBuilder.createEmptyRow(requireContext());

                TextView lbl = sm3MDNew.core.viewBuilder.createStyledTextView(requireContext(),part[0],R.style.MyTextStyleBlack);
                lbl.setPadding(padding,padding,padding,padding);
                row.addView(lbl, lp1);

                lbl = sm3MDNew.core.viewBuilder.createStyledTextView(requireContext(),part[1],R.style.MyTextStyleBlack);
                lbl.setPadding(padding,padding,padding,padding);
                row.addView(lbl, lp2);
                raw.addView(row);
            }
        }
        if(footer != null && footer.trim().length() > 0){
            ViewGroup row = sm3MDNew.core.viewBuilder.createEmptyRow(requireContext());

            TextView lbl = sm3MDNew.core.viewBuilder.createStyledTextView(requireContext(),footer,R.style.MyTextStyleBlack);
            lbl.setPadding(padding,padding,padding,padding);
            row.addView(lbl);

            raw.addView(row);
        }
    }

    /**
     * The description reuses the main section's name label, with multi-line text and one dip of
     * extra line spacing.
     */
    private void fillDescription(int position,View v,String desc){
        (v.findViewById(R.id.BusinessDetailItemLlMain)).setVisibility(View.VISIBLE);
        (v.findViewById(R.id.BusinessDetailItemLlRaw)).setVisibility(View.GONE);
        TextView lblDesc  = (TextView)v.findViewById(R.id.BusinessDetailItemLblName);
        lblDesc.setText(TextFormatter.format(desc));
        lblDesc.setSingleLine(false);
        float value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        lblDesc.setLineSpacing(value, 1);

        (v.findViewById(R.id.BusinessDetailItemLblAddress)).setVisibility(View.GONE);
        (v.findViewById(R.id.BusinessDetailItemLblLocation)).setVisibility(View.GONE);
    }

    /**
     * A lighter form of bindDetails used for branch changes: the rows and shortcuts are replaced
     * while the header keeps its binding.
     */
    private void showContent(){
        int count = rowViews.size();
        rowContainer.removeAllViews();
        for(int i=0; i < count; i++){
            rowContainer.addView(rowViews.get(i));
        }

        rowAdapter = new RowAdapter(null,1);
        parallaxList.setAdapter(rowAdapter);

        if(hzScrollHolder != null){
            hzScrollHolder.removeAllViews();
            populateShortcuts();
        }

        trackView();
    }

    /**
     * Logs the view with the same argument list that saveFavourite uses. Header entries 8 and last
     * default to "0" when there are no headers, and cover items are not logged.
     */
    private void trackView(){

        if(isCoverItem) return;

        String values[] = intentInfo.getHeaders();
        sm3MDNew.core.logEvent(requireContext(), details[8],details[12], subtitleText, codes[8], codes[codes.length-1],hasBranches,((values != null)?values[8]:"0"),((values != null)?values[values.length-1]:"0"),""+matchKind,extraText);
    }

    /**
     * Draws one circular button per shortcut into the header strip and, when the tutorial exists,
     * a matching copy into shortcutRow inside the overlay. Nothing is drawn when either list is
     * empty.
     */
    private void populateShortcuts(){
        if(shortcutIds == null || shortcutIds.size() < 1 || shortcutLabels == null || shortcutLabels.size() < 1) return;

        View tmp;
        TextView lblHoizBtn;
        int iconSize =  ((int) getResources().getDimension(R.dimen.DIR_DetailShortcutIconSizePh));

        LinearLayout.LayoutParams lp;
        int padding = (int) getResources().getDimension(R.dimen.Padding10);

        // The strip is set to one icon size in height, so buttons of iconSize by iconSize fill it.
        hzScrollHolder.getLayoutParams().height = iconSize;

        shortcutRow.removeAllViews();
        shortcutRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, iconSize));
        int max = shortcutIds.size();
        for(int i=0; i < max; i++){
            lblHoizBtn = sm3MDNew.core.viewBuilder.createStyledTextView(requireContext(),shortcutLabels.get(i),R.style.MyTextStyleDIR_DetailShortcutPh);
            lblHoizBtn.setGravity(Gravity.CENTER);
            lblHoizBtn.setBackgroundResource(R.drawable.circle_md_light_yellow);
            lblHoizBtn.setId(shortcutIds.get(i));
            lblHoizBtn.setPadding(0,0,0,0);

            // The favourite button is highlighted when a saved favourite exists for this row and
            // codes[8]; for cover items it is always highlighted.
            if(shortcutIds.get(i) == R.id.id_DIR_detailFavourite){
                if(isCoverItem) lblHoizBtn.setTextColor(textColor);
                else{
                    if(sm3MDNew.core.dataQuery.findFavourite(details[8],codes[8]) != null) lblHoizBtn.setTextColor(textColor);
                    else lblHoizBtn.setTextColor(defaultColor);
                }
            }
            lblHoizBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onShortcutClick(view);
                }
            });
            lp = new LinearLayout.LayoutParams(iconSize, iconSize);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.leftMargin = padding;
            // Only the last button gets a right margin, so the strip ends with the same gap it
            // starts with.
            if(i == max - 1) lp.rightMargin = padding;
            hzScrollHolder.addView(lblHoizBtn, lp);



            //copy of the shortcut buttons for the tutorial layer
            if(tutorialView != null){
                tmp = sm3MDNew.core.viewBuilder.createStyledTextView(requireContext(),shortcutLabels.get(i),R.style.MyTextStyleDIR_DetailShortcutPh);
                ((TextView)tmp).setGravity(Gravity.CENTER);
                ((TextView)tmp).setBackgroundResource(R.drawable.circle_md_light_yellow);
                tmp.setPadding(0, 0, 0, 0);

                if(shortcutIds.get(i) == R.id.id_DIR_detailFavourite){
                    if(isCoverItem) ((TextView)tmp).setTextColor(textColor);
                    else{
                        if(sm3MDNew.core.dataQuery.findFavourite(details[8],codes[8]) != null) ((TextView)tmp).setTextColor(textColor);
                        else ((TextView)tmp).setTextColor(defaultColor);
                    }
                }
                shortcutRow.addView(tmp,lp);
            }
        }


        if(tutorialView != null){
            shortcutScroll.removeAllViews();
            shortcutScroll.addView(shortcutRow);
        }
    }

    /**
     * The tapped entry is stored first because the permission callback reads phoneNumbers after
     * the asynchronous request returns. Runtime permissions are checked only from API 23, where
     * they exist.
     */
    private void callPhone(String entry[]){
        //save out the entry
        phoneNumbers = entry;

        //-check for permission  and call permission callback
        int versionCode = Build.VERSION.SDK_INT;
        if(versionCode >= 23){
            if(requireActivity().checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE},callPhoneRequest);
            }else{
                sm3MDNew.core.viewBuilder.showDirectCallDialog(requireContext(),displayName, phoneNumbers, langIndex,analytics, sm3MDNew.core.getAnalyticsKey(ids), codes, sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE));
            }
        }
        else{
            sm3MDNew.core.viewBuilder.showDirectCallDialog(requireContext(),displayName, phoneNumbers, langIndex,analytics, sm3MDNew.core.getAnalyticsKey(ids), codes, sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE));
        }
    }

    /**
     * Returns without action when the activity is finishing or no dialog is showing, so it can run
     * after each task and in onDestroy.
     */
    private void hideLoading(){
        if(requireActivity().isFinishing()) return;
        if(progressDialog == null || !progressDialog.isShowing()) return;
        progressDialog.dismiss();
    }

    /**
     * The first call creates the dialog with the wait label for the current language; later calls
     * show the same dialog again.
     */
    private void showLoading(){
        if(progressDialog == null){
            Context context = requireContext();
            String muse[] = getResources().getStringArray(R.array.PleaseWaitLabels);
            progressDialog = sm3MDNew.core.viewBuilder.createWaitDialog(context, muse[langIndex]);
        }else{
            progressDialog.show();
        }
    }

    /**
     * Uses the app's direct link when the app package is installed and the web prefix otherwise;
     * object is the page name.
     */
    private Intent facebookIntent(String object) {
        String url;

        if(sm3MDNew.core.isAppInstalled(getResources().getString(R.string.facebookPkgName))){
            url = getResources().getString(R.string.facebookAppDirectLink)+ object;
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

        url = getResources().getString(R.string.facebookPrefix)+ object;
        return  new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Saves the favourite with the same fields that trackView logs, then shows a success or
     * failure toast in the current language.
     */
    private void saveFavourite(){
        String[] values = intentInfo.getHeaders();
        boolean success = sm3MDNew.core.saveFavourite(requireContext(), details[8],details[12], subtitleText, codes[8], codes[codes.length - 1], hasBranches,((values != null)?values[8]:"0"),((values != null)?values[values.length-1]:"0"),""+matchKind,extraText);
        String str;

        if(success){
            str = getResources().getStringArray(R.array.insert_favourite_success_text)[langIndex];
            sm3MDNew.core.viewBuilder.showToast(requireContext(), str, Toast.LENGTH_SHORT, false, R.drawable.transparent_rounded_rectangle_option_dialog, null, -1);
        }else{
            str = getResources().getStringArray(R.array.insert_favourite_fail_text)[langIndex];
            sm3MDNew.core.viewBuilder.showToast(requireContext(), str, Toast.LENGTH_SHORT, false, R.drawable.transparent_rounded_rectangle_option_dialog, null, -1);
        }
    }

    /**
     * Builds share text from the name, the address, the three link fields and the phone pieces,
     * and hands it to the SMS sender; nothing happens when canCall returns false.
     */
    private void sendSms(){
        if(! favouriteHelper.canCall()) return;

        String docs[] = details;
        String address = docs[13];
        String items[] = docs[14].split(new StringSplitter(sm3MDNew.core.dataQuery.getDelimiter()).pattern(), -1);

        sm3MDNew.core.sendSms(requireContext(), sm3MDNew.core.buildShareText(displayName, address, docs[15], docs[16], docs[17], items), true, null);
    }

    private void shareVcf(){

        // The vCard is written to one fixed path at the root of external storage, so each share
        // overwrites it, and the file is then attached to the shared text.
        File photo = new File(Environment.getExternalStorageDirectory().toString()+vcfFileName);

        String docs[] = details;
        String address = docs[13];
        String items[] = docs[14].split(new StringSplitter(sm3MDNew.core.dataQuery.getDelimiter()).pattern(), -1);

        sm3MDNew.core.writeVCard(displayName,address,docs[15],docs[16],docs[17],items,photo);
        sm3MDNew.core.shareContent(requireContext(), displayName, sm3MDNew.core.buildShareText(displayName,address,docs[15],docs[16],docs[17],items), new String[]{photo.getPath()});
    }

    /**
     * A single address opens the configured mail app package directly, with a toast when no app
     * handles the intent. Several addresses are listed in a dialog whose rows are linkified.
     */
    private void sendEmail(){

        String texes[]  = details[15].split(new StringSplitter(getResources().getString(R.string.md_EmailWebsite_deli)).pattern(), -1);

        if(texes == null) return;

        Intent mail;

        if(texes.length < 2){
            //start mail app directly
            mail = new Intent(Intent.ACTION_SEND);
            mail.setType("message/rfc822");
            mail.putExtra(Intent.EXTRA_EMAIL, texes);
            mail.setPackage(getResources().getString(R.string.GmailAppPackageName));

            //test for existence of gmail app
            if(sm3MDNew.core.canHandle(mail)) startActivity(mail);
            else{
                sm3MDNew.core.viewBuilder.showToast(requireContext(), getResources().getString(R.string.NoGmailAppText),
                        Toast.LENGTH_SHORT, false,-1,null, -1);
            }
        }else{
            //start dialog showing them
            Dialog dial = new ProgressDialog(requireContext(),R.style.CustomDialogTheme);
            // The dialog is shown first; its window is then widened and its content replaced with
            // an item view that is filled afterwards.
            dial.show();

            //set the content and style the window
            dial.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            View v = inflateItemView();

            v.setPadding(0,0,0,0);
            dial.setContentView(v);
            dial.setCancelable(true);
            dial.setCanceledOnTouchOutside(true);
            fillListRows(v, texes, getResources().getString(R.string.mdLblEmailIcon), null, false);
        }
    }

    /**
     * Lists every phone entry in a dialog through the header variant of fillBranchList, which uses
     * smaller text and half gaps; the view is filled after the dialog is shown.
     */
    private void showPhoneChooser(){

        View v = inflateItemView();
        v.setPadding(0,0,0,0);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(),R.style.CustomDialogTheme);
        builder.setView(v);
        builder.setCancelable(true);
        builder.create().show();

        fillBranchList(1, v, details[14], true);

        LinearLayout raw = (LinearLayout)v.findViewById(R.id.BusinessDetailItemLlRaw);
        raw.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark);
        raw.setPadding(padding/2,padding,padding/2, padding);
    }

    /**
     * A single link opens directly: social links go through openWebLink, and other links get the
     * prefix unless they already start with http. Several links open a chooser dialog instead, and
     * the single link is lower-cased before use.
     */
    private void openLink(String text, String icon, String pre, boolean isFacebook){

        String texes[]  = text.split(new StringSplitter(getResources().getString(R.string.md_EmailWebsite_deli)).pattern(), -1);

        if(texes == null) return;

        Intent web;

        if(texes.length < 2){
            //open the single link directly
            texes[0] = texes[0].toLowerCase();
            if(isFacebook) openWebLink(texes[0]);
            else{
                web = new Intent(Intent.ACTION_VIEW, Uri.parse((texes[0].startsWith("http"))?texes[0]:((pre==null?"":pre)+texes[0])));
                startActivity(web);
            }
        }else{
            //start dialog showing them
            Dialog dial = new ProgressDialog(requireContext(),R.style.CustomDialogTheme);
            dial.show();

            //set the content and style the window
            dial.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            View v = inflateItemView();
            v.setPadding(0,0,0,0);

            dial.setContentView(v);
            dial.setCancelable(true);
            dial.setCanceledOnTouchOutside(true);

            fillListRows(v,texes,icon,pre,isFacebook);
        }
    }

    /**
     * Example: a link ending in /pages/name passes name to facebookIntent. A link with no slash,
     * or with only a leading slash, is passed whole.
     */
    private void openWebLink(String ff){

        //open the last path part in the facebook app or on the web
        int pos = ff.lastIndexOf("/");
        String path = (pos >0)?ff.substring(pos+1):ff;
        Intent t = facebookIntent(path);

        if(sm3MDNew.core.canHandle(t)) {
            startActivity(t);
        }
        else{
            Toast.makeText(requireContext(), getResources().getString(R.string.appNotInstalledText),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false when any gallery entry maps to a local path whose file is missing. Entries
     * without a path are ignored, so an empty list gives true.
     */
    private boolean hasLocalFiles(){
        String path = sm3MDNew.core.store.getStorageRoot();
        boolean isFound = true;
        int size = galleryItems.length;

        for(int i=0; i < size; i++){
            String  item = sm3MDNew.core.toLocalPath(galleryItems[i][2], path);

            if(item == null || item.trim().length() < 1) continue;

            File f = new File(item);

            if(f.exists()) continue;

            isFound = false;
        }

        return isFound;
    }

    /**
     * Handles taps on gallery thumbnails from populateImageList, where the tag holds the position.
     * Each gallery item is sent as its own extra under the prefix plus its index, and the count is
     * stored so the receiving screen can read them back.
     */
    @Override
    public void onClick(View v){

        int vId = v.getId();
        Intent t;

        if(vId == R.id.CustomImageView){
            int position = (Integer)v.getTag();
            t = new Intent(requireContext(), BIPBusinessDetail.class);
            t.putExtra(getResources().getString(R.string.intentExtraSelectedPosition), position);

            int size = galleryItems.length;
            String prefix = getResources().getString(R.string.intentExtraItemPrefix);

            //pass size of the array then insert all the items
            t.putExtra(getResources().getString(R.string.intentExtraItemCount), size);

            for(int i=0; i < size; i++){
                t.putExtra(prefix+i,galleryItems[i]);
            }

            requireActivity().startActivity(t);
        }
    }

    /**
     * Dispatches shortcut buttons by the ids they were given in addShortcut.
     */
    private void onShortcutClick(View v){
        //switch on the shortcut id now

        switch(v.getId()){
            case R.id.id_DIR_detailShare://share icon

                shareVcf();
                break;
            case R.id.id_DIR_detailCall://call icon
                // More than one phone piece opens the chooser, and a single piece is parsed and
                // called at once.
                String items[] = details[14].split(new StringSplitter(sm3MDNew.core.dataQuery.getDelimiter()).pattern(), -1);

                if(items == null) return;

                if(items.length > 1){
                    showPhoneChooser();
                }else{
                    callPhone(sm3MDNew.core.dataQuery.parsePhone(items[0]));
                }
                break;
            case R.id.id_DIR_detailLocation://basic location
                //show the marker on the map with the raw data details for this branch
                int topScreenId = (parentId == null || parentId.trim().length() < 1)?0:Integer.parseInt(parentId);

                // The map receives a clone that carries only this row, in the same six-column form
                // that buildBranchItems produces.
                BusinessIntentExtraInfo infoCopy=null;
                try{
                    infoCopy = intentInfo.clone();
                }catch(CloneNotSupportedException e){
                    e.printStackTrace();
                }

                boolean isDiffArea = (langIndex == 1)?true:false;
                // With branches, the name is built from the business row and the branch row
                // together.
                String name = (hasBranches)?sm3MDNew.core.dataQuery.getDisplayName(mainDetails,details,1,(isDiffArea)?1:0):sm3MDNew.core.dataQuery.getDisplayName(null,details,1,(isDiffArea)?1:0);


                String dataBundle[] = {  details[8],name,details[13],details[14],details[22],details[23]};
                infoCopy.setAllItems(new String[][][]{  {dataBundle}});
                showLocation(true,infoCopy, latitude, longitude, topScreenId);
                break;
            case R.id.id_DIR_detailBranches://show the others in a dialog
                showShareDialog();
                break;
            case R.id.id_DIR_detailGroupLocation://all location
                showLoading();
                new DetailLoadTask().execute(taskButtonPressGroupLocation);
                break;
            case R.id.id_DIR_detailSaveContact:

                // Without the contacts permission, the request is sent and the save continues in
                // onRequestPermissionsResult.
                if(Build.VERSION.SDK_INT>=23 && requireActivity().checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS},writeContactsRequest);
                    return;
                }

                showLoading();
                new DetailLoadTask().execute(taskIconPressSaveContact);
                break;
            case R.id.id_DIR_detailQR://share qr code

                showLoading();
                new DetailLoadTask().execute(taskIconPressSaveQr);
                break;
            case R.id.id_DIR_detailWebsite://start the URL app
                openLink(details[16],getResources().getString(R.string.mdLblWebsiteIcon),"http://",false);
                break;
            case R.id.id_DIR_detailEmail:
                sendEmail();
                break;
            case R.id.id_DIR_detailFavourite:
                // The tapped button takes the highlight colour as soon as saveFavourite returns.
                saveFavourite();
                ((TextView)v).setTextColor(textColor);//set to color highlight
                break;
            case R.id.id_DIR_detailFacebook:
                openLink(details[17],getResources().getString(R.string.mdLblFacebookIcon),getResources().getString(R.string.facebookPrefix),true);
                break;
            case R.id.id_DIR_detailSMSShare:
                sendSms();
                break;
        }
    }

    /**
     * The dialog's logo uses the same parent id rule as the header, and shareList is kept for
     * showShareDialog.
     */
    private void createShareDialog(){

        shareDialog = sm3MDNew.core.viewBuilder.createShareDialogWithLogo(requireContext(), (parentId == null || parentId.trim().length() < 1)?0:(sm3MDNew.core.dataQuery.hasParentId(ids)?Integer.parseInt(parentId):0));
        shareList = shareDialog.findViewById(R.id.ShareDialogLstV);
    }

    /**
     * Serves two lists. In mode 1 it returns the whole rowContainer as the parallax list's single
     * item, and in mode 2 it lists the branch rows for the share dialog.
     */
    private class RowAdapter extends BaseAdapter{

        private String rows[][];
        private int mode = 1;//=1 for the detail rows, =2 for the branch list

        public RowAdapter(String rows[][], int mode){
            this.rows = rows;
            this.mode = mode;
        }

        @Override
        public int getCount(){
            // Mode 1 always reports one item and ignores rows, which is null in that mode.
            if(mode == 1) return 1;

            return (rows != null)?rows.length:0;
        }

        @Override
        public Object getItem(int p){

            return null;
        }

        @Override
        public long getItemId(int p){

            return 0;
        }

        /**
         * Recycled views keep their style and receive only new text, a new tag and a new listener.
         */
        private View getRowView(int position,View v, ViewGroup p){
            if(v == null){
                v =  getLayoutInflater().inflate(R.layout.row1, p, false);
                TextView r1Label  = (TextView)v.findViewById(R.id.r1_Lbl);
                r1Label.setTextAppearance(requireContext(),R.style.MyTextStyleBlack);
                r1Label.setTypeface(typeface);
                RelativeLayout tex = (RelativeLayout)v.findViewById(R.id.r1RlTextViewHolder);
                tex.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark);
                ((LinearLayout.LayoutParams)tex.getLayoutParams()).bottomMargin = padding;
            }

            TextView lbl  = (TextView)v.findViewById(R.id.r1_Lbl);
            lbl.setText(TextFormatter.format(sm3MDNew.core.dataQuery.getDisplayName(null,rows[position],1,(langIndex==1)?1:0)));
            lbl.setTag(position);
            lbl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (Integer)view.getTag();
                    // Tapping the branch already shown does nothing, and any other branch starts a
                    // reload.
                    if(position == selectedIndex) return;
                    selectedIndex = position;

                    showLoading();
                    new DetailLoadTask().execute(taskIconPressItemChange);
                }
            });

            return v;
        }

        @Override
        public View getView(int position,View v, ViewGroup parent){

            // Mode 1 returns the one shared container instead of inflating a view.
            if(mode == 1) return rowContainer;

            return getRowView(position,v,parent);
        }
    }
}
