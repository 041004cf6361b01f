/*
 * Stand-in for the elnelin.ai participants API, which these machines cannot reach. It serves what
 * the client calls, for the environments whose data lies in stubs/<environment>.json: the stored
 * configuration, allocations computed for the user, and events and data requests, which it prints
 * and records. Start it from the project root with a port; point the client at it with
 * -Delnelin.participants.url=http://localhost:<port>/v1/
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParticipantsStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Each events or data request received: its query parameters, and "events" or "data" under "path". */
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();

    public final HttpServer server;

    public ParticipantsStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ParticipantsStub stub = new ParticipantsStub(Integer.parseInt(args[0]));
        System.out.println("Participants API stand-in at http://localhost:" + stub.server.getAddress().getPort() + "/v1/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        // <env>/<user>/configuration.json, <env>/<user>/allocations, <env>/events or <env>/data
        String[] path = exchange.getRequestURI().getPath().substring("/v1/".length()).split("/");
        Path file = Path.of("stubs", path[0] + ".json");
        int status = 404;
        String body = "";
        if (Files.isRegularFile(file)) {
            JsonNode stored = MAPPER.readTree(file.toFile());
            if (path.length == 3 && path[2].equals("configuration.json")) {
                status = 200;
                body = stored.path("configuration").toString();
            } else if (path.length == 3 && path[2].equals("allocations")) {
                status = 200;
                body = allocations(stored, path[1]).toString();
            } else if (path.length == 2 && (path[1].equals("events") || path[1].equals("data"))) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                status = valid(path[1], query) ? 200 : 400;
                if (status == 200) {
                    query.put("path", path[1]);
                    received.add(query);
                    System.out.println(path[0] + " " + path[1].toUpperCase() + " " + query);
                }
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * One allocation per experiment with stored variants: the variant that a stable hash of the
     * user and experiment ids picks, with uid and eid set.
     */
    private static ArrayNode allocations(JsonNode stored, String userId) {
        ArrayNode allocations = MAPPER.createArrayNode();
        for (Map.Entry<String, JsonNode> experiment : stored.path("variants").properties()) {
            JsonNode variants = experiment.getValue();
            int pick = Math.floorMod((userId + "/" + experiment.getKey()).hashCode(), variants.size());
            ObjectNode allocation = variants.get(pick).deepCopy();
            allocation.put("uid", userId).put("eid", experiment.getKey());
            allocations.add(allocation);
        }
        return allocations;
    }

    private static boolean valid(String endpoint, Map<String, String> query) {
        if (query.getOrDefault("uid", "").isEmpty()) return false;
        if (endpoint.equals("events")) return !query.getOrDefault("type", "").isEmpty();
        try {
            return MAPPER.readTree(query.getOrDefault("messages", "")).isArray();
        } catch (IOException e) {
            return false;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        return query;
    }
}
