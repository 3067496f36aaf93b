/*
 * Runs a step-by-step screen that checks for, downloads and installs extra game content, driven by
 * a state machine of EDownloadState values. onResume reads the launch parameters from the intent,
 * or from the shared XozDownloadManager singleton when any are missing, and picks a starting state
 * from download flags. startState lays out the message and buttons for a state and can chain on to
 * a follow-up state; onClick moves the flow on from user input. StatusCheckTask asks the server
 * whether an update exists, XozDownloadService does the download and reports back through
 * broadcasts to XozDownloadObserver, and UnzipTask extracts the file before the success activity
 * is launched.
 */
package com.galletra.androidlib.downloader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The flow lives in mCurrentState; onClick, the two AsyncTasks and the broadcast receiver all read
 * and change it through startState, and mDownloading records whether a service download is
 * believed to be running for this screen.
 */
public class DownloaderActivity extends Activity {
	
	/**
	 * Used for lifecycle and error log lines, while the state-machine log lines use the literal
	 * tag "XozDownloadManager" instead.
	 */
	private static final String TAG = "XozDownloader";
	
	// intent request incoming codes
	public static final int INTENT_CONNECTIVITY_REQUEST_CODE = 1002;
	
	// state of downloader activity
	private enum EDownloadState {
		/**
		 * Set only in onCreate; onResume treats it, like initialDownloadCheck, as having nothing
		 * to resume, so it starts the flow fresh.
		 */
		noState,				// no state at all
		/**
		 * Never stays on screen: startState picks a follow-up state from the SD card and
		 * connectivity checks and moves straight on to it.
		 */
		initialDownloadCheck,	// initial check of resources needed to be dowloaded
		initialNoWifiHint,		// hint "no wifi detected, use 3g to download?"
		initialNoWifiNorSimHint,	// hint "only minimal version possible"
		initialNoDataConnectionHint,		// hint "no data connection detected onConnectionChanged from SIM to WIFI-AP..."
		initialNoSdSaveInternHint,	// hint "only use internal storage? (minimal version)"
		/**
		 * Entering this state starts StatusCheckTask under a timeout, and the task ends in
		 * hintNeededData, startGame or statusCheckError.
		 */
		checkDownloadStatus,	// message "checking for needed files"
		statusCheckError,		// hint "couldn't connect to server. Try again?"
		/**
		 * One of only two states that startState enters again even when it is already current, so
		 * the dialog and the SD flag can be refreshed on resume.
		 */
		hintNeededData,			// hint "xx mb neccessary. do you really want to start download now?"
		hintNotEnoughSpace,		// hint "not enough space left. (xx mb needed)"
		downloadNoWifiHint,		// hint "no wlan detected. just use download with 3g?"
		downloadNoDataConnectionHint,		// hint "no data connection detected - download with sim-card?"
		/**
		 * Entering this state starts XozDownloadService unless mDownloading is already true;
		 * otherwise it only shows the progress box again.
		 */
		downloadProgress,		// progress status bar of download
		downloadLaterHint,		// hint "file will be downloaded when you start the application again!"
		downloadError,			// hint "error occured during download. retry or download later?"
		downloadAbortRequest,	// hint "do you really want to cancel download?"
		unzipNotEnoughSpace,	// hint "not enough space to unzip downloaded file./nYour gonna need xx mb for installation.
		unzipProgress,			// progress status bar of unzipping
		unzipError,				// hint "error occured during unzipping. cancel or retry?
		/**
		 * The last state: once it is current, startState returns without changing anything for any
		 * later request.
		 */
		startGame,				// hint to go back to game
	}
	
	// stores current state
	private EDownloadState mCurrentState;
	
	/**
	 * Created once in onResume and registered there for four broadcast actions, then unregistered
	 * in onPause, so it only receives while the activity is resumed.
	 */
	private XozDownloadObserver mObserver;
	
	/**
	 * Guards downloadProgress against starting a second service run. It is set from the intent
	 * extra, from the manager's active flag or from progress broadcasts, and cleared on failure,
	 * abort, success and user cancel.
	 */
	private boolean mDownloading = false;
	
	// DEVICE INFO
	private String mDeviceManufacturer;
	private String mDeviceModel;
	private String mDeviceOsVersion;
	private int mDeviceDpi;
	/**
	 * Screen size bucket taken from Configuration.screenLayout and masked with
	 * SCREENLAYOUT_SIZE_MASK, sent to the server as device_screen_size.
	 */
	private int mDeviceSize;
	/**
	 * Display size in pixels, read in StatusCheckTask.onPreExecute and sent as query parameters.
	 */
	private int mDeviceWidth, mDeviceHeight;
	
	// INTENT INFOS
	private String mPackageName;
	/**
	 * Base URL for the status check; doInBackground appends the query string to it.
	 */
	private String mUrlString;
	/**
	 * Fully qualified class name that the startGame click loads with Class.forName and launches.
	 */
	private String mSuccessClass;
	private String mAppTitle;
	private String mDistributionChannel;
	/**
	 * A value of -1 means the extra was missing, and it sends onResume to the cached values in the
	 * manager.
	 */
	private int mAppVersion;
	/**
	 * A value of -1 likewise marks a missing extra, and it is part of the validity check in
	 * onResume.
	 */
	private int mCurrentDlcVersion;
	/**
	 * Set from the server response in the background task and then passed to the manager.
	 */
	private int mDlcVersion;
	/**
	 * Size in bytes, compared directly against free bytes on storage. A value of 0 makes
	 * hintNeededData reload it from the manager, and -1 makes downloadProgress reload it together
	 * with the URL.
	 */
	private long mDlcSize;
	private boolean mNeedsUnzipping;
	/**
	 * Download URL from the server response; when it is null, downloadProgress takes it from the
	 * manager.
	 */
	private String mDlcUrl;
	
	// needed XöZ Objects
	private XozDownloadManager mDownloadManager;
	
	/**
	 * A new task and timer are made on each entry into checkDownloadStatus, because an AsyncTask
	 * can be executed only once.
	 */
	private StatusCheckTask mStatusCheckTask;
	/**
	 * Cancels mStatusCheckTask when it fires, which turns a slow server check into
	 * statusCheckError.
	 */
	private TimerTask mTimerTask;
	/**
	 * Cancelled in both onPostExecute and onCancelled, which stops the pending timeout and ends
	 * the timer's thread.
	 */
	private Timer mTimer;
	
	/**
	 * Dividing bytes by this twice gives MiB for display, e.g. 52428800 / 1024 / 1024 = 50.00 with
	 * the "%.2f" format.
	 */
	private static final double KILOBYTE_FACTOR = 1024.0;
	
	// JSON parse tags
	private static final String STATUS_UPDATE = "update";
	
	/**
	 * Keys of the JSON object the status server returns. All values are read as strings, and the
	 * numeric ones are parsed afterwards.
	 */
	private static final String JSON_PARSE_TAG_STATUS = "status";
	private static final String JSON_PARSE_TAG_DLC_VERSION = "dlc_version";
	private static final String JSON_PARSE_TAG_DLC_URL = "dlc_url";
	private static final String JSON_PARSE_TAG_DLC_SIZE = "dlc_size";

	
	// views
	private TextView mTextAppTitle;
	private ImageView mImageAppIcon;
	private ProgressBar mProgressIndicator;
	private ProgressBar mProgressStatus;
	private TextView mTextStatusMessage;
	private TextView mTextProgress1;
	private TextView mTextProgress2;
	private View mBoxProgress;
	private Button mButton1;
	private Button mButton2;
	private Button mButton3;

