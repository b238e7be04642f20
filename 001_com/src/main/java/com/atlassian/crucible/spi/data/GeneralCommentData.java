/*
 * Concrete root-element comment type with no fields beyond CommentDataImpl. It is also the element
 * type of every comment's replies list.
 */
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GeneralCommentData extends CommentDataImpl {
    public GeneralCommentData() {
    }

    public GeneralCommentData(PermId<CommentData> permId, String message, UserData user, Date createDate, boolean draft) {
        super(permId, message, user, createDate, draft);
    }
}
