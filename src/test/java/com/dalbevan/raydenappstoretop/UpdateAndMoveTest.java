/*
 * Tests the self-update download in UpdateVersion and NewsAdapter.zipFileMove. The self-update is
 * expected to save and install an APK the way the store rows do. zipFileMove moves a finished
 * download to the USB drive folder /storage/udisk1. The update test first lets an unserved request
 * fail, so the retry must open its own dialog. The move test runs once without the drive folder
 * and once with it.
 */
package com.dalbevan.raydenappstoretop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.dalbevan.raydenappstoretop.util.UpdateVersion;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class UpdateAndMoveTest extends StoreTestCase {
    @Test
    public void selfUpdateSavesTheApkWholeAndInstallsIt() throws Exception {
        UpdateVersion update = new UpdateVersion(activity);
        update.showVersionDownloadDialog(activity, "https://localhost:18443/store/update/store-2.1.apk"); // not served yet
        AlertDialog failed = latestDialog();
        waitUntil(() -> !failed.isShowing());

        files.put("/store/update/store-2.1.apk", APK);
        // After the failure, the file is served and the same call is repeated. It must save the
        // whole APK and start its install.
        update.showVersionDownloadDialog(activity, "https://localhost:18443/store/update/store-2.1.apk");
        assertSavedAndInstalled("app update, please wait a moment.", "store-2.1.apk", APK);
    }

    @Test
    public void zipFileMoveMovesADownloadToTheUsbDrive() throws Exception {
        files.put("/store/apps/notes.apk", APK);
        clickRow(0);
        waitUntil(() -> nextStarted() != null);
        NewsAdapter adapter = (NewsAdapter) listView.getAdapter();
        File usb = new File("/storage/udisk1");
        // Recorded so the finally block removes only what the test created: the drive folder, or
        // all of /storage.
        boolean storageExisted = usb.getParentFile().exists();
        try {
            // no drive: the move fails and the download stays
            adapter.zipFileMove("notes.apk", "moved.apk");
            assertTrue(downloaded("notes.apk").exists());

            // Creating the folder stands in for a mounted drive. The move must then copy the whole
            // APK there and remove the download.
            usb.mkdirs();
            adapter.zipFileMove("notes.apk", "moved.apk");
            assertArrayEquals(APK, Files.readAllBytes(new File(usb, "moved.apk").toPath()));
            assertFalse(downloaded("notes.apk").exists());
            // The toast is expected to show the path of the download that was moved.
            assertEquals(downloaded("notes.apk").getPath(), ShadowToast.getTextOfLatestToast());
            assertFalse(latestDialog().isShowing());
        } finally {
            delete(storageExisted ? usb : usb.getParentFile());
        }
    }
}
