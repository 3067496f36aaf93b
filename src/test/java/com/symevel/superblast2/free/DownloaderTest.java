/*
 * Drives the downloader end to end: StartupActivity hands its intent to DownloaderActivity, which
 * asks the local DLC server whether a zip is offered, shows a status with buttons, and on "Yes"
 * starts XozDownloadService. The service is only recorded as started, so tests run it by hand with
 * runService and then call idle so its broadcasts reach the screen. serve swaps in a server that
 * records requests and answers with a fixed body. State carries across steps within a test: the
 * XozDownloadManager singleton, which AppBase resets only before each test, and the Robolectric
 * queues of started activities and services, which getNext calls consume and peek calls leave in
 * place.
 */
package com.symevel.superblast2.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galletra.androidlib.downloader.DownloaderActivity;
import com.galletra.androidlib.downloader.R;
import com.galletra.androidlib.downloader.XozDownloadManager;
import com.galletra.androidlib.downloader.XozNotificationHelper;

import com.galletra.androidlib.downloader.XozDownloadService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

public class DownloaderTest extends AppBase {

    /**
     * Formats a string resource with arguments exactly as the app shows it, so assertions compare
     * the full text, numbers included.
     */
    private String text(int id, Object... args) {
        return app.getString(id, args);
    }

    /**
     * Bytes to megabytes with two decimals, e.g. 200000 / 1024 / 1024 = 0.1907, giving "0.19";
     * 1048576 gives "1.00".
     */
    private String mb(long bytes) {
        return String.format("%.2f", bytes / 1024.0 / 1024.0);
    }

