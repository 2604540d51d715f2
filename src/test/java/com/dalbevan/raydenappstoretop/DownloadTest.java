/*
 * Drives the plain download buttons end to end against the mock store. A click downloads the
 * served file under a progress dialog, then either starts the install intent for an APK or unpacks
 * a zip into the OTA folder. Each test seeds files, triggers the download through the list or the
 * adapter, and pumps the main looper until the outcome shows. The failure and cancel cases check
 * that the next click opens a new dialog.
 */
package com.dalbevan.raydenappstoretop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

public class DownloadTest extends StoreTestCase {
    @Test
    public void plainApkIsSavedWholeAndInstalled() throws Exception {
        files.put("/store/apps/notes.apk", APK);
        clickRow(0);
        assertSavedAndInstalled("Download", "notes.apk", APK);
    }

    @Test
    public void apkWithAVersionInItsNameIsInstalled() throws Exception {
        files.put("/store/apps/notes-1.2.apk", APK);
        NewsAdapter adapter = (NewsAdapter) listView.getAdapter();
        adapter.showDownloadDialog(activity, "localhost:18443/store/apps/notes-1.2.apk");
        assertSavedAndInstalled("Download", "notes-1.2.apk", APK);
        // Takes the first install intent off the queue, so the second assertSavedAndInstalled
        // waits for a new one instead of seeing the old one.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        // The mock server dispatches on the path alone, so the query still fetches the same file,
        // and the saved name is expected without it.
        adapter.showDownloadDialogPro("localhost:18443/store/apps/notes-1.2.apk?1234");
        assertSavedAndInstalled("Download, Don't close app!", "notes-1.2.apk", APK);
    }

    @Test
    public void failedDownloadClosesTheDialogAndTheButtonStartsAgain() throws Exception {
        clickRow(0); // nothing served yet
        // With nothing served the server answers 404, and the test only requires this dialog to
        // close by itself.
        AlertDialog failed = latestDialog();
        waitUntil(() -> !failed.isShowing());

        files.put("/store/apps/notes.apk", APK);
        clickRow(0);
        // A different dialog object shows that the button started a new download instead of
        // reusing the closed dialog.
        assertNotSame(failed, latestDialog());
        assertSavedAndInstalled("Download", "notes.apk", APK);
    }

    @Test
    public void plainZipIsUnpackedAndRemoved() throws Exception {
        files.put("/store/files/wallpapers.zip", zip("wallpapers/one.txt", APK));
        clickRow(1);
        File unpacked = new File(OTA_DIR, "wallpapers/one.txt");
        // Unpacking and removal run in the background, so the test waits for the entry to reach
        // its full 10000 bytes and for the archive to be gone.
        waitUntil(() -> unpacked.length() == APK.length && !downloaded("wallpapers.zip").exists());

        assertArrayEquals(APK, Files.readAllBytes(unpacked.toPath()));
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void cancelStopsTheDownloadAndTheButtonStartsAgain() throws Exception {
        files.put("/store/apps/notes.apk", bytes(200 * 1024));
        // 200 KiB sent at 1 KiB per 50 ms takes about 10 s, which leaves time to cancel partway.
        throttleMillis = 50;
        clickRow(0);
        AlertDialog dialog = latestDialog();
        waitUntil(() -> downloaded("notes.apk").length() > 0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> !dialog.isShowing());

        Thread.sleep(300);
        // Two reads taken 300 ms apart must match. An unchanged size shows the writer has stopped,
        // and a size under 200 KiB shows it stopped early.
        long stopped = downloaded("notes.apk").length();
        Thread.sleep(300);
        assertEquals(stopped, downloaded("notes.apk").length());
        assertTrue(stopped < 200 * 1024);

        throttleMillis = 0;
        // Unthrottled, the second click must fetch the whole file. The exact 200 KiB check shows
        // the partial file was replaced rather than appended to.
        clickRow(0);
        assertNotSame(dialog, latestDialog());
        waitUntil(() -> nextStarted() != null);
        assertEquals(200 * 1024, downloaded("notes.apk").length());
    }
}
