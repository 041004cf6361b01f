/*
 * Example caller of the SDUI client: prints the client's version, fetches the user's experiments,
 * prints the template as modifyJson returns it for the app context, then sends the feedback file.
 *
 * Usage: Example <environmentId> <userId> <appContext> <template.json> [feedback.json]
 */
import ai.elnelin.sdui.ElnelinAiSduiClient;
import ai.elnelin.sdui.Experiments;

import java.nio.file.Files;
import java.nio.file.Path;

public class Example {

    public static void main(String[] args) throws Exception {
        String environmentId = args[0];
        ElnelinAiSduiClient client = new ElnelinAiSduiClient();
        System.out.println("SDUI client " + ElnelinAiSduiClient.getVersion());

        Experiments experiments = client.getExperiments(args[1], environmentId);
        System.out.println(client.modifyJson(Files.readString(Path.of(args[3])), experiments, args[2]));

        if (args.length > 4) {
            client.sendFeedback(environmentId, Files.readString(Path.of(args[4])));
        }
    }
}
