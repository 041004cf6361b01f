package ai.elnelin.sdui;

import java.util.List;

/**
 * Container class (struct) for one active experiment, as read by {@link JsonModifier}
 * from the configuration and filled in from the user's allocation.
 */
public class Experiment {

    /** Experiment id from the configuration. */
    String id;

    /** Display name of the experiment, or its id when none is configured. */
    String experimentName;

    /** JavaScript run once for the whole experiment. */
    String experimentScript;

    /** User id of the allocation. */
    String uid;

    /** Experiment id of the allocation. */
    String eid;

    /** Id of the allocated variant combination. */
    String cid;

    /** Allocation group id. */
    String groupId;

    /** Ordinal of the allocation. */
    int ordinal;

    /** App contexts of this experiment that match the selected app context name. */
    List<AppContext> appContexts;
}
