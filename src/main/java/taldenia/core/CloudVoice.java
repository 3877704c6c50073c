package taldenia.core;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.world.entity.player.Player;

import varmite.verity.entity.verity.VerityEntity;

import taldenia.ExtraConfig;

/**
 * Cloud text-to-speech that takes over Verity's speech when enabled and an endpoint is configured.
 *
 * The phrase is sent to the endpoint and the returned audio is played through a Java Sound
 * playback line. OpenAI-compatible endpoints are asked for WAV and decoded; fish.audio
 * ({@link ExtraConfig#ttsFishAudio}) is asked for raw PCM, which is written to the line as it
 * arrives.
 *
 * Every path, including failures, clears {@code clientIsTalking} on the entity again, unless a
 * newer phrase's line is playing.
 */
public final class CloudVoice {
    /** fish.audio's streamed PCM is requested as 44.1kHz mono 16-bit signed little-endian. */
    private static final int FISH_SAMPLE_RATE = 44100;

    /** Bumped by every phrase; a streaming pump whose token moved drops out of its write loop. */
    private static final AtomicLong GENERATION = new AtomicLong();

    /** The fish.audio playback line currently carrying a phrase, if any. */
    private static volatile SourceDataLine activeLine;

    private CloudVoice() {}

    /**
     * Returns true once the phrase is handed to a background task, before any request is made, so
     * later failures appear only in the log. False leaves playback to Verity.
     */
    public static boolean takeOver(String text, Player player, VerityEntity verity) {
        ExtraConfig cfg = ExtraConfig.get();
        if (!cfg.ttsOverrideEnabled) return false; // subsystem off: Verity plays as it always did

        String endpoint = cfg.effectiveTtsEndpoint();
        if (endpoint.isEmpty()) return false; // never hand Verity a phrase nobody will hear

        // Any previous streamed phrase is cut off now and its pump is invalidated.
        long generation = GENERATION.incrementAndGet();
        stopActiveLine();

        // Network call and playback both run off the calling thread.
        CompletableFuture.runAsync(() -> {
            try {
                speak(text, verity, cfg, endpoint, generation);
            } catch (Throwable t) {
                // The entity may already have been marked as talking; without this it never stops.
                if (verity != null) verity.clientIsTalking = false;
                System.err.println("[Verity JE Extra] Cloud voice: request failed: " + t);
            }
        });
        return true;
    }

    private static void stopActiveLine() {
        SourceDataLine line = activeLine;
        if (line == null) return;
        try {
            line.stop();  // the pump blocked in write() wakes within milliseconds
            // flush discards the queued bytes so the old phrase cannot resume.
            line.flush();
        } catch (RuntimeException ignored) {
            // Already closed by its pump: nothing is left to cut off.
        }
    }

    private static void speak(String text, VerityEntity verity, ExtraConfig cfg,
                              String endpoint, long generation) throws Exception {
        // fish.audio has its own request shape and streams raw PCM; other endpoints get the
        // OpenAI-dialect request.
        JsonObject body = new JsonObject();
        HttpRequest.Builder req = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .version(HttpClient.Version.HTTP_1_1)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + cfg.trimmedTtsApiKey());
        if (cfg.ttsFishAudio) {
            body.addProperty("text", text);
            String voice = cfg.trimmedTtsVoice();
            // An empty voice leaves reference_id out entirely. The OpenAI branch sends voice even
            // when it is empty.
            if (!voice.isEmpty()) body.addProperty("reference_id", voice);
            body.addProperty("format", "pcm");
            body.addProperty("sample_rate", FISH_SAMPLE_RATE);
        } else {
            body.addProperty("model", cfg.trimmedTtsModelName());
            body.addProperty("input", text);
            body.addProperty("voice", cfg.trimmedTtsVoice());
            // WAV so the bytes can be decoded and played as-is.
            body.addProperty("response_format", "wav");
        }

        // The 30-second limit covers only connecting. Reading the streamed body has no time limit
        // here.
        HttpResponse<InputStream> response = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build()
                .send(req.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                        HttpResponse.BodyHandlers.ofInputStream());

        // clientIsTalking was never set on this path, so nothing needs clearing. The error body is
        // decoded with the platform default charset.
        if (response.statusCode() != 200) {
            String reason = new String(response.body().readAllBytes());
            System.err.println("[Verity JE Extra] Cloud voice: HTTP " + response.statusCode() + ": " + reason);
            return;
        }

