/*
 * Maps a source name to a Source for a user, and lists every source a user can see. Names starting
 * with the patch or upload prefix get a fresh PatchSource or UploadSource. Names the SCM module
 * manager knows get a cached SCMSource per principal and repository. Any other name becomes a new
 * RepositorySource. getSources merges fisheye repository handles with module-manager repositories
 * and sorts them by name, ignoring case. Both collaborators are injected through @Resource or the
 * setters and must be present before any lookup.
 */
package com.evbevex.crucible.revision.source;

import com.atlassian.crucible.scm.SCMRepository;
import com.atlassian.fisheye.scm.SCMModuleManager;
import com.atlassian.fisheye.scm.SCMSource;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

/**
 * Creates sources for a particular user.
 */
@Component("sourceFactory")
public class SourceFactory
{
    /**
     * The module manager is used both to resolve a single name and to list repositories, so
     * replacing it through the setter changes both paths.
     */
    @Resource(name = "scmModuleManager")
    private SCMModuleManager scmModuleManager;
    @Resource(name = "contentManager")
    private ContentManager contentManager;

    /**
     * Public source factory. Instantiates a source.
     *
     * @param sourceName  the name of the source to lookup
     * @param request the user scope under which it is looked up
     * @return the Source for the given name
     */
    public Source getSource(String sourceName, HttpServletRequest request)
    {
        // The user is resolved from the request through the application's user manager, then the
        // Principal overload does all the work.
        return getSource(sourceName, AppConfig.getsConfig().getUserManager().getCurrentUser(request));
    }

    public boolean sourceExists(String sourceName)
    {
        // The module manager is asked first; the fisheye repository manager is consulted only when
        // it returns null.
        return scmModuleManager.getRepository(sourceName) != null
                || fisheyeSourceExists(sourceName);
    }

    private boolean fisheyeSourceExists(String sourceName)
    {
        return AppConfig.getsConfig().getRepositoryManager().getRepository(sourceName) != null;
    }


    public Source getSource(String sourceName, Principal user)
    {
        // Prefix checks run before any repository lookup, so a prefixed name never reaches the
        // module manager. Each call builds a new instance. A null name skips both checks and goes
        // straight to getRepository.
        if (sourceName != null && sourceName.startsWith(Source.PATCH_SPACE))
        {
            return new PatchSource(sourceName, contentManager);
        }

        if (sourceName != null && sourceName.startsWith(Source.UPLOAD_SPACE))
        {
            return new UploadSource(sourceName, contentManager);
        }

        SCMRepository repo = scmModuleManager.getRepository(sourceName);
        if (repo != null)
        {
            return makeSCMSource(repo, user);
        }
        else
        {
            // Unknown names also land here, because nothing checks existence on this path;
            // sourceExists is the separate check.
            return makeRepositorySource(sourceName, user);
        }
    }

    private Source makeRepositorySource(String sourceName, Principal principal)
    {
        RepositorySource source = new RepositorySource(sourceName, principal, contentManager);

        return source;
    }

    /**
     * Keying on the principal as well as the repository gives each user their own SCMSource.
     * Lookups rely on Pair's equals and hashCode, and nothing in this class removes entries.
     */
    Map<Pair<Principal, SCMRepository>, SCMSource> sourceCache = new HashMap<Pair<Principal, SCMRepository>, com.atlassian.fisheye.scm.SCMSource>();

    /**
     * Synchronized so two threads cannot both miss the cache and put different SCMSource objects
     * for the same key.
     */
    private synchronized Source makeSCMSource(SCMRepository repo, Principal principal)
    {
        final Pair<Principal, SCMRepository> key = new Pair<Principal, SCMRepository>(principal, repo);
        SCMSource s = sourceCache.get(key);
        if (s==null)
        {
            s = new SCMSource(repo, principal, contentManager, scmModuleManager);
            sourceCache.put(key, s);
        }
        return s;
    }


    public void setScmModuleManager(SCMModuleManager scmModuleManager)
    {
        this.scmModuleManager = scmModuleManager;
    }

    /**
     * Both lists are built before sorting, so the result is alphabetical across kinds, and a name
     * present in both managers appears twice.
     */
    public Collection<Source> getSources(Principal principal)
    {
        List<Source> sources = new ArrayList<Source>();
        sources.addAll(getFisheyeSources(principal));
        sources.addAll(getLightSCMSources(principal));

        Collections.sort(sources, Source.COMPARATOR);

        return sources;
    }

    private Collection<Source> getLightSCMSources(Principal principal)
    {
        List<Source> sources = new ArrayList<Source>();
        for (SCMRepository repository : scmModuleManager.getRepositories())
        {
            // Going through makeSCMSource means listing sources also fills the per-user cache.
            sources.add(makeSCMSource(repository, principal));
        }
        return sources;
    }

    private Collection<Source> getFisheyeSources(Principal principal)
    {
        List<Source> sources = new ArrayList<Source>();
        for (RepositoryHandle rh : AppConfig.getsConfig().getRepositoryManager().getHandles())
        {
            sources.add(makeRepositorySource(rh.getName(), principal));
        }

        return sources;
    }

    public void setContentManager(ContentManager contentManager)
    {
        this.contentManager = contentManager;
    }

    /**
     * Only the patch prefix is tested, so an upload source yields false.
     */
    public boolean isPatchSource(Source source)
    {   
        return source.getName().startsWith(Source.PATCH_SPACE);
    }
}
