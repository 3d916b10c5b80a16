package net.quaritor.mobicontrol.foregroundservice;

/**
 * Base implementation: every method does nothing and isDozeExemptionActive returns false;
 * subclasses override what they support.
 */
public class ForegroundController {
    /**
     * Run foreground service.
     */
    public void startForegroundService() { }

    /**
     * Stop foreground service.
     */
    public void stopForegroundService() { }

    /**
     * Disable Doze mode for the app.
     */
    public void startDozeExemption() { }

    /**
     * Stop disabling Doze mode for the app.
     */
    public void stopDozeExemption() { }

    /**
     * Check if Doze exemption is active.
     *
     * @return true if Doze exemption is active.
     */
    public boolean isDozeExemptionActive() {
        return false;
    }
}
