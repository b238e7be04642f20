/*
 * JAXB wrapper listing review items through a public field that starts as an empty list.
 */
package com.atlassian.crucible.spi.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ReviewItems {
    public List<FisheyeReviewItemData> reviewItem = new ArrayList<FisheyeReviewItemData>();

    public ReviewItems() {
    }

    /**
     * Each item must be a FisheyeReviewItemData, or the cast throws ClassCastException; a null
     * list throws NullPointerException.
     */
    public ReviewItems(List<ReviewItemData> items) {
        for (ReviewItemData item : items) {
            reviewItem.add((FisheyeReviewItemData) item);
        }
    }
}
