/*
 * Macro named logpath that returns the log path from agent settings on each request, with no
 * caching.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.environment.AgentSettings;

class LogPathMacro extends Macro {

    private final AgentSettings agentSettings;

    @Inject
    LogPathMacro(final AgentSettings agentSettings) {
        super("logpath");
        this.agentSettings = agentSettings;
    }

    @Override
    public String getValue() {
        return agentSettings.getLogPath();
    }
}
