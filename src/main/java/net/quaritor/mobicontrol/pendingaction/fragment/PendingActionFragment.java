/*
 * Base fragment whose view is a plain TextView showing the id taken from its subclass's
 * annotation.
 */
package net.quaritor.mobicontrol.pendingaction.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The screen part MainActivity shows for a pending action; its {@link PendingAction} names the
 * action, which the screen part shows.
 */
public abstract class PendingActionFragment extends Fragment {
    public String getPendingActionId() {
        // The annotation has no @Inherited, so the concrete runtime class itself must carry it;
        // otherwise getAnnotation returns null and this call throws.
        return getClass().getAnnotation(PendingAction.class).value();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final TextView text = new TextView(getActivity());
        text.setText(getPendingActionId());
        return text;
    }
}
