/*
 * Runs the app's launch screen. It shows a title and emergency-call buttons, asks for runtime
 * permissions, picks a downloaded or bundled splash image, and then hands off to the main screen
 * or an expiry screen. The work is split across threads: one loads the cover-item arrays, and one
 * prepares the shared core data and waits out a five-second minimum. A timer thread posts to a
 * handler after two seconds to swap in the splash image. Navigation happens once, guarded by the
 * navigated flag, and is held back while the permission dialog, favourites or a business detail
 * screen is open; proceedIfReady or onActivityResult then resume it.
 */
package com.sm3.sm3MDNew;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import app.evsato.AppController;

import com.sm3.MDNew.Category.Branch;
import com.sm3.MDNew.Category.BusinessDetailMain;
import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.ScrollingTextView;
import com.sm3.myCom.ui.myGifView;
import com.sm3.sm3MDNew.Tutorial.MainVerHzScrollTutorial;
import com.sm3.sm3MobileDirectory.Favourite.Favourite;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

import analytics.AnalyticsKeys;
import phone.CallState;
import text.TextFormatter;

public class SplashScreen extends Activity {
	/**
	 * Request codes passed to startActivityForResult and requestPermissions; onActivityResult and
	 * onRequestPermissionsResult match on these values, so each must stay distinct.
	 */
	private int favouriteRequest=1,permissionRequest=2,returnRequest=3,businessRequest=4;
	private boolean isGif;
	/**
	 * splashName is the current splash record's name; the drawable fallback looks up "splash_"
	 * plus this name.
	 */
	private String gifPath,splashPrefix="splash_",splashName;
	private int languageIndex;
	private Typeface typeface;
	private Handler handler;
	/**
	 * splashDelay is how long the timer thread waits before posting to the handler.
	 * emergencyHeight is measured in setupEmergencyButtons and taken off the GIF view's height.
	 */
	private int splashDelay = 2000,emergencyHeight;
	
	private CallState dialer;
	private boolean favouriteOpened;
	/**
	 * Set while the permission dialog or system prompt is outstanding, so prepareAndRoute does not
	 * navigate underneath it.
	 */
	private boolean permissionPending;
	private String[] pendingPermissions;
	
	private String[] itemData,itemExtras,itemTags,extraItems;
	private String[][][] itemGroups;
	
	
	private boolean businessOpened=false;
	private boolean ready=true;
	/**
	 * minTimeElapsed is set by the background preparation thread, splashShown by the handler, and
	 * navigated by whichever path launches the next screen first; the flag keeps launchNext from
	 * running twice.
	 */
	private boolean minTimeElapsed=false,splashShown=false,navigated=false; 
	
	private Bitmap splashBitmap;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sm3DIRApplication application=(sm3DIRApplication)getApplication();
		  application.getFirebaseAnalytics().setCurrentScreen(this, this.getResources().getString(R.string.SplashScreenName),null);
        handler=new SplashHandler();
        dialer=new CallState(this);
        
        // The shared core may already exist from an earlier launch; it must exist before the
        // language index and every later step that reads it.
        if(sm3MDNew.core==null){
        	sm3MDNew.core=new AppController(this);
        }
        
        languageIndex=sm3MDNew.core.getLanguageIndex(SplashScreen.this);
     
        // Must run before setContentView, which initSplashView calls; Android throws if a window
        // feature is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
      //Set No Title
     	// set splash screen content
     initSplashView();
        
      // Permissions are requested before loading starts so that permissionPending is already set
      // when prepareAndRoute checks it.
      requestPermissions();
    	loadSplashImage();	  // get image
    	  
