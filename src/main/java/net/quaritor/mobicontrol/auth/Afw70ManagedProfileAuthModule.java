/*
 * Auth feature variant for managed profiles. Its annotations give it AuthModule's feature tag and
 * require managed-profile ownership and API level N. It binds the Auth-qualified policy processor
 * to the profile processor. It sends the set-auth command to the profile's own command, and the
 * reset-password and unlock commands to commands that report they are not supported.
 */
package net.quaritor.mobicontrol.auth;

import android.os.Build;

import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;

import net.quaritor.mobicontrol.auth.command.Afw70ManagedProfileSetAuthCommand;
import net.quaritor.mobicontrol.auth.command.BaseSetAuthCommand;
import net.quaritor.mobicontrol.auth.command.InvalidResetPasswordCommand;
import net.quaritor.mobicontrol.auth.command.InvalidUnlockCommand;
import net.quaritor.mobicontrol.auth.command.ResetPasswordCommand;
import net.quaritor.mobicontrol.auth.command.UnlockCommand;
import net.quaritor.mobicontrol.auth.receiver.Afw70ManagedProfilePasswordOrPolicyChangedListener;
import net.quaritor.mobicontrol.cu.AuthPolicyProcessor;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.FeatureTag;
import net.quaritor.mobicontrol.module.MinApiLevel;
import net.quaritor.mobicontrol.module.OwnershipRequirement;
import net.quaritor.mobicontrol.platform.DeviceOwnership;
import net.quaritor.mobicontrol.script.ScriptCommand;

/**
 * The auth feature of a managed profile (Android 7.0 and later): profile policies count, and the
 * passcode may not be reset or cleared, so those commands report themselves not supported.
 */
@FeatureTag(AuthModule.TAG)
@OwnershipRequirement(DeviceOwnership.AFW_MANAGED_PROFILE)
@MinApiLevel(Build.VERSION_CODES.N)
public class Afw70ManagedProfileAuthModule extends FeatureModule {
    @Override
    protected void configure() {
        bind(AuthPolicyProcessor.class).annotatedWith(Auth.class).to(Afw70ManagedProfilePasswordPolicyProcessor.class);
        // This adds to the map binder CoreModule creates; if another chosen module binds the same
        // command name, Guice reports a duplicate key when the injector is built, unless
        // duplicates are permitted.
        final MapBinder<String, ScriptCommand> commands = getScriptCommandBinder();
        commands.addBinding(BaseSetAuthCommand.NAME).to(Afw70ManagedProfileSetAuthCommand.class);
        commands.addBinding(ResetPasswordCommand.NAME).to(InvalidResetPasswordCommand.class);
        commands.addBinding(UnlockCommand.NAME).to(InvalidUnlockCommand.class);
        // Singleton scope gives one listener instance; BaseApplication registers it on the bus
        // only if its class carries the listener annotations.
        bind(Afw70ManagedProfilePasswordOrPolicyChangedListener.class).in(Singleton.class);
    }
}
