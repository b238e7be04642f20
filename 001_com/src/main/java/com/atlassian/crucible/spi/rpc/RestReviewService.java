package com.atlassian.crucible.spi.rpc;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ActionData;
import com.atlassian.crucible.spi.data.Actions;
import com.atlassian.crucible.spi.data.ChangesetData;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.CommentDataImpl;
import com.atlassian.crucible.spi.data.Comments;
import com.atlassian.crucible.spi.data.CustomFieldDefData;
import com.atlassian.crucible.spi.data.CustomFilterData;
import com.atlassian.crucible.spi.data.DetailedReviewData;
import com.atlassian.crucible.spi.data.FisheyeReviewItemData;
import com.atlassian.crucible.spi.data.GeneralCommentData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItemData;
import com.atlassian.crucible.spi.data.ReviewItems;
import com.atlassian.crucible.spi.data.Reviewers;
import com.atlassian.crucible.spi.data.Transitions;
import com.atlassian.crucible.spi.data.VersionInfo;
import com.atlassian.crucible.spi.data.VersionedLineCommentData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.ReviewService;
import com.sun.jersey.spi.resource.Singleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * API entry-point for reviews. All the requests are mapped to their most obvious API calls.
 *
 * @see ReviewService
 */
@Path("/reviews-v1")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Singleton @Component
public class RestReviewService
{
    // These fields are shared by all requests because the resource is a singleton. JAX-RS injects
    // proxies for them that resolve to the request being handled.
    @Context private Request request;
    @Context private UriInfo uriInfo;

    /**
     * The ReviewService instances this API is wrapping.
     */
    private ReviewService reviewService;

    @Autowired
    public RestReviewService(ReviewService reviewService)
    {
        this.reviewService = reviewService;
    }

    //
    // Transfer Object classes
    //

    /**
     * Special class for marshalling a list of ReviewData objects.
     */
    @XmlRootElement
    public static class Reviews
    { 
        public List<ReviewData> reviewData = null;

        public Reviews()
        {
        } //default constructor for jaxb

        /**
         * Keeps the caller's list reference instead of copying it.
         */
        public Reviews(final List<ReviewData> allReviews)
        {
            reviewData = allReviews;
        }

    }

    /**
     * Special class for marshalling a list of DetailedReviewData objects.
     */
    @XmlRootElement
    public static class DetailedReviews
    {
        /**
         * Starts as an empty list, so an instance built by the no-arg constructor marshals with no
         * entries. In Reviews and Metrics the list is null instead.
         */
        public List<DetailedReviewData> detailedReviewData = new ArrayList<DetailedReviewData>();

        public DetailedReviews()
        {
        } //default constructor for jaxb

        /**
         * Each element is cast to DetailedReviewData, so the list must come from a service call
         * made with detailed set to true. A summary element would throw ClassCastException.
         */
        public DetailedReviews(final List<ReviewData> allReviews)
        {
            for (ReviewData review : allReviews)
            {
                detailedReviewData.add((DetailedReviewData)review);
            }
        }
    }

    /**
     * Special class for marshalling a list of ChangesetData objects of a repository.
     */
    @XmlRootElement
    public static class Changesets
    {
        public List<ChangesetData> changesetData = null;
        public String repository;

        public Changesets() {} //default constructor for jaxb

        /**
         * Copies the given changesets into a new list, so later changes to the caller's list are
         * not seen.
         */
        public Changesets(final List<ChangesetData> changesets, final String repository)
        {
            this.repository = repository;
            this.changesetData = new ArrayList<ChangesetData>();
            for (ChangesetData changeset : changesets)
            {
                changesetData.add(changeset);
            }
        }
    }

    /**
     * Special class for marshalling a list of CustomFieldDefData objects.
     */
    @XmlRootElement
    public static class Metrics
    {
        public List<CustomFieldDefData> metricsData = null;

        public Metrics() {} //default constructor for jaxb

        public Metrics(final List<CustomFieldDefData> allMetrics)
        {
            this.metricsData = allMetrics;
        }

    }

    /**
     * Special class for marshalling a new review.
     */
    @XmlRootElement
    public static class CreateReview
    {
        public ReviewData reviewData;
        public String patch;
        public Changesets changesets;
    }

    /**
     * Special class for marshalling the parameters to close a review with.
     */
    @XmlRootElement
    public static class CloseReviewSummary
    {
        public String summary;
    }

    /**
     * Special class for marshalling the parameters to add changesets with.
     */
    @XmlRootElement
    public static class AddChangeset
    {
        public String repository;
        public Changesets changesets;
    }

    /**
     * Special class for marshalling the parameters to add patches with.
     */
    @XmlRootElement
    public static class AddPatch
    {
        public String repository;
        public String patch;
    }

    //
    // Service methods
    //

