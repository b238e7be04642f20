/*
 * Abstract JAXB base for comment data. It holds the permanent id, message, author, creation date,
 * draft flag, and a list of general-comment replies. FIELD access binds the private fields without
 * setters. XmlSeeAlso registers the three subclasses so JAXB knows them when it works through this
 * base type. Values are fixed at construction or by unmarshalling; only the replies list can
 * change later.
 */
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({GeneralCommentData.class, VersionedCommentData.class, VersionedLineCommentData.class})
public abstract class CommentDataImpl implements CommentData {
    private PermId<CommentData> permId;
    private String message;
    private UserData user;
    private Date createDate;
    private boolean draft;
    // Starts empty rather than null, so any instance, including one made by the no-arg
    // constructor, can take replies through getReplies.
    private List<GeneralCommentData> replies = new ArrayList<GeneralCommentData>();

    public CommentDataImpl() {
    }

    public CommentDataImpl(PermId<CommentData> permId, String message, UserData user, Date createDate, boolean draft) {
        this.permId = permId;
        this.message = message;
        this.user = user;
        this.createDate = createDate;
        this.draft = draft;
    }

    public PermId<CommentData> getPermId() {
        return permId;
    }

    // Unwraps the PermId and returns null when none was set, instead of throwing.
    public String getPermaIdAsString() {
        return permId == null ? null : permId.getId();
    }

    public String getMessage() {
        return message;
    }

    public UserData getUser() {
        return user;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public boolean isDraft() {
        return draft;
    }

    // Returns the live list, not a copy, so adding to it changes this comment.
    public List<GeneralCommentData> getReplies() {
        return replies;
    }
}
