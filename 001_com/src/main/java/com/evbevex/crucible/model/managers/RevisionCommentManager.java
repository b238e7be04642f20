/*
 * Creates, finds, lists and deletes RevisionComment rows through the current Hibernate session.
 * createAndAddRevisionComment keeps at most one row per comment and revision by checking
 * getRevisionComment first, and only on a miss saves a new one and attaches it to the given
 * FileRevisionExtraInfo.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.RevisionComment;

import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class RevisionCommentManager {


    private static Session session() {
        return HibernateUtil.currentSession();
    }

    public static RevisionComment createAndAddRevisionComment(Comment comment, FileRevisionExtraInfo frx, CrucibleRevision revision) {
        // A hit is returned unchanged, so frx is ignored and the original create date is kept.
        RevisionComment rc = getRevisionComment(comment, revision);
        if (rc != null) return rc;

        rc = new RevisionComment(frx);
        rc.setComment(comment);
        rc.setRevision(revision);
        rc.setCreateDate(new Date());
        session().save(rc);
        frx.addRevisionComment(rc);
        return rc;
    }
    

    public static RevisionComment getById(Integer id) {
        return (RevisionComment) session().get(RevisionComment.class, id);
    }

    private static RevisionComment getRevisionComment(Comment comment, CrucibleRevision revision) {
        // uniqueResult yields null when no row matches and throws if more than one matches the
        // pair.
        Query q = session().createQuery("select rc from RevisionComment rc where rc.comment = :comment and rc.revision = :revision");
        q.setEntity("comment", comment);
        q.setEntity("revision", revision);
        return (RevisionComment) q.uniqueResult();
    }


    public static List getRevisionComments() {
        return session().createQuery("from RevisionComment").list();
    }

    public static void deleteRevisionComment(RevisionComment rc) {
        session().delete(rc);
    }
}
