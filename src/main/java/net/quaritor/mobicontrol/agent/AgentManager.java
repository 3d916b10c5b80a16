/*
 * Central holder of agent activation and connection state. It reads and writes activation state,
 * user name, config-ready and AD timeout values in secure storage, and keeps auth user, password
 * and a setup-applied flag only in memory. It answers whether enough connection configuration
 * exists and reacts to three message bus actions. After startup it imports root certificates,
 * applies setup settings if no configuration is found, and restarts the agent if configuration is
 * still missing. A device-ready action sets config-ready, and an agent wipe clears connection,
 * comm and stored sections.
 */
package net.quaritor.mobicontrol.agent;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.util.Map;

import net.quaritor.comm.connection.CommConnection;
import net.quaritor.comm.connection.CommManager;
import net.quaritor.comm.connection.ConnectionSettings;
import net.quaritor.comm.connection.ServerVersion;
import net.quaritor.mobicontrol.annotation.Internal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.IntentAction;
import net.quaritor.mobicontrol.messagebus.IntentFilterSpec;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageFactory;
import net.quaritor.mobicontrol.messagebus.ReceiverException;
import net.quaritor.mobicontrol.messagebus.ReceiverRegistration;
import net.quaritor.mobicontrol.restart.AgentRestarter;
import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.util.Base64Codec;
import net.quaritor.mobicontrol.util.IniSettings;
import net.quaritor.ssl.RootCertificateManager;

import org.jetbrains.annotations.NotNull;

@ReceiverRegistration
public class AgentManager {
    /**
     * Stored as an integer; a missing value counts as 0, which isStateUnset treats as not
     * activated.
     */
    public static final SettingKey ACTIVATION_STATE = SettingKey.create("Activation", "State");
    @Internal
    static final SettingKey USER_NAME = SettingKey.create("_private", "UserName");
    @Internal
    static final SettingKey CONFIG_READY = SettingKey.create("_private", "configReady");
    @Internal
    static final SettingKey AD_AUTH_TIMEOUT = SettingKey.create("Connection", "ADAuthenticationTimeOut");

    /**
     * Auth user and password start as null and live only in this instance, not in secure storage.
     */
    private String authUser;
    private String authPassword;
    /**
     * Set or cleared by applySetupSettings; it records only whether the last attempt found setup
     * entries.
     */
    private boolean setupApplied;
    private final RootCertificateManager rootCertificateManager;
    private final AgentRestarter agentRestarter;
    private final CommManager commManager;
    private final ConnectionSettings connectionSettings;
    private final Logger logger;
    private final SetupFinder setupFinder;
    private final MessageBus eventBus;
    private final SecureStorage settingsStorage;
    private final CommConnection commConnection;

    /**
     * Wall-clock milliseconds taken when this instance is built; AgentManager is bound as a
     * singleton, so this is when it was first created.
     */
    private final long startTime;

    @Inject
    public AgentManager(@NotNull final SecureStorage settingsStorage,
                        @NotNull final Logger logger,
                        @NotNull final MessageBus eventBus,
                        @NotNull final SetupFinder setupFinder,
                        @NotNull final ConnectionSettings connectionSettings,
                        @NotNull final RootCertificateManager rootCertificateManager,
                        @NotNull final AgentRestarter agentRestarter,
                        @NotNull final CommManager commManager,
                        @NotNull final CommConnection commConnection) {
        this.connectionSettings = connectionSettings;
        this.rootCertificateManager = rootCertificateManager;
        this.logger = logger;
        this.setupFinder = setupFinder;
        this.eventBus = eventBus;
        this.settingsStorage = settingsStorage;
        this.agentRestarter = agentRestarter;
        this.commManager = commManager;
        this.commConnection = commConnection;
        startTime = System.currentTimeMillis();
    }

    public boolean hasServerAddress() {
        return !Base64Codec.isEmpty(connectionSettings.getServerAddress().orNull());
    }

    public boolean isStateUnset() {
        // A missing value falls back to 0, so no Activation/State entry means unset; any nonzero
        // value counts as set.
        return settingsStorage.getValue(ACTIVATION_STATE)
                .getInteger()
                .or(0) == 0;
    }

    public int getAuthTimeout(final int defaultValue) {
        // The caller's default is used only when no integer is stored, e.g. getAuthTimeout(30)
        // returns 30 on a fresh device.
        return settingsStorage.getValue(AD_AUTH_TIMEOUT)
                .getInteger()
                .or(defaultValue);
    }

    public boolean hasConnectionConfiguration() {
        logger.debug("[ConnectionSettings][hasConnectionConfiguration] - begin");

        // Reloads connection settings before reading them, so each call reflects the latest load
        // rather than values read earlier.
        connectionSettings.load();

        logger.debug("[ConnectionSettings][hasConnectionConfiguration] - continuing");

        boolean hasDs = commManager.hasDeploymentServers();
        String siteName = connectionSettings.getSiteName().orNull();
        String deviceClass = connectionSettings.getDeviceClass().orNull();
        String agentName = connectionSettings.getAgentName().orNull();
        // True when at least one of agent name or device class is non-empty; the site name is read
        // only for the log.
        boolean configured = !(Base64Codec.isEmpty(agentName) && Base64Codec.isEmpty(deviceClass));

        logger.debug("[ConnectionSettings][hasConnectionConfiguration] - hasDs: %s, siteName: %s, deviceClass: %s, agentName: %s", hasDs, siteName, deviceClass, agentName);

        // Deployment servers are also required: device class set but no deployment servers still
        // gives false.
        configured = hasDs && configured;

        logger.debug("[ConnectionSettings][hasConnectionConfiguration] - end - configuredFlag?: %s", configured);

        return configured;
    }