        if (cfg.ttsFishAudio) {
            playPcm(response.body(), verity, generation);
        } else {
            playDecoded(response.body(), verity);
        }
    }

    /**
     * Plays raw signed 16-bit little-endian mono PCM as it streams in, stopping early once a newer
     * phrase has started. A 1-byte carry across reads glues a 16-bit frame split between chunks.
     */
    private static void playPcm(InputStream body, VerityEntity verity, long generation) throws Exception {
        int channels = 1, sampleBytes = 2; // fish.audio's requested stream format
        AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, FISH_SAMPLE_RATE,
                sampleBytes * 8, channels, channels * sampleBytes, FISH_SAMPLE_RATE, false);
        try (BufferedInputStream pcm = new BufferedInputStream(body)) {
            SourceDataLine line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
            // 32 KiB is about 0.37 s of audio at 44100 samples × 2 bytes = 88200 bytes per second.
            // This limits how far writing runs ahead of playback.
            line.open(format, 32 * 1024);
            line.start();
            // Published only after open and start, so stopActiveLine acts on a running line.
            activeLine = line;
            // The flag is set only once a line is open. Failures before this point leave it
            // untouched, and takeOver's catch clears it.
            if (verity != null) verity.clientIsTalking = true;
            try {
                byte[] buf = new byte[4096];
                // One spare byte holds a carried odd byte in front of a full read: 1 + 4096 = 4097
                // bytes.
                byte[] data = new byte[buf.length + 1];
                byte carry = 0;
                int carried = 0;
                long bytesWritten = 0;
                int n;
                while ((n = pcm.read(buf)) != -1) {
                    // This check runs only after a read returns, so a superseded pump may still
                    // wait in read() until the server sends more bytes or closes.
                    if (generation != GENERATION.get()) break; // superseded: stop feeding
                    if (carried == 1) data[0] = carry;
                    System.arraycopy(buf, 0, data, carried, n);
                    int total = carried + n;
                    // Only whole 2-byte frames reach the line. For example, a carried byte plus a
                    // 4095-byte read gives total 4096, so all of it plays and nothing carries
                    // over.
                    int playable = total - (total % sampleBytes);
                    if (playable > 0) {
                        line.write(data, 0, playable); // blocks only to pace against playback
                        bytesWritten += playable;
                    }
                    // With 2-byte frames the leftover is always 0 or 1 byte, and that byte moves
                    // to the front of the next chunk.
                    carried = total - playable;
                    if (carried == 1) carry = data[playable];
                }
                // A superseded line was already stopped and flushed by the newer phrase, so it is
                // closed without draining.
                if (generation == GENERATION.get()) {
                    line.drain(); // let the buffered tail finish playing
                }
                if (bytesWritten == 0) {
                    System.err.println("[Verity JE Extra] Cloud voice: fish.audio returned no audio.");
                }
            } finally {
                line.close();
                // Only clear our own line and flag: a newer phrase may already own the slot.
                if (activeLine == line) {
                    activeLine = null;
                    if (verity != null) verity.clientIsTalking = false;
                }
            }
        }
    }

    /**
     * Plays a WAV body in its own decoded format. This line is never stored in activeLine and has
     * no generation check, so a newer phrase does not cut it off.
     */
    private static void playDecoded(InputStream body, VerityEntity verity) throws Exception {
        try (BufferedInputStream buffered = new BufferedInputStream(body);
             AudioInputStream audio = AudioSystem.getAudioInputStream(buffered)) {
            AudioFormat format = audio.getFormat();
            SourceDataLine line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
            line.open(format);
            line.start();
            if (verity != null) verity.clientIsTalking = true;
            try {
                byte[] buf = new byte[4096];
                long bytesWritten = 0;
                int n;
                while ((n = audio.read(buf)) != -1) {
                    line.write(buf, 0, n);
                    bytesWritten += n;
                }
                line.drain(); // let the buffered tail finish playing
                // A successful HTTP exchange that decodes to zero bytes would otherwise go unnoticed.
                if (bytesWritten == 0) {
                    System.err.println("[Verity JE Extra] Cloud voice: endpoint returned no audio (the stream decoded to zero bytes).");
                }
            } finally {
                line.close();
                if (verity != null) verity.clientIsTalking = false;
            }
        }
    }
}
