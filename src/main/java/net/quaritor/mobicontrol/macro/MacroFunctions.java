/*
 * Holds shared Guava predicates over mount points; the class carries only constants and cannot be
 * instantiated.
 */
package net.quaritor.mobicontrol.macro;

import com.google.common.base.Predicate;

import net.quaritor.mobicontrol.sdcard.MountPoint;

/**
 * Predicates the macros apply to mount points.
 */
public final class MacroFunctions {
    /**
     * A mount point is external when its volume is removable.
     */
    public static final Predicate<MountPoint> IS_EXTERNAL_MOUNT = new Predicate<MountPoint>() {
        @Override
        public boolean apply(final MountPoint mountPoint) {
            // Decided solely by MountPoint.isRemovable.
            return mountPoint.isRemovable();
        }
    };

    private MacroFunctions() {
    }
}
