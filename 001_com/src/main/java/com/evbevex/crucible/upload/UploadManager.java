/*
 * Stores uploaded content as files under the application's var directory and keeps an UploadItem
 * row for each upload through the current Hibernate session. Each createUploadItem overload first
 * persists a new item through makeUploadItem so that it gets an id. It then writes the content to
 * a file whose path getItemFile and storageDirName derive from that id. getFromFRI and getToFRI
 * describe stored uploads as FileRevisionInfo objects.
 */
package com.evbevex.crucible.upload;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.hibernate.Session;

public class UploadManager {

    private static final String UPLOAD_DIR_NAME = "data/uploads"; // subdir of AppConfig.getVarDir()

    /**
     * Creates the upload root on demand. If creation fails, it only logs a warning and still
     * returns the path, so anything writing into it must check the directory itself, as
     * createFileForUploadItem does.
     */
    private static File getUploadDir() {
        File dir = new File(AppConfig.getVarDir(), UPLOAD_DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!dir.isDirectory()) {
            Logs.APP_LOG.warn("Could not create upload directory: " + dir);
        }
        return dir;
    }

    private static void saveItemFile(UploadItem item, String content) throws IOException {
        File newFile = createFileForUploadItem(item);
        IOHelper.copyStringToFile(content, newFile);
    }

    private static void saveItemFile(UploadItem item, byte[] content) throws IOException {
        File newFile = createFileForUploadItem(item);
        InputStream in = new ByteArrayInputStream(content);
        IOHelper.copyStream(in, newFile);
    }

    private static void saveItemFile(UploadItem item, InputStream content) throws IOException {
        File newFile = createFileForUploadItem(item);
        IOHelper.copyStream(content, newFile);
    }

    /**
     * Resolves the item's path and creates its parent directories. Throws IOException when they
     * cannot be made, so no write is attempted into a missing directory.
     */
    private static File createFileForUploadItem(UploadItem item) throws IOException {
        File newFile = getItemFile(item);
        File dir = newFile.getParentFile();
        dir.mkdirs();
        if (!dir.isDirectory()) {
            Logs.APP_LOG.error("Could not create upload directory: " + dir);
            throw new IOException("Could not create directory to store upload.");
        }
        return newFile;
    }

    /**
     * Turns an id into a nested directory path built from its padded text. The text is made
     * even-length, its last two characters are dropped, and a slash goes before every remaining
     * pair except the first. Padded text 001234 gives 00/12, and 1234567 becomes 01234567, then
     * 012345, then 01/23/45. Ids that differ only in their last two characters share a directory.
     */
    static String storageDirName(int id) {
        StringBuffer b = new StringBuffer();
        StringUtil.pad(b, id, 6);
        if (b.length() % 2 != 0) {
            //must have an even number of chars
            b.insert(0, '0');
        }

        b.delete(b.length() - 2, b.length());

        int pos = b.length() - 2;
        while (pos >= 2) {
            b.insert(pos, '/');
            pos -= 2;
        }

        return b.toString();
    }

    /**
     * Calls getUploadDir, so even looking up a path creates the upload root. The id must already
     * be assigned; makeUploadItem ensures this by saving before any file is written.
     */
    public static File getItemFile(UploadItem ui) {
        int id = ui.getId();
        File dir = new File(getUploadDir(), storageDirName(id));

        return new File(dir, id + ".dat");
    }

    private static Session session() {
        return HibernateUtil.currentSession();
    }

    /**
     * Uses the file's own name when filename is null, and closes the stream it opens whether or
     * not the copy succeeds.
     */
    public static UploadItem createUploadItem(CrucibleUser user, String filename, File file, String contentType, String description, String charset) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return createUploadItem(user, filename == null ? file.getName() : filename, in, contentType, description, charset);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Closing the given stream is left to the caller.
     */
    public static UploadItem createUploadItem(CrucibleUser user, String filename, InputStream file, String contentType, String description, String charset) throws IOException {
        UploadItem ui = makeUploadItem(user, filename, contentType, description, charset);
        saveItemFile(ui, file);
        return ui;
    }

    public static UploadItem createUploadItem(CrucibleUser user, String filename, String content, String contentType, String description) throws IOException {
        UploadItem ui = makeUploadItem(user, filename, contentType, description, "UTF-8");
        saveItemFile(ui, content);
        return ui;
    }

    public static UploadItem createUploadItem(CrucibleUser user, String filename, byte[] content, String contentType, String description, String charset) throws IOException {
        UploadItem ui = makeUploadItem(user, filename, contentType, description, charset);
        saveItemFile(ui, content);
        return ui;
    }

    /**
     * The item is saved before its name, content type and charset are set, so Hibernate assigns
     * the id that the following file write depends on. The setters then change an entity the
     * session already holds.
     */
    private static UploadItem makeUploadItem(CrucibleUser user, String filename, String contentType, String description, String charset) {
        UploadItem ui = new UploadItem(user, description);
        session().save(ui);
        ui.setOriginalName(filename);
        ui.setOriginalContentType(contentType);
        ui.setCharset(charset);
        return ui;
    }

    public static UploadItem getItemById(Integer id) {
        return (UploadItem) session().get(UploadItem.class, id);
    }

    /**
     * Removes the stored file first, then deletes the row through the session.
     */
    public static void deleteUpload(UploadItem uploadItem) {
        IOHelper.deleteFile(getItemFile(uploadItem));
        session().delete(uploadItem);
    }

    /**
     * Uses the upload id as both revision strings and the current time as the timestamp. The
     * second value after the description is the negation of isText for the stored file.
     */
    public static FileRevisionInfo getFromFRI(UploadItem fromUi, String author, String fromUploadFileName, String description, String contentType) {
        return new FileRevisionInfo(null, null, fromUi.getId().toString(), fromUi.getId().toString(),
                author, fromUploadFileName, new Date(), description, false,
                !isText(contentType, fromUi.getItemFile()), false, true,
                true, false, false, false, null, null);
    }

    /**
     * Works like getFromFRI, except that fromRev, when present, supplies the previous revision key
     * and flips two of the later flags. With no fromRev those two flags are true then false.
     */
    public static FileRevisionInfo getToFRI(UploadItem toUi, CrucibleRevision fromRev, String author, String toUploadFileName, String description, String contentType) {
        return new FileRevisionInfo(null, fromRev == null ? null : fromRev.getRevInfoKey(), toUi.getId().toString(), toUi.getId().toString(),
                author, toUploadFileName, new Date(), description, false,
                !isText(contentType, toUi.getItemFile()), false, true, fromRev == null,
                fromRev != null, false, false, null, null);
    }

    /**
     * A file that cannot be read is logged and reported as not text, which makes the callers'
     * negated flag true.
     */
    private static boolean isText(String contentType, File file) {
        try {
            return StringUtil.isText(contentType, file);
        } catch (IOException e) {
            Logs.APP_LOG.error("problem reading upload item file.", e);
            return false;
        }
    }
}
