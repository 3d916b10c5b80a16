package com.sec.enterprise.knox;

import android.os.Bundle;

/**
 * Stand-in for the Knox SDK's container callback (Samsung's vendor SDK, not served): told the
 * status of a container creation or removal.
 */
public abstract class EnterpriseContainerCallback {
    public abstract void updateStatus(int statusCode, Bundle resultData);
}
