/*
 * Checks when XozDownloadManager counts a recorded download: each test sets the unzip mode,
 * records a download for the app's own package with onDownloadFinished, then asks
 * getDownloadedZip, through found, whether it counts.
 */
package com.symevel.superblast2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.galletra.androidlib.downloader.XozDownloadManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class RecordTest extends AppBase {

    private File found(int expectedVersion, boolean unzipped) {
        return XozDownloadManager.getInstance().getDownloadedZip(app, app.getPackageName(), expectedVersion, unzipped);
    }

    @Test
    public void unzippedFolderCountsOnlyWhenUnzipDoneAtTheExpectedVersion() {
        XozDownloadManager manager = XozDownloadManager.getInstance();
        File folder = app.getFilesDir();
        manager.setUnzippingNeeded(true);
        manager.onDownloadFinished(app, app.getPackageName(), folder.getPath(), 2);
        // Until unzipCompleted runs, the recorded folder does not count, even when asked at
        // version 0.
        assertNull(found(0, true));

        manager.unzipCompleted(app, app.getPackageName());
        assertEquals(folder, found(2, true));
        // After the unzip it counts only at the version it was recorded with, here 2, not at 3.
        assertNull(found(3, true));

        // The "gone" path is never created, so even a completed unzip leaves nothing found and the
        // stored DLC version at 0.
        manager.onDownloadFinished(app, app.getPackageName(), new File(folder, "gone").getPath(), 2);
        manager.unzipCompleted(app, app.getPackageName());
        assertNull(found(0, true));
        assertEquals(0, manager.getDlcVersion(app, app.getPackageName()));
    }

    @Test
    public void downloadedFileCountsOnlyWhileItsMd5Matches() throws Exception {
        XozDownloadManager manager = XozDownloadManager.getInstance();
        File file = new File(app.getFilesDir(), "dlc.bin");
        Files.write(file.toPath(), "first".getBytes());
        manager.setUnzippingNeeded(false);
        manager.onDownloadFinished(app, app.getPackageName(), file.getPath(), 1);
        assertEquals(file, found(1, false));

        // Same length, five bytes, but new content, so only a check of the bytes themselves can
        // make the file stop counting.
        Files.write(file.toPath(), "other".getBytes());
        assertNull(found(1, false));
        assertFalse(manager.isDownloaded(app, app.getPackageName(), 1, false));
    }

    @Test
    public void hexStringKeepsHighBitBytes() {
        // Each byte becomes two lowercase digits: 0x0F keeps its leading zero, and 0xA5, 0xF0 and
        // 0x80, negative as Java bytes, get no sign-extended ff prefix.
        assertEquals("a50ff080", XozDownloadManager.byteArrayToHexString(new byte[] {(byte) 0xA5, 0x0F, (byte) 0xF0, (byte) 0x80}));
    }
}
