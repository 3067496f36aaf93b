/*
 * Builds and updates the two status-bar notifications of a download: an ongoing progress
 * notification and a dismissable finish notification, each under its own id so one never replaces
 * the other. The download service calls createDownloadProgressNotification first, then
 * downloadProgressUpdate repeatedly, which reuses the notification, manager and pending intent
 * stored by that first call. It then calls downloadCompleted to remove the progress notification
 * and createDownloadFinishNotification to report the result. The finish call also writes the
 * outcome into the shared XozDownloadManager, and tapping either notification opens
 * DownloaderActivity with extras describing the state.
 */
package com.galletra.androidlib.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The Notification constructor and setLatestEventInfo used below are deprecated platform APIs.
 */
@SuppressWarnings("deprecation")
public class XozNotificationHelper {

    private static final String TAG = "XozNotification";
    private XozDownloadManager mDownloadManager;

    // context
    private Context mContext;

    // NotificationManager
    private NotificationManager mNotificationManager;

    // DownloadNotification
    private int DOWNLOAD_PROGRESS_NOTIFICATION_ID = 1;
    /**
     * Kept between calls so downloadProgressUpdate can change its text without rebuilding the
     * notification.
     */
    private Notification mDownloadProgressNotification;
    private PendingIntent mDownloadContentIntent;
    private CharSequence mDownloadContentTitle;

    // Download Finish Notification
    private int DOWNLOAD_FINISH_NOTIFICATION_ID = 2;
    private Notification mDownloadFinishNotification;
    private PendingIntent mDownloadFinishIntent;
    private CharSequence mDownloadFinishTitle;

    public XozNotificationHelper(Context context) {
        mContext = context;

        mDownloadManager = XozDownloadManager.getInstance();

        // Registers this helper with the singleton manager as soon as it is constructed.
        mDownloadManager.setNotificationHelper(this);

    }

    public void createDownloadProgressNotification(String fileSize, String appTitle) {
        // Stored in the field because downloadProgressUpdate and downloadCompleted use it without
        // fetching it again.
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification setup
        int icon = android.R.drawable.stat_sys_download;
        CharSequence tickerText = appTitle + " " + mContext.getString(R.string.keyInstalling);
        long when = System.currentTimeMillis();
        mDownloadProgressNotification = new Notification(icon, tickerText, when);

        // Contenttitle
        mDownloadContentTitle = appTitle + " " + mContext.getString(R.string.keyInstalling);

        // Content text
        CharSequence contentText = mContext.getString(R.string.keyDownloading, "0", fileSize);

        // Set intent for expanded content
        Intent notificationIntent = new Intent(mContext, DownloaderActivity.class);
        notificationIntent.putExtra(IntentStrings.DOWNLOAD_IN_PROGRESS, true);
        // Request code 10 keeps this pending intent apart from the finish notification's codes 20
        // and 30.
        mDownloadContentIntent = PendingIntent.getActivity(mContext, 10, notificationIntent, Intent.FLAG_ACTIVITY_CLEAR_TOP);

        mDownloadProgressNotification.setLatestEventInfo(mContext, mDownloadContentTitle, contentText, mDownloadContentIntent);

        // An ongoing notification cannot be swiped away; it stays until downloadCompleted cancels
        // id 1.
        mDownloadProgressNotification.flags = Notification.FLAG_ONGOING_EVENT;

        // Notification should now be initialized
        // Begin sending updates after this has been initialized
        // Final setup
        mNotificationManager.notify(DOWNLOAD_PROGRESS_NOTIFICATION_ID, mDownloadProgressNotification);

        Log.d(TAG, "Download in Progress");
    }