     startLoading();
    }
    
	
	/**
	 * Created in onCreate on the main thread, so handleMessage runs on the UI thread and may touch
	 * views. It is posted once by the timer in startLoading, after splashDelay.
	 */
	private class SplashHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
			if(ready){
            	
            	// itemData is filled by the loadItemData thread; if that thread has not finished
            	// or there is no cover, the cover block stays hidden.
            	if(itemData!=null){
            		showAppCover();
            	}
            	splashShown=true;
            	if(isGif)
            		showGifSplash();
            	else
            	{
            		// A bitmap exists only when loadSplashImage found the preview file on disk.
            		// Otherwise a bundled drawable named "splash_"+splashName is tried, and if
            		// none exists the initial title layout stays on screen.
            		if(splashBitmap!=null)
            		{
            			findViewById(R.id.MainSplashRlSplash).setVisibility(View.GONE);
            			findViewById(R.id.MainSplashRlSplash2).setVisibility(View.VISIBLE);
            			ImageView splashImg=(ImageView)findViewById(R.id.MainSplashImg2);
            			TextView splashVersion=(TextView)findViewById(R.id.MainSplashRlSplash2LblVersion);
            			splashVersion.setText("v " + getResources().getString(R.string.Version) );
            			splashVersion.setTypeface(TextFormatter.getTypeface(SplashScreen.this));
            			splashImg.setImageBitmap(splashBitmap);
            			splashImg.setAdjustViewBounds(true);
            		}
            		else
            		{
            			
            			String imgId=splashPrefix+splashName;
            			// getIdentifier returns 0 when no such drawable exists, which the check
            			// below relies on.
            			int resImg=SplashScreen.this.getResources().getIdentifier(imgId, "drawable", SplashScreen.this.getPackageName());
            			if(resImg>0){
            				findViewById(R.id.MainSplashRlSplash).setVisibility(View.GONE);
                			findViewById(R.id.MainSplashRlSplash2).setVisibility(View.VISIBLE);
                			ImageView splashImg=(ImageView)findViewById(R.id.MainSplashImg2);
                			TextView splashVersion=(TextView)findViewById(R.id.MainSplashRlSplash2LblVersion);
                			splashVersion.setText("v " + getResources().getString(R.string.Version) );
                			splashVersion.setTypeface(TextFormatter.getTypeface(SplashScreen.this));
                			splashImg.setImageResource(resImg);
            			}
            		}           		
            	}
            }
        }
    };

	
	/**
	 * Builds the first layout: the title, an optional subtitle hidden when sm3MDNew.flag is set,
	 * the version label and the emergency bar.
	 */
	private void initSplashView()
	{
		setContentView(R.layout.main_splashscreen);
      	typeface=TextFormatter.getTypeface(SplashScreen.this);
      	
        TextView splashTile=(TextView)findViewById(R.id.mainSplashLbl1);
        splashTile.setText(TextFormatter.format(SplashScreen.this.getResources().getString(R.string.MainSplash1)));
      
		splashTile.setTypeface(typeface);
		
		TextView splashSubTitleText=(TextView)findViewById(R.id.mainSplashLbl2);
		if(sm3MDNew.flag){
			splashSubTitleText.setVisibility(View.GONE);
		}else{
			splashSubTitleText.setVisibility(View.VISIBLE);
			splashSubTitleText.setText(TextFormatter.format(getResources().getString(R.string.MainSplash2)));
			splashSubTitleText.setTypeface(typeface);
		}
		
		//for version
		
		TextView splashVersion=(TextView)findViewById(R.id.MainSplashLblVersion);
		
		splashVersion.setText("v " + getResources().getString(R.string.Version) );
		splashVersion.setTypeface(typeface);
		 setupEmergencyButtons();
		
      
	}
	
	/**
	 * Expired when the current time in milliseconds is past the stored expire value, which is
	 * widened from int to long before the compare.
	 */
	private boolean isExpired(){
		int i=sm3MDNew.core.store.getExpireTime();
		long dt=(long)i;
		boolean it=(System.currentTimeMillis()>dt);
		return it;
	}
	
	/**
	 * Collects each dangerous permission still needed into pendingPermissions. If any are needed,
	 * it shows the app's explanation dialog and only asks the system after "continue" is tapped.
	 * With none needed, or below API 23, it goes straight to location registration (unless
	 * playDir) and clears the pending state.
	 */
	private void requestPermissions(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

			Vector<String> requestedPermissions=new Vector<String>();
			// On API 33+, POST_NOTIFICATIONS is added when notifications are off, or otherwise
			// when the permission itself is not granted.
			if(Build.VERSION.SDK_INT>=33){
				//request android 13 permission to post notification
				if(!NotificationManagerCompat.from(SplashScreen.this).areNotificationsEnabled()){
					requestedPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
				}else{

					if(needsPermission( Manifest.permission.POST_NOTIFICATIONS)){
						requestedPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
					}

				}
			}
            //request coarse location
            if(needsPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
            
                    requestedPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            //request fine location
            if(needsPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            	
                    requestedPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

            //request direct call
            if(needsPermission(Manifest.permission.CALL_PHONE)){
                // CALL_PHONE is asked for only when the core reports the build uses it.
                if(sm3MDNew.core.isPermissionUsed(Manifest.permission.CALL_PHONE))
                	requestedPermissions.add(Manifest.permission.CALL_PHONE);
            }

            //request read phone state
            if(needsPermission(Manifest.permission.READ_PHONE_STATE))
	            
	            requestedPermissions.add(Manifest.permission.READ_PHONE_STATE);

	        ///request write contact permission
	        if(needsPermission(Manifest.permission.WRITE_CONTACTS))

	            requestedPermissions.add(Manifest.permission.WRITE_CONTACTS);
            	

            //if permission requests is not 0
	        if(requestedPermissions.size()>0){
				permissionPending=true;
	        	pendingPermissions=new String[requestedPermissions.size()];
	        	requestedPermissions.copyInto(pendingPermissions);
	            //request the user to accept from dialog
	        	final Dialog permissionDialog=sm3MDNew.core.showPermissionDialog(SplashScreen.this,languageIndex);
	    		TextView continueLbl=(TextView)permissionDialog.findViewById(R.id.PermissionReqSm3LblContinue);
	    		// The dialog rides on the label's tag so the click handler can dismiss it without
	    		// a captured variable.
	    		continueLbl.setTag(permissionDialog);
	    		continueLbl.setOnClickListener(new OnClickListener() {	    			
	    			@Override
	    			public void onClick(View v) {
	    				Dialog md=(Dialog)v.getTag();
	    				md.dismiss();
	    				// Activity.requestPermissions with code 2; the answer arrives in
	    				// onRequestPermissionsResult.
	    				requestPermissions(pendingPermissions, permissionRequest);
	    			}
	    		});	    		
	        }else{
				if(!sm3MDNew.playDir)
					requestLocation();
	        	pendingPermissions=null;
				permissionPending=false;
	        }
        }
        else{
			if(!sm3MDNew.playDir)
				requestLocation();
        	pendingPermissions=null;
			permissionPending=false;
        }
    }

	
	/**
	 * Returns true whenever the permission is not granted, whether or not the rationale flag is
	 * set, and false once it is granted.
	 */
	private boolean needsPermission(String pM){
        if(checkCallingOrSelfPermission(pM)!= PackageManager.PERMISSION_GRANTED){
            boolean requestPermission=shouldShowRequestPermissionRationale(pM);
            return requestPermission?requestPermission:true;
        }
        return  false;
    }
	

	//emergency ph number function
	private void callHotEvent(String[] pEmergencyNumbers,View v) {
		// If CallState reports calling is not possible, the tap does nothing.
		if(!dialer.canCall())
			return;
		    	
		dialer.call(pEmergencyNumbers[0]);


}

/**
 * The emergency_ph array carries an extra hot-event number first when isContainHotEvent is true,
 * so every index here shifts by one. For example, police is index 1 with the hot event and index 0
 * without it.
 */
private void callPolice(boolean containsHotEvent,String[] pEmergencyNumbers,View v) {
		if(!dialer.canCall())
			return;

			if(containsHotEvent)
			    dialer.call(pEmergencyNumbers[1]);
			else
			    dialer.call(pEmergencyNumbers[0]);

}
private void callFire(boolean containsHotEvent,String[] pEmergencyNumbers,View v){
		if(!dialer.canCall())
			return;
				
			if(containsHotEvent)
			    dialer.call(pEmergencyNumbers[2]);
			else
			    dialer.call(pEmergencyNumbers[1]);	
	
}
private void callAmbulance(boolean containsHotEvent,String[] pEmergencyNumbers,View v){
		if(!dialer.canCall())
			return;
		
			if(containsHotEvent)
			    dialer.call(pEmergencyNumbers[3]);
			else
			    dialer.call(pEmergencyNumbers[2]);
	
}
private void callHighway(boolean containsHotEvent,String[] pEmergencyNumbers,View v){
		if(!dialer.canCall())
			return;
			
			if(containsHotEvent)
			    dialer.call(pEmergencyNumbers[4]);
			else
			    dialer.call(pEmergencyNumbers[3]);

	
}

/**
 * favouriteOpened stops prepareAndRoute from navigating while Favourite is open; returning with
 * code 1 resumes through onActivityResult.
 */
private void onFavouriteClick(View v) {
	//open favourite and set splash favourite opened,
	favouriteOpened=true;
	startActivityForResult(new Intent(SplashScreen.this,Favourite.class),favouriteRequest);
}
	
	/**
	 * Wires the five emergency buttons and the favourite button, shows either the hot-event or the
	 * favourite button depending on isContainHotEvent, fills the bilingual labels, and records the
	 * bar's measured height for GIF sizing.
	 */
	private void setupEmergencyButtons() {
		String[] emergencyNumbers=getResources().getStringArray(R.array.emergency_ph);
		final String[] finalEmergencyNumbers=emergencyNumbers;
		
		boolean containsHotEvent=getResources().getBoolean(R.bool.isContainHotEvent);
		final boolean finalContainsHotEvent=containsHotEvent;
		
		findViewById(R.id.MainSplashImgHotEvent).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				callHotEvent(finalEmergencyNumbers, v);
			}
		});
		findViewById(R.id.MainSplashImgPolice).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				callPolice(finalContainsHotEvent, finalEmergencyNumbers, v);
			}
		});
		findViewById(R.id.MainSplashImgFire).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				callFire(finalContainsHotEvent, finalEmergencyNumbers, v);
			}
		});
		findViewById(R.id.MainSplashImgAmbulance).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				callAmbulance(finalContainsHotEvent, finalEmergencyNumbers, v);
			}
		});
		findViewById(R.id.MainSplashImgHighway).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				callHighway(finalContainsHotEvent, finalEmergencyNumbers, v);
			}
		});
		findViewById(R.id.MainSplashImgFavourite).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onFavouriteClick(v);
			}
		});
		
		if(containsHotEvent){
			findViewById(R.id.MainSplashImgHotEvent).setVisibility(View.VISIBLE);
			findViewById(R.id.MainSplashImgFavourite).setVisibility(View.GONE);
		}else{
			findViewById(R.id.MainSplashImgHotEvent).setVisibility(View.GONE);
			findViewById(R.id.MainSplashImgFavourite).setVisibility(View.VISIBLE);
		}
		
		String[] emergencyLabels=getResources().getStringArray(R.array.EmergencyLabel);
	
		ScrollingTextView emergencyMyanLbl=(ScrollingTextView)findViewById(R.id.MainSplashLblEmergencyEng);
		ScrollingTextView emergencyEngLbl=(ScrollingTextView) findViewById(R.id.MainSplashLblEmergencyMm);
		// With language 0 and sm3MDNew.flag set, only label 0 shows. With language 0 otherwise,
		// labels 0 and 1 both show. For any other language, the label at that index is paired with
		// label 0.
		if(languageIndex==0){
			if(sm3MDNew.flag){
				emergencyMyanLbl.setText(TextFormatter.format(emergencyLabels[0]));
				emergencyEngLbl.setVisibility(View.GONE);
			}else {
				emergencyEngLbl.setVisibility(View.VISIBLE);
				emergencyMyanLbl.setText(TextFormatter.format(emergencyLabels[0]));
				emergencyEngLbl.setText(TextFormatter.format(emergencyLabels[1]));
			}
		}else{
			emergencyMyanLbl.setText(TextFormatter.format(emergencyLabels[languageIndex]));
			emergencyEngLbl.setText(TextFormatter.format(emergencyLabels[0]));
		}
		emergencyMyanLbl.setTypeface(typeface);
		emergencyEngLbl.setTypeface(typeface);
		RelativeLayout emergencyContainer=(RelativeLayout)findViewById(R.id.MainSplashRlEmergency);
		// Measured now, before layout, so emergencyHeight is ready when the handler later sizes
		// the GIF view.
		emergencyContainer.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
		emergencyHeight = emergencyContainer.getMeasuredHeight();
	}
	
	/**
	 * Shows a localized wait label, starts a background sync of splash images, deletes expired
	 * splash files and their table rows, then picks the current splash record. Row columns used: 0
	 * name, 1 preview path, 2 URL, 3 and 4 file type, 5 download path.
	 */
	private void loadSplashImage()
	{
		TextView splashWaitLbl=(TextView)findViewById(R.id.MainSplashRlSplash2LblWait);
		splashWaitLbl.setVisibility(View.VISIBLE);
		splashWaitLbl.setText(TextFormatter.format(SplashScreen.this.getResources().getStringArray(R.array.PleaseWaitLabels)[languageIndex]));
		splashWaitLbl.setTypeface(typeface);
		
		final String downloadDir=sm3MDNew.core.store.getStorageRoot();				
		new Thread(new Runnable() {					
			@Override
			public void run() {
				sm3MDNew.core.feedUpdater.syncSplashImages(SplashScreen.this);										
			}
		}).start();
		
   	    // remove splash images that are out of date
   	    String[][] outdatedSplash=sm3MDNew.core.database.getExpiredItems(AnalyticsKeys.SPLASH_TABLE, System.currentTimeMillis());
		if(outdatedSplash!=null){
			int count=outdatedSplash.length;
			String eImgPath;
			File aFile=null;
			for(int i=0;i<count;i++){
				// Column 1 of each expired row is the stored image path; column 0 is the record
				// key passed to deleteRecord.
				eImgPath=sm3MDNew.core.buildPath(outdatedSplash[i][1], downloadDir);
				aFile=new File(eImgPath);
				if(aFile.exists())
    			aFile.delete();
				sm3MDNew.core.database.deleteRecord(AnalyticsKeys.SPLASH_TABLE, outdatedSplash[i][0]);
			}
		}
		
    	String[][] splashDetails=sm3MDNew.core.database.getCurrentSplash(System.currentTimeMillis());
    	if(splashDetails!=null){
    		String previewImg=sm3MDNew.core.buildPath(splashDetails[0][1], downloadDir);
    		String imgUrl=sm3MDNew.core.buildPath(splashDetails[0][2], downloadDir);
    		String dwPath=sm3MDNew.core.buildPath(splashDetails[0][5], downloadDir);
    		String fType=null;
    		
    		// Column 4 wins as the file type when it is non-empty; otherwise column 3 is used. For
    		// example, ".GIF " in column 4 gives isGif true after trimming and ignoring case.
    		if(splashDetails[0][4]!=null && !splashDetails[0][4].equals("")){
    			fType=splashDetails[0][4];
    		}else{
    			fType=splashDetails[0][3];
    		}
    		splashName=splashDetails[0][0];
    		
    		isGif=fType.trim().equalsIgnoreCase(".gif");
    		    		
    		File splashF=new File(previewImg);
    		// Only a preview already on disk is shown this launch. A missing file is queued for
    		// download, and the handler falls back to the bundled drawable.
    		if(splashF.exists()){
    			//getFrom local
    			if(isGif)
    				gifPath=previewImg;
    			else
    				splashBitmap=sm3MDNew.core.readBitmap(previewImg);
    		}else{
    			splashBitmap=null;
    			gifPath=null;
    			sm3MDNew.core.queueDownload(this,AnalyticsKeys.SPLASH_TABLE, splashName, null, imgUrl, previewImg, dwPath, fType, RelativeLayout.class.getName(), 5, -1, downloadDir+sm3MDNew.core.feedUpdater.splashPath);				
    		}
    	}    	
	}
	
	/**
	 * Called after the permission answer. It clears permissionPending and navigates only if the
	 * handler has shown the splash and the five-second minimum has passed; otherwise
	 * prepareAndRoute navigates when it finishes, since pending is now false.
	 */
	private void proceedIfReady(){
		permissionPending=false;
		if(!navigated){		
			if(!splashShown)
                return;
			if(minTimeElapsed)
			{
				navigated=true;
				launchNext();	
			}
		}
	}
    /**
     * Back is swallowed so the splash cannot be left before routing completes.
     */
    @Override
    public void onBackPressed() {
    	
    	return;
    }
    
    
   
    
    private void launchNext(){
    	if(isExpired())
    	{
    		startActivity(new Intent(SplashScreen.this,Expire.class));
    		finish();
    	}
    	else
    	{
    		launchMain();
    	}
    }
    
    /**
     * Setting 1 equal to 22 goes straight to MainVerHzScroll; any other value opens the tutorial
     * first. The splash finishes either way so Back will not return to it.
     */
    private void launchMain(){
    	int versionCode=sm3MDNew.core.getIntSetting(1);
    	Intent i=null;
    	if(versionCode==22)
    	{
    		i=new Intent(SplashScreen.this,MainVerHzScroll.class);
    	}
    	else
    	{
    		i = new Intent(SplashScreen.this, MainVerHzScrollTutorial.class);
    	}    	
    	startActivity(i);
    	finish();
    }
    
    
    /**
     * Returning from favourites or business detail (codes 1, 3, 4) continues to the next screen
     * directly, whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	if(requestCode == favouriteRequest|| 
    		requestCode==returnRequest ||
    		requestCode==businessRequest ){
    		launchNext();
    	}
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults) {
    	//deal with application initialization after receiving user response
		if (grantResults == null) {
			return;
		}
    	// Location is requested only after the user has answered, so the granted state is known
    	// when requestLocation checks it.
    	if(requestCode==permissionRequest){
			if(!sm3MDNew.playDir)
 				requestLocation();
    		proceedIfReady();
    	}
    }
	//get Location Request
	private void requestLocation(){
    	
        // Nothing is sent unless the core says registration is due. With both location permissions
        // denied on API 23+, or with neither GPS nor network enabled, registration is sent with a
        // null location. GPS is preferred over network.
        if(sm3MDNew.core.isRegistrationDue(this)){
        	final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);   
        	if(Build.VERSION.SDK_INT>= 23 && (checkCallingOrSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED && checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) ){
        		registerLocation(null);
	        	    		
	    	}else{
	    		if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    requestLocationFrom(lm,LocationManager.GPS_PROVIDER);
    		    }else if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                    requestLocationFrom(lm,LocationManager.NETWORK_PROVIDER);
    		    }else{
    		    	//send request
    		    	registerLocation(null);
    		    }
	    	}  
        }
            
    }

    private void requestLocationFrom(LocationManager lm ,String provider){
        final  LocationManager locationManager=lm;
        final String provName=provider;
        try {
            // Minimum time 60*60*1000 = 3,600,000 ms (one hour) and minimum distance 10 m between
            // updates.
            locationManager.requestLocationUpdates(provName, 60*60*1000 , 10,  new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                    Location theLocation= location;
                    // A null fix falls back to the provider's last known location. Updates are
                    // removed only when a real fix arrived, and registration is sent either way.
                    if(theLocation==null)
                        theLocation=locationManager.getLastKnownLocation(provName);
                    if(location!=null)
                    {
                        locationManager.removeUpdates(this);
                    }
                    registerLocation(theLocation);
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {

                }

                @Override
                public void onProviderEnabled(String s) {

                }

                @Override
                public void onProviderDisabled(String s) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            registerLocation(null);

        }
    }
    /**
     * Posts the registration payload under the form field "data" on a new thread, then passes the
     * returned status code to handleRegisterResult on that same thread.
     */
    private void registerLocation(final Location pLocation){
		    	new Thread(new Runnable() {
					@Override
					public void run() {
						int status=sm3MDNew.core.feedUpdater.postFieldForCode(getResources().getString(R.string.sm3RegisterLink), "data", sm3MDNew.core.buildRegisterData(SplashScreen.this, pLocation));
						sm3MDNew.core.handleRegisterResult(SplashScreen.this, status);											
					}
				}).start();
    		
		
    }

	//load app cover items
	private void loadItemData()
	{
		// Without an app cover, every cover array is nulled; the handler and openBusinessDetail
		// rely on itemData for that check.
		if(sm3MDNew.core.store.hasNoAppCover())
		{
			extraItems=null;
			itemExtras=null;
			itemTags=null;
			itemData=null;
			itemGroups=null;
	    	
		}
		else
		{
			itemData=sm3MDNew.core.store.getCoverItem(languageIndex);
			itemGroups=sm3MDNew.core.store.getCoverGroups(languageIndex);
			itemTags=sm3MDNew.core.store.getCoverTags();
			itemExtras=sm3MDNew.core.store.getCoverExtras();
			extraItems=sm3MDNew.core.store.getCoverNotes();
		}
	}
	/**
	 * Runs on a background thread: initializes the store and prepares data, settings and a refresh
	 * in that order, then pads the total to at least five seconds. For example, 1,200 ms of work
	 * sleeps 3,800 ms. It navigates only if nothing else has, and if no permission prompt,
	 * favourites or business screen is open.
	 */
	private void prepareAndRoute(){
		long startTime=System.currentTimeMillis();
		sm3MDNew.core.store.initialize();
		sm3MDNew.core.prepareData(SplashScreen.this);
		sm3MDNew.core.refresh(SplashScreen.this);
		sm3MDNew.core.prepareSettings(SplashScreen.this);
		
		long endTime=System.currentTimeMillis();
		long futureTime=(endTime-startTime);
		if(futureTime<5000)//5 seconds
		{
			try {
				Thread.sleep(5000-futureTime);
			} catch (InterruptedException e) {
				e.printStackTrace();				
			}
		}
		minTimeElapsed=true;
		if(navigated)
		{
			return;
		}
		// If any of these is open, navigation is left to proceedIfReady or onActivityResult.
		if(!this.favouriteOpened && !this.permissionPending && !this.businessOpened)
		{
			navigated=true;
			launchNext();
		}
	}
	/**
	 * Three independent threads: cover data, core preparation with its minimum wait, and the
	 * splash timer.
	 */
	private void startLoading(){
		new Thread(this::loadItemData).start();
		new Thread(this::prepareAndRoute).start();
        new Thread(){
            @Override
            public void run() {
                try{
                	super.run();
                   	sleep(splashDelay);
                }catch(Exception e){
                
                }finally{
                	// In finally so the handler is posted even if the sleep is interrupted.
                	handler.sendEmptyMessage(0);
                }
            }            
         }.start();
	}
	/**
	 * Plays a GIF from gifPath if one was found on disk; otherwise it plays the bundled
	 * "splash_"+splashName drawable through loadMovie. The view height is screen height minus
	 * status bar minus emergency bar, for example 1920 - 72 - 200 = 1648.
	 */
	private void showGifSplash() {
		int[] screenSize=sm3MDNew.core.getScreenSize(SplashScreen.this);
		int statusbarHeight=sm3MDNew.core.getStatusBarHeight(this);
		if(this.gifPath != null){
			findViewById(R.id.MainSplashRlSplash).setVisibility(View.GONE);
			findViewById(R.id.MainSplashRlSplash2).setVisibility(View.VISIBLE);
			findViewById(R.id.MainSplashImg2).setVisibility(View.GONE);
			TextView lblG2Version=(TextView)findViewById(R.id.MainSplashRlSplash2LblVersion);
			lblG2Version.setText("v " + getResources().getString(R.string.Version) );
			lblG2Version.setTypeface(TextFormatter.getTypeface(SplashScreen.this));
          	
          	
			myGifView gifV=(myGifView)findViewById(R.id.MainSplashMyGifV);
			gifV.setVisibility(View.VISIBLE);
			
			InputStream input=null;
			try{
				input=new FileInputStream(gifPath);
				gifV.setImage(input);
				gifV.setSize(screenSize[0], screenSize[1]-statusbarHeight-emergencyHeight);
				gifV.setIsNeedCanvasScale(true);
				
			}catch(Exception e)
			{
				e.printStackTrace();				
			}
			finally{
				try{
					// The stream is closed after setImage returns, whether or not loading
					// succeeded.
					if(input!=null)
						input.close();
				}catch(Exception e)
				{
					//ignore
				}
			}
			// Software layer is set for this view in both branches before it draws.
			gifV.setLayerType(View.LAYER_TYPE_SOFTWARE, null);			
		}else{
			int resImg;
			String imgId=splashPrefix+splashName;
			resImg=SplashScreen.this.getResources().getIdentifier(imgId, "drawable", SplashScreen.this.getPackageName());
			if(resImg>0){	
			
				findViewById(R.id.MainSplashRlSplash).setVisibility(View.GONE);
				findViewById(R.id.MainSplashRlSplash2).setVisibility(View.VISIBLE);
				findViewById(R.id.MainSplashImg2).setVisibility(View.GONE);
				
				TextView lblG2Version=(TextView)findViewById(R.id.MainSplashRlSplash2LblVersion);
				lblG2Version.setText("v " + getResources().getString(R.string.Version) );
				lblG2Version.setTypeface(TextFormatter.getTypeface(SplashScreen.this));
          	
          	
				myGifView gifV=(myGifView)findViewById(R.id.MainSplashMyGifV);
				gifV.setVisibility(View.VISIBLE);
				
				gifV.loadMovie(1, ""+resImg);
				gifV.setSize(screenSize[0], screenSize[1]-statusbarHeight-emergencyHeight);
				gifV.setIsNeedCanvasScale(true);
				gifV.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				
			}
		}		
	}
	/**
	 * Reveals the cover block and makes it open the business detail screen on tap.
	 */
	private void showAppCover()
	{
		LinearLayout llAppCover=(LinearLayout)findViewById(R.id.MainSplashLlAppCover);
		llAppCover.setVisibility(View.VISIBLE);
		
		TextView lblPhone=(TextView)findViewById(R.id.MainSplashLblAppCoverPh);
		lblPhone.setTypeface(sm3MDNew.core.typeface);
		
		TextView lblText=(TextView)findViewById(R.id.MainSplashLblAppCoverText);
		lblText.setTypeface(sm3MDNew.core.typeface,Typeface.BOLD);
		
		llAppCover.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openBusinessDetail(v);
				
			}
		});
	}
	/**
	 * Packs the cover arrays into a BusinessIntentExtraInfo. Element 8 of itemData and of
	 * itemExtras must parse as ints for the icon lookups, and itemData needs at least 12 entries.
	 */
	private void openBusinessDetail(View v){
		businessOpened=true;
		BusinessIntentExtraInfo theSendExtra=new BusinessIntentExtraInfo();
		theSendExtra.setPhones(itemData);
		theSendExtra.setAllItems(itemGroups);
		theSendExtra.setHeaders(itemTags);
		theSendExtra.setTags(itemExtras);
		theSendExtra.setNotes(extraItems);
		theSendExtra.setTitle(""+sm3MDNew.core.getIconResource(2, Integer.parseInt(itemData[8])));
		
		if(itemExtras==null){
			theSendExtra.setType(sm3MDNew.core.getDefaultValue(1,0));
		}else{
			theSendExtra.setType(sm3MDNew.core.getIconResource(1, Integer.parseInt(itemExtras[8])));
		}
		Intent i;
		int arrPos=itemData[11].indexOf(AppController.SEPARATOR);
		// A non-blank element 11 that contains AppController.SEPARATOR after its first character
		// means several branches, so Branch opens. If the separator is at position 0 or absent,
		// BusinessDetailMain opens instead.
		if(itemData[11].trim().length()>0 && arrPos>0){
			i=new Intent(this,Branch.class);
			i.putExtra(getResources().getString(R.string.IntentExtra_Arritem), false);
			i.putExtra(getResources().getString(R.string.IntentExtra_IsShowSpeedDial), true);
			
		}else{
			i=new Intent(this,BusinessDetailMain.class);
			theSendExtra.setEmails(itemData);
			i.putExtra(getResources().getString(R.string.IntentExtra_Arritem), 0);
		}
		
		i.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), theSendExtra);
		i.putExtra(getResources().getString(R.string.IntentExtra_IsAppCoverDetail),true);
		// Sets businessOpened above so prepareAndRoute waits; the result with code 4 routes onward
		// in onActivityResult.
		startActivityForResult(i, businessRequest);
		
	}
}