    /**
     * Synchronized so concurrent calls run one at a time.
     */
    public synchronized void applySetupSettings() {
        final IniSettings setup = setupFinder.readMcSetup();

        // A null or empty setup clears the flag and writes nothing to storage.
        if (setup == null || setup.size() == 0) {
            markSetupNotApplied();
            return;
        }

        // The flag is set before any entry is written, so it is already true if a write throws.
        markSetupApplied();

        for (final Map.Entry<String, Object> entry : setup.asMap().entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            // Keys go to SettingKey.create as they stand and every value is stored as its toString
            // text.
            settingsStorage.setValue(SettingKey.create(key), SettingValue.of(value.toString()));
        }

        // The bus notice goes out only after all entries are stored; certificates are imported
        // last, after the new settings are in storage.
        eventBus.sendMessage(Message2.create("net.quaritor.mobicontrol.agent.mcsetup.set"), MessageFactory.create());

        rootCertificateManager.importCertificatesFromSettingsStorage();
    }

    public String getUserName() {
        // A missing user name reads as an empty string.
        return settingsStorage.getValue(USER_NAME).getString().or("");
    }

    public void setUserName(final String userName) {
        settingsStorage.setValue(USER_NAME, SettingValue.of(userName));
    }

    public long getStartTime() {
        return startTime;
    }

    public String getAuthUser() {
        return authUser;
    }

    public void setAuthUser(final String authUser) {
        this.authUser = authUser;
    }

    /**
     * Retrieves user's authentication password.
     *
     * @return user's authentication password
     */
    public String getAuthPassword() {
        return authPassword;
    }

    /**
     * Sets user's authentication password.
     *
     * @param authPassword user's authentication password
     */
    public void setAuthPassword(final String authPassword) {
        this.authPassword = authPassword;
    }

    /**
     * Clears user's authentication password.
     */
    public void clearAuthPassword() {
        authPassword = "";
    }

    public boolean isSetupApplied() {
        return setupApplied;
    }

    public void markSetupApplied() {
        setupApplied = true;
    }

    public void markSetupNotApplied() {
        setupApplied = false;
    }

    public boolean isRemoteAccessEnabled() {
        return connectionSettings.isRemoteAccessEnabled();
    }

    public void setRemoteAccessEnabled(final boolean enabled) {
        connectionSettings.setRemoteAccessEnabled(enabled);
    }

    public boolean isConfigReady() {
        // A missing flag reads as false until the device-ready action or setConfigReady stores a
        // value.
        return settingsStorage.getValue(CONFIG_READY)
                .getBoolean()
                .or(false);
    }

    @IntentFilterSpec(@IntentAction("net.quaritor.mobicontrol.lifecycle.post_startup"))
    public void onPostStartup() throws ReceiverException {
        // Auth user is reset to empty on each startup, replacing the initial null.
        setAuthUser("");
        rootCertificateManager.importCertificatesFromSettingsStorage();
        // Setup settings are applied only when the stored configuration is incomplete; the second
        // check runs on the reloaded settings, and only a still-incomplete result restarts the
        // agent.
        if (!hasConnectionConfiguration()) {
            applySetupSettings();
            if (!hasConnectionConfiguration()) {
                agentRestarter.restart();
            }
        }
    }

    @IntentFilterSpec(@IntentAction("net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY"))
    public void onConfigReady() {
        setConfigReady(true);
    }

    @IntentFilterSpec(@IntentAction("net.quaritor.mobicontrol.agentWipe"))
    public void onAgentWipe() {
        // In-memory state is cleared through each component first; stored values are then removed,
        // so isStateUnset becomes true and isConfigReady false.
        connectionSettings.clear();
        commConnection.reset();
        commManager.clear();

        settingsStorage.removeValue(ConnectionSettings.CONNECTION_KEY);
        settingsStorage.removeValue(CONFIG_READY);
        settingsStorage.removeValue(ACTIVATION_STATE);
        settingsStorage.deleteSection("Device");
        settingsStorage.deleteSection("Info");
    }

    public void setConfigReady(final boolean value) {
        // Logs the same message for true and false values.
        logger.debug("[AgentManager] - Config Received");
        settingsStorage.setValue(CONFIG_READY, SettingValue.of(value));
    }

    public void resetAuthenticationData() {
        logger.debug("[AgentManager][resetAuthenticationData] Resetting auth data");
        // Clears the stored user name and the in-memory auth user; the auth password is left as
        // is.
        setUserName("");
        setAuthUser("");
    }

    @NotNull
    public String getServerVersion() {
        final Optional<ServerVersion> serverVersion = commManager.getServerInfo().getVersion();

        // Empty string when the server info carries no version.
        return (serverVersion.isPresent() ? serverVersion.get()
                .getVersionName() : "");
    }

    @NotNull
    public String getDomainOrEmpty() {
        return connectionSettings.getSiteName()
                .or("");
    }

    @NotNull
    public String getDeviceClassOrEmpty() {
        return connectionSettings.getDeviceClass()
                .or("");
    }
}
