/*
 * Supplies an Android list with rows built from one of several layouts, chosen by a viewMode that
 * each constructor fixes. getView dispatches on that mode to a create…View method. Each builder
 * does one-time styling (typeface, icon size, padding, hidden panels) only when it inflates a
 * fresh row, and on every call it binds the texts, image and background for the position. All
 * builders share the typeface, the swapLabels order, selectedPosition and stripeColors. Clicks on
 * the emergency area or the trailing image go to clickListener as onAction(4, position, position).
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.MyImageView;
import com.sm3.myCom.ui.MyRelativeLayout;
import text.TextFormatter;
import listener.ActionListener;

public class RowAdapter extends ArrayAdapter<String>{

	/**
	 * Each mode constant is a distinct power of two, but getView compares viewMode with them by
	 * exact equality in a switch, so a single mode applies at a time rather than a combination of
	 * flags.
	 */
	private final int modeRow1=0x0002;
	private final int modeRow2Label=0x0004;
	private final int modeRow2Img=0x0008;
	private final int modeRow2FbEmergency=0x0010;
	private final int modeRow2FbImage=0x0020;
	private final int modeRow1Img=0x0080;
	private final int modeRow1ImgFront=0x0100;
	private final int modeRow2FbLabel3=0x0200;
	private final int modeRow2Picture=0x0400;
	
	
	/**
	 * Chooses the row builder in getView. Each constructor sets it, and any value that matches no
	 * case falls through to createRow1View.
	 */
	private int viewMode;
	
	protected Typeface typeface;
	
	protected Activity activity;
	
	/**
	 * Parallel to secondaryTexts and imageResources: entry i of each array describes list position
	 * i. The builders index them directly, so every array must be at least as long as the
	 * adapter's count.
	 */
	protected String[] primaryTexts;
	protected String[] secondaryTexts;
	private int padding;
	/**
	 * Read only through getDefaultImage. A value of 1 or more turns position 0 of the picture
	 * layout into a banner.
	 */
	protected int defaultImage;
	protected int[] imageResources;
	/**
	 * Read from Prefs.getLabelOrder at construction. The value 0 puts the primary text in the
	 * first label, and any other value swaps the two labels.
	 */
	private int swapLabels;
	private long timestamp;
	/**
	 * The value -1 means nothing is selected, because list positions are never negative.
	 */
	private int selectedPosition = -1;
	/**
	 * ARGB value whose leading ff alpha byte makes the highlight fully opaque.
	 */
	private int selectedColor=0xff7DA7D9;
	/**
	 * Holds two text rows, [0] and [1], each indexed by position. Only the emergency layout reads
	 * it.
	 */
	private String[][] pairTexts;
	protected ActionListener clickListener;
	/**
	 * Records the height of the main layout, measured when a row1 or row1img1 row is inflated.
	 */
	private int measuredHeight;
	/**
	 * Entry 0 colors even positions and entry 1 colors odd positions in most builders. The picture
	 * layout and the image-with-back-button layout use the reverse order. Both entries default to
	 * black.
	 */
	protected int [] stripeColors=new int[]{Color.BLACK,Color.BLACK};
	
	/**
	 * Handles a single-label row. Typeface and measurement happen only for a fresh inflation,
	 * because a recycled convertView already carries them. The text and background are bound on
	 * every call.
	 */
	private View createRow1View(int position,View convertView,ViewGroup parent){
		View row=convertView;
		if(row==null){
			LayoutInflater inflater=activity.getLayoutInflater();
			row=inflater.inflate(R.layout.row1, parent,false);
			TextView tempLabel=(TextView)row.findViewById(R.id.r1_Lbl);
			tempLabel.setTypeface(typeface);
			LinearLayout temp= (LinearLayout) row.findViewById(R.id.r1LlMain);
			temp.measure(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			measuredHeight=temp.getMeasuredHeight();

		}

		TextView label1 = (TextView) row.findViewById(R.id.r1_Lbl);
		label1.setText(getPrimaryText(position));
	

		// The background must be set on every bind because a recycled row keeps the color of the
		// position it last showed. A selected row takes selectedColor ahead of striping. For
		// example, position 3 with no selection is odd and gets stripeColors[1].
		if (selectedPosition == position) {
		    row.setBackgroundColor(selectedColor);
		} else if (position % 2 == 0) {
		    row.setBackgroundColor(stripeColors[0]);
		} else {
		    row.setBackgroundColor(stripeColors[1]);
		}
		
		return row;
		
	}
	/**
	 * Handles a label with an image beside it. The icon is a square whose side comes from
	 * Prefs.getIconSize. The row padding is the first entry of Prefs.getPaddings and is applied
	 * equally on all sides.
	 */
	private View createRow1ImgFrontView(int position,View convertView,ViewGroup parent){
		//here i have to keep the image in front
		View row=convertView;
		if(row==null){
			LayoutInflater inflater=activity.getLayoutInflater();
			row=inflater.inflate(R.layout.row1img1front, parent,false);
			TextView lbl1=(TextView)row.findViewById(R.id.r1Img1F_Lbl);
			// The style is applied first, then its shadow is removed with a zero radius, then the
			// typeface is set. Setting the typeface last keeps it from being overridden by the
			// style's text appearance.
			lbl1.setTextAppearance(activity, R.style.MyTextStyleBlack);
			lbl1.setShadowLayer(0f, 0f, 0f, Color.WHITE);
			
			lbl1.setTypeface(typeface);
			ImageView img=(ImageView)row.findViewById(R.id.r1Img1F_img);
			img.setAdjustViewBounds(true);
			int buttonSize=com.sm3.MDNew.ygn.Prefs.getIconSize(activity);
			img.getLayoutParams().width=buttonSize;
			img.getLayoutParams().height=buttonSize;
			int padding=com.sm3.MDNew.ygn.Prefs.getPaddings(activity)[0];
			row.setPadding(padding, padding, padding, padding);		
		}

		TextView label1 = (TextView) row.findViewById(R.id.r1Img1F_Lbl);
		label1.setText(getPrimaryText(position));
		
		// The image goes through the overridable imageResourceAt hook rather than reading
		// imageResources directly.
		int resIdforImage=imageResourceAt(position);
		ImageView img=(ImageView)row.findViewById(R.id.r1Img1F_img);
		img.setImageResource(resIdforImage);
		if (selectedPosition == position) {
		    row.setBackgroundColor(selectedColor);
		} else if (position % 2 == 0) {
		    row.setBackgroundColor(stripeColors[0]);
		} else {
		    row.setBackgroundColor(stripeColors[1]);
		}
		return row;
	}

	/**
	 * The base version indexes imageResources with no bounds check, so a position past the array's
	 * end throws ArrayIndexOutOfBoundsException.
	 */
	protected int imageResourceAt(int position){
		return imageResources[position];
	}
	
	/**
	 * The base version ignores position and returns the same defaultImage for every row. The
	 * position parameter lets subclasses vary it.
	 */
	protected int getDefaultImage(int position){
		return defaultImage;
	}
	/**
	 * The default image is set once, at inflation, and is not rebound per position. This builder
	 * stripes the background but never applies selectedColor.
	 */
	private View createRow1Img1View(int position,View convertView,ViewGroup parent){
		View row=convertView;
		if(row==null){
			LayoutInflater inflater=activity.getLayoutInflater();
			row=inflater.inflate(R.layout.row1img1, parent,false);
			TextView tempLabel=(TextView)row.findViewById(R.id.r1Img1B_Lbl);
			tempLabel.setTypeface(typeface);
			ImageView img=(ImageView)row.findViewById(R.id.r1Img1B_Img);
			img.setImageResource(defaultImage);
			RelativeLayout temp= (RelativeLayout) row.findViewById(R.id.r1Img1RlMain);
			temp.measure(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			measuredHeight=temp.getMeasuredHeight();
		}
		
		TextView label1 = (TextView) row.findViewById(R.id.r1Img1B_Lbl);
		label1.setText(getPrimaryText(position));

		if(position%2==0){
			row.setBackgroundColor(stripeColors[0]);
		}else{
			row.setBackgroundColor(stripeColors[1]);
		}
	
		return row;
		
	}
	
	private View createRow2View(int position,View convertView,ViewGroup parent){
		View row=convertView;
		if(row==null){
			LayoutInflater inflater=activity.getLayoutInflater();
			row=inflater.inflate(R.layout.row2, parent,false);
			
						
			// The r2_Rlbl view is hidden once at inflation. Recycled rows of this layout keep it
			// hidden.
			row.findViewById(R.id.r2_Rlbl).setVisibility(View.GONE);
			TextView tempLabel=(TextView)row.findViewById(R.id.r2_lbl1);			
			tempLabel.setTypeface(typeface);
			tempLabel=(TextView)row.findViewById(R.id.r2_lbl2);			
			tempLabel.setTypeface(typeface);
		}
		TextView tempLabel;
		tempLabel=(TextView)row.findViewById(R.id.r2_lbl1);
		tempLabel.setText(getPrimaryText(position));
		tempLabel=(TextView)row.findViewById(R.id.r2_lbl2);
		// The second label always shows the secondary text. This builder does not consult
		// swapLabels.
		tempLabel.setText(TextFormatter.format(secondaryTexts[position]));

		
		if(position==selectedPosition){
			row.setBackgroundColor(selectedColor);
		}else if(position%2==0){
			row.setBackgroundColor(stripeColors[0]);
		}else{
			row.setBackgroundColor(stripeColors[1]);
		}
	
		return row;
		
	}
	
	/**
	 * Passes the raw primary text through TextFormatter.format. Subclasses can override it to
	 * change what every builder shows as the primary text.
	 */
	protected String getPrimaryText(int position){
		return TextFormatter.format(primaryTexts[position]);
	}
	
	/**
	 * Handles a two-label row with a square icon. When both texts are equal, only one label is
	 * shown. Otherwise their order follows swapLabels.
	 */
	private View createRow2Img1View(int position,View convertView,ViewGroup parent){
		View row=convertView;
		if(row==null){
			LayoutInflater inflater=activity.getLayoutInflater();
			row=inflater.inflate(R.layout.row2img1, parent,false);
			TextView tempLabel=(TextView)row.findViewById(R.id.r2Img1_lbl1);
			tempLabel.setTypeface(typeface);
			tempLabel=(TextView)row.findViewById(R.id.r2Img1_lbl2);
			tempLabel.setTypeface(typeface);
			
			ImageView tempImg=(ImageView)row.findViewById(R.id.r2Img1_img);			
			tempImg.setAdjustViewBounds(true);
			int buttonSize=com.sm3.MDNew.ygn.Prefs.getIconSize(activity);
			tempImg.getLayoutParams().width=buttonSize;
			tempImg.getLayoutParams().height=buttonSize;
			int padding=com.sm3.MDNew.ygn.Prefs.getPaddings(activity)[0];
			row.setPadding(padding, padding, padding, padding);

		}
		
		TextView label1 = (TextView) row.findViewById(R.id.r2Img1_lbl1);
		TextView label2 = (TextView) row.findViewById(R.id.r2Img1_lbl2);
		// String.equals is called on the primary entry, so a null primary text throws. For
		// example, "Home" and "Home" show a single label, while "Home" and "Start" show both.
		if (primaryTexts[position].equals(secondaryTexts[position])) {
		    label1.setText(getPrimaryText(position));
		    // make lbl2 gone
		    label2.setVisibility(View.GONE);
		} else {
			// Visibility must be restored explicitly, because a recycled row may come from a
			// position whose texts were equal and whose second label was hidden.
			label2.setVisibility(View.VISIBLE);
			if(swapLabels==0){
			    label1.setText(getPrimaryText(position));
		        label2.setText(TextFormatter.format(secondaryTexts[position]));
			}else{
			    label1.setText(TextFormatter.format(secondaryTexts[position]));
		        label2.setText(getPrimaryText(position));
			}
		}
		ImageView ivMain = (ImageView) row.findViewById(R.id.r2Img1_img);
		ivMain.setImageResource(imageResources[position]);

		if(position==selectedPosition){
			row.setBackgroundColor(selectedColor);
		}else if(position%2==0){
			row.setBackgroundColor(stripeColors[0]);
		}else{
			row.setBackgroundColor(stripeColors[1]);
		}
		return row;
		
	}
	
	/**
	 * Handles a row in the shared row2img1fb layout, with its calendar and image panels hidden and
	 * a square emergency area shown. The paired labels come from pairTexts. Button text from
	 * secondaryTexts drives label3 and decides whether the emergency area appears.
	 */
	private View createRow2FbEmergencyView(int position,View convertView,ViewGroup parent){
		View row=convertView;
		if(row==null){
			LayoutInflater inflater=activity.getLayoutInflater();
			row=inflater.inflate(R.layout.row2img1fb, parent,false);
			row.findViewById(R.id.r2Img1FBNormalView).setVisibility(View.VISIBLE);
			row.findViewById(R.id.r2Img1FBRlCalendar).setVisibility(View.GONE);
			row.findViewById(R.id.r2Img1fbRlImg).setVisibility(View.GONE);
			TextView lbl=(TextView)row.findViewById(R.id.r2Img1fb_Lbl1);
			lbl.setTypeface(typeface);
			lbl=(TextView)row.findViewById(R.id.r2Img1fb_Lbl2);
			lbl.setTypeface(typeface);
			lbl=(TextView)row.findViewById(R.id.r2Img1fb_Lbl3);
			lbl.setTypeface(typeface);
			
			View emergRl=(MyRelativeLayout) row.findViewById(R.id.r2Img1fbRlEmergency);
			// The local padding variable is reused in turn for the emergency area's side, the icon
			// side and the row padding. Each Prefs value is applied before the variable is
			// overwritten.
			int padding=com.sm3.MDNew.ygn.Prefs.getEmergencyButtonSize(activity);
			emergRl.getLayoutParams().width=padding;
			emergRl.getLayoutParams().height=padding;

			ImageView tempImg=(ImageView)row.findViewById(R.id.r2Img1fb_imgF);
			
			tempImg.setAdjustViewBounds(true);
			padding=com.sm3.MDNew.ygn.Prefs.getIconSize(activity);
			tempImg.getLayoutParams().width=padding;
			tempImg.getLayoutParams().height=padding;
			
			padding=com.sm3.MDNew.ygn.Prefs.getPaddings(activity)[0];
			row.setPadding(padding, padding, padding, padding);
			
		}
		
		TextView label1 = (TextView) row.findViewById(R.id.r2Img1fb_Lbl1);
		TextView label2 = (TextView) row.findViewById(R.id.r2Img1fb_Lbl2);
		TextView label3 = (TextView) row.findViewById(R.id.r2Img1fb_Lbl3);
		TextView labelPh= (TextView) row.findViewById(R.id.r2Img1fbLblPh);
		MyRelativeLayout alertLayout=(MyRelativeLayout)row.findViewById(R.id.r2Img1fbRlEmergency);
		
		// Compares entry 0 with entry 1 of the pair for this position, the same way
		// createRow2Img1View compares primary with secondary text.
		if (pairTexts[0][position].equals(pairTexts[1][position])) {
		    

			label1.setText(TextFormatter.format(pairTexts[0][position]));
		    label1.setVisibility(View.VISIBLE);
		    label2.setVisibility(View.GONE);

		} else {
			label1.setVisibility(View.VISIBLE);
			label2.setVisibility(View.VISIBLE);

			if(swapLabels==0){
				label1.setText(TextFormatter.format(pairTexts[0][position]));
		        label2.setText(TextFormatter.format(pairTexts[1][position]));
			}else{
				label1.setText(TextFormatter.format(pairTexts[1][position]));
		        label2.setText(TextFormatter.format(pairTexts[0][position]));

			}
		}
		// Whitespace-only button text counts as empty. For example, "  " trims to length 0, which
		// hides both label3 and the emergency area so that no empty button is shown.
		if(secondaryTexts[position].trim().length()<1){
			label3.setVisibility(View.GONE);
			alertLayout.setVisibility(View.GONE);
		}else{
			label3.setVisibility(View.VISIBLE);
			alertLayout.setVisibility(View.VISIBLE);

			label3.setText(TextFormatter.format(secondaryTexts[position]));
		}

		labelPh.setText("");
		// The position is stored on the view itself because recycled rows move between positions.
		// The listener reads it back from the clicked view, so it reports the row as currently
		// bound. A new listener replaces the old one on every bind.
		alertLayout.setPosition(position);
		alertLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Action code 4 is sent with the row position as both of its arguments.
				clickListener.onAction(4, ((MyRelativeLayout)v).getPosition(),((MyRelativeLayout)v).getPosition());
				
			}
		});
		
		ImageView ivMain = (ImageView) row.findViewById(R.id.r2Img1fb_imgF);
		ivMain.setImageResource(imageResources[position]);

		if(position==selectedPosition){
			row.setBackgroundColor(selectedColor);
		}else if(position%2==0){
			row.setBackgroundColor(stripeColors[0]);
		}else{
			row.setBackgroundColor(stripeColors[1]);
		}
	
				
		return row;
		
	}
	
	/**
	 * Sets up the two-label row with an icon. Passing primaryTexts to super makes its length the
	 * list count, so secondaryTexts and images must be at least that long.
	 */
	public RowAdapter(Activity activity,String[] primaryTexts,String[] secondaryTexts,int[] images){
		super(activity,R.layout.row2img1,primaryTexts);
		this.activity=activity;
		this.primaryTexts=primaryTexts;
		this.secondaryTexts=secondaryTexts;
		imageResources=images;
		this.viewMode=modeRow2Img;
		swapLabels=com.sm3.MDNew.ygn.Prefs.getLabelOrder(activity);
		this.typeface=TextFormatter.getTypeface(activity);
	}
	
	/**
	 * Sets up the emergency layout. Here the count comes from buttonTexts, so pairRowTexts[0],
	 * pairRowTexts[1] and images must cover that many positions.
	 */
	public RowAdapter(Activity activity, String[][] pairRowTexts, int[] images, String[] buttonTexts, ActionListener clickListener){
		super(activity,R.layout.row2img1,buttonTexts);
		this.activity=activity;
		this.pairTexts=pairRowTexts;
		this.secondaryTexts=buttonTexts;
		imageResources=images;
		this.clickListener=clickListener;
		swapLabels=com.sm3.MDNew.ygn.Prefs.getLabelOrder(activity);
		this.viewMode=modeRow2FbEmergency;
		typeface=TextFormatter.getTypeface(activity);
	}
	
	
	/**
	 * Uses the same layout as the emergency row but hides the right-hand panel and label3. The
	 * texts come from primaryTexts and secondaryTexts instead of pairTexts.
	 */
	private View createRow2FbLabel3View(int position,View convertView,ViewGroup parent){
		View row=convertView;
		if(row==null){
			LayoutInflater inflater=activity.getLayoutInflater();
			row=inflater.inflate(R.layout.row2img1fb, parent,false);
			row.findViewById(R.id.r2Img1FBNormalView).setVisibility(View.VISIBLE);
			row.findViewById(R.id.r2Img1FBRlCalendar).setVisibility(View.GONE);
			row.findViewById(R.id.r2Img1fbRlRightLayout).setVisibility(View.GONE);
			TextView lbl=(TextView)row.findViewById(R.id.r2Img1fb_Lbl1);
			lbl.setTypeface(typeface);
			lbl=(TextView)row.findViewById(R.id.r2Img1fb_Lbl2);
			lbl.setTypeface(typeface);
			lbl=(TextView)row.findViewById(R.id.r2Img1fb_Lbl3);
			lbl.setTypeface(typeface);

			
			ImageView tempImg=(ImageView)row.findViewById(R.id.r2Img1fb_imgF);
			
			tempImg.setAdjustViewBounds(true);
			int padding=com.sm3.MDNew.ygn.Prefs.getIconSize(activity);
			tempImg.getLayoutParams().width=padding;
			tempImg.getLayoutParams().height=padding;
			
			padding=com.sm3.MDNew.ygn.Prefs.getPaddings(activity)[0];
			row.setPadding(padding, padding, padding, padding);
		}
		
		TextView label1 = (TextView) row.findViewById(R.id.r2Img1fb_Lbl1);
		TextView label2 = (TextView) row.findViewById(R.id.r2Img1fb_Lbl2);
		TextView label3 = (TextView) row.findViewById(R.id.r2Img1fb_Lbl3);
		if (primaryTexts[position].equals(secondaryTexts[position])) {
		    label1.setText(getPrimaryText(position));
		    label1.setVisibility(View.VISIBLE);
		    label2.setVisibility(View.GONE);
		} else {
			label1.setVisibility(View.VISIBLE);
			label2.setVisibility(View.VISIBLE);

			if(swapLabels==0){
				label1.setText(getPrimaryText(position));
		        label2.setText(TextFormatter.format(secondaryTexts[position]));
			}else{
				label1.setText(TextFormatter.format(secondaryTexts[position]));
		        label2.setText(getPrimaryText(position));

			}
		}
		
		//the difference from Fb
		label3.setVisibility(View.GONE);;
		
		ImageView ivMain = (ImageView) row.findViewById(R.id.r2Img1fb_imgF);
		ivMain.setImageResource(imageResources[position]);

		if(position==selectedPosition){
			row.setBackgroundColor(selectedColor);
		}else if(position%2==0){
			row.setBackgroundColor(stripeColors[0]);
		}else{
			row.setBackgroundColor(stripeColors[1]);
		}

				
		return row;
		
	}

	
	/**
	 * Handles the picture layout. When getDefaultImage(position) is 1 or more, position 0 becomes
	 * a banner and every later row shows the texts of the previous index.
	 */
	private View createRow2ImgVView(int position,View convertView,ViewGroup parent){
		View row=convertView;
		int realPosition;
		int hasPicture;
		int padding;
		if(row==null){
			LayoutInflater inflater=activity.getLayoutInflater();
			row=inflater.inflate(R.layout.row2, parent,false);
			
			row.findViewById(R.id.r2_Rlbl).setVisibility(View.GONE);
			TextView tempLabel=(TextView)row.findViewById(R.id.r2_lbl1);			
			tempLabel.setTypeface(typeface);
			tempLabel=(TextView)row.findViewById(R.id.r2_lbl2);			
			tempLabel.setTypeface(typeface);
			
			row.setPadding(0,0,0,0);
		}
		


		ImageView ivMain = (ImageView) row.findViewById(R.id.r2_imgV);

		// with a default image the first row shows it and the texts shift down by one
		if(getDefaultImage(position)>=1){
			// For example, with a default image, position 3 binds the texts at index 2. Without
			// one, position 3 binds index 3.
			realPosition=position-1;
			hasPicture=1;
		}else{
			realPosition=position;
			hasPicture=0;
		}

		// The banner's width and height come from entries [0] and [1] of Prefs.getBannerSize. The
		// label holder is hidden so that only the picture shows.
		if(position==0&&hasPicture!=0){
			// big picture
			row.setPadding(0, 0, 0, 0);
			ivMain.setImageResource(getDefaultImage(position));
			ivMain.setVisibility(View.VISIBLE);
			row.findViewById(R.id.r2_LabelHolderLl).setVisibility(View.GONE);


				int[] pictureSize=com.sm3.MDNew.ygn.Prefs.getBannerSize(activity);
				ivMain.getLayoutParams().width=pictureSize[0];
				ivMain.getLayoutParams().height=pictureSize[1];
			
		}else{
			// Both the image and the label holder have their visibility reset on every call,
			// because a recycled view may have been the banner row.
			padding=this.padding;
			row.setPadding(padding,padding,padding,padding);

			ivMain.setVisibility(View.GONE);
			row.findViewById(R.id.r2_LabelHolderLl).setVisibility(View.VISIBLE);
			
			TextView tempLabel;
			tempLabel=(TextView)row.findViewById(R.id.r2_lbl1);
			tempLabel.setText(getPrimaryText(realPosition));
			tempLabel=(TextView)row.findViewById(R.id.r2_lbl2);
			tempLabel.setText(TextFormatter.format(secondaryTexts[realPosition]));

			
			// The stripe order is reversed here. With a banner, position 1 (text index 0) is odd
			// and gets stripeColors[0].
			if(position==selectedPosition){
				row.setBackgroundColor(selectedColor);
			}else if(position%2==0){
				row.setBackgroundColor(stripeColors[1]);
			}else{
				row.setBackgroundColor(stripeColors[0]);
			}
		}
	
		return row;
		
	}
	
	/**
	 * Sets up the layout that hides label3. Its parameters differ from the first constructor only
	 * in order: here images come before secondaryTexts, which is how the two are told apart. The
	 * count is the length of primaryTexts.
	 */
	public RowAdapter(Activity activity,String[] primaryTexts,int[] images,String[] secondaryTexts){
		super(activity,R.layout.row2img1fb,primaryTexts);
		this.activity=activity;
		this.primaryTexts=primaryTexts;
		this.secondaryTexts=secondaryTexts;
		imageResources=images;
		swapLabels=com.sm3.MDNew.ygn.Prefs.getLabelOrder(activity);
		this.viewMode=modeRow2FbLabel3;
		this.typeface=TextFormatter.getTypeface(activity);
		timestamp=com.sm3.MDNew.ygn.Prefs.getTimestamp();
	}

	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every case returns directly, so there is no fall-through between builders except the
		// modeRow1 label, which shares the default.
		switch(viewMode){
		case modeRow2Img:
			return createRow2Img1View(position, convertView, parent);
		case modeRow2FbLabel3:
				return createRow2FbLabel3View(position, convertView, parent);
		case modeRow2FbEmergency:
			return createRow2FbEmergencyView(position, convertView, parent);
		case modeRow2Picture:
			return createRow2ImgVView(position, convertView, parent);
		case modeRow2FbImage:
			return createRow2FbImageView(position, convertView, parent);
		case modeRow1Img:
			return createRow1Img1View(position, convertView, parent);
		case modeRow1ImgFront:
			return createRow1ImgFrontView(position, convertView, parent);
		case modeRow2Label:
			return createRow2View(position, convertView, parent);
		case modeRow1:
		default:
			return createRow1View(position, convertView, parent);
		}
	}
