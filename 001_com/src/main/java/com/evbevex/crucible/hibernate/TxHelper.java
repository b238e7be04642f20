package com.evbevex.crucible.hibernate;

/**
 * One unit of work on the thread's session: begin, commit, and roll back unless committed.
 */
public class TxHelper {
    private boolean committed = false;

    public void beginTx() {
        committed = false;
        HibernateUtil.beginTransaction();
    }

    public void commitTx() {
        HibernateUtil.commitTransaction();
        committed = true;
    }

    public void rollbackTxIfNotCommited() {
        if (!committed) {
            HibernateUtil.rollbackTransaction();
        }
    }
}
