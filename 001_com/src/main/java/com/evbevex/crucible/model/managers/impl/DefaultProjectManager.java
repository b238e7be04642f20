/*
 * Manages Project entities through the Hibernate session that HibernateUtil.currentSession
 * returns. When Spring finishes setting up the bean, it makes sure a default project exists.
 * Projects can be looked up by id or by key (ignoring case), created, deleted and re-keyed. It
 * also numbers review perma ids per key and moves, deletes or counts a project's reviews. Only
 * afterPropertiesSet, deleteProject and moveAllReviews open transactions of their own; the other
 * methods run in whatever session and transaction the caller already has.
 */
package com.evbevex.crucible.model.managers.impl;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewPermaId;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component("projectManager")
public class DefaultProjectManager implements ProjectManager, InitializingBean {

    /**
     * Key given to the project created on first start, when no project with id 1 exists.
     */
    public static final String DEFAULT_PROJECT_KEY = "CR";

    /**
     * Spring calls this once the bean's properties are set. The transaction commits the default
     * project if getDefaultProject has to create it, and the finally block closes the session so
     * it is not left bound to the startup thread.
     */
    public void afterPropertiesSet() {
        HibernateUtil.beginTransaction();
        try {
            getDefaultProject();
            HibernateUtil.commitTransaction();
        } finally {
            HibernateUtil.closeSession();
        }
    }


    private Session session() {
        return HibernateUtil.currentSession();
    }

    @SuppressWarnings({"unchecked"})
    public List<Project> getAllProjects() {
        // The result is copied into a LinkedList and wrapped with checkedList, so inserting
        // anything but a Project into the returned list fails at runtime.
        List projects = session().createQuery("from Project").list();
        return Collections.checkedList(new LinkedList<Project>(projects), Project.class);
    }

    public Project getProjectById(int id) {
        // Session.get returns null when no row has this id.
        return (Project) session().get(Project.class, id);
    }

    /**
     * Returns false and deletes nothing if p is the default project or still has any review.
     * Checking the default may itself create that project when id 1 is missing. Otherwise the
     * delete commits in its own transaction.
     */
    public boolean deleteProject(Project p) {
        // you can't delete the default project.
        if (getDefaultProject().equals(p) ||
                !getReviewsInProject(p).isEmpty()) {
            return false;
        } else {
            HibernateUtil.beginTransaction();
            session().delete(p);
            HibernateUtil.commitTransaction();
            return true;
        }
    }

    @SuppressWarnings({"unchecked"})
    private List<Review> getReviewsInProject(Project p) {
        Query q = session().createQuery("from Review where project = :project");
        q.setEntity("project", p);
        return q.list();
    }

    /**
     * Re-keying keeps the old perma ids. Any perma ids already under newKey are removed first.
     * Then each review with a perma id under the old key gets one more under newKey with the same
     * number, so CR-12 also becomes NEW-12. Finally the project's key is set.
     */
    public void changeProjectKey(Project p, String newKey) {
        //delete the target key first
        Query q = session().createQuery("delete ReviewPermaId where key = :newKey");
        q.setString("newKey", newKey);
        q.executeUpdate();
        //now add a new permaId for this key for each existing review that uses the key
        q = session().createQuery("from ReviewPermaId where key = :oldkey");
        q.setString("oldkey", p.getKey());
        List oldpids = q.list();
        for (Object oldpid : oldpids) {
            ReviewPermaId permaId = (ReviewPermaId) oldpid;
            ReviewPermaId newpid = new ReviewPermaId(permaId.getReview(), newKey, permaId.getPermaIdKey().getNumber());
            permaId.getReview().getPermaIdHistory().add(newpid);
        }
        p.setKey(newKey);
    }

    /**
     * Matches on key ignoring case. If a project with that key already exists, it is returned
     * unchanged and name is ignored. A new project stores revisions and gets the default
     * permission scheme.
     */
    public Project createProject(String name, String key) {
        Project p = getProjectByKey(key);
        if (p == null) {
            p = new Project();
            p.setKey(key);
            p.setName(name);
            p.setStoreRevisions(true);
            p.setPermissionScheme(PermissionManager.getDefaultPermissionScheme());
            session().save(p);
        }
        return p;
    }

    public Project getProjectByKey(String key) {
        // Both sides are lowercased, so "cr" finds "CR". uniqueResult returns null when nothing
        // matches and throws when more than one project matches.
        Query q = session().createQuery("from Project where lower(key) = :key");
        // Locale.US keeps the lowercasing the same whatever the server's default locale is.
        q.setString("key", key.toLowerCase(Locale.US));
        return (Project) q.uniqueResult();
    }

    public Project getDefaultProject() {
        // The default project is the one with id 1, not the one with DEFAULT_PROJECT_KEY.
        Project p = getProjectById(1);
        if (p == null) {
            // create a default project as part of first-start bringup
            return createProject("Default Project", DEFAULT_PROJECT_KEY);
        } else {
            return p;
        }
    }

    /**
     * Gives the highest perma id number under the project's key plus one, so perma ids 1 to 7 give
     * 8. A key with no perma ids yields null from max, which becomes 1. Because changeProjectKey
     * copies numbers, a re-keyed project continues its old sequence.
     */
    public int getNextSeqNo(Project p) {
        Query q = session().createQuery("select max(number)+1 from ReviewPermaId where key = :key");
        q.setString("key", p.getKey());
        Integer v = (Integer) q.uniqueResult();
        return (v == null) ? 1 : v;
    }

    // collects the keys of all projects and of all review perma ids
    public List<String> getAllProjectKeys() {
        // The LinkedHashSet drops duplicates and keeps first-seen order. Current project keys come
        // first, then keys found only on perma ids, such as old keys left behind by
        // changeProjectKey.
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        Query q1 = session().createQuery("select distinct p.key from Project p");
        result.addAll(q1.list());
        Query q2 = session().createQuery("select distinct p.permaIdKey.key from ReviewPermaId p");
        result.addAll(q2.list());
        return new ArrayList<String>(result);
    }

    @SuppressWarnings({"unchecked"})
    public void moveAllReviews(Project fromProject, Project toProject) {
        // The reviews are loaded before the transaction opens; changing each review's project is
        // written out by commitTransaction.
        Collection<Review> reviews = getReviewsInProject(fromProject);
        try {
            HibernateUtil.beginTransaction();
            for (Review r : reviews) {
                r.setProject(toProject);
            }
            HibernateUtil.commitTransaction();
        } finally {
            HibernateUtil.rollbackTransaction();
        }
    }

    @SuppressWarnings({"unchecked"})
    public void deleteAllReviews(Project fromProject) {
        Collection<Review> reviews = getReviewsInProject(fromProject);
        // Loops over a copy of the query result. The first review that deleteReview reports as not
        // deleted raises an exception carrying its perma id, and reviews deleted before it are not
        // restored here.
        for (Review r : new ArrayList<Review>(reviews)) {
            if (!ReviewManager.deleteReview(r)) {
                throw new RuntimeException("problem deleteing review " + r.getPermaId());
            }
        }
    }

    public int countReviewsInProject(Project project) {
        Query q = session().createQuery("select count(r) from Review r where r.project = :project");
        q.setEntity("project", project);
        Number v = (Number) q.uniqueResult();
        // Guards against a null count, returning 0.
        return v == null ? 0 : v.intValue();
    }
}
