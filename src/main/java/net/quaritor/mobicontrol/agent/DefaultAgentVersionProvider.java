/*
 * Concrete provider with the base behavior unchanged, so its version label stays absent.
 */
package net.quaritor.mobicontrol.agent;

public class DefaultAgentVersionProvider extends AgentVersionProvider {
}
