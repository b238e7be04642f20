package com.atlassian.crucible.spi;

import com.evbevex.crucible.hibernate.TxHelper;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.user.UserLogin;

import java.util.LinkedList;

import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;

/**
 * A simple helper class for managing Crucible's database sessions and transaction boundaries.
 */
@Component("txTemplate")
public class TxTemplate
{
    private static class EffectiveUser {
        final Principal principal;
        final CrucibleUser cruUser;
        private EffectiveUser(Principal principal, CrucibleUser cruUser)
        {
            if (principal != null) {
                this.principal = principal;
                this.cruUser = cruUser;
            }
            else {
                this.principal = Principal.Anonymous.ANON;
                this.cruUser = null;
            }
        }
    }
    
    /**
     * An implementation of TransactionStatus that tracks whether the current
     * transaction has been marked for rollback.
     */
    private class TxStatus implements TransactionStatus
    {
        private boolean rollback = false;

        public boolean isNewTransaction()
        {
            return true;
        }

        public boolean hasSavepoint()
        {
            return false;
        }

        public void setRollbackOnly()
        {
            rollback = true;
        }

        public boolean isRollbackOnly()
        {
            return rollback;
        }

        public boolean isCompleted()
        {
            return false;
        }

        public Object createSavepoint() throws TransactionException
        {
            return null;
        }

        public void rollbackToSavepoint(Object savepoint) throws TransactionException
        {
        }

        public void releaseSavepoint(Object savepoint) throws TransactionException
        {
        }

        public void flush()
        {
        }
    }

    private final ThreadLocal<LinkedList<EffectiveUser>> user = new ThreadLocal<LinkedList<EffectiveUser>>();
    
    public LinkedList<EffectiveUser> getStack()
    {
        LinkedList<EffectiveUser> stack = user.get();
        if (stack == null)
        {
            stack = new LinkedList<EffectiveUser>();
            user.set(stack);
        }
        return stack;
    }
    
    
    /**
     * Pushes a new effective user onto the stack.
     *
     * @param userLogin a user
     */
    public void pushEffectivePrincipal(Principal userLogin, CrucibleUser cuser)
    {
        getStack().addFirst(new EffectiveUser(userLogin, cuser));
    }

    public void popEffectivePrincipal()
    {
        final LinkedList<EffectiveUser> stack = getStack();
        if (stack.isEmpty())
        {
            throw new IllegalStateException("The effective user stack is already empty");
        }
        stack.removeFirst();
    }
    
    /**
     * Replaces the effective user at the top of the stack, or pushes it if the stack is empty.
     *
     * @param userLogin a user
     */
    public void setEffectivePrincipal(Principal userLogin, CrucibleUser cuser)
    {
        final LinkedList<EffectiveUser> stack = getStack();
        if (!stack.isEmpty())
        {
            stack.removeFirst();
        }
        stack.addFirst(new EffectiveUser(userLogin, cuser));
    }
    
    
    /**
     * Gets the effective user.
     *
     * @return the effective user
     */
    public Principal getEffectivePrincipal()
    {
        final LinkedList<EffectiveUser> stack = getStack();
        if (!stack.isEmpty())
        {
            return stack.getFirst().principal;
        }
        else
        {
            return Principal.Anonymous.ANON;
        }
    }

    public UserLogin getEffectiveUserLogin()
    {
        if (getEffectivePrincipal() == Principal.Anonymous.ANON) return null;
        return (UserLogin) getEffectivePrincipal();
    }

    public CrucibleUser getEffectiveCrucibleUser()
    {
        final LinkedList<EffectiveUser> stack = getStack();
        if (!stack.isEmpty())
        {
            return stack.getFirst().cruUser;
        }
        else
        {
            return null;
        }
    }

    /**
     * Executes a callback within a transaction. The transaction is committed
     * unless the callback throws, in which case it is rolled back.
     *
     * @param <T> the return type of {@code callback#doInTransaction(TransactionStatus)}.
     * @param callback the callback to execute.
     * @return the result of {@code callback#doInTransaction(TransactionStatus)}.
     */
    public <T> T execute(TxCallback<T> callback)
    {
        final TxHelper txHelper = new TxHelper();
        final TransactionStatus status = new TxStatus();
        try
        {
            txHelper.beginTx();
            return callback.doInTransaction(status);
        }
        catch (Exception e)
        {
            status.setRollbackOnly();
            if (e instanceof RuntimeException)
            {
                throw (RuntimeException)e;
            }
            else
            {
                throw new RuntimeException(e);
            }
        }
        finally
        {
            // XXX an exception thrown here hides the one thrown by the callback.
            if (!status.isRollbackOnly())
            {
                txHelper.commitTx();
            }
            txHelper.rollbackTxIfNotCommited();
        }
    }
}
