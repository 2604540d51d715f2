/*
 * Moves a file by copying its bytes to the destination in 8 KiB chunks and then deleting the
 * source.
 */
package com.dalbevan.raydenappstoretop.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    // copies the file to the USB drive, then removes the source
    public static void moveFileToUsb(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        // The delete runs only after both streams have closed, so a failed copy throws before the
        // source is touched. If the delete fails, the full copy is still left at the destination.
        if (!source.delete()) {
            throw new IOException("Cannot delete " + source);
        }
    }
}
