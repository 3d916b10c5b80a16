/*
 * The empty @Target means it can only appear as a value inside another annotation, such as
 * IntentFilterSpec.
 */
package net.quaritor.mobicontrol.messagebus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One message target a listener subscribes to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface IntentAction {
    String value();
}
