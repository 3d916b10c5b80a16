package net.quaritor.mobicontrol.annotation;

import java.lang.annotation.Documented;

/**
 * Marks a member that is visible only for the package and its tests.
 */
@Documented
public @interface Internal {
}
