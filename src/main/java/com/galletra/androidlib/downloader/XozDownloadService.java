/*
 * Downloads one file per incoming intent into a per-package directory supplied by
 * XozDownloadManager, resuming from whatever bytes the file already holds. It reports progress and
 * the result through XozNotificationHelper notifications and through broadcasts. onHandleIntent
 * reads the URL, size and flags from the intent and asks the server for the remaining byte range.
 * It then streams chunks to disk while the manager reports the download active and the required
 * connection type is up, and finally broadcasts success, abort or failure. Any exception restarts
 * the attempt from the top, so a later try resumes from the enlarged file; retryCount is shared
 * between the loop and the catch block and is reset per intent.
 */
package com.galletra.androidlib.downloader;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so the fields
 * below describe only the current download.
 */
public class XozDownloadService extends IntentService {

    private static final String TAG = "XozDownloadService";
    
    private static final double KILOBYTE_FACTOR = 1024.0;
    /**
     * Progress notifications and broadcasts go out at most once per this many milliseconds, plus
     * once when the last byte arrives.
     */
    private static final long MIN_MILLIS_BETWEEN_GUI_UPDATES = 500;

    // handling
    private XozDownloadManager mDownloadManager;
    private XozNotificationHelper mNotificationHelper;

    // fileproperties
    private String mAppTitle;
    private long mFileSize;

    /**
     * Counts failed attempts; 3 or more ends the retry loop, and success, abort or a size mismatch
     * set it to 3 directly.
     */
    private int retryCount = 0;
    private boolean mNeedsUnzipping = false;

