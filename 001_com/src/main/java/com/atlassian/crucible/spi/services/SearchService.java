/*
 * Finds reviews that match a free-text search term.
 */
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.ReviewData;

import java.util.List;

public interface SearchService {
    List<ReviewData> searchForReviews(String term);
}