	/**
	 * Only binds the views and resets the flow; the intent is read in onResume, so the extras are
	 * picked up on every resume and not just at creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_downloader);
        
        // The same manager instance is shared across resumes and holds the cached launch
        // parameters and download flags that onResume falls back on.
        mDownloadManager = XozDownloadManager.getInstance();
        mDownloadManager.setContext(getApplicationContext());
        // registers itself with the download manager, whose cancelNotification needs a helper
        new XozNotificationHelper(getApplicationContext());
        
        Log.d(TAG, "onCreate");
        
        // get views	
        mTextAppTitle = (TextView) findViewById(R.id.textAppTitle);
        mImageAppIcon = (ImageView) findViewById(R.id.imageAppIcon);
        mTextStatusMessage = (TextView) findViewById(R.id.textStatusMessage);
        mProgressIndicator = (ProgressBar) findViewById(R.id.progressBarIndeterminate);
        mBoxProgress = findViewById(R.id.boxProgressDownload);
        mTextProgress1 = (TextView) findViewById(R.id.textProgress1);
        mTextProgress2 = (TextView) findViewById(R.id.textProgress2);
        mProgressStatus = (ProgressBar) findViewById(R.id.progressBarStatus);
        mButton1 = (Button) findViewById(R.id.button1);
        mButton2 = (Button) findViewById(R.id.button2);
        mButton3 = (Button) findViewById(R.id.button3);
        
        // Cleared here and refilled in onResume from the intent or the manager before any state
        // uses them.
        mUrlString = null;
        mPackageName = null;
        mSuccessClass = null;
        
        // reset state
        mCurrentState = EDownloadState.noState;
        
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		// Replaces the stored intent so that the onResume after this reads the new extras through
		// getIntent(); without it the old launch intent would be read again.
		setIntent(intent);
	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d(TAG, "onResume");
		
		
		// instantiate observer if not already done
		if(mObserver == null)
			mObserver = new XozDownloadObserver();
		
		// register receiver for downloadservice messages
		IntentFilter filter1 = new IntentFilter(IntentStrings.BROADCAST_DOWNLOAD_PROGRESS_UPDATE);
		// All four filters target the same receiver, so a single unregisterReceiver in onPause
		// removes all four registrations.
		IntentFilter filter2 = new IntentFilter(IntentStrings.BROADCAST_DOWNLOAD_FAILED);
		IntentFilter filter3 = new IntentFilter(IntentStrings.BROADCAST_DOWNLOAD_ABORTED);
		IntentFilter filter4 = new IntentFilter(IntentStrings.BROADCAST_DOWNLOAD_SUCCESS);
		registerReceiver(mObserver, filter1);
		registerReceiver(mObserver, filter2);
		registerReceiver(mObserver, filter3);
		registerReceiver(mObserver, filter4);
        
		// Defaults for when there is no intent: no failure and no success path, so the chain below
		// relies on the manager flags and mCurrentState alone.
		boolean hasFailed = false;
		String downloadSuccessAbsPath = null, downloadSuccessPackageName = null;
		int icon=0;
		
		// Reset on every resume, so only the intent extra or the manager's active flag below can
		// mark a download as running.
		mDownloading = false;
		
		if(getIntent() != null)
		{
			// save intent infos...
	        mPackageName = getIntent().getStringExtra(IntentStrings.INTENT_STRING_PACKAGE_NAME);
			mUrlString = getIntent().getStringExtra(IntentStrings.INTENT_STRING_URL);
			mSuccessClass = getIntent().getStringExtra(IntentStrings.INTENT_STRING_SUCCESS_CLASS);
			// Missing int extras come back as -1, which the validity check below treats as absent.
			mAppVersion = getIntent().getIntExtra(IntentStrings.INTENT_STRING_APP_VERSION, -1);
			mCurrentDlcVersion = getIntent().getIntExtra(IntentStrings.INTENT_STRING_DLC_VERSION, -1);
			mDistributionChannel = getIntent().getStringExtra(IntentStrings.INTENT_STRING_DISTRIBUTION_CHANNEL);
			mNeedsUnzipping = getIntent().getBooleanExtra(IntentStrings.INTENT_STRING_NEEDS_UNZIPPING, false);
			mAppTitle = getIntent().getStringExtra(IntentStrings.INTENT_STRING_TITLE);
			icon = getIntent().getIntExtra(IntentStrings.INTENT_INT_ICON_RES, 0);
			
			// if intent infos are valid
			if(mPackageName != null && mUrlString != null && mSuccessClass != null &&
					mAppVersion != -1 && mCurrentDlcVersion != -1 && mDistributionChannel != null &&
					mAppTitle != null)
			{
				// Every required extra is present, so these values are cached in the manager,
				// where a later launch whose intent lacks them finds them in the else branch.
				mDownloadManager.setPackageName(mPackageName);
				mDownloadManager.setUrlString(mUrlString);
				mDownloadManager.setSuccessClass(mSuccessClass);
				mDownloadManager.setAppVersion(mAppVersion);
				mDownloadManager.setCurrentDlcVersion(mCurrentDlcVersion);
				mDownloadManager.setDistributionChannel(mDistributionChannel);
				mDownloadManager.setUnzippingNeeded(mNeedsUnzipping);
				mDownloadManager.setAppIcon(icon);
				mDownloadManager.setAppTitle(mAppTitle);
			}
			// ...else take cached info
			else
			{
				// If any one required extra is missing, every value is taken from the manager,
				// which overrides even the extras that were present.
				mPackageName = mDownloadManager.getPackageName();
				mUrlString = mDownloadManager.getUrlString();
				mSuccessClass = mDownloadManager.getSuccessClass();
				mAppVersion = mDownloadManager.getAppVersion();
				mCurrentDlcVersion = mDownloadManager.getCurrentDlcVersion();
				mDistributionChannel = mDownloadManager.getDistributionChannel();
				mNeedsUnzipping = mDownloadManager.isUnzippingNeeded();
				icon = mDownloadManager.getAppIcon();
				mAppTitle = mDownloadManager.getAppTitle();
				
			}
			
	        // The header is filled from whichever source was chosen above.
	        mTextAppTitle.setText(mAppTitle);
	        mImageAppIcon.setImageResource(icon);
			
			// check if download status is provided
			mDownloading = getIntent().getBooleanExtra(IntentStrings.DOWNLOAD_IN_PROGRESS, false);
			// These extras describe an outcome reported to this screen; the strings are null and
			// the booleans false when they are absent.
			hasFailed = getIntent().getBooleanExtra(IntentStrings.DOWNLOAD_FAILED, false);
			downloadSuccessAbsPath = getIntent().getStringExtra(IntentStrings.BROADCAST_DOWNLOAD_SUCCESS_ABSOLUTE_PATH);
			downloadSuccessPackageName = getIntent().getStringExtra(IntentStrings.BROADCAST_DOWNLOAD_SUCCESS_PACKAGENAME);
		}
		
		// restore state after configuration change
		if(mDownloading)
		{
			// The branches are checked in a fixed order of priority and the first match wins:
			// intent says downloading, manager says active, intent says failed, manager says
			// failed, intent carries a success path, manager says succeeded, a state to resume,
			// else a fresh start. For example, a failure flag is ignored while the manager still
			// reports an active download.
			mDownloadManager.shouldDownloadBeActive(true);
			startState(EDownloadState.downloadProgress);
		}
		else if(mDownloadManager.isDownloadActive())
		{
			// No extra was given, but the manager still reports a download, so the progress view
			// is shown without starting a new service run.
			mDownloading = true;
			startState(EDownloadState.downloadProgress);
		}
		// download has failed while our view was not started, show dialog
		else if(hasFailed)
		{
			// The failure is recorded in the manager, and downloadError then cancels the
			// notification when it is laid out.
			mDownloadManager.updateDownloadFailStatus(true);
			mDownloading = false;
			startState(EDownloadState.downloadError);
		}
		// download has failed while our view was offline, inform user
		else if(mDownloadManager.hasDownloadFailed())
		{
			// The failure was only recorded in the manager, so the notification is cancelled here
			// as well before the error dialog is shown.
			mDownloadManager.cancelNotification();
			mDownloading = false;
			startState(EDownloadState.downloadError);
		}		
		// download is finished, proceed with game either by unzipping or by *really* telling game to start
		else if(downloadSuccessAbsPath != null && downloadSuccessPackageName != null)
		{
			if(mNeedsUnzipping)
			{
				// When unzipping, the manager is handed the internal target path rather than the
				// downloaded file path. The DLC size is then checked against free internal space,
				// e.g. 200 MB needed with 150 MB free leads to unzipNotEnoughSpace.
				mDownloadManager.onDownloadFinished(this, downloadSuccessPackageName, mDownloadManager.getInternalPath(), mDownloadManager.getDlcVersion());
				
				// not enough space on internal storage
				if(mDownloadManager.getDlcSize() > getAvailableInternalSpace())
					startState(EDownloadState.unzipNotEnoughSpace);
				// sounds good, start unzipping
				else
					startState(EDownloadState.unzipProgress);
			}
			// no unzipping needed
			else
			{
				// Without unzipping, the downloaded file's own path from the intent is handed to
				// the manager.
				mDownloadManager.onDownloadFinished(this, downloadSuccessPackageName, downloadSuccessAbsPath, mDownloadManager.getDlcVersion());
				startState(EDownloadState.startGame);
			}
				
		}
		// download/unzipping has succeeded, and we were offline -> start game
		else if(mDownloadManager.hasDownloadSucceded())
		{			
			// Success was only recorded in the manager, so the notification is dropped, and the
			// same branching as above follows using this screen's package name and the manager's
			// paths.
			mDownloadManager.cancelNotification();
			
			if(mNeedsUnzipping)
			{
				mDownloadManager.onDownloadFinished(this, mPackageName, mDownloadManager.getInternalPath(), mDownloadManager.getDlcVersion());
				
				// not enough space on internal storage
				if(mDownloadManager.getDlcSize() > getAvailableInternalSpace())
					startState(EDownloadState.unzipNotEnoughSpace);
				// sounds good, start unzipping
				else
					startState(EDownloadState.unzipProgress);
			}
			// no unzipping needed
			else
			{
				mDownloadManager.onDownloadFinished(this, mPackageName, mDownloadManager.getAbsolutePath(), mDownloadManager.getDlcVersion());
				startState(EDownloadState.startGame);
			}
		}
		// continue with current state if there is one
		else if(mCurrentState != EDownloadState.noState && mCurrentState != EDownloadState.initialDownloadCheck)
		{			
			// special case app notification - notification and game started in one...
			if(mCurrentState == EDownloadState.hintNeededData)
			{
				// Of the states that can be resumed, only hintNeededData is started again; the
				// others keep their views as they are. The SD flag is first set to match the
				// card's current availability, because the space check in onClick depends on it.
				if(mDownloadManager.isSdAvailable())
			   		mDownloadManager.setIfSdUsed(true);
			   	else
			   		mDownloadManager.setIfSdUsed(false);
				
				// startState accepts this even though it equals mCurrentState, because
				// hintNeededData is exempt from the already-active check.
				startState(mCurrentState);
			}
				
		}
		// start downloaderactivity fresh
		else
			startState(EDownloadState.initialDownloadCheck);
		
		
	}
	
	@Override
	protected void onPause() {
		// Broadcasts sent while paused are missed; onResume catches up from the intent extras and
		// the manager's flags.
		super.onPause();
		Log.d(TAG, "onPause");
		// unregister receiver
		if(mObserver != null)		
			unregisterReceiver(mObserver);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called on return from the Wi-Fi settings screen, before onResume. It starts no state
        // itself and only rewinds mCurrentState for onResume to act on.
        super.onActivityResult(requestCode, resultCode, data);
        
        Log.d(TAG, "onActivityResult");
        
        // incoming intent code...
        switch(requestCode)
        {
        	case INTENT_CONNECTIVITY_REQUEST_CODE:
        		// update state from calling state
        		switch(mCurrentState)
        		{
        			case initialNoWifiHint:
        			case initialNoWifiNorSimHint:
        			case initialNoDataConnectionHint:
        				// Rewinding to initialDownloadCheck makes onResume take its fresh-start
        				// branch, so the SD and connectivity checks run again with the new
        				// settings.
        				mCurrentState = EDownloadState.initialDownloadCheck;
        				break;
        				
        			case downloadNoWifiHint:
        			case downloadNoDataConnectionHint:
        				// Rewinding to hintNeededData makes onResume re-enter it, so the user
        				// confirms again and the Wi-Fi check in onClick runs with the new
        				// connection.
        				mCurrentState = EDownloadState.hintNeededData;
        				break;
        				
        			default: 
        				break;
        		}
        		break;
        }
    }
	
	/**
	 * Dispatches on the current state first and then on the button id. A click on a button that
	 * the current state does not handle does nothing, and a state with no case only logs.
	 */
	public void onClick(View view)
	{
		Log.d(TAG, "onClick");
		
		// buttons
		switch(mCurrentState)
		{
			//------------------------------------------------------------------------------
			// onClick for state: initialDownloadCheck
			//------------------------------------------------------------------------------
			case initialDownloadCheck:
				if(view.getId() == R.id.button3)
				{
					startState(EDownloadState.downloadLaterHint);
				}
				break;
				
			//------------------------------------------------------------------------------
			// onClick for state: initialNoWifiHint
			//------------------------------------------------------------------------------
			case initialNoWifiHint:
				if(view.getId() == R.id.button1)
				{
					// The result code is not checked; this request code only routes the return to
					// onActivityResult.
					Intent i = new Intent("android.settings.WIFI_SETTINGS");
					startActivityForResult(i, INTENT_CONNECTIVITY_REQUEST_CODE);
				}
				else if(view.getId() == R.id.button2)
				{
					// try to check data connection for errors...
					boolean isDataActive = mDownloadManager.isConnectionMobileActive(this);
					// "Use 3G": the server check goes ahead only when mobile data is active;
					// otherwise the no-data hint is shown.
					if(isDataActive)
						startState(EDownloadState.checkDownloadStatus);
					else
						startState(EDownloadState.initialNoDataConnectionHint);
				}
				else if(view.getId() == R.id.button3)
				{
					startState(EDownloadState.downloadLaterHint);
				}
				break;
				
			//------------------------------------------------------------------------------
			// onClick for state: initialNoWifiNorSimHint
			//------------------------------------------------------------------------------
			case initialNoWifiNorSimHint:
				if(view.getId() == R.id.button1)
				{
					Intent i = new Intent("android.settings.WIFI_SETTINGS");
					startActivityForResult(i, INTENT_CONNECTIVITY_REQUEST_CODE);
				}
				else if(view.getId() == R.id.button3)
				{
					startState(EDownloadState.downloadLaterHint);
				}
				break;
			
			//------------------------------------------------------------------------------
			// onClick for state: initialNoDataConnectionHint
			//------------------------------------------------------------------------------
			case initialNoDataConnectionHint:
				if(view.getId() == R.id.button1)
				{
					Intent i = new Intent("android.settings.WIFI_SETTINGS");
					startActivityForResult(i, INTENT_CONNECTIVITY_REQUEST_CODE);
				}
				else if(view.getId() == R.id.button3)
				{
					startState(EDownloadState.downloadLaterHint);
				}
				break;
				
			//------------------------------------------------------------------------------
			// onClick for state: initialNoSdSaveInternHint
			//------------------------------------------------------------------------------
			case initialNoSdSaveInternHint:
				// The user accepts internal storage, so SD use is switched off. The same Wi-Fi
				// then mobile-data decision as initialDownloadCheck follows, but without its SD
				// test, which would lead back to this hint.
				if(view.getId() == R.id.button1)
				{
					// set manual switch to indicate no sdcard to be used
					mDownloadManager.setIfSdUsed(false);
					
					// try to set wifi network state
					boolean isWifiActive = mDownloadManager.isConnectionWifiActive(this);
					
					// able to use wifi
					if(isWifiActive)
						startState(EDownloadState.checkDownloadStatus);
					
					// .. unable to use wifi, maybe 3g?
					else
					{
						// try to check data connection
						boolean isDataActive = mDownloadManager.isConnectionMobileActive(this);

						if(isDataActive)
							startState(EDownloadState.initialNoWifiHint);
						else
							startState(EDownloadState.initialNoWifiNorSimHint);
					}
				}
				else if(view.getId() == R.id.button3)
				{
					startState(EDownloadState.downloadLaterHint);
				}
				break;
		
			//------------------------------------------------------------------------------
			// onClick for state: statusCheckError
			//------------------------------------------------------------------------------
			case statusCheckError:
				if(view.getId() == R.id.button1)
				{
					startState(EDownloadState.checkDownloadStatus);
				}
				else if(view.getId() == R.id.button3)
				{
					startState(EDownloadState.downloadLaterHint);
				}
				break;
			
			//------------------------------------------------------------------------------
			// onClick for state: hintNeededData
			//------------------------------------------------------------------------------
			case hintNeededData:
				if(view.getId() == R.id.button1)
				{
					// if sdcard is used for storage
					if(mDownloadManager.isSdUsed())
					{
						// The size from the status check is compared against the storage that will
						// be used, e.g. 100 MB needed with 80 MB free on the card shows
						// hintNotEnoughSpace.
						if(mDlcSize > getAvailableSdCardSpace())
							startState(EDownloadState.hintNotEnoughSpace);
						else
						{
							// try to set wifi network state
							boolean isWifiActive = mDownloadManager.isConnectionWifiActive(this);
							
							// able to use wifi
							if(isWifiActive)
								startState(EDownloadState.downloadProgress);
							
							// .. unable to use wifi, maybe 3g?
							else
								startState(EDownloadState.downloadNoWifiHint);
						}
					}
					// only internal storage as storage available
					else
					{
						// Same check against the data partition when the SD card is not used.
						if(mDlcSize > getAvailableInternalSpace())
							startState(EDownloadState.hintNotEnoughSpace);
						else
						{
							// try to set wifi network state
							boolean isWifiActive = mDownloadManager.isConnectionWifiActive(this);
							
							// able to use wifi
							if(isWifiActive)
								startState(EDownloadState.downloadProgress);
							
							// .. unable to use wifi, maybe 3g?
							else
								startState(EDownloadState.downloadNoWifiHint);
						}
					}
				}
				else if(view.getId() == R.id.button3)
				{
					startState(EDownloadState.downloadLaterHint);
				}
				break;
			
			//------------------------------------------------------------------------------
			// onClick for state: hintNotEnoughSpace
			//------------------------------------------------------------------------------
			case hintNotEnoughSpace:
				if(view.getId() == R.id.button1)
				{
					startState(EDownloadState.downloadLaterHint);
				}
				break;
				
			//------------------------------------------------------------------------------
			// onClick for state: downloadNoWifiHint
			//------------------------------------------------------------------------------
			case downloadNoWifiHint:
				// Button 1 is labelled "use 3G" in this state and button 3 "use Wi-Fi", the
				// reverse of the order used in initialNoWifiHint.
				if(view.getId() == R.id.button1)
				{
					// try to check data connection
					boolean isDataActive = mDownloadManager.isConnectionMobileActive(this);
					
					// if data connection is not active, tell user and start setting menu
					if(!isDataActive)					
						startState(EDownloadState.downloadNoDataConnectionHint);
					else
						startState(EDownloadState.downloadProgress);
				}
				else if(view.getId() == R.id.button3)
				{
					Intent i = new Intent("android.settings.WIFI_SETTINGS");
					startActivityForResult(i, INTENT_CONNECTIVITY_REQUEST_CODE);
				}
				break;
				
			//------------------------------------------------------------------------------
			// onClick for state: downloadNoDataConnectionHint
			//------------------------------------------------------------------------------
			case downloadNoDataConnectionHint:
				if(view.getId() == R.id.button1)
				{
					Intent i = new Intent("android.settings.WIFI_SETTINGS");
					startActivityForResult(i, INTENT_CONNECTIVITY_REQUEST_CODE);
				}
				else if(view.getId() == R.id.button3)
				{
					startState(EDownloadState.downloadLaterHint);
				}
				break;
			
			//------------------------------------------------------------------------------
			// onClick for state: downloadProgress
			//------------------------------------------------------------------------------
			case downloadProgress:
				// buttonCancel sits in the progress box, not among the three dialog buttons, which
				// are all hidden in this state.
				if(view.getId() == R.id.buttonCancel)
				{
					startState(EDownloadState.downloadAbortRequest);
				}
				break;
			
			//------------------------------------------------------------------------------
			// onClick for state: downloadLaterHint
			//------------------------------------------------------------------------------
			case downloadLaterHint:
				if(view.getId() == R.id.button1)
				{
					finish();
				}
				break;
			
			//------------------------------------------------------------------------------
			// onClick for state: onDownloadError
			//------------------------------------------------------------------------------
			case downloadError:
				// Retry: the manager's active flag and mDownloading are cleared first so that
				// entering downloadProgress starts a new service run. The failure flag is left
				// set, unlike the "later" path below.
				if(view.getId() == R.id.button1)
				{
					// cancel notification
					mDownloadManager.cancelNotification();
					
					// update flag
					mDownloadManager.shouldDownloadBeActive(false);
					
					mDownloading = false;
					
					// try to set wifi network state
					boolean isWifiActive = mDownloadManager.isConnectionWifiActive(this);
					
					// able to use wifi
					if(isWifiActive)
						startState(EDownloadState.downloadProgress);
					
					// .. unable to use wifi, maybe 3g?
					else
						startState(EDownloadState.downloadNoWifiHint);
				}
				else if(view.getId() == R.id.button3)
				{
					// cancel notification
					mDownloadManager.cancelNotification();
			
					// update flags
					mDownloadManager.shouldDownloadBeActive(false);
					// Declining clears both manager flags, so the next onResume does not show the
					// error again.
					mDownloadManager.updateDownloadFailStatus(false);
					
					mDownloading = false;
					
					startState(EDownloadState.downloadLaterHint);
				}
				break;
			
			//------------------------------------------------------------------------------
			// onClick for state: downloadAbortRequst
			//------------------------------------------------------------------------------
			case downloadAbortRequest:
				// Confirming the abort only clears the manager's flags and mDownloading before
				// showing downloadLaterHint; no call to the service is made here.
				if(view.getId() == R.id.button1)
				{
					// update flag
					mDownloadManager.shouldDownloadBeActive(false);
					mDownloadManager.updateDownloadFailStatus(false);
					
					mDownloading = false;
					startState(EDownloadState.downloadLaterHint);
				}
				else if(view.getId() == R.id.button3)
				{
					// mDownloading is still true, so re-entering the state shows the progress box
					// again without starting another service run.
					startState(EDownloadState.downloadProgress);
				}
				break;
				
			//------------------------------------------------------------------------------
			// onClick for state: unzipNotEnoughSpace
			//------------------------------------------------------------------------------
			case unzipNotEnoughSpace:
				if(view.getId() == R.id.button1)
				{
					// Leaves the screen with the downloaded file in place; the manager's success
					// flag is not changed here.
					mDownloadManager.cancelNotification();
					finish();
				}
				break;
				
			//------------------------------------------------------------------------------
			// onClick for state: onUnzipError
			//------------------------------------------------------------------------------
			case unzipError:
				// Retry: the output of the last attempt under the internal path is removed
				// recursively, then the same space check as after the download decides between an
				// error hint and unzipping again.
				if(view.getId() == R.id.button1)
				{
					// delete files from last unzip
					deleteAllFilesInPath(mDownloadManager.getInternalPath());
					
					// again not enough space on internal storage
					if(mDownloadManager.getDlcSize() > getAvailableInternalSpace())
						startState(EDownloadState.unzipNotEnoughSpace);
					
					else
						startState(EDownloadState.unzipProgress);
				}
				else if(view.getId() == R.id.button3)
				{
					// Giving up only drops the notification and closes the screen.
					mDownloadManager.cancelNotification();
					finish();
				}
				break;
				
			//------------------------------------------------------------------------------
			// onClick for state: startGame
			//------------------------------------------------------------------------------
			case startGame:
				if(view.getId() == R.id.button1)
				{
					// cancel notification
					mDownloadManager.cancelNotification();
					
					try 
					{
						// start game
						Intent startGameIntent = new Intent(this, Class.forName(mSuccessClass));
						// CLEAR_TOP brings an existing instance of that activity forward and
						// removes the activities above it, this one included, when it is already
						// in the task.
						startGameIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(startGameIntent);
					} 
					catch (ClassNotFoundException e) 
					{
						e.printStackTrace();
					}
				}
				break;
				
			//------------------------------------------------------------------------------
			// default onClick
			//------------------------------------------------------------------------------
			default:
				Log.i("XozDownloadManager", "Unhandled onClick in state " + mCurrentState);
		}
	}
	