    public void createDownloadFinishNotification(boolean success, String absolutePath, String internalPath, String packageName, String appTitle) {

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = android.R.drawable.stat_sys_download;
        CharSequence tickerText = appTitle + " " + mContext.getString(R.string.keyDownloadNotificationTitleFinish);
        long when = System.currentTimeMillis();
        mDownloadFinishNotification = new Notification(icon, tickerText, when);
        mDownloadFinishTitle = appTitle + " " + mContext.getString(R.string.keyDownloadNotificationTitleFinish);
        CharSequence contentText;

        Intent notificationIntent;
        // Called for success and failure alike, before the manager's success or fail status is
        // set.
        mDownloadManager.shouldDownloadBeActive(false);

        if (success) {
            mDownloadManager.updateDownloadFailStatus(false);
            mDownloadManager.updateDownloadSuccessStatus(true, absolutePath, internalPath);
            contentText = appTitle + " " + mContext.getString(R.string.keyDownloadNotificationTextSuccess);

            notificationIntent = new Intent(mContext, DownloaderActivity.class);
            notificationIntent.putExtra(IntentStrings.DOWNLOAD_FAILED, false);
            notificationIntent.putExtra(IntentStrings.BROADCAST_DOWNLOAD_SUCCESS_ABSOLUTE_PATH, absolutePath);
            notificationIntent.putExtra(IntentStrings.BROADCAST_DOWNLOAD_SUCCESS_PACKAGENAME, packageName);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
            // request code, so a later success carries the newest path and package name; success
            // and failure use codes 20 and 30 and never share one.
            mDownloadFinishIntent = PendingIntent.getActivity(mContext, 20, notificationIntent, Intent.FLAG_ACTIVITY_CLEAR_TOP | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            mDownloadManager.updateDownloadFailStatus(true);
            contentText = appTitle + " " + mContext.getString(R.string.keyDownloadNotificationTextFail);

            // Set intent for expanded content
            notificationIntent = new Intent(mContext, DownloaderActivity.class);
            notificationIntent.putExtra(IntentStrings.DOWNLOAD_FAILED, true);
            notificationIntent.putExtra(IntentStrings.BROADCAST_DOWNLOAD_SUCCESS_ABSOLUTE_PATH, absolutePath);
            notificationIntent.putExtra(IntentStrings.BROADCAST_DOWNLOAD_SUCCESS_PACKAGENAME, packageName);
            // On failure the service passes null for absolutePath, so this extra is null.
            mDownloadFinishIntent = PendingIntent.getActivity(mContext, 30, notificationIntent, Intent.FLAG_ACTIVITY_CLEAR_TOP | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        mDownloadFinishNotification.setLatestEventInfo(mContext, mDownloadFinishTitle, contentText, mDownloadFinishIntent);

        // Auto-cancel removes the finish notification once the user taps it.
        mDownloadFinishNotification.flags = Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(DOWNLOAD_FINISH_NOTIFICATION_ID, mDownloadFinishNotification);

        Log.d(TAG, "Download in Progress");
    }

    public void downloadProgressUpdate(String currentPercentString, String currentBytesString, String totalBytesString) {
        // Fills the same downloading text as the initial notification, with the current and total
        // megabytes in place of 0 and the file size.
        CharSequence contentText = mContext.getString(R.string.keyDownloading, currentBytesString, totalBytesString);

        mDownloadProgressNotification.setLatestEventInfo(mContext, mDownloadContentTitle, contentText, mDownloadContentIntent);

        mNotificationManager.notify(DOWNLOAD_PROGRESS_NOTIFICATION_ID, mDownloadProgressNotification);
    }

    public void downloadCompleted() {
        // no progress notification was shown if the download failed before connecting
        if (mNotificationManager != null) {
            mNotificationManager.cancel(DOWNLOAD_PROGRESS_NOTIFICATION_ID);
        }

        Log.d(TAG, "Download finished");
    }

    public void cancelDownloadFinishNotification() {
        // this helper may not have shown a notification yet, so mNotificationManager may be unset
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(DOWNLOAD_FINISH_NOTIFICATION_ID);
    }
}
