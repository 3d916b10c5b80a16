/*
 * Gates admin-only actions on one in-memory flag. The flag starts from
 * DeviceAdministrationManager.isAdminActive() when the object is built, and activateAdmin and
 * deactivateAdmin change it afterwards. execute either runs the action or returns the action's
 * fallback. execute and every read or write of the flag share the object's monitor, so the flag
 * cannot change while an action is running. A separate silent-activation flag is stored here too,
 * but execute never reads it.
 */
package net.quaritor.mobicontrol.admin;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * This class handles admin rights for MC runnables. 
 * 
 */
public class AdminContext {
    /**
     * Set once in the constructor. Later changes in device admin status reach this field only
     * through activateAdmin and deactivateAdmin.
     */
    private boolean isMyAdminActive;
    private boolean isSilentlyActivated;
    private final Logger logger;

    @Inject
    public AdminContext(@NotNull final Logger logger,
                        @NotNull final DeviceAdministrationManager deviceAdministrationManager) {
        this.logger = logger;
        this.isMyAdminActive = deviceAdministrationManager.isAdminActive();
        this.isSilentlyActivated = false;
    }

    /**
     * This method will execute passed runnable if admin rights were granted for this MC or will execute default method
     * that must be implemented inside any runnable.
     * 
     * @param adminAction
     *            Runnable that will be executed only if MC has admin rights
     */
    public synchronized <V, T extends Throwable> V execute(final AdminRunnableWithResult<V, T> adminAction) throws T {
        final V result;
        // The monitor is held while adminAction.run() executes, so a long action blocks
        // deactivateAdmin and other synchronized callers until it returns. Exceptions of type T
        // propagate unchanged.
        if (isMyAdminActive) {
            result = adminAction.run();
        } else {
            logger.debug("Execution of admin action '" + adminAction.describe() + "' requested with disabled admin. Falling back to default values.");
            // The fallback value is returned as the result, so callers always get a value and
            // cannot tell from it which branch ran.
            result = adminAction.getDefault();
        }
        return result;
    }

    /**
     * This method indicates if admin mode is active or not.
     * 
     * @return True if admin mode is active false if not
     */
    public synchronized boolean isAdminActive() {
        return this.isMyAdminActive;
    }

    /**
     * Sets admin mode to true.
     */
    public synchronized void activateAdmin() {
        logger.info(AdminContext.class + " activated.");
        this.isMyAdminActive = true;
    }

    /**
     * Sets admin mode to false.
     */
    public synchronized void deactivateAdmin() {
        logger.info(AdminContext.class + " deactivated.");
        this.isMyAdminActive = false;
    }

    /**
     * Method indicates whether admin mode was activated silently.
     * 
     * @return true if admin mode was activated silently, otherwise returns false
     */
    public boolean isSilentlyActivated() {
        return isSilentlyActivated;
    }

    /**
     * Method to set whether admin mode was silently activated.
     * 
     * @param isSilentlyActivated true if it is silentlyActivated and false if not
     */
    public void setSilentlyActivated(final boolean isSilentlyActivated) {
        this.isSilentlyActivated = isSilentlyActivated;
    }
}