	//------------------------------------------------------------------
	// function to set view after current state
	//------------------------------------------------------------------
	private void startState(EDownloadState stateToSet)
	{
		
		// Re-entering the current state is skipped, except for initialDownloadCheck and
		// hintNeededData; once startGame is current, nothing further is applied.
		Log.d(TAG, "startState("+stateToSet+")");
		
		// nextState stays equal to stateToSet except in initialDownloadCheck. After the layout,
		// mCurrentState is set to stateToSet, and a differing nextState triggers one recursive
		// startState call with it.
		EDownloadState nextState = stateToSet;
		
		// do not restart already set state, but initialDownloadcheck and
		// hintNeededData (special case for app notification, you know..?)
		if(stateToSet != mCurrentState || mCurrentState == EDownloadState.initialDownloadCheck || mCurrentState == EDownloadState.hintNeededData)
		{		
			// do not move on if current state is already game to open
			if(mCurrentState == EDownloadState.startGame)
			{
				// This keeps a late broadcast or task result from replacing the success screen.
				Log.d("XozDownloadManager", "State Game is the last one. No other afterwards to be set...");
				return;
			}
			
			Log.d("XozDownloadManager", "startCurrentState " + stateToSet);
	
			// reset all views
			mTextStatusMessage.setVisibility(View.GONE);
			// Every view is hidden first, so each case below only turns on what its state needs.
			mProgressIndicator.setVisibility(View.GONE);
			mBoxProgress.setVisibility(View.GONE);
			mButton1.setVisibility(View.GONE);
			mButton2.setVisibility(View.GONE);
			mButton3.setVisibility(View.GONE);
			
			// select layout
			switch(stateToSet)
			{
				//-----------------------------------------------------------------------------------
				// initialDownloadCheck
				// (initial device capability check)
				//-----------------------------------------------------------------------------------
				case initialDownloadCheck:
					
					// speaks for itself
					mTextStatusMessage.setVisibility(View.VISIBLE);
					
					// no SDcard on device
					if(!mDownloadManager.isSdAvailable())
						nextState = EDownloadState.initialNoSdSaveInternHint;
					else
					{
						// check wifi network state
						boolean isWifiActive = mDownloadManager.isConnectionWifiActive(this);
						
						// wifi available
						if(isWifiActive)
							nextState = EDownloadState.checkDownloadStatus;
						// no wifi available, try data connection
						else
						{
							// get state of connection to carrier in case we need to present a hint later
							boolean isDataActive = mDownloadManager.isConnectionMobileActive(this);
	
							// data is on, offer download via 3g
							if(isDataActive)
								nextState = EDownloadState.initialNoWifiHint;
							// neither wifi nor data connection is available
							else
								nextState = EDownloadState.initialNoWifiNorSimHint;
						}
							
					}
					
					// The check's own state becomes current for a moment and then the recursion
					// moves on, e.g. SD present, no Wi-Fi and mobile data on leads to
					// initialNoWifiHint.
					break;
					
					
				//-----------------------------------------------------------------------------------
				// initialNoWifiHint
				// (hint when no wifi connection was found on startup)
				//-----------------------------------------------------------------------------------
				case initialNoWifiHint:
				{
					// Button 1 opens Wi-Fi settings, button 2 tries mobile data and button 3
					// defers; see the matching onClick case.
					mTextStatusMessage.setVisibility(View.VISIBLE);
					mTextStatusMessage.setText(R.string.keyErrorNoWifiDetected);
					mButton1.setVisibility(View.VISIBLE);
					mButton1.setText(R.string.keyUseWifi);
					mButton2.setVisibility(View.VISIBLE);
					mButton2.setText(R.string.keyUse3G);
					mButton3.setVisibility(View.VISIBLE);
					mButton3.setText(R.string.keyCancel);
				}
				break;
				
				//-----------------------------------------------------------------------------------
				// initialNoWifiNorSimHint
				//-----------------------------------------------------------------------------------
				case initialNoWifiNorSimHint:
					
					mTextStatusMessage.setVisibility(View.VISIBLE);
					// Only Wi-Fi settings or "later" are offered, because neither connection was
					// found.
					mTextStatusMessage.setText(R.string.keyNoWifiMinimal);
					mButton1.setVisibility(View.VISIBLE);
					mButton1.setText(R.string.keyYes);
					mButton3.setVisibility(View.VISIBLE);
					mButton3.setText(R.string.keyLater);
					break;
					
					
				//-----------------------------------------------------------------------------------
				// initialNoDataConnectionHint
				//-----------------------------------------------------------------------------------
				case initialNoDataConnectionHint:
					
					mTextStatusMessage.setVisibility(View.VISIBLE);
					// The same message appears in downloadNoDataConnectionHint; here "yes" opens
					// Wi-Fi settings.
					mTextStatusMessage.setText(R.string.keyNotifyMessageNoCarrier);
					mButton1.setVisibility(View.VISIBLE);
					mButton1.setText(R.string.keyYes);
					mButton3.setVisibility(View.VISIBLE);
					mButton3.setText(R.string.keyNo);
					
					break;
					
				//-----------------------------------------------------------------------------------
				// initialNoSdSaveInternHint
				//-----------------------------------------------------------------------------------
				case initialNoSdSaveInternHint:
					
					mTextStatusMessage.setVisibility(View.VISIBLE);
					// Accepting switches SD use off in onClick and continues with the connectivity
					// checks.
					mTextStatusMessage.setText(getResources().getString(R.string.keyNotifyMessageNoSD));
					mButton1.setVisibility(View.VISIBLE);
					mButton1.setText(R.string.keyYes);
					mButton3.setVisibility(View.VISIBLE);
					mButton3.setText(R.string.keyCancel);
	
					break;
				
				//-----------------------------------------------------------------------------------
				// checkDownloadStatus
				//-----------------------------------------------------------------------------------
				case checkDownloadStatus:
					
					mTextStatusMessage.setVisibility(View.VISIBLE);
					mTextStatusMessage.setText(R.string.keyCheckRequiredFiles);
					mProgressIndicator.setVisibility(View.VISIBLE);
					// A fresh task is made on every entry, including retries from
					// statusCheckError.
					mStatusCheckTask = new StatusCheckTask();
					
					// cancel the status check if it takes longer than 10 seconds
					mTimerTask = new TimerTask () {
						
						@Override
						public void run()
						{
							// Runs on the timer's thread. cancel(true) makes the AsyncTask deliver
							// onCancelled rather than onPostExecute, and that shows
							// statusCheckError.
							mStatusCheckTask.cancel(true);
						}
					};
					
					mTimer = new Timer();
					// The delay is in milliseconds, so 10000 gives the ten-second limit.
					mTimer.schedule(mTimerTask, 10000);
					
					// The timer is scheduled before execution starts, so the timeout covers the
					// whole request.
					mStatusCheckTask.execute();
	
					break;
				
				//-----------------------------------------------------------------------------------
				// statusCheckError
				//-----------------------------------------------------------------------------------
				case statusCheckError:
					
					mTextStatusMessage.setVisibility(View.VISIBLE);
					// "Yes" runs checkDownloadStatus again, "later" shows downloadLaterHint.
					mTextStatusMessage.setText(R.string.keyConnectFail);
					mButton1.setVisibility(View.VISIBLE);
					mButton1.setText(R.string.keyYes);
					mButton3.setVisibility(View.VISIBLE);
					mButton3.setText(R.string.keyLater);
					
					break;
				
				//-----------------------------------------------------------------------------------
				// hintNeededData
				//-----------------------------------------------------------------------------------
				case hintNeededData:
					
					// A size of 0 means this instance never received one from the status check, as
					// when the state is resumed after a restart, so the cached value is used. For
					// example, 157286400 bytes displays as 150.00.
					if(mDlcSize == 0)
						mDlcSize =  mDownloadManager.getDlcSize();
					
					mTextStatusMessage.setVisibility(View.VISIBLE);
					mTextStatusMessage.setText(getResources().getString(R.string.keyRequestStartDownload, String.format("%.2f", mDlcSize/KILOBYTE_FACTOR/KILOBYTE_FACTOR)));
					mButton1.setVisibility(View.VISIBLE);
					mButton1.setText(R.string.keyYes);
					mButton3.setVisibility(View.VISIBLE);
					mButton3.setText(R.string.keyNo);
					
					break;
					
				//-----------------------------------------------------------------------------------
				// hintNotEnoughSpace
				//-----------------------------------------------------------------------------------
				case hintNotEnoughSpace:
					
					mTextStatusMessage.setVisibility(View.VISIBLE);
					
					// show megabytes left on sdcard for download
					if(mDownloadManager.isSdUsed())
						mTextStatusMessage.setText(getResources().getString(R.string.keyNotifyMessageNotEnoughSpaceOnSd, String.format("%.2f", (mDlcSize - getAvailableSdCardSpace())/KILOBYTE_FACTOR/KILOBYTE_FACTOR)));
					
					// show megabytes left on internal storage for download
					else
						mTextStatusMessage.setText(getResources().getString(R.string.keyNotifyMessageNotEnoughSpace, String.format("%.2f", (mDlcSize - getAvailableInternalSpace())/KILOBYTE_FACTOR/KILOBYTE_FACTOR)));
					
					mButton1.setVisibility(View.VISIBLE);
					mButton1.setText(R.string.keyOk);
					
					break;
					
				//-----------------------------------------------------------------------------------
				// downloadNoWifiHint
				//-----------------------------------------------------------------------------------
				case downloadNoWifiHint:
					
					mTextStatusMessage.setVisibility(View.VISIBLE);
					mTextStatusMessage.setText(R.string.keyRequestDownloadNoWifiHint);
					mButton1.setVisibility(View.VISIBLE);
					mButton1.setText(R.string.keyUse3G);
					mButton3.setVisibility(View.VISIBLE);
					mButton3.setText(R.string.keyUseWifi);
					
					break;
					
				//-----------------------------------------------------------------------------------
				// downloadNoDataConnectionHint
				//-----------------------------------------------------------------------------------
				case downloadNoDataConnectionHint:
					
					mTextStatusMessage.setVisibility(View.VISIBLE);
					mTextStatusMessage.setText(R.string.keyNotifyMessageNoCarrier);
					mButton1.setVisibility(View.VISIBLE);
					mButton1.setText(R.string.keyYes);
					mButton3.setVisibility(View.VISIBLE);
					mButton3.setText(R.string.keyNo);
					
					break;
					
					
				//-----------------------------------------------------------------------------------
				// downloadProgress
				//-----------------------------------------------------------------------------------
				case downloadProgress:
					
					// Only the progress box is shown. Its bar and second text line are filled in
					// by progress broadcasts.
					mBoxProgress.setVisibility(View.VISIBLE);
					
					// reset display information (dont turn off wifi)
					boolean isWifiActive = mDownloadManager.isConnectionWifiActive(this);
					
					// The warning matches the connection in use right now: keep Wi-Fi on, or keep
					// the phone on.
					if(isWifiActive)
						mTextProgress1.setText(R.string.keyDontTurnOffWifi);
					else
						mTextProgress1.setText(R.string.keyDontTurnOffPhone);
					
					// The manager's flag is set before the service starts, so a resume during the
					// download finds it active.
					if(!mDownloading)
					{
						mDownloadManager.shouldDownloadBeActive(true);
						
						// no parameters known...
						if(mDlcUrl == null || mDlcSize == -1)
						{	
							// ...load from prefs
							mDlcUrl = mDownloadManager.getDlcUrl();
							// Cached values are taken when this instance has no URL, e.g. after a
							// retry from downloadError that was reached through onResume rather
							// than the status check.
							mDlcSize = mDownloadManager.getDlcSize();
						}
						
						// start service
						Intent download = new Intent(this, XozDownloadService.class);
						
						// remove statics first...
						download.removeExtra(IntentStrings.INTENT_STRING_TITLE);
						download.removeExtra(IntentStrings.INTENT_STRING_URL);
						download.removeExtra(IntentStrings.INTENT_STRING_PACKAGE_NAME);
						download.removeExtra(IntentStrings.DOWNLOAD_OVER_WIFI);
						download.removeExtra(IntentStrings.INTENT_STRING_NEEDS_UNZIPPING);
						
						// ...then set again
						download.putExtra(IntentStrings.INTENT_STRING_TITLE, mAppTitle);
						download.putExtra(IntentStrings.INTENT_STRING_URL, mDlcUrl);
						download.putExtra(IntentStrings.INTENT_STRING_PACKAGE_NAME, mPackageName);
						download.putExtra(IntentStrings.INTENT_STRING_FILE_SIZE, mDlcSize);
						download.putExtra(IntentStrings.DOWNLOAD_OVER_WIFI, isWifiActive);
						download.putExtra(IntentStrings.INTENT_STRING_NEEDS_UNZIPPING, mNeedsUnzipping);
						startService(download);
						// Set right after starting the service so the guard above blocks a second
						// start when this state is re-entered.
						mDownloading = true;
						Log.d(TAG, "Intent started");
					}
					
					break;
					
					
				//-----------------------------------------------------------------------------------
				// downloadLaterHint
				//-----------------------------------------------------------------------------------
				case downloadLaterHint:
					
					mTextStatusMessage.setVisibility(View.VISIBLE);
					mTextStatusMessage.setText(R.string.keyDownloadAnytimeMinimal);
					mButton1.setVisibility(View.VISIBLE);
					mButton1.setText(R.string.keyOk);
					
					break;
					
					
				//-----------------------------------------------------------------------------------
				// onDownloadError
				//-----------------------------------------------------------------------------------
				case downloadError:
	
					// cancel notification
					mDownloadManager.cancelNotification();
					
					// "Yes" retries the download and "no" clears the flags and defers; see
					// onClick.
					mTextStatusMessage.setVisibility(View.VISIBLE);
					mTextStatusMessage.setText(R.string.keyDownloadFail);
					mButton1.setVisibility(View.VISIBLE);
					mButton1.setText(R.string.keyYes);
					mButton3.setVisibility(View.VISIBLE);
					mButton3.setText(R.string.keyNo);
	
					break;
				
				//-----------------------------------------------------------------------------------
				// downloadAbortRequest
				//-----------------------------------------------------------------------------------
				case downloadAbortRequest:
	
					mTextStatusMessage.setVisibility(View.VISIBLE);
					// "Yes" clears the flags and defers, "no" returns to the progress view.
					mTextStatusMessage.setText(R.string.keyRequestDownloadCancel);
					mButton1.setVisibility(View.VISIBLE);
					mButton1.setText(R.string.keyYes);
					mButton3.setVisibility(View.VISIBLE);
					mButton3.setText(R.string.keyNo);
	
					break;
				//-----------------------------------------------------------------------------------
				// unzipNotEnoughSpace
				//-----------------------------------------------------------------------------------
				case unzipNotEnoughSpace:
	
					mTextStatusMessage.setVisibility(View.VISIBLE);
					// The shortfall uses the manager's DLC size against the data partition, the
					// same values that selected this state.
					mTextStatusMessage.setText(getResources().getString(R.string.keyUnzipMessageNotEnoughSpace, String.format("%.2f", (mDownloadManager.getDlcSize() - getAvailableInternalSpace())/KILOBYTE_FACTOR/KILOBYTE_FACTOR)));
					mButton1.setVisibility(View.VISIBLE);
					mButton1.setText(R.string.keyOk);
					
					break;
				// unzipping of file
				case unzipProgress:
					mTextStatusMessage.setVisibility(View.VISIBLE);
					mTextStatusMessage.setText(R.string.keyUnzipRequiredFiles);
					mProgressIndicator.setVisibility(View.VISIBLE);
					// Each entry runs a new UnzipTask, which ends in startGame or unzipError.
					UnzipTask unzipTask = new UnzipTask();
					unzipTask.execute();
					
					break;
				// unzipping of file failed
				case unzipError:
					// The error dialog offers a retry, which wipes the partial output first, or
					// giving up.
					mDownloadManager.cancelNotification();
					mTextStatusMessage.setVisibility(View.VISIBLE);
					mTextStatusMessage.setText(R.string.keyUnzipFail);
					mButton1.setVisibility(View.VISIBLE);
					mButton1.setText(R.string.keyYes);
					mButton3.setVisibility(View.VISIBLE);
					mButton3.setText(R.string.keyNo);
					break;
					
				//-----------------------------------------------------------------------------------
				// startGame
				//-----------------------------------------------------------------------------------
				case startGame:
					// cancel notification
					mDownloadManager.cancelNotification();
					
					mTextStatusMessage.setVisibility(View.VISIBLE);
					// The OK click in onClick launches the success class.
					mTextStatusMessage.setText(R.string.keyDownloadSuccessful);
					mButton1.setVisibility(View.VISIBLE);
					mButton1.setText(R.string.keyOk);
	
					break;
					
				//-----------------------------------------------------------------------------------
				// default
				//-----------------------------------------------------------------------------------
				default:
					break;
			}
	
			// set 'expected' displayed state
			mCurrentState = stateToSet;
			
			// follow up with the next state if the current one decided on another
			if(nextState != mCurrentState)
				startState(nextState);
		}
		else
			Log.d("XozDownloadManager", "State " + stateToSet + " already active.");
	}
	
