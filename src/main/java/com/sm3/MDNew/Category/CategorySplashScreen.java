/*
 * Shows an image chosen from the first nearby row of the incoming business info for about 1.5
 * seconds, lighting five dot labels from the outside inward, then opens another screen. onCreate
 * reads the intent extra before initScreen derives the row and the image id from it; an empty id
 * skips the splash and opens the business screen at once. A background thread advances the shared
 * elapsedMillis counter and posts phase numbers to SplashHandler, which colours the labels on the
 * UI thread. A tap on the image sets dotTapped and moves the counter to the end, so the loop stops
 * early and the detail or branch screen opens instead of the business screen.
 */
package com.sm3.MDNew.Category;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.evsato.AppController;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;

public class CategorySplashScreen extends Activity {
	
	private BusinessIntentExtraInfo businessInfo;
	private String[] splashRow;
	private String splashImageId;
	private ImageView splashImage;
	private Handler animHandler;
	private final int stateWaiting = 1;
	private final int stateTapped = 2;
	private Typeface typeface;
	private final int totalDurationMs = 1500;
	private TextView waitLabel1,waitLabel2,waitLabel3,waitLabel4,waitLabel5;
	private int activeDotColor;
	private int dotTapped;
	private final int resultNone = 0;
	private final int resultBranch = 1;
	private final int resultBusiness = 1;
	private final int resultDetail = 2;
	private final int resultOther = 3;
	private int elapsedMillis = 0;
	
	/**
	 * Gives the branch and detail screens their own copy to change, so businessInfo keeps its
	 * phones, title and items; returns null when clone throws.
	 */
	private BusinessIntentExtraInfo cloneInfo() {
		BusinessIntentExtraInfo businessInfoClone = null;
		try {
		            // Cloning the business info
					businessInfoClone = businessInfo.clone();
		            
		} catch (CloneNotSupportedException ne) {
			        // If clone() for businessInfo object throws an exception 
					ne.printStackTrace();
		}
		return businessInfoClone;
	}
	
