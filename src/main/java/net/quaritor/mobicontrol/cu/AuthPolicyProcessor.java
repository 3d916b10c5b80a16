/*
 * Failures come back as an AuthProcessorException rather than as a boolean result.
 */
package net.quaritor.mobicontrol.cu;

/**
 * Applies or wipes the stored auth policy, and reports the outcome on the message bus.
 */
public interface AuthPolicyProcessor {
    void applyWithReporting() throws AuthProcessorException;

    void wipeWithReporting() throws AuthProcessorException;
}
