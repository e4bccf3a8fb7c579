/*
 * Shows an update prompt on the splash layout, driven by a string array passed in the launching
 * Intent under "UpdateInfo". onCreate logs the screen to Firebase Analytics, reads that array,
 * inflates the splash layout and then builds the notice panel, so the array is read before
 * setupNoticeView uses it. The first entry of the array picks the wording of the second button,
 * and the second entry is the address opened by the first button. Both buttons end the activity.
 */
package com.sm3.sm3MDNew;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.evsato.AppController;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;

import theme.ThemeColors;

import text.TextFormatter;

public class UpdateFormShow extends Activity {

    /**
     * Values from the "UpdateInfo" extra: index 0 is parsed as an integer flag and index 1 as a
     * Uri. The field stays null when the Intent carries no extras.
     */
    private String[] updateInfo;

    private Typeface typeface;

    /**
     * Reuses the splash layout as a notice screen by hiding the splash and emergency panels and
     * showing only the notice panel. The language index mm selects one entry from each localized
     * string array, so every array used here needs an entry at that index.
     */
    private void setupNoticeView() {
        // The shared controller is created on demand when the static field is empty, so the
        // language index and typeface below are available.
        if (sm3MDNew.core == null) {
            sm3MDNew.core = new AppController(this);
            sm3MDNew.core.initialize();
        }
        int mm = sm3MDNew.core.getLanguageIndex(this);

        findViewById(R.id.MainSplashRlSplash).setVisibility(View.GONE);
        findViewById(R.id.MainSplashRlSplash2).setVisibility(View.GONE);
        findViewById(R.id.MainSplashRlEmergency).setVisibility(View.GONE);

        typeface = sm3MDNew.core.typeface;

        RelativeLayout rlNotice = (RelativeLayout) findViewById(R.id.MainSplashRlNoti);
        rlNotice.setVisibility(View.VISIBLE);

        ThemeColors themeColors = new ThemeColors();
        rlNotice.setBackgroundColor(themeColors.getBackgroundColor());

        // Only the second entry of the padding array is used, for all four sides of the notice
        // text.
        int padding = com.sm3.MDNew.ygn.Prefs.getPaddings(this)[1];

        TextView tvNotice = (TextView) findViewById(R.id.MainSplashLblNoti);
        String[] noticeInfo = getResources().getStringArray(R.array.UpdateFormInfoText);
        tvNotice.setText(TextFormatter.format(noticeInfo[mm]));
        tvNotice.setTypeface(typeface);
        tvNotice.setPadding(padding, padding, padding, padding);

        Button btnOK = (Button) findViewById(R.id.MainSplashBtnOK);
        Button btnCancel = (Button) findViewById(R.id.MainSplashBtnCancel);

        String[] requestBtnUpdate = getResources().getStringArray(R.array.updExpBtnUpdate);
        btnOK.setText(TextFormatter.format(requestBtnUpdate[mm]));

        // A first value of 1 marks a forced update, so the second button exits instead of cancelling
        if (Integer.parseInt(updateInfo[0]) == 1) {
            String[] requestBtnExit = getResources().getStringArray(R.array.updExpBtnExit);
            btnCancel.setText(TextFormatter.format(requestBtnExit[mm]));
        } else {
            String[] requestBtnCancel = getResources().getStringArray(R.array.updExpBtnCancel);
            btnCancel.setText(TextFormatter.format(requestBtnCancel[mm]));
        }

        btnOK.setTypeface(typeface);
        btnCancel.setTypeface(typeface);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the update address with any activity that handles ACTION_VIEW, then closes
                // this prompt.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo[1])));
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whether it is labelled exit or cancel, this button only closes the prompt.
                finish();
            }
        });
    }


    private void readUpdateInfo() {
        Bundle infoBundle = getIntent().getExtras();
        if (infoBundle != null) {
            updateInfo = infoBundle.getStringArray("UpdateInfo");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the shared analytics instance.
        sm3DIRApplication application = (sm3DIRApplication) getApplication();
        FirebaseAnalytics aTracker = application.getFirebaseAnalytics();
        aTracker.setCurrentScreen(this, getResources().getString(R.string.UpdateFormShowScreenName), null);

        readUpdateInfo();

        setContentView(R.layout.main_splashscreen);
        setupNoticeView();
    }
}