    /**
     * Query all reviews, optionally restricted to the given states, return a Reviews containing a list of ReviewData.
     * No detailed information about each review, just a shallow list.
     *
     * @param states A comma separated list of states to search for (corresponding to the ReviewData states enum).
     *               eg:  ACCEPT,UNKNOWN,APPROVAL
     * @return A list of reviews summaries.
     */
    @GET
    public Response getAllReviews(final @QueryParam("state") String states) throws Exception
    {
        // Each GET goes through ConditionalGet with a callback. The review data endpoints use
        // DatabaseWideConditionalGet, while fixed data such as versionInfo and metrics use
        // ImmutableConditionalGet.
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<Reviews>() {
            protected Reviews doGet()
            {
                return new Reviews(getReviewData(states,false));
            }
        });
    }

    /**
     * Get the version of the underlying FE engine.
     *
     * @return the version.
     */
    @GET @Path("versionInfo")
    public Response getVersionInfo() throws Exception
    {
        // Version information is served through ImmutableConditionalGet, unlike the review data
        // endpoints.
        return ConditionalGet.doConditionalGet(request, new ImmutableConditionalGet<VersionInfo>() {
            protected VersionInfo doGet()
            {
                return reviewService.getVersionInfo();
            }
        });
    }

    /**
     * Query all reviews in a particular list of states, return a DetailedReviews containing a list of
     * DetailedReviewData. Detailed reviews are returned. This means each review contains a list of reviewers,
     * items and comments.
     *
     * @param states A comma separated list of states to search for (corresponding to the ReviewData states enum).
     *               eg:  ACCEPT,UNKNOWN,APPROVAL
     * @return a list of detailed review data.
     */
    @GET @Path("details")
    public Response getAllDetailedReviews(final @QueryParam("state") String states) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<DetailedReviews>() {
            protected DetailedReviews doGet()
            {
                return new DetailedReviews(getReviewData(states, true));
            }
        });
    }

    // A null or empty states string selects every review. Otherwise each comma-separated name is
    // trimmed and looked up with Enum.valueOf, which is case sensitive. For example, "ACCEPT,
    // APPROVAL" works, but an unknown name or an inner empty entry such as "ACCEPT,,APPROVAL"
    // throws IllegalArgumentException. String.split drops trailing empty entries, so "ACCEPT," is
    // accepted.
    private List<ReviewData> getReviewData(String states, boolean detailed) {
        List<ReviewData> reviews;
        if (!StringUtils.isEmpty(states))
        {
            final List<ReviewData.State> stateEnums = new ArrayList<ReviewData.State>();
            for (String s : states.split(","))
            {
                stateEnums.add(ReviewData.State.valueOf(s.trim()));
            }
            reviews = reviewService.getReviewsInStates(stateEnums.toArray(new ReviewData.State[stateEnums.size()]), detailed);
        }
        else
        {
            reviews = reviewService.getAllReviews(detailed);
        }
        return reviews;
    }

    /**
     * Get the reviews based on a predefined filter.
     *
     * @param filter - name of the predefined filter (case sensitive)
     * @return a list of summarised reviews.
     */
    @GET @Path("filter/{filter}")
    public Response getFilteredReviewsForUser(final @PathParam("filter") String filter) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<Reviews>() {
            protected Reviews doGet()
            {
                List<ReviewData> reviews;

                // The filter name is passed through unchanged. Matching is case sensitive, as the
                // Javadoc above states.
                reviews = reviewService.getFilteredReviews(filter, false);

                return new Reviews(reviews);
            }
        });
    }

    /**
     * Get the reviews based on a predefined filter.
     *
     * @param filter - name of the predefined filter (case sensitive)
     * @return a list of detailed reviews.
     */
    @GET @Path("filter/{filter}/details")
    public Response getDetailedFilteredReviewsForUser(final @PathParam("filter") String filter) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<DetailedReviews>() {
            protected DetailedReviews doGet()
            {
                List<ReviewData> reviews;

                reviews = reviewService.getFilteredReviews(filter, true);

                return new DetailedReviews(reviews);
            }
        });
    }

    // The POST variant takes the whole filter as a request body and returns it directly, without
    // ConditionalGet.
    @POST @Path("filter")
    public Reviews postCustomFilterReviews(final CustomFilterData filter)
    {
        List<ReviewData> reviews;
        reviews = reviewService.getCustomFilterReviews(filter, false);
        return new Reviews(reviews);
    }

    /**
     * Query custom filter for reviews. Each non-empty field adds a search criteria: the more things that are entered, the more restricted the search is.
     *
     * @param title The title of the review must contain this string
     * @param author Reviews must be authored by someone with this string as part of their name or username
     * @param moderator Reviews must be moderated by someone with this string as part of their name or username
     * @param creator Reviews must be created by someone with this string as part of their name or username
     * @param states Reviews must be in one of these states
     * @param reviewer Reviews must be reviewed by someone with the string as part of their name or username
     * @param complete Reviews must be complete (or not if false).
     * @return A list of summary review data matching the search criteria.
     */
    @GET @Path("filter")
    public Response getCustomFilterReviews(final @QueryParam("title") String title, final @QueryParam("author") String author,
                                           final @QueryParam("moderator") String moderator, final @QueryParam("creator") String creator,
                                           final @QueryParam("states") String states, final @QueryParam("reviewer") String reviewer,
                                           final @QueryParam("orRoles") boolean orRoles, final @QueryParam("complete") Boolean complete,
                                           final @QueryParam("allReviewersComplete") Boolean allReviewersComplete,
                                           final @QueryParam("project") String project) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<Reviews>() {
            protected Reviews doGet() throws Exception
            {
                List<ReviewData> reviews;
                // Every query parameter is passed to CustomFilterData as it was received.
                // Parameters that are absent arrive as null, or as false for orRoles.
                CustomFilterData filter = new CustomFilterData(title, states, author, moderator, creator, reviewer,
                        orRoles, complete, allReviewersComplete, project);

                reviews = reviewService.getCustomFilterReviews(filter, false);

                return new Reviews(reviews);
            }
        });
    }

    // This is the detailed counterpart of the POST filter endpoint and returns DetailedReviews.
    @POST @Path("filter/details")
    public DetailedReviews postDetailedCustomFilterReviews(final CustomFilterData filter)
    {
        List<ReviewData> reviews;
        reviews = reviewService.getCustomFilterReviews(filter, true);
        return new DetailedReviews(reviews);
    }

    /**
     * Query custom filter for reviews. Each non-empty field adds a search criteria: the more things that are entered, the more restricted the search is.
     *
     * @param title The title of the review must contain this string
     * @param author Reviews must be authored by someone with this string as part of their name or username
     * @param moderator Reviews must be moderated by someone with this string as part of their name or username
     * @param creator Reviews must be created by someone with this string as part of their name or username
     * @param states Reviews must be in one of these states
     * @param reviewer Reviews must be reviewed by someone with the string as part of their name or username
     * @param complete Reviews must be complete (or not if false).
     * @return A list of detailed review data matching the search criteria.
     */
    @GET @Path("filter/details")
    public Response getDetailedCustomFilterReviews(final @QueryParam("title") String title, final @QueryParam("author") String author,
                                           final @QueryParam("moderator") String moderator, final @QueryParam("creator") String creator,
                                           final @QueryParam("states") String states, final @QueryParam("reviewer") String reviewer,
                                           final @QueryParam("orRoles") boolean orRoles, final @QueryParam("complete") Boolean complete,
                                           final @QueryParam("allReviewersComplete") Boolean allReviewersComplete,
                                           final @QueryParam("project") String project) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<DetailedReviews>() {
            protected DetailedReviews doGet() throws Exception
            {
                List<ReviewData> reviews;

                CustomFilterData filter = new CustomFilterData(title, states, author, moderator, creator, reviewer,
                        orRoles, complete, allReviewersComplete, project);

                reviews = reviewService.getCustomFilterReviews(filter, true);

                return new DetailedReviews(reviews);
            }
        });
    }

    /**
     * Query review by path.
     *
     * @return A list of reviews that contain a certain path in a given repository.
     */
    @GET @Path("search/{repository}")
    public Response getReviewsForPath(final @PathParam("repository") String repository, final @QueryParam("path") String path) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<Reviews>() {
            protected Reviews doGet()
            {
                return new Reviews(reviewService.getAllReviewsForItem(path, repository, false));
            }
        });
    }

    /**
     * Query detailed reviews by path.
     *
     * @return A list of detailed reviews that contain a certain path in a given repository.
     */
    @GET @Path("search/{repository}/details")
    public Response getReviewsDetailsForPath(final @PathParam("repository") String repository, final @QueryParam("path") String path) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<DetailedReviews>() {
            protected DetailedReviews doGet()
            {
                return new DetailedReviews(reviewService.getAllReviewsForItem(path, repository, true));
            }
        });
    }

    /**
     * Query a review.
     *
     * @param id PermId of the review the query.
     * @return A summary review data object.
     */
    @GET @Path("{id}")
    public Response getReview(final @PathParam("id") String id) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<ReviewData>() {
            protected ReviewData doGet()
            {
                return reviewService.getReview(new PermId<ReviewData>(id), false);
            }
        });
    }

    /**
     * Delete a review.
     *
     * @param id PermId of the review to delete.
     */
    @DELETE @Path("{id}")
    public void deleteReview(final @PathParam("id") String id)
    {
        reviewService.deleteReview(stringToId(id));
    }

    /**
     * Query the details for a review.
     *
     * @param id PermId of the review the query.
     * @return A detailed review data object with items, comments and reviewer information.
     */
    @GET @Path("{id}/details")
    public Response getDetailedReview(final @PathParam("id") String id) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<ReviewData>() {
            protected ReviewData doGet()
            {
                return reviewService.getReview(new PermId<ReviewData>(id), true);
            }
        });
    }

    /**
     * Get the actions that can be performed on a review
     *
     * @param id PermId of the review the query.
     * @return A list of actions that can be performed.
     */
    @GET @Path("{id}/actions")
    public Response getAvailableActions(final @PathParam("id") String id) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<Actions>() {
            protected Actions doGet() throws Exception
            {
                List<ActionData> actions = reviewService.getAllowedActionsForReview(new PermId<ReviewData>(id));
                return new Actions(actions);
            }
        });
    }

    /**
     * Get the transitions available on a review.
     *
     * @param id PermId of the review the query.
     * @return A list of transitions that the specified review can undergo.
     */
    @GET @Path("{id}/transitions")
    public Response getAvailableTransitions(final @PathParam("id") String id) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<Transitions>() {
            protected Transitions doGet()
            {
                final List<ActionData> transitions = reviewService.getAllowedTransitionsForReview(new PermId<ReviewData>(id));
                return new Transitions(transitions);
            }
        });
    }

    /**
     * Create review.
     *
     * @param createReview Use to create either: 1) an empty review; 2) a FishEye review from a patch file;
     *                     3) a FishEye review from a list of changesets.
     * @return The review created.
     */
    @POST
    public Response createReview(final CreateReview createReview) throws Exception
    {
        // The branches are tested in order, so a patch takes precedence when both a patch and
        // changesets are supplied. Only a request with reviewData and neither of the others
        // creates an empty review.
        ReviewData review = null;
        if (createReview.reviewData != null && createReview.patch == null && createReview.changesets == null)
        {
            review = reviewService.createReview(createReview.reviewData);
        }
        else if (createReview.reviewData != null && createReview.patch != null)
        {
            review = reviewService.createReviewFromPatch(createReview.reviewData, createReview.patch);
        }
        else if (createReview.reviewData != null)
        {
            review = reviewService.createReviewFromChangeSets(createReview.reviewData, createReview.changesets.repository, createReview.changesets.changesetData);
        }
        else
        {
            throw new IllegalArgumentException("CreateReview requires a ReviewData and optionally a patch or a changeset.");
        }

        // Answers 201 Created with the review in the body and a Location header built from its
        // PermId.
        return Response.ok(review).
        status(Response.Status.CREATED).
        header("Location", locationForPermId(review.getPermaId())).
        build();
    }

    /**
     * Adds changesets to an existing review.
     * 
     * @param id The PermId of the review.
     * @return The updated review.
     */
    @POST @Path("{id}/addChangeset")
    public ReviewData addChangesetToReview(final @PathParam("id") String id, AddChangeset addChangeset)
    {
        return reviewService.addChangesetsToReview(stringToId(id), addChangeset.repository, addChangeset.changesets.changesetData);
    }

    /**
     * Adds a patch to an existing review.
     *
     * @param id The PermId of the review.
     * @return The updated review.
     */
    @POST @Path("{id}/addPatch")
    public ReviewData addPatchReview(final @PathParam("id") String id, AddPatch addPatch)
    {
        return reviewService.addPatchToReview(stringToId(id), addPatch.patch);
    }

    /**
     * Adds a file to an existing review. The file may be accompanied by a patch file.
     *
     * @param id The PermId of the review.
     * @return The ReviewItemData corresponding to the file added, eg, FisheyeReviewItemData.
     */
    @POST @Path("{id}/addFile")
    @Consumes("multipart/form-data")
    public Response addFile(final @Context HttpServletRequest req, final @PathParam("id") String id) throws IOException
    {
        if (!ServletFileUpload.isMultipartContent(req))
        {
            throw new IllegalArgumentException("Not a valid multipart form-data request.");
        }

        FileDataImpl file = null;
        FileDataImpl diff = null;

        try
        {
            DiskFileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);
            // 1048576 * 10 = 10,485,760 bytes. The limit applies to each uploaded item, not to the
            // request as a whole.
            upload.setFileSizeMax(1048576*10); // limit size to 10M
            List<FileItem> items = upload.parseRequest(req);

            // retrieve common file params
            String comments = null;
            String charSet = null;

            //If there are two fileItems with the same name, the items' ordering is arbitrary, so both items
            //need to be checked for matches of parameter names.

            for(FileItem item : items)
            {
                if("comments".equals(item.getFieldName()) && item.isFormField())
                {
                    comments = item.getString();
                }
                else if("charset".equals(item.getFieldName()) && item.isFormField() && item.getString().length() > 0)
                {
                    charSet = item.getString();
                }
            }

            // retrieve file contents
            for(FileItem item : items)
            {
                // Parts with zero bytes are skipped, so an empty "file" or "diffFile" upload
                // leaves that argument null. If a part name repeats, the last non-empty part is
                // used.
                if("file".equals(item.getFieldName()) && !item.isFormField() && item.getSize() > 0)
                {
                    file = new FileDataImpl(item, charSet, comments);
                }
                else if("diffFile".equals(item.getFieldName()) && !item.isFormField() && item.getSize() > 0)
                {
                    diff = new FileDataImpl(item, charSet, comments);
                }
            }

            FisheyeReviewItemData rid = reviewService.addFileToReview(stringToId(id), file, diff);
            // The Location header points to the new item under reviewitems and not under addFile.
            return Response.ok(rid).status(Response.Status.CREATED).header("Location", locationForFile(rid.getPermId())).build();
        }
        catch (FileUploadException fue)
        {
            // Only the message of the upload failure is carried into the IOException. The original
            // exception is not attached as the cause.
            throw new IOException("Error receiving files: " + fue.getMessage());
        }
        finally
        {
            if (file != null)
            {
                file.close();
            }
            if (diff != null)
            {
                diff.close();
            }
        }
    }

    /**
     * Query all the reviewers for a review.
     *
     * @param id PermId of the review.
     * @return A list of reviewers for a review.
     */
    @GET @Path("{id}/reviewers")
    public Response getReviewers(final @PathParam("id") String id) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<Reviewers>() {
            protected Reviewers doGet()
            {
                return new Reviewers(reviewService.getAllReviewers(new PermId<ReviewData>(id)));
            }
        });
    }

    /**
     * Query the reviewers who have completed the review.
     *
     * @param id PermId of the review.
     * @return A list of reviewers for a review who've completed.
     */
    @GET @Path("{id}/reviewers/completed")
    public Response getCompletedReviewers(final @PathParam("id") String id) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<Reviewers>() {
            protected Reviewers doGet()
            {
                return new Reviewers(reviewService.getCompletedReviewers(new PermId<ReviewData>(id)));
            }
        });
    }

    /**
     * Query the reviewers who haven't completed the review.
     *
     * @param id PermId of the review.
     * @return A list of reviewers for a review who haven't completed yet.
     */
    @GET @Path("{id}/reviewers/uncompleted")
    public Response getUncompletedReviewers(final @PathParam("id") String id) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<Reviewers>() {
            protected Reviewers doGet() throws Exception
            {
                return new Reviewers(reviewService.getUncompletedReviewers(new PermId<ReviewData>(id)));
            }
        });
    }

    /**
     * Add a number of reviewers to a review.
     *
     * @param id PermId of the review to add reviewers to.
     * @param addReviewers A comma separated list of usernames.
     */
    @POST @Path("{id}/reviewers")
    public void addReviewers(final @PathParam("id") String id, final String addReviewers)
    {
        // The body is split on commas only and the names are not trimmed, so "alice, bob" passes "
        // bob" with its leading space.
        String[] newReviewers = addReviewers.split(",");
        reviewService.addReviewers(stringToId(id), newReviewers);
    }

    /**
     * Remove a reviewer from a particular review.
     *
     * @param id PermId of the review to remove a reviewer from.
     * @param reviewer Username of the reviewer to remove.
     */
    @DELETE @Path("{id}/reviewers/{username}")
    public void removeReviewer(final @PathParam("id") String id, final @PathParam("username") String reviewer)
    {
        reviewService.removeReviewer(stringToId(id), reviewer);
    }

    /**
     * Returns all of the items in this review including comments.
     *
     * @param id PermId of the review to fetch items from.
     * @return A list of review items with comments
     */
    @GET @Path("{id}/reviewitems")
    public Response getReviewItemsForReview(final @PathParam("id") String id) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<ReviewItems>() {
            protected ReviewItems doGet()
            {
                return new ReviewItems(reviewService.getReviewItemsForReview(new PermId<ReviewData>(id)));
            }
        });
    }

    /**
     * Add a FishEye diff object to the review.
     *
     * @param id PermId of the review to add a FishEye diff to.
     * @param reviewItem A FisheyeReviewItemData to add. Requires repositoryName, fromPath, fromRevision, toPath and toRevision all be set.
     * @return The ReviewItemData
     */
    @POST @Path("{id}/reviewitems")
    public Response addFisheyeReviewItem(final @PathParam("id") String id, final FisheyeReviewItemData reviewItem)
    {
        ReviewItemData rid = reviewService.addFisheyeDiff(stringToId(id), reviewItem.getRepositoryName(),
                                                          reviewItem.getFromPath(), reviewItem.getFromRevision(),
                                                          reviewItem.getToPath(), reviewItem.getToRevision());
        // The Location header is built from the new item's PermId under the request path, so it
        // points to {id}/reviewitems/{itemId}.
        return Response.ok(rid).status(Response.Status.CREATED).header("Location", locationForPermId(rid.getPermId())).build();
    }

    /**
     * Removes a given review item.
     *
     * @param reviewId PermId of the review.
     * @param itemId PermId of the review item to remove from the review.
     */
    @DELETE @Path("{id}/reviewitems/{riId}")
    public void removeReviewItem(final @PathParam("id") String reviewId, final @PathParam("riId") String itemId)
    {
        final PermId<ReviewData> rdPerm = new PermId<ReviewData>(reviewId);
        final PermId<ReviewItemData> ridPerm = new PermId<ReviewItemData>(itemId);
        // The item is checked against the review before removal, so a review id that does not own
        // the item yields NotFoundException and nothing is removed.
        ensureReviewItemConsistency(rdPerm, ridPerm);
        reviewService.removeReviewItem(rdPerm, ridPerm);
    }

    /**
     * Get a given review item.
     *
     * @param reviewId PermId of the review.
     * @param itemId PermId of the review item we want.
     * @return The FisheyeReviewItemData corresponding to the review and item ids.
     */
    @GET @Path("{id}/reviewitems/{riId}")
    public Response getReviewItem(final @PathParam("id") String reviewId, final @PathParam("riId") String itemId) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<FisheyeReviewItemData>() {
            protected FisheyeReviewItemData doGet()
            {
                final PermId<ReviewData> rdPerm = new PermId<ReviewData>(reviewId);
                final PermId<ReviewItemData> ridPerm = new PermId<ReviewItemData>(itemId);
                // The ownership check runs inside the callback, so a mismatched pair fails when
                // the response is produced.
                ensureReviewItemConsistency(rdPerm, ridPerm);
                return reviewService.getReviewItem(rdPerm, ridPerm);
            }
        });
    }

    //
    // Comments API
    //

    /**
     * Get all kinds of comments in the review.
     *
     * @param id PermId of the review.
     * @return All general and versioned comments for a review.
     */
    @GET @Path("{id}/comments")
    public Response getAllComments(final @PathParam("id") String id) throws Exception
    {
        // The PermId is built once, outside the callback, and both comment queries inside it use
        // the same id.
        final PermId<ReviewData> permId = stringToId(id);

        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<Comments>() {
            protected Comments doGet()
            {
                final List<GeneralCommentData> generalComments = reviewService.getGeneralComments(permId);
                final List<VersionedLineCommentData> versionedComments = reviewService.getAllRevisionComments(permId);
                return new Comments(generalComments, versionedComments);
            }
        });
    }

    /**
     * Query general comments, but not reply comments.
     *
     * @param id PermId of the review.
     * @return All comments not attached to a version. This does not include any
     * replies to general comments.
     */
    @GET @Path("{id}/comments/general")
    public Response getGeneralComments(final @PathParam("id") String id) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<Comments>() {
            protected Comments doGet()
            {
                final List<GeneralCommentData> generalComments = reviewService.getGeneralComments(new PermId<ReviewData>(id));
                return new Comments(generalComments);
            }
        });
    }

    /**
     * Query all versioned comments.
     *
     * @param id PermId of the review.
     * @return All comments (see {@link VersionedLineCommentData}) attached to a version.
     */
    @GET @Path("{id}/comments/versioned")
    public Response getVersionedComments(final @PathParam("id") String id) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<Comments>() {
            protected Comments doGet()
            {
                final List<VersionedLineCommentData> versionedComments = reviewService.getAllRevisionComments(new PermId<ReviewData>(id));
                return new Comments(versionedComments, true);
            }
        });
    }

    /**
     * Query comments for a particular review item.
     *
     * @param id PermId of the review.
     * @param riId PermId of the review item.
     * @return All versioned comments for this item.
     */
    @GET @Path("{id}/reviewitems/{riId}/comments")
    public Response getVersionedComments(final @PathParam("id") String id, final @PathParam("riId") String riId) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<Comments>() {
            protected Comments doGet()
            {
                final PermId<ReviewItemData> ridPerm = new PermId<ReviewItemData>(riId);
                // The item is checked against the review first, because the comments themselves
                // are looked up by item id alone.
                ensureReviewItemConsistency(new PermId<ReviewData>(id), ridPerm);
                final List<VersionedLineCommentData> versionedComments = reviewService.getVersionedComments(ridPerm);
                return new Comments(versionedComments, true);
            }
        });
    }

    /**
     * Add a general comment to a review.
     * 
     * @param reviewId PermId of the review to add a comment to.
     * @param newComment A new comment object.
     * @return The new comment data with the real comment Id.
     */
    @POST @Consumes(MediaType.APPLICATION_XML) @Path("{id}/comments")
    public Response addGeneralComment(final @PathParam("id") String reviewId, final GeneralCommentData newComment)
    {
        GeneralCommentData cd = reviewService.addGeneralComment(new PermId<ReviewData>(reviewId), newComment);
        return Response.ok(cd).status(Response.Status.CREATED).header("Location",locationForPermId(cd.getPermId())).build();
    }

    /**
     * Add a versioned comment to a review.
     *
     * @param reviewId PermId of the review.
     * @param reviewItemId PermId of the review item.
     * @param newComment A new comment object.
     * @return The new comment data with the real comment Id.
     */
    @POST @Path("{id}/reviewitems/{riId}/comments")
    public Response addVersionedComment(final @PathParam("id") String reviewId, final @PathParam("riId") String reviewItemId,
                                        final VersionedLineCommentData newComment)
    {
        final PermId<ReviewItemData> ridPerm = new PermId<ReviewItemData>(reviewItemId);
        ensureReviewItemConsistency(new PermId<ReviewData>(reviewId), ridPerm);
        // The service result is cast to VersionedLineCommentData, because the Location and the
        // response body rely on that type.
        VersionedLineCommentData vlc = (VersionedLineCommentData)reviewService.addComment(ridPerm, newComment);
        return Response.ok(vlc).status(Response.Status.CREATED).header("Location", locationForPermId(vlc.getPermaId())).build();
    }

    /**
     * Update a comment.
     *
     * @param reviewId PermId of the review.
     * @param commentId PermId of the comment to update.
     * @param newComment New comment data containing updated data or a new message.
     */
    @POST @Path("{id}/comments/{cId}")
    public void updateComment(final @PathParam("id") String reviewId, @PathParam("cId") String commentId, final GeneralCommentData newComment)
    {
        final PermId<CommentData> cdPerm = new PermId<CommentData>(commentId);
        // The comment must lie in this review's general or versioned comment trees before it is
        // updated.
        ensureCommentConsistency(new PermId<ReviewData>(reviewId), cdPerm);
        reviewService.updateComment(cdPerm, newComment);
    }

    /**
     * Deletes a comment.
     *
     * @param reviewId PermId of the review.
     * @param commentId PermId of the comment to delete.
     */
    @DELETE @Path("{id}/comments/{cId}")
    public void removeComment(final @PathParam("id") String reviewId, final @PathParam("cId") String commentId)
    {
        // The comment must be found in this review before it is removed, since removeComment takes
        // the comment id alone.
        ensureCommentConsistency(new PermId<ReviewData>(reviewId), new PermId<CommentData>(commentId));
        reviewService.removeComment(new PermId<CommentData>(commentId));
    }

    /**
     * Query the reply comments for a comment.
     *
     * @param reviewId PermId of the review.
     * @param commentId PermId of the comment.
     * @return Reply comments for the given comment.
     */
    @GET @Path("{id}/comments/{cId}/replies")
    public Response getReplies(final @PathParam("id") String reviewId, final @PathParam("cId") String commentId) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<Comments>() {
            protected Comments doGet()
            {
                // Replies are fetched by comment id only, so the comment is first confirmed to
                // belong to the review.
                ensureCommentConsistency(new PermId<ReviewData>(reviewId), new PermId<CommentData>(commentId));
                final List<GeneralCommentData> generalComments = reviewService.getReplies(new PermId<CommentData>(commentId));
                return new Comments(generalComments);
            }
        });
    }

    /**
     * Adds a reply comment to another comment.
     *
     * @param reviewId PermId of the review.
     * @param commentId PermId of the parent comment.
     * @param newComment A new comment object.
     * @return The new reply with the real comment Id.
     */
    @POST @Path("{id}/comments/{cId}/replies")
    public Response addReply(final @PathParam("id") String reviewId, @PathParam("cId") String commentId, final GeneralCommentData newComment)
    {
        // The parent comment must belong to the review before a reply is attached to it.
        ensureCommentConsistency(new PermId<ReviewData>(reviewId), new PermId<CommentData>(commentId));
        GeneralCommentData gcd = reviewService.addReply(new PermId<CommentData>(commentId), newComment);
        return Response.ok(gcd).status(Response.Status.CREATED).header("Location",locationForPermId(gcd.getPermId())).build();
    }

    /**
     * Update a reply to a comment.
     *
     * @param reviewId PermId of the review.
     * @param commentId PermId of the comment.
     * @param replyId PermId of the reply to modify.
     * @param newComment A new reply comment object.
     */
    @POST @Path("{id}/comments/{cId}/replies/{rId}")
    public void updateReply(final @PathParam("id") String reviewId, @PathParam("cId") String commentId,
            @PathParam("rId") String replyId, final GeneralCommentData newComment)
    {
        // The comment and the reply must form one chain, with the reply somewhere below the
        // comment, inside this review.
        ensureCommentConsistency(new PermId<ReviewData>(reviewId), new PermId<CommentData>(commentId), new PermId<CommentData>(replyId));
        reviewService.updateComment(new PermId<CommentData>(replyId), newComment);
    }

    /**
     * Remove a reply from a comment.
     *
     * @param reviewId PermId of the review.
     * @param commentId PermId of the parent comment.
     * @param replyId PermId of the reply to remove.
     */
    @DELETE @Path("{id}/comments/{cId}/replies/{rId}")
    public void removeReply(final @PathParam("id") String reviewId, @PathParam("cId") String commentId,
                            @PathParam("rId") String replyId)
    {
        // The same chain check as updateReply is applied before the reply is removed.
        ensureCommentConsistency(new PermId<ReviewData>(reviewId), new PermId<CommentData>(commentId), new PermId<CommentData>(replyId));
        reviewService.removeComment(new PermId<CommentData>(replyId));
    }

    /**
     * Publishes all the draft comments for a given review.
     *
     * @param reviewId PermId of the review to publish comments for.
     */
    @POST @Path("{id}/publish")
    public void publishAllComments(final @PathParam("id") String reviewId)
    {
        // Publishes the drafts of the whole review. No comment ids are checked here.
        reviewService.postComments(new PermId<ReviewData>(reviewId));
    }

    /**
     * Publish a comment.
     *
     * @param reviewId PermId of the review.
     * @param commentId PermId of the comment to publish.
     */
    @POST @Path("{id}/publish/{cId}")
    public void publishComment(final @PathParam("id") String reviewId, final @PathParam("cId") String commentId)
    {
        // The comment must belong to the review before it is published by its own id.
        ensureCommentConsistency(new PermId<ReviewData>(reviewId), new PermId<CommentData>(commentId));
        reviewService.postComment(new PermId<CommentData>(commentId));
    }

    /**
     * Mark a review as completed.
     *
     * @param reviewId PermId of the review.
     */
    @POST @Path("{id}/complete")
    public void completeReview(final @PathParam("id") String reviewId)
    {
        // The same service call handles both complete and uncomplete. The boolean flag selects
        // which one.
        reviewService.completeReview(new PermId<ReviewData>(reviewId), true);
    }

    /**
     * Unmark a review as completed.
     *
     * @param reviewId PermId of the review.
     */
    @POST @Path("{id}/uncomplete")
    public void uncompleteReview(final @PathParam("id") String reviewId)
    {
        reviewService.completeReview(new PermId<ReviewData>(reviewId), false);
    }

    /**
     * Change a review's state.
     *
     * @param reviewId PermId of the review.
     * @param state New state to set to.
     * @return The updated ReviewData for this review.
     */
    @POST @Path("{id}/transition")
    public ReviewData changeState(final @PathParam("id") String reviewId, @QueryParam("action") final String state)
    {
        return reviewService.changeState(new PermId<ReviewData>(reviewId), state);
    }

    /**
     * Close a review with a comment.
     *
     * @param reviewId PermId of the review.
     * @param summary A string comment.
     * @return The updated ReviewData for this review.
     */
    @POST @Path("{id}/close")
    public ReviewData closeReviewWithComment(final @PathParam("id") String reviewId, final CloseReviewSummary summary)
    {
        return reviewService.closeReviewWithSummary(new PermId<ReviewData>(reviewId), summary.summary);
    }

    //
    // Miscellaneous
    //

    /**
     * Get the list of the valid metrics in the database.
     *
     * @param version the version.
     * @return The list of metricsData.
     */
    @GET @Path("metrics/{version}")
    public Response getMetrics(final @PathParam("version") int version) throws Exception
    {
        return ConditionalGet.doConditionalGet(request, new ImmutableConditionalGet<Metrics>() {
            protected Metrics doGet()
            {
                final List<CustomFieldDefData> metrics = reviewService.getMetrics(version);
                return new Metrics(metrics);
            }
        });
    }

    //
    // Helper methods
    //

    /**
     * Take a string and convert to a PermId
     *
     * @param id The input PermId as a string.
     * @return A PermId object containing the given id.
     */
    private <T> PermId<T> stringToId(String id)
    {
        return new PermId<T>(id);
    }

    // Throws NotFoundException unless the item belongs to the given review, so a path that pairs
    // one review with another review's item is rejected before anything is read or changed. It
    // loads the whole detailed review on every call.
    void ensureReviewItemConsistency(final PermId<ReviewData> reviewId, final PermId<ReviewItemData> reviewItemId)
    {
        final DetailedReviewData review = (DetailedReviewData)reviewService.getReview(reviewId, true);
        for (Object reviewItem : review.getReviewItems().reviewItem)
        {
            // Every item is cast to FisheyeReviewItemData, so an item of another type throws
            // ClassCastException here.
            final ReviewItemData rid = (FisheyeReviewItemData)reviewItem;
            if (rid.getPermId().equals(reviewItemId))
            {
                return;
            }
        }
        throw new NotFoundException(String.format("%s not found under %s", reviewItemId.getId(), review.getPermaId().getId()));
    }

    // Loads the full detailed review because only that form carries the comment trees. The cast
    // requires getReview(..., true) to return a DetailedReviewData.
    void ensureCommentConsistency(PermId<ReviewData> reviewId, PermId<CommentData>... permIds)
    {
        ensureCommentConsistency((DetailedReviewData)reviewService.getReview(reviewId, true), permIds);
    }

    // Succeeds if any general or versioned comment tree of the review holds the given ids as one
    // ancestor-to-descendant chain. Otherwise it throws NotFoundException. Either comment list may
    // be null and is then skipped. This keeps comment ids taken from another review from being
    // acted on through this review's URL.
    void ensureCommentConsistency(final DetailedReviewData review, PermId<CommentData>... permIds)
    {
        final List<PermId<CommentData>> ids = Arrays.asList(permIds);

        final List<CommentDataImpl> comments = new ArrayList<CommentDataImpl>();
        if (review.getGeneralComments() != null)
        {
            comments.addAll(review.getGeneralComments().comments);
        }
        if (review.getVersionedComments() != null)
        {
            comments.addAll(review.getVersionedComments().comments);
        }

        for (CommentDataImpl comment: comments)
        {
            if (isChild(comment, ids))
            {
                return;
            }
        }
        throw new NotFoundException(String.format("The specified PermIds %s are not in the same hierarchy of review %s", Arrays.toString(permIds), review.getPermaId().getId()));
    }

    // Walks one comment tree looking for the ids in ancestor-to-descendant order. When this
    // comment matches the first id, the rest of the list must be found further down. A comment
    // that does not match passes the same list on to its replies, so the ids need not be direct
    // parent and child. For example, [comment, reply] succeeds when the reply is anywhere below
    // the comment. The call returns true only once the last id has matched.
    boolean isChild(CommentDataImpl parent, List<PermId<CommentData>> permIds)
    {
        if (parent.getPermaIdAsString().equals(permIds.get(0).getId()))
        {
            if (permIds.size() == 1)
            {
                return true;
            }
            // The view drops the id just matched so that descendants are checked against the next
            // one. It is local to this branch, so sibling branches still see the list as it was.
            permIds = permIds.subList(1, permIds.size());
        }

        if (parent.getReplies() != null)
        {
            for (Object child: parent.getReplies())
            {
                // Replies are cast to GeneralCommentData. A reply of any other type throws
                // ClassCastException instead of being skipped.
                final CommentDataImpl cdi = (GeneralCommentData)child;
                if (isChild(cdi, permIds))
                {
                    return true;
                }
            }
        }
        return false;
    }

    // Builds the Location of an uploaded file from the request path. For example,
    // ".../reviews-v1/{id}/addFile" becomes ".../reviews-v1/{id}/reviewitems/" followed by the new
    // item id. String.replace rewrites every occurrence of "/addFile" in the path.
    private String locationForFile(PermId id)
    {
        return uriInfo.getBaseUri().toString() + uriInfo.getPath().replace("/addFile", "/reviewitems/") + id.getId();
    }

    // Appends the new id to the current request path. This makes POST /reviews-v1 point to
    // /reviews-v1/{newId} and POST {id}/comments point to {id}/comments/{commentId}. Callers must
    // therefore only use it from a POST whose path is the collection that holds the new resource.
    private String locationForPermId(PermId id)
    {
        return uriInfo.getBaseUri().toString() + uriInfo.getPath() + "/" + id.getId();
    }

}
