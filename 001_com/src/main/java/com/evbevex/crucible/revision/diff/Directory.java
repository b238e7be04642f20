package com.evbevex.crucible.revision.diff;

import java.io.IOException;
import java.util.List;

/**
 * Lists the file entries of a diff.
 */
public interface Directory {
    List<DiffRevisionsInfo> list() throws IOException;
}
