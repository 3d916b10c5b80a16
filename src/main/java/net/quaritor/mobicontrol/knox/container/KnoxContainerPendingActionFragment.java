/*
 * Pending-action fragment bound by annotation to the action that opens the container creation
 * dialog.
 */
package net.quaritor.mobicontrol.knox.container;

import net.quaritor.mobicontrol.pendingaction.fragment.PendingActionFragment;
import net.quaritor.mobicontrol.pendingaction.fragment.PendingAction;

@PendingAction(value = "net.quaritor.mobicontrol.knox.container.OPEN_CONTAINER_CREATION_DIALOG")
public class KnoxContainerPendingActionFragment extends PendingActionFragment {
}
