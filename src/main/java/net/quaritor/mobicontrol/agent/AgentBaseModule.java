/*
 * Guice module base that binds the agent manager and the agent service manager as singletons and
 * registers three singleton script commands under the names scripts call them by. AgentModule
 * calls this configure first and then adds its own bindings.
 */
package net.quaritor.mobicontrol.agent;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.agent.command.ForegroundModeCommand;
import net.quaritor.mobicontrol.agent.command.PingCommand;
import net.quaritor.mobicontrol.agentservice.AgentServiceManager;
import net.quaritor.mobicontrol.enrollment.command.EnrollCommand;
import net.quaritor.mobicontrol.module.FeatureModule;

public abstract class AgentBaseModule extends FeatureModule {
    @Override
    protected void configure() {
        bind(AgentManager.class).in(Singleton.class);
        bind(AgentServiceManager.class).in(Singleton.class);

        getScriptCommandBinder().addBinding("mc_ping").to(PingCommand.class).in(Singleton.class);
        getScriptCommandBinder().addBinding("__enroll").to(EnrollCommand.class).in(Singleton.class);
        getScriptCommandBinder().addBinding("foregroundmode").to(ForegroundModeCommand.class).in(Singleton.class);
    }
}
