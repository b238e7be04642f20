/*
 * Searches reviews for a term, sorts them newest first, and keeps only those that TxTemplate's
 * effective principal may view, converting each to ReviewData through Utils.buildReviewData.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.TxTemplate;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.SearchService;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.util.ReviewComparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Concrete implementation of Search interface
 */
@Component("searchService")
@AvailableToPlugins
public class DefaultSearchService implements SearchService
{
    private TxTemplate txTemplate;

    @Autowired
    public DefaultSearchService(final TxTemplate txTemplate)
    {
        this.txTemplate = txTemplate;
    }

    public List<ReviewData> searchForReviews(String term) {
        // The search result is copied into a new list before sorting, so the sort reorders only
        // the copy.
        final List<Review> reviews = new ArrayList<Review>(ReviewManager.searchReviewForTerm(term, "review", null));
        Collections.sort(reviews, ReviewComparators.NewestFirstComparator.INSTANCE);

        List<ReviewData> reviewDataList = new ArrayList<ReviewData>();
        for(Review review : reviews) {
            // Filtering after sorting preserves newest-first order; the principal is read from the
            // thread's user stack, so an impersonated call sees what the impersonated user may
            // view.
            if(ReviewUtil.principalCanDoReviewAction(txTemplate.getEffectivePrincipal(), "action:viewReview", review))
                reviewDataList.add(Utils.buildReviewData(review));
        }
        return reviewDataList;
    }

}
