/*
 * Wires the auth feature into the Guice injector when the module is installed under its "auth"
 * tag: the Auth-annotated AuthPolicyProcessor resolves to PasswordPolicyProcessor, three script
 * commands are registered by name in the shared script-command map, and the password-change
 * listener is kept as a single instance.
 */
package net.quaritor.mobicontrol.auth;

import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;

import net.quaritor.mobicontrol.auth.command.BaseSetAuthCommand;
import net.quaritor.mobicontrol.auth.command.DefaultSetAuthCommand;
import net.quaritor.mobicontrol.auth.command.ResetPasswordCommand;
import net.quaritor.mobicontrol.auth.command.UnlockCommand;
import net.quaritor.mobicontrol.auth.receiver.PasswordOrPolicyChangedListener;
import net.quaritor.mobicontrol.cu.AuthPolicyProcessor;
import net.quaritor.mobicontrol.module.DefaultModule;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.FeatureTag;
import net.quaritor.mobicontrol.script.ScriptCommand;

/**
 * The password and lock commands and the password-policy listener of a device.
 */
@FeatureTag(AuthModule.TAG)
@DefaultModule
public class AuthModule extends FeatureModule {
    static final String TAG = "auth";

    @Override
    protected void configure() {
        // Code that injects an @Auth AuthPolicyProcessor gets PasswordPolicyProcessor; this module
        // binds no unannotated AuthPolicyProcessor.
        bind(AuthPolicyProcessor.class).annotatedWith(Auth.class).to(PasswordPolicyProcessor.class);
        final MapBinder<String, ScriptCommand> commands = getScriptCommandBinder();
        commands.addBinding(BaseSetAuthCommand.NAME).to(DefaultSetAuthCommand.class);
        commands.addBinding(ResetPasswordCommand.NAME).to(ResetPasswordCommand.class);
        commands.addBinding(UnlockCommand.NAME).to(UnlockCommand.class);
        // As a singleton, every injection point shares one listener instance and its state.
        bind(PasswordOrPolicyChangedListener.class).in(Singleton.class);
    }
}
