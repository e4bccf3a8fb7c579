package com.sm3.MDNew.Category;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.evsato.AppController;

import analytics.AnalyticsKeys;

import text.TextFormatter;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.myGifView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Shows one splash, either a downloaded GIF, a downloaded bitmap or a bundled drawable named
 * resourcePrefix plus splashName, for displayDelayMs and then finishes. If none can be shown, it
 * finishes at once.
 */
public class AppSplashScreen extends Activity {

    private int displayDelayMs = 5000;

    private Bitmap splashBitmap = null;
    private String splashName = null;
    private String gifPath = null;
    private boolean isGif = false;

    private String resourcePrefix = "splash_";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((sm3DIRApplication) this.getApplication()).getFirebaseAnalytics()
                .setCurrentScreen(this, this.getResources().getString(R.string.AppSplashScreenScreenName), null);

        // Must come before setContentView, which initViews calls. Android rejects window features
        // requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // initViews creates sm3MDNew.core when it is null, and loadSplashData relies on it, so
        // this order must stay.
        this.initViews();
        this.loadSplashData();
        this.showSplash();
    }

    private Typeface typeface;

    private void initViews(){
        this.setContentView(R.layout.main_splashscreen);

        if (sm3MDNew.core == null) sm3MDNew.core = new AppController(this);

        typeface = sm3MDNew.core.typeface;

        TextView lbl1 = (TextView) this.findViewById(R.id.mainSplashLbl1);
        lbl1.setText(TextFormatter.format(this.getResources().getString(R.string.MainSplash1)));
        lbl1.setTypeface(this.typeface);

        TextView lbl2 = (TextView) this.findViewById(R.id.mainSplashLbl2);
        lbl2.setText(TextFormatter.format(this.getResources().getString(R.string.MainSplash2)));
        lbl2.setTypeface(this.typeface);

        TextView lblVer = (TextView) this.findViewById(R.id.MainSplashLblVersion);
        lblVer.setText("v "+this.getResources().getString(R.string.Version));
        lblVer.setTypeface(this.typeface);

        View rlEmr = this.findViewById(R.id.MainSplashRlEmergency);
        rlEmr.setVisibility(View.GONE);
    }

    private void loadSplashData(){

        int gTW = sm3MDNew.core.getLanguageIndex(this);

        TextView lbl0 = (TextView) this.findViewById(R.id.MainSplashRlSplash2LblWait);
        lbl0.setVisibility(View.VISIBLE);
        // The language index selects the label, so PleaseWaitLabels needs an entry for every index
        // getLanguageIndex can return.
        lbl0.setText(TextFormatter.format(this.getResources().getStringArray(R.array.PleaseWaitLabels)[gTW]));
        lbl0.setTypeface(this.typeface);

        String langId = "" + gTW;

        // A null result means no active splash, so the fields keep their defaults and only the
        // bundled drawable "splash_null" is tried. Only the first row is used.
        String[][] data = sm3MDNew.core.database.getActiveSplashes(System.currentTimeMillis());
        if (data!=null){
            String ofl = sm3MDNew.core.toLocalPath(sm3MDNew.core.getLocalizedValue(data[0][1], langId), sm3MDNew.core.store.getStorageRoot());
            String ol = sm3MDNew.core.getLocalizedValue(data[0][2], langId);
            String thumb = sm3MDNew.core.getLocalizedValue(data[0][5], langId);
            String ext = data[0][4];
            // Column 4 takes priority, and column 3 is used only when it is null or empty.
            if (ext==null || ext.equals("")) ext = data[0][3];

            splashName = data[0][0];

            // The match is trimmed and case-insensitive and needs the leading dot, so " .GIF"
            // counts and "gif" does not.
            isGif = ext.trim().equalsIgnoreCase(".gif");

            File ofFl = new File(ofl);

            if (ofFl.exists()){
                if (isGif) this.gifPath = ofl;
                else splashBitmap = sm3MDNew.core.readBitmap(ofl);
            } else {
                splashBitmap = null;
                gifPath = null;
                // download

                sm3MDNew.core.queueDownload(this, AnalyticsKeys.SPLASH_TABLE, splashName, null, ol, ofl, thumb, ext, RelativeLayout.class.getName(), 5, -1, sm3MDNew.core.store.getStorageRoot()+sm3MDNew.core.feedUpdater.splashPath);
            }
        }
    }

    private void showSplash(){

        boolean isVis = false;

        if (this.isGif){
            isVis = this.showGifSplash();
        } else {
            if (splashBitmap!=null){
                isVis = true;

                this.findViewById(R.id.MainSplashRlSplash).setVisibility(View.GONE);
                this.findViewById(R.id.MainSplashRlSplash2).setVisibility(View.VISIBLE);

                ImageView img = (ImageView) this.findViewById(R.id.MainSplashImg2);

                TextView vTxt = (TextView) this.findViewById(R.id.MainSplashRlSplash2LblVersion);
                vTxt.setText("v "+this.getResources().getString(R.string.Version));
                vTxt.setTypeface(this.typeface);

                img.setImageBitmap(splashBitmap);
                img.setAdjustViewBounds(true);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                // getIdentifier returns 0 when no drawable has this name, which leaves isVis
                // false.
                String resource = this.resourcePrefix + splashName;
                int resourceId = this.getResources().getIdentifier(resource, "drawable", this.getPackageName());
                if (resourceId>0){
                    isVis = true;

                    this.findViewById(R.id.MainSplashRlSplash).setVisibility(View.GONE);
                    this.findViewById(R.id.MainSplashRlSplash2).setVisibility(View.VISIBLE);

                    ImageView img = (ImageView) this.findViewById(R.id.MainSplashImg2);

                    TextView vTxt = (TextView) this.findViewById(R.id.MainSplashRlSplash2LblVersion);
                    vTxt.setText("v "+this.getResources().getString(R.string.Version));
                    vTxt.setTypeface(this.typeface);

                    img.setImageResource(resourceId);
                }
            }
        }
        if (isVis){
            // The wait runs off the UI thread so the splash stays drawn. An interrupt ends the
            // wait early, and the activity still finishes.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(AppSplashScreen.this.displayDelayMs);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    AppSplashScreen.this.finish();
                }
            });
            thread.start();
        } else {
            AppSplashScreen.this.finish();
        }
    }

    /**
     * Returns true only when the GIF view was set up. A false result makes showSplash finish
     * immediately.
     */
    private boolean showGifSplash(){

        boolean isDone = false;

        int[] wH = sm3MDNew.core.getScreenSize(this);

        int vHei = sm3MDNew.core.getStatusBarHeight(this);

        if (this.gifPath!=null){
            isDone = true;
            this.findViewById(R.id.MainSplashRlSplash).setVisibility(View.GONE);
            this.findViewById(R.id.MainSplashRlSplash2).setVisibility(View.VISIBLE);
            this.findViewById(R.id.MainSplashImg2).setVisibility(View.GONE);

            TextView vTxt = (TextView) this.findViewById(R.id.MainSplashRlSplash2LblVersion);
            vTxt.setText("v "+this.getResources().getString(R.string.Version));
            vTxt.setTypeface(this.typeface);

            myGifView gifv = (myGifView) this.findViewById(R.id.MainSplashMyGifV);
            gifv.setVisibility(View.VISIBLE);
            InputStream is = null;
            try {
                is = new FileInputStream(this.gifPath);
                gifv.setImage(is);
                // The status bar height is subtracted from the screen height. For example,
                // 1080x1920 with a 63 px bar gives a size of 1080x1857.
                gifv.setSize(wH[0], wH[1]-vHei);
                gifv.setIsNeedCanvasScale(true);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try{
                        is.close();
                    } catch (Exception ignored) {}
                }
            }
            // This runs even when opening or reading the file failed.
            gifv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            String resource = this.resourcePrefix + splashName;
            int resourceId = this.getResources().getIdentifier(resource, "drawable", this.getPackageName());
            if (resourceId>0){
                isDone = true;
                this.findViewById(R.id.MainSplashRlSplash).setVisibility(View.GONE);
                this.findViewById(R.id.MainSplashRlSplash2).setVisibility(View.VISIBLE);
                this.findViewById(R.id.MainSplashImg2).setVisibility(View.GONE);

                TextView vTxt = (TextView) this.findViewById(R.id.MainSplashRlSplash2LblVersion);
                vTxt.setText("v "+this.getResources().getString(R.string.Version));
                vTxt.setTypeface(this.typeface);

                myGifView gifv = (myGifView) this.findViewById(R.id.MainSplashMyGifV);
                gifv.setVisibility(View.VISIBLE);
                gifv.loadMovie(1, ""+resourceId);

                gifv.setSize(wH[0], wH[1]-vHei);
                gifv.setIsNeedCanvasScale(true);
                gifv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }



        return isDone;
    }
}