	//------------------------------------------------------
	// returns available space on sd card
	//------------------------------------------------------
	private long getAvailableSdCardSpace()
	{
		// Both factors are cast to long before multiplying so the product does not overflow int,
		// e.g. 4096 × 1000000 = 4096000000, which is above 2147483647.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		return bytesAvailable;
	}
	
	//------------------------------------------------------
	// returns available space on internal storage
	//------------------------------------------------------
	private long getAvailableInternalSpace()
	{
		// Free bytes on the data partition, the target for internal storage and unzipping.
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
		return bytesAvailable;
	}
	
	//===================================================================================
	// deletes all files in given path
	//===================================================================================
	private void deleteAllFilesInPath(String path)
	{
		// Removes everything under the path depth-first, emptying each subdirectory before
		// deleting it. The directory named by the path itself is kept.
		File dir = new File(path);
		
		File[] allFiles = dir.listFiles();
		
		for(File anyFile : allFiles)
		{
			if(anyFile.isDirectory())
				deleteAllFilesInPath(anyFile.getAbsolutePath());	
			// delete each file
			anyFile.delete();
		}
	}
	
	
	//===================================================================================
	// AsyncTask for startup app-download status check request
	//===================================================================================
	private class StatusCheckTask extends AsyncTask<Void, String, EDownloadState>
	{
		/**
		 * Created in onPreExecute and used once by doInBackground to fetch and parse the response.
		 */
		JsonHelper mJsonHelper;
		
