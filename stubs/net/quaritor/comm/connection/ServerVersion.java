package net.quaritor.comm.connection;

/**
 * Stand-in for the comm library's server version (the maker's library, not served).
 */
public class ServerVersion {
    private final String versionName;

    public ServerVersion(final String versionName) {
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }
}
