/*
 * Builds the multipart body of a support email: a text part followed by one in-memory zip
 * attachment. buildSupportMartipart chooses Spring file resources under the instance directory
 * according to three flags. These are the newest rotated logs plus the console output file,
 * config.xml, and the user plugin .config files. extractZippedBytes packs those resources into a
 * byte array, and makeMultipart wraps the bytes through the private ByteArrayDataSource. Names are
 * stamped with the minute of creation, so two builds in the same minute get the same attachment
 * name. The class has no fields, so the shared INSTANCE carries no state between calls.
 */
package com.evbevex.fisheye.web.admin.actions;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * Class to help build a multipart object which includes the support email plus file attachments which can be used
 * to send to the fisheye Support Team
 */
public class SupportMultipartBuilder {
    /**
     * One shared instance is enough because every method works only on its arguments.
     */
    public static final SupportMultipartBuilder INSTANCE = new SupportMultipartBuilder();


    /**
     * Utility method which makes a multipart object from inputs
     *
     * @param body text of the message body
     * @param zippedAttachment zipped bytes to attach
     * @param attachmentFileName file name of the attachment
     * @return MimeMultipart
     * @throws javax.mail.MessagingException
     * @throws java.io.IOException
     */
    public MimeMultipart makeMultipart(String body, ByteArrayInputStream zippedAttachment, String attachmentFileName) throws MessagingException, IOException {
        // The text part is added before the attachment, so the body comes first in the message.
        MimeMultipart multipart = new MimeMultipart();
        BodyPart msgBodyPart = new MimeBodyPart();
        msgBodyPart.setText(body);
        multipart.addBodyPart(msgBodyPart);
        BodyPart attachmentPart = new MimeBodyPart();
        // The data source reads the whole stream while it is built, so the caller's stream is used
        // up once this returns.
        DataHandler handler = new DataHandler(new ByteArrayDataSource(zippedAttachment, "application/octet-stream"));
        attachmentPart.setDataHandler(handler);
        attachmentPart.setFileName(attachmentFileName);
        multipart.addBodyPart(attachmentPart);
        return multipart;
    }

    public Multipart buildSupportMartipart(String email, String fisheye_inst, boolean logfiles, boolean config, boolean plugin_conf) throws IOException, MessagingException {
        // The list starts empty when logs are not wanted; otherwise it is replaced by the fresh
        // list from getFisheyeLogs, which can safely be appended to below.
        List list = new ArrayList();

        if (logfiles) {
            list = getFisheyeLogs(fisheye_inst);
            // Log collection fails the whole build when nothing is found, even if config or plugin
            // files were also requested. The console output file alone is enough to pass this
            // check.
            if (list.size() == 0) {
                String logDirectory = new File(fisheye_inst, "var/log/").getPath();
                throw new IOException("Unable to read logs or no logs present at location  :  " + logDirectory);
            }
        }
        if (config) {
            // Added without an existence check; if the file is missing, Spring's getInputStream
            // throws FileNotFoundException later, inside extractZippedBytes.
            list.add(new FileSystemResource(new File(fisheye_inst, "config.xml")));
        }
        if (plugin_conf) {
            list.addAll(getPluginConfFiles(fisheye_inst));
        }
        // The byte array is wrapped in a new input stream because makeMultipart takes a stream,
        // and ByteArrayDataSource copies it again.
        ByteArrayOutputStream myout = extractZippedBytes(list);
        ByteArrayInputStream zipIn = new ByteArrayInputStream(myout.toByteArray());
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
        String supportAttachmentFileName = "fisheye_support-" + format.format(new Date()) + ".zip";
        Multipart multipart = makeMultipart(email, zipIn, supportAttachmentFileName);
        return multipart;
    }


