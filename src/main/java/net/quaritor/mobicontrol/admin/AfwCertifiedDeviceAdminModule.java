/*
 * Template module whose configure only calls bindDeviceAdminReceiver, so each subclass chooses
 * which receiver class is bound under the Admin qualifier.
 */
package net.quaritor.mobicontrol.admin;

import com.google.inject.AbstractModule;

/**
 * Device-admin support for certified Android for Work devices; subclasses bind the receiver.
 */
public abstract class AfwCertifiedDeviceAdminModule extends AbstractModule {
    @Override
    protected void configure() {
        bindDeviceAdminReceiver();
    }

    /**
     * Binds the {@link Admin} BroadcastReceiver of the app.
     */
    protected abstract void bindDeviceAdminReceiver();
}
