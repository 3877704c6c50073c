package varmite.verity;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import net.minecraft.network.chat.Component;

/** Stand-in for Verity's settings screen, with Verity's own (here empty) category. */
public class VerityConfigUI {
    public static YetAnotherConfigLib createYACLScreen() {
        YetAnotherConfigLib.Builder builder = YetAnotherConfigLib.createBuilder();
        builder.category(ConfigCategory.createBuilder().name(Component.literal("Verity")).build());
        return builder.build();
    }
}
