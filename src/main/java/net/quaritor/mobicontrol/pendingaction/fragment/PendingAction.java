/*
 * Runtime annotation read by PendingActionFragment.getPendingActionId; its simple name matches the
 * pendingaction PendingAction class, so code that uses both needs a qualified name.
 */
package net.quaritor.mobicontrol.pendingaction.fragment;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The id of the pending action a {@link PendingActionFragment} is shown for.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PendingAction {
    String value();
}
