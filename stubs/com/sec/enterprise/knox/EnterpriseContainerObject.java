package com.sec.enterprise.knox;

/**
 * Stand-in for the Knox SDK's container record (Samsung's vendor SDK, not served).
 */
public class EnterpriseContainerObject {
    private final int containerId;

    EnterpriseContainerObject(final int containerId) {
        this.containerId = containerId;
    }

    public int getContainerId() {
        return containerId;
    }
}
