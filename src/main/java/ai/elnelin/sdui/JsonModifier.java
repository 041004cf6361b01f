package ai.elnelin.sdui;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;

/**
 * JsonModifier is responsible for injecting configured experiment-related
 * JavaScript scripts into a base elnelin.ai Server Driven UI (SDUI) template JSON structure.
 *
 * These scripts are executed in sequence to mutate the JSON object - typically to alter
 * UI components at various levels of the experimentation hierarchy:
 *
 * <ul>
 *   <li><b>Experiment-level script</b>:   applies to the entire experiment.</li>
 *   <li><b>AppContext-level script</b>:   applies to a block or context within the experiment.</li>
 *   <li><b>Variable-level script</b>:     applies to an individual variable (like a single component prop).</li>
 *   <li><b>Variant-level script</b>:      allows optional final-level overrides associated with the active variant.</li>
 * </ul>
 *
 * This allows unidirectional, hierarchical scripting support.
 */
public class JsonModifier {

    // System property controlling GraalVM's interpreter-only warning
    private static final String WARN_INTERPRETER_ONLY = "polyglot.engine.WarnInterpreterOnly";

    // Used to convert Java Entity components to a JSON for GraalVM
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Entry point method to modify a base JSON template with active experiments and their scripts.
     *
     * @param sourceJson The input JSON string of experiment templates.
     * @param elnelinConfigurationResponseJson The potential config-level settings
     * @param elnelinAllocationResponseJson The concrete config-level modifications
     * @param appContextName The app context selected by the caller.
     * @return A mutated JSON string with injected experiment content, or unchanged input if no active experiments.
     */
    public static String modify(String sourceJson, String elnelinConfigurationResponseJson, String elnelinAllocationResponseJson, String appContextName) {
        // This is a JVM-wide property, set before any polyglot Context is created below. It
        // affects every Context in the process.
        System.setProperty(WARN_INTERPRETER_ONLY, "false");

        // The configuration selects unpaused experiments whose context predicate names
        // appContextName. Allocations never add experiments.
        List<Experiment> activeExperiments = getActiveExperiments(appContextName, elnelinConfigurationResponseJson);

        // The same list comes back, enriched in place with variant scripts, hashes and ids.
        activeExperiments = getActiveVariants(activeExperiments, elnelinAllocationResponseJson);

        if (activeExperiments.isEmpty()) {
            return sourceJson; // No active experiments found
        }
        // Scripts chain, so each one receives the JSON produced by the previous one.
        return applyScripts(sourceJson, activeExperiments);
    }

