/*
 * ModuleSelector reads it at runtime: a module holds when the device's ownerships include any
 * listed value, and carrying this annotation adds the most to its specificity.
 */
package net.quaritor.mobicontrol.module;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.quaritor.mobicontrol.platform.DeviceOwnership;

/**
 * The device ownerships a module serves; any one of them is enough.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OwnershipRequirement {
    DeviceOwnership[] value();
}
