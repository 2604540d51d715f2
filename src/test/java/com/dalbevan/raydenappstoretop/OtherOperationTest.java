/*
 * Pins down OtherOperation.createFileTxt on a temporary folder. It expects true and a new file
 * when the file is missing, true with the contents left as they were when the file already exists,
 * and false when the parent directory does not exist.
 */
package com.dalbevan.raydenappstoretop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalbevan.raydenappstoretop.util.OtherOperation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OtherOperationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createFileTxtCreatesKeepsOrFails() throws Exception {
        String dir = folder.getRoot().getPath();
        assertTrue(OtherOperation.createFileTxt(dir, "password.txt"));
        assertTrue(new File(dir, "password.txt").isFile());

        // Writing known bytes first lets the second call show that the existing file is kept, not
        // truncated or replaced.
        Files.write(new File(dir, "password.txt").toPath(), new byte[] {1, 2, 3});
        assertTrue(OtherOperation.createFileTxt(dir, "password.txt"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(dir, "password.txt").toPath()));

        assertFalse(OtherOperation.createFileTxt(dir + "/missing", "password.txt"));
    }
}
