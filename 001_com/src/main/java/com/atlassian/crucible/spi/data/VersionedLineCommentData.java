/*
 * Extends the item-bound comment with two line ranges, one for the older side and one for the
 * newer side. Each range is kept as an opaque string and is null when that side has no anchor.
 * JAXB maps the fields directly.
 */
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VersionedLineCommentData extends VersionedCommentData {
    private String fromLineRange;
    private String toLineRange;

    public VersionedLineCommentData() {
    }

    public VersionedLineCommentData(PermId<CommentData> permId, String message, UserData user, Date createDate, boolean draft,
                                    PermId<ReviewItemData> reviewItemId, String fromLineRange, String toLineRange) {
        super(permId, message, user, createDate, draft, reviewItemId);
        this.fromLineRange = fromLineRange;
        this.toLineRange = toLineRange;
    }

    /**
     * Returns exactly the value of getPermId, exposed under a second getter name.
     */
    public PermId<CommentData> getPermaId() {
        return getPermId();
    }

    public String getFromLineRange() {
        return fromLineRange;
    }

    public String getToLineRange() {
        return toLineRange;
    }
}
