/*
 * Serves GET /search-v1/reviews, returning reviews that match a term, with an optional cap on how
 * many are returned. doGet runs the search through the search service, wraps the results in
 * Reviews, then trims the list when maxReturn is a number. The response is validated against the
 * database-wide change stamp, so the same tag is given for every term until a tracked write
 * occurs.
 */
package com.atlassian.crucible.spi.rpc;

import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.SearchService;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;
import com.sun.jersey.spi.resource.Singleton;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Primitive jersey / REST - based search services for Crucible to consume.
 */
@Path("/search-v1")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Singleton
@Component
public class RestSearchService
{
    // Injected by JAX-RS for doConditionalGet's header checks.
    @Context
    private Request request;

    private SearchService searchService;

    @Autowired
    public RestSearchService(SearchService searchService)
    {
        this.searchService = searchService;
    }

    @XmlRootElement
    public static class Reviews
    {
        /**
         * Replaced by a shorter view when maxReturn trims the results.
         */
        public List<ReviewData> reviewData = null;

        public Reviews()
        {
        }

        public Reviews(List<ReviewData> allReviews)
        {
            reviewData = allReviews;
        }
    }

    @GET
    @Path("reviews")
    public Response getReviewsForTerm(@QueryParam("term") final String term, final @QueryParam("maxReturn") String maxReturn) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<Reviews>() {
            @Override
            protected Reviews doGet()
            {
                Reviews reviews = new Reviews(searchService.searchForReviews(term));
                // A null or empty maxReturn means no cap, and the full list is returned.
                if (!StringUtil.nullOrEmpty(maxReturn))
                {
                    try
                    {
                        // The value is clamped to the range 0 to the result count. With 12
                        // results, "5" gives 5, "50" gives 12 and "-3" gives 0, which yields an
                        // empty list.
                        int max = Math.max(0, Math.min(Integer.parseInt(maxReturn), reviews.reviewData.size()));
                        // subList returns a view over the list the search produced, from index 0
                        // up to but not including max.
                        reviews.reviewData = reviews.reviewData.subList(0, max);
                    }
                    catch (NumberFormatException e)
                    {
                        // A non-numeric value such as "ten" is logged, and the full list is still
                        // returned rather than failing the request.
                        Logs.APP_LOG.error("Received invalid maxReturn parameter value '" + maxReturn + "'. Returning full list.");
                    }
                }
                return reviews;
            }
        });
    }
}
