/*
 * Contract for one source repository. It provides a name and description, status text,
 * availability for a given principal, and streaming of a revision's contents into a
 * caller-supplied OutputStream. It also fetches a revision's RevisionData and maps a revision key
 * to the key used for diffing.
 */
package com.atlassian.crucible.scm;

import com.evbevex.crucible.model.Principal;

import java.io.IOException;
import java.io.OutputStream;

public interface SCMRepository {
    String getName();

    String getDescription();

    String getStateDescription();

    boolean isAvailable(Principal principal);

    /**
     * Writes into the caller's stream and may fail with IOException; the caller still owns the
     * stream.
     */
    void streamContents(Principal principal, RevisionKey revisionKey, OutputStream os) throws IOException;

    RevisionData getRevisionData(Principal principal, RevisionKey revisionKey);

    RevisionKey getDiffRevisionKey(Principal principal, RevisionKey revisionKey);
}
