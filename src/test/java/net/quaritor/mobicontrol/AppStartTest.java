/*
 * Robolectric tests that start the application and check its wiring through the shared injector:
 * the foreground controller chosen for the test device, failure for unbound or empty script lines,
 * and message bus delivery. The nested classes are test listeners: two register through a
 * class-level filter on test.target, the others through an annotated method.
 */
package net.quaritor.mobicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.quaritor.mobicontrol.foregroundservice.ForegroundController;
import net.quaritor.mobicontrol.foregroundservice.ForegroundServiceController;
import net.quaritor.mobicontrol.messagebus.IntentAction;
import net.quaritor.mobicontrol.messagebus.IntentFilterSpec;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.ReceiverException;
import net.quaritor.mobicontrol.messagebus.ReceiverRegistration;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startBuildsTheInjectorFromTheModulesThatFitTheDevice() {
        assertTrue(BaseApplication.getInjector().getInstance(ForegroundController.class) instanceof ForegroundServiceController);
    }

    @Test
    public void scriptLineNamingNoBoundCommandFails() {
        final ScriptExecutor executor = BaseApplication.getInjector().getInstance(ScriptExecutor.class);
        // Both an unknown command name and an empty line come back as FAILURE rather than
        // throwing.
        assertEquals(CommandResult.FAILURE, executor.execute("nosuchcommand arg"));
        assertEquals(CommandResult.FAILURE, executor.execute(""));
    }

    @Test
    public void busDeliversToListenersOfTheTargetAndSurvivesAFailingOne() {
        final MessageBus bus = BaseApplication.getInjector().getInstance(MessageBus.class);
        final Failing failing = new Failing();
        final Counting counting = new Counting();
        bus.register(failing);
        bus.register(counting);
        // Failing is registered first and throws, yet Counting still gets the message;
        // other.target reaches neither, so each count is 1.
        bus.sendMessage(Message2.create("test.target", "go"));
        bus.sendMessage(Message2.create("other.target"));
        assertEquals(1, failing.received);
        assertEquals(1, counting.received);
    }

    @Test
    public void overriddenReceiverMethodGetsEachMessageOnce() {
        final Overriding receiver = new Overriding();
        BaseApplication.getInjector().getInstance(MessageBus.class).register(receiver);
        BaseApplication.getInjector().getInstance(MessageBus.class).sendMessage(Message2.create("test.target"));
        // The subclass method repeats the superclass's filter and calls super, so one delivery
        // counts 1; a delivery for each annotated method would count 2.
        assertEquals(1, receiver.received);
    }

    /**
     * Counts calls to onTarget; the assertions read received directly.
     */
    @ReceiverRegistration
    static class Receiving {
        int received;

        @IntentFilterSpec(@IntentAction("test.target"))
        public void onTarget() {
            received++;
        }
    }

    static class Overriding extends Receiving {
        @Override
        @IntentFilterSpec(@IntentAction("test.target"))
        public void onTarget() {
            super.onTarget();
        }
    }

    @IntentFilterSpec(@IntentAction("test.target"))
    static class Failing implements MessageListener {
        int received;

        @Override
        public void receive(final Message2 message) throws ReceiverException {
            received++;
            // Throws after counting, so the count shows the message arrived even though the
            // listener failed.
            throw new ReceiverException("fails");
        }
    }

    @IntentFilterSpec(@IntentAction("test.target"))
    static class Counting implements MessageListener {
        int received;

        @Override
        public void receive(final Message2 message) {
            received++;
        }
    }
}
