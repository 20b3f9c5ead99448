package com.brivitra.patientengagement.pdfviewer.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the PDF viewer.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Copies the contents of source into destination, replacing what destination held.
     */
    public static void copy(File source, File destination) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            // FileOutputStream truncates an existing destination before writing.
            out = new FileOutputStream(destination);
            byte[] buffer = new byte[8192];
            int read;
            // Reads and writes 8 KB at a time until read returns -1 at end of file.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            // Both streams are closed on success and on failure. Close errors are swallowed, so
            // only a read, write or open failure is thrown.
            closeAutoCloseable(in);
            closeAutoCloseable(out);
        }
    }

    /**
     * Closes the given object, ignoring null and any failure to close.
     */
    public static void closeAutoCloseable(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
