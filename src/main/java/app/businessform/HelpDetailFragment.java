/*
 * Shows one of several help screens, chosen by the integer passed under the argument key
 * HelpDetailFragInfo: an about or version text, a contact card, a product list, a settings panel,
 * or a business submission form. onCreate reads that code and the language index, and onCreateView
 * builds the matching view. Every localized string is picked from a resource array by langIndex.
 * Slow work runs in the inner DataTask, which fills a Message on a background thread and applies
 * it on the UI thread, keyed by task code. The form keeps its chosen subcategories in two parallel
 * vectors, saves or clears a draft through the core whenever that list changes or the form is
 * sent, restores the draft when built, and posts after a confirmation dialog reports back through
 * onAction.
 */
package app.businessform;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.adapter.ChoiceSpinnerAdapter;
import app.adapter.StyledListAdapter;
import app.evsato.AppController;
import app.evsato.FeedUpdater;
import listener.ActionListener;
import phone.CallState;
import text.TextFormatter;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import java.util.Vector;

public class HelpDetailFragment extends Fragment implements AdapterView.OnItemClickListener, ActionListener
{	
	/**
	 * Section codes compared against fragmentType. sectionProductsAlt and sectionContactAlt are
	 * aliases for 2 and 3, so onCreateView sends codes 2, 3 and 6 to their own views and every
	 * other code to createAboutView.
	 */
	private final int sectionAbout = 0;
	private final int sectionVersion = 1;
	private final int sectionProducts = 2;
	private final int sectionContact = 3;
	private final int sectionProductsAlt = sectionProducts;
	private final int sectionContactAlt = sectionContact;
	/**
	 * Evaluates to 4. It is not final, so it cannot be a switch label and is compared with == in
	 * createAboutView.
	 */
	private int sectionAboutDetail = sectionContact + 1;
	private final int sectionBusinessForm = 6;
	/**
	 * Evaluates to 7, the settings code. Code 5 has no constant; it falls to the plain-text branch
	 * of createAboutView, where getAboutText gives it the terms text.
	 */
	private int sectionSettings = sectionBusinessForm + 1;
	
	/**
	 * Set from the arguments in onCreate. It stays 0, the about text, when no arguments were
	 * passed.
	 */
	private int fragmentType;
	
	/**
	 * Index into every per-language string array used here; it must be set before any view or
	 * string is built.
	 */
	private int langIndex;
	
	/**
	 * Identifier of the current draft, kept across sends so that a resend carries the same id.
	 * Empty means none exists yet, and buildBusinessDetails then makes one from the current time.
	 */
	private String submitId = "";
	/**
	 * City key and typed other-city text restored from the draft. selectSavedCity and the task 1
	 * handler use them to preselect the city and to reopen the typed-city row.
	 */
	private String savedCity = "";
	private String savedOtherCity = "";

	/**
	 * Subcategory list joined by buildBusinessDetails with the database delimiter;
	 * fillSubmitResult posts it as the second field.
	 */
	private String businessDetailsText;
	
	/**
	 * Code read from a string resource and stored in the third slot of every typed-in subcategory
	 * entry. buildBusinessDetails compares against it to tell typed entries from spinner picks.
	 */
	private String subcategoryFakeCode;
	/**
	 * Parallel to subcategoryEntries: index i of both refers to the same entry, which onAction
	 * relies on when it removes by index. Each entry is {slot 0, slot 1, key}, and this vector
	 * holds the key, which the spinner add button checks to skip duplicates.
	 */
	private Vector<String> subcategoryNames;
	private Vector<String[]> subcategoryEntries;
	
	/**
	 * Row tables from the data query, filled on the background thread by task 1, and by task 2 for
	 * subcategoryData. The code treats a spinner position equal to a table's length as the Other
	 * choice added by the adapter.
	 */
	private String[][] cityData;
	private String[][] mainCategoryData;
	private String[][] subcategoryData;

	/**
	 * Decrypted {name, phone, email} from loadSenderInfo, or null when nothing is stored. Null
	 * makes sendData validate the sender inputs and makes the form show the insert layout.
	 */
	private String[] senderInfo;
	
	private Typeface typeface;	
	
	/**
	 * Created on first use by showWaitDialog and reused for every task afterwards.
	 */
	private Dialog waitDialog;
	/**
	 * Confirmation dialog built by the core in sendData; onAction dismisses it when the dialog
	 * reports a button.
	 */
	private Dialog submitDialog;
	private View rootView;
	
	private ScrollView scrollView;
	private InputMethodManager inputMethodManager;
	private ImageView addSubcategoryButton;
	private EditText mainCategoryEdit,subcategoryEdit,cityEdit;
	private EditText businessNameEngEdit,businessNameMmEdit,businessNameCnEdit,addressEdit,phoneEdit,faxEdit,emailEdit,websiteEdit,remarkEdit;
	private EditText senderNameEdit,senderPhoneEdit,senderEmailEdit;
	private Spinner mainCategorySpinner,subcategorySpinner,citySpinner;
	
	private RelativeLayout senderInfoDisplayLayout,mainCategoryLayout ,subcategoryLayout, cityLayout ;
	private LinearLayout senderInfoInsertLayout,subcategoryListLayout;
	
	private ImageView senderNameWarn,senderPhoneWarn,senderEmailWarn,subcategoryWarn,cityWarn;
	private ImageView businessNameEngWarn,businessNameMmWarn,businessNameCnWarn;
	private ImageView addressWarn,phoneWarn;
	
	private TextView senderInfoDetailView;
	private Button senderEditButton;
	
	private Button sendButton;
	private Button deleteButton;
	/**
	 * Counts the selection callbacks on non-Other subcategory positions that are ignored before
	 * one may hide the typed-subcategory row. It is set to 0 when the form is built and to 1 after
	 * each subcategory reload.
	 */
	private int subcategorySpinnerInitCount;
	/**
	 * Current spinner positions, each of which may equal its table's length for Other.
	 * selectSavedCity also sets selectedCityIndex before the city adapter exists.
	 */
	private int selectedSubIndex;
	private int selectedCityIndex;
	private int selectedMainIndex;
	
	/**
	 * List positions below this run a version check for that row's product; positions from here on
	 * open their download link directly.
	 */
	private int productLinkCount = 4;
	private String[] downloadLinks;
	private String[] productCodes;
	private int clickedPosition;
	
	/**
    * Initilaise the Fragment
    */
	@Override
     public void onCreate(Bundle savedInstanceState) 
     {
           super.onCreate(savedInstanceState);
           
           // The core is a static shared object. When none exists yet it is built and initialised
           // here, since every later call in this class goes through it.
           if(sm3MDNew.core==null)
           {
        	   sm3MDNew.core=new AppController(requireContext());
        	   sm3MDNew.core.initialize();
           }
          
           // langIndex is read before any view is built, because every string lookup indexes
           // arrays with it.
           langIndex=sm3MDNew.core.getLanguageIndex(requireContext());
           
           Bundle bundle=getArguments();
           
           if(bundle!=null)
           {
        	   fragmentType = bundle.getInt("HelpDetailFragInfo");
           }
           
           typeface=sm3MDNew.core.typeface;
     }
	
	/**
	 * Picks the view by fragmentType: 6 gives the business form, 3 the contact card, 2 the product
	 * list, and any other code the about view, which branches again on the same code.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{	
		View view=null;
		
		switch (fragmentType)
		{
			case sectionBusinessForm:
			{
				view=createBusinessFormView(inflater);
				break;
			}
			
			case sectionContactAlt:
			{
				view=createContactView(inflater);
				break;
			}
			
			case sectionProductsAlt:
			{
				view=createProductListView();
				break;
			}
			
			default:
			{
				view=createAboutView(inflater,fragmentType);
			}
		}
		
		return view;
	}
	
	/**
	 * Inflates the about layout and shows one of its panels. Code 4 shows versions and data dates
	 * with an update button, 7 or 6 shows the settings panel, and any other code shows formatted
	 * text from getAboutText. For code 0 that text also goes through the core's linkify call.
	 */
	@SuppressLint("InflateParams")
	private View createAboutView(LayoutInflater inflater,int type)
	{
		View view=inflater.inflate(R.layout.about, null);
		
		if(type==sectionAboutDetail)
		{
			setupAboutVersion(view);
		}
		else if(type==sectionSettings || type==sectionBusinessForm)
		{
			setupAboutSettings(view);
		}
		else
		{
			// Plain-text panel: the version panel and the header are hidden so that only the text
			// shows.
			view.findViewById(R.id.AboutRlVersion).setVisibility(View.GONE);
			view.findViewById(R.id.AboutRlNormal).setVisibility(View.VISIBLE);
			view.findViewById(R.id.txtHeader).setVisibility(View.GONE);
			
			TextView textView=(TextView)view.findViewById(R.id.txtText);
			// Code 5 yields the terms text; codes with no case in getAboutText give an empty
			// string, so the panel shows blank.
			textView.setText(TextFormatter.format(getAboutText(type)));
			textView.setTextAppearance(requireContext(),R.style.MyTextStyleBlack);
			// A zero-radius shadow layer clears any shadow, so the black text draws flat.
			textView.setShadowLayer(0, 0, 0, Color.WHITE);
			textView.setTypeface(typeface);
			
			if(type==sectionAbout)
			{		
				sm3MDNew.core.linkify(textView, 6, Color.BLACK);
			}
		}
		
		return view;
	}
	
