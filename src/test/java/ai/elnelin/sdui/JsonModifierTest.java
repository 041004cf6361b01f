/*
 * Tests JsonModifier's static methods with configurations and allocations built from small
 * JavaScript snippets. Each snippet defines modifyJson(json, meta, index) and appends a label to
 * the log array of SOURCE. The labels left in the output show which scripts ran and in what order,
 * and one script copies meta and index into the output so they can be checked.
 */
package ai.elnelin.sdui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class JsonModifierTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String SOURCE = "{\"log\":[]}";

    /** A script that appends its label to the JSON's log. */
    private static String logs(String label) {
        // The label goes inside single quotes, so it must not contain one. Single quotes also let
        // the script sit inside the double-quoted JSON strings below without escaping.
        return "function modifyJson(json, meta, index) { var o = JSON.parse(json); o.log.push('" + label
                + "'); return JSON.stringify(o); }";
    }

    /** One experiment "exp" with context "banner" (predicate "home | cart") and variable "title". */
    private static String configuration(String contextScript) {
        // experiment-script sits beside the app context key "banner", and the variable "title" is
        // a key of that context next to its context-predicate.
        return """
                {"_experiments": [{"id": "exp", "appContexts": {
                    "experiment-script": "%s",
                    "banner": {"context-predicate": "home | cart", "context-script": "%s",
                               "title": {"variable-script": "%s"}}}}]}
                """.formatted(logs("experiment"), contextScript, logs("variable"));
    }

    private static String allocation(String variantScript) {
        // The variant script is found under genome by the same appContexts, banner and title keys
        // as the variable in the configuration.
        return """
                [{"uid": "u1", "eid": "exp", "cid": "c1", "ordinal": 2, "group_id": "g1",
                  "genome": {"appContexts": {"banner": {"title": {"variant-script": "%s"}}}}}]
                """.formatted(variantScript);
    }

    private static List<String> ids(List<Experiment> experiments) {
        return experiments.stream().map(e -> e.id).collect(Collectors.toList());
    }

    @Test
    void pausedExperimentsAreLeftOut() {
        String config = """
                {"_experiments": [
                  {"id": "paused-boolean", "_paused": true, "appContexts": {"c": {"context-predicate": "home"}}},
                  {"id": "paused-text", "_paused": "TRUE", "appContexts": {"c": {"context-predicate": "home"}}},
                  {"id": "running-text", "_paused": "no", "appContexts": {"c": {"context-predicate": "home"}}},
                  {"id": "running", "_paused": false, "appContexts": {"c": {"context-predicate": "home"}}}]}
                """;
        // Boolean true and the text "TRUE" pause an experiment, while "no" and false do not, and
        // the kept experiments stay in configuration order.
        assertEquals(List.of("running-text", "running"), ids(JsonModifier.getActiveExperiments("home", config)));
    }

    @Test
    void contextPredicateMatchesTrimmedExactNames() {
        String config = configuration("");
        assertEquals(List.of("exp"), ids(JsonModifier.getActiveExperiments("cart", config)));
        assertEquals(List.of("exp"), ids(JsonModifier.getActiveExperiments("home", config)));
        // Names are split on the pipe and trimmed, then matched exactly and case-sensitively, so
        // "Cart" and the prefix "car" select nothing.
        assertTrue(JsonModifier.getActiveExperiments("Cart", config).isEmpty());
        assertTrue(JsonModifier.getActiveExperiments("car", config).isEmpty());
        // When no experiment matches, modify returns the same String instance it was given, not a
        // reserialized copy.
        assertSame(SOURCE, JsonModifier.modify(SOURCE, config, allocation(logs("variant")), "profile"));
    }

    @Test
    void scriptsRunInOrderOnThePreviousResult() throws Exception {
        String variant = "function modifyJson(json, meta, index) { var o = JSON.parse(json); o.log.push('variant');"
                + " o.meta = JSON.parse(meta); o.index = JSON.parse(index); return JSON.stringify(o); }";
        // With app context "cart", the four scripts run as experiment, context, variable, variant,
        // and each one receives the JSON returned by the one before.
        JsonNode result = MAPPER.readTree(JsonModifier.modify(SOURCE, configuration(logs("context")),
                allocation(variant), "cart"));

        assertEquals(MAPPER.readTree("[\"experiment\",\"context\",\"variable\",\"variant\"]"), result.get("log"));
        JsonNode index = result.get("index");
        assertEquals("exp", index.at("/experiment/id").asText());
        assertEquals("banner", index.at("/appContext/appContextKey").asText());
        assertEquals("title", index.at("/variable/variableKey").asText());
        // A non-zero variantHashCode shows a variant was allocated, and meta holds the same value
        // for that variable.
        int hash = index.at("/variant/variantHashCode").asInt();
        assertNotEquals(0, hash);
        JsonNode meta = result.get("meta").get(0);
        assertEquals("c1", meta.get("cid").asText());
        assertEquals("cart", meta.at("/appContexts/0/selectedAppContextPredicate").asText());
        assertEquals(hash, meta.at("/appContexts/0/variables/0/variantHashCode").asInt());
    }

    @Test
    void throwingScriptLeavesJsonAndLaterScriptsRun() throws Exception {
        String throwing = "function modifyJson(json, meta, index) { throw new Error('broken'); }";
        // The context script throws, so its step is dropped and the JSON passes unchanged to the
        // variable and variant scripts.
        String result = JsonModifier.modify(SOURCE, configuration(throwing), allocation(logs("variant")), "home");
        assertEquals(MAPPER.readTree("{\"log\":[\"experiment\",\"variable\",\"variant\"]}"), MAPPER.readTree(result));
    }
}
