package com.tellario.core.model.identity;

import com.tellario.core.model.Instance;
import com.tellario.core.model.context.DAGContext;

/**
 * Reads the current instance and root DAG context from the current principal's properties.
 */
public class BasePrincipalHelper {

    public static final String CURRENT_INSTANCE_KEY = "dagp.user.currentinstance";
    public static final String CURRENT_ROOT_DAG_CONTEXT_KEY = "dagp.user.currentrootdagcontext";

    public static Instance getCurrentInstance() {
        return (Instance) BasePrincipal.getCurrent().getProperty(CURRENT_INSTANCE_KEY);
    }

    public static DAGContext getCurrentRootDAGContext() {
        return (DAGContext) BasePrincipal.getCurrent().getProperty(CURRENT_ROOT_DAG_CONTEXT_KEY);
    }
}
