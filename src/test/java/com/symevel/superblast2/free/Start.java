/*
 * Runs the app's start under Robolectric: device shapes the shadowed system services, start reads
 * the intent StartupActivity fires and builds that activity, and for the downloader
 * waitWhileStatus pumps the main looper until the first status message is replaced, before the
 * screen is read.
 */
package com.symevel.superblast2.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galletra.androidlib.downloader.DownloaderActivity;
import com.galletra.androidlib.downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: does the host's part (a device with an SD card, free space, GLES 2.0 and Wi-Fi), starts
 * StartupActivity, then the activity it hands on to, and prints what the screen shows. Run it with
 * mvn -q test -Dtest=Start -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Gives the device its part; the tests start from the same device. */
    public static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Total, free and available blocks are all 100000, so any StatFs query on external storage
        // or the data folder sees an empty disk.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        ConfigurationInfo gles = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower,
        // so 0x20000 reads as 2.0.
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        // The true argument marks the network available; with airplane mode off above, the device
        // looks online over Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return app;
    }

    /** Runs the main looper until the downloader's status text is no longer the given one (15 s at most). */
    public static void waitWhileStatus(Activity downloader, String status) throws InterruptedException {
        TextView text = downloader.findViewById(R.id.textStatusMessage);
        // At most 300 rounds of 50 ms, about 15 s; String.valueOf turns the CharSequence into a
        // String for equals, and if the text never changes the loop just ends without failing.
        for (int i = 0; i < 300 && status.equals(String.valueOf(text.getText())); i++) {
            Thread.sleep(50);
            // Idling runs whatever was posted to the main thread, so status updates appear between
            // sleeps.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        Application app = device();
        Robolectric.buildActivity(StartupActivity.class).setup();
        // Takes the next intent the application was asked to start, which reflects what
        // StartupActivity decided during setup.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            System.out.println("StartupActivity started nothing.");
        } else if (next.getComponent().getClassName().equals(superblast2.class.getName())) {
            // Passing the intent lets the activity see the same intent StartupActivity sent.
            Robolectric.buildActivity(superblast2.class, next).setup();
            System.out.println("The game activity (superblast2) runs.");
        } else {
            Activity downloader = Robolectric.buildActivity(DownloaderActivity.class, next).setup().get();
            waitWhileStatus(downloader, app.getString(R.string.keyCheckRequiredFiles));
            System.out.println("Title:  " + ((TextView) downloader.findViewById(R.id.textAppTitle)).getText());
            System.out.println("Status: " + ((TextView) downloader.findViewById(R.id.textStatusMessage)).getText());
            // Only buttons currently visible are printed, so the output lists the choices the
            // screen offers.
            for (int id : new int[] {R.id.button1, R.id.button2, R.id.button3}) {
                Button button = downloader.findViewById(id);
                if (button.getVisibility() == View.VISIBLE) {
                    System.out.println("Button: " + button.getText());
                }
            }
        }
    }
}
