/*
 * Serves /repositories-v1, backed by the repository service. It has three GET routes: all
 * repositories, one repository by name, and a deprecated SVN-only lookup by name at {name}/svn.
 * Each route wraps its lookup in a DatabaseWideConditionalGet. All three routes therefore share
 * the database-wide change stamp as their validator, and the service is only called from doGet.
 */
package com.atlassian.crucible.spi.rpc;

import com.atlassian.crucible.spi.data.RepositoryData;
import com.atlassian.crucible.spi.data.SvnRepositoryData;
import com.atlassian.crucible.spi.services.RepositoryService;
import com.sun.jersey.spi.resource.Singleton;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Primitive jersey / REST - based repository services for Crucible to consume.
 */
@Path("/repositories-v1")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Singleton
@Component
public class RestRepositoryService
{
    // Injected by JAX-RS and handed to every doConditionalGet call for header comparison.
    @Context
    private Request request;

    private RepositoryService repositoryService;

    @Autowired
    public RestRepositoryService(RepositoryService repositoryService)
    {
        this.repositoryService = repositoryService;
    }

    // JAXB root element listed in the resolvers' types. Its public field is serialised, and the
    // empty constructor exists for JAXB.
    @XmlRootElement
    public static class Repositories
    {
        public List<RepositoryData> repoData = null;

        public Repositories()
        {
        }

        public Repositories(List<RepositoryData> allRepos)
        {
            repoData = allRepos;
        }
    }

    @GET
    public Response getAllRepositories() throws Exception
    {
        // The stamp covers the whole database, so a write to any tracked entity changes this
        // route's tag.
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<Repositories>() {
            @Override
            protected Repositories doGet()
            {
                return new Repositories(repositoryService.getRepositories());
            }
        });
    }

    /**
     * @deprecated in favour of {@link #getRepositoryDetails(String)} which can be used to retrieve non-SVN repository details.
     */
    @GET
    @Path("{name}/svn")
    @Deprecated
    public Response getSvnRepositoryDetails(@PathParam("name") final String name) throws Exception
    {
        // The name is captured by the anonymous class, which is why the parameter is final.
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<SvnRepositoryData>() {

            @Override
            protected SvnRepositoryData doGet()
            {
                // The cast only succeeds when the service returns SvnRepositoryData for this name.
                return (SvnRepositoryData) repositoryService.getRepository(name);
            }
        });
    }

    @GET
    @Path("{name}")
    public Response getRepositoryDetails(@PathParam("name") final String name) throws Exception
    {
        // Path {name} is distinct from {name}/svn, so both routes resolve without clashing.
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<RepositoryData>() {

            @Override
            protected RepositoryData doGet()
            {
                // The result is whatever subtype the service returns. SVN, CVS, Perforce-named and
                // plugin repository data classes are all in types, so each can be serialised.
                return repositoryService.getRepository(name);
            }
        });
    }
}
