/*
 * Shows a city cover image, whose resource id arrives as an int intent extra, for about 1.5
 * seconds while five dot labels light from the outside inward, then opens MainCategoryNearest with
 * the same business info and finishes. readArguments must run before setupScreen, which skips the
 * splash when the id is 0. A background thread advances elapsedMillis and posts phase numbers to
 * CityCoverHandler, which colours the labels on the UI thread.
 */
package com.sm3.MDNew.Category;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.evsato.AppController;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;

import text.TextFormatter;

public class CityCoverSplashScreen extends Activity {
	
	private BusinessIntentExtraInfo businessInfo;
	private Handler dotHandler;
	private final int totalDurationMs = 1500;
	private final int stateOne = 1;
	private final int stateTwo = 2;
	private final int stateThree = 3;
	private TextView dotLabel1,dotLabel2,dotLabel3,dotLabel4,dotLabel5;
	private int activeDotColor;
	/**
	 * Written by the splash thread and compared against totalDurationMs to end the loop.
	 */
	private int elapsedMillis = 0;
	/**
	 * Image resource id taken from the intent; stays 0 when there are no extras.
	 */
	private int arrItem;
	private Typeface typeface;
	
	/**
	 * Does not finish this screen itself; both callers call finish() right after.
	 */
	private void openMainCategory(){
		
		Intent intent = new Intent(this,MainCategoryNearest.class);
		intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo),businessInfo);
		startActivity(intent);
	}
	
	private void setupScreen() {

		
		if (sm3MDNew.core == null) {
			sm3MDNew.core = new AppController(this);
			sm3MDNew.core.initialize();
		}

		typeface = TextFormatter.getTypeface(this);
		
		dotHandler = new CityCoverHandler();
		

		activeDotColor = getResources().getColor(R.color.SplashDotActive);
		
		ImageView callImgView = (ImageView)findViewById(R.id.CityCoverSplashImgCC);
		
		// An id of 0 means there is no cover to show, so the next screen opens at once.
		if(arrItem == 0){ 
			
			openMainCategory();
			finish();
			
		}else{
			
		
		callImgView.setImageResource(arrItem);
		
		bindDotLabels();

		startAnimation();
		}
	
	}

	private void readArguments() {

		businessInfo = (BusinessIntentExtraInfo) getIntent().getParcelableExtra(
				getResources().getString(
						R.string.IntentExtra_BusinessIntentInfo));
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			
		   // getInt yields 0 when the key is absent, which setupScreen treats as no cover.
		   arrItem = extras.getInt(getResources().getString(R.string.IntentExtra_Arritem));
		}

	}
	
	private void bindDotLabels() {
		dotLabel1 = (TextView) findViewById(R.id.CityCoverSplashLblDot1);
		dotLabel2 = (TextView) findViewById(R.id.CityCoverSplashLblDot2);
		dotLabel3 = (TextView) findViewById(R.id.CityCoverSplashLblDot3);
		dotLabel4 = (TextView) findViewById(R.id.CityCoverSplashLblDot4);
		dotLabel5 = (TextView) findViewById(R.id.CityCoverSplashLblDot5);

		dotLabel1.setTypeface(typeface);
		dotLabel2.setTypeface(typeface);
		dotLabel3.setTypeface(typeface);
		dotLabel4.setTypeface(typeface);
		dotLabel5.setTypeface(typeface);

	}
	
	/**
	 * Each pass sleeps 200 ms and adds 100, so 15 passes reach 1500; at 500, 1000 and 1500 the
	 * phase becomes 1, 2 and 3, and phase 3 posts stateOne + stateTwo, i.e. 3.
	 */
	private void startAnimation() {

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

							if (phase == stateOne) {
								dotHandler.sendEmptyMessage(stateOne);
							} else if (phase == stateTwo) {
								dotHandler.sendEmptyMessage(stateTwo);
							} else {

								dotHandler
										.sendEmptyMessage(stateOne + stateTwo);
							}
						}

					}

				} catch (Exception ex){
					
					
				}
				finally {
					if(isFinishing() || isDestroyed()) return; // left (or turned) during the splash: this screen opens nothing
					openMainCategory();
					// Finishing after opening the next screen keeps this splash out of the back
					// stack.
					finish();
				}

			}
		};

		splashThread.start();
	}


	
	/**
	 * Created in setupScreen on the UI thread, so handleMessage changes label colours there: 1
	 * lights labels 1 and 5, 2 labels 2 and 4, 3 the middle label.
	 */
	private class CityCoverHandler extends Handler {

		public void handleMessage(Message msg) {

			switch (msg.what) {

			case stateOne:

				dotLabel1.setTextColor(activeDotColor);
				dotLabel5.setTextColor(activeDotColor);

				break;

			case stateTwo:

				dotLabel2.setTextColor(activeDotColor);
				dotLabel4.setTextColor(activeDotColor);

				break;

			case stateOne + stateTwo:

				dotLabel3.setTextColor(activeDotColor);

				break;

			}

		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		FirebaseAnalytics t = ((sm3DIRApplication) getApplication()).getFirebaseAnalytics();
		 
		// Report the current screen to analytics.
		t.setCurrentScreen(this, getString(R.string.CityCoverSplashScreenName), null);
		
		// Hide the title bar before setting the content view
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.city_cover_splash);
		// Must come before setupScreen, which reads arrItem to choose between showing the cover
		// and skipping ahead.
		readArguments();
		setupScreen();

	}

	@Override
	protected void onResume() {

		super.onResume();

		// Recreates and initialises the shared core if it is null when the screen resumes.
		if (sm3MDNew.core == null) {
			sm3MDNew.core = new AppController(this);
			sm3MDNew.core.initialize();
		}

	}
	
	
}
