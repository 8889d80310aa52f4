/*
 * Lets one thread block in awaitCompletion until another calls complete. Both methods synchronize
 * on this object, and notifyAll wakes every waiter.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserver.tds.TdsTokenReader;

import java.sql.SQLException;

// A cancel sent for one reader's request. It is complete once the connection clears it, when the
// DONE that acknowledges the attention arrives.
public class CancelRequest
{
    // The reader whose request is cancelled.
    public final TdsTokenReader reader;

    // False while a reader is reading the stream.
    private volatile boolean active = true;

    /**
     * Set once by complete and never reset, so awaitCompletion returns at once after completion.
     */
    private boolean completed;

    public CancelRequest(TdsTokenReader reader)
    {
        this.reader = reader;
    }

    /**
     * active is volatile, so a value set by one thread is seen by another without locking.
     */
    public void setActive(boolean active)
    {
        this.active = active;
    }

    // Called by the connection when it clears or replaces this request.
    public synchronized void complete()
    {
        completed = true;
        notifyAll();
    }

    // Wait until the attention has been acknowledged.
    public synchronized void awaitCompletion() throws SQLException
    {
        try {
            // The loop rechecks completed after every wakeup, so a spurious wakeup does not end
            // the wait early.
            while (!completed) {
                wait();
            }
        } catch (InterruptedException e) {
            throw new SQLException(e);
        }
    }
}
