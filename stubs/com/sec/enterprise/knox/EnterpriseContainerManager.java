package com.sec.enterprise.knox;

import android.os.Bundle;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Knox SDK's container manager (Samsung's vendor SDK, not served). The device's
 * containers are kept in memory; creation and removal answer the callback with the container id.
 */
public class EnterpriseContainerManager {
    private static final int CONTAINER_CREATION_SUCCESS = 0;
    private static final int CONTAINER_REMOVE_SUCCESS = 1;
    private static final String CONTAINER_ID = "containerid";

    private static final Map<Integer, EnterpriseContainerObject> CONTAINERS = new TreeMap<>();
    private static int nextId = 1;

    public static synchronized boolean createContainer(final EnterpriseContainerCallback callback) {
        final int id = nextId++;
        CONTAINERS.put(id, new EnterpriseContainerObject(id));
        // The callback runs before the call returns, whereas Knox reports container creation
        // later, once the container has been made.
        callback.updateStatus(CONTAINER_CREATION_SUCCESS, result(id));
        return true;
    }

    public static synchronized boolean removeContainer(final int containerId, final EnterpriseContainerCallback callback) {
        if (CONTAINERS.remove(containerId) == null) {
            return false;
        }
        callback.updateStatus(CONTAINER_REMOVE_SUCCESS, result(containerId));
        return true;
    }

    public static synchronized boolean doesContainerExists(final int containerId) {
        return CONTAINERS.containsKey(containerId);
    }

    /**
     * The containers this admin created; no other admin creates any here.
     */
    public static synchronized EnterpriseContainerObject[] getOwnContainers() {
        return CONTAINERS.values().toArray(new EnterpriseContainerObject[0]);
    }

    private static Bundle result(final int containerId) {
        final Bundle bundle = new Bundle();
        bundle.putInt(CONTAINER_ID, containerId);
        return bundle;
    }
}
