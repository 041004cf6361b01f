package ai.elnelin.sdui;

/**
 * Container class (struct) for experiment configuration and allocation data.
 *
 * This class holds raw JSON responses for:
 * <ul>
 *     <li>Experiment configuration</li>
 *     <li>Active allocations for a user</li>
 * </ul>
 */
public class Experiments {

    /** Raw JSON string representing full experiment configuration. */
    String configurationJson;

    /** Raw JSON string representing variable allocations for a specific user. */
    String allocationJson;
}
