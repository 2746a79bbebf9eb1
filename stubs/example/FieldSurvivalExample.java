// Example host standing in for NeoForge and Minecraft: starts the mod with config/ in the working folder and runs the lines read from standard input.
package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class FieldSurvivalExample {
    private FieldSurvivalExample() {}

    public static void main(String[] args) throws IOException {
        ExampleHost host = ExampleHost.start(Path.of("config"));
        System.out.print(host.received());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println("> " + line.strip());
            System.out.print(host.runLine(line));
            System.out.flush();
        }
    }
}
