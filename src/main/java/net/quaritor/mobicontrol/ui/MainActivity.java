package net.quaritor.mobicontrol.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Injector;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.AdminModeGestureDelegate;
import net.quaritor.mobicontrol.admin.AdminModeGestureView;
import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.logging.Logger;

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
        layout.addView(createAdminModeGestureView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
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
}
