package net.quaritor.comm.connection;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the comm library's connection to the deployment server (the maker's library, not
 * served): holds the packets waiting to go out until the connection is reset.
 */
@Singleton
public class CommConnection {
    private final List<byte[]> pendingPackets = new ArrayList<>();

    /**
     * Drops the connection's pending state.
     */
    public synchronized void reset() {
        pendingPackets.clear();
    }
}
