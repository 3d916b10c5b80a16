/*
 * Turns Knox container broadcasts into messages on the app's message bus. For each matched action
 * it sends a Message2 that carries the intent's extras, converted to ContainerExtras. The logger
 * and message bus are not set by a constructor: injectMembers fills them from the application
 * injector at the start of every onReceive. An action that matches none of the branches is logged
 * but forwards nothing.
 */
package net.quaritor.mobicontrol.knox.container;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;
import com.google.inject.Injector;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.ContainerExtras;
import net.quaritor.mobicontrol.util.ExtrasConverter;

public class KnoxContainerReceiver extends BroadcastReceiver {

    /**
     * This is the only action kept as a named constant, and it maps to CONTAINER_UNLOCKED.
     */
    private static final String INTENT_CONTAINER_UNLOCKED_BY_ADMIN = "enterprise.container.unlocked";

    /**
     * Stays null until injectMembers runs in onReceive.
     */
    @Inject
    private MessageBus messageBus;
    @Inject
    private Logger logger;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Injector injector = BaseApplication.getInjector();
        // This must run before the logger or message bus is used, because both fields are null
        // until members are injected.
        injector.injectMembers(this);

        logger.debug("[KnoxContainerReceiver][onReceive] - begin - intent: %s", intent.toUri(0));

        // A missing extras bundle is replaced with an empty one, so ExtrasConverter always gets a
        // non-null bundle.
        final Bundle bundle = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        ContainerExtras containerExtras = ExtrasConverter.fromBundle(bundle);

        // Forward Knox container broadcasts to the message bus
        if (intent.getAction().equals("enterprise.container.created.nonactive")) {
            // Every forwarded message has an empty second argument. The branches differ only in
            // the message action name they send.
            messageBus.sendMessage(new Message2("net.quaritor.mobicontrol.knox.container.CONTAINER_CREATED_SUCCESS", "", containerExtras));
        } else if (intent.getAction().equals("enterprise.container.setup.success")) {
            messageBus.sendMessage(new Message2("net.quaritor.mobicontrol.knox.container.CONTAINER_SETUP_SUCCESS", "", containerExtras));
        } else if (intent.getAction().equals("enterprise.container.setup.failure")) {
            messageBus.sendMessage(new Message2("net.quaritor.mobicontrol.knox.container.CONTAINER_SETUP_FAILURE", "", containerExtras));
        } else if (intent.getAction().equals("enterprise.container.uninstalled")) {
            messageBus.sendMessage(new Message2("net.quaritor.mobicontrol.knox.container.CONTAINER_REMOVED", "", containerExtras));
        } else if (intent.getAction().equals("enterprise.container.unmountfailure")) {
            messageBus.sendMessage(new Message2("net.quaritor.mobicontrol.knox.container.CONTAINER_REMOVE_UNMOUNT_FAILURE", "", containerExtras));
        } else if (intent.getAction().equals("enterprise.container.locked")) {
            messageBus.sendMessage(new Message2("net.quaritor.mobicontrol.knox.container.CONTAINER_LOCKED", "", containerExtras));
        } else if (intent.getAction().equals(INTENT_CONTAINER_UNLOCKED_BY_ADMIN)) {
            messageBus.sendMessage(new Message2("net.quaritor.mobicontrol.knox.container.CONTAINER_UNLOCKED", "", containerExtras));
        } else if (intent.getAction().equals("enterprise.container.cancelled")) {
            messageBus.sendMessage(new Message2("net.quaritor.mobicontrol.knox.container.CONTAINER_CANCELLED", "", containerExtras));
        }

        // Logged for every broadcast that gets past the branches, whether or not a message was
        // sent.
        logger.debug("[KnoxContainerReceiver][onReceive] - end");
    }
}
