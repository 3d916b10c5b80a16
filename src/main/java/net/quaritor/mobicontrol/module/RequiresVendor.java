/*
 * Runtime annotation for module classes that names the one Vendor a module needs;
 * Vendor.fromManufacturer maps unknown makers to GENERIC.
 */
package net.quaritor.mobicontrol.module;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.quaritor.mobicontrol.platform.Vendor;

/**
 * The device vendor a module needs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequiresVendor {
    Vendor value();
}
