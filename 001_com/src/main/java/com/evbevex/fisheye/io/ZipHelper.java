package com.evbevex.fisheye.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipHelper {

    /**
     * Extracts every file of the zip into destDir and returns how many were written. Existing
     * files are only replaced when overwrite is set. Entries that would land outside destDir are
     * refused.
     */
    public static int unzip(InputStream in, File destDir, boolean overwrite) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        String root = destDir.getCanonicalPath() + File.separator;
        int count = 0;
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            File f = new File(destDir, entry.getName());
            if (!f.getCanonicalPath().startsWith(root)) {
                throw new IOException("zip entry outside of target directory: " + entry.getName());
            }
            if (entry.isDirectory()) {
                IOHelper.mkdirs(f);
                continue;
            }
            if (f.exists() && !overwrite) {
                continue;
            }
            IOHelper.mkdirs(f.getParentFile());
            OutputStream out = new FileOutputStream(f);
            try {
                IOHelper.copyStream(zin, out);
            } finally {
                out.close();
            }
            if (entry.getTime() != -1) {
                f.setLastModified(entry.getTime());
            }
            count++;
        }
        return count;
    }
}
