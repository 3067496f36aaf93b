package com.symevel.superblast2.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galletra.androidlib.downloader.DownloaderActivity;
import com.galletra.androidlib.downloader.R;
import com.galletra.androidlib.downloader.XozDownloadManager;
import com.galletra.androidlib.downloader.XozDownloadService;
import com.sun.net.httpserver.HttpServer;

import dlcserver.DlcServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Each test starts on the device of the start, with the DLC server stand-in serving an empty folder
 * (reached through Java's proxy setting) and a fresh download manager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Application app;
    protected HttpServer server;
    protected File dlcFolder;

    @Before
    public void startDevice() throws Exception {
        Field instance = XozDownloadManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = Start.device();
        dlcFolder = tmp.newFolder("dl", "com.example.android.superblast2.free");
        server = DlcServer.start(0, tmp.getRoot(), 1);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Puts a DLC zip on the server: a file in its root and one in a sub-folder. */
    protected File serveZip() throws Exception {
        File zip = new File(dlcFolder, "dlc.zip");
        byte[] noise = new byte[200000];
        new Random(7).nextBytes(noise);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.png"));
            out.write(noise);
            out.putNextEntry(new ZipEntry("sound/b.ogg"));
            out.write("ogg".getBytes());
        }
        return zip;
    }

    /** Records the app's files folder as the unzipped DLC, as a finished download does. */
    protected void putFilesInPlace() {
        XozDownloadManager manager = XozDownloadManager.getInstance();
        manager.setUnzippingNeeded(true);
        manager.onDownloadFinished(app, app.getPackageName(), app.getFilesDir().getPath(), 0);
        manager.unzipCompleted(app, app.getPackageName());
    }

    /** Starts StartupActivity and then the downloader with the intent it handed on; waits for the status check. */
    protected ActivityController<DownloaderActivity> launch() throws Exception {
        Robolectric.buildActivity(StartupActivity.class).setup();
        return open(shadowOf(app).getNextStartedActivity());
    }

    protected ActivityController<DownloaderActivity> open(Intent intent) throws Exception {
        ActivityController<DownloaderActivity> controller = Robolectric.buildActivity(DownloaderActivity.class, intent).setup();
        idle(controller.get());
        return controller;
    }

    /** Runs the main looper until neither the status check nor the unzipping shows. */
    protected void idle(Activity downloader) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Start.waitWhileStatus(downloader, app.getString(R.string.keyCheckRequiredFiles));
        Start.waitWhileStatus(downloader, app.getString(R.string.keyUnzipRequiredFiles));
    }

    protected String status(Activity downloader) {
        return ((TextView) downloader.findViewById(R.id.textStatusMessage)).getText().toString();
    }

    protected void tap(Activity downloader, int id) throws Exception {
        downloader.findViewById(id).performClick();
        idle(downloader);
    }

    /** Runs the download service that the downloader started; its broadcasts wait for idle(). */
    protected void runService() {
        Robolectric.buildIntentService(XozDownloadService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
    }
}
