/*
 * Abstract JAXB base for review items that holds only their permanent id. It is not a root
 * element, so it is marshalled through subclasses such as FisheyeReviewItemData.
 */
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ReviewItemData {
    private PermId<ReviewItemData> permId;

    public ReviewItemData() {
    }

    public ReviewItemData(PermId<ReviewItemData> permId) {
        this.permId = permId;
    }

    public PermId<ReviewItemData> getPermId() {
        return permId;
    }
}
