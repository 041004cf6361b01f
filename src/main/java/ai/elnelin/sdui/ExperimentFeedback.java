/*
 * Turns a feedback JSON document into HTTP GET calls against the participants API. sendFeedback
 * reads the elnelin-ai array and routes each entry by its event-type: confirmation entries go to
 * handleConfirmation, every other type to handleConversion. Each handler first sends event
 * requests (one per experiment for confirmations, exactly one otherwise) and then one data request
 * whose messages array is built with the shared mapper and passed URL-encoded in the query string.
 * Any non-2xx response raises an IOException that stops the remaining entries.
 */
package ai.elnelin.sdui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * ExperimentFeedback is responsible for sending elnelin.ai experiment
 * feedback events to the elnelin.ai participants API.
 *
 * Supports:
 * - confirmations (also triggers 'data' calls)
 * - other event types like 'conversion'
 */
public class ExperimentFeedback {

    /**
     * The client and mapper are created once when the class loads and are reused by every request
     * this class sends.
     */
    private static final HttpClient client = HttpClient.newHttpClient();
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Sent as the client query value of every data request, appended without URL encoding.
     */
    private static final String CLIENT_NAME = "demo-client";

    /**
     * Parses and processes one or more feedback entries.
     *
     * @param envId        environment ID
     * @param feedbackJson JSON string that contains event data
     * @throws IOException if any request fails
     */
    public static void sendFeedback(String envId, String feedbackJson) throws IOException {
        try {
            // Malformed feedback makes readTree throw a JsonProcessingException, which is an
            // IOException, so it is wrapped by the catch below before any request is sent.
            JsonNode rootNode = mapper.readTree(feedbackJson);
            // path returns a missing node rather than null. A root without an elnelin-ai array
            // therefore sends nothing and raises no error.
            JsonNode elnelinArray = rootNode.path("elnelin-ai");

            if (elnelinArray.isArray()) {
                for (JsonNode node : elnelinArray) {
                    // A missing event-type gives empty text, which does not equal confirmation, so
                    // such an entry is handled as a conversion with an empty type.
                    String eventType = node.path("event-type").asText();
                    // The timestamp is taken once per entry, so every message and confirmation
                    // built for that entry carries the same value.
                    long timestamp = System.currentTimeMillis();

                    if ("confirmation".equals(eventType)) {
                        handleConfirmation(envId, node, timestamp);
                    } else {
                        handleConversion(envId, node, eventType, timestamp);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // InterruptedException is wrapped rather than rethrown, with the thread's interrupt
            // flag set again. Entries already processed stay sent; the rest are skipped.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new IOException("Failed to send feedback", e);
        }
    }

    private static void handleConfirmation(String envId, JsonNode node, long timestamp)
            throws IOException, InterruptedException {
        ArrayNode confirmations = mapper.createArrayNode();
        ArrayNode keysActive = mapper.createArrayNode();
        ArrayNode variantsActive = mapper.createArrayNode();

        // If experiments is missing, this loop runs zero times and no event request goes out, yet
        // the data request below is still sent.
        for (JsonNode experiment : node.path("experiments")) {
            // Missing uid, cid or eid become empty text rather than null, so sendEventRequest
            // still appends eid and cid, possibly as empty values.
            String uid = experiment.path("uid").asText();
            String cid = experiment.path("cid").asText();
            String eid = experiment.path("eid").asText();

            // Send confirmation event via GET to /events
            sendEventRequest(envId, "confirmation", uid, eid, cid);

            ObjectNode confirmation = mapper.createObjectNode();
            confirmation.put("cid", cid);
            confirmation.put("timestamp", timestamp);
            confirmations.add(confirmation);
        }

        // Populate active keys and variants
        for (JsonNode variable : node.path("variables")) {
            // asText on an object or array element yields empty text, so only scalar entries add
            // meaningful keys; the same holds for variants.
            keysActive.add(variable.asText());
        }
        for (JsonNode variant : node.path("variants")) {
            variantsActive.add(variant.asText());
        }

        // The data call is keyed by the first experiment's uid, so all experiments in one entry
        // are expected to share it. Without experiments it is empty text.
        String uid = node.path("experiments").path(0).path("uid").asText();
        // Example: experiments [{uid:"u1",cid:"c1",eid:"e1"}], variables ["a"] and no variants
        // give three messages whose values are [{cid:"c1",timestamp:t}], ["a"] and [], in that
        // order.
        ArrayNode messages = createBaseMessages(timestamp, confirmations, keysActive, variantsActive);
        sendDataRequest(envId, uid, messages);
    }

    private static void handleConversion(String envId, JsonNode node, String eventType, long timestamp)
            throws IOException, InterruptedException {
        // Unlike confirmations, the uid comes from the entry itself rather than from an
        // experiment.
        String uid = node.path("uid").asText();

        // Null eid and cid leave both parameters out of the event URL.
        sendEventRequest(envId, eventType, uid, null, null);

        // Create data message for non-confirmation event
        ArrayNode messages = mapper.createArrayNode();

        ObjectNode message = mapper.createObjectNode();
        // The message has the same shape createMessage builds, with key events and a one-element
        // value array [{type, timestamp}].
        message.put("type", "context.value.added");

        ObjectNode payload = mapper.createObjectNode();
        payload.put("key", "events");

        ArrayNode eventArray = mapper.createArrayNode();
        ObjectNode event = mapper.createObjectNode();
        event.put("type", eventType);
        event.put("timestamp", timestamp);
        eventArray.add(event);

        payload.set("value", eventArray);
        message.set("payload", payload);
        message.put("timestamp", timestamp);

        messages.add(message);

        sendDataRequest(envId, uid, messages);
    }

    /**
     * Always returns exactly three messages, each sharing the entry's timestamp.
     */
    private static ArrayNode createBaseMessages(
            long timestamp,
            ArrayNode confirmations,
            ArrayNode keysActive,
            ArrayNode variantsActive) {

        ArrayNode messages = mapper.createArrayNode();
        messages.add(createMessage("context.initialized", "experiments.confirmations", confirmations, timestamp));
        messages.add(createMessage("context.value.added", "keys.active", keysActive, timestamp));
        messages.add(createMessage("context.value.added", "variants.active", variantsActive, timestamp));

        return messages;
    }

    /**
     * The value array is attached as is, not copied, so it must not be changed after the message
     * is built.
     */
    private static ObjectNode createMessage(String type, String key, ArrayNode value, long timestamp) {
        ObjectNode message = mapper.createObjectNode();
        message.put("type", type);

        ObjectNode payload = mapper.createObjectNode();
        payload.put("key", key);
        payload.set("value", value);

        message.set("payload", payload);
        message.put("timestamp", timestamp);

        return message;
    }

    /**
     * eid and cid are added only when non-null. The query values are URL-encoded.
     */
    private static void sendEventRequest(String envId, String eventType, String uid, String eid, String cid)
            throws IOException, InterruptedException {

        // The base URL is read again on each call, so a changed system property applies to the
        // next request; an empty event type yields type= with no value.
        StringBuilder urlBuilder = new StringBuilder(Configuration.participantsUrl())
                .append(envId)
                .append("/events?type=")
                .append(URLEncoder.encode(eventType, StandardCharsets.UTF_8))
                .append("&uid=")
                .append(URLEncoder.encode(uid, StandardCharsets.UTF_8));

        if (eid != null) {
            urlBuilder.append("&eid=").append(URLEncoder.encode(eid, StandardCharsets.UTF_8));
        }
        if (cid != null) {
            urlBuilder.append("&cid=").append(URLEncoder.encode(cid, StandardCharsets.UTF_8));
        }

        String url = urlBuilder.toString();
        System.out.println("EVENT GET " + url);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .GET()
                .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // The body is included in the error text; sendFeedback wraps this IOException again, so
        // callers see it as the cause.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("Event HTTP request failed with status " + response.statusCode() + ": " + response.body());
        }
    }

    private static void sendDataRequest(String envId, String uid, ArrayNode messages)
            throws IOException, InterruptedException {

        String dataUrl = Configuration.participantsUrl() + envId + "/data";
        // The whole messages array travels in the query string; for example [] encodes to %5B%5D,
        // and longer entries give correspondingly longer URLs.
        String encodedMessages = URLEncoder.encode(messages.toString(), StandardCharsets.UTF_8);
        URI dataUri = URI.create(dataUrl + "?uid=" + URLEncoder.encode(uid, StandardCharsets.UTF_8) + "&client=" + CLIENT_NAME + "&messages=" + encodedMessages);

        // The logged URI contains the encoded messages and the uid.
        System.out.println("DATA GET " + dataUri);

        HttpRequest dataRequest = HttpRequest.newBuilder()
                .uri(dataUri)
                .GET()
                .build();

        HttpResponse<String> dataResponse = client.send(dataRequest, HttpResponse.BodyHandlers.ofString());
        if (dataResponse.statusCode() < 200 || dataResponse.statusCode() >= 300) {
            throw new IOException("Data HTTP request failed with status " + dataResponse.statusCode() + ": " + dataResponse.body());
        }
    }
}
