/*
 * Finds, lists, creates and deletes CrucibleRevision entities keyed by source name, path and
 * revision string, using HQL on the current thread's Hibernate session. createRevision is
 * find-or-create on that triple and ensures a transaction only when it must save. The other
 * methods read or delete within whatever transaction the caller has. Sources and paths are matched
 * exactly, and list queries return an empty list when nothing matches.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class FileRevisionManager {
    private static Session session() {
        return HibernateUtil.currentSession();
    }

    public static CrucibleRevision createRevision(String source, String path, String revision,
                                                        String revisionDisplayName,
                                                        Date createDate) {

        // Reuse an existing revision for the same source, path and revision, so the triple is not
        // stored twice; in that case revisionDisplayName and createDate are ignored.
        CrucibleRevision r = findRevision(source, path, revision);
        if (r != null)
            return r;

        // Reached only on the create branch, so a lookup that finds a revision never starts a
        // transaction.
        HibernateUtil.ensureTransaction();
        r = new CrucibleRevision(source, path, revision, revisionDisplayName, createDate);
        session().save(r);

        return r;

    }

    public static CrucibleRevision getById(Integer id) {
        // Returns null when no revision has this id.
        return (CrucibleRevision) session().get(CrucibleRevision.class, id);
    }

    public static CrucibleRevision findRevision(String source, RevInfoKey rk) {
        // Unwraps the key's path object to its string form, so every lookup goes through the
        // string overload.
        return findRevision(source, rk.getPath().getPath(), rk.getRev());
    }

    public static CrucibleRevision findRevision(String source, String path, String rev) {
        Query q = session().createQuery("select fileRevision from CrucibleRevision fileRevision " +
                "where fileRevision.spr.sourceName = :source and fileRevision.spr.path = :path and fileRevision.spr.revision = :rev");
        q.setString("source", source);
        q.setString("path", path);
        q.setString("rev", rev);
        // Null when nothing matches; throws if several rows match the triple.
        return (CrucibleRevision) q.uniqueResult();
    }

    public static List<CrucibleRevision> getRevisions() {
        Query q = session().createQuery("from CrucibleRevision");
        return q.list();
    }

    public static List<CrucibleRevision> getRevisions(CrucibleRevision crucibleRevision) {
        // All stored revisions of the same file in the same source, including the given one.
        return getRevisions(crucibleRevision.getSourceName(), crucibleRevision.getPath());
    }

    public static List<CrucibleRevision> getRevisions(String source, String path) {
        Query q = session().createQuery("select fileRevision from CrucibleRevision fileRevision" +
                " where fileRevision.spr.sourceName = :source and fileRevision.spr.path = :path");
        q.setString("source", source);
        q.setString("path", path);
        return q.list();
    }

    public static List<CrucibleRevision> getRevisions(CrucibleRevision crucibleRevision, boolean before) {

        Query q = session().createQuery("select fileRevision from CrucibleRevision fileRevision" +
                " where fileRevision.spr.sourceName = :source and fileRevision.spr.path = :path" +
                " and fileRevision.createDate " + (before ? " < " : ">") + " :date " +
                "order by fileRevision.createDate desc");
        q.setString("source", crucibleRevision.getSourceName());
        q.setString("path", crucibleRevision.getPath());
        q.setTimestamp("date", crucibleRevision.getCreateDate());
        return q.list();
    }

    /**
     * Find revisions of the given path in this source, together with the reviews that reference them.
     *
     * @param source
     * @param path
     * @return a list of [ Review, CrucibleRevision ]
     */
    public static List<Object[]> getReviewsAndRevisionsForPath(Source source, String path) {
        // Walks from each review to its extra-info records and then to their revisions. A revision
        // used in several reviews yields one row per review, and a revision in no review does not
        // appear.
        Query q = session().createQuery("select review , fr from Review review join review.frxs frx join frx.frr.fileRevision fr" +
                " where fr.spr.sourceName = :source and fr.spr.path = :path");
        // Matched by the source's name only.
        q.setString("source", source.getName());
        q.setString("path", path);
        return q.list();
    }

    @SuppressWarnings({"unchecked"})
    public static List<String> getUserNamesForStoredRevisionPath(String path) {
        Query q = session().createQuery("select user.userName from CrucibleRevision fr join fr.uploadItem ui join ui.user user" +
                " where fr.ui != null and fr.spr.path = :path");
        q.setString("path", path);
        return q.list();
    }

    public static List<CrucibleRevision> getRevisions(String source) {
        Query q = session().createQuery("select fileRevision from CrucibleRevision fileRevision" +
                " where fileRevision.spr.sourceName = :source");
        q.setString("source", source);
        return q.list();
    }

    public static List<CrucibleRevision> getSourceRevisions(String source, String revision) {
        // Matches every path stored under this revision string in the source.
        Query q = session().createQuery("select fileRevision from CrucibleRevision fileRevision" +
                " where fileRevision.spr.sourceName = :source and fileRevision.spr.revision = :revision");
        q.setString("source", source);
        q.setString("revision", revision);
        return q.list();
    }

    public static void deleteCruRevision(CrucibleRevision cruRev) {
        // Deletes through the session, so the row is removed at the next flush and mapped cascades
        // apply.
        session().delete(cruRev);
    }

}
