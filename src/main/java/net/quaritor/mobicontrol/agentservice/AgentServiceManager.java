/*
 * Restarts the agent in place with bus messages: stopAgent sends only SHUT_DOWN, while startAgent
 * repeats the two messages BaseApplication sends at launch, in the same order. It registers no
 * listeners; it relies on those registered at launch.
 */
package net.quaritor.mobicontrol.agentservice;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * Stops and starts the agent's service: the shutdown message, then the startup messages the
 * listeners wait for.
 */
public class AgentServiceManager {
    public static final String SHUT_DOWN = "net.quaritor.mobicontrol.service.shut_down";

    private final MessageBus messageBus;
    private final Logger logger;

    @Inject
    public AgentServiceManager(final MessageBus messageBus, final Logger logger) {
        this.messageBus = messageBus;
        this.logger = logger;
    }

    public void stopAgent() {
        logger.info("[AgentServiceManager][stopAgent] stopping the agent");
        messageBus.sendMessage(Message2.create(SHUT_DOWN));
    }

    public void startAgent() {
        logger.info("[AgentServiceManager][startAgent] starting the agent");
        messageBus.sendMessage(Message2.create(BaseApplication.STARTUP));
        // POST_STARTUP follows STARTUP, in the same order as at launch.
        messageBus.sendMessage(Message2.create(BaseApplication.POST_STARTUP));
    }
}
