package ai.elnelin.sdui;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Utility class to retrieve experiment configuration and allocation data.
 *
 * This class is responsible for directly fetching:
 * <ul>
 *     <li>Experiment configuration (definition of variables, apps, etc.)</li>
 *     <li>Allocation data (which variables are active for the user)</li>
 * </ul>
 */
class Configuration {

    /**
     * Base address of the participants API, read on every call from the system property
     * elnelin.participants.url; unset, the elnelin.ai server.
     */
    static String participantsUrl() {
        return System.getProperty("elnelin.participants.url", "https://participants.elnelin.ai/v1/");
    }

    /**
     * Fetches experiment configuration and allocation data for a user.
     *
     * @param userId   The user ID for which to retrieve experiment data.
     * @param envId    The environment ID used in the Elnelin API path.
     * @return         An Experiments object containing raw configuration and allocation JSON.
     * @throws Exception If a network error occurs.
     */
    public static Experiments getExperiments(String userId, String envId) throws Exception {
        // Create a new HttpClient instance
        HttpClient client = HttpClient.newHttpClient();

        // Construct the configuration endpoint URI
        URI configUri = URI.create(participantsUrl() + envId + "/" + userId + "/configuration.json");
        // Both calls reuse this client and run one after another. The allocation request is only
        // sent after the configuration body has been read.
        HttpRequest configRequest = HttpRequest.newBuilder()
                .uri(configUri)
                .GET()
                .build();

        // Send GET request to get the configuration and capture the response
        HttpResponse<String> configResponse = client.send(configRequest, HttpResponse.BodyHandlers.ofString());
        // The status code is not inspected. Whatever body comes back is stored as text and parsed
        // later by JsonModifier.
        String configurationJson = configResponse.body();

        // Construct the allocation endpoint URI
        URI allocUri = URI.create(participantsUrl() + envId + "/" + userId + "/allocations");
        HttpRequest allocRequest = HttpRequest.newBuilder()
                .uri(allocUri)
                .GET()
                .build();

        // Send GET request to get the allocations and capture the response
        HttpResponse<String> allocResponse = client.send(allocRequest, HttpResponse.BodyHandlers.ofString());
        String allocationJson = allocResponse.body();

        // Pack both JSONs into an Experiments object
        Experiments exps = new Experiments();
        // These fields are package-private, so only classes in ai.elnelin.sdui can fill or read
        // them.
        exps.configurationJson = configurationJson;
        exps.allocationJson = allocationJson;

        // Return the Experiments object with both JSON strings
        return exps;
    }
}
