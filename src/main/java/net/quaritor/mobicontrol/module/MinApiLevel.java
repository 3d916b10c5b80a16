/*
 * ModuleSelector checks it against the running device and also adds it to a module's specificity,
 * so the higher level wins among modules that hold.
 */
package net.quaritor.mobicontrol.module;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The lowest Build.VERSION.SDK_INT a module runs on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MinApiLevel {
    int value();
}
