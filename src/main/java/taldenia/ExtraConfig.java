/*
 * Holds the cloud voice settings as public fields in one shared instance. That instance is loaded
 * from a JSON file on first use, or built with empty defaults when the file is absent, and later
 * calls return the cached object without rereading the file. save writes the whole instance back
 * and creates the config folder first. The trimmed getters give the values that callers use.
 */
package taldenia;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The mod's settings, kept in config/taldenia.json in the game directory. */
public final class ExtraConfig {
    private static final Path FILE = Path.of("config", "taldenia.json");
    private static ExtraConfig instance;

    public boolean ttsOverrideEnabled;
    public boolean ttsFishAudio;
    public String ttsEndpoint = "";
    public String ttsApiKey = "";
    public String ttsVoice = "";
    public String ttsModelName = "";

    public static ExtraConfig get() {
        try {
            if (instance == null) instance = Files.exists(FILE) ? new Gson().fromJson(Files.readString(FILE), ExtraConfig.class) : new ExtraConfig();
            return instance;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void save() {
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, new Gson().toJson(this));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String trimmedTtsApiKey() { return ttsApiKey.trim(); }

    public String trimmedTtsVoice() { return ttsVoice.trim(); }

    public String trimmedTtsModelName() { return ttsModelName.trim(); }

    /** The trimmed endpoint, or fish.audio's own when none is set and fish.audio is on. */
    public String effectiveTtsEndpoint() {
        String endpoint = ttsEndpoint.trim();
        // Example: an endpoint of "  " with fish.audio on gives the fish.audio URL. The same blank
        // endpoint with fish.audio off gives the empty string.
        return endpoint.isEmpty() && ttsFishAudio ? "https://api.fish.audio/v1/tts" : endpoint;
    }
}
