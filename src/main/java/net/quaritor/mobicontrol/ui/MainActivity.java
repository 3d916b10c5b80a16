/*
 * Builds the agent's screen in code: a title, a column of pending actions rebuilt on every resume,
 * and an area below that fills the rest of the height and takes the admin gesture. Collaborators
 * come from the application's shared injector each time they are used rather than being kept in
 * fields. Tapping an action runs it through the manager and rebuilds the list at once, and
 * showPendingActionFragment lays a screen part over the whole content.
 */
package net.quaritor.mobicontrol.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;

import java.util.Map;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.AdminModeGestureDelegate;
import net.quaritor.mobicontrol.admin.AdminModeGestureView;
import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.fragment.PendingActionFragment;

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
        // Height 0 with weight 1 gives the gesture area all the vertical space left after the
        // title and the rows.
        layout.addView(createAdminModeGestureView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here, not in onCreate, picks up actions added or executed while the screen
        // was in the background.
        showPendingActions();
    }

    /**
     * One row (title and detail) per pending action; tapping it runs the action's worker.
     */
    private void showPendingActions() {
        final PendingActionManager manager = BaseApplication.getInjector().getInstance(PendingActionManager.class);
        // Old rows are dropped first, so repeated calls never show an action twice.
        pendingActions.removeAllViews();
        for (final PendingAction action : manager.getAll()) {
            final TextView row = new TextView(this);
            row.setText(action.getTitle() + "\n" + action.getDetail());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // After the action runs the list is rebuilt, so an action the manager no
                    // longer lists disappears from the screen.
                    manager.execute(action);
                    showPendingActions();
                }
            });
            pendingActions.addView(row);
        }
    }

    /**
     * The area whose gesture asks for the admin password; clickable, so that it gets the whole gesture.
     */
    private AdminModeGestureView createAdminModeGestureView() {
        final Injector injector = BaseApplication.getInjector();
        final AdminModeGestureView view = new AdminModeGestureView(this,
                injector.getInstance(AdminModeGestureDelegate.class), injector.getInstance(Logger.class));
        view.setClickable(true);
        return view;
    }

    /**
     * Shows the screen part bound to the pending action of this id; false when none is bound.
     */
    public boolean showPendingActionFragment(final String actionId) {
        // The TypeLiteral names the full generic map type, which a plain class literal can't, to
        // fetch the map of providers keyed by action id.
        final Provider<PendingActionFragment> fragment = BaseApplication.getInjector()
                .getInstance(Key.get(new TypeLiteral<Map<String, Provider<PendingActionFragment>>>() { }))
                .get(actionId);
        if (fragment == null) {
            return false;
        }
        // The part is added over android.R.id.content with the id as its tag, and commitNow
        // applies the transaction before returning.
        getFragmentManager().beginTransaction().add(android.R.id.content, fragment.get(), actionId).commitNow();
        return true;
    }
}
