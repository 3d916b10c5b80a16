/*
 * Kept at runtime so that ModuleSelector can group candidate modules by this value; modules
 * sharing a value compete, and at most one of them is installed.
 */
package net.quaritor.mobicontrol.module;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The feature a module serves; of the modules of one tag that hold for the device, the most specific is taken.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FeatureTag {
    String value();
}