	/**
	 * Request code resultBranch makes onActivityResult open the business screen once the branch
	 * screen returns.
	 */
	private void openBranch(){
		
		BusinessIntentExtraInfo businessCloneInfo = cloneInfo();
		
		
		//Rebuild businessCloneInfo object according to branch contact info.
		businessCloneInfo.setPhones(splashRow);
		// The title becomes the icon resource number for column 8 of the row, looked up with first
		// argument 2 and written as text.
		businessCloneInfo.setTitle(""+ sm3MDNew.core.getIconResource(2, Integer.parseInt(splashRow[8])));
		
		Intent intent = new Intent(CategorySplashScreen.this,Branch.class);
		intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo),businessCloneInfo);
		intent.putExtra(getResources().getString(R.string.IntentExtra_Arritem), false);	
		intent.putExtra(getResources().getString(R.string.IntentExtra_IsShowSpeedDial), true);
		startActivityForResult(intent,resultBranch);
	}
	
	/**
	 * Passes businessInfo unchanged and finishes, so going back from Business does not return to
	 * this splash.
	 */
	private void openBusiness(){
		
		Intent intent = new Intent(CategorySplashScreen.this,Business.class);
		intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo),businessInfo);
		startActivity(intent);
		finish();
		
	}
	
	
	/**
	 * Builds the copy the same way as openBranch, but also clears its item list and uses request
	 * code resultDetail.
	 */
	private void openBusinessDetail(){
		
         BusinessIntentExtraInfo businessCloneInfo = cloneInfo();
		
		//Rebuild businessCloneInfo object according to branch contact info.
		
		businessCloneInfo.setPhones(splashRow);
		businessCloneInfo.setTitle(""+ sm3MDNew.core.getIconResource(2, Integer.parseInt(splashRow[8])));
		businessCloneInfo.setAllItems(null);
		
		Intent intent = new Intent(CategorySplashScreen.this,BusinessDetailMain.class);
		intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo),businessCloneInfo);
		startActivityForResult(intent,resultDetail);
	}
	
	
	/**
	 * Must run after setContentView and readBusinessInfo, because it looks up views and reads
	 * businessInfo.
	 */
	private void initScreen() {

		
		if (sm3MDNew.core == null) {
			sm3MDNew.core = new AppController(this);
			sm3MDNew.core.initialize();
		}

		animHandler = new SplashHandler();

		typeface = sm3MDNew.core.typeface;

		activeDotColor = getResources().getColor(R.color.SplashDotActive);
		
		// Only the first entry of the first nearby group is used; a null first group leaves
		// splashRow null, so the image id below is empty.
		splashRow = businessInfo.getNearbyItems()[0] != null
				? businessInfo.getNearbyItems()[0][0] : null;
		
		splashImageId = splashRow != null
				? ""+ sm3MDNew.core.getIconResource(3, Integer.parseInt(splashRow[8])) : "";

		// With no image to show, the screen goes straight to the business screen.
		if(splashImageId.equals("")){
			openBusiness();
			finish();
		}else{
				
		
		splashImage = (ImageView) findViewById(R.id.SplashImgV);
		splashImage.setImageResource(Integer.parseInt(splashImageId));
		
		splashImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Only the first tap counts: dotTapped starts at 0 and becomes 2, so later taps
				// fail this test.
				if(dotTapped == resultNone){
					
					dotTapped = stateTapped;
					
					// Moving the counter to the end makes the loop exit after its current sleep.
					elapsedMillis = totalDurationMs;
					
				}
			}
		});
		

		bindWaitLabels();

		startProgressThread();
		}

	}

	private void readBusinessInfo() {

		businessInfo = (BusinessIntentExtraInfo) getIntent().getParcelableExtra(
				getResources().getString(
						R.string.IntentExtra_BusinessIntentInfo));

	}
	
	private void bindWaitLabels() {
		waitLabel1 = (TextView) findViewById(R.id.SplashWaitLbl1);
		waitLabel2 = (TextView) findViewById(R.id.SplashWaitLbl2);
		waitLabel3 = (TextView) findViewById(R.id.SplashWaitLbl3);
		waitLabel4 = (TextView) findViewById(R.id.SplashWaitLbl4);
		waitLabel5 = (TextView) findViewById(R.id.SplashWaitLbl5);

		waitLabel1.setTypeface(typeface);
		waitLabel2.setTypeface(typeface);
		waitLabel3.setTypeface(typeface);
		waitLabel4.setTypeface(typeface);
		waitLabel5.setTypeface(typeface);

	}

	/**
	 * Each pass sleeps 200 ms and adds 100, so reaching 1500 takes 15 passes; at 500, 1000 and
	 * 1500 the phase becomes 1, 2 and 3 and that number is posted. After a tap the counter usually
	 * goes from 1500 to 1600 without posting the remaining phases.
	 */
	private void startProgressThread() {

		Thread splashThread = new Thread() {

			int phase = 0;
			public void run() {

				try {

					super.run();

					while (elapsedMillis < totalDurationMs) {
						Thread.sleep(200);
						elapsedMillis += 100;

						if (elapsedMillis % 500 == 0) {

							phase++;

							if (phase == stateWaiting) {
								animHandler.sendEmptyMessage(stateWaiting);
							} else if (phase == stateTapped) {
								animHandler.sendEmptyMessage(stateTapped);
							} else {

								animHandler
										.sendEmptyMessage(stateWaiting + stateTapped);
							}
						}

					}

				} catch (Exception ex) {

				}finally{ 					
					if(isFinishing() || isDestroyed()) return; // left (or turned) during the splash: this screen opens nothing
					// After a tap, an empty column 11 in the row opens the detail screen and any
					// other value opens the branch screen; without a tap the business screen
					// opens.
					if(dotTapped == stateTapped){
						
						   if(splashRow[11].equals("")){ 
					    	
							   openBusinessDetail();
						   }else { 

							   openBranch();
					      }
					}else{
						openBusiness();
					}
				}
				
			}
		};

		splashThread.start();
	}
	
	/**
	 * Created in initScreen on the UI thread, so the label colours change on that thread: phase 1
	 * lights labels 1 and 5, phase 2 labels 2 and 4, phase 3 the middle label.
	 */
	class SplashHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case stateWaiting:

				waitLabel1.setTextColor(activeDotColor);
				waitLabel5.setTextColor(activeDotColor);

				break;

			case stateTapped:

				waitLabel2.setTextColor(activeDotColor);
				waitLabel4.setTextColor(activeDotColor);

				break;

			case stateWaiting + stateTapped:

				waitLabel3.setTextColor(activeDotColor);

				break;

			}

		}

	};

	@Override
	public void finish() {

		super.finish();

	}
	
	/**
	 * Returning from the branch or detail screen (request codes 1 and 2) opens the business
	 * screen, which also finishes this one; any other request code just finishes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		
		if(requestCode == resultBranch || requestCode == resultDetail) {
			
			openBusiness();
		} else
		{
			
			finish();
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		FirebaseAnalytics t = ((sm3DIRApplication) getApplication())
				.getFirebaseAnalytics();
		// Report the current screen to analytics.
		t.setCurrentScreen(this,getString(R.string.CategorySplashScreenName),
				null);

		// Read before initScreen, which takes the splash row from businessInfo.
		readBusinessInfo();
		// Hide the title bar before setting the content view
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splashscreen);
		initScreen();

	}

	protected void onResume() {

		super.onResume();

		// Recreates the shared core if it is null when the screen resumes.
		if (sm3MDNew.core == null) {
			sm3MDNew.core = new AppController(this);
		}

	}

	

}
