/*
 * Gathers what an annotated single-revision view needs for a review file's target revision: its
 * text, a blame sized to the file's line count, syntax regions with links added, and a colourer
 * chosen from the user's "annotateMode" preference. All the work happens in the constructor. If
 * the source is unavailable or any step throws, only errorMessage is set and the other fields keep
 * their defaults, which isError reports. The thread's Disposer takes ownership of the temporary
 * file and the line reader, so their cleanup follows that disposer rather than this object.
 */
package com.evbevex.crucible.view;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SyntaxDefinitions;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.syntax.RegionList;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.vis.AnnotationColourer;
import com.evbevex.fisheye.vis.AnnotationColourerFactory;
import com.evbevex.fisheye.web.CookiePreferences;

import java.io.File;

public class AnnotateDO {

    private boolean eolTerminated;
    private AnnotationColourer colourer;
    private RegionList regions;
    private String syntaxname;
    private IndexedLineReader lines;
    private Blame annotator;
    private String errorMessage;

    public AnnotateDO(FRXDO frxDO, CookiePreferences prefs, ContentManager contentManager) {
        // The disposer is per thread, so the reader and temp file registered below live until that
        // thread's disposer is run.
        Disposer disposer = Disposer.threadInstance();

        Source source = frxDO.getSource();
        if (!source.isAvailable()) {
            this.errorMessage = source.getReason();
        } else {
            try {
                final CrucibleRevision toRev = frxDO.getToRevision();
                File tmpFile = File.createTempFile("crucible", null);
                disposer.deleteFileOnDispose(tmpFile);

                IndexedLineReader lines = contentManager.getContents(source, frxDO.getReview().getProject(), toRev, disposer, null);
                disposer.add(lines);

                // The whole file is scanned before getTotalLines is read, so the count handed to
                // getBlame covers every line.
                lines.scanRestOfFile();

                Blame annotator = contentManager.getBlame(source, toRev, lines.getTotalLines());

                final SyntaxDefinitions synDefs = AppConfig.getsConfig().getSyntaxDefinitions();
                final SyntaxDefinitions.ParseResult synhi = synDefs.getRegionsForFile(toRev.getPath(), lines.getCharSequence());
                final RegionList regions = synhi.getRegions();
                // Links are inserted into the same RegionList that is stored below, so getRegions
                // returns the highlighted regions with links included.
                source.getLinker().insertLinks(lines.getCharSequence(), regions);

                // All fields are assigned only after every step above has succeeded, so an
                // exception leaves them all at their defaults instead of half set.
                this.eolTerminated = lines.isEolTerminated();
                this.colourer = AnnotationColourerFactory.create(annotator, prefs.getPreference("annotateMode"));
                this.regions = regions;
                this.syntaxname = synhi.getSyntaxDefinition().getName().toLowerCase();
                this.lines = lines;
                this.annotator = annotator;
            } catch (Exception e) {
                // Some exceptions carry no message, so toString is used so that errorMessage is
                // never null here and isError stays true.
                this.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                Logs.APP_LOG.error("Error creating AnnotateDO", e);
            }
        }

    }

    public boolean isEolTerminated() {
        return eolTerminated;
    }

    public AnnotationColourer getColourer() {
        return colourer;
    }

    public RegionList getRegions() {
        return regions;
    }

    public String getSyntaxname() {
        return syntaxname;
    }

    public IndexedLineReader getLines() {
        return lines;
    }

    public Blame getAnnotator() {
        return annotator;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * True when the source was unavailable or construction threw; the other getters then return
     * null or false.
     */
    public boolean isError() {
        return errorMessage != null;
    }
}