		// function before doInBackgroundTask
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background work and fills the device fields of
			// the activity that doInBackground then reads for the query.
			super.onPreExecute();
			// setup everything
			mDeviceManufacturer = Build.MANUFACTURER;
			mDeviceModel = Build.MODEL;
			mDeviceOsVersion = Build.VERSION.RELEASE;
			// get display size
			Display display = getWindowManager().getDefaultDisplay(); 
			// Pixel width and height of the default display, sent as device_screen_width and
			// device_screen_height.
			mDeviceWidth = display.getWidth();
			mDeviceHeight = display.getHeight();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			mDeviceDpi = dm.densityDpi;
			// get screen size
			Configuration conf = getResources().getConfiguration();
			
			// Default screensize in case determination fails
			int screenLayout = Configuration.SCREENLAYOUT_SIZE_SMALL;
			
			// try to get screen size from extended configuration (screenLayout)
		    try 
		    {
		    	// The field is read by reflection; on any exception the SMALL default above is
		    	// kept.
		    	Field screenLayoutField = conf.getClass().getDeclaredField("screenLayout");
		    	
		        screenLayout = screenLayoutField.getInt(conf);

		    } 
		    catch (Exception e) 
		    {
		    }
		    
			// Only the size bits are kept, so the value is one of the SCREENLAYOUT_SIZE_*
			// constants.
			screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
			mDeviceSize = screenLayout;
			mJsonHelper = new JsonHelper();
			
