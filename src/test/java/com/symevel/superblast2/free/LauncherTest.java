/*
 * Covers the three choices StartupActivity makes: without recorded files it hands the app's
 * details to DownloaderActivity; with files in place it starts the game; and when a task already
 * holds more activities it starts nothing. In each of the three cases the launcher finishes
 * itself.
 */
package com.symevel.superblast2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.galletra.androidlib.downloader.DownloaderActivity;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends AppBase {

    @Test
    public void withoutFilesTheDownloaderGetsTheAppsDetails() {
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloaderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(app.getPackageName(), intent.getStringExtra("INTENT_STRING_PACKAGE_NAME"));
        // The base URL ends with the app's folder and a slash; the downloader appends the zip's
        // name to it.
        assertEquals("http://cdn.example/dl/com.example.android.superblast2.free/", intent.getStringExtra("INTENT_STRING_URL"));
        assertEquals(superblast2.class.getName(), intent.getStringExtra("INTENT_STRING_SUCCESS_CLASS"));
        // Defaults of -1 make a missing extra fail instead of passing as 0.
        assertEquals(1, intent.getIntExtra("INTENT_STRING_APP_VERSION", -1));
        assertEquals(0, intent.getIntExtra("INTENT_STRING_DLC_VERSION", -1));
        assertEquals("googleplay", intent.getStringExtra("INTENT_STRING_DISTRIBUTION_CHANNEL"));
        assertTrue(intent.getBooleanExtra("INTENT_STRING_NEEDS_UNZIPPING", false));
        assertEquals("Super Blast 2", intent.getStringExtra("INTENT_STRING_TITLE"));
        assertEquals(R.drawable.icon, intent.getIntExtra("INTENT_INT_ICON_RES", 0));
        assertTrue(startup.isFinishing());
    }

    @Test
    public void withTheFilesInPlaceTheGameStarts() {
        // Records the files folder as unzipped DLC, as a finished download does.
        putFilesInPlace();

        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertEquals(superblast2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(startup.isFinishing());
    }

    @Test
    public void aTaskHoldingMoreActivitiesLaunchesNothing() {
        // A task based on the game that already holds two activities makes the launcher start
        // nothing.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, superblast2.class);
        task.numActivities = 2;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(startup.isFinishing());
    }
}
