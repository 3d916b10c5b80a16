package net.quaritor.mobicontrol.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;

/**
 * The agent's screen: the app's name, then the pending actions, each of which the user can tap.
 */
public class MainActivity extends Activity {
    private LinearLayout pendingActions;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView title = new TextView(this);
        title.setText(R.string.app_name);
        layout.addView(title);
        pendingActions = new LinearLayout(this);
        pendingActions.setOrientation(LinearLayout.VERTICAL);
        layout.addView(pendingActions);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showPendingActions();
    }

    /**
     * One row (title and detail) per pending action; tapping it runs the action's worker.
     */
    private void showPendingActions() {
        final PendingActionManager manager = BaseApplication.getInjector().getInstance(PendingActionManager.class);
        pendingActions.removeAllViews();
        for (final PendingAction action : manager.getAll()) {
            final TextView row = new TextView(this);
            row.setText(action.getTitle() + "\n" + action.getDetail());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    manager.execute(action);
                    showPendingActions();
                }
            });
            pendingActions.addView(row);
        }
    }
}
