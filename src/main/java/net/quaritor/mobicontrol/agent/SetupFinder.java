/*
 * One-method source of mcsetup settings; where they come from is left to the implementation.
 */
package net.quaritor.mobicontrol.agent;

import net.quaritor.mobicontrol.util.IniSettings;

/**
 * Finds the agent's setup (mcsetup) settings; empty when there are none.
 */
public interface SetupFinder {
    IniSettings readMcSetup();
}
