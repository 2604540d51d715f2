package com.dalbevan.raydenappstoretop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalbevan.raydenappstoretop.util.UpdateVersion;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class UpdateAndMoveTest extends StoreTestCase {
    @Test
    public void selfUpdateSavesTheApkWholeAndInstallsIt() throws Exception {
        files.put("/store/update/store.apk", APK);
        new UpdateVersion(activity).showVersionDownloadDialog(activity, "https://localhost:18443/store/update/store.apk");
        assertSavedAndInstalled("app update, please wait a moment.", "store.apk", APK);
    }

    @Test
    public void zipFileMoveMovesADownloadToTheUsbDrive() throws Exception {
        files.put("/store/apps/notes.apk", APK);
        clickRow(0);
        waitUntil(() -> nextStarted() != null);
        NewsAdapter adapter = (NewsAdapter) listView.getAdapter();
        File usb = new File("/storage/udisk1");
        boolean storageExisted = usb.getParentFile().exists();
        try {
            // no drive: the move fails and the download stays
            adapter.zipFileMove("notes.apk", "moved.apk");
            assertTrue(downloaded("notes.apk").exists());

            usb.mkdirs();
            adapter.zipFileMove("notes.apk", "moved.apk");
            assertArrayEquals(APK, Files.readAllBytes(new File(usb, "moved.apk").toPath()));
            assertFalse(downloaded("notes.apk").exists());
            assertEquals(downloaded("notes.apk").getPath(), ShadowToast.getTextOfLatestToast());
            assertFalse(latestDialog().isShowing());
        } finally {
            delete(storageExisted ? usb : usb.getParentFile());
        }
    }
}
