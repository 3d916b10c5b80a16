package net.quaritor.mobicontrol.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;

import java.util.Map;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.pendingaction.fragment.PendingActionFragment;

/**
 * The agent's screen.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView title = new TextView(this);
        title.setText(R.string.app_name);
        layout.addView(title);
        setContentView(layout);
    }

    /**
     * Shows the screen part bound to the pending action of this id; false when none is bound.
     */
    public boolean showPendingActionFragment(final String actionId) {
        final Provider<PendingActionFragment> fragment = BaseApplication.getInjector()
                .getInstance(Key.get(new TypeLiteral<Map<String, Provider<PendingActionFragment>>>() { }))
                .get(actionId);
        if (fragment == null) {
            return false;
        }
        getFragmentManager().beginTransaction().add(android.R.id.content, fragment.get(), actionId).commitNow();
        return true;
    }
}
