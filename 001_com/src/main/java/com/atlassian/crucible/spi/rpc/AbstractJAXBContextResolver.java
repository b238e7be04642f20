/*
 * Maps a requested Java class to one shared JAXB context, returning that context only for the
 * classes listed in types and null for any other class. Subclasses build the context from the same
 * types array, for JSON or XML, and pass it up through the constructor. The JAX-RS runtime then
 * calls getContext once per class it needs to read or write. A null result tells the runtime this
 * resolver does not handle that class. The lookup set is built once per instance when the resolver
 * is constructed.
 */
package com.atlassian.crucible.spi.rpc;

import com.atlassian.crucible.spi.data.Actions;
import com.atlassian.crucible.spi.data.ChangesetData;
import com.atlassian.crucible.spi.data.Comments;
import com.atlassian.crucible.spi.data.CustomFieldData;
import com.atlassian.crucible.spi.data.CustomFieldDefData;
import com.atlassian.crucible.spi.data.CustomFilterData;
import com.atlassian.crucible.spi.data.CvsRepositoryData;
import com.atlassian.crucible.spi.data.DetailedReviewData;
import com.atlassian.crucible.spi.data.FisheyeReviewItemData;
import com.atlassian.crucible.spi.data.GeneralCommentData;
import com.atlassian.crucible.spi.data.P4RepositoryData;
import com.atlassian.crucible.spi.data.PluginRepositoryData;
import com.atlassian.crucible.spi.data.ProjectData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItems;
import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.Reviewers;
import com.atlassian.crucible.spi.data.SvnRepositoryData;
import com.atlassian.crucible.spi.data.Transitions;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.data.VersionInfo;
import com.atlassian.crucible.spi.data.VersionedCommentData;
import com.atlassian.crucible.spi.data.VersionedLineCommentData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ext.ContextResolver;
import javax.xml.bind.JAXBContext;

/**
 * Context Resolver for JAXB bean classes
 *
 */
public abstract class AbstractJAXBContextResolver implements ContextResolver<JAXBContext>
{
    /**
     * The classes that the context can process
     */
    protected static final Class[] types =
    {
        CustomFieldDefData.class,
        RestReviewService.Reviews.class,
        ReviewData.class,
        DetailedReviewData.class,
        RestReviewService.DetailedReviews.class,
        Actions.class,
        Transitions.class,
        Comments.class,
        GeneralCommentData.class,
        VersionedCommentData.class,
        VersionedLineCommentData.class,
        RestReviewService.Changesets.class,
        RestReviewService.AddChangeset.class,
        RestReviewService.AddPatch.class,
        RestReviewService.Metrics.class,
        RestReviewService.CloseReviewSummary.class,
        RestReviewService.CreateReview.class,
        RestReviewService.CloseReviewSummary.class,
        RestUserService.Users.class,
        UserData.class,
        SvnRepositoryData.class,
        CvsRepositoryData.class,
        P4RepositoryData.class,
        PluginRepositoryData.class,
        ProjectData.class,
        RestProjectService.Projects.class,
        ErrorBody.class,
        ChangesetData.class,
        CustomFieldData.class,
        CustomFilterData.class,
        FisheyeReviewItemData.class,
        ReviewItems.class,
        ReviewerData.class,
        Reviewers.class,
        VersionInfo.class,
        RestRepositoryService.Repositories.class
    };
    /**
     * Copying the array into a hash set makes each getContext call a constant-time lookup instead
     * of a scan of the whole list. Matching is by exact class, so a subclass of a listed type is
     * not matched.
     */
    private final Set<Class> typeSet = new HashSet<Class>(Arrays.asList(types));
    /**
     * Created by the subclass from the same types array before this constructor runs, and returned
     * unchanged on every matching lookup.
     */
    private final JAXBContext ctx;

    /**
     * Protected so only a subclass can supply the context. The value is not checked, so a null
     * context makes getContext return null even for listed types.
     */
    protected AbstractJAXBContextResolver(final JAXBContext ctx)
    {
        this.ctx = ctx;
    }

    /**
     * The context resolver method
     *
     * @param type the object type to process
     *
     * @return null if the object type cannot be processed
     */
    public JAXBContext getContext(final Class<?> type)
    {
        // For example, ReviewData.class is in the set and gets ctx, while String.class is not and
        // gets null.
        return (typeSet.contains(type)) ? ctx : null;
    }
}
