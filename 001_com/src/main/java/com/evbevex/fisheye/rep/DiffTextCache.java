package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.impl.CommonChangeInfo;
import com.evbevex.fisheye.rep.impl.CommonFileRevision;
import com.evbevex.fisheye.util.DuplicatingOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Captures the lines added and removed in the diff of each file revision
 * into temporary files kept in a per-repository directory under the data
 * directory. Any existing directory for the repository is cleared on creation.
 */
public class DiffTextCache implements DuplicatingOutputStream.Client {
    public enum FileType {
        ADD, REMOVE;
    }

    private FileWriter addedLineWriter;
    private FileWriter removedLineWriter;
    private OutputStream addedByteWriter;
    private final File dir;
    private File addFile;
    private File removeFile;
    private boolean writeError = false;

    /**
     * Deletes only a file directly inside this cache's directory. Null and other files are
     * ignored.
     */
    public void deleteFile(File addedFile) {
        if (addedFile != null && addedFile.getParentFile().equals(dir)) {
            addedFile.delete();
        }
    }

    /**
     * Leftover files for this repository from an earlier instance are removed before use. The
     * parent directory is created on first use.
     */
    public DiffTextCache(String repname) {
        File dirParent = new File(AppConfig.getDataDir(), "DiffTextCache");
        dirParent.mkdir();
        dir = new File(dirParent, repname);
        if (dir.exists()) {
            IOHelper.recursiveDelete(dir, 3, true);
        }
        dir.mkdirs();
    }

    /**
     * Prepare to write a new file to file-system based cache
     *
     * @param asByteStream - if true, only the added file will be used
     * @param ci           - this object will be used to set flags on it refering to the new files.
     */
    public void startFileRevision(boolean asByteStream, CommonChangeInfo ci) {
        // Reset before opening the new files, so an earlier failure does not suppress writes for
        // this revision.
        writeError = false;
        startFileRevision(asByteStream);
        ci.setTmpDiffAddedFile(addFile);
        ci.setTmpDiffRemovedFile(removeFile);
    }

    /**
     * Prepare to write a new file to file-system based cache
     *
     * @param asByteStream - if true, only the added file will be used
     * @param cfr         - this object will be used to set the new file names on it.
     */
    public void startFileRevision(boolean asByteStream, CommonFileRevision cfr) {
        writeError = false;
        startFileRevision(asByteStream);
        cfr.setTmpDiffAddedFile(addFile);
        cfr.setTmpDiffRemovedFile(removeFile);
    }

    /**
     * In byte mode only the added file is opened. removeFile keeps its previous value, which is
     * null after finishFileRevision.
     */
    private void startFileRevision(boolean asByteStream) {
        try {
            addFile = getNewTempFile();
            if (asByteStream) {
                addedByteWriter = new FileOutputStream(addFile);
            } else {
                removeFile = getNewTempFile();
                addedLineWriter = new FileWriter(addFile);
                removedLineWriter = new FileWriter(removeFile);
            }
        } catch (IOException e) {
            // Failures are logged, not thrown.
            Logs.APP_LOG.error("Error initialisiing writing diff text to file", e);
            writeError = true;
        }
    }

    public void addLine(String text) {
        // After the first failure, further writes for this file revision are skipped, so one
        // broken file logs one error.
        if (!writeError) {
            try {
                IOHelper.write(addedLineWriter, text);
            } catch (IOException e) {
                Logs.APP_LOG.debug("Error writing diff text to file", e);
                writeError = true;
            }
        }
    }

    public void removeLine(String text) {
        if (!writeError) {
            try {
                IOHelper.write(removedLineWriter, text);
            } catch (IOException e) {
                Logs.APP_LOG.debug("Error writing diff text to file", e);
                writeError = true;
            }
        }
    }

    public void addByte(byte b) {
        if (!writeError) {
            try {
                IOHelper.write(addedByteWriter, b);
            } catch (IOException e) {
                Logs.APP_LOG.debug("Error writing diff text to file", e);
                writeError = true;
            }
        }
    }

    /**
     * Closes every writer and deletes files left empty, then clears all state so the next
     * startFileRevision begins fresh.
     */
    public void finishFileRevision() {
        IOHelper.close(addedLineWriter);
        IOHelper.close(addedLineWriter);
        IOHelper.close(removedLineWriter);
        IOHelper.close(addedByteWriter);
        IOHelper.deleteIfEmpty(addFile);
        IOHelper.deleteIfEmpty(removeFile);
        addFile = null;
        removeFile = null;
        addedLineWriter = null;
        removedLineWriter = null;
        addedByteWriter = null;
        writeError = false;
    }

    public File getNewTempFile() throws IOException {
        // createTempFile gives a unique name inside dir, even for two calls in the same
        // millisecond.
        return File.createTempFile("DiffTextCache", "_" + Long.toString(System.currentTimeMillis()) + ".txt", dir);
    }

    // only for datastream
    public void write(int b) throws IOException {
        addByte((byte) b);
    }

    /**
     * Each byte goes through addByte, so write failures set the error flag rather than throwing
     * IOException.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            addByte(b[i]);
        }
    }
}
