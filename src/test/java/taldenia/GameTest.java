package taldenia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.Arrays;

import org.junit.jupiter.api.*;

import host.*;

class GameTest {
    static final String URL = "Endpoint=http://127.0.0.1:18731/v1/";

    @BeforeAll
    static void startSpeechService() throws Exception {
        TtsServer.main(new String[] {"18731", "secret"});
    }

    /** Runs the game stand-in and returns what it printed, errors included. */
    static String run(String... args) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // Error output goes to the same buffer, so reported errors appear in the returned text.
        System.setErr(System.out);
        Game.main(args);
        return printed.toString();
    }

    static byte[] espeakPcm() throws Exception {
        byte[] wav = new ProcessBuilder("espeak-ng", "--stdout", "-v", "en", "Hello there").start().getInputStream().readAllBytes();
        // Drops the 44-byte WAV header, leaving the raw 16-bit samples to compare against.
        return Arrays.copyOfRange(wav, 44, wav.length);
    }

    @Test
    void settingsTabSavesAndReadsBack() throws Exception {
        String first = run("Cloud voice=true", "Model=tts-1");
        assertTrue(first.startsWith("Verity\nVerity JE Extra\nCloud voice = true\n"), first);
        assertTrue(first.contains("\nModel = tts-1"), first);
        // A run without arguments only reapplies the saved values, so its output must equal the
        // first run's.
        assertEquals(first, run());
    }

    @Test
    void cloudVoicePlaysWav() throws Exception {
        String out = run("Cloud voice=true", "fish.audio=false", URL + "audio/speech", "API key=secret", "Voice=en", "Hello there");
        assertFalse(out.contains("own voice"), out);
        assertArrayEquals(espeakPcm(), Files.readAllBytes(Path.of("played.raw")));
    }

    @Test
    void fishAudioStreamsPcm() throws Exception {
        run("Cloud voice=true", "fish.audio=true", URL + "tts", "API key=secret", "Voice=en", "Hello there");
        byte[] pcm = espeakPcm(), played = Files.readAllBytes(Path.of("played.raw"));
        assertEquals(pcm.length * 2, played.length);
        // The length check shows that each 2-byte sample is played twice, so played byte i matches
        // pcm byte i/4*2 + i%2. For example, played bytes 0 to 3 come from pcm bytes 0, 1, 0, 1.
        for (int i = 0; i < played.length; i++) assertEquals(pcm[i / 4 * 2 + i % 2], played[i]);
    }

    @Test
    void verityKeepsHerVoiceWithoutAnEndpoint() throws Exception {
        assertTrue(run("Cloud voice=false", "Hi").contains("Verity (own voice): Hi"));
        assertTrue(run("Cloud voice=true", "fish.audio=false", "Endpoint=", "Hi").contains("Verity (own voice): Hi"));
    }

    @Test
    void wrongKeyIsReported() throws Exception {
        assertTrue(run("Cloud voice=true", URL + "tts", "API key=wrong", "Hi").contains("Cloud voice: HTTP 401: "));
    }
}
