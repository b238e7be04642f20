/*
 * Carries a comment tied to one review item. It adds the item's perm id to the base comment data,
 * and JAXB binds the class through its fields. The no-argument constructor serves unmarshalling,
 * and the full constructor fills the inherited fields before storing the item id.
 */
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VersionedCommentData extends CommentDataImpl {
    private PermId<ReviewItemData> reviewItemId;

    public VersionedCommentData() {
    }

    public VersionedCommentData(PermId<CommentData> permId, String message, UserData user, Date createDate, boolean draft,
                                PermId<ReviewItemData> reviewItemId) {
        super(permId, message, user, createDate, draft);
        this.reviewItemId = reviewItemId;
    }

    public PermId<ReviewItemData> getReviewItemId() {
        return reviewItemId;
    }
}
