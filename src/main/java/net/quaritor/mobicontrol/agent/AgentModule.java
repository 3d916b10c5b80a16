/*
 * Concrete agent module that keeps the base bindings through super.configure, then binds
 * AgentVersion to the default provider and SetupFinder to AgentMcSetupFinder, both as singletons.
 */
package net.quaritor.mobicontrol.agent;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.FeatureTag;
import net.quaritor.mobicontrol.module.RequiresFlag;

@RequiresFlag(true)
@FeatureTag("agent")
public class AgentModule extends AgentBaseModule {
    @Override
    protected void configure() {
        super.configure();

        bind(AgentVersion.class).toProvider(DefaultAgentVersionProvider.class).in(Singleton.class);
        bind(SetupFinder.class).to(AgentMcSetupFinder.class).in(Singleton.class);
    }
}
