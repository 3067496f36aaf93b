/*
 * Runs the cocos2d-x game in a GLES 2.0 surface inside a full-screen frame layout and offers
 * static helpers for ads and file lookup. An ad takes two steps: showAdInMainMenu or
 * showAdInRetryMenu checks availability and sets AD_REQUESTED, then a 200 ms timer made in
 * onCreate posts the fetch to the UI thread, which puts the ad into the frame layout. These static
 * paths use self and mInstance, which only onCreate sets, so they need it to have run first.
 * getNewFileName maps an asset name into the downloaded files' folder.
 */
package com.symevel.superblast2.free;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAgent;
import com.galletra.androidlib.downloader.XozDownloadManager;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class superblast2 extends Cocos2dxActivity{
	
    /**
     * Set in initFlurry. It is the Flurry context for the static ad methods, the timer task and
     * onStop.
     */
    public static Cocos2dxActivity self;

	// Flurry config------------------------------------------
	
	// Flurry ad space names
	private static final String FLURRY_AD_ID_MAIN_MENU = "SB2Android_AdMainmenuFullscreen";
	private static final String FLURRY_AD_ID_RETRY_MENU = "SB2Android_AdIngameFullscreen";
	private static final long FLURRY_AD_REQUEST_TIMEOUT = 5000;
	
	// Ad Placement Handling
	private static boolean AD_REQUESTED = false;
	/**
	 * The ad space chosen by the last show method. adRunnable reads it only when the fetch runs,
	 * so a newer request overwrites an older one.
	 */
	private static String REQUESTED_ADSPACE = "";
	/**
	 * Call counters that decide which calls actually request an ad; they only grow.
	 */
	private static int MAIN_MENU_AD_COUNTER = 0;
	private static int RETRY_MENU_AD_COUNTER = 0;

    private Cocos2dxGLSurfaceView mGLView;
    
    private Timer adTimer;
    private TimerTask adTimerTask;
    private Runnable adRunnable;
    
    /**
     * The container that fetched fullscreen ads go into. onCreate sets it to the frame layout.
     */
    private static ViewGroup FLURRY_AD_VIEWGROUP = null;
    /**
     * Application context used by getNewFileName, set at the start of onCreate.
     */
    private static Application mInstance = null;

    static {
        // Loads the native game library once, when the class loads, before any instance exists.
        System.loadLibrary("game");
    }

    public static void showAdInMainMenu() 
    {
    	Log.i("Debug", "Trying to show Ad: MainMenu");
    	// The post-increment skips only the first call. Calls 1, 2 and 3 see counter values 0, 1
    	// and 2, so call 1 does nothing and calls 2 and 3 go on to request an ad.
    	if( MAIN_MENU_AD_COUNTER++ >= 1 )
    	{
    		REQUESTED_ADSPACE = FLURRY_AD_ID_MAIN_MENU;
    		if (!FlurryAgent.isAdAvailable(self, REQUESTED_ADSPACE, FlurryAdSize.FULLSCREEN, FLURRY_AD_REQUEST_TIMEOUT)) 
	        {
				Log.i("Debug", "No Ads, sorry");
	        }
	        else
	        {
	        	// Only raises the flag; the timer task turns it into a getAd call.
	        	AD_REQUESTED = true;
	        }
    	}
    }
    
    public static void showAdInRetryMenu() 
    {
    	Log.i("Debug", "Trying to show Ad: RetryMenu");
		// Lets every second call through. Counter values 0, 1, 2 and 3 pass only on calls 2 and 4.
		if( RETRY_MENU_AD_COUNTER++ % 2 != 0 )
    	{
    		REQUESTED_ADSPACE = FLURRY_AD_ID_RETRY_MENU;
    		if (!FlurryAgent.isAdAvailable(self, REQUESTED_ADSPACE, FlurryAdSize.FULLSCREEN, FLURRY_AD_REQUEST_TIMEOUT)) 
	        {
				Log.i("Debug", "No Ads, sorry");
	        }
	        else
	        {
	        	AD_REQUESTED = true;
	        }
    	}
    }
    
    public static boolean isFileExisting(String filename) 
    {
    	Log.d("activity", "isFileExisting["+filename+"]");
    	// The name must contain a dot: with none, lastIndexOf gives -1 and substring(0, -1)
    	// throws. For example, torpedo.png splits into png and torpedo and returns true. Any .ogg,
    	// .mp3 or .wav name also returns true, and everything else returns false.
    	String ending = filename.substring(filename.lastIndexOf(".")+1);
    	String filenameWoEnding = filename.substring(0, filename.lastIndexOf("."));
    	
    	if (ending.equals("png") && (filenameWoEnding.equals("CloseNormal")
    					|| filenameWoEnding.equals("CloseSelected")
    					|| filenameWoEnding.equals("FG_stars")
    					|| filenameWoEnding.equals("fps_images-hd")
    					|| filenameWoEnding.equals("fps_images-ipadhd")
    					|| filenameWoEnding.equals("fps_images")
    					|| filenameWoEnding.equals("HelloWorld")
    					|| filenameWoEnding.equals("Icon")
    					|| filenameWoEnding.equals("torpedo")
    					)) {
    		return true;
    	} else if (ending.equals("ogg")
				|| ending.equals("mp3")
				|| ending.equals("wav")
				) {
    		return true;
    	}
    	return false;
    }
    
    public static String getNewFileName(String filename) 
    {
    	Log.d("activity", "getNewFileName["+filename+"]");
    	
    	// Version 0 is written here directly, the value StartupActivity's DLC_VERSION holds. For
    	// example, bg.png becomes the zip path followed by /bg.png.
    	String filepath = XozDownloadManager.getInstance().getDownloadedZip(mInstance, mInstance.getPackageName(), 0, true).getAbsolutePath();
    	
    	String newname = filepath.concat("/"+filename);
	    
        try{
        	// Opening and closing the stream only checks that the file can be read. Any failure
        	// relaunches StartupActivity to fetch the files, and the unchecked path is still
        	// returned.
        	FileInputStream input = new FileInputStream(newname);
        	input.close();
        }
        catch (Throwable e) 
        {
			e.printStackTrace();

			Intent intent = new Intent(mInstance, StartupActivity.class);
			// started from the Application, not an activity, so it needs a task of its own
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			mInstance.startActivity(intent);
        }
	    Log.d("activity", "getNewFileName["+newname+"]");
    	
        return newname; 
    }
    
    protected void initFlurry()
    {
    	self = this;
    	
        // start Flurry session
        FlurryAgent.onStartSession(self, "YOUR_FLURRY_API_KEY");
       
        // initialize Flurry ads
        FlurryAgent.initializeAds(self);
    }
    
    @Override
    protected void onStop() {
        // stop Flurry session
        FlurryAgent.onEndSession(self);
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        // the ad timer's thread would outlive the activity (there is none without GLES 2.0)
        if (adTimer != null) {
            adTimer.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	
    	mInstance = getApplication();
    	
    	// fix screen oriention to portrait
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // Without GLES 2.0 the activity finishes and mGLView, adTimer and self are left unset.
        if (detectOpenGLES20()) {
            // get the packageName,it's used to set the resource path
            String packageName = getApplication().getPackageName();
            super.setPackageName(packageName);

            // Flurry Ads Logic
            initFlurry();
              
            ViewGroup.LayoutParams framelayout_params =
                new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
            FrameLayout framelayout = new FrameLayout(this);
            framelayout.setLayoutParams(framelayout_params);

            ViewGroup.LayoutParams edittext_layout_params =
            		 new ViewGroup.LayoutParams(
            			ViewGroup.LayoutParams.FILL_PARENT,
            			ViewGroup.LayoutParams.WRAP_CONTENT);
            Cocos2dxEditText edittext = new Cocos2dxEditText(this);
            edittext.setLayoutParams(edittext_layout_params);
            // The edit text goes in first, so the GL view added after it is drawn on top.
            // setTextField then links the two for text input.
            framelayout.addView(edittext);

            mGLView = new Cocos2dxGLSurfaceView(this);
            framelayout.addView(mGLView);
            

            mGLView.setEGLContextClientVersion(2);
            mGLView.setCocos2dxRenderer(new Cocos2dxRenderer());
            mGLView.setTextField(edittext);


            setContentView(framelayout);
            
            FLURRY_AD_VIEWGROUP = framelayout;
            
            // --- add new timerTask for Ad Placement calls
			adTimer = new Timer();
			
			adRunnable = new Runnable() 
	        {
	            public void run() 
	            {
					// Runs on the UI thread because it adds a view to the layout. It reads
					// REQUESTED_ADSPACE at run time, not when the request was made.
					FlurryAgent.getAd(self, REQUESTED_ADSPACE, FLURRY_AD_VIEWGROUP, FlurryAdSize.FULLSCREEN, FLURRY_AD_REQUEST_TIMEOUT);
	            } 
	        };
			
			adTimerTask = new TimerTask() 
			{
			    public void run()
			    {
			    	if ( AD_REQUESTED )
			    	{
			    		// cleared before posting, so a slow fetch is not posted again
			    		AD_REQUESTED = false;
				    	self.runOnUiThread(adRunnable);
			    	}
			    }
			};
			
			// Runs immediately and then every 200 ms. When a request is pending, the task clears the
			// flag and posts adRunnable to the UI thread, which fetches the ad.
			adTimer.scheduleAtFixedRate(adTimerTask, 0, 200);
			
			// fullscreen and keep the screen on
		    getWindow().addFlags(
	                	WindowManager.LayoutParams.FLAG_FULLSCREEN |
	                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
        	Log.d("activity", "don't support gles2.0");
        	finish();
        }
    }
    
    @Override
    protected void onPause(){
		super.onPause();
		mGLView.onPause();
	}

	@Override
	protected void onResume(){
		super.onResume();
		mGLView.onResume();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(null);
    }

    private boolean detectOpenGLES20() {
        ActivityManager am =
            (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means 2.0. A
        // device reporting 0x30000 (3.0) also passes.
        return (info.reqGlEsVersion >= 0x20000);
    }
}
