/*
 * Guice provider that builds a new AgentVersion on each get call with revision and build 1327,
 * major 13 and minor 50. The label comes from getVersionLabel, which subclasses may override; here
 * it is absent.
 */
package net.quaritor.mobicontrol.agent;

import com.google.common.base.Optional;
import com.google.inject.Provider;

import org.jetbrains.annotations.NotNull;

public abstract class AgentVersionProvider implements Provider<AgentVersion> {
    @NotNull
    @Override
    public AgentVersion get() {
        return createAgentVersion();
    }

    @NotNull
    public AgentVersion createAgentVersion() {
        return new AgentVersion(1327, 13, 50, getVersionLabel());
    }

    protected Optional<String> getVersionLabel() {
        return Optional.absent();
    }
}
