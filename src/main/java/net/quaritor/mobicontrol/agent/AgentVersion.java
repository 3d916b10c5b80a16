/*
 * Immutable agent version holding revision, build number, major, minor and an optional label. It
 * formats these into a display string and packs them into one integer.
 */
package net.quaritor.mobicontrol.agent;

import com.google.common.base.Optional;

import org.jetbrains.annotations.NotNull;

public class AgentVersion {

    private static final short SHIFT_MAJOR = 24;
    private static final short SHIFT_MINOR = 16;

    private static final int MINOR_MASK = 0xFF;
    private static final int BUILD_MASK = 0xFFFF;

    private final int revision;

    private final int buildNumber;

    private final int majorVersion;

    private final int minorVersion;

    private final Optional<String> versionLabel;

    public AgentVersion(final int revision, final int majorVersion, final int minorVersion, @NotNull final Optional<String> versionLabel) {
        // Uses the revision as the build number too.
        this(revision, revision, majorVersion, minorVersion, versionLabel);
    }

    public AgentVersion(final int revision, final int buildNumber, final int majorVersion, final int minorVersion, @NotNull final Optional<String> versionLabel) {
        this.revision = revision;
        this.buildNumber = buildNumber;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.versionLabel = versionLabel;
    }

    public int getRevision() {
        return revision;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public String getDisplayVersion() {
        // Minor is split into its tens and units digits. Example: major 13, minor 50, build 1327
        // prints "13.5.0 Build 1327"; a zero or negative minor prints 0.0.
        final int minor = (minorVersion > 0 ? minorVersion / 10 : 0);
        final int patch = (minorVersion > 0 ? minorVersion % 10 : 0);
        return String.format("%d.%d.%d Build %d", majorVersion, minor, patch, buildNumber);
    }

    public int encode() {
        // Major fills the top byte, the low 8 bits of minor come next, and the low 16 bits of
        // revision go at the bottom; build number is not used. Example 13, 50, 1327: 218103808 +
        // 3276800 + 1327 = 221381935.
        return majorVersion << SHIFT_MAJOR | (minorVersion & MINOR_MASK) << SHIFT_MINOR | (revision & BUILD_MASK);
    }

    public String getFullVersionString() {
        // An absent label leaves a trailing space after the display version.
        return String.format("%s %s", getDisplayVersion(), versionLabel.or(""));
    }

    @Override
    public String toString() {
        // Revision and label are left out of this text.
        return "AgentVersion{" +
                "buildNumber=" + buildNumber +
                ", majorVersion=" + majorVersion +
                ", minorVersion=" + minorVersion +
                '}';
    }
}
