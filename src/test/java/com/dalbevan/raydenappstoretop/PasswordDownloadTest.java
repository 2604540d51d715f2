/*
 * Covers the password-protected rows 2 and 3, where a click opens a prompt and only the accepted
 * password starts a download. That download installs an APK or unpacks a zip into the OTA folder.
 * submit types into the prompt, presses the positive button and waits for the prompt to close. The
 * tests then check toasts, files, requested paths and broadcasts. The empty, wrong, cancelled,
 * failed, truncated and interrupted cases each check that no install happens or that the next
 * click opens a new dialog.
 */
package com.dalbevan.raydenappstoretop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class PasswordDownloadTest extends StoreTestCase {
    /**
     * Returns the prompt itself, so callers can compare it with latestDialog() to tell whether
     * another dialog, a retry prompt or the progress dialog, opened after it.
     */
    AlertDialog submit(int row, String password) throws InterruptedException {
        clickRow(row);
        AlertDialog prompt = latestDialog();
        assertEquals("Please enter your password, for download App", shadowOf(prompt).getTitle().toString());
        ((EditText) shadowOf(prompt).getView()).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !prompt.isShowing());
        return prompt;
    }

    @Test
    public void promptRefusesEmptyAndWrongPasswordsAndCancels() throws Exception {
        files.put("/store/apps/private.apk", APK);
        AlertDialog prompt = submit(2, "");
        assertEquals("Can't enter empty! ", ShadowToast.getTextOfLatestToast());
        // An empty password raises a toast and reopens the prompt as a new dialog that is still
        // showing.
        AlertDialog again = latestDialog();
        assertNotSame(prompt, again);
        assertTrue(again.isShowing());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> !again.isShowing());

        submit(2, "4321");
        assertEquals("password wrong", ShadowToast.getTextOfLatestToast());
        // The pause gives any download that started by mistake time to reach the server before the
        // test checks that its path was never requested.
        Thread.sleep(200);
        assertFalse(requested.contains("/store/apps/private.apk"));

        clickRow(2);
        AlertDialog cancelled = latestDialog();
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> !cancelled.isShowing());
        // A click after cancelling must open a new prompt rather than the dismissed one.
        clickRow(2);
        assertNotSame(cancelled, latestDialog());
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void rightPasswordSavesTheApkWholeAndInstallsIt() throws Exception {
        files.put("/store/apps/private.apk", APK);
        submit(2, "1234");
        assertSavedAndInstalled("Download, Don't close app!", "private.apk", APK);
    }

    @Test
    public void failedDownloadShowsTheErrorAndClosesTheDialog() throws Exception {
        submit(2, "1234"); // nothing served
        AlertDialog failed = latestDialog();
        waitUntil(() -> !failed.isShowing());
        // On a 404, HttpURLConnection.getInputStream throws FileNotFoundException, and the test
        // expects that class name in the toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("FileNotFoundException"));
        clickRow(2);
        assertNotSame(failed, latestDialog());
    }

    @Test
    public void passwordZipIsUnpackedInTheOtaFolderAndRemoved() throws Exception {
        files.put("/store/ota/update.zip", zip("update/payload.bin", APK));
        submit(3, "1234");
        // Unpacking runs in the background, and this toast is the signal that it has finished.
        waitUntil(() -> "successful".equals(ShadowToast.getTextOfLatestToast()));

        assertArrayEquals(APK, Files.readAllBytes(new File(OTA_DIR, "update/payload.bin").toPath()));
        assertFalse(new File(OTA_DIR, "update.zip").exists());
        // With no tar.gz in the OTA folder, no broadcast is expected.
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void brokenZipIsKeptAndNotReportedAsUnpacked() throws Exception {
        byte[] zip = zip("update/payload.bin", APK);
        // Half the archive cuts off part of the entry and the central directory, so the unpack
        // cannot complete.
        files.put("/store/ota/update.zip", Arrays.copyOf(zip, zip.length / 2));
        submit(3, "1234");
        AlertDialog dialog = latestDialog();
        waitUntil(() -> !dialog.isShowing());

        // A failed unpack is expected to show no toast and to leave the archive in place.
        assertNull(ShadowToast.getLatestToast());
        assertTrue(new File(OTA_DIR, "update.zip").exists());
    }

    @Test
    public void zipBesideATarGzStartsTheOtaUpdate() throws Exception {
        // A tar.gz already in the OTA folder is the condition under which the finished unpack is
        // expected to send the broadcast checked below, with the folder path as its extra.
        OTA_DIR.mkdirs();
        Files.write(new File(OTA_DIR, "system.tar.gz").toPath(), APK);
        files.put("/store/ota/update.zip", zip("update/payload.bin", APK));
        submit(3, "1234");
        waitUntil(() -> "successful".equals(ShadowToast.getTextOfLatestToast()));

        Intent ota = broadcasts().get(0);
        assertEquals("xy.android.autorecovery.start", ota.getAction());
        assertEquals("/sdcard/otapackage", ota.getStringExtra("path"));
    }

    /**
     * Returns the broadcast intents sent through the application so far in this test.
     */
    static List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void backClosesTheDialogAndStopsTheDownload() throws Exception {
        files.put("/store/apps/private.apk", bytes(200 * 1024));
        // 200 KiB sent at 1 KiB per 50 ms gives about 10 s of transfer to interrupt.
        throttleMillis = 50;
        submit(2, "1234");
        AlertDialog dialog = latestDialog();
        waitUntil(() -> requested.contains("/store/apps/private.apk"));
        // After the request arrives, a short pause lets some bytes land before Back is pressed.
        Thread.sleep(200);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil(() -> !dialog.isShowing());

        Thread.sleep(300);
        long stopped = downloaded("private.apk").length();
        Thread.sleep(300);
        // Runs any pending main-thread work, so a late install or toast would show up in the
        // checks that follow.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stopped, downloaded("private.apk").length());
        assertTrue(stopped < 200 * 1024);
        assertNull(nextStarted());
        assertNull(ShadowToast.getLatestToast());
    }
}
