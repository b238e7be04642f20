/*
 * JAXB wrapper that merges general and/or versioned comment lists into one public list typed to
 * the shared CommentDataImpl base.
 */
package com.atlassian.crucible.spi.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Comments {
    public List<CommentDataImpl> comments = new ArrayList<CommentDataImpl>();

    public Comments() {
    }

    public Comments(List<GeneralCommentData> generalComments) {
        comments.addAll(generalComments);
    }

    /**
     * General comments go in first, then the versioned ones, so that order is kept in the output.
     */
    public Comments(List<GeneralCommentData> generalComments, List<VersionedLineCommentData> versionedComments) {
        comments.addAll(generalComments);
        comments.addAll(versionedComments);
    }

    /**
     * Adds only the versioned comments. Without the extra boolean, this constructor would erase to
     * the same single-List signature as Comments(List) and not compile.
     */
    public Comments(List<VersionedLineCommentData> versionedComments, boolean versioned) {
        comments.addAll(versionedComments);
    }
}
