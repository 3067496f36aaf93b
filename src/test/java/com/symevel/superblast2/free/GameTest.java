/*
 * Checks the game activity: its view layout and window flags, the ad session that ends when it
 * stops, the refusal to run without GLES 2, when the ad counters show an ad, which file names
 * count as existing, and how names map into the unzipped folder. startGame records the files
 * folder as unzipped DLC, so StartupActivity hands straight to the game.
 */
package com.symevel.superblast2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAgent;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GameTest extends AppBase {

    /** Puts the files in place, then starts the game the way the launcher does. */
    private ActivityController<superblast2> startGame() {
        putFilesInPlace();
        Robolectric.buildActivity(StartupActivity.class).setup();
        // The intent StartupActivity started is the one the game is built with.
        return Robolectric.buildActivity(superblast2.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private boolean adAvailable(Activity game) {
        // In these tests it is true between start and stop of the game's session.
        return FlurryAgent.isAdAvailable(game, "", FlurryAdSize.FULLSCREEN, 0);
    }

    /** Lets the ad timer run (1 s at most), then tells whether the frame holds an ad. */
    private boolean adShown(FrameLayout frame) throws InterruptedException {
        // The frame holds the edit text and GL view, so two children means no ad yet; 20 rounds of
        // 50 ms give the timer up to 1 s, and each idle runs what it posted to the main looper.
        for (int i = 0; i < 20 && frame.getChildCount() == 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        boolean shown = frame.getChildCount() > 2 && "Ad".equals(((TextView) frame.getChildAt(2)).getText().toString());
        // Removing the extra views brings the frame back to two children for the next check.
        frame.removeViews(2, frame.getChildCount() - 2);
        return shown;
    }

    @Test
    public void gameRunsFullscreenInItsGlFrameWithinAFlurrySession() {
        ActivityController<superblast2> controller = startGame();
        superblast2 game = controller.get();
        ViewGroup frame = game.findViewById(android.R.id.content);
        FrameLayout gameFrame = (FrameLayout) frame.getChildAt(0);
        assertTrue(gameFrame.getChildAt(0) instanceof Cocos2dxEditText);
        assertTrue(gameFrame.getChildAt(1) instanceof Cocos2dxGLSurfaceView);
        int flags = game.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertTrue(adAvailable(game));

        // After a full pause, resume, pause and stop, no ad is available, and stopping does not
        // finish the game.
        controller.pause().resume().pause().stop();
        assertFalse(adAvailable(game));
        assertFalse(game.isFinishing());
    }

    @Test
    public void withoutGles2TheGameFinishes() {
        ConfigurationInfo gles1 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so this is GLES 1.0.
        gles1.reqGlEsVersion = 0x10000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles1);
        // create alone is enough for the game to finish.
        assertTrue(Robolectric.buildActivity(superblast2.class).create().get().isFinishing());
    }

    @Test
    public void adCountersDecideAndTheTimerShowsTheAdInTheGameFrame() throws Exception {
        superblast2 game = startGame().get();
        FrameLayout frame = (FrameLayout) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);

        // Main menu: no ad on the first call, an ad on the second and third.
        superblast2.showAdInMainMenu();
        assertFalse(adShown(frame));
        superblast2.showAdInMainMenu();
        assertTrue(adShown(frame));
        superblast2.showAdInMainMenu();
        assertTrue(adShown(frame));

        // the UI thread is busy for half a second: the ad is still fetched once
        superblast2.showAdInMainMenu();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, frame.getChildCount());
        frame.removeViewAt(2);

        // Retry menu: no ad, then an ad, then none again.
        superblast2.showAdInRetryMenu();
        assertFalse(adShown(frame));
        superblast2.showAdInRetryMenu();
        assertTrue(adShown(frame));
        superblast2.showAdInRetryMenu();
        assertFalse(adShown(frame));
    }

    @Test
    public void onlyTheListedPngsAndSoundsExist() {
        // Two png names pass while another png fails, so for pngs the name counts, not only the
        // extension; the sound names pass in a sub-folder and with a dot in the name, while a name
        // ending in .txt fails, so only the last extension counts.
        assertTrue(superblast2.isFileExisting("CloseNormal.png"));
        assertTrue(superblast2.isFileExisting("fps_images-hd.png"));
        assertTrue(superblast2.isFileExisting("levels/boom.ogg"));
        assertTrue(superblast2.isFileExisting("a.b.mp3"));
        assertTrue(superblast2.isFileExisting("hit.wav"));
        assertFalse(superblast2.isFileExisting("Background.png"));
        assertFalse(superblast2.isFileExisting("CloseNormal.jpg"));
        assertFalse(superblast2.isFileExisting("music.ogg.txt"));
    }

    @Test
    public void fileNamesMapIntoTheUnzippedFolderAndAMissingFileRestartsTheLauncher() throws Exception {
        startGame();
        // Clears what startGame started, so only starts caused by getNewFileName are seen.
        shadowOf(app).clearNextStartedActivities();
        File present = new File(app.getFilesDir(), "Icon.png");
        present.createNewFile();
        assertEquals(present.getAbsolutePath(), superblast2.getNewFileName("Icon.png"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A missing file still maps to its path in the files folder, but it sends the user back to
        // the launcher with FLAG_ACTIVITY_CLEAR_TOP.
        assertEquals(new File(app.getFilesDir(), "torpedo.png").getAbsolutePath(), superblast2.getNewFileName("torpedo.png"));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
