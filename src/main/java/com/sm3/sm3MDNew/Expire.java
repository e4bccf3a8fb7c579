/*
 * An Activity that shows a localized title and message with two buttons: one goes straight to the
 * main screen, the other checks for a newer version. onCreate logs the screen with Firebase
 * Analytics, makes sure the shared AppController in sm3MDNew.core exists, and reads its typeface
 * and language index before building views, since setupViews uses both to pick fonts and strings.
 * Both buttons end by starting MainVerHzScroll and finishing this activity.
 */
package com.sm3.sm3MDNew;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.evsato.AppController;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;

import theme.ThemeColors;

import text.TextFormatter;

public class Expire extends Activity{
	
	private Typeface typeface;
	private int languageIndex;
	
	/**
	 * Finishing after the start removes this screen from the back stack, so Back does not return
	 * to it.
	 */
	private void openMainAndFinish() {
		startActivity(new Intent(Expire.this, MainVerHzScroll.class));
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((sm3DIRApplication) getApplication()).getFirebaseAnalytics().setCurrentScreen(this,
				this.getResources().getString(R.string.ExpireScreenName), null);
		// Must come before setContentView; Android rejects window feature requests once content
		// has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		initData();
		setContentView(R.layout.expire);
		setupViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the shared controller if it is null when the activity resumes, the same check
		// initData makes.
		if (sm3MDNew.core == null){
			sm3MDNew.core = new AppController(this);
		    sm3MDNew.core.initialize();
		}
	}
	
	private void setupViews() {
		ThemeColors designer = new ThemeColors();

		// Fill Text
		TextView txtTitle = (TextView) findViewById(R.id.txtExpTitle);
		txtTitle.setTypeface(typeface);
		// languageIndex picks the entry of each string array, so every array used here needs an
		// entry at that index.
		txtTitle.setText(TextFormatter.format(getResources().getStringArray(
				R.array.DataExpiredTitles)[languageIndex]));

		txtTitle.setBackgroundColor(designer.getColors()[0]);

		TextView txtMessage = (TextView) findViewById(R.id.txtExpText);
		txtMessage.setTypeface(typeface);
		txtMessage.setText(TextFormatter.format(getResources().getStringArray(
				R.array.expire)[languageIndex]));
		sm3MDNew.core.linkify(txtMessage, 15,
				getResources().getColor(R.color.TextLinkColor));

		RelativeLayout rlActivity = (RelativeLayout) findViewById(R.id.rlExpire);
		rlActivity.setBackgroundColor(designer.getBackgroundColor());
		
		LinearLayout rlBtnBar = (LinearLayout) findViewById(R.id.rlBtnBar);
		rlBtnBar.setBackgroundColor(designer.getBackgroundColor());
		
		Button btnSkip = (Button) findViewById(R.id.btnExpOk);
		btnSkip.setTypeface(typeface);
		btnSkip.setText(TextFormatter.format(getResources().getStringArray(
				R.array.updExpBtnSkip)[languageIndex]));
		btnSkip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openMainAndFinish();
			}
		});
		
		Button btnDownload = (Button) findViewById(R.id.btnExpDownload);
		btnDownload.setTypeface(typeface);
		btnDownload.setText(TextFormatter.format(getResources()
				.getStringArray(R.array.updExpBtnUpdate)[languageIndex]));
		btnDownload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				checkForUpdate();
			}
		});
	}
	
	private void initData() {
		if (sm3MDNew.core == null)
		{
			sm3MDNew.core = new AppController(this);
			sm3MDNew.core.initialize();
		}
		AppController core = sm3MDNew.core;
		typeface = core.typeface;
		languageIndex = core.getLanguageIndex(this);
	}
	
	private void checkForUpdate() {
		AppController core = sm3MDNew.core;
		// Checks against the second product code and the current version code passed as text.
		String[] versionUpdates = core.feedUpdater.checkVersion(this,
				getResources().getStringArray(R.array.pdtCds)[1], ""
						+ sm3MDNew.core.getVersionCode(Expire.this));
		// Result cases: null shows the no-connection message; an array shorter than two shows its
		// first element; a non-empty second element is opened as a URI in a viewer; an empty
		// second element shows that no new version exists.
		if (versionUpdates != null) {
			if (versionUpdates.length < 2) {
				Toast.makeText(Expire.this, versionUpdates[0],
						Toast.LENGTH_SHORT).show();
			} else if (!versionUpdates[1].equals("")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(versionUpdates[1])));
			} else {
				Toast.makeText(
						Expire.this,
						getResources().getStringArray(
								R.array.NoNewVersionAvailable)[languageIndex],
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(
					Expire.this,
					getResources().getStringArray(R.array.NoInternetConnection)[languageIndex],
					Toast.LENGTH_SHORT).show();
		}
		// Runs in every case, so the main screen opens even while a viewer is launched for the
		// download link.
		openMainAndFinish();
	}
}