	/**
	 * Builds the contact card: an icon sized from Prefs, a name, two office blocks and a website
	 * line. Each office block is rebuilt from an address, a prefixed phone line and an email line,
	 * each made by the core's createTextView and passed to linkify with a different mode number
	 * for each kind of line.
	 */
	@SuppressLint("InflateParams")
	private View createContactView(LayoutInflater inflater)
	{
		View view=inflater.inflate(R.layout.contact_sm3, null);
		
		ImageView imageView=(ImageView)view.findViewById(R.id.ContactSm3ImgV);
		imageView.setAdjustViewBounds(true);
		// Width and height both use the preference icon size; adjustViewBounds keeps the image's
		// aspect inside that square.
		int imageSize=com.sm3.MDNew.ygn.Prefs.getIconSize(requireContext());
		imageView.getLayoutParams().width=imageSize;
		imageView.getLayoutParams().height=imageSize;
		
		TextView contactNameView=(TextView)view.findViewById(R.id.ContactSm3TxtName);
		contactNameView.setText(TextFormatter.format(getResources().getString(R.string.sm3ContactName)));
		contactNameView.setTypeface(typeface);
		
		LinearLayout yangonOfficeInfoLayout=(LinearLayout)view.findViewById(R.id.ContactSm3LlYGNOffice);
		// Cleared first, so only the three views built below appear in the block.
		yangonOfficeInfoLayout.removeAllViews();
		
		TextView phoneTextView;
		TextView emailTextView;
		String tmpStr;
		
		// The address comes from a per-language array, while the phone numbers and email addresses
		// come from single strings that are the same in every language.
		tmpStr = getResources().getStringArray(R.array.sm3YGNAddress)[langIndex];
		TextView yangonOfficeAddressTextView = sm3MDNew.core.createTextView(requireContext(), tmpStr, R.style.MyTextStyleBlack, -1, 0, -1);
		
		tmpStr = getResources().getStringArray(R.array.sm3Ph_Prefix)[langIndex];
		tmpStr += " " + getResources().getString(R.string.sm3YGNPh);
		phoneTextView = sm3MDNew.core.createTextView(requireContext(), tmpStr, R.style.MyTextStyleBlack, -1, 0, -1);
		sm3MDNew.core.linkify(phoneTextView, 4, Color.BLACK);
		
		// The email label is the lower-cased form hint followed by " : " and the address; a hint
		// of "Email" gives "email : " followed by the address.
		tmpStr = getResources().getStringArray(R.array.UserSubmitHintEmail)[langIndex].toLowerCase () + " : ";
		tmpStr += getResources().getString(R.string.sm3YGNEmail);
		emailTextView = sm3MDNew.core.createTextView(requireContext(), tmpStr, R.style.MyTextStyleBlack, -1, 0, -1);
		sm3MDNew.core.linkify(emailTextView, 2, Color.BLACK);

		yangonOfficeInfoLayout.addView(yangonOfficeAddressTextView);
		yangonOfficeInfoLayout.addView(phoneTextView);
		yangonOfficeInfoLayout.addView(emailTextView);
		
		LinearLayout mandalayOfficeInfoLayout=(LinearLayout)view.findViewById(R.id.ContactSm3LlMDYOffice);
		mandalayOfficeInfoLayout.removeAllViews();
		
		TextView mandalayOfficeAddressTextView;
		tmpStr = getResources().getStringArray(R.array.sm3MDYAddress)[langIndex];
		mandalayOfficeAddressTextView = sm3MDNew.core.createTextView(requireContext(), tmpStr, R.style.MyTextStyleBlack, -1, 0, -1);

		
		tmpStr = getResources().getStringArray(R.array.sm3Ph_Prefix)[langIndex];
		tmpStr += " " +  getResources().getString(R.string.sm3MDYPh);
		phoneTextView = sm3MDNew.core.createTextView(requireContext(), tmpStr, R.style.MyTextStyleBlack, -1, 0, -1);
		sm3MDNew.core.linkify(phoneTextView, 4, Color.BLACK);
		
		tmpStr = getResources().getStringArray(R.array.UserSubmitHintEmail)[langIndex].toLowerCase () + " : ";
		tmpStr += getResources().getString(R.string.sm3MDYEmail);
		emailTextView = sm3MDNew.core.createTextView(requireContext(), tmpStr, R.style.MyTextStyleBlack, -1, 0, -1);
		sm3MDNew.core.linkify(emailTextView, 2, Color.BLACK);

		mandalayOfficeInfoLayout.addView(mandalayOfficeAddressTextView);
		mandalayOfficeInfoLayout.addView(phoneTextView);
		mandalayOfficeInfoLayout.addView(emailTextView);

		LinearLayout websiteLayout=(LinearLayout)view.findViewById(R.id.ContactSm3LlWebsite);
		websiteLayout.removeAllViews();
		
		// Same pattern for the website: the lower-cased hint, " : ", then the site string.
		tmpStr = getResources().getStringArray(R.array.UserSubmitWebsiteHint)[langIndex].toLowerCase () + " : ";;
		tmpStr += getResources().getString(R.string.sm3Website);
		TextView webSiteTextView = sm3MDNew.core.createTextView(requireContext(), tmpStr, R.style.MyTextStyleBlack, -1, 0, -1);
		sm3MDNew.core.linkify(webSiteTextView, 1, Color.BLACK);

		websiteLayout.addView(webSiteTextView);
		
		return view;
	}

	/**
	 * Builds the product list in code. Titles, descriptions and six drawables go to
	 * StyledListAdapter, and this fragment handles taps in onItemClick. downloadLinks and
	 * productCodes are stored in fields because onItemClick indexes them by the tapped position.
	 */
	@SuppressLint("InflateParams")
	private View createProductListView()
	{
		String[] productTitles=getResources().getStringArray(R.array.Sm3ProductTitles);
		String[] productDetails=getResources().getStringArray(R.array.Sm3ProductDescriptions);
		
		// When sm3MDNew.flag is set, the first three descriptions are blanked before the adapter
		// receives them.
		if(sm3MDNew.flag)
		{
			productDetails[0]="";
			productDetails[1]="";
			productDetails[2]="";
		}
		
		downloadLinks=getResources().getStringArray(R.array.Sm3ProductDownloadLinks);
		productCodes=getResources().getStringArray(R.array.pdtCds);
		
		int[] productPhotoResources=new int[]
		{	
				R.drawable.sm3_myanmar_sms,
				R.drawable.sm3_dir,
				R.drawable.sm3_wordfinder,
				R.drawable.columbus,
				R.drawable.sm3world_website,
				R.drawable.sm3_facebook
		};
		
		ListView listView=new ListView(requireContext());
		// A cache color hint of 0 stops scrolling from painting a solid background behind the
		// rows.
		listView.setCacheColorHint(0);
		listView.setDivider(null);
		listView.setVerticalFadingEdgeEnabled(false);
		
		int padding=(int)getResources().getDimension(R.dimen.Padding8);
		listView.setDividerHeight(padding);
		listView.setOnItemClickListener(this);
		listView.setPadding(padding, 0, padding, 0);
		
		listView.setAdapter(new StyledListAdapter(requireActivity(), productTitles, productDetails, productPhotoResources));
		listView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(requireContext(), R.anim.layout_bottom_to_top_slide));
		
