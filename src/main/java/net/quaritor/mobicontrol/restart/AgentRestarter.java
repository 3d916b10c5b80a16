/*
 * Restarts the agent by stopping it through AgentServiceManager at once and handing a start to
 * TaskScheduler for 30 seconds later.
 */
package net.quaritor.mobicontrol.restart;

import com.google.inject.Inject;

import java.util.concurrent.TimeUnit;

import net.quaritor.mobicontrol.agentservice.AgentServiceManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.scheduler.TaskScheduler;

/**
 * Restarts the agent: stops it now and starts it again after a pause.
 */
public class AgentRestarter {
    /**
     * 30 seconds, which is 30,000 ms; package-private, so code in the same package can read it.
     */
    static final long RESTART_DELAY_MS = TimeUnit.SECONDS.toMillis(30);

    private final AgentServiceManager agentServiceManager;
    private final TaskScheduler scheduler;
    private final Logger logger;

    @Inject
    public AgentRestarter(final AgentServiceManager agentServiceManager, final TaskScheduler scheduler, final Logger logger) {
        this.agentServiceManager = agentServiceManager;
        this.scheduler = scheduler;
        this.logger = logger;
    }

    public void restart() {
        logger.info("[AgentRestarter][restart] restarting the agent in %s ms", RESTART_DELAY_MS);
        // The stop runs before the start is scheduled, and each restart call schedules its own
        // start.
        agentServiceManager.stopAgent();
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                agentServiceManager.startAgent();
            }
        }, RESTART_DELAY_MS);
    }
}
