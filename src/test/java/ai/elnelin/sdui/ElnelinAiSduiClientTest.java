/*
 * Runs the client's jobs against a ParticipantsStub HTTP server started on a free local port,
 * whose address is put in the elnelin.participants.url property before any test calls the client.
 * The server answers from stubs/<environment>.json, read relative to the working directory, so the
 * tests must run from the project root. All tests share one server and its received list, so a
 * test that checks received requests clears that list first.
 */
package ai.elnelin.sdui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.ParticipantsStub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The client's jobs against the participants API stand-in, started on a free local port. */
class ElnelinAiSduiClientTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String TEMPLATE = "{\"banner\":{\"title\":\"Welcome\",\"color\":\"#9E9E9E\"},\"footer\":{\"text\":\"\"}}";
    private static ParticipantsStub stub;
    private final ElnelinAiSduiClient client = new ElnelinAiSduiClient();

    @BeforeAll
    static void startStub() throws IOException {
        // Port 0 lets the operating system choose a free port, and the next line reads the real
        // port back from the server's address.
        stub = new ParticipantsStub(0);
        System.setProperty("elnelin.participants.url", "http://localhost:" + stub.server.getAddress().getPort() + "/v1/");
    }

    @AfterAll
    static void stopStub() {
        // The property is JVM-wide, so it is cleared along with stopping the server, leaving no
        // URL behind for later tests in the same JVM.
        stub.server.stop(0);
        System.clearProperty("elnelin.participants.url");
    }

    @Test
    void versionIsOneDotZero() {
        assertEquals("1.0", ElnelinAiSduiClient.getVersion());
    }

    @Test
    void getExperimentsFetchesConfigurationAndTheUsersAllocation() throws Exception {
        Experiments experiments = client.getExperiments("user-1", "demo");

        assertEquals(MAPPER.readTree(new File("stubs/demo.json")).get("configuration"),
                MAPPER.readTree(experiments.configurationJson));
        JsonNode allocation = MAPPER.readTree(experiments.allocationJson);
        // The stub builds one allocation for each experiment with stored variants, so a size of 1
        // expects demo.json to hold variants for summer-banner alone.
        assertEquals(1, allocation.size());
        assertEquals("user-1", allocation.get(0).get("uid").asText());
        assertEquals("summer-banner", allocation.get(0).get("eid").asText());
    }

    @Test
    void modifyJsonAppliesTheAllocatedVariant() throws Exception {
        Map<String, String> colorOfVariant = Map.of("summer-orange", "#F57C00", "summer-blue", "#1976D2");
        Set<String> variants = new HashSet<>();
        // The stub picks a user's variant as floorMod of the hash of "<user>/summer-banner" over
        // the variant count, so these two users are expected to get different variants, which the
        // last assertion checks.
        for (String user : List.of("user-1", "user-2")) {
            Experiments experiments = client.getExperiments(user, "demo");
            String cid = MAPPER.readTree(experiments.allocationJson).get(0).get("cid").asText();
            variants.add(cid);

            // The banner color that modifyJson writes for "cart" must be the one mapped to the cid
            // that this user's allocation reported.
            JsonNode page = MAPPER.readTree(client.modifyJson(TEMPLATE, experiments, "cart"));
            assertEquals(colorOfVariant.get(cid), page.at("/banner/color").asText());
            assertEquals("Summer 2026", page.at("/banner/subtitle").asText());
            // cart-note runs on "cart"; the paused checkout-button does not
            assertEquals("Free returns on every order", page.at("/footer/text").asText());
        }
        assertEquals(colorOfVariant.keySet(), variants);
    }

    @Test
    void sendFeedbackSendsConfirmationsThenOtherEvents() throws Exception {
        // received is shared across tests, so it is cleared to count only this call's requests.
        stub.received.clear();
        client.sendFeedback("demo", """
                {"elnelin-ai": [
                  {"event-type": "confirmation",
                   "experiments": [{"uid": "user-1", "eid": "summer-banner", "cid": "summer-orange"},
                                   {"uid": "user-1", "eid": "cart-note", "cid": "cart-plain"}],
                   "variables": ["title", "color"], "variants": ["summer-orange"]},
                  {"event-type": "conversion", "uid": "user-1"}]}
                """);

        List<Map<String, String>> received = stub.received;
        // Five requests are expected: one events call per confirmed experiment, one data call
        // holding the confirmation messages for user-1, then one events call and one data call for
        // the conversion.
        assertEquals(5, received.size());
        assertEquals(Map.of("path", "events", "type", "confirmation", "uid", "user-1",
                "eid", "summer-banner", "cid", "summer-orange"), received.get(0));
        assertEquals("cart-note", received.get(1).get("eid"));

        JsonNode confirmed = MAPPER.readTree(received.get(2).get("messages"));
        assertEquals("user-1", received.get(2).get("uid"));
        assertEquals(List.of("context.initialized experiments.confirmations", "context.value.added keys.active",
                "context.value.added variants.active"), summary(confirmed));
        assertEquals("summer-orange", confirmed.at("/0/payload/value/0/cid").asText());
        assertEquals("cart-plain", confirmed.at("/0/payload/value/1/cid").asText());
        assertEquals("[\"title\",\"color\"]", confirmed.at("/1/payload/value").toString());
        assertEquals("[\"summer-orange\"]", confirmed.at("/2/payload/value").toString());

        assertEquals(Map.of("path", "events", "type", "conversion", "uid", "user-1"), received.get(3));
        JsonNode converted = MAPPER.readTree(received.get(4).get("messages"));
        assertEquals(List.of("context.value.added events"), summary(converted));
        assertEquals("conversion", converted.at("/0/payload/value/0/type").asText());
    }

    @Test
    void sendFeedbackRaisesIOExceptionOnAnErrorStatus() {
        // No stubs/unknown.json exists, so the stub answers 404, which the client reports as an
        // IOException.
        assertThrows(IOException.class, () -> client.sendFeedback("unknown",
                "{\"elnelin-ai\": [{\"event-type\": \"conversion\", \"uid\": \"user-1\"}]}"));
        // a confirmation without experiments has no uid to key its data call by
        assertThrows(IOException.class, () -> client.sendFeedback("demo",
                "{\"elnelin-ai\": [{\"event-type\": \"confirmation\", \"experiments\": []}]}"));
    }

    /**
     * Reduces each message to its type and payload key, such as "context.value.added keys.active",
     * so the order of the messages can be compared as a list.
     */
    private static List<String> summary(JsonNode messages) {
        List<String> summary = new ArrayList<>();
        messages.forEach(m -> summary.add(m.get("type").asText() + " " + m.at("/payload/key").asText()));
        return summary;
    }
}