			Log.d("XozDownloadManager", "onPreExecute");
		}
		
		//-----------------------------------------
		// add single get parameter
		//-----------------------------------------
		private void addGetParam(StringBuilder sb, String key, String value)
		{
			// dont forget to encode
			try { value = URLEncoder.encode(value, "UTF-8"); } catch(UnsupportedEncodingException e) { }		
			// append to parameter list
			sb.append("&"+key+"="+value);
		}

		// background task
		@Override
		protected EDownloadState doInBackground(Void... params) 
		{
			try
			{
				Log.d("XozDownloadManager", "doInBackground");
				
				EDownloadState ret;
				
				// The first parameter uses "?" and addGetParam adds the rest with "&" and
				// URL-encoded values, e.g.
				// "…?app_version=12&device_manufacturer=…&device_model=…", with a space encoded as
				// "+".
				String urlWithParams = mUrlString + "?app_version=" + mAppVersion;
				StringBuilder sbParams = new StringBuilder(urlWithParams);
				addGetParam(sbParams, "device_manufacturer", mDeviceManufacturer);
				addGetParam(sbParams, "device_model", mDeviceModel);
				addGetParam(sbParams, "device_screen_density", String.valueOf(mDeviceDpi));
				addGetParam(sbParams, "device_screen_size", String.valueOf(mDeviceSize));
				addGetParam(sbParams, "device_screen_width", String.valueOf(mDeviceWidth));
				addGetParam(sbParams, "device_screen_height", String.valueOf(mDeviceHeight));
				addGetParam(sbParams, "device_os_version", mDeviceOsVersion);
				addGetParam(sbParams, "distribution_channel", mDistributionChannel);
				
				urlWithParams = sbParams.toString();
				Log.d("URL PRINT", urlWithParams);
				// A null result from the helper counts as a failed check and leads to
				// statusCheckError.
				JSONObject jObj = mJsonHelper.getJSONFromUrl(urlWithParams);
							
				if(jObj != null)
				{
					try
					{
						// A "update" status means content must be fetched and the dlc fields are
						// parsed; any other status means nothing is needed, so the flow goes
						// straight to startGame.
						if(jObj.getString(JSON_PARSE_TAG_STATUS).equals(STATUS_UPDATE))
						{
							mDlcVersion = Integer.parseInt(jObj.getString(JSON_PARSE_TAG_DLC_VERSION));
							mDlcUrl = jObj.getString(JSON_PARSE_TAG_DLC_URL);
							// A missing key throws JSONException, while a value that is not a
							// number throws NumberFormatException, which the outer catch turns
							// into statusCheckError.
							mDlcSize = Long.parseLong(jObj.getString(JSON_PARSE_TAG_DLC_SIZE));
							
							// The values are cached in the manager so later resumes and the
							// download state can use them without asking the server again.
							mDownloadManager.setDlcVersion(mDlcVersion);
							mDownloadManager.setDlcUrl(mDlcUrl);
							mDownloadManager.setDlcSize(mDlcSize);
							
							ret = EDownloadState.hintNeededData;
						}
						else
							ret = EDownloadState.startGame;
					}
					catch(JSONException e)
					{
						Log.e(TAG, "JsonException: "+e.getMessage());
						ret = EDownloadState.statusCheckError;
					}
				}
				else	
					ret = EDownloadState.statusCheckError;
				
				return ret;
			}
			catch(Throwable t)
			{
				// Any throwable in the check, network or parsing alike, ends the task as
				// statusCheckError rather than crashing the screen.
				Log.e(TAG, "Throwable while download checker: "+t.getMessage());
				return EDownloadState.statusCheckError;
			}
		}
		