    private void network(int type) {
        // A negative type leaves no active network, so getActiveNetworkInfo returns null; any
        // other type becomes a connected, available network of that type with subtype 0.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps the notification with the given id: the downloader opens with its intent. */
    private Activity tapNotification(int id) throws Exception {
        // The shadowed PendingIntent keeps the intent it was built from, so the downloader opens
        // as a tap would open it; open also waits until the status check is over.
        Intent intent = shadowOf(shadowOf(notifications()).getNotification(id).contentIntent).getSavedIntent();
        return open(intent).get();
    }

    /** The launcher hands on to the downloader, the server answers "update", and "Yes" starts the service. */
    private ActivityController<DownloaderActivity> startDownload() throws Exception {
        serveZip();
        ActivityController<DownloaderActivity> controller = launch();
        // The tap on the offer's button1 only queues the service start; nothing is fetched until
        // runService.
        tap(controller.get(), R.id.button1);
        return controller;
    }

    private File downloadedZip() {
        // The place on external storage where the service writes the zip; its length is 0 while
        // the file does not exist.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/files/dlc.zip");
    }

    @Test
    public void hintWithoutNetworkLeadsToWifiSettingsAndRechecksOnReturn() throws Exception {
        network(-1);
        ActivityController<DownloaderActivity> controller = launch();
        DownloaderActivity downloader = controller.get();
        assertEquals(text(R.string.keyNoWifiMinimal), status(downloader));

        // On the no-network hint, button1 opens the Wi-Fi settings for a result under the
        // downloader's own request code.
        tap(downloader, R.id.button1);
        ShadowActivity.IntentForResult settings = shadowOf(downloader).getNextStartedActivityForResult();
        assertEquals("android.settings.WIFI_SETTINGS", settings.intent.getAction());
        assertEquals(DownloaderActivity.INTENT_CONNECTIVITY_REQUEST_CODE, settings.requestCode);

        // The network comes up before the return, and pause, result, resume follows the order
        // Android uses when an activity started for a result hands control back; RESULT_CANCELED
        // still leads to a new check.
        network(ConnectivityManager.TYPE_WIFI);
        controller.pause();
        shadowOf(downloader).callOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        controller.resume();
        idle(downloader);
        // The served folder holds no zip, so the repeated check ends on success.
        assertEquals(text(R.string.keyDownloadSuccessful), status(downloader));
    }

    @Test
    public void hintsLeadWhereOnClickSays() throws Exception {
        // mobile network only: 3G goes on to the status check
        network(ConnectivityManager.TYPE_MOBILE);
        Activity downloader = launch().get();
        assertEquals(text(R.string.keyErrorNoWifiDetected), status(downloader));
        // On the mobile-only hint, button2 goes on with the status check over the mobile network.
        tap(downloader, R.id.button2);
        assertEquals(text(R.string.keyDownloadSuccessful), status(downloader));

        // no SD card: "Yes" takes the internal storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Wi-Fi is set so that the mobile hint does not come first; the removed storage state
        // stays for the rest of the test.
        network(ConnectivityManager.TYPE_WIFI);
        downloader = launch().get();
        assertEquals(text(R.string.keyNotifyMessageNoSD), status(downloader));
        tap(downloader, R.id.button1);
        // The singleton records that internal storage was chosen.
        assertFalse(XozDownloadManager.getInstance().isSdUsed());
        assertEquals(text(R.string.keyDownloadSuccessful), status(downloader));

        // "Cancel" leads to the "later" screen, whose OK closes the downloader
        downloader = launch().get();
        tap(downloader, R.id.button3);
        assertEquals(text(R.string.keyDownloadAnytimeMinimal), status(downloader));
        tap(downloader, R.id.button1);
        assertTrue(downloader.isFinishing());
    }

    @Test
    public void statusUpdateAsksToDownloadItsSize() throws Exception {
        File zip = serveZip();
        Activity downloader = launch().get();
        // The offer names the zip's size in megabytes, computed from the served file's length.
        assertEquals(text(R.string.keyRequestStartDownload, mb(zip.length())), status(downloader));
        assertEquals(View.VISIBLE, downloader.findViewById(R.id.button1).getVisibility());
        assertEquals(View.VISIBLE, downloader.findViewById(R.id.button3).getVisibility());
    }

    @Test
    public void statusWithoutUpdateShowsSuccessWhoseOkStartsTheGame() throws Exception {
        Activity downloader = launch().get();
        assertEquals(text(R.string.keyDownloadSuccessful), status(downloader));
        tap(downloader, R.id.button1);
        assertEquals(superblast2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statusCheckErrorsOfferRetryAndLater() throws Exception {
        // a body that is no JSON
        List<URI> requests = serve("<html>");
        Activity downloader = launch().get();
        assertEquals(text(R.string.keyConnectFail), status(downloader));
        // The first recorded request starts with app version 1 and ends with the distribution
        // channel; only the ends are checked because the manufacturer and whatever follows it vary
        // by device.
        String query = requests.get(0).getQuery();
        assertTrue(query, query.startsWith("app_version=1&device_manufacturer=") && query.endsWith("&distribution_channel=googleplay"));

        // no server at all; "Yes" asks again
        server.stop(0);
        tap(downloader, R.id.button1);
        assertEquals(text(R.string.keyConnectFail), status(downloader));

        // a server that never answers: the check gives up after 10 s; "Later" gives up too
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            long start = System.nanoTime();
            tap(downloader, R.id.button1);
            // 10_000_000_000 ns is 10 s; tap only returns once idle sees the check status gone.
            assertTrue(System.nanoTime() - start >= 10_000_000_000L);
            assertEquals(text(R.string.keyConnectFail), status(downloader));
        }
        // On the connection error screen, button3 is "Later".
        tap(downloader, R.id.button3);
        assertEquals(text(R.string.keyDownloadAnytimeMinimal), status(downloader));
    }

    @Test
    public void downloadFetchesTheZipAndShowsProgress() throws Exception {
        Activity downloader = startDownload().get();
        // peek leaves the intent queued so runService can still take it.
        Intent service = shadowOf(app).peekNextStartedService();
        File zip = new File(dlcFolder, "dlc.zip");
        // The URL is the launcher's base URL with the zip's name appended, and the size is the
        // served file's length, which the service checks against the body it receives.
        assertEquals("http://cdn.example/dl/com.example.android.superblast2.free/dlc.zip", service.getStringExtra("INTENT_STRING_URL"));
        assertEquals(zip.length(), service.getLongExtra("INTENT_STRING_FILE_SIZE", 0));

        runService();
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(downloadedZip().toPath()));
        // Only after idle does the screen see the service's broadcasts: full progress, and the
        // full size shown as both done and total.
        idle(downloader);
        assertEquals(100, ((ProgressBar) downloader.findViewById(R.id.progressBarStatus)).getProgress());
        assertEquals(text(R.string.keyDownloading, mb(zip.length()), mb(zip.length())),
                ((TextView) downloader.findViewById(R.id.textProgress2)).getText().toString());
    }

    @Test
    public void finishedDownloadIsUnzippedRecordedAndOkStartsTheGame() throws Exception {
        Activity downloader = startDownload().get();
        runService();
        // idle waits through the unzip status as well, so success means the zip was extracted.
        idle(downloader);
        assertEquals(text(R.string.keyDownloadSuccessful), status(downloader));
        // The zip's root file and its sub-folder file both land in the app's files folder.
        assertTrue(new File(app.getFilesDir(), "a.png").isFile());
        assertEquals("ogg", new String(Files.readAllBytes(new File(app.getFilesDir(), "sound/b.ogg").toPath())));
        // The download is recorded for DLC version 0 with unzipping required.
        assertTrue(XozDownloadManager.getInstance().isDownloaded(app, app.getPackageName(), 0, true));

        tap(downloader, R.id.button1);
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals(superblast2.class.getName(), game.getComponent().getClassName());
        // With the files recorded, the started game runs instead of finishing.
        assertFalse(Robolectric.buildActivity(superblast2.class, game).setup().get().isFinishing());
    }

    @Test
    public void corruptZipShowsTheUnzipErrorWhoseRetryClearsTheFolderAndUnzipsAgain() throws Exception {
        Activity downloader = startDownload().get();
        // Zeros of the same length keep the size check passing while the file is no zip, so
        // XozUnzipper returns false and the unzip error shows.
        Files.write(new File(dlcFolder, "dlc.zip").toPath(), new byte[(int) new File(dlcFolder, "dlc.zip").length()]);
        runService();
        idle(downloader);
        assertEquals(text(R.string.keyUnzipFail), status(downloader));

        // A file left in a sub-folder stands for a partial extraction; retrying must empty the
        // folder first, and since the downloaded file is still zeros, the retry fails again.
        File leftOver = new File(app.getFilesDir(), "part/left.png");
        leftOver.getParentFile().mkdirs();
        leftOver.createNewFile();
        tap(downloader, R.id.button1);
        assertFalse(leftOver.exists());
        assertEquals(text(R.string.keyUnzipFail), status(downloader));
    }

    @Test
    public void cancelAsksAndYesStopsTheDownload() throws Exception {
        Activity downloader = startDownload().get();
        // buttonCancel during a running download asks for confirmation before anything stops.
        tap(downloader, R.id.buttonCancel);
        assertEquals(text(R.string.keyRequestDownloadCancel), status(downloader));
        tap(downloader, R.id.button1);
        assertEquals(text(R.string.keyDownloadAnytimeMinimal), status(downloader));

        // The service runs after the cancel and must write no file and post no notification under
        // id 2.
        runService();
        assertEquals(0, downloadedZip().length());
        assertNull(shadowOf(notifications()).getNotification(2));
    }

    @Test
    public void tooLittleSpaceHintLeadsToLater() throws Exception {
        serveZip();
        // 100 blocks with 0 free and 0 available leave no room at all for the zip.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        Activity downloader = launch().get();
        // The space check comes when the offer is accepted, and the hint names the zip's size.
        tap(downloader, R.id.button1);
        assertEquals(text(R.string.keyNotifyMessageNotEnoughSpaceOnSd, mb(new File(dlcFolder, "dlc.zip").length())), status(downloader));
        tap(downloader, R.id.button1);
        assertEquals(text(R.string.keyDownloadAnytimeMinimal), status(downloader));
    }

    @Test
    public void failedDownloadShowsTheErrorScreenOrNotifiesWhoseTapReopensIt() throws Exception {
        ActivityController<DownloaderActivity> controller = startDownload();
        // Deleting the served file after the service was queued makes its download fail.
        new File(dlcFolder, "dlc.zip").delete();
        runService();
        idle(controller.get());
        assertEquals(text(R.string.keyDownloadFail), status(controller.get()));

        // "Yes" tries again; this time the screen is left, so the failure only shows as a notification
        tap(controller.get(), R.id.button1);
        // Pausing takes the screen out of the foreground, so the second failure is only reported
        // by notification 2, whose text is the app name followed by the failure text.
        controller.pause();
        runService();
        assertEquals(app.getString(R.string.app_name) + " " + text(R.string.keyDownloadNotificationTextFail),
                shadowOf(shadowOf(notifications()).getNotification(2)).getContentText());
        assertEquals(text(R.string.keyDownloadFail), status(tapNotification(2)));
    }

    @Test
    public void notificationsReopenTheDownloadTheyTellOf() throws Exception {
        XozNotificationHelper helper = new XozNotificationHelper(app);
        // Progress notifications use id 1; reopening from one shows the progress box, keeps the
        // download active and queues no second service.
        helper.createDownloadProgressNotification("0.19", "Super Blast 2");
        Activity reopened = tapNotification(1);
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.boxProgressDownload).getVisibility());
        assertTrue(XozDownloadManager.getInstance().isDownloadActive());
        assertNull(shadowOf(app).getNextStartedService());