/**
 * Sets up the label with a front image. No secondaryTexts are given, and the builder for this mode
 * reads only primary texts and images.
 */
public RowAdapter(Activity activity,int[] images,String[] primaryTexts){
	//form for pictures on the left
	super(activity,R.layout.row1img1,primaryTexts);
	this.activity=activity;
	this.primaryTexts=primaryTexts;
	imageResources=images;
	this.viewMode=modeRow1ImgFront;

	this.typeface=TextFormatter.getTypeface(activity);

}
public void setSelectedPosition(int position) {
    this.selectedPosition = position;
    notifyDataSetChanged(); // This will tell the adapter that the data has changed, and it should refresh its views
}

/**
 * Resets to -1, a value no position can match, and redraws so the highlight disappears.
 */
public void clearSelection() {
    this.selectedPosition = -1;
    notifyDataSetChanged();
}

/**
 * The array is stored as given and must hold at least two entries. Nothing is redrawn, so rows
 * already on screen keep their old colors until they are next bound.
 */
public void setStripeColors(int[] colors) {
	this.stripeColors = colors;
}


	/**
	 * Handles a two-label row with a front icon and a trailing clickable image. The trailing image
	 * is hidden on the last position. Elsewhere, a click on it reports its stored position through
	 * clickListener.
	 */
	private View createRow2FbImageView(int position,View convertView,ViewGroup parent){
		View row=convertView;
		if(row==null){
			LayoutInflater inflater=activity.getLayoutInflater();
			row=inflater.inflate(R.layout.row2img1fb, parent,false);
			row.findViewById(R.id.r2Img1FBNormalView).setVisibility(View.VISIBLE);
			row.findViewById(R.id.r2Img1FBRlCalendar).setVisibility(View.GONE);
			row.findViewById(R.id.r2Img1fbRlImg).setVisibility(View.VISIBLE);;
			row.findViewById(R.id.r2Img1fbRlEmergency).setVisibility(View.GONE);;

			TextView lbl=(TextView)row.findViewById(R.id.r2Img1fb_Lbl1);
			lbl.setTypeface(typeface);
			lbl=(TextView)row.findViewById(R.id.r2Img1fb_Lbl2);
			lbl.setTypeface(typeface);
			
			ImageView tempImg=(ImageView)row.findViewById(R.id.r2Img1fb_imgF);
			
			tempImg.setAdjustViewBounds(true);
			int padding=com.sm3.MDNew.ygn.Prefs.getIconSize(activity);
			tempImg.getLayoutParams().width=padding;
			tempImg.getLayoutParams().height=padding;
			
			padding=com.sm3.MDNew.ygn.Prefs.getPaddings(activity)[0];
			row.setPadding(padding, padding, padding, padding);
		}
		
		TextView label1 = (TextView) row.findViewById(R.id.r2Img1fb_Lbl1);
		label1.setText(getPrimaryText(position));
		TextView label2 = (TextView) row.findViewById(R.id.r2Img1fb_Lbl2);
		label2.setText(TextFormatter.format(secondaryTexts[position]));
		

		ImageView ivMain = (ImageView) row.findViewById(R.id.r2Img1fb_imgF);
		ivMain.setImageResource(imageResourceAt(position));
		
		//<image Right
		MyImageView imgBack = (MyImageView) row.findViewById(R.id.r2Img1fb_imgB);
		// For example, with 5 primary texts, position 4 hides the trailing image and positions 0
		// to 3 show it.
		if(position>=primaryTexts.length-1){
			imgBack.setVisibility(View.GONE);
		}else{
			imgBack.setVisibility(View.VISIBLE);
			// The position is stored on the image so the click reports the row the image is
			// currently bound to, even after recycling.
			imgBack.setPosition(position);
			imgBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clickListener.onAction(4, ((MyImageView)v).getPosition(),((MyImageView)v).getPosition());
					
					
				}
			});
		}
		// The stripe order is reversed as in the picture layout: even positions take
		// stripeColors[1].
		if(position==selectedPosition){
			row.setBackgroundColor(selectedColor);
		}else if(position%2==0){
			row.setBackgroundColor(stripeColors[1]);
		}else{
			row.setBackgroundColor(stripeColors[0]);
		}
		return row;
		
	}


}