		// progress update info
		@Override
		protected void onProgressUpdate(String... progress)
		{
			
		}
		
		// cancel info 
		@Override
		protected void onCancelled()
		{
			// Reached after the timeout cancels the task; the timer is stopped and the error state
			// shown, and any background result is discarded.
			mTimer.cancel();
			startState(EDownloadState.statusCheckError);
		}
		
		// function after doInBackground
		@Override
		protected void onPostExecute(EDownloadState subsequentState)
		{
			// cancels the timeout and ends the timer's thread
			mTimer.cancel();
			
			// continue
			startState(subsequentState);
		}
	}
	
	//===================================================================================
	// AsyncTask for unzipping apk
	//===================================================================================
	private class UnzipTask extends AsyncTask<Void, String, EDownloadState>
	{
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * result visible to the main thread.
		 */
		boolean done;
		
		XozUnzipper unzipper;
		
		// function before doInBackgroundTask
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The source is the downloaded file's absolute path and the target is the internal
			// path, both taken from the manager when the task is about to run.
			unzipper = new XozUnzipper(mDownloadManager.getAbsolutePath(), mDownloadManager.getInternalPath());
			Log.d("XozDownloadManager", "onPreExecute");
		}
		
		// background task
		@Override
		protected EDownloadState doInBackground(Void... params) 
		{
			// The boolean result of unzip() alone decides between startGame and unzipError.
			done = unzipper.unzip();
			return done ? EDownloadState.startGame : EDownloadState.unzipError;
		}
		
		// function after doInBackground
		@Override
		protected void onPostExecute(EDownloadState subsequentState)
		{
			// The manager is told about completion only on success, and before startGame is shown.
			if(done)
				mDownloadManager.unzipCompleted(DownloaderActivity.this, mPackageName);
			startState(subsequentState);
		}
	}

	//==================================================
	// Observer for download service messages
	//==================================================
	private class XozDownloadObserver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Runs on the main thread, so it can change views and call startState directly.
			if(intent.getAction().equals(IntentStrings.BROADCAST_DOWNLOAD_PROGRESS_UPDATE))
			{
				// Any progress broadcast marks the download as running, so entering
				// downloadProgress again will not start another service run.
				mDownloading = true;
				// update progress bar
				mProgressStatus.setProgress(intent.getIntExtra(IntentStrings.BROADCAST_DOWNLOAD_PERCENTAGE, 0));
				// set textview
				mTextProgress2.setText(getResources().getString(R.string.keyDownloading, intent.getStringExtra(IntentStrings.BROADCAST_DOWNLOAD_CURRENT_MEGABYTES), intent.getStringExtra(IntentStrings.BROADCAST_DOWNLOAD_TOTAL_MEGABYTES)));
			}				
			else if(intent.getAction().equals(IntentStrings.BROADCAST_DOWNLOAD_FAILED) )
			{
				Log.d("XozDownloadManager", "download failed");
				
				// The failure reaches the user at once; downloadError also cancels the
				// notification.
				mDownloading = false;

				// start onDownloadError
				startState(EDownloadState.downloadError);
			}
			
			else if(intent.getAction().equals(IntentStrings.BROADCAST_DOWNLOAD_ABORTED))
			{
				// An abort only clears the flag; the screen state is left unchanged.
				mDownloading = false;
				
				Log.d("XozDownloadManager", "download aborted");
			}
			
			else if(intent.getAction().equals(IntentStrings.BROADCAST_DOWNLOAD_SUCCESS))
			{
				// The package name and file path come from the broadcast itself, unlike the
				// onResume success branch, which reads them from the manager.
				if(mNeedsUnzipping)
				{
					Log.d("XozDownloadManager", "download finished");
					
					mDownloading = false;
					
					// only show unpacking file if needed
					mDownloadManager.onDownloadFinished(DownloaderActivity.this, intent.getStringExtra(IntentStrings.BROADCAST_DOWNLOAD_SUCCESS_PACKAGENAME), intent.getStringExtra(IntentStrings.BROADCAST_DOWNLOAD_SUCCESS_ABSOLUTE_PATH), mDownloadManager.getDlcVersion());
					
					// not enough space on internal storage
					if(mDownloadManager.getDlcSize() > getAvailableInternalSpace())
						startState(EDownloadState.unzipNotEnoughSpace);
					// sounds good, start unzipping
					else
						startState(EDownloadState.unzipProgress);
				}
				else
				{
					Log.d("XozDownloadManager", "download finished");
					
					mDownloading = false;
					
					mDownloadManager.onDownloadFinished(DownloaderActivity.this, intent.getStringExtra(IntentStrings.BROADCAST_DOWNLOAD_SUCCESS_PACKAGENAME),intent.getStringExtra(IntentStrings.BROADCAST_DOWNLOAD_SUCCESS_ABSOLUTE_PATH), mDownloadManager.getDlcVersion());
					// Without unzipping, the download is the finished content, so the flow goes
					// straight to the success screen.
					startState(EDownloadState.startGame);
				}
			}
		}
	}
	
}
