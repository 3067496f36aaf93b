/*
 * Routes each launch. If the app's task does not already hold more than one activity, it either
 * starts the game activity directly, when the extra files for DLC_VERSION are already downloaded,
 * or starts DownloaderActivity with the server URL, versions, channel, title and icon as extras.
 * In every case the activity then finishes, so it never stays on the back stack.
 */
package com.symevel.superblast2.free;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.galletra.androidlib.downloader.DownloaderActivity;
import com.galletra.androidlib.downloader.IntentStrings;
import com.galletra.androidlib.downloader.XozDownloadManager;

import java.util.List;

public class StartupActivity extends Activity 
{
	/**
	 * APP_VERSION, DLC_VERSION and DISTRIBUTION_CHANNEL go to the downloader as extras.
	 * DLC_VERSION is also the version that isDownloaded checks.
	 */
	private static final int APP_VERSION = 1;
	private static int DLC_VERSION = 0;
	private static final String SERVER_FILE_URL = "http://cdn.example/dl/com.example.android.superblast2.free/";
	private static String DISTRIBUTION_CHANNEL = "googleplay";
	
	private static String mPackageName;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // When the task already holds more than one activity, neither the game nor the downloader
        // is started again; the activity just finishes.
        if(needStartApp())
        {
	        mPackageName = getPackageName();
	
	        if (XozDownloadManager.getInstance().isDownloaded(this, mPackageName, DLC_VERSION, true))
	        {
				Log.i("Super Blast 2", "Starting the Game... Additional files already downloaded.");
				

				Intent intent = new Intent(this, superblast2.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
	        }
	        else 
	        {
				Log.i("Super Blast 2", "Starting to get additional files.");
				// the downloader starts the game itself once the files are in place
				Intent intent = new Intent(this, DownloaderActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(IntentStrings.INTENT_STRING_PACKAGE_NAME, mPackageName);
				intent.putExtra(IntentStrings.INTENT_STRING_URL, SERVER_FILE_URL);
				intent.putExtra(IntentStrings.INTENT_STRING_SUCCESS_CLASS, superblast2.class.getName());
				intent.putExtra(IntentStrings.INTENT_STRING_APP_VERSION, APP_VERSION);
				intent.putExtra(IntentStrings.INTENT_STRING_DLC_VERSION, DLC_VERSION);
				intent.putExtra(IntentStrings.INTENT_STRING_DISTRIBUTION_CHANNEL, DISTRIBUTION_CHANNEL);
				// Asks the downloader to unpack the archive. superblast2.getNewFileName later
				// reads game files from the downloaded zip's path.
				intent.putExtra(IntentStrings.INTENT_STRING_NEEDS_UNZIPPING, true);
				intent.putExtra(IntentStrings.INTENT_STRING_TITLE, getResources().getString(R.string.app_name) );
				intent.putExtra(IntentStrings.INTENT_INT_ICON_RES, R.drawable.icon);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
	        }
        }
        Log.i("Superblast2", "NOT Starting Superblast2.");
        // Reached on both branches and when nothing is started.
        finish();
        
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(null);
    }
    
    /**
     * Returns true when no tasks are listed, when no task's base activity is in this package, or
     * when the first matching task holds exactly one activity. For example, our task with
     * numActivities 3 gives false and with 1 gives true. The break means only the first matching
     * task in the list counts.
     */
    private boolean needStartApp()
    {
    	boolean isGameFront = true;
        ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
        List<RunningTaskInfo> list = am.getRunningTasks(1024);
        if (list.isEmpty()) {
            return isGameFront;
        }
        String ourAppPackageName = this.getPackageName();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            RunningTaskInfo rti = list.get(i);
            String packName = rti.baseActivity.getPackageName();
            if (ourAppPackageName.equals(packName)) {
                if (rti.numActivities != 1) {
                    isGameFront = false;
                }
                break;
            }
        }
        return isGameFront;
      }

}