    /**
     * Parses experiment definitions from the elnelin.ai configuration response JSON.
     * Filters only experiments relevant to the given appContextName,
     * and extracts associated app contexts, variables, and scripting components.
     *
     * @param appContextName The name representing the app context.
     * @param elnelinConfigurationResponseJson The full configuration response JSON from elnelin.ai.
     * @return A list of active and applicable {@link Experiment} objects.
     */
    public static List<Experiment> getActiveExperiments(
            String appContextName,
            String elnelinConfigurationResponseJson) {

        // Any failure is printed, and the experiments collected so far are returned, possibly
        // none. No exception reaches the caller.
        List<Experiment> experiments = new ArrayList<>();

        try {
            // Suppress exceptions for missing fields like _experiments, _display_names, etc.
            com.jayway.jsonpath.Configuration conf = com.jayway.jsonpath.Configuration
                    .defaultConfiguration()
                    .addOptions(Option.SUPPRESS_EXCEPTIONS);

            // With SUPPRESS_EXCEPTIONS, missing paths read as null instead of throwing, hence the
            // null checks below.
            DocumentContext ctx = JsonPath.using(conf).parse(elnelinConfigurationResponseJson);

            // Extract global experiments and display names defensively
            List<Map<String, Object>> expList = ctx.read("$._experiments");
            Map<String, Object> displayNames = ctx.read("$._display_names.experiments");

            if (expList != null) {
                for (Map<String, Object> expData : expList) {
                    // Process only non-paused (active) experiments
                    boolean paused = false;
                    Object pausedObj = expData.get("_paused");
                    // _paused may be a boolean or text, compared case-insensitively with "true".
                    // Anything else, or a missing value, counts as not paused.
                    if (pausedObj instanceof Boolean) {
                        paused = (Boolean) pausedObj;
                    } else if (pausedObj instanceof String) {
                        paused = Boolean.parseBoolean((String) pausedObj);
                    }
                    if (paused) {
                        continue; // skip paused experiments
                    }

                    Experiment exp = new Experiment();
                    exp.id = (String) expData.get("id");

                    // Set human-readable name if available
                    if (displayNames != null && displayNames.containsKey(exp.id)) {
                        // Falls back to the id when no display name exists.
                        exp.experimentName = (String) displayNames.get(exp.id);
                    } else {
                        exp.experimentName = exp.id;
                    }

                    List<AppContext> appContexts = new ArrayList<>();

                    // Parse all app contexts from the experiment data
                    Object appCtxObj = expData.get("appContexts");
                    if (appCtxObj instanceof Map) {
                        Map<String, Object> appCtxMap = (Map<String, Object>) appCtxObj;
                        for (Map.Entry<String, Object> entry : appCtxMap.entrySet()) {
                            String key = entry.getKey();
                            // Underscore keys are metadata, not app contexts.
                            if (key.startsWith("_")) continue; // skip metadata keys

                            // The experiment script lives in the appContexts map itself, and the
                            // first one seen is kept. It is only used if some context below
                            // matches.
                            if (key.equals("experiment-script") && exp.experimentScript == null) {
                                exp.experimentScript = String.valueOf(entry.getValue());
                            }

                            // Non-map values, such as the script string, are not app contexts.
                            if (!(entry.getValue() instanceof Map)) continue;

                            Map<String, Object> acData = (Map<String, Object>) entry.getValue();

                            // Skip entries without a context predicate
                            Object predicateObj = acData.get("context-predicate");
                            if (predicateObj == null) continue;

                            String contextPredicate = predicateObj.toString();

                            // Predicate is a pipe-separated list of app context names
                            boolean match = false;
                            // Example: the predicate "home | cart" matches appContextName "cart"
                            // because each token is trimmed. Matching is exact and case-sensitive.
                            String[] tokens = contextPredicate.split("\\|");
                            for (String token : tokens) {
                                if (token.trim().equals(appContextName)) {
                                    match = true;
                                    break;
                                }
                            }
                            if (!match) continue;

                            AppContext ac = new AppContext();
                            ac.appContextKey = key;

                            if (acData.get("context-predicate") != null) {
                                ac.appContextPredicate = acData.get("context-predicate").toString();
                            }
                            // Records the name from the predicate that selected this context.
                            ac.selectedAppContextPredicate = appContextName; // Set selected predicate

                            if (acData.get("context-script") != null) {
                                ac.contextScript = acData.get("context-script").toString();
                            }

                            // Parse all variable-level entries for this AppContext
                            for (Map.Entry<String, Object> acEntry : acData.entrySet()) {
                                String acKey = acEntry.getKey();
                                // The remaining map-valued keys are variables; scalar keys are
                                // ignored.
                                if (acKey.equals("context-predicate") || acKey.equals("context-script")) continue;
                                if (!(acEntry.getValue() instanceof Map)) continue;

                                Object varObj = acEntry.getValue();
                                if (varObj instanceof Map) {
                                    Variable var = new Variable();
                                    var.variableKey = acEntry.getKey();

                                    Map<String, Object> varData = (Map<String, Object>) varObj;
                                    if (varData.get("variable-script") != null) {
                                        var.variableScript = varData.get("variable-script").toString();
                                    }

                                    // variables stays null for a context with no variable maps,
                                    // and later code null-checks it.
                                    if (ac.variables == null) {
                                        ac.variables = new ArrayList<>();
                                    }
                                    ac.variables.add(var);
                                }
                            }

                            appContexts.add(ac);
                        }
                    }

                    // Add experiment only if at least one relevant app context is found
                    if (!appContexts.isEmpty()) {
                        // An experiment with no matching context is dropped entirely, including
                        // its experiment script.
                        exp.appContexts = appContexts;
                        experiments.add(exp);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return experiments;
    }

    /**
     * Parses the elnelin.ai allocation response to determine active variants for the user.
     * This updates each relevant variable with:
     * <ul>
     *   <li>selected scripting value (variantScript)</li>
     *   <li>variantHashCode computed from the variable's allocation</li>
     * </ul>
     *
     * @param activeExperiments The list of active {@link Experiment} objects populated so far.
     * @param elnelinAllocationResponseJson The full allocation JSON returned from elnelin.ai.
     * @return The list of experiments enriched with allocated variant scripts and hash codes.
     */
    public static List<Experiment> getActiveVariants(
            List<Experiment> activeExperiments,
            String elnelinAllocationResponseJson) {

        // Errors are printed, and the list is returned with whatever enrichment was done before
        // the failure.
        try {
            com.jayway.jsonpath.Configuration conf = com.jayway.jsonpath.Configuration
                    .defaultConfiguration()
                    .addOptions(Option.SUPPRESS_EXCEPTIONS);

            DocumentContext allocCtx = JsonPath.using(conf).parse(elnelinAllocationResponseJson);

            // Iterate over each allocation block in the response
            List<Map<String, Object>> allocList = allocCtx.read("$");
            // The response must be a top-level array. Any other shape leaves the experiments
            // unchanged.
            if (allocList != null) {
                for (Map<String, Object> alloc : allocList) {
                    String uid = alloc.get("uid") != null ? alloc.get("uid").toString() : null;
                    String eid = alloc.get("eid") != null ? alloc.get("eid").toString() : null;
                    String cid = alloc.get("cid") != null ? alloc.get("cid").toString() : null;
                    // A missing or non-numeric ordinal becomes 0, and fractional values are
                    // truncated.
                    int ordinal = (alloc.get("ordinal") instanceof Number)
                            ? ((Number) alloc.get("ordinal")).intValue() : 0;
                    String groupId = alloc.get("group_id") != null ? alloc.get("group_id").toString() : null;

                    // Extract genome structure: looking for individual variable assignments
                    Object genomeObj = alloc.get("genome");
                    // Allocations without a genome.appContexts map contribute nothing.
                    if (!(genomeObj instanceof Map)) continue;
                    Map<String, Object> genome = (Map<String, Object>) genomeObj;

                    Object appCtxObj = genome.get("appContexts");
                    if (!(appCtxObj instanceof Map)) continue;
                    Map<String, Object> allocAppContexts = (Map<String, Object>) appCtxObj;

                    // Match each elnelin.ai experiment to its allocated content
                    for (Experiment exp : activeExperiments) {
                        if (exp.appContexts == null) continue;
                        for (AppContext ac : exp.appContexts) {
                            // Matching is by app context key, not experiment id, so one allocation
                            // can fill every experiment that shares a key.
                            if (!allocAppContexts.containsKey(ac.appContextKey)) continue;

                            Object acAllocObj = allocAppContexts.get(ac.appContextKey);
                            if (!(acAllocObj instanceof Map)) continue;
                            Map<String, Object> acAlloc = (Map<String, Object>) acAllocObj;

                            if (ac.variables != null) {
                                for (Variable var : ac.variables) {
                                    String varKey = var.variableKey;
                                    // Variables absent from this allocation keep whatever
                                    // variantScript and variantHashCode they already had.
                                    if (varKey == null || !acAlloc.containsKey(varKey)) continue;

                                    Object varAllocObj = acAlloc.get(varKey);
                                    if (!(varAllocObj instanceof Map)) continue;
                                    Map<String, Object> varAlloc = (Map<String, Object>) varAllocObj;

                                    // Determine variantScript to apply for this variable
                                    String variantScript = varAlloc.get("variant-script") != null
                                            ? varAlloc.get("variant-script").toString().trim()
                                            : "";

                                    // A missing variant-script becomes empty text, which
                                    // executeIfPresent treats as no script.
                                    var.variantScript = variantScript;

                                    // Compute variantHashCode identifying this variant allocation
                                    computeVariantHash(var, varAlloc);
                                }
                            }

                            // Populate experiment-level allocation metadata
                            exp.uid = uid;
                            // These fields are set for every matching context, even one without
                            // variables. When several allocations match, the last one in the array
                            // wins.
                            exp.eid = eid;
                            exp.cid = cid;
                            exp.ordinal = ordinal;
                            exp.groupId = groupId;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return activeExperiments;
    }

    /**
     * Constructs the full scripting metadata structure passed into each scripting execution.
     * This contains the entire experiment model with enriched variable and app context info.
     *
     * @param experiments The full list of active experiments.
     * @return A list of nested hash maps representing experiment metadata.
     */
    private static List<Map<String, Object>> buildFullMeta(List<Experiment> experiments) {
        // Built once per modify call and passed unchanged to every script. Scripts see all
        // experiments, and script bodies are left out.
        List<Map<String, Object>> expMetaList = new ArrayList<>();
        for (Experiment exp : experiments) {
            Map<String, Object> expMeta = new HashMap<>();
            expMeta.put("id", exp.id);
            expMeta.put("experimentName", exp.experimentName);
            expMeta.put("eid", exp.eid);
            expMeta.put("uid", exp.uid);
            expMeta.put("cid", exp.cid);
            expMeta.put("ordinal", exp.ordinal);
            expMeta.put("groupId", exp.groupId);

            List<Map<String, Object>> acMetaList = new ArrayList<>();
            if (exp.appContexts != null) {
                for (AppContext ac : exp.appContexts) {
                    Map<String, Object> acMeta = new HashMap<>();
                    acMeta.put("appContextKey", ac.appContextKey);
                    acMeta.put("appContextPredicate", ac.appContextPredicate);
                    acMeta.put("selectedAppContextPredicate", ac.selectedAppContextPredicate);
                    List<Map<String, Object>> varMetaList = new ArrayList<>();
                    if (ac.variables != null) {
                        for (Variable var : ac.variables) {
                            Map<String, Object> varMeta = new HashMap<>();
                            varMeta.put("variableKey", var.variableKey);
                            varMeta.put("variantHashCode", var.variantHashCode);
                            varMetaList.add(varMeta);
                        }
                    }
                    acMeta.put("variables", varMetaList);
                    acMetaList.add(acMeta);
                }
            }
            expMeta.put("appContexts", acMetaList);
            expMetaList.add(expMeta);
        }
        return expMetaList;
    }

    /**
     * Builds the {@code index} parameter map required by elnelin.ai JS scripts.
     * The index contains just the identifying components of the current
     * experiment/context/variable/variant scope.
     *
     * @param exp Current experiment.
     * @param ac Current app context (nullable).
     * @param var Current variable (nullable).
     * @return A Map representing the scripting indexing context.
     */
    private static Map<String, Object> buildIndex(Experiment exp, AppContext ac, Variable var) {
        // Out-of-scope levels are null so a script can tell its level. Example for a context
        // script: experiment {id}, appContext {appContextKey}, variable null, variant 0.
        Map<String, Object> idx = new HashMap<>();
        if (exp != null && exp.id != null) {
            idx.put("experiment", Map.of("id", exp.id));
        } else {
            idx.put("experiment", null);
        }

        if (ac != null && ac.appContextKey != null) {
            idx.put("appContext", Map.of("appContextKey", ac.appContextKey));
        } else {
            idx.put("appContext", null);
        }
        if (var != null && var.variableKey != null) {
            idx.put("variable", Map.of("variableKey", var.variableKey));
        } else {
            idx.put("variable", null);
        }
        // A real hash of exactly 0 cannot be told apart from no variant.
        if (var != null && var.variantHashCode != 0) {
            idx.put("variant", Map.of("variantHashCode", var.variantHashCode));
        } else {
            idx.put("variant", 0);
        }
        return idx;
    }

    /**
     * Applies the sequence of scripts to the input JSON string. The ordered scripting
     * levels are:
     * <ol>
     *   <li>Experiment-level</li>
     *   <li>Context-level</li>
     *   <li>Variable-level</li>
     *   <li>Variant-level</li>
     * </ol>
     *
     * @param sourceJson The original input base JSON.
     * @param activeExperiments The experiments whose logic should be injected.
     * @return Fully modified JSON object after all scripts are executed.
     */
    public static String applyScripts(String sourceJson, List<Experiment> activeExperiments) {
        // Per experiment, in list order: the experiment script, then for each context its context
        // script, then for each variable its variable script followed by its variant script.
        List<Map<String, Object>> metaData = buildFullMeta(activeExperiments);

        for (Experiment exp : activeExperiments) {
            // Experiment-level script
            Map<String, Object> index = buildIndex(exp, null, null);
            // Lists built by getActiveExperiments always pass this check. It matters only for
            // lists supplied by other callers.
            if (exp.appContexts != null && !exp.appContexts.isEmpty()) {
                sourceJson = executeIfPresent(sourceJson, exp.experimentScript, metaData, index,
                        () -> System.out.println("Applying experiment-level script for: " + exp.id)
                );
            }

            if (exp.appContexts == null) continue;
            for (AppContext ac : exp.appContexts) {
                // Context-level script
                index = buildIndex(exp, ac, null);
                sourceJson = executeIfPresent(sourceJson, ac.contextScript, metaData, index,
                        () -> System.out.println("Applying context\u2011level script for: " + ac.appContextKey)
                );

                if (ac.variables == null) continue;
                for (Variable var : ac.variables) {
                    // Variable-level script operates on the specific component
                    index = buildIndex(exp, ac, var);
                    // Variable and variant scripts get the same index, so both see the same
                    // variantHashCode.
                    sourceJson = executeIfPresent(sourceJson, var.variableScript, metaData, index,
                            () -> System.out.println("Applying variable\u2011level script for: " + var.variableKey)
                    );
                    // Variant-level script may override based on active variants
                    sourceJson = executeIfPresent(sourceJson, var.variantScript, metaData, index,
                            () -> System.out.println("Applying variant\u2011level script for: " + var.variableKey)
                    );
                }
            }
        }
        return sourceJson;
    }

    /**
     * Executes a JavaScript snippet against the current JSON payload if the script is non-empty.
     * It provides the current modified JSON, metadata model, and index context as two stringified
     * JSON fragments to the script as function parameters.
     *
     * @param srcJson The JSON to be modified.
     * @param script The JavaScript code to run.
     * @param meta The full experiment metadata.
     * @param index The scoped identifier for this modification scope.
     * @param preLog Logger callback for pre-execution messages.
     * @return Modified JSON or unchanged input if script is invalid or fails.
     */
    private static String executeIfPresent(
            String srcJson,
            String script,
            List<Map<String, Object>> meta,
            Map<String, Object> index,
            Runnable preLog) {

        // A blank or null script is a no-op.
        if (script == null || script.trim().isEmpty()) {
            return srcJson; // No-op if scripting block is missing
        }

        // A fresh JavaScript context per script, closed afterwards, so no globals carry over
        // between scripts.
        try (Context polyCtx = Context.create("js")) {
            polyCtx.eval("js", script); // Load the user's script function(s)
            // The script must define a global modifyJson(json, meta, index). Without it the input
            // is returned unchanged.
            Value fn = polyCtx.getBindings("js").getMember("modifyJson");

            if (fn != null && fn.canExecute()) {
                preLog.run(); // Debug logging before execution
                // meta and index arrive as JSON text, so scripts must parse them. A non-string
                // return makes asString throw, which is caught below.
                return fn.execute(
                        srcJson,
                        MAPPER.writeValueAsString(meta), // Pass full experiment metadata
                        MAPPER.writeValueAsString(index) // Pass identifying metadata about scope
                ).asString();
            }
        } catch (Exception e) {
            // Any failure, including a syntax error, is printed and swallowed so the remaining
            // scripts still run.
            e.printStackTrace(); // Suppress application failure from broken scripts
        }

        return srcJson;
    }

    /**
     * Computes a variant hash code for a given variable allocation from its
     * key-ordered JSON serialization.
     *
     * @param var The Variable object being updated.
     * @param varAlloc Scoped allocation metadata for the given variant.
     */
    private static void computeVariantHash(Variable var, Map<String, Object> varAlloc) {
        try {
            // Sorting map keys, nested maps included, makes equal allocation content always
            // serialise, and therefore hash, the same way.
            ObjectMapper ordered = new ObjectMapper();
            ordered.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
            // String.hashCode is fixed by the language, so the value is stable across JVMs.
            // Different variants can still share a 32-bit hash.
            var.variantHashCode = ordered.writeValueAsString(varAlloc).hashCode();
        } catch (Exception e) {
            // On failure the previous variantHashCode is kept.
            e.printStackTrace();
        }
    }

}
