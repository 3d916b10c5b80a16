/*
 * Routes messages to listeners. register turns a listener's annotations into Subscription entries,
 * each holding a target, the listener and either no method (use receive) or the annotated method.
 * sendMessage walks the list and delivers to every entry whose target equals the message's target.
 * The list is the only shared state; as a CopyOnWriteArrayList it lets a send iterate a snapshot,
 * so a registration made during delivery takes effect from the next send. A DsMessage skips the
 * subscriptions and goes out over the OutgoingConnection as type, severity number and text.
 */
package net.quaritor.mobicontrol.messagebus;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * The agent's message bus. Messages are delivered synchronously, on the sender's thread, to the
 * listeners subscribed to their target; a {@link DsMessage} goes to the deployment server.
 */
@Singleton
public class MessageBus {
    /**
     * Holds one entry per target per receiver; nothing removes entries, and registering the same
     * object twice adds its entries again, so it then receives each message twice.
     */
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final OutgoingConnection outgoingConnection;
    private final Logger logger;

    @Inject
    public MessageBus(final OutgoingConnection outgoingConnection, final Logger logger) {
        this.outgoingConnection = outgoingConnection;
        this.logger = logger;
    }

    public void sendMessage(final DsMessage message) {
        outgoingConnection.sendMessage(message.getType(), message.getSeverity().toInt(), message.getText());
    }

    public void sendMessage(final Message2 message) {
        sendMessage(message, MessageFactory.create());
    }

    public void sendMessage(final Message2 message, final MessageFactory options) {
        logger.debug("[MessageBus][sendMessage] %s", message);
        // Delivery follows registration order; a listener subscribed to one target several times,
        // by class spec and by method, gets one delivery per subscription.
        for (final Subscription subscription : subscriptions) {
            if (message.isAction(subscription.target)) {
                subscription.deliver(message);
            }
        }
    }

    /**
     * Subscribes a {@link MessageListener} by its (and its superclasses') class-level {@link IntentFilterSpec}, and each
     * {@link IntentFilterSpec} method of a {@link ReceiverRegistration} class.
     */
    public void register(final Object listener) {
        // A subclass's class-level spec adds to those of its superclasses.
        for (Class<?> type = listener.getClass(); listener instanceof MessageListener && type != null; type = type.getSuperclass()) {
            // Each class in the chain is read separately; since IntentFilterSpec is not inherited,
            // every spec counts only at the class that declares it, and a class without one adds
            // nothing.
            final IntentFilterSpec classSpec = type.getAnnotation(IntentFilterSpec.class);
            for (final IntentAction action : classSpec == null ? new IntentAction[0] : classSpec.value()) {
                subscriptions.add(new Subscription(action.value(), listener, null));
            }
        }
        // ReceiverRegistration is @Inherited, so a subclass of a marked class also has its
        // annotated methods subscribed, including those its superclasses declare.
        if (listener.getClass().isAnnotationPresent(ReceiverRegistration.class)) {
            for (final Method method : methodsOf(listener.getClass())) {
                // Lets deliver invoke private or package-private methods; without it, invoke
                // throws IllegalAccessException.
                method.setAccessible(true);
                // methodsOf returns only annotated methods, so the annotation here is never null.
                for (final IntentAction action : method.getAnnotation(IntentFilterSpec.class).value()) {
                    subscriptions.add(new Subscription(action.value(), listener, method));
                }
            }
        }
    }

    /**
     * The {@link IntentFilterSpec} methods of the class and its superclasses; an overridden method
     * counts once.
     */
    private static List<Method> methodsOf(final Class<?> type) {
        final List<Method> methods = new ArrayList<>();
        final Set<String> signatures = new HashSet<>();
        // Walks upward from the class, so an annotated override in a subclass is seen first and
        // kept. If only the superclass method is annotated, that Method is kept instead, and
        // invoke still dispatches to the override. Object is skipped.
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (final Method method : current.getDeclaredMethods()) {
                if (method.isAnnotationPresent(IntentFilterSpec.class)
                        && signatures.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
                    methods.add(method);
                }
            }
        }
        return methods;
    }

    /**
     * Inner class, so deliver can use the bus's logger.
     */
    private final class Subscription {
        private final String target;
        private final Object listener;
        private final Method method;

        private Subscription(final String target, final Object listener, final Method method) {
            this.target = target;
            this.listener = listener;
            this.method = method;
        }

        /**
         * A failing listener is logged, so the others still get the message.
         */
        private void deliver(final Message2 message) {
            try {
                // No method means a class-level subscription, which register creates only for
                // MessageListener objects, so the cast holds.
                if (method == null) {
                    ((MessageListener) listener).receive(message);
                } else if (method.getParameterTypes().length == 0) {
                    method.invoke(listener);
                } else {
                    // A method whose parameter cannot take a Message2 fails with
                    // IllegalArgumentException, which is logged below as a RuntimeException.
                    method.invoke(listener, message);
                }
            } catch (InvocationTargetException e) {
                // invoke wraps whatever the method threw; logging the cause keeps the listener's
                // own stack trace instead of the reflection wrapper.
                logger.error(e.getCause(), "[MessageBus][deliver] %s failed on %s", listener.getClass().getSimpleName(), message);
            } catch (ReceiverException | RuntimeException | IllegalAccessException e) {
                logger.error(e, "[MessageBus][deliver] %s failed on %s", listener.getClass().getSimpleName(), message);
            }
        }
    }
}
