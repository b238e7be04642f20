/*
 * Declares the operations Crucible uses to obtain CrucibleRevision objects and their content.
 * Revisions can be looked up from a Source with a RevInfoKey or a path plus revision, eagerly or
 * lazily, or built from a FileRevisionInfo or minimal request data. The content operations supply
 * line readers, raw streams, diff printers, blame and view objects for a revision.
 */
package com.evbevex.crucible.revision.managers;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.view.FRXDO;
import com.evbevex.fisheye.diff.view.DiffPrinter;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.Disposer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface ContentManager {

    /**
     * Interface fields are implicitly public static final, so this is a compile-time constant of 2
     * shared by all implementations.
     */
    int DETAIL_VERSION = 2;

    /**
     * The sideBySide and softWrap flags match those of getDiffPrinter, so a view object and its
     * diff printer can be built with the same layout choices.
     */
    FRXDO makeFRXDO(FileRevisionExtraInfo fri, Principal principal, String kopts,
                    boolean sideBySide, boolean softWrap);

    CrucibleRevision getCrucibleRevision(Source source, RevInfoKey key);

    CrucibleRevision getCrucibleRevision(Source source, String path, String effectiveRev);

    /**
     * Only a numeric id is given here, unlike the other lookups, which take a Source plus a key or
     * a path and revision.
     */
    CrucibleRevision getLazyCrucibleRevisionById(int id);


    CrucibleRevision getLazyCrucibleRevision(Source source, String path, String effectiveRev);

    CrucibleRevision getLazyCrucibleRevision(Source source, RevInfoKey key);

    /**
     * The source is identified by name here, whereas the getCrucibleRevision lookups take a Source
     * object.
     */
    CrucibleRevision makeCrucibleRevision(String source, FileRevisionInfo info);

    CrucibleRevision makeMinimalCrucibleRevision(String sourceName, String path, String revision,
                                                 boolean isDelete, Map<String, String> requestMap);

    /**
     * Declared to throw Exception, so callers must handle any checked exception the implementation
     * raises; the Disposer is passed in alongside the reader it returns.
     */
    IndexedLineReader getContents(Source s, Project project, CrucibleRevision fr, Disposer disposer, String kopts) throws Exception;

    DiffPrinter getDiffPrinter(Source s, FileRevisionExtraInfo fri, String path, String provider, int context, boolean sideBySide, boolean softWrap) throws Exception;

    Blame getBlame(Source s, CrucibleRevision fr, int context) throws Exception;

    Blame makeDefaultBlame(int length, CrucibleRevision crucibleRevision) throws IOException;

    /**
     * The Principal identifies the viewer the stream is produced for, and the Disposer is supplied
     * by the caller with the stream.
     */
    InputStream getRawContents(CrucibleRevision fr, Principal viewer, Disposer closer) throws Exception;


    /**
     * A nested enum in an interface is implicitly static and public.
     */
    public enum FileType {DIRECTORY, FILE}

    ;

    String getContentType(CrucibleRevision fr);

    FileRevisionInfo loopBackFRI(CrucibleRevision fr);

    public RevInfoKey getDiffRevKeyFromCache(CrucibleRevision fr);

    boolean needsUpdate(CrucibleRevision fr);


}