		return listView;
	}
	
	/**
	 * Starts task 0 with this app's own product code and version code. The outcome arrives in
	 * onPostExecute case 0, either as a toast or as a link to open.
	 */
	private void checkForUpdate()
	{
		showWaitDialog();
		new DataTask().execute("0",sm3MDNew.core.database.getProductCode(),"" + sm3MDNew.core.getVersionCode(requireContext()));	
	}
	
	/**
	 * Runs on the background thread and leaves its outcome in the message bundle: AlertText for a
	 * message to toast, or DownloadLink when a newer version exists. A null result means no
	 * connection, and a one-element result is a message to show. With two or more elements, a
	 * non-blank second element is the link and the whole array is saved as version info, while a
	 * blank one means no new version.
	 */
	private void checkNewVersion(Message message, String productCode, String versionNo)
    {
    	String[] aboutValues=sm3MDNew.core.feedUpdater.checkVersion(requireContext(), productCode, versionNo);
    	Bundle bundle=new Bundle();
 	  
    	if(aboutValues!=null)
    	{
    		if(aboutValues.length<2)
    		{
       		 bundle.putString("AlertText", aboutValues[0]);
       	 	}
    		else
    		{
    			if(aboutValues[1].trim().length()>0)
    			{
           		 	bundle.putString("DownloadLink", aboutValues[1]);
           		 	// Version info is saved only for a real link, so a no-update reply or a
           		 	// message leaves the stored info untouched.
           		 	sm3MDNew.core.saveVersionInfo(requireContext(), aboutValues);
    			}
           	 	else
           	 	{
           	 		bundle.putString("AlertText", getResources().getStringArray(R.array.NoNewVersionAvailable)[langIndex]);
           	 	}
    		}
       	}
    	else
    	{
    		bundle.putString("AlertText", "No Internet Connection !");
    	}
   	 
    	message.setData(bundle);
    }	
	
	/**
	 * Fills the version panel: the software version from a string resource, and the data date and
	 * expiry from the core. All six labels get the preference text size, the black style, a flat
	 * shadow and the shared typeface. The update button starts checkForUpdate.
	 */
	private void setupAboutVersion(View view)
	{
		view.findViewById(R.id.AboutRlVersion).setVisibility(View.VISIBLE);
		view.findViewById(R.id.AboutRlNormal).setVisibility(View.GONE);
		
		TextView swTextView=(TextView)view.findViewById(R.id.AboutLblSW);
		TextView swDetailTextView=(TextView)view.findViewById(R.id.AboutLblSWInfo);
		TextView dataTextView=(TextView)view.findViewById(R.id.AboutLblDataVersion);
		TextView dataDetailTextView=(TextView)view.findViewById(R.id.AboutLblDataInfo);
		TextView validDateTextview=(TextView)view.findViewById(R.id.AboutLblDataExp);
		TextView validDateDetailTextview=(TextView)view.findViewById(R.id.AboutLblDataExpInfo);
		
		swTextView.setText(TextFormatter.format(getResources().getStringArray(R.array.LblSWVersion)[langIndex]));
		swDetailTextView.setText(getResources().getString(R.string.Version));
		
		dataTextView.setText(TextFormatter.format(getResources().getStringArray(R.array.LblDataDate)[langIndex]));
		dataDetailTextView.setText(sm3MDNew.core.getDataDate());
		
		validDateTextview.setText(TextFormatter.format(getResources().getStringArray(R.array.LblDataExp)[langIndex]));
		validDateDetailTextview.setText(sm3MDNew.core.getDataExpiry());
		
		
		float textSize=sm3MDNew.core.getTextSize(requireContext());
		swTextView.setTextSize(textSize);
		swDetailTextView.setTextSize(textSize);
		dataTextView.setTextSize(textSize);
		dataDetailTextView.setTextSize(textSize);
		validDateTextview.setTextSize(textSize);
		validDateDetailTextview.setTextSize(textSize);
		
		swTextView.setTextAppearance(requireContext(),R.style.MyTextStyleBlack);
		swTextView.setShadowLayer(0, 0, 0, Color.WHITE);
		swDetailTextView.setTextAppearance(requireContext(),R.style.MyTextStyleBlack);
		swDetailTextView.setShadowLayer(0, 0, 0, Color.WHITE);
		
		dataTextView.setTextAppearance(requireContext(),R.style.MyTextStyleBlack);
		dataTextView.setShadowLayer(0, 0, 0, Color.WHITE);
		dataDetailTextView.setTextAppearance(requireContext(),R.style.MyTextStyleBlack);
		dataDetailTextView.setShadowLayer(0, 0, 0, Color.WHITE);
		
		validDateTextview.setTextAppearance(requireContext(),R.style.MyTextStyleBlack);
		validDateTextview.setShadowLayer(0, 0, 0, Color.WHITE);
		validDateDetailTextview.setTextAppearance(requireContext(),R.style.MyTextStyleBlack);
		validDateDetailTextview.setShadowLayer(0, 0, 0, Color.WHITE);
		
		swTextView.setTypeface(typeface);
		swDetailTextView.setTypeface(typeface);
		dataTextView.setTypeface(typeface);
		dataDetailTextView.setTypeface(typeface);
		validDateTextview.setTypeface(typeface);
		validDateDetailTextview.setTypeface(typeface);
		
		Button updateButton=(Button)view.findViewById(R.id.AboutBtnUpdate);
		updateButton.setText(TextFormatter.format(getResources().getStringArray(R.array.LblBtnUpdate)[langIndex]));
		updateButton.setTypeface(typeface);
		updateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				checkForUpdate();
			}
		});
	}
	
	/**
	 * Shows only the settings panel. The version panel, the plain-text panel and the header are
	 * hidden, the direct-call row is set up, and the keyboard-language row is hidden.
	 */
	private void setupAboutSettings(View view)
	{
		view.findViewById(R.id.AboutLlSetting).setVisibility(View.VISIBLE);
		
		view.findViewById(R.id.AboutRlVersion).setVisibility(View.GONE);
		view.findViewById(R.id.AboutRlNormal).setVisibility(View.GONE);
		view.findViewById(R.id.txtHeader).setVisibility(View.GONE);
		
		// The direct-call setting reuses a choice-row layout, which setupDirectCallSetting strips
		// down to a single checkbox.
		setupDirectCallSetting(view.findViewById(R.id.AboutSettingDirectCallV));
		
		view.findViewById(R.id.AboutSettingKBLngChoiceV).setVisibility(View.GONE);
	}
	
	/**
	 * Reuses a choice-row layout for one checkbox. styleDialogTitle turns its title into a
	 * heading, the KBLngChoiceUniV row is hidden, and the checkbox inside KBLngChoiceZgV becomes
	 * the direct-call switch. The box starts from the core's stored setting, and each toggle
	 * writes straight back through setDirectCall with no separate save step.
	 */
	private void setupDirectCallSetting(View bodyView)
	{
		String title=getResources().getStringArray(R.array.LblDirectCallTitle)[langIndex];
		styleDialogTitle(bodyView,title);
		bodyView.findViewById(R.id.KBLngChoiceUniV).setVisibility(View.GONE);
		
		int padding=(int)getResources().getDimension(R.dimen.Padding10);
		
		TextView titleTextView=(TextView)bodyView.findViewById(R.id.KBLngChoiceLblTitle);
		TextView checkBoxTextView=(TextView)bodyView.findViewById(R.id.KBLngChoiceZgV).findViewById(R.id.Row1ChkBox1Lbl);
		checkBoxTextView.setSingleLine(false);
		checkBoxTextView.setText(TextFormatter.format(getResources().getStringArray(R.array.LblDirectCallSetting)[langIndex]));
		checkBoxTextView.setPadding(padding, 0, padding, padding);
		
		// On API 26 and above, these two views keep the typeface they already had.
		if(android.os.Build.VERSION.SDK_INT<26)
		{	
			titleTextView.setTypeface(typeface);
			checkBoxTextView.setTypeface(typeface);
		}
		
		boolean isDirectCall=sm3MDNew.core.isDirectCall(requireContext());
		CheckBox checkBox=(CheckBox)bodyView.findViewById(R.id.KBLngChoiceZgV).findViewById(R.id.Row1ChkBox1ChkBox);
		checkBox.setChecked(isDirectCall);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton widget, boolean isChecked)
			{
				sm3MDNew.core.setDirectCall(requireContext(), isChecked);			
			}
		});
	}
	
	/**
	 * Strips the choice-row layout down to a heading: the background becomes transparent, the
	 * separator, info text and OK button are hidden, and the title is set left-aligned in the link
	 * color at 18 dip.
	 */
	private void styleDialogTitle(View bodyView,String title)
	{
		if(android.os.Build.VERSION.SDK_INT>21)
		{
			bodyView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.TransparentColor));
		}
		else
		{
			bodyView.setBackgroundColor(getResources().getColor(R.color.TransparentColor));
		}
		
		bodyView.findViewById(R.id.KBLngChoiceLblSeparator).setVisibility(View.GONE);
		bodyView.findViewById(R.id.KBLngChoiceLblInfo).setVisibility(View.GONE);
		bodyView.findViewById(R.id.KBLngChoiceBtnOK).setVisibility(View.GONE);
		
		TextView textView=(TextView)bodyView.findViewById(R.id.KBLngChoiceLblTitle);
		textView.setText(TextFormatter.format(title));
		textView.setGravity(Gravity.LEFT);
		textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.TextLinkColor));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 18);
	}

	/**
	 * Shows or hides the typed main-category row and always empties its text, so moving away from
	 * Other drops whatever was typed.
	 */
	private void setMainCategoryVisibility(int visibility)
	{
		mainCategoryLayout.setVisibility(visibility);
		mainCategoryEdit.setText("");
	}
	
	/**
	 * Shows or hides the typed-subcategory row and empties its text. The spinner add button is
	 * hidden while the spinner sits on Other (position equal to subcategoryData.length) and shown
	 * otherwise, so it reads subcategoryData and expects the subcategory table to be loaded.
	 */
	private void setSubcategoryVisibility(int visibility)
	{
		if(subcategorySpinner.getSelectedItemPosition()==subcategoryData.length)
		{
			addSubcategoryButton.setVisibility(View.GONE);
		}
		else
		{
			addSubcategoryButton.setVisibility(View.VISIBLE);
		}
		
		subcategoryLayout.setVisibility(visibility);
		subcategoryEdit.setText("");
	}
	
	/**
	 * Shows or hides the typed-city row.
	 */
	private void setCityVisibility(int visibility)
	{
		cityLayout.setVisibility(visibility);
		if(visibility==View.GONE) cityEdit.setText(""); // shown: it keeps the draft's other city
	}
	
	/**
	 * Rebuilds the chosen-subcategory area from subcategoryEntries through the core, passing this
	 * fragment as the ActionListener. A null view is taken to mean an empty list: the area is
	 * hidden and an open typed-subcategory row is closed.
	 */
	private void refreshSubcategoryView()
	{
		View view=sm3MDNew.core.createSubcategoryListView(requireContext(), subcategoryEntries,this);
		
		if(view!=null)
		{
			subcategoryListLayout.setVisibility(View.VISIBLE);
			subcategoryListLayout.removeAllViews();
			subcategoryListLayout.addView(view);
		}
		else
		{
			subcategoryListLayout.setVisibility(View.GONE);
			if(subcategoryLayout.getVisibility()==View.VISIBLE)
			{
				setSubcategoryVisibility(View.GONE);
			}
		}
	}

	/**
	 * Validates in a fixed order and stops at the first failure, showing that field's warning icon
	 * and, for business fields, scrolling to it. Sender inputs are checked only when no sender is
	 * stored. After that come a business name in any of the three fields, the address, a typed
	 * city when Other is chosen, the phone, and at least one subcategory. Only when every check
	 * passes does buildBusinessDetails save the draft and the confirmation dialog open.
	 */
	private void sendData()
	{
		if(senderInfo==null)
		{
			if(senderNameEdit.getText().toString().trim().length()<1)
			{
				senderNameWarn.setVisibility(View.VISIBLE);
				return;
			}
			else if(senderPhoneEdit.getText().toString().trim().length()<1)
			{
				senderPhoneWarn.setVisibility(View.VISIBLE);
				return;
			}
			else if(senderEmailEdit.getText().toString().trim().length()<1)
			{
				senderEmailWarn.setVisibility(View.VISIBLE);
				return;
			}
			else
			{
				boolean isValidEmail=sm3MDNew.core.isValidEmail(senderEmailEdit.getText().toString().trim());
				
				if(!isValidEmail)
				{
					String warning=getResources().getStringArray(R.array.UserSubmitEmailWarning)[langIndex];
					sm3MDNew.core.viewBuilder.showToast(requireContext(), warning, 0, false, R.drawable.transparent_rounded_rectangle,null,-1);
					return;
				}
			}
		}
		
		// The insert layout can be open even with a stored sender, after its edit button was
		// tapped, so typed sender values are saved and then reloaded to keep senderInfo in step
		// with storage.
		if(senderInfoInsertLayout.getVisibility()==View.VISIBLE)
		{
			sm3MDNew.core.saveSenderInfo(requireContext(), TextFormatter.toStorage(senderNameEdit.getText().toString().trim())
            							, TextFormatter.toStorage(senderPhoneEdit.getText().toString().trim())
            							, TextFormatter.toStorage(senderEmailEdit.getText().toString().trim()));
			
			loadSenderInfo();
		}
		
		// All three name fields are marked together, since any one of them is enough to pass.
		if(businessNameEngEdit.getText().toString().trim().isEmpty() && businessNameMmEdit.getText().toString().trim().isEmpty() && businessNameCnEdit.getText().toString().trim().isEmpty())
		{
			businessNameEngWarn.setVisibility(View.VISIBLE);
			businessNameMmWarn.setVisibility(View.VISIBLE);
			businessNameCnWarn.setVisibility(View.VISIBLE);
			scrollView.smoothScrollTo(businessNameEngEdit.getLeft(), businessNameEngEdit.getBottom());
			return;
		}
		else if(addressEdit.getText().toString().trim().length()<1)
		{
			addressWarn.setVisibility(View.VISIBLE);
			scrollView.smoothScrollTo(addressEdit.getLeft(), addressEdit.getBottom());
			return;
		}
		else if(selectedCityIndex>=cityData.length && cityEdit.getText().toString().trim().length()<1)
		{
			cityWarn.setVisibility(View.VISIBLE);
			scrollView.smoothScrollTo(cityEdit.getLeft(), cityEdit.getBottom());
			return;
		}
		else if(phoneEdit.getText().toString().trim().length()<1)
		{
			phoneWarn.setVisibility(View.VISIBLE);
			scrollView.smoothScrollTo(phoneEdit.getLeft(), phoneEdit.getBottom());
			return;
		}
		else if(subcategoryEntries.size()<1)
		{
			String warning=getResources().getStringArray(R.array.UserSubmitSubcategoryWarning)[langIndex];
			sm3MDNew.core.viewBuilder.showToast(requireContext(), warning, 0, false, R.drawable.transparent_rounded_rectangle,null,-1);
			return;
		}
		else
		{
			hideKeyboards();
			
			String details=buildBusinessDetails();
			submitDialog=sm3MDNew.core.createSubmitDialog(requireContext(), details, this, langIndex);
			submitDialog.show();
		}
	}
	
	/**
	 * Builds three outputs from subcategoryEntries and the form fields. It sets
	 * businessDetailsText to the entries joined by the database delimiter, each shown as "key -
	 * slot 1", or as slot 0 alone when the key is the fake code. It saves the draft with slots 0,
	 * 1 and 2 each joined by LIST_SEPARATOR, and it returns a readable summary for the dialog.
	 * Entries {A,B,C} and {t,t,fake} give "C - B", the delimiter, then "t".
	 */
	private String buildBusinessDetails()
	{
		int vectorSize=subcategoryEntries.size();
		String delimiter=sm3MDNew.core.database.getDelimiter();
		StringBuffer stringBuffer=new StringBuffer();
		String codes = "", names = "", details = "", text = "Category Names - ";
		
		for(int i=0;i<vectorSize;i++)
		{
			String code=subcategoryEntries.get(i)[2];
			String name=((code.equalsIgnoreCase(subcategoryFakeCode))?subcategoryEntries.get(i)[0]:(code+" - "+subcategoryEntries.get(i)[1]));
			
			stringBuffer.append(name);
			
			// The delimiter goes only between entries, so n entries give n-1 delimiters; the
			// separators and newlines below follow the same rule.
			if(i<vectorSize-1)
			{
				stringBuffer.append(delimiter);
			}
			
			codes += subcategoryEntries.get(i)[0];
			names += subcategoryEntries.get(i)[1];
			details += code;
			text += subcategoryEntries.get(i)[1];
			
			if(i<vectorSize-1)
			{
				codes+=AppController.LIST_SEPARATOR;
				names+=AppController.LIST_SEPARATOR;
				details+=AppController.LIST_SEPARATOR;
				
				text+="\n";
			}
			
		}
		
		businessDetailsText=stringBuffer.toString();
		text += "\nBusiness Name - "+joinBusinessNames(FeedUpdater.separator);
		text += "\nAddress - "+addressEdit.getText().toString();
		text += "\nPhone - "+phoneEdit.getText().toString();
		text += faxEdit.getText().toString().length()>0? "\nFax - "+faxEdit.getText().toString():"";
		text += emailEdit.getText().toString().length()>0? "\nMail Address - "+emailEdit.getText().toString():"";
		text += websiteEdit.getText().toString().length()>0? "\nWebsite - "+websiteEdit.getText().toString():"";
		text += remarkEdit.getText().toString().length()>0? "\nRemark - "+remarkEdit.getText().toString():"";
		
		// The draft id is made once from the current time, with FeedUpdater.separator between
		// year, month, day, hour, minute and second. It is then kept until resetForm empties it.
		if(submitId.equals("")) submitId = sm3MDNew.core.formatDate(System.currentTimeMillis(), "yyyy"+FeedUpdater.separator+"MM"+FeedUpdater.separator+"dd"+FeedUpdater.separator+"HH"+FeedUpdater.separator+"mm"+FeedUpdater.separator+"ss", false);
		
		// Draft field order: the joined names, address, phone, fax, email, website, remark, city
		// key and city value (both "Other" when Other is chosen), then the typed city.
		// restoreSavedData reads the loaded draft by fixed positions, so this order and the core's
		// storage must stay in step.
		sm3MDNew.core.saveBusinessForm(requireContext(), codes, names, details, submitId, businessDetailsText,new String[]{TextFormatter.toStorage(joinBusinessNames(FeedUpdater.separator))
                                                                                                              ,TextFormatter.toStorage(addressEdit.getText().toString().trim())
                                                                                                              ,TextFormatter.toStorage(phoneEdit.getText().toString().trim())
                                                                                                              ,TextFormatter.toStorage(faxEdit.getText().toString().trim())
                                                                                                              ,TextFormatter.toStorage(emailEdit.getText().toString().trim())
                                                                                                              ,TextFormatter.toStorage(websiteEdit.getText().toString().trim())
                                                                                                              ,TextFormatter.toStorage(remarkEdit.getText().toString().trim())
                                                                                                              ,(selectedCityIndex<cityData.length)?cityData[selectedCityIndex][0]:"Other"
                                                                                                              ,(selectedCityIndex<cityData.length)?cityData[selectedCityIndex][1]:"Other"
                                                                                                              ,TextFormatter.toStorage(cityEdit.getText().toString().trim())});
		
		return text;
	}
	
	/**
	 * Returns the buttons to the first-send state: delete is hidden and send is labelled Send.
	 */
	private void resetSendButton()
	{
		deleteButton.setVisibility(View.GONE);
		
		String sMsg = getResources().getStringArray(R.array.UserSubmitSend)[langIndex];
		sendButton.setText(TextFormatter.format(sMsg));
	}
	
	/**
	 * Starts task 3, the post, behind the wait dialog. On API 23 and above it requires
	 * READ_PHONE_STATE to be granted already; otherwise it shows a toast and does not post.
	 */
	private void submitWithPhonePermission()
	{
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			int permissionCode=requireActivity().checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
			
			if(permissionCode!=PackageManager.PERMISSION_GRANTED)
			{
				String warnMsg=getResources().getStringArray(R.array.PermissionReadPhoneStateDeny)[langIndex];
				sm3MDNew.core.viewBuilder.showToast(requireContext(),warnMsg,Toast.LENGTH_SHORT,false,R.drawable.transparent_rounded_rectangle_with_border,null,-1);
			}
			else
			{
				showWaitDialog();
				new DataTask().execute("3");
			}
		}
		else
		{
			showWaitDialog();
			new DataTask().execute("3");
		}
	}
	
	/**
	 * Used after a failed post: delete appears and send is relabelled Resend, and the kept
	 * submitId goes out again with the next try.
	 */
	private void showResendButton()
	{
		deleteButton.setVisibility(View.VISIBLE);
		String sMsg = getResources().getStringArray(R.array.UserSubmitResend)[langIndex];
		sendButton.setText(TextFormatter.format(sMsg));
	}
	
	/**
	 * Joins the raw Eng, Mm and Cn fields, in that order and without trimming, with the separator
	 * between them. Empty fields still leave their separators: "Shop", "" and "" with separator S
	 * give "ShopSS".
	 */
	private String joinBusinessNames(String separator)
	{	
		return new StringBuffer().append(businessNameEngEdit.getText().toString()).append(separator).append(businessNameMmEdit.getText().toString()).append(separator).append(businessNameCnEdit.getText().toString()).toString();
	}

	/**
	 * Fills the sender inputs from the stored sender. With none stored, it only tries to prefill
	 * the phone from CallState, which requires READ_PHONE_STATE on API 23 and above, and leaves
	 * the field alone when the number is null or empty.
	 */
	private void fillSenderInfo()
	{
		if(senderInfo!=null)
		{
			senderNameEdit.setText(TextFormatter.format(senderInfo[0]));
			senderPhoneEdit.setText(TextFormatter.format(senderInfo[1]));
			senderEmailEdit.setText(TextFormatter.format(senderInfo[2]));
		}
		else
		{
			String phoneNo="";
			
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			{
				int permissionCode=requireActivity().checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
				
				if(permissionCode==PackageManager.PERMISSION_GRANTED)
				{
					phoneNo=new CallState(requireContext()).getPhoneNumber();
				}
			}
			else
			{
				phoneNo=new CallState(requireContext()).getPhoneNumber();
			}
			
			if(phoneNo!=null && phoneNo.length()>0)
			{
				senderPhoneEdit.setText(phoneNo);
			}
		}
	}
	
	/**
	 * Wires the three spinners and the spinner add button. A position equal to its table's length
	 * is Other: on the main spinner it opens the typed row, and any other main category reloads
	 * subcategories through task 2. The city spinner opens the typed-city row only on Other.
	 */
	private void setupSpinners()
	{
		mainCategorySpinner=(Spinner)rootView.findViewById(R.id.UserSubmitBusiFormSpinMainCategory);
		subcategorySpinner=(Spinner)rootView.findViewById(R.id.UserSubmitBusiFormSpinSubCategory);
		citySpinner=(Spinner)rootView.findViewById(R.id.UserSubmitBusiFormSpinCity);
		
		mainCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
			{	
				selectedMainIndex=position;

				if(selectedMainIndex==mainCategoryData.length)
				{
					setMainCategoryVisibility(View.VISIBLE);
					// Moves the subcategory spinner to its Other position, whose listener then
					// opens the typed-subcategory row.
					subcategorySpinner.setSelection(subcategoryData.length);
				}
				else
				{
					showWaitDialog();
					setMainCategoryVisibility(View.GONE);
					// Task 2 reads selectedMainIndex on the background thread to pick the category
					// id.
					new DataTask().execute("2");
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg)
			{
				
			}
		});
		
		subcategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
			{
				selectedSubIndex=position;				
				if(selectedSubIndex==subcategoryData.length)
				{
					setSubcategoryVisibility(View.VISIBLE);
				}
				else
				{
					// Absorbs early non-Other callbacks, such as the one fired when an adapter is
					// set, instead of letting them hide the typed row. Starting from 0 the first
					// two are skipped, and after a reload, with the count set to 1, one is
					// skipped.
					if(subcategorySpinnerInitCount<2)
					{
						subcategorySpinnerInitCount++;
						return;
					}
					
					setSubcategoryVisibility(View.GONE);
				}
			}
			
			public void onNothingSelected(AdapterView<?> adapter)
			{
				
			}
		});
		
		citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
			{
				selectedCityIndex=position;
				
				if(selectedCityIndex==cityData.length)
				{
					setCityVisibility(View.VISIBLE);
				}
				else
				{
					setCityVisibility(View.GONE);
				}
			}
			
			public void onNothingSelected(AdapterView<?> adapter)
			{
				
			}
		});
		
		addSubcategoryButton=(ImageView)rootView.findViewById(R.id.UserSubmitBusiFormImgAddSubcategory);
		addSubcategoryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The button is hidden while Other is selected, so the index here falls within
				// subcategoryData. Column 8 of the row is the entry's key, used to skip
				// duplicates, and columns 0 and 1 fill the other two slots.
				selectedSubIndex=subcategorySpinner.getSelectedItemPosition();
				String name=subcategoryData[selectedSubIndex][8];
				
				if(!subcategoryNames.contains(name))
				{	
					subcategoryNames.add(name);
					subcategoryEntries.add(new String[]{subcategoryData[selectedSubIndex][0],subcategoryData[selectedSubIndex][1],name});
				}
				
				refreshSubcategoryView();
				// The returned summary is dropped; the call is made for the draft save and the
				// refreshed businessDetailsText.
				buildBusinessDetails();
			}
		});
	}
	
	/**
	 * Send runs sendData. Delete asks for confirmation and, on Yes, clears the draft and the form
	 * through resetForm.
	 */
	private void setupActionButtons()
	{
		sendButton=(Button)rootView.findViewById(R.id.UserSubmitBusiFormBtnSend);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				sendData();
			}
		});
		
		deleteButton=(Button)rootView.findViewById(R.id.UserSubmitBusiFormBtnDelete);
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
				builder.setMessage("Are you sure you want to delete?")
					   .setCancelable(false)
					   .setPositiveButton("Yes", new DialogInterface.OnClickListener()
					   {
				           public void onClick(DialogInterface dialog,int id)
				           {
				        	   dialog.cancel();
				        	   resetForm();
				           }
				       })
					   .setNegativeButton("No", new DialogInterface.OnClickListener()
					   { 
				      	   public void onClick(DialogInterface dialog, int id)
				      	   {
				      		   dialog.cancel();  
				      	   }
				      });
				AlertDialog alert = builder.create();
				alert.show();
				
			}
		});
	}
	
	/**
	 * Finds the sender inputs and their warning icons. Each watcher hides its icon as soon as the
	 * text changes, so a warning set by sendData stays until the user edits that field.
	 */
	private void bindSenderInfoViews()
	{
		senderNameWarn=(ImageView)rootView.findViewById(R.id.UserSubmitBusiFormSenderInfoImgNameWarn);
    	senderPhoneWarn=(ImageView)rootView.findViewById(R.id.UserSubmitBusiFormSenderInfoImgPhWarn);
    	senderEmailWarn=(ImageView)rootView.findViewById(R.id.UserSubmitBusiFormSenderInfoImgEmailWarn);
    	
		senderNameEdit=(EditText)rootView.findViewById(R.id.UserSubmitBusiFormSenderInfoTxtName);
        senderPhoneEdit=(EditText)rootView.findViewById(R.id.UserSubmitBusiFormSenderInfoTxtPhone);
        senderEmailEdit=(EditText)rootView.findViewById(R.id.UserSubmitBusiFormSenderInfoTxtEmail);

		senderNameEdit.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void afterTextChanged(Editable s){}

			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after){}

			@Override
			public void onTextChanged(CharSequence s, int start,int before,int count)
			{
				if(senderNameWarn.getVisibility()==View.VISIBLE)
				{
					senderNameWarn.setVisibility(View.GONE);
				}
			}
        });

		senderPhoneEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s){}

			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after){}

			@Override
			public void onTextChanged(CharSequence s, int start,int before,int count)
			{
				if(senderPhoneWarn.getVisibility()==View.VISIBLE)
				{
					senderPhoneWarn.setVisibility(View.GONE);
				}
			}
		});

		senderEmailEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s){}

			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after){}

			@Override
			public void onTextChanged(CharSequence s, int start,int before,int count)
			{
				if(senderEmailWarn.getVisibility()==View.VISIBLE)
				{
					senderEmailWarn.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Finds the business inputs and adds hide-on-edit watchers for those that have warning icons.
	 * The main category, fax, email, website and remark fields have no icon and no watcher.
	 */
	private void bindBusinessFormViews()
	{
		mainCategoryEdit=(EditText)rootView.findViewById(R.id.UserSubmitBusiFormTxtMainCategory);
		subcategoryEdit=(EditText)rootView.findViewById(R.id.UserSubmitBusiFormTxtSubCategory);
		cityEdit=(EditText)rootView.findViewById(R.id.UserSubmitBusiFormTxtCity);

		businessNameEngEdit=(EditText)rootView.findViewById(R.id.UserSubmitBusiFormTxtBusiNameEng);
		businessNameMmEdit=(EditText)rootView.findViewById(R.id.UserSubmitBusiFormTxtBusiNameMm);
		businessNameCnEdit=(EditText)rootView.findViewById(R.id.UserSubmitBusiFormTxtBusiNameCN);
		addressEdit=(EditText)rootView.findViewById(R.id.UserSubmitBusiFormTxtAddress);
		phoneEdit=(EditText)rootView.findViewById(R.id.UserSubmitBusiFormTxtPhone);
		faxEdit=(EditText)rootView.findViewById(R.id.UserSubmitBusiFormTxtFax);
		emailEdit=(EditText)rootView.findViewById(R.id.UserSubmitBusiFormTxtEmail);
		websiteEdit=(EditText)rootView.findViewById(R.id.UserSubmitBusiFormTxtWebsite);
		remarkEdit=(EditText)rootView.findViewById(R.id.UserSubmitBusiFormTxtRemark);
		
		subcategoryEdit.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void afterTextChanged(Editable s){}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if(subcategoryWarn.getVisibility()==View.VISIBLE)
				{
					subcategoryWarn.setVisibility(View.GONE);
				}
			}
        });
		
		cityEdit.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void afterTextChanged(Editable s){}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if(cityWarn.getVisibility()==View.VISIBLE)
				{
					cityWarn.setVisibility(View.GONE);
				}
			}
        });
		
		businessNameEngEdit.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void afterTextChanged(Editable s){}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if(businessNameEngWarn.getVisibility()==View.VISIBLE)
				{
					businessNameEngWarn.setVisibility(View.GONE);
				}
			}
        });
		
		businessNameMmEdit.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void afterTextChanged(Editable s){}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if(businessNameMmWarn.getVisibility()==View.VISIBLE)
				{
					businessNameMmWarn.setVisibility(View.GONE);
				}
			}
        });
		
		businessNameCnEdit.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void afterTextChanged(Editable s){}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if(businessNameCnWarn.getVisibility()==View.VISIBLE)
				{
					businessNameCnWarn.setVisibility(View.GONE);
				}
			}
        });
		
		addressEdit.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void afterTextChanged(Editable s){}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if(addressWarn.getVisibility()==View.VISIBLE)
				{
					addressWarn.setVisibility(View.GONE);
				}
			}
        });
		
		phoneEdit.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void afterTextChanged(Editable s){}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if(phoneWarn.getVisibility()==View.VISIBLE)
				{
					phoneWarn.setVisibility(View.GONE);
				}
			}
        });
	}
	/**
     * Sets up the business form UI, including sender info fields, category/subcategory
     * and city spinners and the 'Add' button for subcategories ............
     */
	@SuppressLint("InflateParams")
	private View createBusinessFormView(LayoutInflater inflater)
	{
		rootView=inflater.inflate(R.layout.user_submit_business_form, null);
		rootView.findViewById(R.id.UserSubmitBusiFormRlTitle).setVisibility(View.GONE);
		
		// New vectors are made every time the view is built; restoreSavedData below refills them
		// from the draft.
		subcategoryEntries = new Vector<String[]>();
		subcategoryNames = new Vector<String>();
		subcategorySpinnerInitCount=0;
	
		sm3MDNew.core.viewBuilder.setupView(requireContext(),rootView.findViewById(R.id.UserSubmitBusiFormRlMain));
	    
		scrollView=(ScrollView)rootView.findViewById(R.id.UserSubmitBusiFormScv);
		inputMethodManager=(InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Read here because both add paths and buildBusinessDetails compare against it.
		subcategoryFakeCode=getResources().getString(R.string.SubcategoryFakeCode);
		
		// senderInfo must be loaded before fillSenderInfo and before the display-or-insert choice
		// below.
		loadSenderInfo();
		
		senderInfoDisplayLayout=(RelativeLayout)rootView.findViewById(R.id.UserSubmitBusiFormRlSender);
		
		senderInfoInsertLayout=(LinearLayout)rootView.findViewById(R.id.UserSubmitBusiFormLlSenderInfoInsertForm);
		bindSenderInfoViews();
		fillSenderInfo();
		
		setupSenderInfoDisplay();
		
		// With no stored sender the insert form shows, so one must be typed; otherwise the summary
		// with its edit button shows.
		if(senderInfo==null)
		{
			senderInfoDisplayLayout.setVisibility(View.GONE);
			senderInfoInsertLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			senderInfoDisplayLayout.setVisibility(View.VISIBLE);
			senderInfoInsertLayout.setVisibility(View.GONE);
		}
		
		mainCategoryLayout=(RelativeLayout)rootView.findViewById(R.id.UserSubmitBusiFormRlMainText);
		subcategoryLayout=(RelativeLayout)rootView.findViewById(R.id.UserSubmitBusiFormRlSubcategoryText);
		cityLayout=(RelativeLayout)rootView.findViewById(R.id.UserSubmitBusiFormRlCityText);
		subcategoryListLayout=(LinearLayout)rootView.findViewById(R.id.UserSubmitBusiFormLlSubCatShow);
		
		subcategoryWarn=(ImageView)rootView.findViewById(R.id.UserSubmitBusiFormImgSubcatWarn);
		cityWarn=(ImageView)rootView.findViewById(R.id.UserSubmitBusiFormImgCityWarn);
		businessNameEngWarn=(ImageView)rootView.findViewById(R.id.UserSubmitBusiFormImgBusinessNameEngWarn);
		businessNameMmWarn=(ImageView)rootView.findViewById(R.id.UserSubmitBusiFormImgBusinessNameMmWarn);
		businessNameCnWarn=(ImageView)rootView.findViewById(R.id.UserSubmitBusiFormImgBusinessNameCNWarn);
		addressWarn=(ImageView)rootView.findViewById(R.id.UserSubmitBusiFormImgAddressWarn);
		phoneWarn=(ImageView)rootView.findViewById(R.id.UserSubmitBusiFormImgPhWarn);
		
		bindBusinessFormViews();
		setupSpinners();
		setupActionButtons();
		
		// Order matters: restoreSavedData needs the edit fields bound and the vectors made, and it
		// sets savedCity before task 1 runs selectSavedCity.
		restoreSavedData();
		refreshSubcategoryView();
		
		// Task 1 loads the cities, the main categories and the first main category's
		// subcategories; until it finishes, the spinners have no adapters.
		showWaitDialog();
		
		new DataTask().execute("1");
		
		// Add button for a typed subcategory, separate from the spinner add button.
		ImageView addSubcategoryImageView=(ImageView)rootView.findViewById(R.id.UserSubmitBusiFormImgAddText);
		addSubcategoryImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// the draft keeps the entries joined by LIST_SEPARATOR: an entry holds none
				String text=subcategoryEdit.getText().toString().trim().replace(AppController.LIST_SEPARATOR, " ");
				
				if(text.length()<1)
				{
					subcategoryWarn.setVisibility(View.VISIBLE);
				}
				else
				{
					// Every typed entry stores the fake code as its key, so several typed entries
					// can coexist and none is treated as a duplicate.
					subcategoryNames.add(subcategoryFakeCode);
					subcategoryEntries.add(new String[]{text,text,subcategoryFakeCode});
					
					subcategoryEdit.setText("");
					
					inputMethodManager.hideSoftInputFromWindow(subcategoryEdit.getApplicationWindowToken(), 0);
					
					refreshSubcategoryView();
					buildBusinessDetails();
				}
			}
		});
		
		return rootView;
	}
	
	/**
	 * Clears the stored draft, every business field, both vectors and the draft ids, and hides the
	 * typed rows. The main spinner goes back to its first item, and the city goes to the fallback
	 * city through selectSavedCity, because savedCity is now empty. The sender is then reloaded,
	 * and the display or insert layout is shown to match.
	 */
	private void resetForm()
	{
		sm3MDNew.core.clearSavedForm(requireContext());
		
		subcategoryEntries.clear();
		subcategoryNames.clear();
		
		submitId = "";
		savedCity = "";
		savedOtherCity = "";
		
		businessNameEngEdit.setText("");
		businessNameMmEdit.setText("");
		businessNameCnEdit.setText("");
		
		addressEdit.setText("");
		
		phoneEdit.setText("");
		faxEdit.setText("");
		emailEdit.setText("");
		
		websiteEdit.setText("");
		remarkEdit.setText("");
		
		resetSendButton();
		
		subcategoryListLayout.removeAllViews();
		subcategoryListLayout.setVisibility(View.GONE);
		
		setMainCategoryVisibility(View.GONE);
		setSubcategoryVisibility(View.GONE);

		setCityVisibility(View.GONE);
		
		// If this changes the selection, the main listener reloads subcategories through task 2.
		mainCategorySpinner.setSelection(0);
		
		selectSavedCity();
		citySpinner.setSelection(selectedCityIndex);

		loadSenderInfo();
		setupSenderInfoDisplay();
		fillSenderInfo();

		if(senderInfo==null)
		{
			senderInfoDisplayLayout.setVisibility(View.GONE);
			senderInfoInsertLayout.setVisibility(View.VISIBLE);	
		}
		else
		{
			senderInfoDisplayLayout.setVisibility(View.VISIBLE);	
			senderInfoInsertLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Asks the input method to hide the soft keyboard using each field's window token in turn.
	 */
	private void hideKeyboards()
	{
		inputMethodManager.hideSoftInputFromWindow(mainCategoryEdit.getApplicationWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(subcategoryEdit.getApplicationWindowToken(), 0);
		
		inputMethodManager.hideSoftInputFromWindow(businessNameEngEdit.getApplicationWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(businessNameMmEdit.getApplicationWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(businessNameCnEdit.getApplicationWindowToken(), 0);
		
		inputMethodManager.hideSoftInputFromWindow(addressEdit.getApplicationWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(phoneEdit.getApplicationWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(faxEdit.getApplicationWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(emailEdit.getApplicationWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(websiteEdit.getApplicationWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(remarkEdit.getApplicationWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(cityEdit.getApplicationWindowToken(), 0);
		
		inputMethodManager.hideSoftInputFromWindow(senderNameEdit.getApplicationWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(senderPhoneEdit.getApplicationWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(senderEmailEdit.getApplicationWindowToken(), 0);
	}
	
	/**
	 * Runs on the background thread as task 3. It posts twelve fields to the submit URL: the
	 * joined names, businessDetailsText, address plus city, phone, fax, email, website, remark,
	 * submitId and the three sender values. The raw response string goes into the message under
	 * ResultText for onPostExecute.
	 */
	private void fillSubmitResult(Message msg)
	{
		// Repeats the sender save from sendData when the insert form is still open, so the posted
		// sender matches what is stored.
		if(senderInfoInsertLayout.getVisibility()==View.VISIBLE)
		{
			sm3MDNew.core.saveSenderInfo(requireContext(), TextFormatter.toStorage(senderNameEdit.getText().toString().trim())
									     , TextFormatter.toStorage(senderPhoneEdit.getText().toString().trim())
									     , TextFormatter.toStorage(senderEmailEdit.getText().toString().trim()));
			
			loadSenderInfo();		
		}
		
		// The city part is the chosen row's column 1, or the typed city when Other is picked;
		// address "A" with typed city "X" gives "A X".
		String sCity = TextFormatter.toStorage(addressEdit.getText().toString()) + " " + ((selectedCityIndex<cityData.length)?cityData[selectedCityIndex][1]:TextFormatter.toStorage(cityEdit.getText().toString()));
		String result=sm3MDNew.core.feedUpdater.postForResponse(requireContext()
				,getResources().getString(R.string.UserSubmitURL)
				,new String[]{TextFormatter.toStorage(joinBusinessNames(FeedUpdater.separator))
				              ,businessDetailsText
				              ,sCity
				              ,TextFormatter.toStorage(phoneEdit.getText().toString())
				              ,TextFormatter.toStorage(faxEdit.getText().toString())
				              ,TextFormatter.toStorage(emailEdit.getText().toString())
				              ,TextFormatter.toStorage(websiteEdit.getText().toString())
				              ,TextFormatter.toStorage(remarkEdit.getText().toString())
				              ,submitId,senderInfo[0], senderInfo[1], senderInfo[2]});
		
		Bundle data=new Bundle();
		data.putString("ResultText", result);
		msg.setData(data);
	}
	
	/**
	 * Shows the stored sender as three lines: name, phone and email, and does nothing when no
	 * sender is stored. The text view and edit button are looked up again only when the cached
	 * reference is missing or differs from the current root's. A rebuilt view therefore gets fresh
	 * references, and the edit listener is attached once per button.
	 */
	private void setupSenderInfoDisplay()
    {
		if(senderInfo==null)
		{
			return;
		}
		
    	StringBuffer text=new StringBuffer().append(senderInfo[0] + "\n").append(senderInfo[1] + "\n").append(senderInfo[2]);
    	 
    	if(senderInfoDetailView==null || !(senderInfoDetailView.equals(rootView.findViewById(R.id.UserSubmitBusiFormLblSenderInfoDetailShow))))
    	{
    		senderInfoDetailView=(TextView)rootView.findViewById(R.id.UserSubmitBusiFormLblSenderInfoDetailShow);
    	}
    	
    	senderInfoDetailView.setText(TextFormatter.format(text.toString()));
    	senderInfoDetailView.setTypeface(typeface);
    	
    	if(senderEditButton==null || !(senderEditButton.equals(rootView.findViewById(R.id.UserSubmitBusiFormBtnSenderEdit))))
    	{
    		senderEditButton=(Button)rootView.findViewById(R.id.UserSubmitBusiFormBtnSenderEdit);
    		senderEditButton.setTypeface(typeface);
    		
    		senderEditButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					senderInfoDisplayLayout.setVisibility(View.GONE);
					senderInfoInsertLayout.setVisibility(View.VISIBLE);
				}
			});
    	}
    }
	
	/**
	 * Creates the dialog through the view builder on first use; later calls show it again when it
	 * is hidden.
	 */
	private void showWaitDialog()
	{
		if(waitDialog == null)
		{
			String msg=getResources().getStringArray(R.array.PleaseWaitLabels)[langIndex];
			waitDialog=sm3MDNew.core.viewBuilder.createWaitDialog(requireContext(), msg);
		}
		else if(!waitDialog.isShowing())
		{
			waitDialog.show();
		}
	}
	
	private void hideWaitDialog()
	{
		if(waitDialog!=null)
		{
			if(waitDialog.isShowing())
			{
				waitDialog.dismiss();
			}
		}
	}

	/**
	 * Reads the stored sender from the core and decrypts each element in place with the database
	 * key. A null result stays null.
	 */
	private void loadSenderInfo()
	{
		senderInfo=sm3MDNew.core.getSenderInfo();
		String key=sm3MDNew.core.database.getKey();
		int size=senderInfo!=null?senderInfo.length:0;
		
		for(int i=0;i<size;i++)
		{
			senderInfo[i]=sm3MDNew.core.decrypt(senderInfo[i], key);
		}
	}
	
	// task codes: 0 version check, 1 load form data, 2 load subcategories, 3 submit form
	private class DataTask extends AsyncTask<String, Void, Message>
	{
		  /**
		   * Parses the task code from params[0], does that task's work, and returns a Message
		   * whose what field is the code so onPostExecute can switch on it. Every execute call
		   * here passes "0" to "3", and task 0 also takes a product code and a version in
		   * params[1] and params[2].
		   */
		  @Override
	      protected Message doInBackground(String... params)
		  {
			  int type=Integer.parseInt(params[0]);
			  Message msg=new Message();
			  
			  switch (type)
			  {
			  	case 0:
			  	{
			  		checkNewVersion(msg,params[1],params[2]);
			  		
			  		break;
			  	}
			  	
			  	case 1:
			  	{
			  		cityData=sm3MDNew.core.dataQuery.getCities(langIndex);
			  		mainCategoryData=sm3MDNew.core.dataQuery.getMainCategories(langIndex);
		  			// A main category's id is the last column of its row. Task 1 loads
		  			// subcategories for row 0, the main spinner's first item.
		  			int mainIndex=mainCategoryData[0].length-1;
			  		subcategoryData=sm3MDNew.core.dataQuery.getSubcategories(Integer.parseInt(mainCategoryData[0][mainIndex]),langIndex);
			  		
			  		// Sets selectedCityIndex from savedCity now that cityData exists; the handler
			  		// then applies it to the city spinner.
			  		selectSavedCity();
			  		
			  		break;
			  	}
			  	
			  	case 2:
			  	{
			  		// Same last-column id, taken from the selected row. The listener starts task 2
			  		// only for a non-Other row, so the index falls within the table.
			  		String categoryId=mainCategoryData[selectedMainIndex][mainCategoryData[selectedMainIndex].length-1];
			  		subcategoryData=sm3MDNew.core.dataQuery.getSubcategories(Integer.parseInt(categoryId), langIndex);
			  		
			  		break;
			  	}
			  	
			  	case 3 :
			  	{
			  		fillSubmitResult(msg);
			  		break;
			  	}
			  	
			  	default: break;
			  }
			  
			  msg.what=type;
			  return msg;
		  }
		  
		  @Override
          protected void onPostExecute(Message msg)
		  {
              super.onPostExecute(msg);
              
              // The UI update is skipped when the fragment has no activity or its activity is
              // finishing.
              if(getActivity()==null || getActivity().isFinishing())
              {
            	  return;
              }
              
              int type=msg.what;
              hideWaitDialog();
              
              switch (type)
              {
              	case 0:
              	{
              		Bundle data=msg.getData();
              		
              		if(data!=null)
              		{
              			String alert=data.getString("AlertText");
                   		String url=data.getString("DownloadLink");
                   		
                   		if(alert!=null)
                   		{
                   			// An alert takes precedence over a link; a non-blank link is opened
                   			// with ACTION_VIEW.
                   			Toast.makeText(requireContext(), alert, Toast.LENGTH_SHORT).show();
                   		}
                   		else if(url!=null && url.trim().length()>0)
                   		{
                   			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                   		}
              		}
              		
              		break;
              	}
              	
              	case 1:
              	{
              		String otherText=getResources().getStringArray(R.array.UserSubmitOther)[langIndex];
              		
              		if(mainCategoryData!=null)
              		{
	              		ChoiceSpinnerAdapter mainCategoryAdapter=new ChoiceSpinnerAdapter(requireActivity(), mainCategoryData, otherText);
	                	mainCategorySpinner.setAdapter(mainCategoryAdapter);
              		}
              		
              		if(cityData!=null)
              		{
              			ChoiceSpinnerAdapter cityAdapter=new ChoiceSpinnerAdapter(requireActivity(), cityData, otherText);
                    	citySpinner.setAdapter(cityAdapter);
                    	// Applies the saved or fallback city chosen on the background thread.
                    	citySpinner.setSelection(selectedCityIndex);
              		}
                	
                	ChoiceSpinnerAdapter subcategoryAdapter=new ChoiceSpinnerAdapter(requireActivity(), subcategoryData, otherText);
                	subcategorySpinner.setAdapter(subcategoryAdapter);
                	
                	setMainCategoryVisibility(View.GONE);
                	setSubcategoryVisibility(View.GONE);
                	
	                // A saved typed city reopens the typed-city row and puts its text back.
	                if(savedOtherCity.equals(""))
	                {
	                	setCityVisibility(View.GONE);
	                }
	                else
	                {
	                	cityLayout.setVisibility(View.VISIBLE);
	                	cityEdit.setText(TextFormatter.format(savedOtherCity));
	                }
                	
                	hideKeyboards();
                	
                	break;
              	}
              	
              	case 2:
              	{
              		// Reset so that the callback fired by the new adapter is absorbed once.
              		subcategorySpinnerInitCount = 1;
              		ChoiceSpinnerAdapter subcategoryAdapter=new ChoiceSpinnerAdapter(requireActivity(), subcategoryData,getResources().getStringArray(R.array.UserSubmitOther)[langIndex]);
                	subcategorySpinner.setAdapter(subcategoryAdapter);
                	
                	setSubcategoryVisibility(View.GONE);
                	
                	break;
              	}
              	
              	case 3 :
              	{
              		Bundle data=msg.getData();
              		
              		if(data!=null)
              		{
              			String result=data.getString("ResultText");
               		  
              			boolean submitOK=false;
               		  
              			// Response mapping: null reads as a connection error, and "Error" asks for
              			// a retry. "OK" or "Exist", in any case, counts as success and resets the
              			// form. Any other text is shown as it is and treated as a failure, which
              			// switches the button to Resend.
              			if(result==null)
              			{
              				result="Connection Error, Please Retry";
              			}
              			else if(result.equalsIgnoreCase("Error"))
              			{
              				result="Please Retry";
              			}
              			else if(result.equalsIgnoreCase("OK") || result.equalsIgnoreCase("Exist"))
              			{
              				result="Data Submit Successful, Thank You.";
              				submitOK=true;
              			}
              		
              			Toast.makeText(requireContext(), result, Toast.LENGTH_SHORT).show();
              		   
              			if(submitOK)
              			{
              				resetForm();
              			}
              			else
              			{
              				showResendButton();
              			}
              		}
              		break;
              	}
              	
              	default: break;
              }
		  }
	}
	
	/**
	 * Loads the draft from the core, decrypts each non-null value with the database key, and fills
	 * the vectors and fields by fixed position. Positions 0 to 2 are the entry slots joined by
	 * LIST_SEPARATOR, 3 holds the names joined by FeedUpdater.separator, and 4 to 9 hold address,
	 * phone, fax, email, website and remark. Position 10 is the city key, 12 the draft id and 13
	 * the typed city.
	 */
	private void restoreSavedData()
	{
		// The draft is indexed up to position 13, so the loaded array needs at least fourteen
		// slots.
		String[] savedValues=sm3MDNew.core.loadSavedForm(requireContext());
		String key=sm3MDNew.core.database.getKey();
		
		for(int i=0,savedValuesLength = savedValues.length;i<savedValuesLength;i++)
		{
			String value=savedValues[i];
			
			if(value!=null)
			{
				savedValues[i]=sm3MDNew.core.decrypt(value, key);
			}
		}
		
		// Null slots become empty strings, so the later equals checks on these fields never meet
		// null.
		submitId = savedValues[12];
		submitId = ((submitId==null)?"":submitId);

		savedCity = savedValues[10];
		savedCity = ((savedCity==null)?"":savedCity);
		savedOtherCity = savedValues[13];
		savedOtherCity = ((savedOtherCity==null)?"":savedOtherCity);
		
		// Entries are restored only when all three slots are present.
		if(savedValues[0]!=null && savedValues[1]!=null && savedValues[2]!=null)
		{
			String[][] saveParsedValue = new String[3][];
			saveParsedValue[0]=sm3MDNew.core.split(savedValues[0], AppController.LIST_SEPARATOR);
			saveParsedValue[1]=sm3MDNew.core.split(savedValues[1], AppController.LIST_SEPARATOR);
			saveParsedValue[2]=sm3MDNew.core.split(savedValues[2], AppController.LIST_SEPARATOR);

			if(saveParsedValue[0]!=null && saveParsedValue[1]!=null && saveParsedValue[2]!=null)
			{
				// The entry count comes from slot 0; slots 1 and 2 must split into at least as
				// many parts.
				int valueLength=saveParsedValue[0].length;
				
				if(valueLength>0)
				{
					for(int i=0;i<valueLength;i++)
					{
						subcategoryNames.add(saveParsedValue[2][i]);
						subcategoryEntries.add(new String[]{saveParsedValue[0][i],saveParsedValue[1][i],saveParsedValue[2][i]});
					}
				}
			}
		}
		
		if(savedValues[3]!=null)
		{
			String[] names=sm3MDNew.core.split(savedValues[3], FeedUpdater.separator);
			
			// Two or more parts fill the Eng and Mm fields and a third fills Cn. A value that
			// splits into fewer than two parts goes whole into the Eng field.
			if(names!=null && names.length>=2)
			{
				businessNameEngEdit.setText(TextFormatter.format(names[0]));
				businessNameMmEdit.setText(TextFormatter.format(names[1]));
				
				if(names.length>2)
				{
					businessNameCnEdit.setText(TextFormatter.format(names[2]));
				}
			}
			else
			{
				businessNameEngEdit.setText(TextFormatter.format(savedValues[3]));
			}
		}
		
		if(savedValues[4]!=null)
		{
			addressEdit.setText(TextFormatter.format(savedValues[4]));
		}
		
		if(savedValues[5]!=null)
		{
			phoneEdit.setText(TextFormatter.format(savedValues[5]));
		}
		
		if(savedValues[6]!=null)
		{
			faxEdit.setText(TextFormatter.format(savedValues[6]));
		}
		
		if(savedValues[7]!=null)
		{
			emailEdit.setText(TextFormatter.format(savedValues[7]));
		}
		
		if(savedValues[8]!=null)
		{
			websiteEdit.setText(TextFormatter.format(savedValues[8]));
		}
		
		if(savedValues[9]!=null)
		{
			remarkEdit.setText(TextFormatter.format(savedValues[9]));
		}
	}
	
	// falls back to Yangon when no city has been saved
	private void selectSavedCity()
	{
		int size= cityData!=null? cityData.length : 0;
		String value =savedCity.equals("")? "yangon": savedCity;

		// Searches from the last row down for a case-insensitive match on column 0; when nothing
		// matches, selectedCityIndex keeps its previous value.
		if(!value.equalsIgnoreCase("Other"))
		{
			while(size>0)
			{
				size--;
				
				if(cityData[size][0].equalsIgnoreCase(value))
				{
					selectedCityIndex=size;
					break;
				}
			}
		}
		else
		{
			// "Other" selects the position one past the last row, which the city listener treats
			// as the Other item.
			selectedCityIndex = cityData.length;
		}
	}
	
	private String getAboutText(int type)
	{
		String message="";
		
		switch (type)
		{
			case 0:
			{
				message=getResources().getStringArray(R.array.aboutsm3MD)[langIndex];
				
				break;
			}
			
			case 1:
			{
				message=getResources().getStringArray(R.array.aboutsm3)[langIndex];
				
				break;
			}
			
			case 5:
			{
				int eng=R.string.TermsNConditionsEng;
				message=getResources().getString(eng)+"\n\n"+"© 2009 - "+sm3MDNew.core.getCurrentDateParts()[2]+" Sample Works Inc.";
				
				break;
			}
			
			default: break;
		}
		
		return message;
	}
	
	/**
	 * Handles callbacks from views built by the core. Caller 4 is the submit confirmation dialog,
	 * which is dismissed on any button, and button 1 starts the post. Caller 64 is the subcategory
	 * list: btnId is the position to remove from both parallel vectors. After that the list is
	 * rebuilt, and the draft is cleared when empty or saved again otherwise.
	 */
	@Override
	public void onAction(int callerId,int btnId,int hasInput)
	{
		if(callerId==4)
		{
			if(submitDialog!=null && submitDialog.isShowing())
			{
				submitDialog.dismiss();
			}
			
			if(btnId==1)
			{
				submitWithPhonePermission();
			}
		}
		else if(callerId==64)
		{
			// btnId is an int, so Vector.remove removes by position and not by value, keeping both
			// vectors aligned.
			subcategoryNames.remove(btnId);
			subcategoryEntries.remove(btnId);
			
			refreshSubcategoryView();
			if(subcategoryEntries.size()<1)
			{
				sm3MDNew.core.clearSavedForm(requireContext());
			}
			else
			{
				buildBusinessDetails();
			}
		}
	}
	
	/**
	 * Rows below productLinkCount start a version check (task 0) for that row's product code. Row
	 * 1 sends this app's version code and the other rows send "1.0". Rows from productLinkCount on
	 * open the row's download link.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,long rowId)
	{
		clickedPosition=position;
		
		if(position<productLinkCount)
		{
			showWaitDialog();
			
			String versionNo="1.0";
			
			if(clickedPosition==1)
			{
				versionNo=""+sm3MDNew.core.getVersionCode(requireContext());
			}
			
			new DataTask().execute("0",productCodes[clickedPosition],versionNo);
		}
		else
		{
			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(downloadLinks[position])));
		}
	}
}
