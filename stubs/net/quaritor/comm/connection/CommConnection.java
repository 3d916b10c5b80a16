package net.quaritor.comm.connection;

import com.google.inject.Singleton;

/**
 * Stand-in for the comm library's connection to the deployment server (the maker's library, not
 * served): the stand-in queues nothing, so a reset has nothing to drop.
 */
@Singleton
public class CommConnection {
    public void reset() {
    }
}
