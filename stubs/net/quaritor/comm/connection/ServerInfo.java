package net.quaritor.comm.connection;

import com.google.common.base.Optional;

/**
 * Stand-in for the comm library's server information (the maker's library, not served): what
 * the deployment server has reported; nothing until it reports.
 */
public class ServerInfo {
    private final Optional<ServerVersion> version;

    public ServerInfo(final Optional<ServerVersion> version) {
        this.version = version;
    }

    public Optional<ServerVersion> getVersion() {
        return version;
    }
}
