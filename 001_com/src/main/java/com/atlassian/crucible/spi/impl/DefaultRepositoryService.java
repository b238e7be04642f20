/*
 * Describes the repositories a caller can see as RepositoryData, drawing on two sources. Native
 * repositories come from the global repository manager and are filtered by the request user's
 * access permission. Plugin repositories come from the SCMModuleManager and are added without that
 * check. getRepository tries the native manager first and falls back to plugins only when no
 * native repository has the name. One createRepositoryData overload maps native repositories by
 * type string to svn, cvs or p4 data. The other maps plugin repositories to PluginRepositoryData
 * tagged with the owning module's key.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.scm.SCMModule;
import com.atlassian.crucible.scm.SCMRepository;
import com.atlassian.crucible.spi.TxTemplate;
import com.atlassian.crucible.spi.data.CvsRepositoryData;
import com.atlassian.crucible.spi.data.P4RepositoryData;
import com.atlassian.crucible.spi.data.PluginRepositoryData;
import com.atlassian.crucible.spi.data.RepositoryData;
import com.atlassian.crucible.spi.data.SvnRepositoryData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.crucible.spi.services.RepositoryService;
import com.atlassian.fisheye.scm.SCMModuleManager;
import com.evbevex.crucible.filters.CrucibleFilter;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.CvsRepType;
import com.evbevex.fisheye.config1.P4RepType;
import com.evbevex.fisheye.config1.SvnRepType;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of the RepositoryService interface
 */
@Component("repositoryService")
public class DefaultRepositoryService implements RepositoryService
{

    private final SCMModuleManager scmModuleManager;
    private final TxTemplate txTemplate;
	@Autowired
    public DefaultRepositoryService(TxTemplate txTemplate, SCMModuleManager mm)
    {
        this.scmModuleManager = mm;
        this.txTemplate = txTemplate;
    }

    /**
     * Native repositories come first in the returned list, followed by plugin repositories in the
     * manager's order; a name present in both sources appears twice.
     */
    public List<RepositoryData> getRepositories()
    {
        List<RepositoryData> repos = new ArrayList<RepositoryData>();
        List<RepositoryHandle> reps = AppConfig.getsConfig().getRepositoryManager().getHandles();

        for (RepositoryHandle rh : reps)
        {
            if (isAccessible(rh))
            {
                RepositoryData rd = createRepositoryData(rh);
                repos.add(rd);
            }
        }
        for (SCMRepository repo : scmModuleManager.getRepositories())
        {
            RepositoryData rd = createRepositoryData(repo);
            repos.add(rd);
        }
        return repos;
    }

    /**
     * A native name takes precedence over a plugin name, and NotPermittedException can only come
     * from native repositories; a name unknown to both sources gives NotFoundException.
     */
    public RepositoryData getRepository(final String name)
    {
        final RepositoryHandle rh = AppConfig.getsConfig().getRepositoryManager().getRepository(name);
        if (rh == null)
        {
            final SCMRepository pluginRepository = scmModuleManager.getRepository(name);
            if (pluginRepository == null)
            {
                throw new NotFoundException("No such repository '" + name + "'");
            }
            else
            {
                return createRepositoryData(pluginRepository);
            }
        }
        else
        {
            if (!isAccessible(rh))
            {
                throw new NotPermittedException("You are not allowed to access repository " + name);
            }
            else
            {
                return createRepositoryData(rh);
            }
        }
    }

    /**
     * Finds the module that owns the given plugin repository.
     *
     * @param repo plugin repository that is from the given module
     * @return the owning {@link SCMModule}; {@code null} if none found
     */
    private SCMModule getModuleForSCMRepository(SCMRepository repo)
    {
        // Matches on name across all modules and returns the first module listing a repository
        // with that name, so a name shared by two modules resolves to the earlier one.
        for (final SCMModule module : scmModuleManager.getModules())
        {
            for (SCMRepository r : module.getRepositories())
            {
                if (repo.getName().equals(r.getName()))
                {
                    return module;
                }
            }
        }
        return null;
    }    

    /**
     * Access is judged for the user tied to the current HTTP request through CrucibleFilter, not
     * for TxTemplate's effective principal, which is what plugin availability uses.
     */
    private boolean isAccessible(final RepositoryHandle handle)
    {
        UserManager um = AppConfig.getsConfig().getUserManager();
        return um.hasPermissionToAccess(um.getCurrentUser(CrucibleFilter.getRequest()), handle);
    }

    /**
     * Type is fixed to "plugin" and the enabled flag to true, while availability is asked of the
     * repository for the effective principal. If getModuleForSCMRepository returns null, this
     * throws NullPointerException, so every plugin repository must be listed by some module.
     */
    private RepositoryData createRepositoryData(SCMRepository repo)
    {
        return new PluginRepositoryData(
                repo.getName(),
                "plugin",
                true,
                getModuleForSCMRepository(repo).getModuleDescriptor().getCompleteKey(),
                repo.isAvailable(txTemplate.getEffectivePrincipal()),
                repo.getDescription(),
                repo.getStateDescription());
    }

    /**
     * The type string chooses which sub-config is read. For example, type "cvs" yields
     * CvsRepositoryData carrying only its directory, while any type other than svn, cvs or p4 ends
     * in RuntimeException.
     */
    private RepositoryData createRepositoryData(RepositoryHandle rh)
    {
        final String repoType = rh.getCfg().getRepositoryType();

        if ("svn".equals(repoType)) {
                SvnRepType svn = rh.getCfg().getRepositoryTypeConfig().getSvn();
                return new SvnRepositoryData(rh.getName(), rh.getCfg().getRepositoryType(), rh.getCfg().isEnabled(), svn.getUrl(), svn.getPath());
        }
        if ("cvs".equals(repoType)) {
                CvsRepType cvs = rh.getCfg().getRepositoryTypeConfig().getCvs();
                return new CvsRepositoryData(rh.getName(), rh.getCfg().getRepositoryType(), rh.getCfg().isEnabled(), cvs.getDir());
        }
        if ("p4".equals(repoType)) {
                P4RepType p4 = rh.getCfg().getRepositoryTypeConfig().getPerforce();
                // The Perforce port is unboxed with intValue, so a null port throws
                // NullPointerException.
                return new P4RepositoryData(rh.getName(), rh.getCfg().getRepositoryType(), rh.getCfg().isEnabled(), p4.getServer(), p4.getPort().intValue(), p4.getPath());
        }
        throw new RuntimeException("Unknown repository type:" + rh.getCfg().getRepositoryType());
    }
}
