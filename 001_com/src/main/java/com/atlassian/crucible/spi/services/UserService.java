/*
 * Lists all users or fetches a single user by user name.
 */
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.UserData;

import java.util.List;

public interface UserService {
    List<UserData> getAllUsers();

    UserData getUser(String userName);
}
