/*
 * Serves GET /projects-v1, returning every project as XML or JSON inside a Projects wrapper. The
 * request goes through ConditionalGet.doConditionalGet with a DatabaseWideConditionalGet. Its
 * doGet loads the projects, and its validator is the database-wide change stamp. That stamp moves
 * on any tracked write, not only writes to projects.
 */
package com.atlassian.crucible.spi.rpc;

import com.atlassian.crucible.spi.data.ProjectData;
import com.atlassian.crucible.spi.services.ProjectService;
import com.sun.jersey.spi.resource.Singleton;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Primitive jersey / REST - based project services for Crucible to consume.
 */
@Path("/projects-v1")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Singleton
@Component
public class RestProjectService
{
    // Injected by JAX-RS and passed to doConditionalGet, which compares its conditional headers
    // against the stamp.
    @Context
    private Request request;

    private ProjectService projectService;

    @Autowired
    public RestProjectService(ProjectService projectService)
    {
        this.projectService = projectService;
    }

    // JAXB root element whose public field is written as the list. The no-argument constructor is
    // kept for JAXB, and the class is listed in the resolvers' types so both contexts accept it.
    @XmlRootElement
    public static class Projects
    {
        public List<ProjectData> projectData = null;

        public Projects()
        {
        }

        public Projects(List<ProjectData> allProjects)
        {
            projectData = allProjects;
        }
    }

    @GET
    public Response getAllProjects() throws Exception
    {
        // A new anonymous subclass is created per request, but every such instance shares the
        // static stamp.
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<Projects>()
        {
            @Override
            protected Projects doGet()
            {
                return new Projects(projectService.getAllProjects());
            }
        });
    }
}
