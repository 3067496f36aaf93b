/*
 * Keeps one shared object that holds a download's settings and status flags, and records finished
 * downloads in SharedPreferences named packageName + "files". onDownloadFinished stores the path
 * and content version, plus either a pending-unzip flag or an MD5 hex hash; unzipCompleted then
 * marks the unzip done. getDownloadedZip and isDownloaded later check that record against the disk
 * and an expected version, clearing it through onFileDeleted when the path no longer exists.
 * Folders are created on demand under external storage, or under the app's files directory when SD
 * use is off, which needs setContext first.
 */
package com.galletra.androidlib.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class XozDownloadManager {
	public static final String TAG = "XozDownloadManager";

	private static final String PREFERENCE_STRING_FILENAME = "name";
	private static final String PREFERENCE_STRING_DLC_VERSION = "dlc_version";
	private static final String PREFERENCE_BOOL_UNZIP_DONE = "unzip_done";
	private static final String PREFERENCE_STRING_MD5_HASH = "md5_hash";
	private static final String POSTFIX_PREFERENCES_KEY = "files";
	private static final String FOLDERNAME_DOWNLOAD = "/download/";
	private static final String FOLDERNAME_FILES = "/files/";

	/**
	 * Created on the first getInstance call and kept afterwards, so every caller shares the fields
	 * below.
	 */
	private static XozDownloadManager mInstance = null;
	private String mTempAbsolutePath, mTempInternalPath;
	/**
	 * Defaults to true, so getAbsoluteFile uses external storage unless setIfSdUsed(false) is
	 * called.
	 */
	private boolean mIsSdUsed = true;
	private boolean mDownloadActive, mDownloadFailed, mDownloadSuccess;
	private String mPackageName, mSuccessClass, mUrlString, mDlcUrl, mAppTitle, mDistributionChannel;
	private long mDlcSize;
	private int mDlcVersion, mCurrentDlcVersion, mAppIcon, mAppVersion;
	private boolean mNeedsUnzipping;
	private XozNotificationHelper mNotificationHelper;
	private boolean mWIFIOn, mMobileOn;
	private Context mContext;

	/**
	 * Private so only getInstance creates the object; fields not set here keep Java defaults
	 * (null, 0, false), and mIsSdUsed starts true from its declaration.
	 */
	private XozDownloadManager() {
		mAppIcon = 0;
		mDownloadActive = false;
		mDownloadFailed = false;
		mDownloadSuccess = false;
		mTempAbsolutePath = null;
		mTempInternalPath = null;
	}

	public static XozDownloadManager getInstance() {
		if (mInstance == null)
			mInstance = new XozDownloadManager();
		return mInstance;
	}

	/**
	 * Resets both flags, then sets at most one of them from the active network: Wi-Fi or mobile,
	 * and only if it is connected or connecting and airplane mode is off. A missing airplane
	 * setting is logged and treated as off; no active network leaves both false.
	 */
	private void checkConnectionStatus(Context context) {

		mWIFIOn = false;
		mMobileOn = false;

		// In airplane mode no connection is reported as active
		boolean airplaneMode = false;
		try {
			airplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON) == 1;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conManager.getActiveNetworkInfo();
		if (netInfo != null && !airplaneMode) {
			if (netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnectedOrConnecting()) {
				mWIFIOn = true;
			} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE && netInfo.isConnectedOrConnecting()) {
				mMobileOn = true;
			}
		}
	}
	
	/**
	 * Refreshes the shared flags on each call, so the answer reflects the network at that moment
	 * rather than an earlier check.
	 */
	public boolean isConnectionWifiActive(Context context)
	{
		checkConnectionStatus(context);
		return mWIFIOn;
	}
	
	public boolean isConnectionMobileActive(Context context)
	{
		checkConnectionStatus(context);
		return mMobileOn;
	}
	

	/**
	 * Returns the File for path whether or not creation worked; a failed mkdirs is only logged. A
	 * newly made folder also gets an empty .nomedia file, which tells Android's media scanner to
	 * skip it, while an existing folder is returned untouched.
	 */
	private File getOrCreateFolderPath(String path) {

		
		File userFile = new File(path);
		if (userFile.exists()) {
			Log.i(TAG, "File exists at " + userFile.getAbsolutePath());
		} else {
			Log.i(TAG, "Create '" + userFile.getAbsolutePath() + "'");
			boolean createdFile = userFile.mkdirs();
			Log.i(TAG, "Created file success=" + createdFile + " / Sd available=" + isSdAvailable());
			
			
			File psFile = new File( userFile, ".nomedia" );
                        try 
                        {
                        	Log.i(TAG,"Start to create file '"+psFile.getAbsolutePath()+"'");
                            psFile.createNewFile();
                            Log.i(TAG,"Created file '"+psFile.getAbsolutePath()+"'");
                            
                        } 
                        catch( IOException e ) 
                        {
                                e.printStackTrace();
                        }
		}
		return userFile;
	}

	/**
	 * Builds <external storage>/Android/data/<packageName>/download/ and creates it when missing.
	 */
	public File getExternalDownloadAbsoluteFile(String packageName) {
		File sdCard = Environment.getExternalStorageDirectory();
		File userFile = getOrCreateFolderPath(sdCard + "/" + "Android/data/" + packageName + FOLDERNAME_DOWNLOAD);
		return userFile;
	}

	/**
	 * With SD in use this is <external storage>/Android/data/<packageName>/files/; otherwise it is
	 * the internal files directory from mContext, and packageName is not used.
	 */
	public File getAbsoluteFile(String packageName) {

		File zipFile = null;

		if (mIsSdUsed) {
			File sdCard = Environment.getExternalStorageDirectory();
			zipFile = getOrCreateFolderPath(sdCard + "/" + "Android/data/" + packageName + FOLDERNAME_FILES);
		} else {
			File dataDir = mContext.getFilesDir();
			zipFile = getOrCreateFolderPath(dataDir.toString());
		}

		return zipFile;
	}

	/**
	 * True only for the MEDIA_MOUNTED state, so a read-only mount counts as unavailable.
	 */
	public boolean isSdAvailable() {
		boolean hasExternalStorage = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		return hasExternalStorage;
	}

	/**
	 * Which record is written depends on the mNeedsUnzipping field, not on a parameter, so
	 * setUnzippingNeeded must be called first. The unzip case resets the unzip-done flag to false
	 * and expects unzipCompleted to follow; the other case stores the file's MD5 as lowercase hex
	 * so getDownloadedZip can detect a changed file later.
	 */
	public void onDownloadFinished(Context context, String packageName, String absolutePath, int dlcVersion) {

		if (mNeedsUnzipping) {
			// Store in preferences
			SharedPreferences assets = context.getSharedPreferences(packageName + POSTFIX_PREFERENCES_KEY, Context.MODE_PRIVATE);
			Editor editor = assets.edit();
			editor.putString(PREFERENCE_STRING_FILENAME, absolutePath);
			editor.putInt(PREFERENCE_STRING_DLC_VERSION, dlcVersion);
			editor.putBoolean(PREFERENCE_BOOL_UNZIP_DONE, false);
			editor.commit();
			
		} else {
			byte[] bytes = null;
			try {
				// If hashing throws, bytes stays null and byteArrayToHexString returns null, which
				// is what gets stored as the hash.
				bytes = calculateMD5FromFile(absolutePath);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			// Store in preferences
			SharedPreferences assets = context.getSharedPreferences(packageName + POSTFIX_PREFERENCES_KEY, Context.MODE_PRIVATE);
			Editor editor = assets.edit();
			editor.putString(PREFERENCE_STRING_FILENAME, absolutePath);
			editor.putInt(PREFERENCE_STRING_DLC_VERSION, dlcVersion);
			editor.putString(PREFERENCE_STRING_MD5_HASH, byteArrayToHexString(bytes));
			editor.commit();

		}

	}

	/**
	 * Sets only the unzip-done flag; the path and version must already have been stored by
	 * onDownloadFinished for getDownloadedZip to accept the folder.
	 */
	public void unzipCompleted(Context context, String packageName) {

		// Store in preferences
		SharedPreferences assets = context.getSharedPreferences(packageName + POSTFIX_PREFERENCES_KEY, Context.MODE_PRIVATE);
		Editor editor = assets.edit();
		editor.putBoolean(PREFERENCE_BOOL_UNZIP_DONE, true);
		editor.commit();

	}

	/**
	 * Removes all four stored keys and clears the in-memory success flag; the temp paths set by
	 * updateDownloadSuccessStatus are kept.
	 */
	public void onFileDeleted(Context context, String packageName) {
		// Remove from preferences
		SharedPreferences assets = context.getSharedPreferences(packageName + POSTFIX_PREFERENCES_KEY, Context.MODE_PRIVATE);
		Editor editor = assets.edit();
		editor.remove(PREFERENCE_STRING_FILENAME);
		editor.remove(PREFERENCE_STRING_DLC_VERSION);
		editor.remove(PREFERENCE_STRING_MD5_HASH);
		editor.remove(PREFERENCE_BOOL_UNZIP_DONE);
		editor.commit();
		mDownloadSuccess = false;
	}

	/**
	 * A stale record whose path has vanished is cleared as a side effect of this check.
	 */
	public boolean isDownloaded(Context context, String packageName, int expectedAssetVersion, boolean needsUnzipping) {
		File file = getDownloadedZip(context, packageName, expectedAssetVersion, needsUnzipping);
		return file != null;
	}

	/**
	 * Returns 0 when nothing is stored, the same default getDownloadedZip uses.
	 */
	public int getDlcVersion(Context context, String packageName) {
		// Get from preferences
		SharedPreferences files = context.getSharedPreferences(packageName + POSTFIX_PREFERENCES_KEY, Context.MODE_PRIVATE);
		int currentAssetVersion = files.getInt(PREFERENCE_STRING_DLC_VERSION, 0);
		return currentAssetVersion;
	}

	/**
	 * Returns the stored path only when it still exists in the expected form and its stored
	 * version is at least expectedAssetVersion: a directory with unzip-done true in the unzip
	 * case, otherwise a regular file whose fresh MD5 hex equals the stored hash. Example: stored
	 * version 3, matching hash, expected 2 gives the file; expected 4 gives null. Only a path that
	 * no longer exists clears the record; a wrong type, pending unzip, old version or hash
	 * mismatch returns null and keeps it.
	 */
	public File getDownloadedZip(Context context, String packageName, int expectedAssetVersion, boolean isUnzipNeeded) {
		SharedPreferences files = context.getSharedPreferences(packageName + POSTFIX_PREFERENCES_KEY, Context.MODE_PRIVATE);
		File checkFile = null;
		if (isUnzipNeeded) {
			String name = files.getString(PREFERENCE_STRING_FILENAME, "");
			int currentAssetVersion = files.getInt(PREFERENCE_STRING_DLC_VERSION, 0);

			checkFile = new File(name);
			if (checkFile != null && checkFile.exists() && checkFile.isDirectory()) {

				if (files.getBoolean(PREFERENCE_BOOL_UNZIP_DONE, false)) {
					if (currentAssetVersion >= expectedAssetVersion) {
						Log.i(TAG, "Found file '" + checkFile.getAbsolutePath() + "'");
					} else {
						checkFile = null;
					}
				} else {
					checkFile = null;
				}

			} else {

				if (!checkFile.exists()) {
					onFileDeleted(context, packageName);
				}
				checkFile = null;
			}
		} else {

			String name = files.getString(PREFERENCE_STRING_FILENAME, "");
			int currentAssetVersion = files.getInt(PREFERENCE_STRING_DLC_VERSION, 0);
			// The default "0xFF" contains 'x' and an uppercase F, which never appear in
			// byteArrayToHexString output, so a missing hash always fails the comparison.
			String md5HashString = files.getString(PREFERENCE_STRING_MD5_HASH, "0xFF");

			byte[] bytes = null;

			try {
				// The hash is computed before the existence check; for a missing file the
				// exception is logged and bytes stays null.
				bytes = calculateMD5FromFile(name);

			} catch (Throwable e) {
				e.printStackTrace();
			}

			checkFile = new File(name);
			if (checkFile != null && checkFile.exists() && checkFile.isFile()) {

				if (md5HashString.equals(byteArrayToHexString(bytes))) {
					if (currentAssetVersion >= expectedAssetVersion) {
						Log.i(TAG, "Found file '" + checkFile.getAbsolutePath() + "'");
					} else {
						checkFile = null;
					}
				} else {
					checkFile = null;
				}
			} else {

				if (!checkFile.exists()) {
					onFileDeleted(context, packageName);
				}
				checkFile = null;
			}
		}
		return checkFile;
	}

	/**
	 * Streams the file through a DigestInputStream in 8 KB reads, so memory stays constant for
	 * large files; the empty loop body is enough because each read updates the digest. Closing the
	 * wrapper closes the file stream too. Returns the 16-byte MD5; a missing or unreadable file
	 * throws.
	 */
	public byte[] calculateMD5FromFile(String path) throws Throwable {
		MessageDigest md = MessageDigest.getInstance("MD5");

		InputStream is = new FileInputStream(path);
		try {
			is = new DigestInputStream(is, md);
			// Reading through the stream feeds the digest
			byte[] buffer = new byte[8192];
			while (is.read(buffer) != -1) {
			}
		} finally {
			is.close();
		}

		byte[] mdbytes = md.digest();

		return mdbytes;
	}

	/**
	 * Turns each byte into two lowercase hex digits, high nibble first, and returns null for null
	 * input. Example: byte 0xA7 gives 'a' then '7', so "a7"; a 16-byte digest yields 32
	 * characters.
	 */
	public static String byteArrayToHexString(byte[] in) {
		byte ch = 0x00;

		int i = 0;
		if (in == null)
			return null;

		String hexDigits[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };

		StringBuffer out = new StringBuffer(in.length * 2);

		while (i < in.length) {
			ch = (byte) (in[i] & 0xF0); // Strip off low nibble
			// The byte is sign-extended before the shift: 0xA0 is -96, shifting gives 0x0FFFFFFA,
			// which casts back to -6, and the mask below restores 10.
			ch = (byte) (ch >>> 4);
			// shift the bits down
			ch = (byte) (ch & 0x0F);
			// must do this if high order bit is on!

			out.append(hexDigits[ch]); // convert the nibble to string

			ch = (byte) (in[i] & 0x0F); // Strip off high nibble

			out.append(hexDigits[ch]); // convert the nibble to string

			i++;

		}

		return out.toString();

	}

	public void setNotificationHelper(XozNotificationHelper notificationHelper) {
		mNotificationHelper = notificationHelper;
	}

	/**
	 * setNotificationHelper must have been called first, since the helper is dereferenced without
	 * a check. DownloaderActivity registers one in onCreate.
	 */
	public void cancelNotification() {
		mNotificationHelper.cancelDownloadFinishNotification();
	}

	public boolean isDownloadActive() {
		return mDownloadActive;
	}

	public void shouldDownloadBeActive(boolean active) {
		mDownloadActive = active;
	}

	public boolean hasDownloadFailed() {
		return mDownloadFailed;
	}

	public void updateDownloadFailStatus(boolean failed) {
		mDownloadFailed = failed;

	}

	public boolean hasDownloadSucceded() {
		return mDownloadSuccess;
	}

	/**
	 * Sets the success flag and both temp paths together; onFileDeleted later resets only the
	 * flag.
	 */
	public void updateDownloadSuccessStatus(boolean success, String absolute, String internal) {
		mDownloadSuccess = success;
		mTempAbsolutePath = absolute;
		mTempInternalPath = internal;
	}

	public String getAbsolutePath() {
		return mTempAbsolutePath;
	}

	public String getInternalPath() {
		return mTempInternalPath;
	}

	public void setPackageName(String packagename) {
		mPackageName = packagename;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setUrlString(String urlString) {
		mUrlString = urlString;
	}

	public String getUrlString() {
		return mUrlString;
	}

	public void setSuccessClass(String className) {
		mSuccessClass = className;
	}

	public String getSuccessClass() {
		return mSuccessClass;
	}

	public void setDlcUrl(String downloadUrl) {
		mDlcUrl = downloadUrl;
	}

	public String getDlcUrl() {
		return mDlcUrl;
	}

	public void setDlcVersion(int version) {
		mDlcVersion = version;
	}

	public int getDlcVersion() {
		return mDlcVersion;
	}

	public void setDlcSize(long dlcSize) {
		mDlcSize = dlcSize;
	}

	public long getDlcSize() {
		return mDlcSize;
	}
	
	public void setAppVersion(int version) {
		mAppVersion = version;
	}

	public int getAppVersion() {
		return mAppVersion;
	}

	public void setCurrentDlcVersion(int version) {
		mCurrentDlcVersion = version;
	}

	public int getCurrentDlcVersion() {
		return mCurrentDlcVersion;
	}

	public void setDistributionChannel(String channel) {
		mDistributionChannel = channel;
	}

	public String getDistributionChannel() {
		return mDistributionChannel;
	}

	public void setAppIcon(int icon) {
		mAppIcon = icon;
	}

	public int getAppIcon() {
		return mAppIcon;
	}

	public void setAppTitle(String title) {
		mAppTitle = title;
	}

	public String getAppTitle() {
		return mAppTitle;
	}

	public void setIfSdUsed(boolean used) {
		mIsSdUsed = used;
	}

	public boolean isSdUsed() {
		return mIsSdUsed;
	}

	/**
	 * onDownloadFinished reads this to pick which record to store, while getDownloadedZip takes
	 * the choice as an argument, so both must agree for a stored record to be found.
	 */
	public void setUnzippingNeeded(boolean needed) {
		mNeedsUnzipping = needed;
	}

	public boolean isUnzippingNeeded() {
		return mNeedsUnzipping;
	}
	/**
	 * Only getAbsoluteFile reads this, and only when SD use is off; the connectivity and
	 * preference methods take their own Context.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	
}
