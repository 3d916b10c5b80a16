/*
 * Builds its views in code and redraws them for every intent: onCreate and onNewIntent both pass
 * the intent to show, which picks the screen from the dialog_type extra. The OK button hands the
 * typed password to AdminModeDirector, fetched from the static injector. The activity never
 * finishes itself after a successful password; it finishes only when an intent whose type is not 1
 * or 2 arrives.
 */
package net.quaritor.mobicontrol.admin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.core.R;

/**
 * The admin password dialog: dialog_type 1 asks for the admin password, 2 shows the progress
 * message given, 3 closes.
 */
public class AdminModeDialogActivity extends Activity {
    static final int ASK_PASSWORD = 1;
    static final int SHOW_PROGRESS = 2;
    static final int CLOSE = 3;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then return this intent rather than the one that first started the
        // activity.
        setIntent(intent);
        show(intent);
    }

    private void show(final Intent intent) {
        // A missing extra counts as CLOSE, so an intent without dialog_type finishes the activity,
        // and so does any value other than 1 or 2.
        final int type = intent.getIntExtra("dialog_type", CLOSE);
        if (type == ASK_PASSWORD) {
            askPassword();
        } else if (type == SHOW_PROGRESS) {
            final TextView progress = new TextView(this);
            // The extra holds a string resource id, not text; without it the unknown string is
            // shown.
            progress.setText(intent.getIntExtra("progress_message", R.string.unknown));
            setContentView(progress);
        } else {
            finish();
        }
    }

    private void askPassword() {
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView prompt = new TextView(this);
        prompt.setText(R.string.admin_password_prompt);
        final EditText password = new EditText(this);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A wrong password leaves the dialog open for another try.
                final AdminModeDirector director = BaseApplication.getInjector().getInstance(AdminModeDirector.class);
                // The director is looked up at click time because the system, not the injector,
                // creates this activity.
                if (!director.tryEnterAdminMode(password.getText().toString())) {
                    // Only the field is reset after a failed try; after a successful one nothing
                    // here changes the screen.
                    password.setText("");
                }
            }
        });
        layout.addView(prompt);
        layout.addView(password);
        layout.addView(ok);
        setContentView(layout);
    }
}
