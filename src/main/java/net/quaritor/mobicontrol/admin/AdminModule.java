/*
 * Registers AdminModeDirector as a singleton, so the dialog's injector lookup and every injected
 * user share the one instance.
 */
package net.quaritor.mobicontrol.admin;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * Admin and user mode: the director listens on the bus and holds the shutdown receiver, so there
 * is one.
 */
public class AdminModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(AdminModeDirector.class).in(Singleton.class);
    }
}
