/*
 * Runtime annotation for module classes, so module-loading code can read by reflection whether a
 * module needs its feature flag on or off.
 */
package net.quaritor.mobicontrol.module;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The state a module's feature flag must have; a flag is on unless the setting Features.<tag> turns it off.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequiresFlag {
    boolean value();
}
