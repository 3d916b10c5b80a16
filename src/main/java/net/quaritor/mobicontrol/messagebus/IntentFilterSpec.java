/*
 * Runtime retention lets MessageBus read it by reflection; it is not @Inherited, so the bus walks
 * the superclasses itself to collect class-level specs.
 */
package net.quaritor.mobicontrol.messagebus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The targets a {@link MessageListener} class, or a method of a {@link ReceiverRegistration}
 * class, receives.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface IntentFilterSpec {
    IntentAction[] value();
}
