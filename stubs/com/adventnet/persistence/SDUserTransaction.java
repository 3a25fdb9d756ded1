/* Stand-in for the persistence framework's JTA transaction: between begin() and commit() or
 * rollback() every write of the thread goes through one database connection. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Binds a connection with auto-commit off to the thread from begin() until commit() or rollback()
 * ends and closes it.
 */
public class SDUserTransaction implements UserTransaction {

    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> ROLLBACK_ONLY = new ThreadLocal<>();

    /** The connection of the thread's open transaction, or null. */
    static Connection current() {
        return CONNECTION.get();
    }

    @Override
    public void begin() throws SystemException {
        if (CONNECTION.get() != null) {
            throw new SystemException("A transaction is already open on this thread");
        }
        try {
            Connection con = RelationalAPI.getInstance().getConnection();
            con.setAutoCommit(false);
            CONNECTION.set(con);
        } catch (SQLException e) {
            throw (SystemException) new SystemException(e.getMessage()).initCause(e);
        }
    }

    @Override
    public void commit() throws SystemException {
        if (Boolean.TRUE.equals(ROLLBACK_ONLY.get())) {
            rollback();
            // JTA signals this case with RollbackException, but this stub throws SystemException.
            throw new SystemException("The transaction was marked for rollback");
        }
        end(true);
    }

    @Override
    public void rollback() throws SystemException {
        end(false);
    }

    private void end(boolean commit) throws SystemException {
        Connection con = CONNECTION.get();
        CONNECTION.remove();
        ROLLBACK_ONLY.remove();
        if (con == null) {
            throw new IllegalStateException("No transaction is open on this thread");
        }
        try (con) {
            if (commit) {
                con.commit();
            } else {
                con.rollback();
            }
        } catch (SQLException e) {
            throw (SystemException) new SystemException(e.getMessage()).initCause(e);
        }
    }

    @Override
    public void setRollbackOnly() {
        ROLLBACK_ONLY.set(Boolean.TRUE);
    }

    @Override
    public int getStatus() {
        if (CONNECTION.get() == null) {
            return Status.STATUS_NO_TRANSACTION;
        }
        return Boolean.TRUE.equals(ROLLBACK_ONLY.get()) ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
    }

    /**
     * The seconds are ignored here, unlike JTA, where they set the time-out of transactions begun
     * later.
     */
    @Override
    public void setTransactionTimeout(int seconds) {
        // the database server's own statement time-outs apply
    }
}
