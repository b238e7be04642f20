/*
 * Serves GET /users-v1, returning every user inside a Users wrapper as XML or JSON. The lookup
 * runs inside a DatabaseWideConditionalGet, so conditional requests are answered against the
 * database-wide change stamp before the user service is called.
 */
package com.atlassian.crucible.spi.rpc;

import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.UserService;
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

@Path("/users-v1")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Singleton
@Component
public class RestUserService
{
    // Injected by JAX-RS and passed to doConditionalGet.
    @Context
    private Request request;

    private UserService userService;

    @Autowired
    public RestUserService(UserService userService)
    {
        this.userService = userService;
    }

    // JAXB root element listed in the resolvers' types. Its public field holds the list, and the
    // empty constructor is for JAXB.
    @XmlRootElement
    public static class Users
    {
        public List<UserData> userData = null;

        public Users()
        {
        }

        public Users(List<UserData> allUsers)
        {
            userData = allUsers;
        }
    }

    @GET()
    public Response getAllUsers() throws Exception
    {
        // doGet runs only when doConditionalGet decides to build a body, so the user service is
        // only called then.
        return ConditionalGet.doConditionalGet(request, new DatabaseWideConditionalGet<Users>() {
            @Override
            protected Users doGet()
            {
                List<UserData> users = userService.getAllUsers();
                return new Users(users);
            }
        });
    }
}
