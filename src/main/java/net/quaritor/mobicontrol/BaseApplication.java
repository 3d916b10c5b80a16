/*
 * Starts the agent when Android creates the application object. onCreate reads the device's info,
 * lets ModuleSelector turn FEATURE_MODULES into the module instances that fit that device and the
 * secure storage, adds a CoreModule, and builds one Guice injector. The injector lives in a static
 * field that receivers and activities read through getInjector, so it is null until onCreate has
 * run. After the build, every binding whose key class is marked as a listener is instantiated and
 * registered on the MessageBus. Only then are STARTUP and POST_STARTUP sent, in that order, so the
 * registered listeners receive both.
 */
package net.quaritor.mobicontrol;

import android.app.Application;

import com.google.common.collect.ImmutableList;
import com.google.inject.Binding;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.quaritor.mobicontrol.admin.AdminModule;
import net.quaritor.mobicontrol.admin.Afw60CertifiedDeviceAdminModule;
import net.quaritor.mobicontrol.agent.AgentModule;
import net.quaritor.mobicontrol.auth.Afw70ManagedProfileAuthModule;
import net.quaritor.mobicontrol.auth.AuthModule;
import net.quaritor.mobicontrol.certificate.AfwCertificateModule;
import net.quaritor.mobicontrol.certificate.KnoxCertificateModule;
import net.quaritor.mobicontrol.certificate.SamsungMdm2CertificateModule;
import net.quaritor.mobicontrol.certificate.SamsungMdm5CertificateModule;
import net.quaritor.mobicontrol.certificate.SotiMdmCertificateModule;
import net.quaritor.mobicontrol.certificate.SonyCertificateModule;
import net.quaritor.mobicontrol.certificate.ZebraCertificateModule;
import net.quaritor.mobicontrol.device.DeviceInfo;
import net.quaritor.mobicontrol.efota.SamsungEfotaModule;
import net.quaritor.mobicontrol.foregroundservice.DozeExemptionModule;
import net.quaritor.mobicontrol.foregroundservice.ForegroundControllerModule;
import net.quaritor.mobicontrol.foregroundservice.ForegroundServiceModule;
import net.quaritor.mobicontrol.foregroundservice.ProvisionAwareDozeExemptionModule;
import net.quaritor.mobicontrol.foregroundservice.ProvisionAwareForegroundServiceModule;
import net.quaritor.mobicontrol.knox.container.KnoxContainerModule;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.macro.MacroModule;
import net.quaritor.mobicontrol.messagebus.IntentFilterSpec;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.ReceiverRegistration;
import net.quaritor.mobicontrol.module.ModuleSelector;
import net.quaritor.mobicontrol.platform.DeviceInfoProvider;
import net.quaritor.mobicontrol.sdcard.SdCardModule;
import net.quaritor.mobicontrol.settings.SecureStorage;

/**
 * The agent's start: builds the injector from the core module and the feature modules that fit
 * the device, subscribes every bound listener to the bus, then sends the startup messages.
 */
public class BaseApplication extends Application {
    /**
     * Action of the first message sent after listeners are registered;
     * AgentServiceManager.startAgent sends it again when the agent is restarted.
     */
    public static final String STARTUP = "net.quaritor.mobicontrol.service.startup";
    /**
     * Sent right after STARTUP; Afw60CertifiedDeviceAdminReceiver also sends it, with an extra
     * flag, when the administrator is enabled.
     */
    public static final String POST_STARTUP = "net.quaritor.mobicontrol.lifecycle.post_startup";

    /**
     * Every feature module of the app; the selection takes those that fit the device.
     */
    static final List<Class<? extends Module>> FEATURE_MODULES = ImmutableList.<Class<? extends Module>>of(
            ForegroundControllerModule.class,
            DozeExemptionModule.class,
            ForegroundServiceModule.class,
            ProvisionAwareDozeExemptionModule.class,
            ProvisionAwareForegroundServiceModule.class,
            KnoxContainerModule.class,
            SamsungEfotaModule.class,
            AuthModule.class,
            Afw70ManagedProfileAuthModule.class,
            MacroModule.class,
            SdCardModule.class,
            SotiMdmCertificateModule.class,
            AfwCertificateModule.class,
            AdminModule.class,
            Afw60CertifiedDeviceAdminModule.class,
            AgentModule.class,
            SonyCertificateModule.class,
            ZebraCertificateModule.class,
            SamsungMdm2CertificateModule.class,
            SamsungMdm5CertificateModule.class,
            KnoxCertificateModule.class);

    /**
     * Written once in onCreate and read by code the injector does not create, such as the admin
     * dialog and the admin receiver.
     */
    private static Injector injector;
    private final Logger logger = new Logger();

    public static Injector getInjector() {
        return injector;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final DeviceInfo device = new DeviceInfoProvider(this).getInfo();
        // The selector gets the class list and returns module instances; only these features are
        // logged below, not the CoreModule.
        final List<Module> features = new ModuleSelector(device, new SecureStorage(this)).select(FEATURE_MODULES);
        final List<Module> modules = new ArrayList<>(features);
        // CoreModule is always added, whatever the selection, because it binds the Context,
        // DeviceInfo, executor and command maps that the feature modules use or add to.
        modules.add(new CoreModule(this, device));
        for (final Module module : features) {
            logger.info("[BaseApplication][onCreate] module taken: %s", module.getClass().getSimpleName());
        }
        // A binding error in any chosen module makes Guice throw here, before any listener is
        // registered or any message is sent.
        injector = Guice.createInjector(modules);

        final MessageBus messageBus = injector.getInstance(MessageBus.class);
        // Registration must come before the two messages; a listener registered afterwards would
        // miss STARTUP and POST_STARTUP.
        registerListeners(messageBus);
        messageBus.sendMessage(Message2.create(STARTUP));
        messageBus.sendMessage(Message2.create(POST_STARTUP));
    }

    /**
     * Subscribes each bound {@link ReceiverRegistration} class and each bound {@link MessageListener}
     * with a class-level {@link IntentFilterSpec}, once per instance.
     */
    private static void registerListeners(final MessageBus messageBus) {
        // Duplicates are judged by identity, not equals: a singleton reached through several
        // bindings is registered once, while two distinct but equal objects are both registered.
        final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        for (final Binding<?> binding : new ArrayList<>(injector.getAllBindings().values())) {
            // The raw class of the binding key is tested, so an interface binding counts only if
            // the interface itself carries the annotation, not the class it is bound to.
            final Class<?> type = binding.getKey().getTypeLiteral().getRawType();
            // Example: a class with ReceiverRegistration is taken whatever it implements; a
            // MessageListener without IntentFilterSpec is skipped.
            final boolean isListener = type.isAnnotationPresent(ReceiverRegistration.class)
                    || MessageListener.class.isAssignableFrom(type) && type.isAnnotationPresent(IntentFilterSpec.class);
            if (isListener) {
                // For an unscoped binding this creates a fresh instance, so the registered
                // listener is a different object from the one other classes get injected.
                final Object instance = binding.getProvider().get();
                if (registered.add(instance)) {
                    messageBus.register(instance);
                }
            }
        }
    }
}
