package host;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * Stand-in for the speech services, spoken by espeak-ng: an OpenAI-style request ("input") is
 * answered with WAV, a fish.audio request ("text") with streamed raw PCM. Start: host.TtsServer PORT KEY
 */
public class TtsServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            if (!("Bearer " + args[1]).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "invalid API key".getBytes());
                return;
            }
            JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            boolean fish = body.has("text");
            List<String> command = new ArrayList<>(List.of("espeak-ng", "--stdout"));
            JsonElement voice = body.get(fish ? "reference_id" : "voice");
            if (voice != null && !voice.getAsString().isEmpty()) command.addAll(List.of("-v", voice.getAsString()));
            command.add(body.get(fish ? "text" : "input").getAsString());
            Process espeak = new ProcessBuilder(command).start();
            byte[] wav = espeak.getInputStream().readAllBytes();
            if (espeak.onExit().join().exitValue() != 0) send(exchange, 400, espeak.getErrorStream().readAllBytes());
            else if (!fish) send(exchange, 200, wav);
            else {
                // A higher rate only repeats each 16-bit sample rate/22050 times and drops any
                // remainder: 44100 gives two copies and 32000 gives one. fish.audio produces its
                // audio at the requested rate.
                int repeat = body.get("sample_rate").getAsInt() / 22050;
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 44; i + 1 < wav.length; i += 2)
                        for (int r = 0; r < repeat; r++) out.write(wav, i, 2);
                }
            }
        });
        server.start();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
