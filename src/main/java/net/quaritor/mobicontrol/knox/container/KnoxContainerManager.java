/*
 * Wraps the Knox enterprise container API for the containers this app owns. It asks for containers
 * to be created or removed, checks whether a container exists and is owned, and hands out a
 * per-container manager. Ownership is never cached: getEnterpriseContainerManager,
 * isContainerExistsAndOwnerIsValid and isOwnerOfContainer all end in getOwnedContainerIds, which
 * queries Knox for its own containers on each call. Creation and deletion results come back later
 * through callbacks that only write a log line.
 */
package net.quaritor.mobicontrol.knox.container;

import android.os.Bundle;
import android.util.Log;

import com.google.inject.Inject;
import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseContainerObject;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Preconditions;
import net.quaritor.mobicontrol.util.func.collections.ListMapper;
import net.quaritor.mobicontrol.util.func.functions.Mapper;

public class KnoxContainerManager {
    private final EnterpriseKnoxManager knoxManager;
    private final Logger logger;


    @Inject
    public KnoxContainerManager(final EnterpriseKnoxManager knoxManager, final Logger logger) {
        this.knoxManager = knoxManager;
        this.logger = logger;
    }

    /**
     * Fails the precondition check unless the container both exists and is in the owned set. A
     * caller therefore only gets a manager for one of its own containers, and each call costs an
     * ownership lookup.
     */
    public EnterpriseContainerManager getEnterpriseContainerManager(final int nativeId) {
        Preconditions.checkArgument(isContainerExistsAndOwnerIsValid(nativeId), "container with nativeId " + nativeId + " should exist.");

        return knoxManager.getEnterpriseContainerManager(nativeId);
    }

    //////////////////////////////////////////////Container creation/deletion//////////////////////////////////////////////////

    public boolean requestContainerCreation() {
        // The callback only logs the status code and bundle. The boolean this method returns is
        // createContainer's immediate answer, not the final outcome, which arrives later in
        // updateStatus.
        final EnterpriseContainerCallback callback = new EnterpriseContainerCallback() {
            @Override
            public void updateStatus(final int statusCode, final Bundle resultData) {
                Log.d("soti", "[KnoxContainerManager][updateStatus]" + "Got notification on container creation: " + statusCode + " bundle: " + resultData.toString());
            }
        };

        return EnterpriseContainerManager.createContainer(callback);
    }

    /**
     * As with creation, the boolean is removeContainer's immediate answer for the container's
     * native id. The later status is only logged by the callback.
     */
    public boolean requestContainerDeletion(final KnoxContainer container) {
        final EnterpriseContainerCallback callback = new EnterpriseContainerCallback() {
            @Override
            public void updateStatus(final int statusCode, final Bundle resultData) {
                Log.d("soti", "[KnoxContainerManager][requestContainerDeletion] Container deletion: " + statusCode + " bundle: " + resultData.toString());
            }
        };

        return EnterpriseContainerManager
            .removeContainer(container.getNativeId(), callback);
    }

    /**
     * The existence check runs first and short-circuits, so the owned list is only queried for a
     * container that exists.
     */
    public boolean isContainerExistsAndOwnerIsValid(final int containerId) {
        return EnterpriseContainerManager.doesContainerExists(containerId) && isOwnerOfContainer(containerId);
    }

    public boolean isOwnerOfContainer(final int containerId) {
        return getOwnedContainerIds().contains(containerId);
    }

    /**
     * A null array from getOwnContainers counts as no containers and logs a warning, so callers
     * get an empty set rather than an exception. Each container object maps to its id, and
     * duplicate ids collapse into one entry in the set.
     */
    public Set<Integer> getOwnedContainerIds() {
        final EnterpriseContainerObject[] enterpriseContainerObjects = EnterpriseContainerManager.getOwnContainers();

        final List<EnterpriseContainerObject> enterpriseContainerObjectList;
        if (enterpriseContainerObjects == null) {
            enterpriseContainerObjectList = Collections.emptyList();

            logger.warn("[KnoxContainerManager][getOwnedContainerIds] Knox API does not return list of own containers");
        } else {
            enterpriseContainerObjectList = Arrays.asList(enterpriseContainerObjects);
        }

        return ListMapper.of(enterpriseContainerObjectList)
            .map(new Mapper<Integer, EnterpriseContainerObject>() {
                @Override
                public Integer map(final EnterpriseContainerObject item) {
                    return item.getContainerId();
                }
            }).toSet();
    }
}
