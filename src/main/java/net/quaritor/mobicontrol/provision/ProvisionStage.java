/*
 * Pairs stage names with the integer ProvisionStateSource stores; COMPLETED_PROVISION is 1.
 */
package net.quaritor.mobicontrol.provision;

/**
 * A stage of the device's provisioning, by its stored number.
 */
public enum ProvisionStage {
    COMPLETED_PROVISION(1);

    private final int stage;

    ProvisionStage(final int stage) {
        this.stage = stage;
    }

    public int getStage() {
        return stage;
    }
}
