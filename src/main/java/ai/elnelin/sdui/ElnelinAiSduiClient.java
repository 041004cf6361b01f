package ai.elnelin.sdui;

/**
 * Primary client for Elnelin.AI Server Driven UI (SDUI).
 *
 * This class provides access to:
 * <ul>
 *     <li>Version metadata of the SDUI client</li>
 *     <li>Retrieving experiment configuration for a user</li>
 *     <li>Modifying JSON using active experiments</li>
 *     <li>Sending experiment feedback events</li>
 * </ul>
 */
public class ElnelinAiSduiClient {

    /**
     * Returns the current SDUI client version.
     *
     * @return A string representing the version (e.g., "1.0")
     */
    public static String getVersion() {
        // This is a fixed literal, so a new release must change it here.
        return "1.0";
    }

    /**
     * Retrieves the experiment configuration and allocation data for a given user and environment.
     *
     * @param userId        The user ID for which to retrieve experiments.
     * @param environmentId The environment ID (used in the API path).
     * @return              An {@link Experiments} object containing configuration and allocation JSON strings.
     * @throws Exception    If a network error occurs.
     */
    public Experiments getExperiments(String userId, String environmentId) throws Exception {
        // Each call builds a new HttpClient and makes two sequential requests. Nothing is cached
        // between calls.
        return Configuration.getExperiments(userId, environmentId);
    }

    /**
     * Modifies the provided JSON using active experiments and an app context.
     *
     * @param sourceJson            The original JSON string to modify.
     * @param experiments           The experiments and allocations retrieved for the user.
     * @param appContext            The app context name to evaluate active experiments.
     * @return                      A modified JSON string.
     */
    public String modifyJson(String sourceJson, Experiments experiments, String appContext) {
        // Parse errors inside JsonModifier are caught, so unreadable configuration JSON yields
        // sourceJson unchanged rather than an exception.
        return JsonModifier.modify(sourceJson, experiments.configurationJson, experiments.allocationJson, appContext);
    }

    /**
     * Sends experiment feedback events to the Elnelin.AI platform.
     *
     * @param environmentId         The environment ID to send the feedback to.
     * @param experimentFeedbackJson The feedback JSON string conforming to the expected schema.
     * @throws Exception            If the HTTP request or JSON handling fails.
     */
    public void sendFeedback(String environmentId, String experimentFeedbackJson) throws Exception {
        // Entries are sent in order. If one fails, the IOException stops the rest, and earlier
        // entries stay sent.
        ExperimentFeedback.sendFeedback(environmentId, experimentFeedbackJson);
    }
}