        // a second finished download's notification carries its own file and package
        helper.createDownloadFinishNotification(true, "/first.zip", null, "first.package", "Super Blast 2");
        helper.createDownloadFinishNotification(true, "/second.zip", null, "second.package", "Super Blast 2");
        Intent finished = shadowOf(shadowOf(notifications()).getNotification(2).contentIntent).getSavedIntent();
        assertEquals("/second.zip", finished.getStringExtra("DOWNLOAD_SUCCESS_ABSOLUTE_PATH"));
        assertEquals("second.package", finished.getStringExtra("DOWNLOAD_SUCCESS_PACKAGENAME"));
    }

    @Test
    public void downloadResumesFromThePartOnDisk() throws Exception {
        Activity downloader = startDownload().get();
        Intent download = shadowOf(app).peekNextStartedService();
        byte[] zip = Files.readAllBytes(new File(dlcFolder, "dlc.zip").toPath());
        downloadedZip().getParentFile().mkdirs();
        // 1000 bytes of the zip stand on disk, so the service fetches only the rest; the result
        // must match the served zip byte for byte.
        Files.write(downloadedZip().toPath(), Arrays.copyOf(zip, 1000));
        runService();
        assertArrayEquals(zip, Files.readAllBytes(downloadedZip().toPath()));

        // a server that ignores the Range and breaks its first answer off: the file comes anew, whole
        List<URI> requests = serve("ten bytes!");
        Files.write(downloadedZip().toPath(), "ten".getBytes());
        // Marks a download as wanted again, since the previous one has ended.
        XozDownloadManager.getInstance().shouldDownloadBeActive(true);
        // Reuses the earlier intent, keeping its package extra, with a new URL and size.
        Robolectric.buildIntentService(XozDownloadService.class, download.putExtra("INTENT_STRING_URL", "http://cdn.example/cut/dlc.zip").putExtra("INTENT_STRING_FILE_SIZE", 10L)).create().handleIntent();
        assertEquals("ten bytes!", new String(Files.readAllBytes(downloadedZip().toPath())));
        assertEquals(2, requests.size());
    }

    @Test
    public void wrongSizeFailsAtOnceOtherErrorsAfterThreeTries() throws Exception {
        List<URI> requests = serve("ten bytes!");
        XozDownloadManager.getInstance().shouldDownloadBeActive(true);
        Intent download = new Intent(app, XozDownloadService.class)
                .putExtra("INTENT_STRING_URL", "http://cdn.example/dl/dlc.zip")
                .putExtra("INTENT_STRING_PACKAGE_NAME", app.getPackageName())
                .putExtra("INTENT_STRING_FILE_SIZE", 11L);
        // Size 11 against a 10-byte body fails after one request, with no retry.
        Robolectric.buildIntentService(XozDownloadService.class, download).create().handleIntent();
        assertEquals(1, requests.size());
        assertTrue(XozDownloadManager.getInstance().hasDownloadFailed());

        XozDownloadManager.getInstance().shouldDownloadBeActive(true);
        download.putExtra("INTENT_STRING_URL", "http://cdn.example/dl/missing.zip").putExtra("INTENT_STRING_FILE_SIZE", 10L);
        Robolectric.buildIntentService(XozDownloadService.class, download).create().handleIntent();
        // A 404 is tried three times: requests two to four.
        assertEquals(4, requests.size());
        assertTrue(XozDownloadManager.getInstance().hasDownloadFailed());
        // The last broadcast tells of the failure.
        assertEquals("DOWNLOAD_FAILED", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    /** Replaces the server stand-in with one that keeps its requests and answers each with the body (404 for "missing"; the first answer broken off half-way for "cut"). */
    private List<URI> serve(String body) throws Exception {
        // The handler runs on the server's thread while the test reads the list, hence a
        // thread-safe list.
        List<URI> requests = new CopyOnWriteArrayList<>();
        server.stop(0);
        // Port 0 takes any free port; the proxy property is pointed at it below, so every http
        // URL, whatever its host, reaches this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI());
            // Content-Length is the body's length in characters, which equals its byte count only
            // for ASCII bodies, as all callers here pass.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length());
            // The count is checked after the add, so only the very first request, and only when
            // its path contains "cut", is broken off at half the body.
            exchange.getResponseBody().write(body.getBytes(), 0, requests.size() == 1 && exchange.getRequestURI().getPath().contains("cut") ? body.length() / 2 : body.length());
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return requests;
    }
}
