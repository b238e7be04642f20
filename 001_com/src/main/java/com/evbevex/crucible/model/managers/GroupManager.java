package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.rep.DbException;

import java.util.List;

/**
 * Tells which groups a principal belongs to, for group grants of a permission scheme.
 */
public interface GroupManager {
    List<String> getPrincipalGroups(Principal p) throws DbException;
}
