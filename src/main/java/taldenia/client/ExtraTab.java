/*
 * Builds the settings category for the cloud voice: two tick boxes and four text fields, each
 * bound to a field of the shared ExtraConfig instance. Every setter stores its value in that
 * instance and then saves the whole file, so applying one option also writes all other current
 * fields. The text helper holds the common shape of the four string options.
 */
package taldenia.client;

import java.util.function.Consumer;
import java.util.function.Supplier;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;
import dev.isxander.yacl3.api.controller.TickBoxControllerBuilder;

import net.minecraft.network.chat.Component;

import taldenia.ExtraConfig;

/** The mod's tab in Verity's settings; each applied value is saved. */
public final class ExtraTab {
    private ExtraTab() {}

    public static ConfigCategory build() {
        // The lambdas capture this object, while the text helper saves through ExtraConfig.get().
        // Both reach the same data only because get caches a single instance.
        ExtraConfig cfg = ExtraConfig.get();
        return ConfigCategory.createBuilder()
                .name(Component.literal("Verity JE Extra"))
                .option(Option.<Boolean>createBuilder()
                        .name(Component.literal("Cloud voice"))
                        .binding(false, () -> cfg.ttsOverrideEnabled, v -> { cfg.ttsOverrideEnabled = v; cfg.save(); })
                        .controller(TickBoxControllerBuilder::create)
                        .build())
                .option(Option.<Boolean>createBuilder()
                        .name(Component.literal("fish.audio"))
                        .binding(false, () -> cfg.ttsFishAudio, v -> { cfg.ttsFishAudio = v; cfg.save(); })
                        .controller(TickBoxControllerBuilder::create)
                        .build())
                .option(text("Endpoint", () -> cfg.ttsEndpoint, v -> cfg.ttsEndpoint = v))
                .option(text("API key", () -> cfg.ttsApiKey, v -> cfg.ttsApiKey = v))
                .option(text("Voice", () -> cfg.ttsVoice, v -> cfg.ttsVoice = v))
                .option(text("Model", () -> cfg.ttsModelName, v -> cfg.ttsModelName = v))
                .build();
    }

    /**
     * The default is the empty string. The setter runs before the save, so the written file
     * already holds the new value.
     */
    private static Option<String> text(String label, Supplier<String> getter, Consumer<String> setter) {
        return Option.<String>createBuilder()
                .name(Component.literal(label))
                .binding("", getter, v -> { setter.accept(v); ExtraConfig.get().save(); })
                .controller(StringControllerBuilder::create)
                .build();
    }
}