    public XozDownloadService() {
        super("XozDownloadService");

        mDownloadManager = XozDownloadManager.getInstance();

        // The helper's constructor registers itself with the shared manager through
        // setNotificationHelper, so each service instance hands the manager a fresh helper.
        mNotificationHelper = new XozNotificationHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");

        // each download gets its own tries
        this.retryCount = 0;

        // Each pass is one attempt that rereads the intent and reopens the connection; it ends
        // with continue or break depending on retryCount.
        while (true) {
            String packageName = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                mAppTitle = intent.getStringExtra(IntentStrings.INTENT_STRING_TITLE);

                URL url = new URL(intent.getStringExtra(IntentStrings.INTENT_STRING_URL));

                packageName = intent.getStringExtra(IntentStrings.INTENT_STRING_PACKAGE_NAME);

                // Defaults to 0 when the extra is missing; both the on-disk length and the
                // server's length are compared against this expected size below.
                mFileSize = intent.getLongExtra(IntentStrings.INTENT_STRING_FILE_SIZE, 0);

                boolean downloadOverWifi = intent.getBooleanExtra(IntentStrings.DOWNLOAD_OVER_WIFI, true);

                mNeedsUnzipping = intent.getBooleanExtra(IntentStrings.INTENT_STRING_NEEDS_UNZIPPING, false);

                // Clears the manager's fail flag at the start of every attempt, including retries.
                mDownloadManager.updateDownloadFailStatus(false);

                URLConnection connection = url.openConnection();

                String path = url.getPath();
                // Text after the last slash of the URL path: /files/app.zip gives app.zip, and a
                // path with no slash is used whole.
                String pureFileName = path.substring(path.lastIndexOf('/') + 1);
                File outputFile = new File(this.mDownloadManager.getAbsoluteFile(packageName), pureFileName);

                // resume from the bytes already on disk
                connection.setRequestProperty("Range", "bytes=" + outputFile.length() + "-");

                connection.connect();
                int lengthOfFile = connection.getContentLength();
                // a server that ignores the Range sends the whole file: start the file anew
                if (outputFile.length() < mFileSize && lengthOfFile == mFileSize) {
                    new FileOutputStream(outputFile).close();
                }
                // Turns the remaining length into the full length. With 400 bytes on disk and a
                // 600-byte range response this gives 1000, which must equal mFileSize for the copy
                // to run; after a truncation the file length is 0 and the value stays mFileSize.
                lengthOfFile = (int) (lengthOfFile + outputFile.length());

                // Prepare Notifications
                mNotificationHelper.createDownloadProgressNotification(String.format("%.2f", (lengthOfFile / KILOBYTE_FACTOR) / KILOBYTE_FACTOR), mAppTitle);

                // A file already at or beyond mFileSize skips the copy and goes straight to the
                // completion handling.
                if (outputFile.length() < mFileSize) {
                    if (lengthOfFile == mFileSize) {
                        Log.d("XozDownloadManager", "Lenght of file: " + lengthOfFile);
                        Log.d("XozDownloadManager", "Filename: '" + pureFileName + "'");

                        input = new BufferedInputStream(connection.getInputStream());
                        // Append mode keeps the bytes from earlier attempts in front of the new
                        // ones.
                        output = new FileOutputStream(outputFile.getAbsolutePath(), true);

                        byte data[] = new byte[1024];
                        // Starting from the existing length makes the percentage and megabytes
                        // describe the whole file, not just this attempt.
                        long totalBytes = outputFile.length();
                        int countBytes;
                        long lastGuiUpdateTime = 0;

                        // When the manager stops reporting the download active, the loop ends
                        // early and the completion check below broadcasts an abort instead of
                        // success.
                        while (mDownloadManager.isDownloadActive()) {
                            countBytes = input.read(data);
                            if (countBytes == -1) {
                                // the server closed the connection before the whole file came
                                if (totalBytes < lengthOfFile) {
                                    throw new Exception("Download incomplete");
                                }
                                break;
                            }
                            totalBytes += countBytes;

                            // checking if right connection type is available
                            if (downloadOverWifi) {
                                if (!this.mDownloadManager.isConnectionWifiActive(this)) {
                                    output.flush();
                                    output.close();
                                    input.close();
                                    throw new Exception("Dataconnection failed");
                                }
                            } else {
                                if (!this.mDownloadManager.isConnectionMobileActive(this)) {
                                    output.flush();
                                    output.close();
                                    input.close();
                                    throw new Exception("Dataconnection failed");
                                }
                            }

                            output.write(data, 0, countBytes);

                            // Update GUI if updateInterval is over or last
                            // progress:
                            if (System.currentTimeMillis() > lastGuiUpdateTime + MIN_MILLIS_BETWEEN_GUI_UPDATES || totalBytes == lengthOfFile) {
                                lastGuiUpdateTime = System.currentTimeMillis();

                                // With 524288 of 1048576 bytes this gives 50, and the megabyte
                                // strings become 0.50 and 1.00.
                                String currentPercentString = String.valueOf((int) (totalBytes * 100 / lengthOfFile));
                                String currentMegaBytesString = String.format("%.2f", (totalBytes / KILOBYTE_FACTOR) / KILOBYTE_FACTOR);
                                String totalMegaBytesString = String.format("%.2f", (lengthOfFile / KILOBYTE_FACTOR) / KILOBYTE_FACTOR);

                                // Update Notification Bar
                                mNotificationHelper.downloadProgressUpdate(currentPercentString, currentMegaBytesString, totalMegaBytesString);

                                // Update Activity
                                Intent downloadUpdate = new Intent();
                                downloadUpdate.setAction(IntentStrings.BROADCAST_DOWNLOAD_PROGRESS_UPDATE);
                                downloadUpdate.putExtra(IntentStrings.BROADCAST_DOWNLOAD_PERCENTAGE, Integer.parseInt(currentPercentString));
                                downloadUpdate.putExtra(IntentStrings.BROADCAST_DOWNLOAD_CURRENT_MEGABYTES, currentMegaBytesString);
                                downloadUpdate.putExtra(IntentStrings.BROADCAST_DOWNLOAD_TOTAL_MEGABYTES, totalMegaBytesString);
                                sendBroadcast(downloadUpdate);

                                Thread.yield();
                            }
                        }

                        output.flush();
                        output.close();
                        input.close();

                    } else {
                        // A total that does not match mFileSize means the server sent something
                        // else; presetting 3 makes the catch block report failure at once instead
                        // of retrying.
                        this.retryCount = 3;
                        throw new Exception("WRONG FILE ERROR");
                    }
                }

                // Handling of finished download
                mNotificationHelper.downloadCompleted();
                // Reached after a finished copy, after an already complete file, or after the loop
                // stopped because the manager went inactive; this check separates the last case.
                if (this.mDownloadManager.isDownloadActive()) {
                    if (mNeedsUnzipping) {
                        Intent downloadSuccess = new Intent();
                        downloadSuccess.setAction(IntentStrings.BROADCAST_DOWNLOAD_SUCCESS);
                        // For archives the broadcast carries the app's files directory instead of
                        // the downloaded file's path.
                        downloadSuccess.putExtra(IntentStrings.BROADCAST_DOWNLOAD_SUCCESS_ABSOLUTE_PATH, this.getFilesDir().toString());
                        downloadSuccess.putExtra(IntentStrings.BROADCAST_DOWNLOAD_SUCCESS_PACKAGENAME, packageName);
                        sendBroadcast(downloadSuccess);

                        mNotificationHelper.createDownloadFinishNotification(true, outputFile.getAbsolutePath(), this.getFilesDir().toString(), packageName, mAppTitle);
                    } else {
                        Intent downloadSuccess = new Intent();
                        downloadSuccess.setAction(IntentStrings.BROADCAST_DOWNLOAD_SUCCESS);
                        downloadSuccess.putExtra(IntentStrings.BROADCAST_DOWNLOAD_SUCCESS_ABSOLUTE_PATH, outputFile.getAbsolutePath());
                        downloadSuccess.putExtra(IntentStrings.BROADCAST_DOWNLOAD_SUCCESS_PACKAGENAME, packageName);
                        sendBroadcast(downloadSuccess);

                        mNotificationHelper.createDownloadFinishNotification(true, outputFile.getAbsolutePath(), null, packageName, mAppTitle);
                    }
                    // Setting 3 ends the retry loop after this pass.
                    this.retryCount = 3;
                    Log.d(TAG, "Download successful");
                } else {
                    Intent downloadAborted = new Intent();
                    downloadAborted.setAction(IntentStrings.BROADCAST_DOWNLOAD_ABORTED);
                    sendBroadcast(downloadAborted);
                    this.retryCount = 3;

                    Log.d(TAG, "Download aborted");
                }

            } catch (Throwable e) {
                e.printStackTrace();
                // Streams may still be open when the exception came from the read, write or setup,
                // so they are closed here; a close failure is only printed.
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
                // The first and second failures only count up (0 to 1, 1 to 2) and retry. The
                // third failure, or any failure with retryCount preset to 3, removes the progress
                // notification, shows the failure notification and broadcasts failure, leaving the
                // count at 3 or 4 so the loop ends.
                if (this.retryCount < 2) {
                    this.retryCount++;
                } else {
                    mNotificationHelper.downloadCompleted();
                    mNotificationHelper.createDownloadFinishNotification(false, null, null, packageName, mAppTitle);

                    Intent downloadFailed = new Intent();
                    downloadFailed.setAction(IntentStrings.BROADCAST_DOWNLOAD_FAILED);
                    sendBroadcast(downloadFailed);
                    this.retryCount++;
                }

                Log.d(TAG, "Download failed on try " + this.retryCount);
            }

            // Any count below 3 starts another attempt with the same intent.
            if (this.retryCount < 3) {
                continue;
            } else {
                break;
            }
        }
    }
}