    ByteArrayOutputStream extractZippedBytes(List resources) throws IOException {
        ByteArrayOutputStream myout = new ByteArrayOutputStream();

        // Each entry is named by the bare file name, so two resources with the same name make
        // putNextEntry throw a ZipException.
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(myout));
        for (Iterator iterator = resources.iterator(); iterator.hasNext();) {
            Resource resource = (Resource) iterator.next();
            ZipEntry entry = new ZipEntry(resource.getFilename());
            out.putNextEntry(entry);
            InputStream in = resource.getInputStream();
            try {
                // The input stream is closed after every entry, even when copying fails, so a
                // failing file does not leak a handle.
                IOUtils.copy(in, out);
            } finally {
                in.close();
            }
        }
        // Closing writes the zip's central directory and flushes the buffered stream into myout,
        // so the bytes are complete only after this call.
        out.close();
        return myout;
    }

    /**
     * @return list of resources - ready platform independent
     */
    public List getFisheyeLogs(String fisheye_inst) {
        File f = new File(fisheye_inst, "var/log/");
        // The file filter matches the whole name, which must start with the prefix and contain
        // ".log." after it. A name ending in ".log.1" matches, while one ending in plain ".log"
        // does not.
        File[] files = f.listFiles((java.io.FileFilter) new RegexFileFilter("^fisheye.*\\.log\\..*"));
        // listFiles gives null when the directory is missing or unreadable; the caller treats the
        // resulting empty list as an error.
        if (files == null) {
            return new ArrayList();
        }
        // The comparator compares the second file's time with the first's, which sorts newest
        // first. The cap of six below therefore keeps the six most recently modified logs.
        Arrays.sort(files, new Comparator() {

            public int compare(Object o, Object o2) {
                long l = ((File) o2).lastModified();
                Long aLong = new Long(((File) o).lastModified());
                return new Long(l).compareTo(aLong);
            }
        });

        List resources = new ArrayList();

        // log limited to last six fisheye logs
        for (int i = 0; i < files.length && i < 6; i++) {

            // ready to add in zip
            FileSystemResource o = new FileSystemResource(files[i]);
            resources.add(o);

        }
        // The console output file is added on top of the six rotated logs, but only if it exists.
        File fisheyeOut = new File(fisheye_inst, "var/log/fisheye.out");
        if (fisheyeOut != null && fisheyeOut.exists()) {
            resources.add(new FileSystemResource(fisheyeOut));
        }
        return resources;
    }

    /**
     * @return list of resources - ready platform independent
     */
    public List getPluginConfFiles(String fisheye_inst) {
        File plugins = new File(fisheye_inst, "var/plugins/user");
        // A name must end in ".config" to match. A missing plugin directory yields an empty list
        // without error, unlike the log case.
        File[] files = plugins.listFiles((java.io.FileFilter) new RegexFileFilter(".*\\.config"));
        if (files == null) {
            return new ArrayList();
        }
        List resources = new ArrayList();

        for (int i = 0; i < files.length; i++) {
            FileSystemResource o = new FileSystemResource(files[i]);
            resources.add(o);
        }
        return resources;
    }


    // Inner class to help create attachment email
    private static class ByteArrayDataSource implements DataSource {
        /**
         * Holds a full copy of the data, and each getInputStream call returns a new stream over
         * it, so the content can be read more than once.
         */
        private ByteArrayOutputStream baos = null;
        private String type = "application/octet-stream";

        public ByteArrayDataSource(InputStream aIs, String type) throws IOException {
            byteArrayDataSource(aIs, type);
        }

        /**
         * Copies everything from the stream but does not close it; closing it is left to the
         * caller.
         */
        private void byteArrayDataSource(InputStream aIs, String type) throws IOException {
            this.type = type;
            baos = new ByteArrayOutputStream();
            int i = 0;
            IOUtils.copy(aIs, baos);
            baos.close();
        }

        public String getContentType() {
            // A null type falls back to the generic binary type.
            return (type == null) ? "application/octet-stream" : type;
        }

        public InputStream getInputStream() throws IOException {
            if (baos == null) throw new IOException("no data");
            return new ByteArrayInputStream(baos.toByteArray());
        }

        public String getName() {
            return "ByteArrayDataSource";
        }

        /**
         * Hands out a fresh empty buffer, which discards the data copied in the constructor.
         */
        public OutputStream getOutputStream() throws IOException {
            baos = new ByteArrayOutputStream();
            return baos;
        }
    }

}
